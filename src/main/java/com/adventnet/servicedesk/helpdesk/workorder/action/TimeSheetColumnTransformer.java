/*
 * Renders the headers and cells of the time sheet table. checkIfColumnRendererable runs init,
 * which loads the department's user-defined field aliases for TimeEntry, and hides UDF columns
 * that have no alias. renderHeader then uses these aliases as UDF header text and the resource
 * bundle for other columns. renderCell formats by property name: status, a summary with links to
 * the time entry and the request, dates, time spent, a two-digit amount and a localized rate type;
 * other columns keep the default rendering. udfAliases is instance state that init must fill
 * before renderHeader reads it.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 *
 * This class is used to customize the header and cell values of the time
 * sheet columns.
 *
 */
public class TimeSheetColumnTransformer extends DefaultTransformer {

    private static Logger logger = Logger.getLogger(TimeSheetColumnTransformer.class.getName());
    private DataObject daob = null;
    /**
     * Maps each UDF column alias to its display label; an empty map takes the place of a null
     * result, and a failed lookup leaves the previous value in place.
     */
    private HashMap udfAliases;
    private HashMap fcView;
    private PersistenceRemote pr;

    public TimeSheetColumnTransformer() {
        logger.log(Level.FINE, "TimeSheetColumnTransformer constructor called");
    }

    /**
     * Synchronized on this instance; a failed department lookup leaves departmentID null, and that
     * null is still passed to the alias lookup below.
     */
    private synchronized void init(TransformerContext tableContext) {
        Long departmentID = null;
        try {
            HttpServletRequest request = tableContext.getViewContext().getRequest();
            departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        } catch (Exception deptex) {
            logger.log(Level.INFO, "Exception occured while getting the departmentID " + deptex);
        }

        try {
            udfAliases = WorkOrderUtil.getInstance().getUDFAliasesMap(false, departmentID, "TimeEntry");
            if (udfAliases == null) {
                udfAliases = new HashMap();
            }
            logger.log(Level.FINE, "TimeSheetColumnTransformer init called");
        } catch (Exception udfexp) {
            logger.log(Level.INFO, "Exception occured while getting an instance of workorderutil" + udfexp);
        }

    }

    @Override
    public void initCellRendering(TransformerContext tableContext) throws Exception {
        super.initCellRendering(tableContext);
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
    }

    @Override
    public void renderHeader(TransformerContext tableContext) throws Exception {
        super.renderHeader(tableContext);
        String propName = tableContext.getPropertyName();
        if (propName == null) {
            propName = (String) ((DataObject) tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        String dispName = tableContext.getDisplayName();
        // Any property name containing UDF counts as a user-defined field; without an alias the
        // header keeps the default display name.
        if (propName.indexOf("UDF") >= 0) {
            dispName = (String) udfAliases.get(propName);
            if (dispName != null) {
                ((DefaultTransformerContext) tableContext).setDisplayName(dispName);
            }
        } else {
            try {
                ((DefaultTransformerContext) tableContext).setDisplayName((ResourcesUtil.getInstance().getResourceBundle(request)).getString(dispName));
            } catch (Exception ex) {
                logger.log(Level.INFO, "Error !!!. Table header value not found for key - " + dispName);
            }
        }
        tableContext.getRenderedAttributes().put("VALUE", tableContext.getDisplayName());
    }

    /**
     * To customize the cell values in the Table View
     */
    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        Long userID = (Long) request.getSession().getAttribute("userID");
        HashMap columnProperties = tableContext.getRenderedAttributes();
        // Each branch below calls super.renderCell first, so VALUE always starts from the default
        // rendering before it is replaced.
        String propName = tableContext.getPropertyName();
        if (propName == null) {
            propName = (String) ((DataObject) tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
        if (propName.equals("Status")) {
            super.renderCell(tableContext);
            String statusVal = (String) tableContext.getAssociatedPropertyValue(propName);
            if (statusVal != null) {
                statusVal = WebClientUtil.getEscapedStringForForm(statusVal);
            }
            statusVal = "<div class='st_d'>" + statusVal + "</div>";
            columnProperties.put("VALUE", statusVal);
        } else if (propName.equals("Summary")) {
            super.renderCell(tableContext);
            Long timeSheetId = (Long) tableContext.getAssociatedPropertyValue("TimeSheetId");
            String woTitle = (String) tableContext.getAssociatedPropertyValue("TITLE");
            Long woID = (Long) tableContext.getAssociatedPropertyValue("WORKORDERID");
            String desc = (String) tableContext.getAssociatedPropertyValue(propName);
            if (desc != null) {
                // Escaped BR tags are turned back into real line breaks before the text goes
                // through getUnHTMLTrimmedString with a limit of 80.
                desc = desc.replaceAll("&lt;BR&gt;", "<BR>");
            }
            woTitle = WebClientUtil.getEscapedStringForForm(woTitle);
            // For woID 1005 this gives WorkOrder.do?woMode=printWO&woID=1005.
            String hrefLink = "WorkOrder.do?woMode=printWO&woID=" + woID;
            desc = StringUtil.getInstance().getUnHTMLTrimmedString(desc, 80);
            String viewTitle = (ResourcesUtil.getInstance().getResourceBundle(request)).getString("scp.timesheets.viewtimeentrydetails");
            String requestStr = (ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.nonlogin.request");
            // The edit link to the time entry is added only when the description is not blank; the
            // request line below is always appended.
            if (desc != null && !"".equals(desc.trim())) {
                desc = "<div style='padding-bottom:3px;'><a class='LinkTxtblue fsize12' href='javascript:void(0);' title='" + viewTitle + "' onclick=\"openWindow('RequestCharges.do?RCID=" + timeSheetId + "&rcMode=editRC&action=fromTS','bill','scrollbars=yes,resizable=yes,width=575,height=515',550,550)\">" + desc + "</a></div>";
            }
            desc = desc + "<div class=\"greyTxt\">" + requestStr + " : <a href=\"javascript:void(0);\" onclick=\"javascript:NewWindowP('" + hrefLink + "','','700','550','yes','center','yes','yes')\" class=\"LinkTxtblue\">" + woID + " - " + woTitle + "</a></div>";
            columnProperties.put("VALUE", desc);
        } else if ("ExecutedDate".equals(propName) || "UDF_DATE1".equals(propName) || "UDF_DATE2".equals(propName) || "UDF_DATE3".equals(propName) || "UDF_DATE4".equals(propName)) {
            super.renderCell(tableContext);
            if (tableContext.getAssociatedPropertyValue(propName) != null) {
                Long time = new Long(tableContext.getAssociatedPropertyValue(propName).toString());
                ServiceDeskUtil.getInstance();
                String timrStr = ServiceDeskUtil.getDateAsString(userID, time, "");
                columnProperties.put("VALUE", timrStr);
            }
        } else if (propName.equals("TimeSpent")) {
            super.renderCell(tableContext);
            Long timespent = (Long) tableContext.getAssociatedPropertyValue(propName);
            // TimeSpent is read through toString, so a null value fails here; getTime formats it
            // using the request.
            columnProperties.put("VALUE", WorkOrderUtil.getInstance().getTime(timespent.toString(), request));
        } else if (propName.equals("Amount")) {
            super.renderCell(tableContext);
            // Amount is formatted to two digits by formatDigit and, like TimeSpent, must not be
            // null.
            columnProperties.put("VALUE", WorkOrderUtil.formatDigit(tableContext.getAssociatedPropertyValue(propName).toString(), 2));
        } else if (propName.equals("RateType")) {
            super.renderCell(tableContext);
            if (tableContext.getAssociatedPropertyValue(propName) != null) {
                String ratetype = tableContext.getAssociatedPropertyValue(propName).toString();
                try {
                    // The rate type is used as a resource key; if the lookup throws, the raw value
                    // is shown.
                    ratetype = (ResourcesUtil.getInstance().getResourceBundle(request)).getString(ratetype);
                } catch (Exception e) {
                }
                columnProperties.put("VALUE", ratetype);
            }

        } else {
            super.renderCell(tableContext);
        }
    }

    /**
     * Reloads the aliases through init on each call, then treats the value at index 3 of the
     * column configuration row as the property name: UDF columns are renderable only when they
     * have an alias, all others always are.
     */
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) {
        init(tableContext);
        String propName = (String) tableContext.getColumnConfigRow().get(3);
        if (propName.indexOf("UDF") >= 0) {
            if (udfAliases.containsKey(propName)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }
}

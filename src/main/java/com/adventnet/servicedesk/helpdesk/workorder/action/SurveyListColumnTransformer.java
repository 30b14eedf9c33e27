/*
 * Renders the header and cells of the survey list table. The header text is looked up in the
 * request's resource bundle using the configured display name as the key. Cells are formatted by
 * property name: Status and UserComments are escaped, RequestSubject becomes a link that opens the
 * survey details, and the four time columns are shown as dates for the session user. When the
 * context gives no property name, the COLUMNALIAS of the column configuration is used instead. The
 * property names are the column aliases selected by SurveyListViewController.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 *
 * This class is used to customize the header and cell values of the survey
 * list columns.
 *
 */
public class SurveyListColumnTransformer extends DefaultTransformer {

    private static Logger logger = Logger.getLogger(SurveyListColumnTransformer.class.getName());
    private DataObject daob = null;
    private PersistenceRemote pr;

    public SurveyListColumnTransformer() {
        logger.log(Level.FINE, "SurveyListColumnTransformer constructor called");
    }

    /**
     * Looks up the department of the current request, synchronized on this transformer instance;
     * any failure is logged at INFO and not rethrown, so checkIfColumnRendererable always goes on.
     */
    private synchronized void init(TransformerContext tableContext) {
        Long departmentID = null;
        try {
            HttpServletRequest request = tableContext.getViewContext().getRequest();
            departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        } catch (Exception deptex) {
            logger.log(Level.INFO, "Exception occured while getting the departmentID " + deptex);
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
        // With no property name, the alias is read from the first ACColumnConfiguration row; this
        // cast needs the column configuration to be a DataObject.
        if (propName == null) {
            propName = (String) ((DataObject) tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        String dispName = tableContext.getDisplayName();
        // The display name is used as a resource key; if the lookup throws, for example on a
        // missing key, the header keeps the name set by the default rendering.
        try {
            ((DefaultTransformerContext) tableContext).setDisplayName((ResourcesUtil.getInstance().getResourceBundle(request)).getString(dispName));
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error !!!. Table header value not found for key - " + dispName);
        }
        // VALUE is set after the try, so the header shows either the localized text or the
        // original display name.
        tableContext.getRenderedAttributes().put("VALUE", tableContext.getDisplayName());
    }

    /**
     * To customize the cell values in the Table View
     */
    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        tableContext.getViewContext().getRequest().getSession();
        // The session's userID decides how the date columns below are formatted.
        Long userID = (Long) request.getSession().getAttribute("userID");
        HashMap columnProperties = tableContext.getRenderedAttributes();
        // The default rendering runs first, so columns not handled below (such as Rating or
        // SupportRep) keep its output, and the branches below replace VALUE in the rendered
        // attribute map.
        super.renderCell(tableContext);
        String propName = tableContext.getPropertyName();
        if (propName == null) {
            propName = (String) ((DataObject) tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
        if (propName.equals("Status")) {
            String statusVal = (String) tableContext.getAssociatedPropertyValue(propName);
            if (statusVal != null) {
                // Escaping happens before the value is wrapped in the div, so markup inside a
                // status shows as text.
                statusVal = WebClientUtil.getEscapedStringForForm(statusVal);
            }
            statusVal = "<div class='st_d'>" + statusVal + "</div>";
            columnProperties.put("VALUE", statusVal);
        } else if (propName.equals("RequestSubject")) {
            Long surveyId = (Long) tableContext.getAssociatedPropertyValue("SurveyID");
            String woTitle = (String) tableContext.getAssociatedPropertyValue("RequestSubject");
            // RequestID is read through toString, so a row without a request ID fails here.
            String woID = tableContext.getAssociatedPropertyValue("RequestID").toString();
            String origTitle = WebClientUtil.getEscapedStringForForm(woTitle);
            // The survey ID is joined onto the URL by JavaScript: for surveyId 42 the link calls
            // NewWindow('/SurveyDetails.do?surveyMode=viewSurvey&amp;surveyID='+42, ...).
            String hrefVal = "href=javascript:NewWindow('/SurveyDetails.do?surveyMode=viewSurvey&amp;surveyID='+"+ surveyId +",'SurveyDetails','800','700','yes','center')";                    
            // The empty woinfo_ div and the data attributes carry the request ID and the escaped
            // title for page script; the visible link text is the escaped title.
            String finalVal = "<div id='woinfo_" + woID + "'></div><div><a " + hrefVal + " data-sub='rSub_" + woID + "' data-title='" + origTitle + "' data-woid='" + woID + "'>" + origTitle + "</a></div>";
            columnProperties.put("VALUE", finalVal);
            columnProperties.put("COMPMSGINV", "NOVAL");
        } else if (propName.equals("UserComments")) {
            String comments = (String) tableContext.getAssociatedPropertyValue("UserComments");
            String woID = tableContext.getAssociatedPropertyValue("RequestID").toString();
            comments = WebClientUtil.getEscapedStringForForm(comments);
            columnProperties.put("VALUE", comments);
        } else if ("SentOn".equals(propName) || "AnsweredOn".equals(propName) || "RequestClosedOn".equals(propName) || "RequestCreatedOn".equals(propName)) {
            if (tableContext.getAssociatedPropertyValue(propName) != null) {
                // The value is converted through its string form, so either a Long or a numeric
                // string works; a null value keeps the default rendering.
                Long time = new Long(tableContext.getAssociatedPropertyValue(propName).toString());
                ServiceDeskUtil.getInstance();
                String timrStr = ServiceDeskUtil.getDateAsString(userID, time, "");
                columnProperties.put("VALUE", timrStr);
            }
        }
    }

    /**
     * Runs init, then reads the value at index 3 of the column configuration row; every column is
     * reported as renderable.
     */
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) {
        init(tableContext);
        String propName = (String) tableContext.getColumnConfigRow().get(3);
        return true;
    }
}

/*
 * Serves the dashboard create and edit screens, their submissions, and a name lookup answered in
 * plain text. The two screen handlers fill ModifyDashBoardForm and request attributes and forward
 * to the modifyDashboard view. The two submit handlers check permissions, then write through
 * createDashboard or editDashboardLayout. Both writers parse the same form fields and store the
 * DashBoardDefinition row, plus DashboardColumns rows when there is more than one column. They
 * then call associateWidgets, which syncs WidgetAssociation rows with the selected widget IDs and
 * calls addWidgetLevel to give newly associated widgets the lowest levels.
 */
package com.calvodex.supportcenter.dashboard.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.supportcenter.dashboard.form.ModifyDashBoardForm;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * Each public ActionForward method is a dispatch target, chosen by the request parameter that the
 * Struts mapping names for this DispatchAction.
 */
public class ModifyDashBoardAction extends DispatchAction {

    private static Logger logger = Logger.getLogger(ModifyDashBoardAction.class.getName());

    /**
     * Prepares the edit screen for an existing dashboard: the stored settings are copied into the
     * form, and the full widget catalogue plus the IDs already on this dashboard go to the view as
     * widgetList and assignedWidgetList.
     */
    public ActionForward editDashboard(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

        // Parsed outside the try block, so a missing or non-numeric dashboardID parameter throws
        // NumberFormatException out of the handler instead of only being printed.
        long dashboardID = new Long(request.getParameter("dashboardID"));

        try {

            request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.dashboards"));

            Properties formProp = getDashboardParams(dashboardID);

            ModifyDashBoardForm DashboardForm = (ModifyDashBoardForm) form;
            DashboardForm.setDashboardName(formProp.getProperty("dashboardName"));
            DashboardForm.setDashboardDesc(formProp.getProperty("dashboardDescription"));
            // numberOfColumns arrives as at least 1 from getDashboardParams, and only the first
            // three widths are copied into the form here.
            DashboardForm.setNumberOfColumns(formProp.getProperty("numberOfColumns"));
            DashboardForm.setRefreshTime(formProp.getProperty("refreshTime"));
            DashboardForm.setIsPublic(formProp.getProperty("isPublic"));
            DashboardForm.setColumnWidth1(formProp.getProperty("columnWidth1"));
            DashboardForm.setColumnWidth2(formProp.getProperty("columnWidth2"));
            DashboardForm.setColumnWidth3(formProp.getProperty("columnWidth3"));

            // Names submitEditDashboard as the dispatch method for the form's next submission, and
            // keeps the raw parameter string as the ID that submit will use.
            DashboardForm.setMethodCall("submitEditDashboard");
            DashboardForm.setDashboardID(request.getParameter("dashboardID"));

            request.setAttribute("action", "editDashboard");
            request.setAttribute("formtitle", formProp.getProperty("dashboardName"));
            request.setAttribute("btncaption", "Save");
            // isDefault is set only when the dashboard has a DefaultDashboards row; otherwise the
            // attribute is null.
            request.setAttribute("isDefault", formProp.getProperty("isDefault"));

            request.setAttribute("widgetList", getWidgetList(request));
            request.setAttribute("assignedWidgetList", getWidgetList(dashboardID));

            request.setAttribute("cancelurl", "/DashBoard.do?methodCall=showCustomDashboard&dashboardID=" + request.getParameter("dashboardID"));

        } catch (Exception e) {

            // Any failure after parsing is only printed, and the view is still forwarded, possibly
            // with a partly filled form.
            e.printStackTrace();
        }

        return mapping.findForward("modifyDashboard");
    }

    /**
     * Saves the edit form. The user needs the ModifyReports permission, and the dashboard must
     * match the form's ID while being either public or created by the session's userID; otherwise
     * AuthError is returned and nothing is written.
     */
    public ActionForward submitEditDashboard(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

        ModifyDashBoardForm DashboardForm = (ModifyDashBoardForm) form;
        String dashboardID = DashboardForm.getDashboardID();

        try {

            //Authorisation check: a public dashboard or the user's own, as the dashboard list offers them
            Criteria ownCrit = new Criteria(Column.getColumn("DashBoardDefinition", "ISPUBLIC"), true, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("DashBoardDefinition", "CREATEDBY"), (Long) request.getSession().getAttribute("userID"), QueryConstants.EQUAL));
            ownCrit = ownCrit.and(new Criteria(Column.getColumn("DashBoardDefinition", "DASHBOARDID"), new Long(dashboardID), QueryConstants.EQUAL));
            // A null result means no row met both conditions, e.g. a private dashboard created by
            // another user.
            if (!SDAuthorizationUtil.getInstance().isUserPermitted(request, "ModifyReports") || DBUtilities.getInstance().getResultObject("DashBoardDefinition", ownCrit, "DASHBOARDID") == null) {
                return mapping.findForward("AuthError");
            }
            editDashboardLayout(form, request);

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while updating the dashbboard layout");
            e.printStackTrace();
            // Failures are rethrown unchecked, so a failed save never reaches the redirect below.
            throw new RuntimeException(e);
        }

        // The redirect flag makes the browser issue a new request for the dashboard view, so
        // refreshing that page does not resubmit the form.
        return new ActionForward("/DashBoard.do?methodCall=showCustomDashboard&dashboardID=" + dashboardID, true);

    }

    /**
     * Prepares an empty create form after a CreateReports check: name, description and refresh
     * time are cleared, isPublic is false and all four widths are zero, and only the widget
     * catalogue is supplied, since nothing is assigned yet.
     */
    public ActionForward createDashboard(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

        ModifyDashBoardForm DashboardForm = (ModifyDashBoardForm) form;

        try {

            //Authorisation check
            if (!SDAuthorizationUtil.getInstance().isUserPermitted(request, "CreateReports")) {
                return mapping.findForward("AuthError");
            }
            request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.dashboards"));
            DashboardForm.setDashboardName(null);
            DashboardForm.setDashboardDesc(null);

            DashboardForm.setRefreshTime(null);
            DashboardForm.setIsPublic("false");

            DashboardForm.setColumnWidth1("0");
            DashboardForm.setColumnWidth2("0");
            DashboardForm.setColumnWidth3("0");
            DashboardForm.setColumnWidth4("0");

            DashboardForm.setMethodCall("submitCreateDashboard");

            request.setAttribute("formtitle", ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.dashboards.newdashboard"));
            request.setAttribute("btncaption", "Create");
            // The cancel URL carries no dashboardID, unlike the edit screen's.
            request.setAttribute("cancelurl", "/DashBoard.do?methodCall=showCustomDashboard");

            request.setAttribute("widgetList", getWidgetList(request));

            request.setAttribute("action", "createDashboard");

        } catch (Exception e) {

            e.printStackTrace();
        }

        return mapping.findForward("modifyDashboard");
    }

    /**
     * Inserts a new dashboard through createDashboard(form, request) and redirects to its view
     * using the generated ID; the CreateReports check is repeated here because this handler does
     * not pass through the create screen's check.
     */
    public ActionForward submitCreateDashboard(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

        long dashboardID = -1;
        try {
            //Authorisation check
            if (!SDAuthorizationUtil.getInstance().isUserPermitted(request, "CreateReports")) {
                return mapping.findForward("AuthError");
            }
            dashboardID = createDashboard(form, request);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while adding the dashbboard " + e);
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return new ActionForward("/DashBoard.do?methodCall=showCustomDashboard&dashboardID=" + dashboardID, true);
    }

    /**
     * Answers a lookup by dashboard name with a plain-text body: "available" when a
     * DashBoardDefinition row with that name exists, and "notavailable" otherwise, including when
     * no name is given.
     */
    public ActionForward checkNameAvailability(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        String dName = null;
        String value = "notavailable";

        // The value is taken from the raw query string and decoded here as UTF-8, e.g.
        // dashboardName=My%20Board gives "My Board".
        String str[] = request.getQueryString().split("&");

        if (str.length > 0) {
            for (int i = 0; i < str.length; i++) {
                // Every pair whose name begins with dashboardName is read, so the last such pair
                // wins; a pair without "=" gives an empty name.
                if (str[i].startsWith("dashboardName")) {
                    String[] pair = str[i].split("=", 2);
                    dName = pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "";
                }
            }

            // An empty or absent name skips the query and leaves the answer as notavailable.
            if (dName != null && !"".equals(dName)) {
                Criteria cirt = new Criteria(Column.getColumn("DashBoardDefinition", "DASHBOARDNAME"), dName, QueryConstants.EQUAL, false);
                Long dbID = (Long)DBUtilities.getInstance().getResultObject("DashBoardDefinition", cirt, "DASHBOARDID");
                if (dbID != null) {
                    value = "available";
                }
            }
        }
        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/plain");
        PrintWriter out = response.getWriter();
        out.print(value);
        out.close();

        return mapping.findForward(null);
    }

    /**
     * Reads one dashboard with its column rows and any DefaultDashboards row through left joins,
     * and returns its settings as string properties for the edit form. The dashboard must exist:
     * with no DashBoardDefinition row, the first property read fails.
     */
    public Properties getDashboardParams(long dashboardID) throws Exception {

        SelectQuery sq = new SelectQueryImpl(new Table("DashBoardDefinition"));

        sq.addSelectColumn(new Column("DashBoardDefinition", "*"));
        sq.addSelectColumn(new Column("DashboardColumns", "*"));
        sq.addSelectColumn(new Column("DefaultDashboards", "*"));
        sq.addJoin(new Join("DashBoardDefinition", "DashboardColumns", new String[]{"DASHBOARDID"}, new String[]{"DASHBOARDID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("DashBoardDefinition", "DefaultDashboards", new String[]{"DASHBOARDID"}, new String[]{"DASHBOARDID"}, Join.LEFT_JOIN));

        sq.setCriteria(new Criteria(new Column("DashBoardDefinition", "DASHBOARDID"), new Long(dashboardID), QueryConstants.EQUAL));

        DataObject dashboardDetailsDO = DataAccess.get(sq);

        Properties dashboardProps = new Properties();

        Row tempRow = dashboardDetailsDO.getRow("DashBoardDefinition");

        dashboardProps.setProperty("dashboardName", (String) tempRow.get("DASHBOARDNAME"));
        String desc = (String) tempRow.get("DESCRIPTION");
        // A missing description or refresh time becomes an empty string, since Properties rejects
        // null values.
        dashboardProps.setProperty("dashboardDescription", desc != null ? desc : "");

        Long refreshTime = (Long) tempRow.get("REFRESHTIME");
        Boolean isPublicDash = (Boolean) tempRow.get("ISPUBLIC");

        String refreshTimeStr = refreshTime != null ? refreshTime.toString() : "";

        dashboardProps.setProperty("refreshTime", refreshTimeStr);
        dashboardProps.setProperty("isPublic", isPublicDash.toString());

        // Four slots are indexed by COLUMNID - 1, so stored column IDs must be 1 to 4; columns
        // without a row stay 0.
        long colWidths[] = {0, 0, 0, 0};

        for (Iterator it = dashboardDetailsDO.getRows("DashboardColumns"); it.hasNext();) {
            tempRow = (Row) it.next();
            colWidths[((Long) tempRow.get("COLUMNID")).intValue() - 1] = ((Long) tempRow.get("COLUMNWIDTH")).intValue();
        }

        // The writers in this class add DashboardColumns rows only for more than one column, so
        // zero rows means one column. E.g. three rows with widths 30, 40 and 30 give
        // numberOfColumns 3 and widths 30, 40, 30, 0, while no rows give 1 and all zeros.
        dashboardProps.setProperty("numberOfColumns",
                Long.toString(Math.max(1, dashboardDetailsDO.size("DashboardColumns"))));

        dashboardProps.setProperty("columnWidth1", Long.toString(colWidths[0]));
        dashboardProps.setProperty("columnWidth2", Long.toString(colWidths[1]));
        dashboardProps.setProperty("columnWidth3", Long.toString(colWidths[2]));
        dashboardProps.setProperty("columnWidth4", Long.toString(colWidths[3]));

        // When no DefaultDashboards row joined in, isDefault is left unset rather than set to
        // "false".
        if (dashboardDetailsDO.containsTable("DefaultDashboards")) {
            dashboardProps.setProperty("isDefault", "true");
        }

        return dashboardProps;
    }

    /**
     * Applies the edit form to an existing dashboard: rewrites its definition row, replaces its
     * column rows, then syncs widget associations. An empty form ID returns without writing
     * anything.
     */
    public void editDashboardLayout(ActionForm form, HttpServletRequest request) throws Exception {

        ModifyDashBoardForm DashboardForm = (ModifyDashBoardForm) form;

        String dashboardID = DashboardForm.getDashboardID();

        if (dashboardID == null || "".equals(dashboardID)) {
            logger.log(Level.INFO, "Dashboard ID is null, hence editing is not performed. ");
            return;
        }

        String dName = DashboardForm.getDashboardName();
        String dDesc = DashboardForm.getDashboardDesc();
        String noOfCols = DashboardForm.getNumberOfColumns();
        String refreshTime = DashboardForm.getRefreshTime();
        String isPublic = DashboardForm.getIsPublic();
        boolean isPublicDash = false;

        // Only the exact string "true" makes the dashboard public; null or any other value stores
        // false.
        if (isPublic != null && "true".equals(isPublic)) {
            isPublicDash = true;
        }

        logger.log(Level.INFO, "dashboardID " + dashboardID);
        logger.log(Level.INFO, "noOfCols " + noOfCols);
        logger.log(Level.INFO, "refreshTime " + refreshTime);
        logger.log(Level.INFO, "isPublic " + isPublic);


        // noOfCols must be a non-negative integer string: null or text throws
        // NumberFormatException, and a negative count fails when the array is created.
        int noOfColumns = Integer.valueOf(noOfCols);

        long colWidths[] = new long[noOfColumns];

        // Case 3 sets the third width and falls through into case 2 for the first two, e.g. three
        // columns with widths 25, 50 and 25 fill all three slots; for any other count, the widths
        // stay 0.
        switch (noOfColumns) {

            case 3:
                colWidths[2] = new Long(DashboardForm.getColumnWidth3());
            case 2:
                colWidths[0] = new Long(DashboardForm.getColumnWidth1());
                colWidths[1] = new Long(DashboardForm.getColumnWidth2());
        }

        String selectedWidgets = DashboardForm.getSelectedWidgets();
        // Selected widgets arrive as comma-separated IDs with empty pieces skipped, e.g. "5,,7"
        // gives 5 and 7; a non-numeric piece throws NumberFormatException.
        String widgetArr[] = selectedWidgets != null ? selectedWidgets.split(",") : new String[0];

        List widgetList = new ArrayList();

        for (int i = 0; i < widgetArr.length; i++) {
            if (widgetArr[i].length() > 0) {
                widgetList.add(new Long(widgetArr[i]));
            }
        }

        Long[] widgetIDArray = (Long[]) widgetList.toArray(new Long[0]);

        // The old column rows are deleted before the dashboard is read back, so the DataObject
        // below holds none of them and the rows added later become the dashboard's only columns.
        ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(new Column("DashboardColumns", "DASHBOARDID"), new Long(dashboardID), QueryConstants.EQUAL));

        SelectQuery sq = new SelectQueryImpl(new Table("DashBoardDefinition"));

        sq.addSelectColumn(new Column("DashBoardDefinition", "*"));
        sq.addSelectColumn(new Column("DashboardColumns", "*"));
        sq.addJoin(new Join("DashBoardDefinition", "DashboardColumns", new String[]{"DASHBOARDID"}, new String[]{"DASHBOARDID"}, Join.LEFT_JOIN));

        sq.setCriteria(new Criteria(new Column("DashBoardDefinition", "DASHBOARDID"), new Long(dashboardID), QueryConstants.EQUAL));

        DataObject dashboardDO = DataAccess.get(sq);

        Row dashboardRow = dashboardDO.getFirstRow("DashBoardDefinition");

        dashboardRow.set("DASHBOARDNAME", dName);
        dashboardRow.set("DESCRIPTION", dDesc);
        dashboardRow.set("ISPUBLIC", isPublicDash);

        // A blank refresh time clears REFRESHTIME to null instead of keeping the old value.
        if (refreshTime != null && !"".equals(refreshTime)) {
            dashboardRow.set("REFRESHTIME", new Long(refreshTime));
        } else {
            dashboardRow.set("REFRESHTIME", null);
        }

        dashboardDO.updateRow(dashboardRow);

        if (noOfColumns > 1) {
            for (int i = 0; i < noOfColumns; i++) {

                Row dashboardColumnsRow = new Row("DashboardColumns");

                dashboardColumnsRow.set("DASHBOARDID", new Long(dashboardID));
                // COLUMNID starts at 1, matching the COLUMNID - 1 indexing in getDashboardParams.
                dashboardColumnsRow.set("COLUMNID", new Integer(i + 1));
                dashboardColumnsRow.set("COLUMNWIDTH", new Long(colWidths[i]));

                dashboardDO.addRow(dashboardColumnsRow);
            }
        }

        // One update writes the changed definition row and the new column rows together.
        DataAccess.update(dashboardDO);

        // Widget sync runs after the columns are saved, because addWidgetLevel reads the column
        // count back from the database.
        associateWidgets(new Long(dashboardID), widgetIDArray, request);

    }

    /**
     * Returns the WIDGETID of each WidgetAssociation row of the dashboard, in no sorted order;
     * associateWidgets uses it to decide what to keep and what to delete. Any exception is only
     * printed, so a failed read yields an empty or partial list rather than an error.
     */
    public List getWidgetList(long dashboardID) throws Exception {

        List assignedWidgetList = new ArrayList();

        try {

            SelectQuery sq = new SelectQueryImpl(new Table("WidgetAssociation"));

            sq.addSelectColumn(new Column("WidgetAssociation", "ASSOCIATIONID"));
            sq.addSelectColumn(new Column("WidgetAssociation", "WIDGETID"));

            sq.setCriteria(new Criteria(Column.getColumn("WidgetAssociation", "DASHBOARDID"), Long.valueOf(dashboardID), QueryConstants.EQUAL));

            DataObject widgetDO = DataAccess.get(sq);
            Row tempRow;

            for (Iterator it = widgetDO.getRows("WidgetAssociation"); it.hasNext();) {
                tempRow = (Row) it.next();
                assignedWidgetList.add(tempRow.get("WIDGETID"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return assignedWidgetList;
    }

    /**
     * Builds the widget catalogue for the selection screen as a Properties object. Its keys are
     * module names and its values are LinkedHashMaps from widget ID string to display label.
     * Because the values are maps, callers must read them with get, as getProperty returns null
     * for non-string values.
     */
    public Properties getWidgetList(HttpServletRequest request) throws Exception {

        Properties widgetList = new Properties();

        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        try {


            SelectQuery sq = new SelectQueryImpl(new Table("WidgetDefinition"));

            sq.addSelectColumn(new Column("WidgetDefinition", "WIDGETID"));
            sq.addSelectColumn(new Column("WidgetDefinition", "WIDGETNAME"));
            sq.addSelectColumn(new Column("WidgetDefinition", "WIDGETDISPLAYNAME"));
            sq.addSelectColumn(new Column("WidgetDefinition", "MODULE"));

            // Rows are requested in ascending WIDGETID order, and each module map keeps insertion
            // order.
            sq.addSortColumn(new SortColumn(new Column("WidgetDefinition", "WIDGETID"), true));

            DataObject widgetDO = DataAccess.get(sq);
            Row tempRow;

            // Modules are scanned in this fixed order; a module gets an entry only once a widget
            // row matches it, because the put into widgetList sits inside the row loop.
            String modules[] = {"AllBU", "Request", "Account", "Contact", "Contract","Solution","General"};
            // hash collects the two SLA widgets by WIDGETNAME from whichever module lists them,
            // for merging into the Request group below.
            LinkedHashMap hash = new LinkedHashMap();

            for (int i = 0; i < modules.length; i++) {

                String module = modules[i];
                Iterator it = widgetDO.getRows("WidgetDefinition", new Criteria(Column.getColumn("WidgetDefinition", "MODULE"), module, QueryConstants.LIKE));
                LinkedHashMap tempHash = new LinkedHashMap();
                String widget_name = "";
                while (it.hasNext()) {
                    tempRow = (Row) it.next();
                    String widgetID = tempRow.get("WIDGETID").toString();
                    String name = tempRow.get("WIDGETDISPLAYNAME").toString();
                    widget_name = tempRow.get("WIDGETNAME").toString();
                    try {
                        // WIDGETDISPLAYNAME is used as a resource key; if the bundle lookup
                        // throws, the raw value is shown instead, so a key missing from the bundle
                        // appears as the key itself.
                        tempHash.put(widgetID, bnd.getString(name));
                         if("RequestApprochingSLA".equals(widget_name) || "RequestApprochingFRSLA".equals(widget_name)) {
                       hash.put(widgetID, bnd.getString(name));
                     }
                    } catch (Exception e) {
                        tempHash.put(widgetID, name);
                         if("RequestApprochingSLA".equals(widget_name) || "RequestApprochingFRSLA".equals(widget_name)) {
                       hash.put(widgetID, name);
                     }
                    }
                    widgetList.put(module, tempHash);
                }
               
            }
              // With business units disabled, the SLA widgets are added to the Request map; an ID
              // already there is overwritten with the same label, since both come from the same
              // row.
              if (!ServiceDeskUtil.getInstance().isBusinessUnitEnabled()) {
                  LinkedHashMap tempHash = (LinkedHashMap) widgetList.remove("Request");
                  if(hash !=null && hash.size() > 0) {
                      tempHash.putAll(hash);
                  }
                  widgetList.put("Request", tempHash);
            } 

        } catch (Exception e) {
            // Errors are only printed, and whatever was collected so far is returned.
            e.printStackTrace();

        }

        return widgetList;
    }

    /**
     * Makes the dashboard's WidgetAssociation rows match widgetIDArray. Kept IDs are left alone,
     * new IDs get association rows copied from their WidgetDefinition, and associations whose
     * widget was not selected are deleted. Only the newly created associations are passed on to
     * addWidgetLevel.
     */
    public void associateWidgets(long dashboardID, Long[] widgetIDArray, HttpServletRequest request) throws Exception {

        List assignedWidgets = getWidgetList(dashboardID);
        // Definitions are fetched only for a non-empty selection, which keeps an empty IN list out
        // of the query; otherwise an empty WritableDataObject is used, which the loop never reads.
        DataObject widgetParamsDO = widgetIDArray.length > 0 ? getWidgetDO(widgetIDArray) : new WritableDataObject();
        DataObject associationDO = new WritableDataObject();
        Row widgetRow;
        Row widgetAssociationRow;
        Long widgetID = null;

        for (int i = 0; i < widgetIDArray.length; i++) {

            // Matching an existing ID removes it from assignedWidgets, so after the loop that list
            // holds only associations to delete; e.g. existing 4 and 9 with selection 9 and 12 add
            // 12 and leave 4 to delete.
            if (assignedWidgets.contains(widgetIDArray[i])) {
                logger.log(Level.INFO, "Widget is already associated to db, hence not adding");
                int index = assignedWidgets.indexOf(widgetIDArray[i]);
                assignedWidgets.remove(index);
            } else {
                logger.log(Level.INFO, "Widget is not  associated to db, hence going to add WidgetAssociation");

                // Each new ID must exist in WidgetDefinition; otherwise next() throws
                // NoSuchElementException.
                widgetRow = (Row) widgetParamsDO.getRows("WidgetDefinition", new Criteria(new Column("WidgetDefinition", "WIDGETID"), widgetIDArray[i], QueryConstants.EQUAL)).next();

                widgetAssociationRow = new Row("WidgetAssociation");

                widgetAssociationRow.set("DASHBOARDID", new Long(dashboardID));
                widgetAssociationRow.set("WIDGETID", (widgetID = (Long) widgetRow.get("WIDGETID")));
                widgetAssociationRow.set("NAME", widgetRow.get("WIDGETDISPLAYNAME"));
                widgetAssociationRow.set("DESCRIPTION", widgetRow.get("DESCRIPTION"));

                associationDO.addRow(widgetAssociationRow);
            }
        }

        // The returned DataObject carries the generated ASSOCIATIONID of each inserted row, which
        // is read below.
        DataObject rsltDO = DataAccess.add(associationDO);

        if (assignedWidgets.size() > 0) {

            //WidgetAssociations which are not in the selected list is to be removed from bd
            Criteria crit = new Criteria(Column.getColumn("WidgetAssociation", "DASHBOARDID"), Long.valueOf(dashboardID), QueryConstants.EQUAL);
            // The delete is limited to this dashboard, and the size check above means the IN list
            // is never empty.
            crit = crit.and(new Criteria(Column.getColumn("WidgetAssociation", "WIDGETID"), (Long[]) assignedWidgets.toArray(new Long[0]), QueryConstants.IN));

            ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
        }

        List widgetAssocList = new ArrayList();
        Long[] widgetAssocIDArray;
        Iterator itr = rsltDO.getRows("WidgetAssociation");

        while (itr.hasNext()) {

            widgetAssocList.add((Long) (((Row) itr.next()).get("ASSOCIATIONID")));

        }

        widgetAssocIDArray = (Long[]) widgetAssocList.toArray(new Long[0]);

        // Levels are assigned only to new associations; existing ones keep theirs, shifted by
        // addWidgetLevel.
        addWidgetLevel(dashboardID, widgetAssocIDArray);
    }

    /**
     * Gives the new associations the lowest LEVEL values: it moves every existing WidgetLevel row
     * of the dashboard up by whole column rows, then numbers the new ones from 0.
     */
    private void addWidgetLevel(long dashboardID, Long[] widgetAssocIDArray) throws Exception {

        SelectQuery sq = new SelectQueryImpl(new Table("DashBoardDefinition"));

        sq.addSelectColumn(new Column("DashBoardDefinition", "DASHBOARDID"));
        sq.addSelectColumn(new Column("DashboardColumns", "*"));
        sq.addSelectColumn(new Column("WidgetAssociation", "*"));
        sq.addSelectColumn(new Column("WidgetLevel", "*"));

        sq.addJoin(new Join("DashBoardDefinition", "DashboardColumns", new String[]{"DASHBOARDID"}, new String[]{"DASHBOARDID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("DashBoardDefinition", "WidgetAssociation", new String[]{"DASHBOARDID"}, new String[]{"DASHBOARDID"}, Join.LEFT_JOIN));
        // WidgetLevel is joined on WidgetAssociation.ASSOCIATIONID, so only level rows of this
        // dashboard's associations are loaded.
        sq.addJoin(new Join("DashBoardDefinition", "WidgetLevel", new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), new Column("WidgetLevel", "ASSOCIATIONID"), QueryConstants.EQUAL), Join.LEFT_JOIN));
        sq.setCriteria(new Criteria(new Column("DashBoardDefinition", "DASHBOARDID"), new Long(dashboardID), QueryConstants.EQUAL));

        DataObject widgetLevelDO = DataAccess.get(sq);

        // No DashboardColumns rows means one column, so the count is at least 1 and the division
        // below never divides by zero.
        int noOfColumns = Math.max(1, widgetLevelDO.size("DashboardColumns"));
        // This is the ceiling of new widgets over columns; e.g. 4 new widgets in 3 columns give 2,
        // a shift of 6.
        int noOfRowsToDown = widgetAssocIDArray.length / noOfColumns + (widgetAssocIDArray.length % noOfColumns != 0 ? 1 : 0);

        Row toUpdate;

        for (Iterator itr = widgetLevelDO.getRows("WidgetLevel"); itr.hasNext();) {

            toUpdate = (Row) itr.next();

            // The shift is a multiple of noOfColumns, so each old level keeps its remainder modulo
            // the column count; e.g. with 3 columns and 4 new widgets, level 2 becomes 8.
            toUpdate.set("LEVEL", new Long(((Long) toUpdate.get("LEVEL")).longValue() + (noOfRowsToDown * noOfColumns)));
            widgetLevelDO.updateRow(toUpdate);
        }

        for (int i = 0; i < widgetAssocIDArray.length; i++) {

            Row widgetLevelRow = new Row("WidgetLevel");
            widgetLevelRow.set("ASSOCIATIONID", widgetAssocIDArray[i]);
            // New levels run from 0 to n-1 in widgetAssocIDArray order, all below the shifted old
            // levels.
            widgetLevelRow.set("LEVEL", new Long(i));
            widgetLevelDO.addRow(widgetLevelRow);
        }

        // One update writes the shifted rows and the new rows together.
        DataAccess.update(widgetLevelDO);
    }

    /**
     * Loads every WidgetDefinition column for the given IDs; associateWidgets calls it only with a
     * non-empty array.
     */
    private DataObject getWidgetDO(Long[] widgetIDArray) throws Exception {

        SelectQuery sq = new SelectQueryImpl(new Table("WidgetDefinition"));
        sq.addSelectColumn(new Column("WidgetDefinition", "*"));
        sq.setCriteria(new Criteria(new Column("WidgetDefinition", "WIDGETID"), widgetIDArray, QueryConstants.IN));

        return DataAccess.get(sq);
    }

    /**
     * Inserts a dashboard from the create form and returns its generated DASHBOARDID, with
     * CREATEDBY taken from the session's userID. Parsing matches editDashboardLayout: exact "true"
     * for public, a fall-through switch for up to three widths, and comma-separated widget IDs
     * with empty pieces skipped.
     */
    public long createDashboard(ActionForm form, HttpServletRequest request) throws Exception {

        ModifyDashBoardForm DashboardForm = (ModifyDashBoardForm) form;

        String dName = DashboardForm.getDashboardName();
        String dDesc = DashboardForm.getDashboardDesc();
        String noOfCols = DashboardForm.getNumberOfColumns();
        String refreshTime = DashboardForm.getRefreshTime();
        String isPublic = DashboardForm.getIsPublic();
        boolean isPublicDash = false;

        if (isPublic != null && "true".equals(isPublic)) {
            isPublicDash = true;
        }

        logger.log(Level.INFO, "noOfCols " + noOfCols);
        logger.log(Level.INFO, "refreshTime " + refreshTime);
        logger.log(Level.INFO, "isPublic " + isPublic);

        logger.log(Level.INFO, "col1 " + DashboardForm.getColumnWidth1());
        logger.log(Level.INFO, "col2 " + DashboardForm.getColumnWidth2());
        logger.log(Level.INFO, "col3 " + DashboardForm.getColumnWidth3());

        int noOfColumns = Integer.valueOf(noOfCols);

        long colWidths[] = new long[noOfColumns];

        switch (noOfColumns) {

            case 3:
                colWidths[2] = new Long(DashboardForm.getColumnWidth3());
            case 2:
                colWidths[0] = new Long(DashboardForm.getColumnWidth1());
                colWidths[1] = new Long(DashboardForm.getColumnWidth2());
        }

        String selectedWidgets = DashboardForm.getSelectedWidgets();
        String widgetArr[] = selectedWidgets != null ? selectedWidgets.split(",") : new String[0];

        List widgetList = new ArrayList();

        for (int i = 0; i < widgetArr.length; i++) {
            if (widgetArr[i].length() > 0) {
                widgetList.add(new Long(widgetArr[i]));
            }
        }

        Long[] widgetIDArray = (Long[]) widgetList.toArray(new Long[0]);

        DataObject dashboardDO = new WritableDataObject();
        Row dashboardRow = new Row("DashBoardDefinition");
        dashboardRow.set("DASHBOARDNAME", dName);
        dashboardRow.set("DESCRIPTION", dDesc);
        dashboardRow.set("ISPUBLIC", isPublicDash);
        dashboardRow.set("CREATEDBY", (Long) request.getSession().getAttribute("userID"));

        // A blank refresh time leaves REFRESHTIME unset on the new row.
        if (refreshTime != null && !"".equals(refreshTime)) {
           dashboardRow.set("REFRESHTIME", new Long(refreshTime));
        }

        dashboardDO.addRow(dashboardRow);

        if (noOfColumns > 1) {

            for (int i = 0; i < noOfColumns; i++) {

                Row dashboardColumnsRow = new Row("DashboardColumns");

                // Column rows copy DASHBOARDID from the unsaved definition row and sit in the same
                // DataObject, so the single add below stores the definition and its columns
                // together.
                dashboardColumnsRow.set("DASHBOARDID", dashboardRow.get("DASHBOARDID"));
                dashboardColumnsRow.set("COLUMNID", new Long(i + 1));
                dashboardColumnsRow.set("COLUMNWIDTH", new Long(colWidths[i]));

                dashboardDO.addRow(dashboardColumnsRow);
            }
        }

        // The generated ID is read from the DataObject that add returns, not from the row built
        // above.
        long dashboardID = (Long) DataAccess.add(dashboardDO).getRow("DashBoardDefinition").get("DASHBOARDID");

        // A new dashboard has no associations yet, so each selected widget gets an association row
        // and a level counted from 0.
        associateWidgets(dashboardID, widgetIDArray, request);

        return dashboardID;
    }

}

/*
 * Decides, for each column of the work-order list view, whether it is shown to the session's user
 * type, then builds the header text and the HTML of each cell. checkIfColumnRendererable calls
 * init for every column it checks, and init loads the requester-viewable field names and the UDF
 * aliases for the request's department into instance fields. renderHeader reads those aliases for
 * UDF headers. When it renders the TITLE header, it also collects every row's WOID and fetches all
 * their descriptions in one batch into requestDescHash. renderCell then reads that map for Title
 * cells, so any WOID not fetched there gets an empty description.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * This Class is extended to the default Transformer Class. It is used for
 * differentiating the links and images present in the Work Order List View Page
 * based on the user type- "Technician, Requester"
 *
 */
public class WorkOrderColumnTransformer extends DefaultTransformer {

    private static Logger logger = Logger.getLogger(WorkOrderColumnTransformer.class.getName());
    private DataObject daob = null;
    private DataObject formCustomizerDO;
    /**
     * Maps UDF column property names to their display labels for the department's WorkOrder
     * module. init fills it, replacing a null lookup result with an empty map, and a UDF column is
     * treated as existing only when its name is a key here.
     */
    private HashMap udfAliases;
    /**
     * Fixed map built in the constructor from a column property name to the field name that must
     * appear in req_viewFields for a requester to see that column.
     */
    private HashMap propFields;
    /**
     * Field names a requester may view in the current department, reloaded by init. While it is
     * null, every UDF or propFields column checked by checkColumnViewableForRequester is hidden.
     */
    private ArrayList req_viewFields;
    private PersistenceRemote pr;
    /**
     * WOIDs read from each row, in row order, when the TITLE header is rendered; it is replaced by
     * a new list on each such render.
     */
    private ArrayList requestIds = new ArrayList();
    /**
     * WOID to description map, replaced as a whole by the batch lookup in renderHeader and read by
     * Title cells in renderCell; it starts empty.
     */
    private HashMap<Long,String> requestDescHash = new HashMap<Long,String>();


    /**
     * The Constructor initializes a Hash map with the column property names as keys
     * and the matching requester viewable field names as values
     */
    public WorkOrderColumnTransformer() {
        logger.log(Level.FINE, "WorkOrderColumnTransformer constructor called");
        // Keys are column property names and values are requester field names. For example, the
        // "Owner" column is visible to a requester only when "technician" is in req_viewFields.
        // renderCell also looks up the "DueBy" and "FrDueBY" keys to decide whether overdue icons
        // are shown.
        propFields = new HashMap();
		propFields.put("Category","category");
		propFields.put("SubCategory","subCategory");
		propFields.put("Item","item");
		propFields.put("Status","status");
		propFields.put("Level","level");
		propFields.put("Mode","mode");
		propFields.put("Priority","priority");
		propFields.put("Product","product");
		propFields.put("Group","group");
		propFields.put("Owner","technician");
		propFields.put("FrDueBY","responseduebytime");
		propFields.put("DueBy","duedate");
		propFields.put("CompletedTime","completeddate");
		propFields.put("CreatedDate","createddate");
    }

    /**
     * Sets the Theme directory
     *
     * @param context Holds the Table Details like ColumnAlias, Column
     * Index, PropertyName, etc.,
     */
    public void setThemeDir(TransformerContext context) throws Exception {
        // The theme directory is fixed and does not depend on the context passed in.
        this.themeDir = "/themes/sd";
    }

    /**
     * Synchronized on this instance so that concurrent calls do not interleave their writes to
     * req_viewFields and udfAliases. Each failing lookup is logged at INFO and leaves its field
     * holding whatever it held before, which is null on the first call.
     */
    private synchronized void init(TransformerContext tableContext) {
    	Long departmentID = null;
    	try
    	{
	        HttpServletRequest request = null;
    		request = (HttpServletRequest) tableContext.getViewContext().getRequest();
	    	// If the department or the viewable-field lookup throws, departmentID stays null and
	    	// req_viewFields is not reassigned.
	    	departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
	    	req_viewFields = WorkOrderUtil.getInstance().getRequesterViewableFields(departmentID);
    	}
    	catch(Exception deptex)
    	{
    		logger.log(Level.INFO,"Exception occured while getting the departmentID and Requester Fields {0}",deptex);
    	}
        // A separate try block, so the UDF aliases are still loaded after a failed department
        // lookup, in that case with a null department ID.
        try {
        	udfAliases = WorkOrderUtil.getInstance().getUDFAliasesMap(false,departmentID,"WorkOrder");
        	if(udfAliases == null)
        	{
        		udfAliases = new HashMap();
        	}
        } catch (Exception udfexp) {
            logger.log(Level.INFO,"Exception occured while getting an instance of workorderutil{0}", udfexp);
        }
    }

    @Override
    public void initCellRendering(TransformerContext context) throws Exception {
        // Adds nothing to the default initialisation; it delegates to the superclass unchanged.
        super.initCellRendering(context);
    }

    /**
     * Overridden method from the Super Class for renderHeader method
     *
     * @param tableContext Holds the Table Details like ColumnAlias, Column
     * Index, PropertyName, etc.,
     */
    @Override
    public void renderHeader(TransformerContext tableContext) throws Exception {
        // The superclass runs first so that the display name and rendered attributes exist before
        // they are overridden below.
        super.renderHeader(tableContext);

        // When the context gives no property name, the column alias from the ACColumnConfiguration
        // row of the column configuration is used instead.
        String propName = tableContext.getPropertyName();
        if (propName == null) {
            propName = (String) ((DataObject) tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }

        HttpServletRequest request = (HttpServletRequest) tableContext.getViewContext().getRequest();
        String dispName = tableContext.getDisplayName();
        // Any property name containing "UDF" anywhere takes its label from udfAliases. When no
        // alias exists, the configured display name is left as it is.
        if (propName.indexOf("UDF") >= 0) {  // for FormCustomizer..
            dispName = (String) udfAliases.get(propName);
            if (dispName != null) {
                ((DefaultTransformerContext) tableContext).setDisplayName(dispName);
            }
        } else {
            //setting the display header names on the runtime from the resource bundle
            try {
                ((DefaultTransformerContext) tableContext).setDisplayName(ResourcesUtil.getInstance().getResourceBundle(request).getString(dispName));
            } catch (Exception ex) {
                logger.log(Level.FINE, "Error !!!. Table header value not found for key - {0}", dispName);
            }
        }

        // Set after the display name may have been replaced, so the header shows the alias or the
        // localized text.
        tableContext.getRenderedAttributes().put("VALUE", tableContext.getDisplayName());

        // Icon-only columns get a 16-pixel spacer image in place of any header text.
        if ("SHOWNOTESTOTECH".equals(propName) || "NOTIFICATIONSTATUS".equals(propName) || "EditWorkOrder".equals(propName)) {
            tableContext.getRenderedAttributes().put("VALUE", "<img src=\"/images/spacer.gif\" width=\"16\" height=\"1\">");
        }
        // Only the title header triggers the description prefetch, and it matches
        // case-insensitively, so descriptions are fetched once per header render and not once per
        // cell.
        if ("TITLE".equalsIgnoreCase(propName)) {
            requestIds = new ArrayList();

            CVTableModelImpl tableImpl = (CVTableModelImpl) ((TableViewModel) tableContext.getViewContext().getViewModel()).getTableModel();
            logger.log(Level.FINE,"View model : {0}",tableImpl);
            int rowCount = tableImpl.getRowCount();
            int colCount = tableImpl.getColumnCount();
            // Falls back to index 4 when no column is named exactly "WOID". The loop stops at the
            // first match.
            int woidPosition = 4;
            for (int i = 0; i < colCount; i++) {
                String colName = tableImpl.getColumnName(i);
                if ("WOID".equals(colName)) {
                    woidPosition = i;
                    break;
                }
            }


            logger.log(Level.FINE,"Row count is : {0}",rowCount);
            //for fetching the Description field of work orders from database - begins
            if (rowCount > 0) {
                for (int i = 0; i < rowCount; i++) {
                    tableImpl.getRow(i);
                    Object obj1 = tableImpl.getValueAt(i, woidPosition);
                    logger.log(Level.FINE," workorder at row  {0} is {1}",new Object[]{i,obj1});
                    // Each row's WOID value is added as read, without a type or null check.
                    requestIds.add(obj1);
                }

                if ("TITLE".equalsIgnoreCase(propName)) {
                    // A single batch call for all collected IDs. Its result replaces the map that
                    // Title cells read later in renderCell.
                    requestDescHash = WorkOrderUtil.getInstance().getDescriptionForRequests(requestIds);

                }
            }
            //for fetching the Description field of work orders from database - ends


        }

    }

    /**
     * Checks whether a Column of the Work Order List View Page is to be rendered.
     * The Condition for checking the columns is based on the user type, the
     * modify permission and the UDF columns
     *
     * @param tableContext Holds the Table Details like ColumnAlias, Column
     * Index, PropertyName, etc.,
     */
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) {
        final String EDIT_WORK_ORDER = "EditWorkOrder";//NO I18N
        // Runs before every column check, so the department fields and UDF aliases are reloaded
        // for each column and are current when headers and cells render.
        init(tableContext);

        // Reads the property name from position 3 of the column configuration row, not from
        // getPropertyName.
        String propName = (String) tableContext.getColumnConfigRow().get(3
                );
        HttpSession session = ((HttpServletRequest) tableContext.getViewContext().getRequest()).getSession();
        // Compared case-insensitively below. Any user type other than technician or requester
        // falls through to showing the column.
        String userType = (String) session.getAttribute("userType");
        String allbuMode = (String)((HttpServletRequest)tableContext.getViewContext().getRequest()).getAttribute("ALLBUMODE");
        
        if(userType.equalsIgnoreCase("technician"))
        {
	        // Technicians see the edit column in all-BU mode or with the ModifyRequests
	        // permission. If the permission lookup throws, the column is shown anyway.
	        if(EDIT_WORK_ORDER.equalsIgnoreCase(propName)){
	            boolean front_end = true;
	            try {
	               if ("true".equals(allbuMode) || SDAuthorizationUtil.getInstance().isUserPermitted(((HttpServletRequest) tableContext.getViewContext().getRequest()), "ModifyRequests")) {
	                 front_end = true;
	                } else {
	                 front_end =  false;
	                }
	
	            } catch (Exception e1) {
	                logger.log(Level.SEVERE,"Exception while fetching permission for the user." + e1);
	                front_end = true;
	            }
	
	        	return front_end;
	        }
	
	        // For technicians, a UDF column is shown only when the department defines an alias for
	        // it. All other technician columns reach the final return true.
	        if (propName.indexOf("UDF") >= 0) {  // from form customizer
	
	            if (udfAliases.containsKey(propName)) {
	                return true;
	            } else {
	                return false;
	            }
	        }
        }
        else if(userType.equalsIgnoreCase("Requester"))
        {
        	// Requesters never see the notification, notes or edit icon columns. Every other
        	// column is decided by the requester field rules.
        	if("NOTIFICATIONSTATUS".equalsIgnoreCase(propName) || "SHOWNOTESTOTECH".equalsIgnoreCase(propName) || EDIT_WORK_ORDER.equalsIgnoreCase(propName))
        	{
        		return false;
        	}
        	
        	return checkColumnViewableForRequester(propName);
        }

        return true;

    }
    
    /**
     * Returns whether a requester may see the column named propName. Names containing "UDF" need
     * an alias and a lowercase match in req_viewFields. Names in propFields need their mapped
     * field in req_viewFields. Any other name is visible.
     */
    private boolean checkColumnViewableForRequester(String propName)
    {
        if (propName.indexOf("UDF") >= 0) {  // from form customizer

            if (udfAliases.containsKey(propName)) {
     			String fName = (String) udfAliases.get(propName);

	        	// The match is against the lowercased property name. For example, "UDF_CHAR1" is
	        	// visible only when req_viewFields contains "udf_char1".
	        	if((req_viewFields != null) && (req_viewFields.contains(propName.toLowerCase())))	// check whether the propName contains an udf field viewable for the requester
	        	{
	        		return true;
	        	}
	        	else
	        	{
	        		return false;
	        	}
            } else {
                return false;
            }
        
        }
        else
        {
        	if(propFields.containsKey(propName))	// check whether propName is a column viewable for the requester
        	{
        		String fName = (String) propFields.get(propName);
        		// For example, the "Priority" column is visible only when req_viewFields contains
        		// "priority".
        		if((req_viewFields != null) && (req_viewFields.contains(fName)))
        		{
        			return true;
        		}
        		else
        		{
        			return false;
        		}
	        }
        }
        
    	// Columns that neither contain "UDF" nor appear in propFields, such as "Title" or
    	// "Requester", are always visible to requesters.
    	return true;
    }

    /**
     * Overridden method from the Super Class for rendering the Column Details
     * like img, link, image, content of Images and Links and static values of
     * the Columns
     *
     * @param tableContext Holds the Table Details like ColumnAlias, Column
     * Index, PropertyName, etc.,
     */
    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        // Picks a branch by property name. The links, notes and notification icon columns are
        // built separately. Every other column except UNREPLIEDCOUNT gets the default rendering,
        // unread-bold styling and then per-column markup.
        Boolean hasNotes;
        HttpServletRequest request = (HttpServletRequest) tableContext.getViewContext().getRequest();
        String woID;
        String titleVal, notifyVal, hasReply = null;
        String desc;
        HttpSession session = ((HttpServletRequest) tableContext.getViewContext().getRequest()).getSession();
        String userType = (String) session.getAttribute("userType");
        String allbuMode =(String)request.getAttribute("ALLBUMODE");
        String woViewName = (String)((HttpServletRequest)tableContext.getViewContext().getRequest()).getAttribute("viewName");
        
        // Requests seen in the archive state or in the trashed-requests view get a no-notes
        // default icon and no inline owner editor.
        boolean isTrashedOrArchived = false;
        if("true".equals(tableContext.getViewContext().getStateParameter("ISARCHIVE")) || "Trashed_Requests".equals(woViewName))
        {
        	isTrashedOrArchived = true;
        }
        HashMap columnProperties = tableContext.getRenderedAttributes();
        String propName = tableContext.getPropertyName();
        if (propName == null) {
            propName = (String) ((DataObject) tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
        
        if ("Links".equals(propName)) {	// links column
            // The default icon means not linked. It changes only when a linked work-order ID
            // exists and the linked parent flag is true.
            Long woId = (Long) tableContext.getAssociatedPropertyValue("WOID");
            Long linkWOId = (Long) tableContext.getAssociatedPropertyValue("LinkWOId");
            Boolean IsParentLinkRequest = (Boolean) tableContext.getAssociatedPropertyValue("IsParentLinkRequest");
            SDResourceBundle bnd = new SDResourceBundle(request);
            String woListTip, img = "<img src='images/spacer.gif' border='0' id='link_" + woId + "' class='scpicon168' title='" + bnd.getString("scp.request.request.notLinked") + "' />"; // NO I18N
            if (linkWOId != null) 
            {
            	Boolean isLinkedWOParentActive = (Boolean) tableContext.getAssociatedPropertyValue("IsLinkWOParent");
            	if(isLinkedWOParentActive)
            	{
	                // If the both the work order id and display work order id same child request will be in display, thus displaying the child icon instead of list icon.
	                if (woId.equals(linkWOId) && IsParentLinkRequest) { 
	                    // When the row is itself the linked parent, it gets the linked-request
	                    // icon, which opens the list of linked requests.
	                    img = "<img src='images/spacer.gif' border='0' id='link_" + woId + "' class='scpicon169' title='" + bnd.getString("scp.request.toolTip.linkedRequest") + "' onclick='$viewWO.setWOInfo(" + woId + ", " + linkWOId + ");$viewWO.showList();' />";	// NO I18N
	                } else if (!woId.equals(linkWOId)) {	// the woId which is currently renderd can be a parent request or a child request
	                    // For a request linked to another one, the tooltip is formatted with the
	                    // other ID. For example, row 12 linked to 7 gets the master-request
	                    // message filled with "7".
	                    woListTip = MessageFormat.format(bnd.getString("scp.request.toolTip.masterRequest"), linkWOId.toString());	// NO I18N
	                    img = "<img src='images/spacer.gif' border='0' id='link_" + woId + "' class='scpicon167' title='" + woListTip + "' onclick='$viewWO.setWOInfo(" + woId + ", " + linkWOId + ");$viewWO.showList();' />";	// NO I18N
	                }
            	}
            }
            // The default rendering runs first so the icon below overwrites its VALUE and the
            // other attributes it set are kept.
            super.renderCell(tableContext);
            columnProperties.put("VALUE", img);	// NO I18N
        } else if ("SHOWNOTESTOTECH".equals(propName)) {
            // The order of the icon choices matters. Add-notes is the default, trashed or archived
            // turns it into no-notes, and existing notes override both, so an archived request
            // with notes still shows the notes icon.
            hasNotes = (Boolean) tableContext.getAssociatedPropertyValue("SHOWNOTESTOTECH");
            woID = tableContext.getAssociatedPropertyValue("WOID").toString();
            String cssClass = "addnotesicon";
            titleVal = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.notes.addnotes.submit");
            
            if(isTrashedOrArchived)
            {
            	cssClass = "nonotesicon";
            	titleVal = ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.mobile.nonotes");
            }
            
            if (hasNotes) {
            	cssClass = "notesicon";
                titleVal = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.problem.list.notes");
            }
            
            // The element id is "note" followed by the WOID, and the tooltip text goes into the
            // link attributes.
            String linkAttr = "id=note" + woID + " title='" + titleVal + "'";
            
            super.renderCell(tableContext);
            // The cell text is empty because the icon comes only from the CSS class.
            columnProperties.put("VALUE", "");		// NO I18N
            columnProperties.put("CSSCLASS", cssClass);		// NO I18N
            columnProperties.put("LINK_ATTR", linkAttr);	// NO I18N
        } else if ("NOTIFICATIONSTATUS".equals(propName)) {
            // The default rendering runs before the icon choice, and VALUE is overwritten further
            // down.
            super.renderCell(tableContext);
            hasReply = (String) tableContext.getAssociatedPropertyValue("NOTIFICATIONSTATUS");
            woID = tableContext.getAssociatedPropertyValue("WOID").toString();
            notifyVal = "";
            titleVal = "";	// NO I18N
            String unrepliedCount = "";	// NO I18N
            String style35 = "";	// NO I18N
            Long unRepliedCnt = (Long) tableContext.getAssociatedPropertyValue("UNREPLIEDCOUNT");
            // A non-null unreplied count forces the requester-reply icon whatever status was
            // stored, and adds a count badge inside the link.
            if (unRepliedCnt != null) {
            	hasReply = "REQ_REPLY";
                unrepliedCount = "<span class='replycount'>" + unRepliedCnt.toString() + "</span>";
            }
            if (hasReply != null && hasReply.equals("SYS_REPLY")) {
                columnProperties.put("CSSCLASS", "system-gen-replyicon");
                titleVal = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.listview.icon.details.systemreplyicon");		// system icon
            } else if (hasReply != null && hasReply.equals("TECH_FORWARD")) {
                columnProperties.put("CSSCLASS", "forward-icon");
                titleVal = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.listview.icon.details.forwardicon");
            } else if (hasReply != null && hasReply.equals("REQ_REPLY")) {
                columnProperties.put("CSSCLASS", "reqreplyicon");
                titleVal = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.listview.icon.details.reqreplyicon");
                if (!"".equals(unrepliedCount)) {
                    // With a count, the tooltip becomes the yet-to-respond message filled with the
                    // count. For example, a count of 3 puts 3 in the message, and the link is
                    // widened to 35 pixels for the badge.
                    titleVal = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.conversations.yettorespond"), unRepliedCnt);
                    style35 = "style=\"width:35px;\"";	// NO I18N
                }
            } else if (hasReply != null && hasReply.equals("TECH_REPLY")) {
                columnProperties.put("CSSCLASS", "replyicon");
                titleVal = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.listview.icon.details.replyicon");
            } else {
                // A null or unrecognised status gets the no-reply icon and NOLINK, and leaves
                // titleVal empty for the check below.
                columnProperties.put("CSSCLASS", "noreplyicon");	// NO I18N
                columnProperties.put("NOLINK", "true");	// NO I18N
            }
            
            // The default link opens the conversation section of the request. In all-BU mode the
            // href is replaced with a data-convId attribute.
            notifyVal = "<a href=\"WorkOrder.do?woMode=viewWO&woID=" + woID + "&#Conversation\" " + style35 + " title=\"" + titleVal + "\">" + unrepliedCount + "</a>" + "";	// NO I18N
            if ("true".equals(allbuMode)) {
            	notifyVal = "<a class=\"cursourPointer\" data-convId=\"" + woID + "\" " + style35 + " title=\"" + titleVal + "\">" + unrepliedCount + "</a>";	// NO I18N
            }
            // An empty tooltip happens only in the no-reply branch, unless a bundle lookup returns
            // an empty string. The link is then replaced by a void link with the no-reply tooltip.
            if ("".equals(titleVal)) {
                titleVal = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.listview.icon.details.noreplyicon");
                notifyVal = "<a href=\"javascript:void(0);\" title=\"" + titleVal + "\"></a>";	// NO I18N
            }
            columnProperties.put("VALUE", notifyVal);	// NO I18N
            columnProperties.put("COMPMSGINV", "NOVAL");	// NO I18N
        } else if (!"SHOWNOTESTOTECH".equals(propName) && !"NOTIFICATIONSTATUS".equals(propName) && !"UNREPLIEDCOUNT".equals(propName)) {
            // UNREPLIEDCOUNT cells match no branch and get no rendering at all, not even the
            // default one.
            super.renderCell(tableContext);
            // unread requests owned by the current user or unassigned are shown in bold
            check:{
                // A labelled block: each break skips the bold styling. Bold is applied only when
                // ISREAD is false and the owner is either unset or equal to the session user. For
                // example, owner 5 with user 5 is bold, and owner 5 with user 6 is not.
                Boolean isRead = (Boolean) tableContext.getAssociatedPropertyValue("ISREAD");
                if (isRead == null || isRead) {
                    break check;
                }
                Long ownerId = (Long) tableContext.getAssociatedPropertyValue("OWNERID");
                Long currentUserId = (Long) session.getAttribute("userID");
                if ((currentUserId == null || !currentUserId.equals(ownerId)) && ownerId != null) {
                    break check;
                }
                // The bold class is appended to any class the default rendering set. The Priority,
                // Status and Requester tables below embed CSSCLASS, so they carry it too.
                String cssClass = (String) columnProperties.get("CSSCLASS");	// NO I18N
                if (cssClass == null || cssClass.trim().equals("")) {
                    cssClass = "fontBlackBold";	// NO I18N
                } else {
                    cssClass = cssClass + "  fontBlackBold";	// NO I18N
                }
                columnProperties.put("CSSCLASS", cssClass);	// NO I18N
            }
            // A separate if, not part of the chain below, because none of the later names match
            // "Attachments".
            if (propName.equals("Attachments")) {	// NO I18N
                Boolean hasAttachments = (Boolean) tableContext.getAssociatedPropertyValue("Attachments");
                woID = tableContext.getAssociatedPropertyValue("WOID").toString();
                titleVal = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.attachments");	// NO I18N
                if (hasAttachments.booleanValue()) {
                    // The spacer icon calls downloadAttachments for the request, and the hidden
                    // div with the download_att_ prefix is placed next to it.
                    columnProperties.put("VALUE", "<img src=\"/images/spacer.gif\" title=\"" + titleVal + "\" id=\"attID_" + woID + "\" class=\"attachment cursourPointer\" onclick='downloadAttachments(\"Request\",\"" + woID + "\")'><div class=\"attach-listview\" id=\"download_att_" + woID + "\" style=\"display:none;\" ></div>");	// NO I18N
                } else {
                    columnProperties.put("VALUE", "<img src=\"/images/spacer.gif\" class=\"noattachment\">");	// NO I18N
                }
            }
        	// VALUE is replaced only in all-BU mode, with an anchor carrying data-editid.
        	// Otherwise the default value is kept and only the title and the edit icon class are
        	// set.
        	if (propName.equals("EditWorkOrder")) {
                woID = tableContext.getAssociatedPropertyValue("WOID").toString();
                titleVal = "title='" + ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.listview.icon.details.editicon") + "'" ;	// NO I18N
                if ("true".equals(allbuMode)) {
                	String editVal = "<a class='cursourPointer' " + titleVal + " data-editid='" + woID + "'></a>";
                	columnProperties.put("VALUE", editVal);	// NO I18N
                }
                columnProperties.put("LINK_ATTR",titleVal);        	// NO I18N
                columnProperties.put("CSSCLASS", "editicon");        	// NO I18N
            
            }
            else if (propName.equals("Title")) {
                woID = tableContext.getAssociatedPropertyValue("WOID").toString();

                // The description comes from the batch fetched when the TITLE header was rendered.
                // A WOID absent from that map gives an empty description.
                desc = requestDescHash.get(Long.valueOf(woID));
                if (desc == null) {
                    desc = "";
                }
                // The description goes through getUnHTMLTrimmedString with a limit of 500 and is
                // then escaped for use inside a single-quoted HTML attribute.
                desc = StringUtil.getInstance().getUnHTMLTrimmedString(desc, 500);
                desc = WebClientUtil.getEscapedStringForForm(desc);
                
				String cat = (String) tableContext.getAssociatedPropertyValue("Category");
				String status = (String) tableContext.getAssociatedPropertyValue("Status");
                // A missing category is shown as "-". A status is escaped only when present.
                if(cat == null){
					cat = "-"; 
                }
                cat = WebClientUtil.getEscapedStringForForm(cat);
                if(status != null){
                	status = WebClientUtil.getEscapedStringForForm(status);
                }
                String origTitle = (String)tableContext.getAssociatedPropertyValue("Title");
                origTitle = WebClientUtil.getEscapedStringForForm(origTitle);
                String woID1 = tableContext.getAssociatedPropertyValue("WOID").toString();
                // Normally a link to the request view page. In all-BU mode the href is dropped and
                // only a pointer-cursor class is kept.
                String hrefVal = "href=/WorkOrder.do?woMode=viewWO&woID=" + woID1;
                if("true".equals(allbuMode)){
                	hrefVal = "class='cursourPointer'";
                }
                // The empty absolutely positioned woinfo_ div and the data-* attributes carry the
                // title, description, status, category and ID alongside the link text.
                String finalVal = "<div id='woinfo_" + woID1 + "' style='position:absolute;'></div><div><a " + hrefVal + " noheader='true' data-sub='rSub_" + woID1 + "' data-title='"+origTitle+"' data-desc='"+desc+"' data-status='"+status+"' data-cat='"+cat+"' data-woid='"+woID1+"'>" + origTitle + "</a></div>";

                columnProperties.put("VALUE", finalVal);
                columnProperties.put("COMPMSGINV", "NOVAL");	// NO I18N
                
            } else  if (propName.equals("Priority")) {        	// NO I18N
            	String priorityColor = (String) tableContext.getAssociatedPropertyValue("PRIORITYCOLOR");
            	String priorityVal = (String) columnProperties.get("VALUE");
            	// A priority shown as "-" is left as plain text. Any other value gets a table with
            	// a colour swatch whose background is "#" followed by PRIORITYCOLOR.
            	if(!priorityVal.equals("-")){
            		StringBuilder tableFix = new StringBuilder();
	                tableFix.append("<table border='0' cellspacing='0' cellpadding='0' id='statusfixtable'><tr><td style='width:25px;'>");
	                tableFix.append("<div class='chuco mr5' style='background-color:#"); // NO I18N
	                tableFix.append(priorityColor); // NO I18N
	                tableFix.append("'><img src='images/spacer.gif' border='0' /></div>"); // NO I18N
	                tableFix.append("</td><td nowrap class='"); // NO I18N
	                tableFix.append(columnProperties.get("CSSCLASS")); // NO I18N
	                tableFix.append("'>"); // NO I18N
	                tableFix.append(priorityVal); // NO I18N
	                tableFix.append("</td></tr></table>"); // NO I18N
	
	                columnProperties.put("VALUE", tableFix.toString());
            	}
            	else{
            		columnProperties.put("VALUE", priorityVal);
            	}
            } else if (propName.equals("Status")) {	// NO I18N
            	ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
            	String statusName = (String) columnProperties.get("VALUE");
            	// When the default rendering set ACTUAL_VALUE, the status text comes from
            	// TRIMMED_VALUE instead. Both keys are removed so that only the built markup
            	// remains.
            	if(columnProperties.get("ACTUAL_VALUE") != null){
            		statusName = (String) columnProperties.remove("TRIMMED_VALUE");
            		columnProperties.remove("ACTUAL_VALUE");
            	}
                // A missing overdue, response-overdue or FCR flag counts as false.
                boolean isOverDue = tableContext.getAssociatedPropertyValue("ISOVERDUE") != null && (Boolean) tableContext.getAssociatedPropertyValue("ISOVERDUE"); //NO I18N
                boolean isFrOverDue = tableContext.getAssociatedPropertyValue("IS_FR_OVERDUE") != null && (Boolean) tableContext.getAssociatedPropertyValue("IS_FR_OVERDUE"); //NO I18N
                boolean isFcr = tableContext.getAssociatedPropertyValue("ISFCR") != null && (Boolean)tableContext.getAssociatedPropertyValue("ISFCR"); //NO I18N
                String appendOverDueIcon = "";
                boolean isDueTimeViewable = true;
                boolean isFRDueTimeViewable = true;
                // Requesters see overdue icons only for due times they are allowed to view, as
                // checked through the "DueBy" and "FrDueBY" entries of propFields.
                if(userType != null && userType.equalsIgnoreCase("Requester")){
                	isDueTimeViewable = checkColumnViewableForRequester("DueBy");                              // NO I18N
                	isFRDueTimeViewable = checkColumnViewableForRequester("FrDueBY");                        // NO I18N
                }
                // Only one icon is shown. Both overdue gives the combined icon, then resolution
                // overdue alone, then response overdue alone. For example, both flags true but
                // FrDueBY hidden from a requester gives only the resolution icon.
                if (isOverDue && isFrOverDue && isDueTimeViewable && isFRDueTimeViewable) {
                	appendOverDueIcon = "<td style='width:35px;'>&nbsp;<img src='/images/spacer.gif' class='overdue-rspn-icon' hspace='2' alt='"+WebClientUtil.getEscapedStringForForm(bnd.getString("sdp.request.listview.frslaoverdue"))+"' title='"+WebClientUtil.getEscapedStringForForm(bnd.getString("sdp.request.listview.frslaoverdue"))+"' align='absmiddle'></td>";   // NO I18N
                }
                else if (isOverDue && isDueTimeViewable) {
                	appendOverDueIcon = "<td style='width:25px;'>&nbsp;<img src='/images/spacer.gif' class='overdue-icon' hspace='2' alt='"+WebClientUtil.getEscapedStringForForm(bnd.getString("sdp.request.listview.slaoverdue"))+"' title='"+WebClientUtil.getEscapedStringForForm(bnd.getString("sdp.request.listview.slaoverdue"))+"' align='absmiddle'></td>";   // NO I18N
                } else if (isFrOverDue && isFRDueTimeViewable) {
                	appendOverDueIcon = "<td style='width:25px;'>&nbsp;<img src='/images/spacer.gif' class='rspn-icon' hspace='2' alt='"+WebClientUtil.getEscapedStringForForm(bnd.getString("sdp.request.listview.froverdue"))+"' title='"+WebClientUtil.getEscapedStringForForm(bnd.getString("sdp.request.listview.froverdue"))+"' align='absmiddle'></td>";   // NO I18N
                } else {
                    appendOverDueIcon = "";
                }                
                StringBuilder tableFix = new StringBuilder();               
                tableFix.append("<table border='0' cellspacing='0' cellpadding='0' id='statusfixtable'><tr>"); // NO I18N
                tableFix.append(appendOverDueIcon); // NO I18N
                tableFix.append("<td nowrap class='"); // NO I18N
                tableFix.append(columnProperties.get("CSSCLASS")); // NO I18N
                tableFix.append("'>"); // NO I18N
                tableFix.append(statusName); // NO I18N
                tableFix.append("</td>");
                // The FCR icon is added only for technicians.
                if(isFcr && userType.equalsIgnoreCase("technician")){
                	tableFix.append("<td style='width:30px;'>&nbsp;<img src='images/spacer.gif' class='Lview-Help-fcr-icon' hspace='2' title='"+WebClientUtil.getEscapedStringForForm(bnd.getString("scp.listview.icon.details.fcr"))+"' alt='"+WebClientUtil.getEscapedStringForForm(bnd.getString("scp.listview.icon.details.fcr"))+"'/></td>");
                }
                tableFix.append("</tr></table>"); // NO I18N                
                columnProperties.put("VALUE", tableFix.toString());
            } else if (propName.equals("DueBy") || propName.equals("FrDueBY") || propName.equals("CreatedDate") || propName.equals("CompletedTime") || propName.equals("LastUpdated") || propName.indexOf("UDF_DATE") == 0 ||  propName.equals("ArchiveDate")) {
                // Also matches any property name starting with "UDF_DATE". A null value leaves the
                // default rendering in place.
                if (tableContext.getAssociatedPropertyValue(propName) != null) {
                    // The stored time is read through toString into a Long and then formatted with
                    // the request's timeformat and timeZoneCode attributes.
                    Long time = new Long(tableContext.getAssociatedPropertyValue(propName).toString());
                    String timeformat = (String)request.getAttribute("timeformat");		// To convert long time value into different format
                    String timeZoneCode = (String)request.getAttribute("timeZoneCode");
                    String timrStr = ServiceDeskUtil.getTimeAsString(time, timeformat,timeZoneCode,"");
                    // A blank formatted time becomes "-". The result is padded with a non-breaking
                    // space on each side.
                    if(timrStr!=null && "".equals(timrStr.trim())){
                        
                    	timrStr = "-";
                    }
                    timrStr = "&nbsp;"+timrStr+"&nbsp;";
                    columnProperties.put("VALUE", timrStr);
                }
            } else if (propName.equals("Requester")) {
                String requester = (String) tableContext.getAssociatedPropertyValue("Requester");
                requester = WebClientUtil.getEscapedStringForForm(requester);
                String appendUnapporveConIcon = "";
                // The unapproved-contact icon is considered only outside the archive state, when
                // ContactStatus is "UNAPPROVE".
                if(!"true".equals(tableContext.getViewContext().getStateParameter("ISARCHIVE")))
                {
	                String contactStatus = (String)tableContext.getAssociatedPropertyValue("ContactStatus");
	                	if ( contactStatus.equals("UNAPPROVE")) {
	                		appendUnapporveConIcon = "<td style='width:25px;'>&nbsp;<img src='/images/spacer.gif' class='scpicon110' hspace='2' title='"+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contacts.unapprove")+"' align='absmiddle'></td>";
	                	}
                }
                String actualValue = "";
                // ACTUAL_VALUE becomes the cell's title attribute and is removed from the rendered
                // attributes.
                if(columnProperties.get("ACTUAL_VALUE") != null){
                	actualValue = (String)columnProperties.get("ACTUAL_VALUE");
                	columnProperties.remove("ACTUAL_VALUE");
                }
                StringBuilder tableFix = new StringBuilder();       
                tableFix.append("<table border='0' cellspacing='0' cellpadding='0' id='statusfixtable'><tr>"); // NO I18N
                tableFix.append(appendUnapporveConIcon); // NO I18N
                tableFix.append("<td nowrap class='"); // NO I18N
                tableFix.append(columnProperties.get("CSSCLASS")); // NO I18N
                tableFix.append("' title='"); // NO I18N
                tableFix.append(actualValue); // NO I18N
                tableFix.append("'>"); // NO I18N
                tableFix.append(requester); // NO I18N
                tableFix.append("</td></tr></table>"); // NO I18N
                columnProperties.put("VALUE", tableFix.toString());
        	}
            else if ("Technician".equals(userType) && "Owner".equals(propName) && !isTrashedOrArchived) {
                // The exact-case "Technician" check differs from the case-insensitive ones above.
                // Trashed or archived requests get no inline owner editor.
                Long deptId = (Long) tableContext.getAssociatedPropertyValue("DepartmentId");
                if("true".equals(allbuMode)){
                // In all-BU mode the ModifyRequests check uses the session's roles for the row's
                // own department, not the global permission.
                Hashtable allBURoles = ServiceDeskUtil.getInstance().getALLBURolesFromSession(request);
                Vector buRoleVector = (Vector)allBURoles.get(deptId);
                if(buRoleVector.contains("ModifyRequests")){
                    Long woId = (Long)tableContext.getAssociatedPropertyValue("WOID");
                    Long groupId = (Long)tableContext.getAssociatedPropertyValue("QUEUEID");
                    Long ownerId = (Long)tableContext.getAssociatedPropertyValue("OWNERID");
                    String ownerName = (String)columnProperties.get("VALUE");
                    // The combobox div carries the department, work-order, owner and group IDs,
                    // with the current owner name as its text.
                    String ownerUI = "<div class='text-combobox' dept_id='"+deptId+"' owner_wo_id='"+woId+"' owner_id='"+ownerId+"' group_id='"+groupId+"'><i></i>"+ownerName+"</div>";
                    columnProperties.put("VALUE", ownerUI);
                }
                }
                else if (SDAuthorizationUtil.getInstance().isUserPermitted(((HttpServletRequest) tableContext.getViewContext().getRequest()), "ModifyRequests")) 
                {
                    // Outside all-BU mode, the global ModifyRequests permission gives the same
                    // owner combobox. Without it, the default owner text is kept.
                    Long woId = (Long)tableContext.getAssociatedPropertyValue("WOID");
                    Long groupId = (Long)tableContext.getAssociatedPropertyValue("QUEUEID");
                    Long ownerId = (Long)tableContext.getAssociatedPropertyValue("OWNERID");
                    String ownerName = (String)columnProperties.get("VALUE");
                    String ownerUI = "<div class='text-combobox' dept_id='"+deptId+"' owner_wo_id='"+woId+"' owner_id='"+ownerId+"' group_id='"+groupId+"'><i></i>"+ownerName+"</div>";
                    columnProperties.put("VALUE", ownerUI);
                }
            }
        }
    }
}

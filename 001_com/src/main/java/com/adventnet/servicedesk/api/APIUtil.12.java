package com.adventnet.servicedesk.api;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.WorkOrderForm;
import com.adventnet.servicedesk.reports.utils.CustomReportUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class APIUtil 
{
	public	static Logger logger = Logger.getLogger(APIUtil.class.getName());
	/**
	 * Matches udfValue against the pick list without regard to case and returns the caller's
	 * spelling, not the list's. A null list or no match logs a message and returns null.
	 */
	private static String checkPickListValue(List pickList,String udfValue) throws Exception{
		
		if(pickList!= null){
			int size = pickList.size();					
			for(int z=0;z<size;z++){
				String pickListItem = (String) pickList.get(z);
				if(pickListItem.equalsIgnoreCase(udfValue)){
					return udfValue;
				}
			}
		}
		logger.log(Level.INFO,"selected pick list value is not available");
		return null;
	
	}
	/**
	 * Reformats a date string from dateFormat into "dd MMM yyyy, HH:mm:ss". A blank format means
	 * the input is already in that pattern. A blank value, a failed conversion or any exception
	 * gives null.
	 */
	public static String getDateValue(String value,String dateFormat){
		try {
			
			if(value == null || "".equals(value.trim())){
				return null;
			}
			if(dateFormat == null || "".equals(dateFormat.trim())){
				dateFormat = "dd MMM yyyy, HH:mm:ss";
			}
			
		
		String date = DateTime.changeDateFormat(value,dateFormat, "dd MMM yyyy, HH:mm:ss");
		// A converted value equal to the literal "01 Jan 1970, 05:30:00" is treated the same as a
		// failed conversion, and null is returned.
		if(date != null && !"01 Jan 1970, 05:30:00".equals(date)){
			value =date.toString();
		}else{
			value =null;
		}
		}catch (Exception e) {
			e.printStackTrace();
			value =null;
		}
		return value;
	}
	/**
	 * Returns a vector holding one map of four counts as strings. Any exception is logged and an
	 * empty vector is returned. The query keeps only statuses with ISPENDING != 0.
	 */
	public static Vector getRequestOverViewCount(Long departmentID, Long ownerID) throws Exception {
		Vector woVector = new Vector();
		Connection conn = null;
		Statement stmt = null;
		ResultSet set = null;
		try {
			// Element 0 is the start and element 1 is the end of today, both as long values.
			// DueToday uses strict bounds, so a due time exactly on either bound is not counted.
			ArrayList ht= CustomReportUtil.getInstance().getFromToDate("today");
			long fromdate=(Long)ht.get(0);
			long todate=(Long)ht.get(1);
			String query = "Select count(CASE when StatusDefinition.INTERNALNAME='Open' THEN 1 ELSE NULL END) 'OpenReq' , "+
			"count(CASE when StatusDefinition.ISPENDING = 1 THEN 1 ELSE NULL END) 'PendingReq', " + 
			"count(CASE when WorkOrder.DUEBYTIME > " + fromdate + " AND WorkOrder.DUEBYTIME < " + todate + " THEN 1 ELSE NULL END) as DueToday, " + 
			"count(CASE when WorkOrderStates.ISOVERDUE = 1 AND StatusDefinition.ISPENDING = 1 THEN 1 ELSE NULL END) as OVERDUE from WorkOrderStates "+
			"INNER JOIN StatusDefinition on WorkOrderStates.STATUSID = StatusDefinition.STATUSID   "+
			"LEFT JOIN WorkOrder ON WorkOrderStates.WORKORDERID = WorkOrder.WORKORDERID where Workorder.DEPARTMENTID = "+departmentID+" and WorkOrder.ISPARENT=1 and StatusDefinition.ISPENDING != 0";
			// With no owner, the counts cover the whole department.
			if(ownerID != null)
			{
				query+= " AND WorkOrderStates.OWNERID = "+ownerID;
			}

			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			set = stmt.executeQuery(query.toString());
			String openCount = "0";
			String pendingCount = "0";
			String dueTodayCount = "0";
			String dueCount = "0";
			// The aggregate query yields a single row. If no row comes back, every count stays
			// "0".
			while(set.next()){
				openCount = set.getString(1);
				pendingCount = set.getString(2);
				dueTodayCount = set.getString(3);
				dueCount = set.getString(4);
			}
			HashMap overViewMap = new HashMap();
			overViewMap.put("OpenRequests", openCount);
			overViewMap.put("PendingRequests", pendingCount);
			overViewMap.put("DueTodayRequests", dueTodayCount);
			overViewMap.put("OverDueRequests", dueCount);
			woVector.add(overViewMap);
		} catch (Exception e) {
			logger.log(Level.SEVERE, " Exception while trying to execute query for overview "+e);
			e.printStackTrace();
		}
		finally{
			// Closed in reverse order of opening. Failures while closing are ignored.
			try {
				if(set != null){
				set.close();
				}
				if(stmt != null){
				stmt.close();
				}
				if(conn != null){
				conn.close();
				}
			}
			catch (Exception e) {
			}
		}
		
		return woVector;
	}
	
	public static Vector fetchRecentRequestActivity(Long woID) throws Exception 
	{
		Vector woVector = new Vector();
		LinkedHashMap convMap = new LinkedHashMap();
		HashMap config_vals = new HashMap();
		config_vals.put("req_convs",false);
		config_vals.put("sys_convs",true);
		config_vals.put("notes_convs",true);
		
		// Requester conversations are excluded; only system conversations and notes are requested.
		TreeMap converDetails =  WorkOrderUtil.getInstance().getAllConversations(woID, config_vals, null);
		if(converDetails != null && converDetails.size() > 0)
		{
			ArrayList dateArr = new ArrayList();
			ArrayList hashArr = new ArrayList();
			Set set = converDetails.entrySet();
			Iterator it = set.iterator();
			while(it.hasNext()) 
			{
				Map.Entry entry = (Map.Entry)it.next();
				Long date = (Long)entry.getKey();
				Hashtable hash = (Hashtable) entry.getValue();
				dateArr.add(date);
				hashArr.add(hash);
			}
			// walk from the latest conversation backwards
			for( int i = hashArr.size(); i > 0; i-- ){
			Long date = (Long)dateArr.get(i-1);
			Hashtable hash = (Hashtable)hashArr.get(i-1);

				String userName = (String)hash.get("USERNAME");
				String notifyType = (String)hash.get("NOTIFICATIONTYPE");
				String thdReqID = (String)hash.get("THDWOID");
				String notifyID = (String) hash.get("NOTIFYID");
				Boolean hasAttachmentsVal = (Boolean) hash.get("HASATTACHMENTS");
				String desc = "";
				// The date is formatted for the current user, while fetchAllConversationDetails
				// passes a null user.
				Long userId=ServiceDeskUtil.getInstance().getUserId();
				String dateStr = ServiceDeskUtil.getTimeAsString(userId,date, "N/A");
				String hasAttachments = "false";
				if(hasAttachmentsVal != null && hasAttachmentsVal)
				{
					hasAttachments = "true";
				}
				// A non-empty thread ID turns the entry into a WORKORDER, and that ID replaces
				// NOTIFYID as the lookup key.
				if(thdReqID != null && !thdReqID.equals(""))
				{
					notifyType = "WORKORDER";
					notifyID = thdReqID;
				}
			
				if(convMap.size() == 0)
				{
					// Notes entries must carry NOTESID and ISPUBLIC. Their text comes from the
					// entry itself rather than from a table lookup.
					if("Notes".equals(notifyType) ){
						Long noteID = (Long) hash.get("NOTESID");
						notifyID = noteID.toString();
						desc = (String) hash.get("NOTESTEXT");
						Boolean isPublic = (Boolean) hash.get("ISPUBLIC");
						convMap.put("isPublic", isPublic.toString());			
					}
					else if("WORKORDER".equals(notifyType))
					{
						Criteria reqDes = new Criteria(new Column("ConversationDescription","CONVERSATIONID"), new Long(notifyID), 0); 
						desc = (String)DBUtilities.getInstance().getResultObject("ConversationDescription", reqDes,"DESCRIPTION");
						// The looked-up description is passed through getUnHTMLTrimmedString with
						// 245 as the limit.
						desc = StringUtil.getInstance().getUnHTMLTrimmedString(desc,245);
					}
					else
					{
						Criteria reqDes = new Criteria(new Column("NotificationToDescription","NOTIFICATIONID"), new Long(notifyID), 0); 
						desc = (String)DBUtilities.getInstance().getResultObject("NotificationToDescription", reqDes,"NOTIFICATIONDESCRIPTION");
						desc = StringUtil.getInstance().getUnHTMLTrimmedString(desc,245);
					}
				
					convMap.put("recentActivityType", notifyType);
					convMap.put("recentActivityUser", userName);
					convMap.put("recentActivityID", notifyID);
					convMap.put("recentActivityDate", dateStr);
					convMap.put("recentActivityDesc", desc);
					// The attachment flag is added for every type except Notes.
					if(!("Notes".equals(notifyType))){
						convMap.put("hasAttachments", hasAttachments);
						}
					woVector.add(convMap);
					break;
				}
			}
		}
		
		return woVector;
	}
	
	public static Vector fetchAllConversationDetails(Long woID) throws Exception 
	{
		HashMap config_vals = new HashMap();
		config_vals.put("req_convs",false);
		config_vals.put("sys_convs",true);
		config_vals.put("notes_convs",true);
		
		TreeMap converDetails =  WorkOrderUtil.getInstance().getAllConversations(woID, config_vals, null);
		Vector woVector = new Vector();
		if(converDetails != null && converDetails.size() > 0)
		{
			Set set = converDetails.entrySet();
			Iterator it = set.iterator();
			while(it.hasNext()) {
				Map.Entry entry = (Map.Entry)it.next();
				Long date = (Long)entry.getKey();
				Hashtable hash = (Hashtable) entry.getValue();
				String userName = (String)hash.get("USERNAME");
				// A LinkedHashMap keeps the keys in the order they are put.
				HashMap convMap = new LinkedHashMap();
				String notifyType = (String)hash.get("NOTIFICATIONTYPE");
				String thdReqID = (String)hash.get("THDWOID");
				String notifyID = (String) hash.get("NOTIFYID");
				Boolean hasAttachmentsVal = (Boolean) hash.get("HASATTACHMENTS");
				
				// Unlike the recent-activity method, only null is checked here, so an empty
				// THDWOID also switches the entry to WORKORDER.
				if(thdReqID != null)
				{
					notifyType = "WORKORDER";
				}
				String desc = "";
				
				String dateStr = ServiceDeskUtil.getTimeAsString(null,date, "N/A");
				String hasAttachments = "false";
				if(hasAttachmentsVal != null && hasAttachmentsVal)
				{
					hasAttachments = "true";
				}
				// Approval entries are reported to callers under the REQREPLY type.
				if("REQ_APPROVAL".equals(notifyType))
				{
					notifyType = "REQREPLY";
				}
				convMap.put("notifyType", notifyType);
				convMap.put("recentActUser", userName);
				convMap.put("notifDate", dateStr);
				if("Notes".equals(notifyType)){
					Long noteID = (Long) hash.get("NOTESID");
					desc = (String) hash.get("NOTESTEXT");
					// The order matters. Angle brackets are escaped first, then escaped BR tags
					// and newlines are removed, because the removal pattern only matches the
					// escaped form. For example, "a<br>b\nc" becomes "a&lt;br&gt;b\nc" and then
					// "abc". Only the exact forms <BR> and <br> are removed.
					desc = desc.replaceAll("<", "&lt;");
					desc = desc.replaceAll(">", "&gt;");
					desc = desc.replaceAll("&lt;BR&gt;|&lt;br&gt;|\n", "" );
					Boolean isPublic = (Boolean) hash.get("ISPUBLIC");
					convMap.put("noteID", noteID.toString());
					convMap.put("isPublic", isPublic.toString());
				}
				else if("WORKORDER".equals(notifyType))
				{
					Criteria reqDes = new Criteria(new Column("ConversationDescription","CONVERSATIONID"), new Long(thdReqID), 0); 
					desc = (String)DBUtilities.getInstance().getResultObject("ConversationDescription", reqDes,"DESCRIPTION");
					desc = StringUtil.getInstance().getUnHTMLTrimmedString(desc,245);
					convMap.put("notifID", thdReqID);
					convMap.put("hasAttachments", hasAttachments);
				}
				else
				{
					Criteria reqDes = new Criteria(Column.getColumn("NotificationToDescription", "NOTIFICATIONID"),new Long(notifyID), 0); 
					desc = (String)DBUtilities.getInstance().getResultObject("NotificationToDescription", reqDes,"NOTIFICATIONDESCRIPTION");
					desc = StringUtil.getInstance().getUnHTMLTrimmedString(desc,245);
					convMap.put("notifID", notifyID);
					convMap.put("hasAttachments", hasAttachments);
				}
				if(hash.get("LABEL_ID") != null)
				{
					convMap.put("label_name",(String)hash.get("LABEL_NAME"));
					// The stored colour has no leading "#", so one is prepended here.
					convMap.put("label_color","#"+(String)hash.get("LABEL_COLOR"));
				}
				
				convMap.put("notifDesc", desc);	
				woVector.add(convMap);
			}
		}
		return woVector;
	}
	
	 /**
     * Fills the form fields from the request parameters.
     * @param form
     * @param request
     * @param departmentID
     * @throws Exception
     */
    public static void setValuesInForm(WorkOrderForm form, HttpServletRequest request,Long departmentID) throws Exception{
        // Request-only path with no e-mail command.
        setValuesInForm(form,request,departmentID, null,null);
    }
    
  //e-mail command
    public static void setValuesInForm(WorkOrderForm form, HttpServletRequest request,Long departmentID,HashMap emailCommandHash,ArrayList addableFieldsForRequest) throws Exception{
        String woID = form.getWorkOrderID();
        Properties requestProp = null;
        if(request != null){
          requestProp = setRequestDetailsinProperty(request);
        }
        
        String statusName = null;
        if(emailCommandHash != null){
        	if(addableFieldsForRequest.contains("status"))
        	statusName = (String)emailCommandHash.get("status");
        }else{
        	statusName = (String) requestProp.get("status");
        }
        // "0" sets the field to 0 with no lookup. Any other name is resolved to an ID, and an
        // unknown name leaves the form untouched.
        if(statusName != null && "0".equals(statusName.trim())){
        	form.setStatus("0");
        }
        else{
        Integer statusID =(Integer) checkRequestProperty("status",statusName,departmentID);
        if(statusID != null){
            form.setStatus(statusID.toString());
         }
        }
        
        String modeName= null;
        if(emailCommandHash != null)
        	modeName =null;
        else
        modeName = (String)requestProp.get("mode");
        if(modeName != null && "0".equals(modeName.trim())){
        	form.setModeID("0");
        }
        else{
        Integer modeID = (Integer)checkRequestProperty("mode",modeName,departmentID);
        if(modeID != null){
            form.setModeID(modeID.toString());
        }
        }
        String levelName = null;
        if(emailCommandHash != null){
        	if(addableFieldsForRequest.contains("level"))
            levelName = (String)emailCommandHash.get("level");
        }else{
            levelName = (String) requestProp.get("level");
        }
        if(levelName != null && "0".equals(levelName.trim())){
        	form.setLevel("0");
        }
        else{
        Integer levelID = (Integer)checkRequestProperty("level",levelName,departmentID);
        if(levelID != null){
            form.setLevel(levelID.toString());
        }
        }
        boolean isProductEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("Product");
        if(isProductEnabled){
        	String productName=null;
        	if(emailCommandHash != null){
        		if(addableFieldsForRequest.contains("product"))
            	productName = (String)emailCommandHash.get("product");
            }else{
                productName = (String) requestProp.get("product");
            }
        	// The lookup is tried before the "0" check. When the Product module is disabled, the
        	// product is cleared.
        	Integer productID =(Integer)checkRequestProperty("product", productName, departmentID);
        	if(productID != null){
	        	form.setProdId(productID.toString());
	        }
        	else if(productName != null && "0".equals(productName.trim())){
            	form.setProdId("0");
            }
        }else{
        	form.setProdId(null);
        }
        
        String priorityName = null;
        if(emailCommandHash != null){
        	if(addableFieldsForRequest.contains("priority"))
        	priorityName = (String)emailCommandHash.get("priority");
        }else{
        	priorityName = (String) requestProp.get("priority");
        }
        if(priorityName != null && "0".equals(priorityName.trim())){
        	form.setPriority("0");
        }
        else{
        Integer priorityID = (Integer)checkRequestProperty("priority",priorityName,departmentID);
        if(priorityID != null){
            form.setPriority(priorityID.toString());
        }
        }
        String category = null;
        if(emailCommandHash != null){
        	if(addableFieldsForRequest.contains("category"))
        	category = (String)emailCommandHash.get("category");
        }else{
            category = (String) requestProp.get("category");
        }
        // Resetting the category to 0 also resets the sub category and the item.
        if(category != null && "0".equals(category.trim())){
        	form.setCategory("0");
        	form.setSubCategory("0");
        	form.setItem("0");
        }
        else{
        Integer categoryID = (Integer)checkRequestProperty("category",category,departmentID);
        if(categoryID != null){
            form.setCategory(categoryID.toString());
            String subCategory = null;
            if(emailCommandHash != null){
            	// The list entry is "subCategory", but the command key read is "sub category".
            	if(addableFieldsForRequest.contains("subCategory"))
            	subCategory = (String)emailCommandHash.get("sub category");
            }else{
                subCategory = (String) requestProp.get("subCategory");
            }
            // The sub category is resolved only within the chosen category, and the item only
            // within that sub category. When either cannot be resolved, it and everything below it
            // become "0".
            Integer subCategoryID = (Integer)checkRequestProperty("SubCategoryDefinition","NAME",subCategory,"CATEGORYID",categoryID,"ISDELETED","SUBCATEGORYID");
            if(subCategoryID != null){
                form.setSubCategory(subCategoryID.toString());
                String item = null;
                if(emailCommandHash != null){
                	if(addableFieldsForRequest.contains("item"))
                	item = (String)emailCommandHash.get("item");
                }else{
                    item = (String) requestProp.get("item");
                }
                Integer itemID = (Integer)checkRequestProperty("ItemDefinition","NAME",item,"SUBCATEGORYID",subCategoryID,"ISDELETED","ITEMID");
                if(itemID != null){
                    form.setItem(itemID.toString());
                }
                else
                	form.setItem("0");
            }
            else{
            	form.setSubCategory("0");
            	form.setItem("0");
            }
        }
        }
        String groupName= null;
        if(emailCommandHash != null){
        	if(addableFieldsForRequest.contains("group"))
        	groupName = (String)emailCommandHash.get("group");
        }
        else
        groupName = (String) requestProp.get("group");
        Long queueID =(Long) checkRequestProperty("group",groupName,departmentID);
        String technician=null;
        if(emailCommandHash != null){
        	// The list entry is "technician", but the command key read is "support rep".
        	if(addableFieldsForRequest.contains("technician"))
        	technician = (String)emailCommandHash.get("support rep");
        }else{
        technician =  (String) requestProp.get("supportRep");
        }
        Long ownerID=getUserID(technician,"SupportRep",departmentID);
        /*
         * when both group and technician are valid, they are set only if the
         * technician belongs to that group.
         */
        
        if(ownerID != null && queueID != null){
            ArrayList groupTech = WorkOrderUtil.getInstance().getGroupListForTechnician(ownerID);
            if(groupTech != null && groupTech.contains(queueID)){
            form.setGroup(queueID.toString());
            form.setTechnician(ownerID.toString());
            }
        }
        else if(queueID != null){
            form.setGroup(queueID.toString());
        }
        else if(ownerID != null){
            form.setTechnician(ownerID.toString());
        }
        else if(groupName != null && "0".equals(groupName.trim())){
        	form.setGroup("0");
        }
        else if(technician != null && "0".equals(technician.trim())){
        	form.setTechnician("0");
        }
        // The dates come from the request only. Their input format is taken from "time-format" and
        // defaults to "dd MMM yyyy, HH:mm:ss".
        if(emailCommandHash ==null){
        String dateFormat = (String) requestProp.get("time-format");
        if(dateFormat == null || "".equals(dateFormat.trim())){
        	dateFormat = "dd MMM yyyy, HH:mm:ss";
		}
        String createdDate = (String) requestProp.get("createdDate");
        if(createdDate != null && !"".equals(createdDate)){
        	createdDate = getDateValue(createdDate,dateFormat);
            form.setCreatedTime(createdDate);
        }
        String dueDate = (String)requestProp.get("dueByDate");
        if(dueDate != null && !"".equals(dueDate)){
        	dueDate = getDateValue(dueDate,  dateFormat);
            form.setDueByDate(dueDate);
        }   
        String frdueDate = (String)requestProp.get("FRdueByDate");
        if(frdueDate != null && !"".equals(frdueDate)){
        	frdueDate = getDateValue(frdueDate,  dateFormat);
            form.setFrDueByDate(frdueDate);
        }
        }
        String title = null;
        if(emailCommandHash != null){
        	title = (String)emailCommandHash.get("TITLE");
        }else{
        	title = (String) requestProp.get("subject");
        }
        if(title != null && !"".equals(title)){
            form.setTitle(title);
        }
        String description = null;
        if(emailCommandHash != null){
        	description = (String)emailCommandHash.get("DESCRIPTION");
        }else{
        	description = (String) requestProp.get("description");
        }
        if(description != null && !"".equals(description)){
            form.setDescription(description);
        }
        
        HashMap hash = new HashMap();
        // departmentID travels in the map only so setWorkOrderUDF can use it. It is removed before
        // the map is stored as the UDF map.
        hash.put("departmentID",departmentID);
        if(emailCommandHash != null)
        {
        	hash = setWorkOrderUDF(hash, null,emailCommandHash,addableFieldsForRequest);
        }
        else
        {
        	hash = setWorkOrderUDF(hash, requestProp);
        }
        
        Boolean isFcr = null;
        if(emailCommandHash != null){
        	// On the e-mail path FCR is set only when the "fcr" key is present. On the request
        	// path parseBoolean gives false for a missing parameter, so FCR is always set.
        	isFcr = emailCommandHash.containsKey("fcr") ? Boolean.parseBoolean(emailCommandHash.get("fcr").toString()) : null;
        }
        else{
        	isFcr = Boolean.parseBoolean(request.getParameter("mark_fcr"));
        }
        if(isFcr != null){
            form.setIsFcr(isFcr);
        }
        hash.remove("departmentID");
        form.setUdfMap(hash);
        if(request != null){
        // The UDFs with their values are exposed as the request attribute UDFProp only when there
        // is at least one.
        Vector udfVector = ServiceDeskUtil.getInstance().getUDFWithValues("WorkOrder_Fields", woID, departmentID);
        if(udfVector != null && udfVector.size() > 0){
          request.setAttribute("UDFProp", udfVector);
        }
        }
        
       
    }
	
}

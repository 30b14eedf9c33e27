package com.adventnet.servicedesk.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the list of work order detail maps for a set of requests, resolving
 * names, times and user-defined fields for each one.
 */
public class APIUtil
{
	public static Logger logger = Logger.getLogger(APIUtil.class.getName());
	
	/**
	 * Returns one map of display strings per "wo" row in woDO, or an empty vector when woDO is
	 * null or empty. A null or empty columns list selects every field; otherwise only the named
	 * keys are added. requestID and userTimeFormat are always added whatever columns holds. The
	 * request may be null, in which case no header or apikey is read and the session user is used.
	 */
	public static Vector fetchRequestDetails(DataObject woDO,Vector columns,HttpServletRequest request) throws Exception
	{
		Vector woVector=new Vector();
		String isFromApp=null;
		String apikey=null;
		String loginName="-";
		String assignedSupportRepLoginName="-";
		if(request!=null){
			isFromApp=request.getHeader("scpnativeapp");
			apikey=request.getParameter("apikey");
		}
		logger.log(Level.INFO, "isFromApp "+isFromApp);
		Long loggedInUserID=null;
		// An apikey parameter takes precedence over the session user. If neither gives a user ID,
		// loginName stays "-".
		if(apikey!=null) {
			loggedInUserID=APIUtil.validateAPIKey(apikey);
		}else {
			loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
		}
		if(loggedInUserID != null) {
			loginName = (String)ServiceDeskUtil.getInstance().getLoginNameFor(loggedInUserID.toString());			
		}
		// columns is tested once here. The per-field checks below rely on allColumns
		// short-circuiting before columns.contains is called.
		boolean allColumns= true;
		if(columns !=null && columns.size()>0){
			allColumns=false;
		}
		if(!(woDO==null || woDO.isEmpty())){
			Iterator itr = woDO.getRows("wo");
			while(itr.hasNext()){
			// When the column is null, due-by and first-response due times default to -1 and the
			// other times to 0. These values are passed to getTimeAsString as they are.
			long createdTime=0l,dueByTime = -1l ,frdueTime = -1l, completedTime = 0l, timeSpentOnReq = 0l, respondedTime=0l,updatedTime=0l;
			Row woRow = (Row)itr.next();
			Long requestID = (Long)woRow.get("WORKORDERID");
			Long contactID = (Long)woRow.get("REQUESTERID");
			Long createdById=(Long)woRow.get("CREATEDBYID");
			createdTime = (Long)woRow.get("CREATEDTIME");
			updatedTime=(Long)woRow.get("LASTUPDATED");
			Long respondedTimeLong=(Long)woRow.get("RESPONDEDTIME");
			if(respondedTimeLong!=null){
				respondedTime = respondedTimeLong;
			}
			Long dueByTimeLong=(Long)woRow.get("DUEBYTIME");
			if(dueByTimeLong!=null){
				dueByTime = dueByTimeLong;
			}
			Long completedTimeLong=(Long)woRow.get("COMPLETEDTIME");
			if(completedTimeLong!=null){
				completedTime = completedTimeLong;
			}
			Long timeSpentOnReqLong=(Long)woRow.get("TIMESPENTONREQ");
			if(timeSpentOnReqLong!=null){
				timeSpentOnReq = timeSpentOnReqLong;
			}
			String title=(String)woRow.get("TITLE");
			String shortDescription=(String)woRow.get("DESCRIPTION");
			Integer modeID=(Integer)woRow.get("MODEID");
			Long departmentID=(Long)woRow.get("DEPARTMENTID");
			Long frdueTimeLong=(Long)woRow.get("FR_DUETIME");
			Boolean hasAttachmentsVal = (Boolean)woRow.get("HASATTACHMENTS");
			if(frdueTimeLong !=null){
				frdueTime = frdueTimeLong;
			}
			Criteria wostatesCrit = new Criteria(Column.getColumn("wos","WORKORDERID"),requestID,0);
			Row wostatesRow = woDO.getRow("wos",wostatesCrit);
			Long supportRepID=(Long)wostatesRow.get("OWNERID");
			Integer categoryID=(Integer)wostatesRow.get("CATEGORYID");
			Integer subCategoryID=(Integer)wostatesRow.get("SUBCATEGORYID");
			Integer itemCategoryID=(Integer)wostatesRow.get("ITEMID");
			Integer priorityID=(Integer)wostatesRow.get("PRIORITYID");
			Integer levelID=(Integer)wostatesRow.get("LEVELID");
			Integer statusID=(Integer)wostatesRow.get("STATUSID");
			Boolean isOverDue=(Boolean)wostatesRow.get("ISOVERDUE");
			Boolean isFrOverDue=(Boolean)wostatesRow.get("IS_FR_OVERDUE");
			Boolean isFcr=(Boolean)wostatesRow.get("ISFCR");
			
			// The queue, product, account and contract link rows are optional. A missing row
			// leaves its ID null, and the matching name lookup below is skipped.
			Criteria woqueueCrit = new Criteria(Column.getColumn("wo_queue","WORKORDERID"),requestID,0);
			Row woqueueRow = woDO.getRow("wo_queue",woqueueCrit);
			Long groupID=null;
			if(woqueueRow != null)
				groupID=(Long)woqueueRow.get("QUEUEID");
			
			Criteria woproductCrit = new Criteria(Column.getColumn("WorkOrder_Product","WORKORDERID"),requestID,0);
			Row woproductRow = woDO.getRow("WorkOrder_Product",woproductCrit);
			Integer productID=null;
			if(woproductRow != null)
				productID=(Integer)woproductRow.get("PRODUCT_ID");
			
			Criteria woaccountCrit = new Criteria(Column.getColumn("woacc","WORKORDERID"),requestID,0);
			Row woaccountRow = woDO.getRow("woacc",woaccountCrit);
			Long accountID=null;
			Long subAccountID=null;
			if(woaccountRow != null){
				accountID=(Long)woaccountRow.get("ACCOUNTID");
				subAccountID=(Long)woaccountRow.get("SUBACCOUNTID");
			}
			
			Criteria wocontractCrit = new Criteria(Column.getColumn("wo_contract","WORKORDERID"),requestID,0);
			Row wocontractRow = woDO.getRow("wo_contract",wocontractCrit);
			Long contractID=null;
			if(wocontractRow != null)
				contractID=(Long)wocontractRow.get("CONTRACTID");
			String mode = null;
			if(modeID != null)
			{
				Criteria  modeCrit=new Criteria(Column.getColumn("mdd","MODEID"),modeID,0);
				Row modeRow = woDO.getRow("mdd",modeCrit);
				if(modeRow != null)
				{
					mode=(String)modeRow.get("MODENAME");
				}
			}
			Criteria deptCrit = new Criteria(Column.getColumn("Department","DEPARTMENTID"),departmentID,0);
			Row deptRow = woDO.getRow("Department",deptCrit);
			String departmentName=null;
			if(deptRow != null)
				departmentName=(String)deptRow.get("DEPARTMENTNAME");
			
			
			String category = null;
			if(categoryID != null)
			{
				Criteria  catCrit=new Criteria(Column.getColumn("cd","CATEGORYID"),categoryID,0);
				Row catRow = woDO.getRow("cd",catCrit);
				if(catRow != null)
				{
					category=(String)catRow.get("CATEGORYNAME");
				}
			}
			
			String subcategory = null;
			if(subCategoryID != null)
			{
				Criteria  subcatCrit=new Criteria(Column.getColumn("scd","SUBCATEGORYID"),subCategoryID,0);
				Row subcatRow = woDO.getRow("scd",subcatCrit);
				if(subcatRow != null)
				{
					subcategory=(String)subcatRow.get("NAME");
				}
			}
			
			String item=null;
			if(itemCategoryID != null)
			{
				Criteria  itemCrit=new Criteria(Column.getColumn("ItemDefinition","ITEMID"),itemCategoryID,0);
				Row itemRow = woDO.getRow("ItemDefinition",itemCrit);
				if(itemRow != null)
				{
					item=(String)itemRow.get("NAME");
				}
			}
			String status=null;
			if(statusID != null)
			{
			Criteria  statusCrit=new Criteria(Column.getColumn("std","STATUSID"),statusID,0);
			Row statusRow = woDO.getRow("std",statusCrit);
			if(statusRow != null)
				{
				status=(String)statusRow.get("STATUSNAME");
				}
			}
			String priority=null;
			if(priorityID != null)
			{
				Criteria  priorityCrit=new Criteria(Column.getColumn("pd","PRIORITYID"),priorityID,0);
				Row priorityRow = woDO.getRow("pd",priorityCrit);
				if(priorityRow != null)
				{
					priority=(String)priorityRow.get("PRIORITYNAME");	
				}
			}
			String level=null;
			if(levelID != null)
			{
				Criteria  levelCrit=new Criteria(Column.getColumn("lvd","LEVELID"),levelID,0);
				Row levelRow = woDO.getRow("lvd",levelCrit);
				if(levelRow != null)
				{
					level=(String)levelRow.get("LEVELNAME");
				}
			}
			String groupName =null;
			if(groupID != null)
			{
			Criteria  groupCrit=new Criteria(Column.getColumn("queue","QUEUEID"),groupID,0);
			Row groupRow = woDO.getRow("queue",groupCrit);
			if(groupRow != null)
				{
					groupName = (String)groupRow.get("QUEUENAME");
				}
			}
			String productName=null;
			Integer productTypeID=null;
			if(productID != null)
			{
				Criteria productCrit = new Criteria(Column.getColumn("ComponentDefinition","COMPONENTID"),productID,0);
				Row productRow = woDO.getRow("ComponentDefinition",productCrit);
				if(productRow != null)
				{
					productName=(String)productRow.get("COMPONENTNAME");
					productTypeID=(Integer)productRow.get("COMPONENTTYPEID");
				}
			}
			String productType=null;
			// Product type can only resolve through a product row found above. Without one,
			// productType stays null.
			if(productTypeID != null)
			{
				Criteria productTypeCrit = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPEID"),productTypeID,0);
				Row productTypeRow = woDO.getRow("ComponentType",productTypeCrit);
				if(productTypeRow != null)
				{
					productType=(String)productTypeRow.get("COMPONENTTYPENAME");
				}
			}
			String contractName=null;
			String contractNumber=null;
			Long supportPlanID=null;
			String supportPlanName=null;
			Long supportPlanTypeID=null;
			String supportPlanTypeName=null;
			if(contractID != null)
			{
			Criteria contractCrit = new Criteria(Column.getColumn("contract","CONTRACTID"),contractID,0);
			Row contractRow = woDO.getRow("contract",contractCrit);
				if(contractRow != null)
				{
					contractName=(String)contractRow.get("CONTRACTNAME");
					contractNumber=(String)contractRow.get("CONTRACTNUMBER");
					supportPlanID=(Long)contractRow.get("SUPPORTPLAN_ID");
				}
				
				// Each step of contract, then support plan, then plan type runs only if the step
				// before produced an ID. A contract with no plan leaves both plan fields null.
				if(supportPlanID != null)
				{
					Criteria supportPlanCrit = new Criteria(Column.getColumn("SupportPlanDefinition","SUPPORTPLAN_ID"),supportPlanID,0);
					Row supportPlanRow = woDO.getRow("SupportPlanDefinition",supportPlanCrit);
					if(supportPlanRow != null)
					{
						supportPlanName=(String)supportPlanRow.get("SUPPORTPLANNAME");
						supportPlanTypeID=(Long)supportPlanRow.get("SUPPORTPLANTYPEID");
					}
				}
				
				if(supportPlanTypeID != null)
				{
					Criteria supportPlanTypeCrit = new Criteria(Column.getColumn("SupportPlanTypeDefinition","SUPPORTPLANTYPEID"),supportPlanTypeID,0);
					Row supportPlanTypeRow = woDO.getRow("SupportPlanTypeDefinition",supportPlanTypeCrit);
					if(supportPlanTypeRow != null)
					{
						supportPlanTypeName=(String)supportPlanTypeRow.get("SUPPORTPLANTYPENAME");
					}
				}
			
			}
			// Flags are stored in the map as the strings "true" and "false", not as Booleans,
			// matching the other string values.
			String hasAttachments = "false";
			if(hasAttachmentsVal)
			{
				hasAttachments = "true";
			}
			//get contact info

			Criteria contactCrit = new Criteria(Column.getColumn("aau","USER_ID"),contactID,0);
			Row contactRow = woDO.getRow("aau",contactCrit);
			String contactName = (String)contactRow.get("FIRST_NAME");
			Criteria contactSDCrit = new Criteria(Column.getColumn("sdu","USERID"),contactID,0);
			Row contactSDRow = woDO.getRow("sdu",contactSDCrit);
			String jobTitle = (String)contactSDRow.get("JOBTITLE");
			String secondEmail = (String)contactSDRow.get("SECONDEMAILID");
			Criteria aaaUserInfoCrit = new Criteria(Column.getColumn("user_contact","USER_ID"),contactID,0);
			Row aaaUserInfoRow = woDO.getRow("user_contact",aaaUserInfoCrit);
			String phone=null;
			String mobileNo=null;
			String contactEmail=null;
			if(aaaUserInfoRow != null)
			{
			Long contactInfoID = (Long)aaaUserInfoRow.get("CONTACTINFO_ID");
			Criteria aaaContactInfoCrit = new Criteria(Column.getColumn("rcontact","CONTACTINFO_ID"),contactInfoID,0);
			Row aaaContactInfoRow = woDO.getRow("rcontact",aaaContactInfoCrit);
					if(aaaContactInfoRow != null)
					{
						phone = (String)aaaContactInfoRow.get("LANDLINE");
						mobileNo = (String)aaaContactInfoRow.get("MOBILE");
						contactEmail = (String)aaaContactInfoRow.get("EMAILID");
					}
			}
			
			String accountName = null;
			String subAccountName=null;
			String supportRepName=null;
			String supportRepCostPerHour = "0.00";
			String createdBy=null;
			String isFrOverDueStr=null;
			String isOverDueStr=null;
			if(accountID != null){
				Criteria accNameCrit=new Criteria(Column.getColumn("org","ORG_ID"),accountID,0);
				Row accountRow= woDO.getRow("org",accNameCrit);
				accountName = (String)accountRow.get("NAME");
			}
			
			if(subAccountID != null){
				Criteria subaccNameCrit=new Criteria(Column.getColumn("sorg","ORG_ID"),subAccountID,0);
				Row subaccountRow= woDO.getRow("sorg",subaccNameCrit);
				subAccountName = (String)subaccountRow.get("NAME");
			}

			
			if(supportRepID != null){
				assignedSupportRepLoginName = (String)ServiceDeskUtil.getInstance().getLoginNameFor(supportRepID.toString());
				Criteria ownerCrit=new Criteria(Column.getColumn("ti","USER_ID"),supportRepID,0);
				Row srepRow = woDO.getRow("ti",ownerCrit);
				supportRepName = (String)srepRow.get("FIRST_NAME");
				
				Criteria costCrit = new Criteria(Column.getColumn("HelpDeskCrew","TECHNICIANID"),supportRepID,0);
				Row srepCostRow = woDO.getRow("HelpDeskCrew",costCrit);
				if(srepCostRow != null){
					supportRepCostPerHour = ((Double)srepCostRow.get("COSTPERHOUR")).toString();
				}
			}
			if(createdById != null) {
			
					Criteria createdByCrit=new Criteria(Column.getColumn("cri","USER_ID"),createdById,0);
					Row createdByRow= woDO.getRow("cri",createdByCrit);
					createdBy=(String)createdByRow.get("FIRST_NAME");
			
			}
			// Times are formatted with the settings of the user returned by getUserId, not of
			// loggedInUserID resolved from the apikey.
			Long userid = ServiceDeskUtil.getInstance().getUserId();
			String createdTimeStr = ServiceDeskUtil.getInstance().getTimeAsString(userid,(Long)createdTime,null);
			String updatedTimeStr = ServiceDeskUtil.getInstance().getTimeAsString(userid,(Long)updatedTime,null);
			String frdueTimeStr = ServiceDeskUtil.getInstance().getTimeAsString(userid,(Long)frdueTime,null);
			// Like hasAttachments, the overdue flags become "true" or "false" strings before they
			// are added.
			if(isFrOverDue){
				isFrOverDueStr="true";
			}else{
				isFrOverDueStr="false";
			}
			String dueByTimeStr = ServiceDeskUtil.getInstance().getTimeAsString(userid,(Long)dueByTime,null);
			if(isOverDue){
				isOverDueStr="true";
			}else{
				isOverDueStr="false";
			}
			String respondedTimeStr = ServiceDeskUtil.getInstance().getTimeAsString(userid,(Long)respondedTime,null);
			// Time spent is a duration, so it goes through getDisplayTime instead of the
			// clock-time formatter used for the other times.
			String timeSpentOnReqStr = WorkOrderUtil.getInstance().getDisplayTime(timeSpentOnReq);
			String completedTimeStr = ServiceDeskUtil.getInstance().getTimeAsString(userid,(Long)completedTime,null);
			String timeFormatForUser = ServiceDeskUtil.getInstance().getTimeFormatForUser(userid);
			String nullStr=null;
			// LinkedHashMap keeps insertion order, so each result lists keys in the order of the
			// puts below. User-defined fields come between hasAttachments and contactEmail.
			HashMap woHash = new LinkedHashMap();
			woHash.put("requestID",requestID.toString());
			woHash.put("userTimeFormat",timeFormatForUser);
			// templateId is added only when it is named in columns. Selecting all columns does not
			// include it.
			if(columns !=null && columns.contains("templateId")){
				woHash.put("templateId",(woRow.get("TEMPLATEID")).toString());
			}
			// For most name fields below, a missing or empty value is written as an explicit null,
			// so a selected key is always present. subject, createdTime, updatedTime, isFcr and
			// hasAttachments are written without that check.
			if(allColumns || columns.contains("businessUnit")){
				woHash.put("businessUnit", departmentName);
			}
			if(allColumns || columns.contains("contactID")){
				woHash.put("contactID", contactID.toString());
			}
			if(allColumns || columns.contains("contact")){
				woHash.put("contact", contactName);
			}
			if(allColumns || columns.contains("status")){
				if(status == null || "".equals(status)){
					woHash.put("status", nullStr);
				}else{
					// A stored name equal to "onhold" in any case is shown as "On Hold". statusID
					// is added only when a status name exists; otherwise the key is absent rather
					// than null.
					if(status.equalsIgnoreCase("onhold")){status = "On Hold";}
					woHash.put("status", status);
					woHash.put("statusID", statusID.toString());
				}
			}
			if(allColumns || columns.contains("mode")){
				if(mode == null || "".equals(mode)){
					woHash.put("mode", nullStr);
				}else{
					woHash.put("mode", mode);
				}
			}
			if(allColumns || columns.contains("level")){
				if(level == null || "".equals(level)){
					woHash.put("level", nullStr);
				}else{
					woHash.put("level", level);
				}
			}
			if(allColumns || columns.contains("priority")){
				if(priority == null || "".equals(priority)){
					woHash.put("priority", nullStr);
				}else{
					woHash.put("priority", priority);
				}
			}
			if(allColumns || columns.contains("group")){
				if(groupName == null || "".equals(groupName)){
					woHash.put("group", nullStr);
				}else{
					woHash.put("group", groupName);
				}
			}
			if(allColumns || columns.contains("supportRep")){
				if(supportRepName == null || "".equals(supportRepName)){
					woHash.put("supportRep", nullStr);
					// The cost stays "0.00" when the technician has no HelpDeskCrew row. It is
					// written whether or not the name resolved.
					woHash.put("supportRepCostPerHour", supportRepCostPerHour);
				}else{
					woHash.put("supportRep", supportRepName);
					woHash.put("supportRepCostPerHour", supportRepCostPerHour);
				}
			}
			if(allColumns || columns.contains("loginName")){
				if(loginName == null || "".equals(loginName)){
					woHash.put("loginName", nullStr);
				}else{
					woHash.put("loginName", loginName);
				}
			}
			if(allColumns || columns.contains("supportRepLoginName")){
				if(assignedSupportRepLoginName == null || "".equals(assignedSupportRepLoginName)){
					woHash.put("supportRepLoginName", nullStr);
				}else{
					woHash.put("supportRepLoginName", assignedSupportRepLoginName);
				}
			}
			
			if(allColumns || columns.contains("category")){
				if(category == null || "".equals(category)){
					woHash.put("category", nullStr);
				}else{
					woHash.put("category", category);
				}
			}
			if(allColumns || columns.contains("subCategory")){
				if(subcategory == null || "".equals(subcategory)){
					woHash.put("subCategory", nullStr);
				}else{
					woHash.put("subCategory", subcategory);
				}
			}
			if(allColumns || columns.contains("item")){
				if(item == null || "".equals(item)){
					woHash.put("item", nullStr);
				}else{
					woHash.put("item", item);
				}
			}
			if(allColumns || columns.contains("product")){
				if(productName == null || "".equals(productName)){
					// If the product name did not resolve, productID is written as null as well,
					// even when the link row held an ID.
					woHash.put("productID", nullStr);
					woHash.put("product", nullStr);
				}else{
					woHash.put("productID", productID.toString());
					woHash.put("product", productName);
				}
			}
			if(allColumns || columns.contains("productType")){
				if(productType == null || "".equals(productType)){
					woHash.put("productType", nullStr);
				}else{
					woHash.put("productType", productType);
				}
			}
			if(allColumns || columns.contains("createdTime")){
				woHash.put("createdTime", createdTimeStr);
			}
			if(allColumns || columns.contains("updatedTime")){
				woHash.put("updatedTime", updatedTimeStr);
			}
			if(allColumns || columns.contains("createdBy")){
				if(createdBy == null || "".equals(createdBy)){
					woHash.put("createdBy", nullStr);
				}else{
					woHash.put("createdBy", createdBy);
				}
			}
			if(allColumns || columns.contains("firstResponseDueByTime")){
				if(frdueTimeStr == null || "".equals(frdueTimeStr)){
					woHash.put("firstResponseDueByTime", nullStr);
				}else{
					woHash.put("firstResponseDueByTime", frdueTimeStr);
				}
			}
			if(allColumns || columns.contains("isFirstResponseOverDue")){
				woHash.put("isFirstResponseOverDue", isFrOverDueStr);
			}
			if(allColumns || columns.contains("dueByTime")){
				if(dueByTimeStr == null || "".equals(dueByTimeStr)){
					woHash.put("dueByTime", nullStr);
				}else{
					woHash.put("dueByTime", dueByTimeStr);
				}
			}
			if(allColumns || columns.contains("isOverDue")){
				woHash.put("isOverDue", isOverDueStr);
			}
			if(allColumns || columns.contains("isFcr")){
				woHash.put("isFcr", isFcr.toString());
			}
			if(allColumns || columns.contains("respondedTime")){
				if(respondedTimeStr == null || "".equals(respondedTimeStr)){
					woHash.put("respondedTime", nullStr);
				}else{
					woHash.put("respondedTime", respondedTimeStr);
				}
			}
			if(allColumns || columns.contains("timeSpentOnRequest")){
				if(timeSpentOnReqStr == null || "".equals(timeSpentOnReqStr)){
					woHash.put("timeSpentOnRequest", nullStr);
				}else{
					woHash.put("timeSpentOnRequest", timeSpentOnReqStr);
				}
			}
			if(allColumns || columns.contains("completedTime")){
				if(completedTimeStr == null || "".equals(completedTimeStr)){
					woHash.put("completedTime", nullStr);
				}else{
					woHash.put("completedTime", completedTimeStr);
				}
			}
			if(allColumns || columns.contains("hasAttachments")){
				woHash.put("hasAttachments", hasAttachments);
			}
			//get user-defined columns.
			
				Criteria addCrit = new Criteria(Column.getColumn("wof","WORKORDERID"),requestID,0);
				Row wofRow=woDO.getRow("wof",addCrit);
				// The field set is fetched per department, so requests in different departments
				// can carry different user-defined keys. The result is read by position: element 1
				// holds the aliases, 3 the column names and 5 the type names, all indexed alike. A
				// size of one or less adds no user-defined fields.
				Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("WorkOrder_Fields",departmentID);
				if(udfVector.size() > 1){
					Vector aliasVec = (Vector)udfVector.get(1);
					Vector columnVec = (Vector)udfVector.get(3);
					Vector typeVec = (Vector)udfVector.get(5);
					for(int k=0; k<columnVec.size(); k++){
						String udfName = (String)columnVec.get(k);
						String type = (String)typeVec.get(k);
						String aliasName = (String)aliasVec.get(k);
						Object columnValue = null;
						if(allColumns || columns.contains(aliasName)){
							// With no "wof" row for this request, every selected user-defined
							// field is written as "".
							if(wofRow != null){
								columnValue = wofRow.get(udfName);
							}
							
							String udfValue = "";
							// Any type name containing "Time" is read as a stored long and
							// formatted as a clock time for the user. A missing value becomes "",
							// not null, unlike the fixed fields above.
							if(type.indexOf("Time") != -1 && columnValue != null){
								udfValue = ServiceDeskUtil.getInstance().getTimeAsString(userid,(Long)columnValue,null);
							}
							else{
								udfValue = (columnValue != null) ? columnValue.toString() : "";
							}
							// When the native app header is exactly "true", a second entry keyed
							// by the raw column name is added, holding
							// "aliasName=<alias>,type=<type>". The value itself is always keyed by
							// the alias.
							if(isFromApp!=null && "true".equals(isFromApp)){woHash.put(udfName, "aliasName="+aliasName+",type="+type);}
							woHash.put(aliasName, udfValue);
						}
					}
				}
			

			if(allColumns || columns.contains("contactEmail")){
				if(contactEmail == null || "".equals(contactEmail)){
					woHash.put("contactEmail", nullStr);
				}else{
					woHash.put("contactEmail", contactEmail);
				}
			}
			if(allColumns || columns.contains("phone")){
				if(phone == null || "".equals(phone)){
					woHash.put("phone", nullStr);
				}else{
					woHash.put("phone", phone);
				}
			}
			if(allColumns || columns.contains("mobileNo")){
				if(mobileNo == null || "".equals(mobileNo)){
					woHash.put("mobileNo", nullStr);
				}else{
					woHash.put("mobileNo", mobileNo);
				}
			}
			if(allColumns || columns.contains("secondEmail")){
				if(secondEmail == null || "".equals(secondEmail)){
					woHash.put("secondEmail", nullStr);
				}else{
					woHash.put("secondEmail", secondEmail);
				}
			}
			if(allColumns || columns.contains("jobTitle")){
				if(jobTitle == null || "".equals(jobTitle)){
					woHash.put("jobTitle", nullStr);
				}else{
					woHash.put("jobTitle", jobTitle);
				}
			}
			if(allColumns || columns.contains("account")){
				if(accountName == null || "".equals(accountName)){
					// accountID follows the name: it is null whenever the account name is missing
					// or empty.
					woHash.put("accountID", nullStr);
					woHash.put("account", nullStr);
				}else{
					woHash.put("accountID", accountID.toString());
					woHash.put("account", accountName);
				}
			}
			if(allColumns || columns.contains("subAccount")){
				if(subAccountName == null || "".equals(subAccountName)){
					// subAccountID is null whenever the sub-account name is missing or empty, as
					// with account.
					woHash.put("subAccountID", nullStr);
					woHash.put("subAccount", nullStr);
				}else{
					woHash.put("subAccountID", subAccountID.toString());
					woHash.put("subAccount", subAccountName);
				}
			}	
			if(allColumns || columns.contains("contract")){
				if(contractName == null || "".equals(contractName)){
					// Unlike product and account, contractID is left out entirely when no contract
					// name resolved.
					woHash.put("contract", nullStr);
				}else{
					woHash.put("contract", contractName);
					woHash.put("contractID", contractID.toString());
				}
			}
			if(allColumns || columns.contains("contractNumber")){
				if(contractNumber == null || "".equals(contractNumber)){
					woHash.put("contractNumber", nullStr);
				}else{
					woHash.put("contractNumber", contractNumber);
				}
			}
			if(allColumns || columns.contains("supportPlan")){
				if(supportPlanName == null || "".equals(supportPlanName)){
					woHash.put("supportPlan", nullStr);
				}else{
					woHash.put("supportPlan", supportPlanName);
				}
			}
			if(allColumns || columns.contains("supportPlanType")){
				if(supportPlanTypeName == null || "".equals(supportPlanTypeName)){
					woHash.put("supportPlanType", nullStr);
				}else{
					woHash.put("supportPlanType", supportPlanTypeName);
				}
			}
			if(allColumns || columns.contains("subject")){
				woHash.put("subject", title);
			}

			if(allColumns || columns.contains("description")){
				if(shortDescription == null || "".equals(shortDescription)){
					woHash.put("description", nullStr);
				}else{
					woHash.put("description", shortDescription);
				}
			}
			
			woVector.add(woHash);
		}
		}
		return woVector;
	}
	
}

/*
 * Handles a Struts request that duplicates an existing work order up to nine times and reports the
 * result as plain text. execute loads the source work order with its related rows and, for each
 * copy, opens a user transaction. In that transaction it builds new WorkOrder, state, description,
 * thread, queue, product, account, contract and field rows, then copies attachments, tags and CC
 * entries, writes a COPY history row and commits. After the loop it writes one DUPLICATE history
 * row on the source that lists every new ID. getWOTags and getWOCCList are read once before the
 * loop, and their results are reused for every copy.
 */
package com.adventnet.servicedesk.helpdesk;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public final class CopyWorkOrderAction extends Action {

	/**
	 * Used only to record a failure while writing the DUPLICATE history row on the source work
	 * order.
	 */
	private static Logger logger = Logger.getLogger(CopyWorkOrderAction.class.getName());
	/**
	 * Constructor for CopyWorkOrderAction
	 * : Copies a given work order
	 */
	public CopyWorkOrderAction() {
	}

	/** execute the action.
	 * @param mapping  the ActionMapping used to select this instance.
	 * @param form  the Form is the populated ActionForm bean.
	 * @param request  the request is the current HTTP request.
	 * @param response  the response is the current HTTP response.
	 * @return ActionForward shows the request is forwarded to the page specified in struts-config.
	*/
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Only the "duplicateRequsts" value runs the copy logic; any other value, including a
		// missing parameter, skips it and forwards to "success".
		String action = request.getParameter("action");
		//when duplicating requests
		if("duplicateRequsts".equals(action)){
			// The items parameter is a JSON object whose woID and noOfCopies members are read as
			// strings.
			String jsonString = request.getParameter("items");
			JSONObject json = new JSONObject(jsonString);
			String workOrderID = json.getString("woID");
			String noOfCopies = json.getString("noOfCopies");
			// This parse runs before the try block, so a non-numeric count is thrown out of
			// execute rather than turned into a failure message.
			Integer noc = new Integer(noOfCopies);
			int numberOfCopies = noc;
			// The count is capped, so "12" becomes 9 copies. Zero or a negative count runs no
			// iterations but still reports success with an empty list of new IDs.
			if(numberOfCopies > 9){
				numberOfCopies = 9;
				//Max limit for the request copy is set to 9.
			}
			String msg = "";
			String historymsg ="";
			Integer slaID = null;
			Long reqID = null;
			Long departmentID = null;
			Long templateID = null;
			DataObject woTags = null;
			DataObject woCCList = null;
			// The logged-in user is recorded as the owner of every history row and of the copied
			// attachments.
			Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
			try{
				// The source work order is fetched by ID through the personality API, which
				// returns the WorkOrder row together with related tables such as WorkOrderStates,
				// WorkOrder_Queue and WorkOrder_Fields when they exist.
				Criteria c= new Criteria(new Column("WorkOrder","WORKORDERID"),new Long(workOrderID),QueryConstants.EQUAL);
				DataObject woDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("WorkOrder",c);
				// Both core tables must be present; otherwise nothing is copied and the reply is
				// "Unable to duplicate the request".
				if (woDO.containsTable("WorkOrder") && woDO.containsTable("WorkOrderStates")){
					reqID = (Long)woDO.getFirstValue("WorkOrder","REQUESTERID");
					slaID = (Integer)woDO.getFirstValue("WorkOrder","SLAID");
					departmentID = (Long)woDO.getFirstValue("WorkOrder","DEPARTMENTID");
					templateID = (Long)woDO.getFirstValue("WorkOrder","TEMPLATEID");
					Boolean has_tags  = (Boolean) woDO.getFirstValue("WorkOrder", "HAS_TAGS");
					Boolean has_ccList  = (Boolean) woDO.getFirstValue("WorkOrder", "HAS_CCLIST");
					Boolean has_contract  = (Boolean) woDO.getFirstValue("WorkOrder", "HAS_CONTRACT");

					// Tags and CC entries are fetched only when the source flags say it has them,
					// and they are fetched once for all copies.
					if(has_tags) {
						 woTags = getWOTags(new Long(workOrderID));
					}

					if(has_ccList) {
						woCCList = getWOCCList(new Long(workOrderID));
					}

					for(int i=0;i<numberOfCopies;i++){
						// Each copy gets its own creation time, and the SLA due times are computed
						// from it. Without an SLA both due times stay 0.
						long createdTime = System.currentTimeMillis();
						long dueByTime = 0;long fr_dueTime = 0;
						if(slaID != null){
							dueByTime = WorkOrderUtil.getInstance().getDueByTime(slaID, new Long(createdTime), departmentID, new Long(workOrderID));
							fr_dueTime = WorkOrderUtil.getInstance().getDueByTime(slaID, new Long(createdTime), departmentID,
									"FR_SLA", new Long(workOrderID));
						}
						// Each copy is committed separately. An exception rolls back only the copy
						// in progress, so copies already committed remain.
						ResourcesUtil.getInstance().getUserTransaction().begin();
						DataObject woDONew = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
						Row woRow = new Row("WorkOrder");
						woRow.set("REQUESTERID",reqID);
						woRow.set("CREATEDTIME",new Long(createdTime));
						woRow.set("LASTUPDATED",new Long(createdTime));
						woRow.set("DUEBYTIME",new Long(dueByTime));
						woRow.set("FR_DUETIME",new Long(fr_dueTime));
						woRow.set("COMPLETEDTIME",new Long(0));
						woRow.set("TIMESPENTONREQ",new Long(0));
						// Title, description, mode, workstation, site and the DEPTID column are
						// taken directly from the source row. Completion time and time spent start
						// at 0.
						woRow.set("TITLE",woDO.getFirstValue("WorkOrder","TITLE"));
						woRow.set("DESCRIPTION",woDO.getFirstValue("WorkOrder","DESCRIPTION"));
						woRow.set("MODEID",woDO.getFirstValue("WorkOrder","MODEID"));
						woRow.set("SLAID",slaID);  
						woRow.set("WORKSTATIONID",woDO.getFirstValue("WorkOrder","WORKSTATIONID"));
						woRow.set("DEPTID",woDO.getFirstValue("WorkOrder","DEPTID"));
						woRow.set("SITEID",woDO.getFirstValue("WorkOrder","SITEID"));
						woRow.set("DEPARTMENTID",departmentID);
						woRow.set("TEMPLATEID",templateID);

						// The flags are set only when true, so a false flag on the source leaves
						// the column unset on the copy.
						if(has_tags) {
							woRow.set("HAS_TAGS", Boolean.TRUE);
						}

						if(has_ccList) {
							woRow.set("HAS_CCLIST", Boolean.TRUE);
						}

						if(has_contract) {
							woRow.set("HAS_CONTRACT", Boolean.TRUE);
						}

						// The creator is the logged-in user, or the system user when no user ID is
						// available.
						Long createdById = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
						if(createdById != null){
							woRow.set("CREATEDBYID",createdById);
						}else{
							woRow.set("CREATEDBYID",ServiceDeskUtil.getInstance().getSystemUser());
						}
						woDONew.addRow(woRow);

						// The state row is the source's own row object, changed in place and
						// re-keyed. Its STATUSID and other columns not reset here therefore carry
						// over, while the overdue, escalation, read, approval and link fields are
						// cleared.
						Row wosRow = woDO.getFirstRow("WorkOrderStates");
						wosRow.set("WORKORDERID",woRow.get("WORKORDERID"));
						wosRow.set("ISOVERDUE",new Boolean(false));
						wosRow.set("IS_FR_OVERDUE",Boolean.FALSE);
						wosRow.set("ISESCALATED",new Boolean(false));
						wosRow.set("ISREAD",new Boolean(false));
						wosRow.set("NOTIFICATIONSTATUS", "NO_REPLY");
						wosRow.set("SHOWNOTESTOTECH",new Boolean(false));
						wosRow.set("APPR_STATUSID",null); 
						wosRow.set("LINKEDWORKORDERID",null);
						wosRow.set("LINKCOMMENT",null);
						wosRow.set("UNREPLIEDCOUNT",null);
						wosRow.set("ISFCR",false);
						woDONew.addRow(wosRow);

						// The full description is copied by re-keying the source's
						// WorkOrderToDescription row.
						Row woDesRow = woDO.getFirstRow("WorkOrderToDescription");
						woDesRow.set("WORKORDERID",woRow.get("WORKORDERID"));
						woDesRow.set("FULLDESCRIPTION",woDO.getFirstValue("WorkOrderToDescription","FULLDESCRIPTION"));
						woDONew.addRow(woDesRow);

						// The copy starts its own thread, with THD_WOID equal to its own
						// WORKORDERID.
						Row woThdRow = new Row("WorkOrder_Threaded");
						// Every dependent row takes WORKORDERID from woRow, so all rows added
						// together refer to the same new work order.
						woThdRow.set("THD_WOID",woRow.get("WORKORDERID"));
						woThdRow.set("WORKORDERID",woRow.get("WORKORDERID"));
						woDONew.addRow(woThdRow);

						// If the carried-over status stops the SLA clock, an on-hold period is
						// opened starting now.
						if(ServiceDeskUtil.getInstance().getStatusStopClock((Integer)wosRow.get("STATUSID"))){
							Row reqHoldRow = new Row("RequestOnHold");
							reqHoldRow.set("WORKORDERID",woRow.get("WORKORDERID"));
							reqHoldRow.set("STARTTIME",new Long(System.currentTimeMillis()));
							woDONew.addRow(reqHoldRow);
						}

						// Only the first queue and product rows of the source are copied.
						if(woDO.containsTable("WorkOrder_Queue")){ 
							Long copiedQVal = (Long)woDO.getFirstValue("WorkOrder_Queue","QUEUEID");
							Row woQRow = new Row("WorkOrder_Queue");
							woQRow.set("WORKORDERID",woRow.get("WORKORDERID"));
							woQRow.set("QUEUEID",copiedQVal);
							woQRow.set("ISESCALATED",new Boolean(false));
							woQRow.set("CREATEDTIME",new Long(System.currentTimeMillis()));
							woDONew.addRow(woQRow);
						}

						if(woDO.containsTable("WorkOrder_Product")){ 							
							Row woNewProductRow = new Row("WorkOrder_Product");
							Integer oldProductId = (Integer)woDO.getFirstValue("WorkOrder_Product","PRODUCT_ID");
							woNewProductRow.set("WORKORDERID",woRow.get("WORKORDERID"));
							woNewProductRow.set("PRODUCT_ID",oldProductId);	
							woDONew.addRow(woNewProductRow);
						}
						// Account and contract links are read by a separate query on each
						// iteration, and only the first row of each is copied.
						DataObject woAcc = ResourcesUtil.getInstance().getPersistenceRemote().get("WorkOrder_Account", new Criteria(new Column("WorkOrder_Account","WORKORDERID"),new Long(workOrderID),QueryConstants.EQUAL));
						if(woAcc.containsTable("WorkOrder_Account")) {
							Long accID = (Long)woAcc.getFirstValue("WorkOrder_Account","ACCOUNTID");
							Long subAccID = (Long)woAcc.getFirstValue("WorkOrder_Account","SUBACCOUNTID");
							Row woAccRow = new Row("WorkOrder_Account");
							woAccRow.set("WORKORDERID",woRow.get("WORKORDERID"));
							woAccRow.set("ACCOUNTID",accID);
							woAccRow.set("SUBACCOUNTID",subAccID);
							woDONew.addRow(woAccRow);
						}
						//Adding contract if any to the new work order
						DataObject woContract = ResourcesUtil.getInstance().getPersistenceRemote().get("WorkOrder_ServiceCTR", new Criteria(new Column("WorkOrder_ServiceCTR","WORKORDERID"),new Long(workOrderID),QueryConstants.EQUAL));
						if(woContract.containsTable("WorkOrder_ServiceCTR")) {
							Long contractID = (Long)woContract.getFirstValue("WorkOrder_ServiceCTR","CONTRACTID");
							Row woContractRow = new Row("WorkOrder_ServiceCTR");
							woContractRow.set("WORKORDERID",woRow.get("WORKORDERID"));
							woContractRow.set("CONTRACTID",contractID);
							woDONew.addRow(woContractRow);
						}

						if(woDO.containsTable("WorkOrder_Fields")){
							Row wofRow = woDO.getFirstRow("WorkOrder_Fields");
							wofRow.set("WORKORDERID",woRow.get("WORKORDERID"));
							woDONew.addRow(wofRow); 
						}
						// The add returns the stored data object, and the new work order ID is
						// read from it for the attachment and index calls.
						woDONew = ResourcesUtil.getInstance().getPersistenceRemote().add(woDONew);
						Long woIDNew = (Long)woDONew.getFirstValue("WorkOrder","WORKORDERID");
						//To copy all the attachments of current request into newly duplicated request
						Vector attVec = new Vector();
						// The attachment map is keyed by attachment ID, and each value list holds
						// the name at index 0 and the size at index 1.
						Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Request", new Long(workOrderID));
						Enumeration keys = attDetails.keys();
						String attachments = "";
						String attSize = "";
						// Names and sizes are joined in the same enumeration order, so their
						// positions line up. For example, a.txt (10) and b.pdf (20) give
						// "a.txt##scp##b.pdf" and "10##scp##20".
						for(int j=0;j<attDetails.size();j++){
							Long attID = (Long)keys.nextElement();
							ArrayList list = (ArrayList)attDetails.get(attID);
							String attachName = (String)list.get(0);
							if(!"".equals(attachments)){
								attachments = attachments+"##scp##" + attachName;
							}
							else{
								attachments =attachName;
							}
							attVec.add(attachName);
							Integer attachSize = (Integer)list.get(1);
							if(!"".equals(attSize)){
								attSize =attSize+"##scp##"+attachSize.toString();
							}else{
								attSize =attachSize.toString();
							}
						}
						// Attachment records are added even when the joined strings are empty.
						AttachmentUtil.getInstance().addAttachments(attachments, attSize, "Request", userID, woIDNew ,new Long(createdTime).longValue());
						if(attVec.size()>0){
							// Files are copied only when the source has at least one attachment.
							ServiceDeskUtil.getInstance().copyAttachments(attVec, createdTime, "Request", woIDNew, new Long(workOrderID));
						}
						//To copy tags and cclist of current request to newly created requests
						if(has_tags && woTags !=null && woTags.containsTable("Tags")) {// copy tags of workorder
							Iterator woTagIt = woTags.getRows("Tags");
							while(woTagIt.hasNext()) {
								Row tag_Row = (Row)woTagIt.next();
								if (tag_Row != null) {
									Long tagId =  (Long)tag_Row.get("TAGID");
									//Creating Workorder tags row
									Row r_woTags = new Row("WorkOrder_Tags");
									r_woTags.set("TAGID",tagId);
									r_woTags.set("WORKORDERID",woRow.get("WORKORDERID"));
									DataObject tagDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
									tagDO.addRow(r_woTags);
									ResourcesUtil.getInstance().getPersistenceRemote().add(tagDO);
								}
							}
						}

						// Each CC entry keeps its original creator, email and follower, and is
						// re-keyed to the copy.
						if(has_ccList && woCCList!=null && woCCList.containsTable("WorkOrder_CCList")) {// copy ccList of workorder
							Iterator woCCListIt = woCCList.getRows("WorkOrder_CCList");
							while(woCCListIt.hasNext()) {
								Row woCCRow = (Row)woCCListIt.next();
								if (woCCRow != null) {
									Long createBy_Id =  (Long)woCCRow.get("CREATEDBYID");
									String ccEmail =  (String)woCCRow.get("CC_EMAIL");
									Long followerId =  (Long)woCCRow.get("FOLLOWER_ID");
									//Creating Workorder CCList row
									Row wo_CCRow = new Row("WorkOrder_CCList");
									wo_CCRow.set("WORKORDERID",woRow.get("WORKORDERID"));
									wo_CCRow.set("CREATEDBYID", createBy_Id);
									wo_CCRow.set("CC_EMAIL", ccEmail);
									wo_CCRow.set("FOLLOWER_ID", followerId);
									DataObject ccListDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
									ccListDO.addRow(wo_CCRow);
									ResourcesUtil.getInstance().getPersistenceRemote().add(ccListDO);
								}
							}
						}

						//Logging about request duplication
						if("".equals(historymsg)){
							historymsg = "#"+woRow.get("WORKORDERID").toString();
						}else{
							historymsg = historymsg+", "+"#"+woRow.get("WORKORDERID").toString();
						}
						//To add operation to WORKORDERHISTORY TABLE
						Row historyRow = new Row("WorkOrderHistory");
						historyRow.set("WORKORDERID",woRow.get("WORKORDERID"));
						historyRow.set("OPERATIONOWNERID",userID);
						historyRow.set("OPERATION","COPY");
						historyRow.set("OPERATIONTIME",new Long(createdTime));
						DataObject historyDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
						historyDO.addRow(historyRow);
						ResourcesUtil.getInstance().getPersistenceRemote().add(historyDO);
						// Index details for the new request are entered before the commit.
						ServiceDeskUtil.getInstance().enterIndexDetails("WorkOrder","Request","Add",woIDNew,departmentID);  
						ResourcesUtil.getInstance().getUserTransaction().commit();
					}//for
					// The DUPLICATE history row is written after all commits, outside any
					// transaction, so a failure here is only logged and the copies are kept.
					DataObject historyDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject(); 
					//If Workorder history is not updated it should not roll back the changes done.
					try{
						Row historyRow = new Row("WorkOrderHistory");
						historyRow.set("WORKORDERID",new Long(workOrderID));  
						historyRow.set("OPERATIONOWNERID",userID);
						historyRow.set("OPERATIONTIME",new Long(System.currentTimeMillis()));
						historyRow.set("OPERATION","DUPLICATE");
						SDResourceBundle bnd = new SDResourceBundle(request);  
						Object[] historyVal = {historymsg};
						// The localized message is formatted with the collected ID list as its
						// single argument.
						historyRow.set("DESCRIPTION",MessageFormat.format(bnd.getString("scp.request.duplicate.message"),historyVal));
						historyDO.addRow(historyRow);
						ResourcesUtil.getInstance().getPersistenceRemote().add(historyDO);
					}catch(Exception shdo){
						logger.log(Level.SEVERE, "Exception while creating workorder history.", shdo);
					}
					request.setAttribute("operationName","CopyWO");
					request.setAttribute("operationRes","Success");
					// On success the reply is the localized "duplicated" text followed by a link
					// to the request list view.
					msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.request.duplicated")+". <a class='availfontbig' href='WOListView.do'>"+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.viewRequests")+"</a>";
				}else{
					msg ="Unable to duplicate the request";
					request.setAttribute("operationRes","Failed");
				}
			}catch(Exception e){
				// Any failure inside the try rolls back the open transaction and replies with a
				// failure message instead of rethrowing.
				ServiceDeskUtil.rollback("Exception while duplicating requests so rolling back");
				msg ="Exception occured while duplicating the request";
				request.setAttribute("operationRes","Failed");
				e.printStackTrace();
				System.out.println(" Exception while trying to copy WorkOrder"+workOrderID);  // No I18N
			}
			// The message is written directly to the response as plain text.
			response.setContentType("text/plain");
			PrintWriter out = response.getWriter();
			out.print(msg);
			out.close();
			return mapping.findForward(null);
		}
		return mapping.findForward("success");
	}

		/**
		 * Selects the tag links of one work order joined to Tags on TAGID. The caller reads TAGID
		 * from the Tags rows of the result.
		 */
		private DataObject getWOTags(Long woID) throws Exception{
			Table tb = Table.getTable("WorkOrder_Tags");	
			SelectQueryImpl sqImpl = new SelectQueryImpl(tb);		
			Join join2 = new Join( "WorkOrder_Tags","Tags",                         //table1,table2
									new String[] { "TAGID" },                       //columns of table1
									new String[] { "TAGID" },                      //columns of table2
									1 );
			sqImpl.addJoin(join2);
			sqImpl.addSelectColumn(Column.getColumn("WorkOrder_Tags", "WORKORDER_TAGID"));
			sqImpl.addSelectColumn(Column.getColumn("WorkOrder_Tags", "TAGID"));
			sqImpl.addSelectColumn(Column.getColumn("WorkOrder_Tags", "WORKORDERID"));
			// All Tags columns are selected so the joined Tags rows appear in the result.
			sqImpl.addSelectColumn(Column.getColumn("Tags", "*"));
			Criteria crit = new Criteria(Column.getColumn("WorkOrder_Tags", "WORKORDERID"), woID, QueryConstants.EQUAL);
			sqImpl.setCriteria(crit);
			DataObject dObj =  DataAccess.get(sqImpl);
			return dObj;
		}

		/**
		 * Selects every column of the CC-list rows whose WORKORDERID matches, and returns them as
		 * a data object that may lack the table when there are none.
		 */
		private DataObject getWOCCList(Long woID) throws Exception {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("WorkOrder_CCList"));
			Criteria ccAddressCrit = new Criteria(Column.getColumn("WorkOrder_CCList", "WORKORDERID"), woID, QueryConstants.EQUAL);
			sql.addSelectColumn(Column.getColumn("WorkOrder_CCList", "*"));
			sql.setCriteria(ccAddressCrit);
			DataObject ccAddObj = DataAccess.get(sql);
			return ccAddObj;
		}
	}

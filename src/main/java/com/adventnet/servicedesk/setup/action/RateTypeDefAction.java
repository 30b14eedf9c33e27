/*
 * Handles the admin screens for rate type definitions as a Struts action, choosing a branch by the
 * "action" request parameter: list, add ("saveRateType"), fetch one for editing, update, and
 * delete. Each branch reads or writes the RateTypeDefinition table through the persistence layer.
 * Add and update run inside a user transaction and roll it back on failure. Add, update and delete
 * then write an outcome entry through createMsgNPopulateErrorLog, using operation codes 1, 2 and
 * 3, and rebuild the list model with setForRateType before forwarding to "rateTypeListPage". The
 * edit branch, and adds coming from the support plan module, write a plain-text body of
 * "&&"-joined fields instead of forwarding to a page.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class RateTypeDefAction extends Action {
	
	private static Logger logger = Logger.getLogger(RateTypeDefAction.class.getName());

	/**
	 * Any action value that matches no branch, including a missing one, falls through to the final
	 * else and shows the list page.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		logger.log(Level.INFO, "Inside RateTypeAction ......... ");
				
		// The tab label is set before dispatch, so every branch renders under the localized admin
		// header.
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		String action = request.getParameter("action");
		logger.log(Level.INFO, "Action is "+action);
		request.setAttribute("task", "RateType");

		if ("showRateType".equals(action)) {
			try {
				// Failures while building the list are only logged here, so "rateTypePage" is
				// still returned, just without a model attribute.
				setForRateType(request);
			} catch (Exception e) {
				logger.log(Level.SEVERE, " Exception while setting values for the ratetype list page in the method setForRateType." + e);
			}
			return mapping.findForward("rateTypePage");
		} 
		else if ("saveRateType".equals(action)) {
			// typeInfo stays 1 unless the insert commits, when it becomes 2. It is passed to the
			// log entry as "typeOfInfo" to mark failure or success.
			int typeInfo = 1;
			String cause = "Not Defined";
			String value="success";
			String fromModule = request.getParameter("fromModule");
			Long rateTypeID = null;
			String rateTypeName = null;
			String errorType = "Success";
			String description = "";
			
			// The name and description are taken from the raw query string and decoded as UTF-8
			// rather than through getParameter. The description is split with limit 2, so a
			// literal '=' after the first stays in the value: "description=a=b" gives "a=b".
			String[] str = request.getQueryString().split("&");
			for(int i=0;i<str.length;i++){
				if(str[i].startsWith("rateTypeName"))
					rateTypeName = URLDecoder.decode(str[i].split("=")[1],"UTF-8");
				else if(str[i].startsWith("description"))
					description = URLDecoder.decode(str[i].split("=", 2)[1],"UTF-8");
			}
			
			
			try {
				Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
				
				// Only support plan callers get a duplicate check by name within the current
				// department. A match sets value to "available", which skips the insert and
				// becomes the whole response body.
				if("supportPlan".equals(fromModule)){
					boolean isRateTypeAvailable = checkRateTypePresence(rateTypeName , departmentID);
					if(isRateTypeAvailable)
						value = "available";
					logger.log(Level.INFO, "isRateTypeAvailable is "+isRateTypeAvailable);
				}
				if(!"available".equals(value)){
					// The transaction is begun before the row is built and added, and committed
					// before the generated RATETYPEID is read back from the returned DataObject.
					ResourcesUtil.getInstance().getUserTransaction().begin();
					DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
					Row r_rate = new Row("RateTypeDefinition");
					r_rate.set("RATETYPENAME", rateTypeName);
					r_rate.set("RATETYPEDESCRIPTION", description);
					r_rate.set("DEPARTMENTID", departmentID);
					dobj1.addRow(r_rate);
					DataObject doj = ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1);
					ResourcesUtil.getInstance().getUserTransaction().commit();
					rateTypeID = (Long) doj.getFirstValue("RateTypeDefinition", "RATETYPEID");
					
					// On success the support plan caller receives, for example,
					// "success&&RATETYPEID&&5&&RATETYPENAME&&Travel" and splits it on "&&".
					value = value + "&&RATETYPEID&&" + rateTypeID;
					value = value + "&&RATETYPENAME&&" + rateTypeName;
					typeInfo = 2;
					ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ratetype.add.success"));					
				}
			} 
			catch (DataAccessException dae) {
				ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Ratetype.");
				
				// The table maps error-code names to localized messages. AdminUtil.handleException
				// picks a message using the exception's error code, and the table also holds a
				// "Default_Message" entry.
				Hashtable<String,String> ht = new Hashtable<String,String>();
				ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ratetype.add.failure.duplicate"));
				ht.put("ER_BAD_NULL_ERROR", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ratetype.add.failure.nullvalue"));
				ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ratetype.add.failure.defaulterror"));
				AdminUtil.handleException(dae.getErrorCode(), request, ht );
				errorType = "Exception";
				value="error";
				
				logger.log(Level.SEVERE, "Exception while adding the ratetype details ", dae );
				cause = dae.toString();
			}
			
			catch (Exception e) {
				ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Ratetype.");
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ratetype.add.failure.defaulterror"), true);
				errorType = "Exception";
				value="error";
				cause = e.toString();
			}
			
			// The log entry is written for every save attempt, whether it succeeded or failed. The
			// "id" key is present only when the insert committed and its id was read back.
			HashMap<String,Object> errMsgMap = new HashMap<String,Object>();
			if(rateTypeID != null)
				errMsgMap.put("id",rateTypeID.toString());
			errMsgMap.put("name",rateTypeName);
			errMsgMap.put("module", "Admin");
			errMsgMap.put("subModule", "Rate Type");
			errMsgMap.put("probCause",cause);
			errMsgMap.put("operation", 1);
			errMsgMap.put("typeOfInfo", typeInfo);
			ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
			
			// Support plan callers get the value string as text/plain and no page forward. The log
			// entry has already been written by this point.
			if("supportPlan".equals(fromModule)){
				response.setCharacterEncoding("UTF-8");
				response.setContentType("text/plain");
				PrintWriter out = response.getWriter();
				out.print(value);
				out.close();
				return mapping.findForward(null);
			}
			
			// The list model is rebuilt after the save so the forwarded page includes the new row.
			// A failure here turns errorType into "Exception" even if the insert itself succeeded.
			try {
				setForRateType(request);
			} catch (Exception e) {
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ratetype.listview.failure"), true);
				logger.log(Level.SEVERE, " Exception while trying to get the ratetype List.",e);
				errorType = "Exception";
				value="error";				
			}
			
			request.setAttribute("errorType", errorType);
			return mapping.findForward("rateTypeListPage");
		} 
		else if ("editRateType".equals(action)) {
			// Replies with "name&&RATETYPEDESC&&description" for the given id. Any failure,
			// including an unknown or non-numeric id, replies with "false".
			String value = null;
			String rateTypeID = request.getParameter("rateTypeID");
			try{
				
				value = updateFormData(rateTypeID,request);
			} 
			catch (Exception e) {
				value = "false";
				logger.log(Level.SEVERE, " Exception while fetching the industry details."+ e);
			}
			response.setCharacterEncoding("UTF-8");
			response.setContentType("text/plain");
			PrintWriter out = response.getWriter();
			out.print(value);
			out.close();
			return mapping.findForward(null);
		} 
		
		else if ("updateRateType".equals(action)) {
			int typeInfo = 1;
			String cause = "Not Defined";
			String rateTypeName = null;
			String errorType = "Success";
			String description = null;
			
			// The same raw query-string decoding as in the add branch, except that an absent
			// description stays null here instead of "".
			String[] str = request.getQueryString().split("&");
			for(int i=0;i<str.length;i++){
				if(str[i].startsWith("rateTypeName"))
					rateTypeName = URLDecoder.decode(str[i].split("=")[1],"UTF-8");
				else if(str[i].startsWith("description"))
					description = URLDecoder.decode(str[i].split("=", 2)[1],"UTF-8");
			}
			
			
			String rateTypeID = request.getParameter("rateTypeID");
			try {
				// The transaction is begun before the row is fetched, so the read and the update
				// share one transaction that each catch below rolls back.
				ResourcesUtil.getInstance().getUserTransaction().begin();
				// An id with no row makes getRateTypeDetails throw a ServiceDeskException carrying
				// ER_NO_DATA_EXISTS, which the first catch maps to the "nodata" message. A null or
				// non-numeric id throws from the Long constructor and ends in the generic catch.
				DataObject priorDO_before = getRateTypeDetails(new Long(rateTypeID));
				if (priorDO_before.containsTable("RateTypeDefinition")) {
						priorDO_before.set("RateTypeDefinition", "RATETYPENAME", rateTypeName);
						priorDO_before.set("RateTypeDefinition", "RATETYPEDESCRIPTION", description);
				}
				ResourcesUtil.getInstance().getPersistenceRemote().update(priorDO_before);
				ResourcesUtil.getInstance().getUserTransaction().commit();
				typeInfo = 2;
				ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ratetype.update.success"));
			} 
			catch (ServiceDeskException sde) {
				ServiceDeskUtil.rollback("Exception while rolling back transaction, update of Ratetype: " + rateTypeID);
				
				Hashtable<String,String> ht = new Hashtable<String,String>();
				ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ratetype.update.failure.nodata"));
				ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ratetype.update.failure.defaulterror"));
				AdminUtil.handleException(sde.getErrorCode(), request, ht );
				logger.log(Level.SEVERE, "Exception while saving the industry." ,sde);
				errorType = "Exception";
				cause = sde.toString();
			}
			
			catch (DataAccessException dae) {
				ServiceDeskUtil.rollback("Exception while rolling back transaction, update of ratetype : " + rateTypeID);
				
				Hashtable<String,String> ht = new Hashtable<String,String>();
				ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ratetype.add.failure.duplicate"));
				ht.put("ER_NO_REFERENCED_ROW",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ratetype.update.failure.noreference"));
				ht.put("ER_BAD_NULL_ERROR", ResourcesUtil.getInstance().getResourceBundle(request).getString( "sdp.admin.ratetype.update.failure.nullvalue"));
				ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ratetype.update.failure.defaulterror"));
				AdminUtil.handleException(dae.getErrorCode(), request, ht);
				logger.log(Level.SEVERE, "Exception while saving the ratetype details ", dae);
				// The id is put back on the request on the persistence and generic failure paths,
				// but not when the row was missing.
				request.setAttribute("rateTypeID", rateTypeID);
				errorType = "Exception";
				cause = dae.toString();
			}
			
			catch (Exception e) {
				ServiceDeskUtil.rollback("Exception while rolling back transaction, update of ratetype : " + rateTypeID);
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ratetype.update.failure.defaulterror"), true);
				logger.log(Level.SEVERE, " Exception while saving the ratetype details : ",e);
				request.setAttribute("rateTypeID", rateTypeID);
				errorType = "Exception";
				cause = e.toString();
			}
			
			// The list is refreshed whether or not the update succeeded, so the page always shows
			// the current rows.
			try {
				setForRateType(request);
			} catch (Exception e) {
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.industry.listview.failure"), true);
				logger.log(Level.SEVERE, " Exception while trying to get the industry List.", e);
				errorType = "Exception";
			}
			
			request.setAttribute("errorType", errorType);
			
			HashMap<String,Object> errMsgMap = new HashMap<String,Object>();
			// Unlike the add branch, the logged id here is the raw request parameter string,
			// present even when the update failed.
			errMsgMap.put("id",rateTypeID);
			errMsgMap.put("name",rateTypeName);
			errMsgMap.put("module", "Admin");
			errMsgMap.put("subModule", "Rate Type");
			errMsgMap.put("probCause",cause);
			errMsgMap.put("operation", 2);
			errMsgMap.put("typeOfInfo", typeInfo);
			ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
			return mapping.findForward("rateTypeListPage");
		} 
		
		else if ("deleteRateType".equals(action)) {
			int typeInfo = 1;
			String cause = "Not Defined";
			String errorType = "Success";
			
			String rateTypeID = request.getParameter("rateTypeID");
			String rateTypeName = null;
			logger.log(Level.INFO, "rateTypeID " + rateTypeID);
			
				try {
					// The same criterion selects the row whose name is looked up and then the row
					// that is deleted, so the logged name belongs to the deleted row.
					Criteria crit = new Criteria(Column.getColumn("RateTypeDefinition", "RATETYPEID"), new Long(rateTypeID), QueryConstants.EQUAL);
					Connection conn=null;
					SelectQueryImpl sqi= new SelectQueryImpl(new Table("RateTypeDefinition"));
					sqi.addSelectColumn( Column.getColumn("RateTypeDefinition","RATETYPEID"));
					sqi.addSelectColumn( Column.getColumn("RateTypeDefinition","RATETYPENAME"));
					sqi.setCriteria(crit);
					RelationalAPI relapi = null; 
					relapi = RelationalAPI.getInstance();
					conn = relapi.getConnection();
					DataSet ds_temp = null;
					try
					{
					ds_temp=relapi.executeQuery(sqi, conn);
					while(ds_temp.next())
					{					
						// Column index 2 is RATETYPENAME, the second select column added above. If
						// several rows matched, the last one's name would be kept.
						rateTypeName=(String)ds_temp.getValue(2);
					}
					ds_temp.close();
					}
					catch(Exception e)
					{
						logger.log(Level.INFO,"Exception while getting rate type name   {0}", e);
					}
					finally
					{		
						// The connection is closed in finally so it is released even when the
						// query throws. An error while closing is only logged.
						try
						{
							if(conn!=null)
							{
							conn.close();		
							}
						}
						catch(Exception e)
						{
							logger.log(Level.INFO,"Exception while closing connection after getting dept id   {0}", e);
						}
					}
					// The delete runs without the user transaction used by add and update, so its
					// catches do no rollback.
					ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
					typeInfo = 2;
					ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ratetype.delete.success"));
				} catch (DataAccessException dae) {
					logger.log(Level.SEVERE,"Exception occurred while deleting rate type.", dae);
					
					Hashtable<String,String> ht = new Hashtable<String,String>();
					ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ratetype.delete.failure.nodata"));
					// A delete blocked because other rows still reference this rate type maps to
					// the "referenced" message.
					ht.put("ER_ROW_IS_REFERENCED", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ratetype.delete.failure.referenced"));
					ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ratetype.delete.failure.defaulterror"));
					AdminUtil.handleException(dae.getErrorCode(), request, ht);
					errorType = "Exception";
					cause = dae.toString();
				}
				
				catch (Exception e) {
					logger.log(Level.SEVERE,"Exception occurred while deleting rate type.", e);
					ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ratetype.delete.failure.defaulterror"), true);
					errorType = "Exception";
					cause = e.toString();
				}
			
			try {
				setForRateType(request);
			} catch (Exception e) {
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ratetype.listview.failure"), true);
				logger.log(Level.SEVERE, " Exception while trying to get the ratetype List.",e);
				errorType = "Exception";
			}
			
			request.setAttribute("errorType", errorType);
			
			HashMap<String,Object> errMsgMap = new HashMap<String,Object>();
			errMsgMap.put("id",rateTypeID);
			errMsgMap.put("name",rateTypeName);
			errMsgMap.put("module", "Admin");
			errMsgMap.put("subModule", "Rate Type");
			errMsgMap.put("probCause",cause);
			errMsgMap.put("operation", 3);
			errMsgMap.put("typeOfInfo", typeInfo);
			ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
			return mapping.findForward("rateTypeListPage");
		} 
		
		else {
			try {
				setForRateType(request);
			} catch (Exception e) {
				logger.log(Level.SEVERE, " Exception while trying to get the ratetype List.", e);
			}
	
		}
		return mapping.findForward("rateTypeListPage");
	}

	// model has to be set to admin
	private void setForRateType(HttpServletRequest request) throws Exception {
		
		// Builds the admin list-view table model for "rateType", scoped to the current user's
		// department.
		Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		CVTableModelImpl model = (CVTableModelImpl) AdminSelectQueryUtil.getInstance().setCVTableModelToAdmin("rateType",departmentID);
		// When no model comes back, no "rateTypeModel" attribute or list range is set, but the
		// view options list is still put on the request.
		if (model != null) {
			request.setAttribute("rateTypeModel", model);
			AdminUtil.getInstance().setListViewRange(request, model);
		}
		AdminUtil.getInstance().setViewOptionsList(request);
		return;
	}

	private String updateFormData(String rateTypeID, HttpServletRequest request) throws Exception {
		
		String value = null;
		String rateTypeName = null, rateTypeDescription = null;
		
		// getRateTypeDetails throws when the id has no row, so the edit branch answers "false"
		// instead of reaching the string built below.
		DataObject rateDO = getRateTypeDetails(new Long(rateTypeID));

		if (rateDO.containsTable("RateTypeDefinition")) {
				rateTypeName = (String) rateDO.getFirstValue("RateTypeDefinition", "RATETYPENAME");
				rateTypeDescription = (String) rateDO.getFirstValue("RateTypeDefinition", "RATETYPEDESCRIPTION");
				
				// stored values may be resource keys; keep the raw value when no translation exists
				try{
					// ResourceBundle.getString throws when the stored text is not a known key, and
					// the empty catch leaves the stored text unchanged. A null value also throws
					// and stays null.
					rateTypeName = ResourcesUtil.getInstance().getResourceBundle(request).getString(rateTypeName);
				}
				catch (Exception e) {
					
				}
				try{
					rateTypeDescription = ResourcesUtil.getInstance().getResourceBundle( request).getString(rateTypeDescription);
				}
				catch (Exception e) {
					
				}
				// Only the description falls back to "". For name "Travel" with no description,
				// the result is "Travel&&RATETYPEDESC&&".
				if(rateTypeDescription==null)
					rateTypeDescription="";			
		}
		// The JavaScript caller splits this on the "&&RATETYPEDESC&&" marker, so a name containing
		// that marker would split wrongly.
		value =  rateTypeName + "&&RATETYPEDESC&&" + rateTypeDescription ;
		logger.log(Level.INFO," value = " + value);
	
		return value;
	}

	private DataObject getRateTypeDetails(Long rateTypeID) throws Exception {
		
		logger.entering("RateTypeDefAction", "getRateTypeDetails",rateTypeID);

		// Looks up one rate type by primary key. Used by both edit and update, so a missing row
		// produces the same coded error in each.
		Criteria criteria = new Criteria( new Column("RateTypeDefinition", "RATETYPEID"), rateTypeID, QueryConstants.EQUAL);
		DataObject rateDO = ResourcesUtil.getInstance().getPersistenceRemote().get("RateTypeDefinition",criteria);

		if (rateDO.isEmpty()) {
			ServiceDeskException sde = new ServiceDeskException("Ratetype does not exist.");
			// The error code is taken from the "ER_NO_DATA_EXISTS" name, so handleException in the
			// update branch can match it to its "nodata" message.
			sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
			throw sde;
		}
		logger.exiting("RateTypeDefAction", "getRateTypeDetails", rateDO);
		return rateDO;
	}
	                            
	private boolean checkRateTypePresence(String rateTypaName, Long departmentID) throws Exception{
		boolean isRateTypeAvailable = false;
		// Matches the exact name within one department only, so the same name in another
		// department does not count as present. The result is true when at least one row is
		// returned.
		Criteria criteria = new Criteria( Column.getColumn("RateTypeDefinition", "RATETYPENAME"), rateTypaName, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria( Column.getColumn("RateTypeDefinition", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL));
		DataObject rateDO = ResourcesUtil.getInstance().getPersistenceRemote().get("RateTypeDefinition",criteria);
		if(!rateDO.isEmpty()){
			isRateTypeAvailable = true;	
		}
		
	return isRateTypeAvailable;
	}
}

/*
 * Implements the work-order hooks of the action executor. `fetchEntityAsJSON` builds a request's
 * details as JSON, optionally with the full description. `handlePreInvokeAction` logs an INTEGRATE
 * history row naming the action or menu. `handleReturnOperation` processes the JSON an action
 * returns. That returned JSON can carry a "message", logged with HTML escaping, and an "operation"
 * array whose ADD_NOTE entries add private notes and whose EDIT_REQUEST entries update request
 * fields. Each hook prints its exceptions and does not rethrow.
 */
package com.calvodex.servicedesk.actionplugin.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.actionplugin.ActionExecutor;
import com.calvodex.servicedesk.actionplugin.ActionMenuData;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIJSONUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkorderActionExecutor extends ActionExecutor{

	private HashMap<String, String[]> columnMap = new HashMap<String, String[]>();
	private static Logger logger = Logger.getLogger(WorkorderActionExecutor.class.getName());
	
	public WorkorderActionExecutor(String module) throws Exception {
		super(module);
	}

	/**
	 * Encodes the five HTML-significant characters, e.g. a<b & "c" becomes a&lt;b &amp;
	 * &quot;c&quot;.
	 */
	private static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				// Single quotes use the numeric entity.
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Applies an action's result to the work order. `returnJSON` must be non-null, and `entityId`
	 * too, because it is dereferenced for `requestId`.
	 */
	@Override
	protected void handleReturnOperation(Long entityId, JSONObject returnJSON, ExecutorData executorData) {
		try{
			ActionMenuData menuData = executorData.getActionMenuData();
			HashMap additionalProps = executorData.getAdditionalProps();
			String invokeMesg = "";
			// Auto-integration takes precedence over the menu name; with neither, the prefix is
			// empty.
			if(additionalProps != null && additionalProps.containsKey("isFromAutoIntegration")){
				invokeMesg = "Action Executed is " + " :" + "<b>" + additionalProps.get("actionName") + "</b>";
			}
			else if(menuData != null){
				invokeMesg = "Menu Invoked is " + " :" + "<b>" + menuData.getDisplayText() + "</b>";
			}
			Long technicianID = ServiceDeskUtil.getInstance().getUserId();
			// Falls back to the system user when no current user id is available.
			if(technicianID == null){
				technicianID = ServiceDeskUtil.getInstance().getSystemUser();
			}
			String requestId = entityId.toString();

			// Example: {"message":"done <ok>"} yields a description ending in "</br> Message:
			// <b>done &lt;ok&gt;</b>".
			if(returnJSON.has("message")){
				Row historyRow = new Row("WorkOrderHistory");
				historyRow.set("WORKORDERID", entityId);
				historyRow.set("OPERATIONOWNERID", technicianID);
				historyRow.set("OPERATION", "INTEGRATE");
				historyRow.set("DESCRIPTION", invokeMesg + "</br> Message: <b>" + escapeHtml(returnJSON.getString("message")) + "</b>");
				historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
				DataObject historyDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
				historyDO.addRow(historyRow);
				ResourcesUtil.getInstance().getPersistenceRemote().add(historyDO);
			}
			if(returnJSON.has("operation")){
				JSONArray catArr = returnJSON.getJSONArray("operation");
				// A missing OPERATIONNAME or INPUT_DATA throws outside the per-operation try
				// blocks, so the outer catch stops all remaining operations.
				for(int p=0; p<catArr.length(); p++){
					JSONObject json1 = (JSONObject) catArr.get(p);
					String operationName = json1.getString("OPERATIONNAME");
					JSONArray inputDataArray = json1.getJSONArray("INPUT_DATA");

					// Names match case-insensitively; other operation names are ignored.
					if("ADD_NOTE".equalsIgnoreCase(operationName)){
						// This inner try confines a failure to this operation, so later operations
						// still run.
						try{
							for (int k=0; k<inputDataArray.length(); k++){
								JSONObject notesObj = (JSONObject) inputDataArray.get(k);
								if(notesObj.has("notes")){
									String notesText = notesObj.getString("notes");
									// The "notes" value is itself a JSON string. For example
									// {"notes":"{\"notesText\":\"Hi\"}"} adds the note "Hi",
									// marked non-public.
									JSONObject noteObj = new JSONObject(notesText);
									if(noteObj.has("notesText")){
										String notesValue = noteObj.getString("notesText");
										HashMap notesAddHash = new HashMap();
										notesAddHash.put("requestID", entityId);
										notesAddHash.put("userID", technicianID);
										notesAddHash.put("comment", notesValue);
										notesAddHash.put("isPublic", "false");
										APIUtil.addRequestNote(notesAddHash);
									}
								}
							}
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
					else if("EDIT_REQUEST".equalsIgnoreCase(operationName)){
						try{
							HashMap detailsMap = new HashMap();
							// Only the first INPUT_DATA element is used. Non-string values are
							// converted to their string form.
							JSONObject updateReqObj = (JSONObject) inputDataArray.get(0);
							Iterator<String> iter = updateReqObj.keys();
							while (iter.hasNext()){
								String key = iter.next();
								String value = String.valueOf(updateReqObj.get(key));
								// Keys are trimmed and lowercased, so " Status " : "Open" becomes
								// status=Open.
								detailsMap.put(key.trim().toLowerCase(), value.trim());
							}

							// These entries are put after the input keys. Because input keys are
							// lowercased, only is_from_custom_trigger can clash, and this step
							// overwrites it.
							detailsMap.put("departmentID", ServiceDeskUtil.getInstance().getDepartmentForWO(entityId));
							Long templateID = (Long) DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID") , entityId, QueryConstants.EQUAL), "TEMPLATEID");
							detailsMap.put("templateID", templateID);
							detailsMap.put("requestID", entityId);
							detailsMap.put("is_from_custom_trigger", true);
							WorkOrderUtil.getInstance().updateRequestEmailCommand(detailsMap, technicianID);
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected JSONObject fetchEntityAsJSON(Long entityId, HashMap additionalProps) {
		try{
			// Up to ten rows are fetched, but only the first is used; if none match, `get(0)`
			// throws and the method returns null.
			Vector requestDetails = APIUtil.fetchRequestDetails( new Criteria(Column.getColumn("wo", "WORKORDERID"), entityId, QueryConstants.EQUAL), new Range(new Integer(0),new Integer(10)), null);
			HashMap requestDetailsMap = (HashMap) requestDetails.get(0);

			LinkedHashMap map = new LinkedHashMap();

			// Copies the details into a `LinkedHashMap` that keeps the source map's iteration
			// order before passing it to the JSON response builder.
			Iterator it = requestDetailsMap.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry pairs = (Map.Entry)it.next();
				map.put(pairs.getKey() , pairs.getValue());
			}
			String entityJSONString = SDPAPIJSONUtil.getInstance().getJSONResponseString(map, "Success");
			JSONObject jsonObject = new JSONObject(entityJSONString);
			// Keeps only the operation.Details object from the response envelope.
			JSONObject requiredJSON = jsonObject.getJSONObject("operation").getJSONObject("Details");

			String isFullDesc = ServiceDeskUtil.getInstance().getGlobalConfigValue("EXTERNAL_ACTION_PLUGIN","FULL_DESCRIPTION");
			// Only the exact value "true" replaces "description" with the work order's full
			// description.
			if("true".equals(isFullDesc)){
				requiredJSON.put("description", WorkOrderUtil.getInstance().getWorkOrderDescription(entityId));
			}
			return requiredJSON;
		}
		catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Logs one INTEGRATE history row naming the action or menu; the message and user fallback
	 * follow the same rules as in `handleReturnOperation`.
	 */
	@Override
	protected void handlePreInvokeAction(Long entityId, ExecutorData executorData) {
		try{
			ExecutorData data = executorData;
			ActionMenuData menuData = data.getActionMenuData();

			HashMap additionalProps = data.getAdditionalProps();
			String invokeMesg = "";
			if(additionalProps != null && additionalProps.containsKey("isFromAutoIntegration")){
				invokeMesg = "Action Executed is " + " :" + "<b>" + additionalProps.get("actionName") + "</b>";
			}
			else if(menuData != null){
				invokeMesg = "Menu Invoked is " + " :" + "<b>" + menuData.getDisplayText() + "</b>";
			}
			Long technicianID = ServiceDeskUtil.getInstance().getUserId();
			if(technicianID == null){
				technicianID = ServiceDeskUtil.getInstance().getSystemUser();
			}
			Row historyRow = new Row("WorkOrderHistory");
			historyRow.set("WORKORDERID", entityId);
			historyRow.set("OPERATIONOWNERID", technicianID);
			historyRow.set("OPERATION", "INTEGRATE");
			historyRow.set("DESCRIPTION", invokeMesg);
			historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
			DataObject historyDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			historyDO.addRow(historyRow);
			ResourcesUtil.getInstance().getPersistenceRemote().add(historyDO);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
}

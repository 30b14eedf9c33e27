package com.adventnet.servicedesk.setup.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.setup.form.SLADefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class SLADefAction extends Action {

	
	static private Logger                      logger = Logger.getLogger(SLADefAction.class.getName());
	private PersistenceRemote                  persistenceRemote = null;
	private ServiceDeskUtil                    sdUtil   = null;
	private StringUtil                         strUtil = new StringUtil();
	/**
	 * Per-criterion id lists filled by getCriteriaContents while an SLA is loaded for editing;
	 * each holds the string values of the criteria leaves on one column, for example priorityVec
	 * collects PRIORITYID values. setSLADefFormValues replaces all of them with empty vectors
	 * before each load.
	 */
	private Vector                             userVec = null;
	private Vector                             deptVec = null;
	private Vector                             wsVec = null;
	private Vector                             priorityVec = null;
	private Vector                             levelVec = null;
	private Vector                             supportPlanVec = null; 
	private Vector                             accountVec     = null;
	private Vector 							   siteVec 		  = null;
	private Vector                             categoryVec = null;
	private Vector                             subcategoryVec=null;
	private Vector                             itemcategoryVec=null;
	private Vector                             productVec  = null;
	/**
	 * Maps each UDF_ column name found in the stored criteria to a JSON array of its values, so
	 * several values for one field become a single rule row again.
	 */
	private JSONObject						   udfJson  = null;
	/**
	 * Set to true by getCriteriaContents as soon as any combining node of the stored criteria uses
	 * AND; setSLADefFormValues turns it into the andor request attribute.
	 */
	private boolean                            logicalOper = false;
	
	/**
	 * Looks up the two singletons once per action instance; any exception they raise is thrown out
	 * of the constructor.
	 */
	public SLADefAction() throws Exception{
		sdUtil                  = ServiceDeskUtil.getInstance();
		persistenceRemote       = ResourcesUtil.getInstance().getPersistenceRemote();
	}

	/**
	 * Branches are tested in a fixed order: action showSLA, then the add button, editSLA, the
	 * update button, deleteSLA, organizeSLA, saveOrder and changeSlaEscStatus, with anything else
	 * falling through to a plain list view. A request carrying both a Save button and an action
	 * value is therefore handled by whichever test comes first. Add, update and delete record
	 * their outcome through createMsgNPopulateErrorLog, while saveOrder and changeSlaEscStatus use
	 * populateSystemLog.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		logger.log(Level.INFO,"Inside SLADefAction ......... ");
		// Set before dispatch so every page this action forwards to has the admin tab label and
		// the sla task marker.
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		SLADefForm             f = (SLADefForm)form;
		request.setAttribute("task", "sla");

		String action        = request.getParameter("action");
		logger.log(Level.INFO,"Action is {0}", action);

		String addButton    = f.getAddButton();
		logger.log(Level.INFO,"addButton : {0}", addButton);

		String updateButton = f.getUpdateButton();
		logger.log(Level.INFO,"updateButton : {0}", updateButton);
		StringBuffer failedNotifyUsers = new StringBuffer();
		String userName     = (String)request.getSession().getAttribute("loginName");
		
		if("showSLA".equals(action)){
			try{
				setForSLA(request);
			}catch(Exception e){
				logger.log(Level.SEVERE," Exception while trying to get the sla's List.",e);
			}
			// The slaPage forward is used only by showSLA; every other branch that forwards goes
			// to slaList.
			return mapping.findForward("slaPage");
		}else if("Save".equals(addButton)){
			//Add SLA
			int    typeInfo = 1;
			String cause = "Not Defined";
			Integer slaId = null;
			String slaName      = f.getSlaName();
			String errorType="Success";
			String due_BYDays = f.getDueByDays();
			// Only the days field gets the blank-to-zero default; the hours and minutes strings go
			// straight to the number constructors, so they must already be numeric or a
			// NumberFormatException leaves execute before the try block.
			if("".equals(due_BYDays.trim())){
				due_BYDays = "0";}
			Integer dueByDays   = new Integer(due_BYDays);
			Integer dueByHours   = new Integer(f.getDueByHours());
			Integer dueByMinutes = new Integer(f.getDueByMinutes());
			String fr_DueBYDays = f.getFrDueByDays();
			if("".equals(fr_DueBYDays.trim())){
				fr_DueBYDays = "0";}
			Long frDueByDays   = new Long(fr_DueBYDays);
			Long frDueByHours   = new Long(f.getFrDueByHours());
			Long frDueByMinutes = new Long(f.getFrDueByMinutes());
			boolean isFrEnabled = false;
			// First response tracking counts as enabled when any of its three parts is positive;
			// for example 0 days, 0 hours and 30 minutes gives true, while all zeros give false.
			if(frDueByDays>0 || frDueByHours>0 || frDueByMinutes>0){
				isFrEnabled = true;
			}
			String overrideOperatingHours = f.getOverrideOperatingHours();
			// A checked HTML checkbox posts on; anything else, including a null value, stores
			// false.
			if("on".equals(overrideOperatingHours)){
				overrideOperatingHours = "true";
			} else{
				overrideOperatingHours = "false";
			}
			String comments       = f.getComments();
			String supportPlanId= f.getSupportPlanID();	
			String expiryStatus = "Enabled";
			logger.log(Level.INFO," slaName "+slaName);
			logger.log(Level.INFO," expiryStatus "+expiryStatus);
			logger.log(Level.INFO," dueByDays "+dueByDays);
			logger.log(Level.INFO," dueByHours "+dueByHours);
			logger.log(Level.INFO," dueByMinutes "+dueByMinutes);
			logger.log(Level.INFO," overrideOperatingHours "+overrideOperatingHours);
			logger.log(Level.INFO," comments "+comments);
			// The new SLA belongs to the user's department, which also scopes its ORDERID; with no
			// department nothing is written and the else branch reports the failure.
			Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
			if(departmentID != null){ 
				try{
					//Get the CriteriaTable details
					SelectQueryImpl sqi = getSLASelectQuery(f);
					
					//Add the SelectQueryImpl object to the DataObject
					DataObject dataobject = this.persistenceRemote.constructDataObject();
					Row row = QueryUtil.addSelectQueryIntoDO(sqi, dataobject);
					// This add runs before the user transaction begins at the commit step below,
					// so the stored query is written on its own; its QUERYID is then read from the
					// row and linked through SLA_SelectQuery.
					this.persistenceRemote.add(dataobject);
					Long queryID = (Long) row.get("QUERYID");

					DataObject slaDO    = persistenceRemote.constructDataObject();
					// The child rows below copy SLAID from this unsaved row, so all of them must
					// go into the same slaDO and be added together with it.
					Row        slaRow   = new Row("SLADefinition");   
					slaRow.set("SLANAME",slaName);
					slaRow.set("EXPIRYSTATUS",expiryStatus);
					slaRow.set("DUEBYDAYS",dueByDays);
					slaRow.set("DUEBYHOURS",dueByHours);
					slaRow.set("DUEBYMINUTES",dueByMinutes);
					slaRow.set("FR_DUEBYDAYS",frDueByDays);
					slaRow.set("FR_DUEBYHOURS",frDueByHours);
					slaRow.set("FR_DUEBYMINUTES",frDueByMinutes);
					slaRow.set("IS_FR_ENABLED",isFrEnabled);
					slaRow.set("OVERRIDEOH",new Boolean(overrideOperatingHours));
					slaRow.set("COMMENTS",comments);
					// getOrderID counts this department's SLAs and returns that count plus one,
					// placing the new SLA last in the department's order.
					slaRow.set("ORDERID",getOrderID(departmentID));
					slaRow.set("DEPARTMENTID",departmentID);
					slaDO.addRow(slaRow);

					Row  supPlanRow     = new Row("SLADef_SupportPlan");
					supPlanRow.set("SLAID",slaRow.get("SLAID"));
					supPlanRow.set("SUPPORTPLAN_ID",new Long(supportPlanId));
					slaDO.addRow(supPlanRow);

					Row slaSQRow = new Row("SLA_SelectQuery");
					slaSQRow.set("SLAID",slaRow.get("SLAID"));
					slaSQRow.set("QUERYID",queryID);
					slaDO.addRow(slaSQRow);
					// The before/after radio choices are read once here; a value of escbefore for
					// a level negates that level's three durations in the switch below.
					String radio1 = f.getEscalateBefore1();
					String radio2 = f.getEscalateBefore2();
					String radio3 = f.getEscalateBefore3();
					String radio4 = f.getEscalateBefore4();
					String radio0 = f.getEscalateBefore0();
					//Levels 1 to 4 are SLA escalations, 5 is the first response escalation
					for(int i=1;i<=5;i++){
						Integer          escalateAfterDays    = null; 
						Integer          escalateAfterHours   = null; 
						Integer          escalateAfterMinutes = null; 
						String            selected = null; 
						String            checked = null;
						String            notify = null;
						String escalationType = "SLA";
						int level      = i;

						String actionName1 = null;
						String actionName2 = null;
						String actionName3 = null;
						String actionName4 = null;
						String actionValue1 = null;
						String actionValue2 = null;
						String actionValue3 = null;
						String actionValue4 = null;

						// Each case copies one level's numbered form fields; cases 1 to 4 differ
						// only in the getter numbers, and case 5 reads the 0-numbered and fraction
						// fields of the first response escalation.
						switch(i){
							case 1:
								checked = f.getCheckbox1();
								selected = f.getSelected1();
								notify = f.getNotifyList1();
								escalateAfterDays = new Integer(f.getEscalateAfterDays1());
								escalateAfterHours = new Integer(f.getEscalateAfterHours1());
								escalateAfterMinutes = new Integer(f.getEscalateAfterMinutes1());
								// Escalate-before is stored as negative numbers: 2 hours before
								// becomes ESCAFTERHOURS -2, while escafter or an unset choice
								// keeps the values positive.
								if(radio1!=null&&radio1.equals("escbefore")){
									escalateAfterDays    = -escalateAfterDays; 
									escalateAfterHours   = -escalateAfterHours; 
									escalateAfterMinutes = -escalateAfterMinutes; 
								}
								escalationType = "SLA";
								
								actionName1 = f.getActionName11();
								actionName2 = f.getActionName12();
								actionName3 = f.getActionName13();
								actionName4 = f.getActionName14();
								actionValue1 = f.getActionValue11();
								actionValue2 = f.getActionValue12();
								actionValue3 = f.getActionValue13();
								actionValue4 = f.getActionValue14();
								break;
							case 2:
								checked = f.getCheckbox2();
								selected = f.getSelected2();
								notify = f.getNotifyList2();
								escalateAfterDays = new Integer(f.getEscalateAfterDays2());
								escalateAfterHours = new Integer(f.getEscalateAfterHours2());
								escalateAfterMinutes = new Integer(f.getEscalateAfterMinutes2());
								if(radio2!=null&&radio2.equals("escbefore")){
									escalateAfterDays    = -escalateAfterDays; 
									escalateAfterHours   = -escalateAfterHours; 
									escalateAfterMinutes = -escalateAfterMinutes; 
								}
								escalationType = "SLA";
								
								actionName1 = f.getActionName21();
								actionName2 = f.getActionName22();
								actionName3 = f.getActionName23();
								actionName4 = f.getActionName24();
								actionValue1 = f.getActionValue21();
								actionValue2 = f.getActionValue22();
								actionValue3 = f.getActionValue23();
								actionValue4 = f.getActionValue24();
								break;
							case 3:
								checked = f.getCheckbox3();
								selected = f.getSelected3();
								notify = f.getNotifyList3();
								escalateAfterDays = new Integer(f.getEscalateAfterDays3());
								escalateAfterHours = new Integer(f.getEscalateAfterHours3());
								escalateAfterMinutes = new Integer(f.getEscalateAfterMinutes3());
								if(radio3!=null&&radio3.equals("escbefore")){
									escalateAfterDays    = -escalateAfterDays; 
									escalateAfterHours   = -escalateAfterHours; 
									escalateAfterMinutes = -escalateAfterMinutes; 
								}
								escalationType = "SLA";
								
								actionName1 = f.getActionName31();
								actionName2 = f.getActionName32();
								actionName3 = f.getActionName33();
								actionName4 = f.getActionName34();
								actionValue1 = f.getActionValue31();
								actionValue2 = f.getActionValue32();
								actionValue3 = f.getActionValue33();
								actionValue4 = f.getActionValue34();
								break;
							case 4:
								checked = f.getCheckbox4();
								selected = f.getSelected4();
								notify = f.getNotifyList4();
								escalateAfterDays = new Integer(f.getEscalateAfterDays4());
								escalateAfterHours = new Integer(f.getEscalateAfterHours4());
								escalateAfterMinutes = new Integer(f.getEscalateAfterMinutes4());
								if(radio4!=null&&radio4.equals("escbefore")){
									escalateAfterDays    = -escalateAfterDays; 
									escalateAfterHours   = -escalateAfterHours; 
									escalateAfterMinutes = -escalateAfterMinutes; 
								}
								escalationType = "SLA";
								actionName1 = f.getActionName41();
								actionName2 = f.getActionName42();
								actionName3 = f.getActionName43();
								actionName4 = f.getActionName44();
								actionValue1 = f.getActionValue41();
								actionValue2 = f.getActionValue42();
								actionValue3 = f.getActionValue43();
								actionValue4 = f.getActionValue44();
								break;
							case 5:
								checked = f.getCheckbox0();
								selected = f.getSelected0();
								notify = f.getNotifyList0();
								escalateAfterDays = new Integer(f.getEscalateAfterDays0());
								escalateAfterHours = new Integer(f.getEscalateAfterHours0());
								escalateAfterMinutes = new Integer(f.getEscalateAfterMinutes0());
								if(radio0!=null&&radio0.equals("escbefore")){
									escalateAfterDays    = -escalateAfterDays; 
									escalateAfterHours   = -escalateAfterHours; 
									escalateAfterMinutes = -escalateAfterMinutes; 
								}
								// The first response escalation is stored as ESCALATION_TYPE
								// FR_SLA with LEVEL 1, so it shares a level number with the first
								// SLA escalation and is told apart only by type; the update branch
								// looks rows up by SLAID, LEVEL and type together.
								escalationType = "FR_SLA";
								level = 1;
								// getFractionName11 must return a non-null value here, since
								// toString is called on it; the other three first response action
								// names are assigned as strings directly.
								actionName1 = f.getFractionName11().toString();
								actionName2 = f.getFractionName12();
								actionName3 = f.getFractionName13();
								actionName4 = f.getFractionName14();

								actionValue1 = f.getFractionValue11();
								actionValue2 = f.getFractionValue12();
								actionValue3 = f.getFractionValue13();
								actionValue4 = f.getFractionValue14();
								break;
						}
						logger.log(Level.FINE," escalateAfterDays "+escalateAfterDays);
						logger.log(Level.FINE," escalateAfterHours "+escalateAfterHours);
						logger.log(Level.FINE," escalateAfterMinutes "+escalateAfterMinutes);
						logger.log(Level.FINE," selected "+selected);
						// selected carries the chosen user ids separated by commas; each id
						// becomes one EscalateToN row below, and a blank selection leaves the list
						// empty.
						Vector notifyList = new Vector();
						if(selected!=null&&!selected.equals("")){ 
							notifyList = strUtil.makeVector(selected,",");
						}

						// A fresh EscalateToMediator row per level supplies the ESCALATETOID that
						// ties the escalation row to its notify users.
						Row   escMediatorRow = new Row("EscalateToMediator");
						slaDO.addRow(escMediatorRow);
						logger.log(Level.FINE," escMediatorRow ---> slaDO "+slaDO);

						Row slaEscRow = new Row("SLAEscalation");
						slaEscRow.set("SLAID",slaRow.get("SLAID"));
						slaEscRow.set("ESCALATETOID",escMediatorRow.get("ESCALATETOID"));
						slaEscRow.set("ESCALATION_TYPE",escalationType);
						// The switch assigns all three durations for every level from 1 to 5, so
						// these columns are written for every new escalation.
						if(escalateAfterDays!=null&&!escalateAfterDays.equals("")){
							slaEscRow.set("ESCAFTERDAYS",escalateAfterDays);
						}
						if(escalateAfterHours!=null&&!escalateAfterHours.equals("")){
							slaEscRow.set("ESCAFTERHOURS",escalateAfterHours);
						}
						if(escalateAfterMinutes!=null&&!escalateAfterMinutes.equals("")){
							slaEscRow.set("ESCAFTERMINUTES",escalateAfterMinutes);
						}
						// notify is the display text of the notify list with entries joined by "
						// and ", and it must be non-null because split is called on it. Only exact
						// quoted tokens set the flags, so the text "$Ticket Owner" and "Ann" sets
						// ESCTOTICKETOWNER, while an unquoted $Ticket Owner does not.
						String[] notifyarr = notify.split(" and ");
						if(notifyarr != null && notifyarr.length > 0){
							for (int in=0,len=notifyarr.length;in<len;in++) {
								if("\"$Ticket Owner\"".equals(notifyarr[in])){
									slaEscRow.set("ESCTOTICKETOWNER",new Boolean(true));
								}
								if("\"$Account Manager\"".equals(notifyarr[in])){
									slaEscRow.set("ESCTOACCMANAGER",Boolean.TRUE);
								}
							}
						}
						slaEscRow.set("LEVEL",new Integer(level));
						logger.log(Level.FINE," checked "+checked);
						// STATUS is set only when the level's checkbox is on; otherwise the new
						// row keeps whatever default the table gives that column.
						if(checked!=null&&checked.equals("on")){
							slaEscRow.set("STATUS",new Boolean(true));
						}

						if(notifyList.size()>0){
							for (int j = 0; j < notifyList.size(); j++) {
								logger.log(Level.FINE," USER_ID "+(String)notifyList.get(j));
								Row escalateToNRow = new Row("EscalateToN");
								escalateToNRow.set("ESCALATETOID",escMediatorRow.get("ESCALATETOID"));
								// Each selected id must parse as a Long; a non-numeric entry
								// throws, and the generic catch below rolls back and reports a
								// failure.
								escalateToNRow.set("USERID",new Long((String)notifyList.get(j)));
								slaDO.addRow(escalateToNRow);
							}//end of for j
							logger.log(Level.FINE," escalateToNRow ---> slaDO "+slaDO);
						}//end of if notifyList.size()>0

						// The escalation row is added after its notify rows, and its ESCALATIONID
						// is then copied into the SLA_WOStates row that holds up to four
						// work-order actions for this level.
						slaDO.addRow(slaEscRow);

						Row slaWOSRow = new Row("SLA_WOStates");
						slaWOSRow.set("ESCALATIONID", slaEscRow.get("ESCALATIONID"));
						
						// The four name and value pairs are applied in turn by setSlaWOSValues, so
						// if two pairs carry the same action code the later value wins; empty
						// pairs leave the row unchanged.
						slaWOSRow = setSlaWOSValues(slaWOSRow, actionName1, actionValue1);
						slaWOSRow = setSlaWOSValues(slaWOSRow, actionName2, actionValue2);
						slaWOSRow = setSlaWOSValues(slaWOSRow, actionName3, actionValue3);
						slaWOSRow = setSlaWOSValues(slaWOSRow, actionName4, actionValue4);
						slaDO.addRow(slaWOSRow);
						
						logger.log(Level.FINE," slaEscRow,slaWOSRow ---> slaDO "+slaDO);
					} //end of for i=1 i<=5
					// Everything in slaDO is added within one user transaction; both catches below
					// call ServiceDeskUtil.rollback when any step in the try fails.
					ResourcesUtil.getInstance().getUserTransaction().begin();
					DataObject newSLAObj = persistenceRemote.add(slaDO);
					ResourcesUtil.getInstance().getUserTransaction().commit();
					logger.log(Level.INFO,"new sla data object issss   "+newSLAObj);
					// The new SLAID is read back from the returned object by matching the name
					// just saved.
					Criteria crit = new Criteria(com.adventnet.ds.query.Column.getColumn("SLADefinition", "SLANAME"), slaName, QueryConstants.EQUAL);
					slaId = (Integer) newSLAObj.getValue("SLADefinition", "SLAID", crit);
					typeInfo = 2;
					// Runs after the commit so the new enabled escalations are included when the
					// schedule interval is recomputed.
					changeScheduledPeriod();
					ServiceDeskUtil.addSuccessMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
					// Clears the form so the next add starts from empty fields and zero durations.
					setFormValuesNull(f);
				}catch(DataAccessException dae){
					ServiceDeskUtil.rollback("Exception while rolling back transaction, add new SLA.");
					logger.log(Level.SEVERE," Excpetion while trying to add new SLA.",dae);
					// Error-name keys map to localized messages for this add; handleException
					// receives dae's error code together with this table.
					Hashtable<String, String> ht =  new Hashtable<String, String>();
					ht.put("ER_DUP_ENTRY",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
					ht.put("ER_NO_REFERENCED_ROW",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.noreference"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
					ht.put("ER_BAD_NULL_ERROR",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.nullvalue"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
					ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
					sdUtil.handleException(dae.getErrorCode(),request,ht);
					errorType="Exception";
					cause = dae.toString();
				}catch(Exception dae){
					ServiceDeskUtil.rollback("Exception while rolling back transaction, add new SLA.");
					String message = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title"));
					logger.log(Level.SEVERE,message,dae);
					ServiceDeskUtil.addFailureMessage(request,message,true);
					errorType="Exception";
					cause = dae.toString();
				}
			}else{
				logger.log(Level.SEVERE,"Department was not set for the user hence the SLA was not saved");
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.failure.department.empty"),false);
				errorType="Exception";
				cause = "Department was not set for the user hence the SLA was not saved";
			}
			// The list attributes are rebuilt whatever the outcome; a failure here is only logged
			// so the forward still happens.
			try{
				setForSLA(request);
			}catch(Exception e){
				logger.log(Level.SEVERE," Exception while trying to get the sla's List.",e);
			}
			request.setAttribute("errorType", errorType);
			// The log entry uses operation 1 for add, 2 for update and 3 for delete, and
			// typeOfInfo 2 for success or 1 for failure; id is included only when an SLAID was
			// obtained.
			HashMap<String,Object> errMsgMap = new HashMap<String,Object>();
			if(slaId != null){
				errMsgMap.put("id", slaId.toString());
			}
			errMsgMap.put("name",slaName);
			errMsgMap.put("module","Admin");
			errMsgMap.put("subModule","SLA");
			errMsgMap.put("probCause",cause);
			errMsgMap.put("operation",1);
			errMsgMap.put("typeOfInfo",typeInfo);
			ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
			return mapping.findForward("slaList");
		}else if("editSLA".equals(action)){
			// editSLA needs a numeric slaID parameter; a null or non-numeric value throws from the
			// Integer constructor before any handling.
			String errorType="Success";
			String slaIDstr = request.getParameter("slaID");
			Integer slaID = new Integer(slaIDstr);
			// Fills the form from the stored SLA and returns Success or Exception, which becomes
			// the errorType attribute.
			errorType=setSLADefFormValues(slaID,f, request);
			try{
				setForSLA(request);
			}catch(Exception e){
				logger.log(Level.SEVERE," Exception while trying to get the sla's List.",e);
			}
			request.setAttribute("errorType", errorType);
			return mapping.findForward("slaList");
		}else if("Save".equals(updateButton)){
			//update SLA
			String cause = "Not Defined";
			int    typeInfo = 1;
			String errorType="Success";
			// The SLA being updated comes from the form's slaID field, which setSLADefFormValues
			// filled when the SLA was opened for editing.
			Integer slaID    = new Integer(f.getSlaID());

			String slaName = f.getSlaName();
			String due_BYDays = f.getDueByDays();
			if("".equals(due_BYDays.trim())){
				due_BYDays = "0";}
			Integer dueByDays   = new Integer(due_BYDays);
			Integer dueByHours   = new Integer(f.getDueByHours());
			Integer dueByMinutes = new Integer(f.getDueByMinutes());
			String fr_DueBYDays = f.getFrDueByDays();
			if("".equals(fr_DueBYDays.trim())){
				fr_DueBYDays = "0";}
			Long frDueByDays   = new Long(fr_DueBYDays);
			Long frDueByHours   = new Long(f.getFrDueByHours());
			Long frDueByMinutes = new Long(f.getFrDueByMinutes());
			boolean isFrEnabled = false;
			if(frDueByDays>0 || frDueByHours>0 || frDueByMinutes>0){
				isFrEnabled = true;
			}
			String overrideOperatingHours = f.getOverrideOperatingHours();
			if(overrideOperatingHours!=null&&overrideOperatingHours.equals("on")){
				overrideOperatingHours = "true";
			} else{
				overrideOperatingHours = "false";
			}
			String supPlanID = f.getSupportPlanID();
			String comments   = f.getComments();
			String expiryStatus = "Enabled";

			// Only the exact string true keeps the soft-delete flag; anything else saves ISDELETED
			// as false.
			String checkIsDeleted = f.getIsDeleted();
			logger.log(Level.FINEST,"checkIsDeleted : {0}",checkIsDeleted);
			Boolean isDeleted = new Boolean(false);
			if(checkIsDeleted!=null&&checkIsDeleted.equals("true")){
				isDeleted = new Boolean(checkIsDeleted);
			}
			logger.log(Level.FINE," slaName "+slaName);
			logger.log(Level.FINE," expiryStatus "+expiryStatus);
			logger.log(Level.FINE," dueByDays "+dueByDays);
			logger.log(Level.FINE," dueByHours "+dueByHours);
			logger.log(Level.FINE," dueByMinutes "+dueByMinutes);
			logger.log(Level.FINE," overrideOperatingHours "+overrideOperatingHours);
			logger.log(Level.FINE," comments "+comments);

			try{
				// Loads the SLA with its escalations, notify users, support plan and actions.
				// Because the escalation, query, mediator and action joins are inner joins, an SLA
				// lacking any of them comes back without a SLADefinition row and takes the else
				// branch.
				SelectQueryImpl sqiSLA = createSLASelectQuery(slaID);
				DataObject slaDO = persistenceRemote.get(sqiSLA);

				if(slaDO.containsTable("SLADefinition")){
					//Update SLA Definitions
					request.setAttribute("slaName",(String)slaDO.getFirstValue("SLADefinition","SLANAME"));
					// slaRow and slaRow_old are the same row object, so isDeleted_old must be read
					// before ISDELETED is overwritten a few lines down.
					Row slaRow = slaDO.getFirstRow("SLADefinition"); 
					Row slaRow_old = slaDO.getFirstRow("SLADefinition");
					boolean isDeleted_old = (Boolean) slaRow_old.get("ISDELETED");
					slaRow.set("SLANAME",slaName);
					slaRow.set("EXPIRYSTATUS",expiryStatus);
					slaRow.set("DUEBYDAYS",dueByDays);
					slaRow.set("DUEBYHOURS",dueByHours);
					slaRow.set("DUEBYMINUTES",dueByMinutes);
					slaRow.set("FR_DUEBYDAYS",frDueByDays);
					slaRow.set("FR_DUEBYHOURS",frDueByHours);
					slaRow.set("FR_DUEBYMINUTES",frDueByMinutes);
					slaRow.set("IS_FR_ENABLED",isFrEnabled);
					slaRow.set("OVERRIDEOH",new Boolean(overrideOperatingHours));
					slaRow.set("COMMENTS",comments);
					slaRow.set("ISDELETED",isDeleted);
					// When a soft-deleted SLA is saved as not deleted, it gets getNextOrder, one
					// past the highest order among the non-deleted SLAs of all departments, so it
					// lands at the end.
					if(isDeleted_old && !isDeleted){
						slaRow.set("ORDERID",getNextOrder());
					}
					slaDO.updateRow(slaRow);
					logger.log(Level.FINE," slaDO "+slaDO);

					// The support plan link is changed only when one exists; supPlanID must then
					// be a numeric string.
					if(slaDO.containsTable("SLADef_SupportPlan")){
						//Update support Plan Definitions
						Row supPlanRow = slaDO.getFirstRow("SLADef_SupportPlan"); 
						supPlanRow.set("SUPPORTPLAN_ID",new Long(supPlanID));
						slaDO.updateRow(supPlanRow);
					}

					// The old query link is removed straight through persistenceRemote rather than
					// through slaDO, and a new query built from the current rule rows is stored
					// and linked in its place.
					if(slaDO.containsTable("SLA_SelectQuery")){
						persistenceRemote.delete(new Criteria(new Column("SLA_SelectQuery", "SLAID"),slaID,QueryConstants.EQUAL));
					}	
					SelectQueryImpl sqi = getSLASelectQuery(f);
					//Add the SelectQueryImpl object to the DataObject
					DataObject dataobject = this.persistenceRemote.constructDataObject();
					Row row = QueryUtil.addSelectQueryIntoDO(sqi, dataobject);
					this.persistenceRemote.add(dataobject);
					Long queryID = (Long) row.get("QUERYID");
					//Constructing Sla Selectquery Row
					Row slaSQRow = new Row("SLA_SelectQuery");
					slaSQRow.set("SLAID",slaRow.get("SLAID"));
					slaSQRow.set("QUERYID",queryID);
					slaDO.addRow(slaSQRow);

					String radio1 = f.getEscalateBefore1();
					String radio2 = f.getEscalateBefore2();
					String radio3 = f.getEscalateBefore3();
					String radio4 = f.getEscalateBefore4();
					String radio0 = f.getEscalateBefore0();

					// Mirrors the add loop, but each level updates its existing SLAEscalation row
					// instead of creating new rows, so ESCALATIONID and ESCALATETOID stay the
					// same.
					for(int i=1;i<=5;i++){
						Integer          escalateAfterDays    = null; 
						Integer          escalateAfterHours   = null; 
						Integer          escalateAfterMinutes = null; 
						String            selected = null; 
						String            checked = null;
						String            notify = null;
						String            escalationType = "SLA";
						int level      = i;
						String actionName1 = null;
						String actionName2 = null;
						String actionName3 = null;
						String actionName4 = null;
						String actionValue1 = null;
						String actionValue2 = null;
						String actionValue3 = null;
						String actionValue4 = null;
						
						switch(i){
							case 1:
								checked = f.getCheckbox1();
								selected = f.getSelected1();
								notify = f.getNotifyList1();
								escalateAfterDays = new Integer(f.getEscalateAfterDays1());
								escalateAfterHours = new Integer(f.getEscalateAfterHours1());
								escalateAfterMinutes = new Integer(f.getEscalateAfterMinutes1());
								if(radio1!=null&&radio1.equals("escbefore")){
									escalateAfterDays    = -escalateAfterDays; 
									escalateAfterHours   = -escalateAfterHours; 
									escalateAfterMinutes = -escalateAfterMinutes; 
								}
								escalationType = "SLA";
								actionName1 = f.getActionName11();
								actionName2 = f.getActionName12();
								actionName3 = f.getActionName13();
								actionName4 = f.getActionName14();
								actionValue1 = f.getActionValue11();
								actionValue2 = f.getActionValue12();
								actionValue3 = f.getActionValue13();
								actionValue4 = f.getActionValue14();
								break;
							case 2:
								checked = f.getCheckbox2();
								selected = f.getSelected2();
								notify = f.getNotifyList2();
								escalateAfterDays = new Integer(f.getEscalateAfterDays2());
								escalateAfterHours = new Integer(f.getEscalateAfterHours2());
								escalateAfterMinutes = new Integer(f.getEscalateAfterMinutes2());
								if(radio2!=null&&radio2.equals("escbefore")){
									escalateAfterDays    = -escalateAfterDays; 
									escalateAfterHours   = -escalateAfterHours; 
									escalateAfterMinutes = -escalateAfterMinutes; 
								}
								escalationType = "SLA";
								actionName1 = f.getActionName21();
								actionName2 = f.getActionName22();
								actionName3 = f.getActionName23();
								actionName4 = f.getActionName24();
								actionValue1 = f.getActionValue21();
								actionValue2 = f.getActionValue22();
								actionValue3 = f.getActionValue23();
								actionValue4 = f.getActionValue24();
								break;
							case 3:
								checked = f.getCheckbox3();
								selected = f.getSelected3();
								notify = f.getNotifyList3();
								escalateAfterDays = new Integer(f.getEscalateAfterDays3());
								escalateAfterHours = new Integer(f.getEscalateAfterHours3());
								escalateAfterMinutes = new Integer(f.getEscalateAfterMinutes3());
								if(radio3!=null&&radio3.equals("escbefore")){
									escalateAfterDays    = -escalateAfterDays; 
									escalateAfterHours   = -escalateAfterHours; 
									escalateAfterMinutes = -escalateAfterMinutes; 
								}
								escalationType = "SLA";
								actionName1 = f.getActionName31();
								actionName2 = f.getActionName32();
								actionName3 = f.getActionName33();
								actionName4 = f.getActionName34();
								actionValue1 = f.getActionValue31();
								actionValue2 = f.getActionValue32();
								actionValue3 = f.getActionValue33();
								actionValue4 = f.getActionValue34();
								break;
							case 4:
								checked = f.getCheckbox4();
								selected = f.getSelected4();
								notify = f.getNotifyList4();
								escalateAfterDays = new Integer(f.getEscalateAfterDays4());
								escalateAfterHours = new Integer(f.getEscalateAfterHours4());
								escalateAfterMinutes = new Integer(f.getEscalateAfterMinutes4());
								if(radio4!=null&&radio4.equals("escbefore")){
									escalateAfterDays    = -escalateAfterDays; 
									escalateAfterHours   = -escalateAfterHours; 
									escalateAfterMinutes = -escalateAfterMinutes; 
								}
								escalationType = "SLA";
								actionName1 = f.getActionName41();
								actionName2 = f.getActionName42();
								actionName3 = f.getActionName43();
								actionName4 = f.getActionName44();
								actionValue1 = f.getActionValue41();
								actionValue2 = f.getActionValue42();
								actionValue3 = f.getActionValue43();
								actionValue4 = f.getActionValue44();
								break;
							case 5:
								checked = f.getCheckbox0();
								selected = f.getSelected0();
								notify = f.getNotifyList0();
								escalateAfterDays = new Integer(f.getEscalateAfterDays0());
								escalateAfterHours = new Integer(f.getEscalateAfterHours0());
								escalateAfterMinutes = new Integer(f.getEscalateAfterMinutes0());
								if(radio0!=null&&radio0.equals("escbefore")){
									escalateAfterDays    = -escalateAfterDays; 
									escalateAfterHours   = -escalateAfterHours; 
									escalateAfterMinutes = -escalateAfterMinutes; 
								}
								escalationType = "FR_SLA";
								level = 1;
								actionName1 = f.getFractionName11().toString();
								actionName2 = f.getFractionName12();
								actionName3 = f.getFractionName13();
								actionName4 = f.getFractionName14();
								actionValue1 = f.getFractionValue11();
								actionValue2 = f.getFractionValue12();
								actionValue3 = f.getFractionValue13();
								actionValue4 = f.getFractionValue14();
								break;
						}
						logger.log(Level.FINE," selected "+selected);
						Vector notifyList = new Vector();
						if(selected!=null&&!selected.equals("")){ 
							notifyList = strUtil.makeVector(selected,",");
						}

						// The existing escalation is found by SLAID, LEVEL and ESCALATION_TYPE;
						// with the first response also stored at level 1, the type test keeps it
						// apart from SLA level 1. it.next expects the row to exist, otherwise it
						// throws and the generic catch rolls back.
						Criteria c1 = new Criteria(new Column("SLAEscalation", "SLAID"),slaID,QueryConstants.EQUAL); 
						Criteria c2 = new Criteria(new Column("SLAEscalation", "LEVEL"),new Integer(level),QueryConstants.EQUAL); 
						Criteria c3 = new Criteria(new Column("SLAEscalation", "ESCALATION_TYPE"),escalationType,QueryConstants.EQUAL); 
						c1 = c1.and(c2).and(c3);
						Iterator it = slaDO.getRows("SLAEscalation", c1);
						Row slaEscRow = (Row)it.next(); 
						Long slaEscID = (Long)slaEscRow.get("ESCALATIONID");
						logger.log(Level.FINE," slaEscRow "+slaEscRow);
						if(escalateAfterDays!=null&&!escalateAfterDays.equals("")){
							slaEscRow.set("ESCAFTERDAYS",escalateAfterDays);
						}
						if(escalateAfterHours!=null&&!escalateAfterHours.equals("")){
							slaEscRow.set("ESCAFTERHOURS",escalateAfterHours);
						}
						if(escalateAfterMinutes!=null&&!escalateAfterMinutes.equals("")){
							slaEscRow.set("ESCAFTERMINUTES",escalateAfterMinutes);
						}

						// Unlike add, quoted and unquoted tokens both set the flags, and so does a
						// notify string that starts with the token. Both flags are cleared first
						// and every token is checked.
						String[] notifyarr = notify.split(" and ");
						slaEscRow.set("ESCTOTICKETOWNER",new Boolean(false));
						slaEscRow.set("ESCTOACCMANAGER",Boolean.FALSE);
						if(notifyarr != null && notifyarr.length > 0){
							for (int in=0,len=notifyarr.length;in<len;in++) {
								if("\"$Ticket Owner\"".equals(notifyarr[in]) || "$Ticket Owner".equals(notifyarr[in]) || notify.startsWith("$Ticket Owner")){
									slaEscRow.set("ESCTOTICKETOWNER",new Boolean(true));
								}
								if("\"$Account Manager\"".equals(notifyarr[in]) || "$Account Manager".equals(notifyarr[in]) || notify.startsWith("$Account Manager")){
									slaEscRow.set("ESCTOACCMANAGER",Boolean.TRUE);
								}
							}
						}
						logger.log(Level.FINE," checked "+checked);
						// Unlike add, an unchecked box writes STATUS false so a disabled level is
						// switched off.
						if(checked!=null&&checked.equals("on")){
							slaEscRow.set("STATUS",new Boolean(true));
						}else{
							slaEscRow.set("STATUS",new Boolean(false));
						}
						slaDO.updateRow(slaEscRow);
						logger.log(Level.FINE," slaEscRow ---> slaDO "+slaDO);

						// All notify users for this escalation are removed from slaDO and then
						// re-added from the current selection, so the stored list matches the form
						// exactly.
						slaDO.deleteRows("EscalateToN", new Criteria(new Column("EscalateToN", "ESCALATETOID"),slaEscRow.get("ESCALATETOID"),QueryConstants.EQUAL));

						if(notifyList.size()>0){
							for (int j = 0; j < notifyList.size(); j++) {
								logger.log(Level.FINE," USER_ID "+(String)notifyList.get(j));
								Row escalateToNRow = new Row("EscalateToN");
								escalateToNRow.set("ESCALATETOID",slaEscRow.get("ESCALATETOID"));
								escalateToNRow.set("USERID",new Long((String)notifyList.get(j)));
								slaDO.addRow(escalateToNRow);
							}//end of for j
							logger.log(Level.FINE," escalateToNRow ---> slaDO"+slaDO);
						}//end of if notifyList.size()>0

						// The level's actions are deleted straight from the database by
						// ESCALATIONID, then one new SLA_WOStates row is built from the current
						// form pairs.
						if(slaDO.containsTable("SLA_WOStates")){
							persistenceRemote.delete(new Criteria(new Column("SLA_WOStates", "ESCALATIONID"),slaEscID,QueryConstants.EQUAL));
						}
						Row slaWOSRow = new Row("SLA_WOStates");
						slaWOSRow.set("ESCALATIONID", slaEscID);

						slaWOSRow = setSlaWOSValues(slaWOSRow, actionName1, actionValue1);
						slaWOSRow = setSlaWOSValues(slaWOSRow, actionName2, actionValue2);
						slaWOSRow = setSlaWOSValues(slaWOSRow, actionName3, actionValue3);
						slaWOSRow = setSlaWOSValues(slaWOSRow, actionName4, actionValue4);
						slaDO.addRow(slaWOSRow);
					} //end of for i=1 i<=5
					// The SLA row, support plan, query link, escalations and notify users are
					// written in one transaction; the query and action deletes above already ran
					// before it began.
					ResourcesUtil.getInstance().getUserTransaction().begin();
					persistenceRemote.update(slaDO);
					ResourcesUtil.getInstance().getUserTransaction().commit();
					typeInfo = 2;
					// Recomputed after the commit so changed durations or statuses affect the
					// schedule interval.
					changeScheduledPeriod();
					setFormValuesNull(f);
					ServiceDeskUtil.addSuccessMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
					errorType="Success";
				}else{
					// Reached when the joined query returned no SLADefinition row for this id.
					String msg = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title"));
					logger.log(Level.SEVERE,msg);
					ServiceDeskUtil.addFailureMessage(request,msg,false);
					errorType="Exception";
					cause = "Exception";
				}
			}catch(DataAccessException dae){
				ServiceDeskUtil.rollback("Exception while rolling back transaction, update SLA.");
				logger.log(Level.SEVERE," Excpetion while trying to update SLA.",dae);
				Hashtable<String, String> ht =  new Hashtable<String, String>();
				ht.put("ER_NO_DATA_EXISTS",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nodata"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
				ht.put("ER_DUP_ENTRY",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
				ht.put("ER_NO_REFERENCED_ROW",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.noreference"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
				ht.put("ER_BAD_NULL_ERROR",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nullvalue"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
				ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));

				sdUtil.handleException(dae.getErrorCode(),request,ht);
				// On failure slaID is also put on the request, which the success path does not do.
				request.setAttribute("slaID", slaID);
				errorType="Exception";
				cause = dae.toString();
			}catch(Exception dae){
				ServiceDeskUtil.rollback("Exception while rolling back transaction, update SLA.");
				String message = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title"));
				logger.log(Level.SEVERE,message,dae);
				ServiceDeskUtil.addFailureMessage(request,message,true);
				request.setAttribute("slaID", slaID);
				errorType = "Exception";
				cause = dae.toString();
			}
			try{
				setForSLA(request);
			}catch(Exception e){
				logger.log(Level.SEVERE," Exception while trying to get the sla's List.",e);
			}
			HashMap<String,Object> errMsgMap = new HashMap<String,Object>();
			if(slaID != null){
				errMsgMap.put("id", slaID.toString());
			}
			errMsgMap.put("name",slaName);
			errMsgMap.put("module","Admin");
			errMsgMap.put("subModule","SLA");
			errMsgMap.put("probCause",cause);
			errMsgMap.put("operation",2);
			errMsgMap.put("typeOfInfo",typeInfo);
			ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
			request.setAttribute("errorType", errorType);
			return mapping.findForward("slaList");
		}else if("deleteSLA".equals(action)){
			//delete SLA
			int typeInfo = 1;
			String cause = "Not Defined";
			logger.log(Level.FINE," Delete SLA");
			String errorType="Success";
			String slaIDstr = request.getParameter("slaID");
			Integer slaID   = new Integer(slaIDstr);
			
			String slaName = null; 
			try{
				// The SLA is read before deleting so its name is still available for the log entry
				// once the rows are gone.
				SelectQueryImpl sqiSLA = createSLASelectQuery(slaID);
				Criteria delCrit = new Criteria(com.adventnet.ds.query.Column.getColumn("SLADefinition", "SLAID"), slaID, QueryConstants.EQUAL);
				DataObject slaDO = persistenceRemote.get(sqiSLA);
				ResourcesUtil.getInstance().getUserTransaction().begin();
				// Deletes by SLADefinition.SLAID; if other rows still reference the SLA, the
				// persistence layer raises an error whose name is checked in the catch.
				persistenceRemote.delete(delCrit);
				ResourcesUtil.getInstance().getUserTransaction().commit();
				slaName = (String) slaDO.getValue("SLADefinition", "SLANAME", delCrit);
				typeInfo = 2;
				ServiceDeskUtil.addSuccessMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
			}catch(DataAccessException dae){
				ServiceDeskUtil.rollback("Exception while rolling back transaction, delete SLA.");
				// ER_ROW_IS_REFERENCED switches to a soft delete that sets ISDELETED true and
				// reports a warning instead of a failure; any other error code goes to
				// handleException.
				String errorStr = ServiceDeskUtil.getInstance().getAdventNetErrorString(dae.getErrorCode());
				if(errorStr != null && errorStr.equals("ER_ROW_IS_REFERENCED")){
					//SLA still in use, mark it as deleted instead
					try{
						SelectQueryImpl sqiSLA = createSLASelectQuery(slaID);
						DataObject     slaDO = persistenceRemote.get(sqiSLA);
						logger.log(Level.FINE,"The sla details : {0}",slaDO);
						if(slaDO.containsTable("SLADefinition")){
							Row row = slaDO.getFirstRow("SLADefinition");
							row.set("ISDELETED",new Boolean(true)); 
							slaDO.updateRow(row);
							// This update runs without a user transaction; an exception from it is
							// reported as a delete failure with its text as the cause.
							ResourcesUtil.getInstance().getPersistenceRemote().update(slaDO);
						}
						ServiceDeskUtil.addWarningMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.warning"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
						errorType="Warning";
					}catch(Exception e){
						logger.log(Level.INFO,"Exception occurred while deleting sla.",e);
						ServiceDeskUtil.addFailureMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")),true);
						errorType="Exception";
						cause = e.toString();
					}
				}else{
					logger.log(Level.SEVERE," Excpetion while trying to delete SLA.",dae);
					Hashtable<String, String> ht =  new Hashtable<String, String>();
					ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
					sdUtil.handleException(dae.getErrorCode(),request,ht);
					errorType="Exception";
					cause = dae.toString();
				}
			}catch(Exception dae){
				ServiceDeskUtil.rollback("Exception while rolling back transaction, delete SLA.");
				String message = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title"));
				logger.log(Level.SEVERE,message,dae);
				ServiceDeskUtil.addFailureMessage(request,message,true);
				errorType = "Exception";
				cause = dae.toString();
			}
			// Runs after every delete outcome: the remaining non-deleted SLAs are renumbered and
			// the schedule recomputed, even when nothing was deleted.
			reOrderSLAOnDelete();
			changeScheduledPeriod();
			try{
				setForSLA(request);
			}catch(Exception e){
				logger.log(Level.SEVERE," Exception while trying to get the sla's List.",e);
			}
			HashMap<String,Object> errMsgMap = new HashMap<String,Object>();
			if(slaID != null){
				errMsgMap.put("id", slaID.toString());
			}
			errMsgMap.put("name",slaName);
			errMsgMap.put("module","Admin");
			errMsgMap.put("subModule","SLA");
			errMsgMap.put("probCause",cause);
			errMsgMap.put("operation",3);
			errMsgMap.put("typeOfInfo",typeInfo);
			ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
			request.setAttribute("errorType", errorType);
			return mapping.findForward("slaList");
		}else if("organizeSLA".equals(action)){
			// Puts the department's non-deleted SLAs into slaArrayList for the ordering view
			// before the list attributes are refilled.
			getSLAOrderedView(request);
			try{
				setForSLA(request);
			}catch(Exception e){
				logger.log(Level.SEVERE," Exception while trying to get the sla's List.",e);
			}
			return mapping.findForward("slaList");
		}else if("saveOrder".equals(action)){
			String errLogMsg = "Error while reordering SLA";
			int typeInfo = 1;
			// colList holds SLA ids separated by commas in the wanted order, and position i gets
			// ORDERID i+1. For example 7,3,5 gives SLA 7 order 1, SLA 3 order 2 and SLA 5 order 3;
			// SLAs of the department not in the list keep their old ORDERID.
			String colList = request.getParameter("colList");
			Vector colVector = strUtil.makeVector(colList,",");
			try{
				Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
				// The null id leaves the helper unfiltered, and the department criterion set here
				// takes its place.
				SelectQueryImpl sqiSLA = createSLASelectQuery(null);
				sqiSLA.setCriteria(new Criteria(new Column("SLADefinition", "DEPARTMENTID"),departmentID,QueryConstants.EQUAL));
				DataObject     slaDO = persistenceRemote.get(sqiSLA);
				logger.log(Level.FINE," slaDO "+slaDO);
				// Each listed id scans all rows, so the work grows with list length times SLA
				// count; an id that matches no row changes nothing.
				for (int i = 0; i < colVector.size(); i++) {
					Iterator it1 = slaDO.getRows("SLADefinition");
					while(it1.hasNext()){
						Row row = (Row)it1.next();
						String slaID = ((Integer)row.get("SLAID")).toString();
						if(slaID.equals((String)colVector.get(i))){
							logger.log(Level.FINE," slaID "+slaID);
							logger.log(Level.FINE," existing order "+((Integer)row.get("ORDERID")).toString());
							logger.log(Level.FINE," order "+new Integer(i+1));
							row.set("ORDERID",new Integer(i+1));
							slaDO.updateRow(row);
						}
					}
				}
				logger.log(Level.FINE," slaDO "+slaDO);
				ResourcesUtil.getInstance().getUserTransaction().begin();
				persistenceRemote.update(slaDO);
				ResourcesUtil.getInstance().getUserTransaction().commit();
				errLogMsg = "SLA reordered successfully";
				typeInfo = 2;
				ServiceDeskUtil.addSuccessMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.organize.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
				request.setAttribute("aftersave", "true");
			}catch(Exception e){
				ServiceDeskUtil.rollback("Exception while rolling back transaction, SLA hierarchy update.");
				ServiceDeskUtil.addFailureMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.organize.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")),true);
				logger.log(Level.SEVERE,"Exception while trying to update the sla's order.",e);
			}
			try{
				setForSLA(request);
			}catch(Exception e){
				logger.log(Level.SEVERE," Exception while trying to get the sla's List.",e);
			}
			// Reordering is logged through populateSystemLog with typeInfo 2 for success and 1 for
			// failure, not through createMsgNPopulateErrorLog.
			sdUtil.populateSystemLog("Admin","SLA",errLogMsg,"Not Defined",typeInfo,2);
			return mapping.findForward("slaList");
		}else if("changeSlaEscStatus".equals(action)){
			String errLogMsg = "Error while enabling SLA escalation status";
			int    typeInfo = 2;
			// slaEsc is URL-decoded as UTF-8 and compared against the localized enable and disable
			// labels from the request's resource bundle, so it must match that text exactly.
			String slaEsc = request.getParameter("slaEsc");
			slaEsc = (slaEsc != null) ? URLDecoder.decode(slaEsc, "UTF-8") : null;
			String value  = null;
			if(slaEsc != null){
				try{
					Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
					Criteria cri = new Criteria(new Column("DefaultConfigValue", "DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
					DataObject dcvDO=DBUtilities.getInstance().getRows("DefaultConfigValue",cri);
					// An existing configuration row for the department is updated; otherwise a new
					// one carrying DEPARTMENTID is added. If slaEsc matches neither label,
					// ENABLESLAESC is left as it was but the row is still written and value stays
					// null.
					if(dcvDO.containsTable("DefaultConfigValue")){
						Row row=dcvDO.getFirstRow("DefaultConfigValue");
						if(slaEsc.equals(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.escalation.enable"))){ 
							row.set("ENABLESLAESC",new Boolean(true));
							value="ENABLED";
						}else if(slaEsc.equals(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.escalation.disable"))){
							errLogMsg = "Error while disabling SLA escalation status";
							row.set("ENABLESLAESC",new Boolean(false));
							value="DISABLED";
						}
						dcvDO.updateRow(row);
						ResourcesUtil.getInstance().getPersistenceRemote().update(dcvDO);
					}else{
						Row row=new Row("DefaultConfigValue");
						if(slaEsc.equals(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.escalation.enable"))){ 
							errLogMsg = "Error while enabling SLA escalation status";
							row.set("ENABLESLAESC",new Boolean(true));
							value="ENABLED";
						}else if(slaEsc.equals(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.escalation.disable"))){
							errLogMsg = "Error while disabling SLA escalation status";
							row.set("ENABLESLAESC",new Boolean(false));
							value="DISABLED";
						}
						row.set("DEPARTMENTID",departmentID);
						dcvDO.addRow(row);
						ResourcesUtil.getInstance().getPersistenceRemote().add(dcvDO);
					}	
				}catch(Exception e){
					logger.log(Level.SEVERE,"Exception while trying to Enabling/Disabling SLA Escalations.",e);
					ServiceDeskUtil.addFailureMessage(request,"Error occured while trying to Enabling/Disabling SLA Escalations.",true);
					value = null;
				}
			}
			// value decides the log text; null, from a failure or an unmatched label, keeps the
			// error text and lowers typeInfo to 1.
			if("DISABLED".equals(value)){
				errLogMsg = "SLA escalation disabled successfully";
			}else if("ENABLED".equals(value)){
				errLogMsg = "SLA escalation enabled successfully";
			}else{
				typeInfo = 1;
			}
			sdUtil.populateSystemLog("Admin","SLA",errLogMsg,"Not Defined",typeInfo,2);
			// prepare output and send back
			response.setCharacterEncoding("UTF-8");
			response.setContentType("text/plain");
			PrintWriter out = response.getWriter();
			out.print(value);
			out.close();
			return mapping.findForward(null);
		}else{
			// Any other request, including one with no action and no button, just shows the list.
			try{
				setForSLA(request);
			}catch(Exception e){
				logger.log(Level.SEVERE," Exception while trying to get the sla's List.",e);
			}
			return mapping.findForward("slaList");
		}
		
	}



	//Method for list view
	private void   setForSLA(HttpServletRequest request) throws Exception{

		// Sets the attributes the SLA list page reads: the table model with its view range, view
		// options, the department's escalation switch, its support plans and the hour and minute
		// choice lists. Calls before the first try block are unguarded and their exceptions reach
		// the caller, while the later lookups are caught so one failure does not stop the rest.
		Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		CVTableModelImpl model = (CVTableModelImpl) AdminSelectQueryUtil.getInstance().setCVTableModelToAdmin("sla", departmentID);
		if (model != null) {
			request.setAttribute("slaModel", model);
			AdminUtil.setListViewRange(request, model);
		}
		AdminUtil.setViewOptionsList(request);

		try{
			Criteria criteria = new Criteria(new Column("DefaultConfigValue", "DEPARTMENTID"),departmentID,QueryConstants.EQUAL); 
			DataObject dcvDO = ResourcesUtil.getInstance().getPersistenceRemote().get("DefaultConfigValue",criteria);
			// slaEsc is set only when the department has a DefaultConfigValue row; without one the
			// attribute is absent until changeSlaEscStatus creates the row.
			if(dcvDO.containsTable("DefaultConfigValue")){
				Row row = dcvDO.getFirstRow("DefaultConfigValue");  
				boolean enableSLAEsc = ((Boolean)row.get("ENABLESLAESC")).booleanValue();
				if(enableSLAEsc){
					request.setAttribute("slaEsc", "ENABLED");
				}else{
					request.setAttribute("slaEsc", "DISABLED");
				}
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception while trying to get values from Default Configuration table", e);
			ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.enablesla.error"),true);
		}


		try{
			// The department's support plans, built from SUPPORTPLAN_ID and SUPPORTPLANNAME, go
			// into supportPlanArrayList; a DataAccessException is reported through AdminUtil with
			// the account type message.
			DataObject supportPlanDO=ResourcesUtil.getInstance().getSupportPlanDefinitionDO(departmentID);
			Criteria crit = new Criteria(new Column("SupportPlanDefinition", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);   
			Hashtable supportPlan =  DBUtilities.getInstance().getKeyValueListAsHashtable("SupportPlanDefinition",null,crit,"SUPPORTPLAN_ID","SUPPORTPLANNAME",supportPlanDO);	   
			logger.log(Level.INFO,"Printing SupportPlan :: "+supportPlan);
			ServiceDeskUtil.getAsArrayList(supportPlan,request,"supportPlanArrayList");
		}catch(DataAccessException dae){
			Hashtable ht = new Hashtable();
			ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.accounttype.error"));
			AdminUtil.handleException( (int)dae.getErrorCode(),request,ht);
			logger.log(Level.SEVERE,"Exception while fetching customer type :"+dae);
		}

		// Options 0 to 23 and 0 to 59 for the hour and minute choices.
		getAsArrayList(24,request,"hoursList");
		getAsArrayList(60,request,"minutesList");

	}//end of setForSLA

	/**
	 * Builds count CommonListForm entries whose name and id are both the index as text, for
	 * example count 3 gives 0, 1 and 2; count 0 sets no attribute.
	 */
	private void getAsArrayList(int count,HttpServletRequest request,String arrayName){
		ArrayList arrayList = new ArrayList();
		for(int i=0;i<count;i++){
			String value = new Integer(i).toString();
			CommonListForm f = new CommonListForm();
			f.setName(value);
			f.setId(value);
			arrayList.add(f);
		}
		logger.log(Level.FINE," arrayList "+arrayList);
		if(arrayList.size()>0){
			request.setAttribute(arrayName,arrayList);
		}
	}

	/**
	 * Counts the department's SLAs and returns that count plus one, for example 3 SLAs give 4 and
	 * none give 1. The query has no ISDELETED filter, so soft-deleted SLAs count too, and only
	 * SLAs that satisfy the inner joins of createSLASelectQuery are seen.
	 */
	private Integer getOrderID(Long departmentID)throws Exception{
		Vector orderVec = new Vector();
		SelectQueryImpl sqiSLA = createSLASelectQuery(null);
		SortColumn sc = new SortColumn(new Column("SLADefinition", "ORDERID"),true);	
		sqiSLA.addSortColumn(sc);	
		sqiSLA.setCriteria(new Criteria(new Column("SLADefinition", "DEPARTMENTID"),departmentID,QueryConstants.EQUAL));
		DataObject     slaDO = persistenceRemote.get(sqiSLA);
		logger.log(Level.FINE," slaDO "+slaDO);
		if(slaDO.containsTable("SLADefinition")){
			Iterator it1 = slaDO.getRows("SLADefinition");
			while(it1.hasNext()){
				Row row = (Row)it1.next();
				orderVec.add((Integer)row.get("ORDERID"));
			}
		}
		logger.log(Level.FINE," orderVec "+orderVec);
		int size = orderVec.size();
		Integer order = null;
		if(size>0){
			order = new Integer(size+1);
		}else{
			order = new Integer(1);
		}
		logger.log(Level.FINE," order "+order);
		return order;
	}

	/**
	 * Builds the query that loads SLADefinition with its escalations and related rows.
	 * SLAEscalation, SLA_SelectQuery, EscalateToMediator and SLA_WOStates are inner joins, so an
	 * SLA lacking any of them is not returned; EscalateToN and SLADef_SupportPlan are left joins
	 * and may be absent. A null slaID gives an unfiltered query that callers narrow with their own
	 * setCriteria.
	 */
	private SelectQueryImpl createSLASelectQuery(Integer slaID){
		
		//Construct the SelectQuery for retrieving the records
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("SLADefinition"));

		Criteria criteria = new Criteria(new Column("SLADefinition", "SLAID"),slaID,QueryConstants.EQUAL);

		//Join

		String[] joinCol11 = { "SLAID" };
		String[] joinCol12 = { "SLAID" };
		Join join1 = new Join("SLADefinition", "SLAEscalation", joinCol11,
				joinCol12, Join.INNER_JOIN);
		sqi.addJoin(join1);

		String[] joinCol41 = { "SLAID" };
		String[] joinCol42 = { "SLAID" };
		Join join4 = new Join("SLADefinition", "SLA_SelectQuery", joinCol41,
				joinCol42, Join.INNER_JOIN);
		sqi.addJoin(join4);


		String[] joinCol51 = { "ESCALATETOID" };
		String[] joinCol52 = { "ESCALATETOID" };
		Join join5 = new Join("SLAEscalation", "EscalateToMediator", joinCol51,
				joinCol52, Join.INNER_JOIN);
		sqi.addJoin(join5);

		String[] joinCol61 = { "ESCALATETOID" };
		String[] joinCol62 = { "ESCALATETOID" };
		Join join6 = new Join("EscalateToMediator", "EscalateToN", joinCol61,
				joinCol62, Join.LEFT_JOIN);
		sqi.addJoin(join6);


		String[] joinCol71 = { "SLAID" };
		String[] joinCol72 = { "SLAID" };
		Join join7 = new Join("SLADefinition", "SLADef_SupportPlan", joinCol71,
				joinCol72, Join.LEFT_JOIN);
		sqi.addJoin(join7);

		String[] joinCol81 = { "ESCALATIONID" };
		String[] joinCol82 = { "ESCALATIONID" };
		Join join8 = new Join("SLAEscalation", "SLA_WOStates", joinCol81,
				joinCol82, Join.INNER_JOIN);
		sqi.addJoin(join8);

		//Columns to be fetched from database

		sqi.addSelectColumn(new Column("SLADefinition", "*"));
		sqi.addSelectColumn(new Column("SLADef_SupportPlan", "*"));

		sqi.addSelectColumn(new Column("SLAEscalation", "*"));

		sqi.addSelectColumn(new Column("SLA_SelectQuery", "*"));
		sqi.addSelectColumn(new Column("EscalateToMediator", "*"));
		sqi.addSelectColumn(new Column("EscalateToN", "*"));
		sqi.addSelectColumn(new Column("SLA_WOStates", "*"));
		// The id criterion is applied only for a non-null slaID; criteria was just constructed, so
		// the second test always passes.
		if( (slaID !=null) && (criteria!=null)){
			sqi.setCriteria(criteria);
		}
		return sqi;
	}	

	/**
	 * Folds the twenty rule rows, in order, into one criteria: values inside a row are ORed by
	 * getRuleCriteria, and rows are joined with AND when andor is and, otherwise with OR. For
	 * example rows 4,1,2 and 5,3 with and give (PRIORITYID 1 OR PRIORITYID 2) AND CATEGORYID 3.
	 * Blank rows add nothing, and with no rows at all the criteria stays null.
	 */
	private SelectQueryImpl getSLASelectQuery(SLADefForm f)throws Exception{

		Criteria queryCriteria=null;
		String comp = f.getAndor(); 
		boolean isAnd = false;
		if((comp!=null&&comp.equals("and"))){
			isAnd = true;
		}
		String val1  = f.getRowVal1();
		String val2  = f.getRowVal2();
		String val3  = f.getRowVal3();
		String val4  = f.getRowVal4();
		String val5  = f.getRowVal5();
		String val6  = f.getRowVal6();
		String val7  = f.getRowVal7();
		String val8  = f.getRowVal8();
		String val9  = f.getRowVal9();
		String val10 = f.getRowVal10();
		String val11 = f.getRowVal11();
		String val12 = f.getRowVal12();
		String val13 = f.getRowVal13();
		String val14 = f.getRowVal14();
		String val15 = f.getRowVal15();
		String val16 = f.getRowVal16();
		String val17 = f.getRowVal17();
		String val18 = f.getRowVal18();
		String val19 = f.getRowVal19();
		String val20 = f.getRowVal20();

		queryCriteria = getRuleCriteria(val1,queryCriteria,isAnd);
		queryCriteria = getRuleCriteria(val2,queryCriteria,isAnd);
		queryCriteria = getRuleCriteria(val3,queryCriteria,isAnd);
		queryCriteria = getRuleCriteria(val4,queryCriteria,isAnd);
		queryCriteria = getRuleCriteria(val5,queryCriteria,isAnd);
		queryCriteria = getRuleCriteria(val6,queryCriteria,isAnd);
		queryCriteria = getRuleCriteria(val7,queryCriteria,isAnd);
		queryCriteria = getRuleCriteria(val8,queryCriteria,isAnd);
		queryCriteria = getRuleCriteria(val9,queryCriteria,isAnd);
		queryCriteria = getRuleCriteria(val10,queryCriteria,isAnd);
		queryCriteria = getRuleCriteria(val11,queryCriteria,isAnd);
		queryCriteria = getRuleCriteria(val12,queryCriteria,isAnd);
		queryCriteria = getRuleCriteria(val13,queryCriteria,isAnd);
		queryCriteria = getRuleCriteria(val14,queryCriteria,isAnd);
		queryCriteria = getRuleCriteria(val15,queryCriteria,isAnd);
		queryCriteria = getRuleCriteria(val16,queryCriteria,isAnd);
		queryCriteria = getRuleCriteria(val17,queryCriteria,isAnd);
		queryCriteria = getRuleCriteria(val18,queryCriteria,isAnd);
		queryCriteria = getRuleCriteria(val19,queryCriteria,isAnd);
		queryCriteria = getRuleCriteria(val20,queryCriteria,isAnd);

		logger.log(Level.FINE," queryCriteria {0}",queryCriteria);

		// createSelectQuery supplies the joins every rule column needs; the criteria is set after
		// the first SQL print, so that print shows the query without conditions.
		SelectQueryImpl sqi = createSelectQuery(); 
		System.out.println("QRY XXX = "+ RelationalAPI.getInstance().getSelectSQL(sqi));
		sqi.setCriteria(queryCriteria);
		logger.log(Level.FINE,"constructed query = {0}",RelationalAPI.getInstance().getSelectSQL(sqi));
		return sqi;

	}

	//Builds the criteria for one row value "type,value1,value2,..." and combines it with the given criteria
	private Criteria getRuleCriteria(String str,Criteria criteria,boolean isAnd)throws Exception{

		// A row value is a type token followed by values. vecLen is taken before the type token is
		// removed, so the loop below runs over vecLen minus one values. A row with a single token
		// sets neither prop nor isUDF and adds nothing.
		logger.log(Level.FINE," inside getRuleCriteria ");
		logger.log(Level.FINE," str {0}",str);
		logger.log(Level.FINE," criteria {0}",criteria);
		logger.log(Level.FINE," isAnd {0}",isAnd);
		Vector vec = new Vector();
		int prop = -1;
		Criteria locCriteria = null;
		Column column = null;

		// The literal string null is treated like an empty row.
		if(str != null && !str.equals("") && !str.equals("null")){
			boolean isUDF = false;
			logger.log(Level.FINE," inside if ");
			vec = strUtil.makeVector(str,",");

			String critType = "";
			int  vecLen = vec.size();
			boolean isMultiLineUdf = false;
			logger.log(Level.INFO," vec {0}",vec);
			if(vecLen > 1){
				critType = (String)vec.get(0);
				critType = critType.toLowerCase();
				// Types containing udf_ address WorkOrder_Fields directly. A trailing _multi (6
				// characters) or _pick (5 characters) is cut off, for example udf_char1_multi
				// becomes udf_char1 and later column UDF_CHAR1; any other type must be a number or
				// the Integer constructor throws.
				if(critType.contains("udf_")){
					isUDF = true;
					if(critType.contains("_multi")){
						isMultiLineUdf = true;
						critType = critType.substring(0,critType.length()-6);
					}
					else if(critType.contains("_pick")){
						critType = critType.substring(0,critType.length()-5);
					}
					
				}
				else{
					prop = new Integer(critType);
				}
				vec.remove(0);
			}
			logger.log(Level.INFO,"prop = " + prop);
			logger.log(Level.INFO,"prop = " + vecLen);
			// prop must be positive or the type a UDF, and only types 1 to 11 map to a column; any
			// other number leaves column null and the row is ignored.
			if( (prop > 0 ||isUDF) && vecLen > 0){
				boolean isLong = true ;
				if(isUDF){
					// A UDF compares as Long only when its type contains long; other UDFs compare
					// as strings.
					isLong = critType.contains("long");
					column = new Column("WorkOrder_Fields", critType.toUpperCase());
				}
				else{
					// Types 1 to 3 compare as Long and 4 to 11 as Integer. The codes match those
					// setSLADefFormValues writes back: 1 requester, 2 department, 3 workstation, 4
					// priority, 5 category, 6 level, 7 support plan, 8 account, 9 product, 10
					// subcategory and 11 item.
					switch(prop){
						case 1:	
							column = new Column("WorkOrder", "REQUESTERID");
							break;
						case 2:	
							column = new Column("WorkOrder", "DEPTID");
							break;
						case 3:	
							column = new Column("WorkOrder", "WORKSTATIONID");
							break;
						case 4:	
							column = new Column("WorkOrderStates", "PRIORITYID");
							isLong = false ;
							break;
						case 5:	
							column = new Column("WorkOrderStates", "CATEGORYID");
							isLong = false ;
							break;
						case 6:	
							column = new Column("WorkOrderStates", "LEVELID");
							isLong = false ;
							break;
						case 7:
							column = new Column("Customer", "CUSTOMERTYPE_ID");
							isLong = false ;
							break;
						case 8:
							column = new Column("WorkOrder_Account", "ACCOUNTID");
							isLong = false ;
							break;
						case 9:
							column = new Column("WorkOrder_Product", "PRODUCT_ID");
							isLong = false ;
							break;
						case 10:	
							column = new Column("WorkOrderStates", "SUBCATEGORYID");
							isLong = false ;
							break;
						case 11:	
							column = new Column("WorkOrderStates", "ITEMID");
							isLong = false ;
							break;
					}
				}
				logger.log(Level.FINE," isLong {0}",isLong);
				logger.log(Level.FINE," prop {0}",prop);
				logger.log(Level.FINE," column {0}",column);
				logger.log(Level.FINE," vec {0}",vec);
				if(column != null){
					// Values within one row are ORed, so row 4,1,2 gives PRIORITYID = 1 OR
					// PRIORITYID = 2. Each value must parse for its type, so a non-numeric value
					// in a numeric row throws to the caller.
					for (int i = 0; i < vecLen - 1; i++) {
						String critVal = (String)vec.get(i);
						Criteria c;
						if(isLong){
							c = new Criteria(column, new Long(critVal), QueryConstants.EQUAL);
						}
						else if(isUDF){ 
							if(isMultiLineUdf){
								// Multi-line UDF values are wrapped in asterisks for a LIKE match;
								// setSLADefFormValues strips the first and last character to show
								// them again.
								c = new Criteria(column, ("*"+critVal+"*"), QueryConstants.LIKE,false);
							}else{
								c = new Criteria(column, critVal, QueryConstants.EQUAL);
							}
						}
						else{
							c = new Criteria(column, new Integer(critVal), QueryConstants.EQUAL);
						}
						if (locCriteria == null) {
							locCriteria = c;
						} else {
							locCriteria = locCriteria.or(c);
					 	}
						logger.log(Level.INFO," c {0}",c);
						logger.log(Level.INFO," locCriteria {0}",locCriteria);
					}//end of for
				}
			}
			// The row's combined criteria joins the accumulated one with AND or OR; the first
			// non-empty row simply becomes it.
			if(locCriteria != null){
				if(criteria != null){
					if(isAnd){
						criteria = criteria.and(locCriteria);
					}else{
						criteria = criteria.or(locCriteria);
					}
				}else{
					criteria = locCriteria;
				}
			}
		}
		logger.log(Level.INFO," criteria {0}",criteria);
		return criteria;
	}//end of getRuleCriteria

	/**
	 * Builds the WorkOrder query the rule criteria run against, joining every table a rule column
	 * can name: SDUser to Customer_Requester to Customer for the support plan type,
	 * WorkOrder_Account, WorkOrder_Product, WorkOrderStates and WorkOrder_Fields. A new rule type
	 * whose column lives in another table needs its join added here.
	 */
	private SelectQueryImpl createSelectQuery() throws Exception {
		SelectQueryImpl sqi = null;

		//Construct the SelectQuery for retrieving the records
		sqi = new SelectQueryImpl(new Table("WorkOrder"));
		String[] baseTableColumns1     = { "REQUESTERID" };
		String[] referencedTableColumns1 = {"USERID"};
		Join j1 = new Join("WorkOrder","SDUser",baseTableColumns1,referencedTableColumns1,Join.LEFT_JOIN);
		sqi.addJoin(j1);

		String[] baseTableColumns1_p    = { "WORKORDERID" };
		String[] referencedTableColumns1_p = {"WORKORDERID"};
		Join j1_p = new Join("WorkOrder","WorkOrder_Product",baseTableColumns1_p,referencedTableColumns1_p,Join.LEFT_JOIN);
		sqi.addJoin(j1_p);
		// Reuses the WORKORDERID column arrays of the product join for the account join.
		sqi.addJoin(new Join("WorkOrder","WorkOrder_Account",baseTableColumns1_p,referencedTableColumns1_p,Join.LEFT_JOIN));

		String[] baseTableColumns2 =      {"USERID"};
		String[] referencedTableColumns2 = {"REQUESTER_ID"};
		Join j2 = new Join("SDUser","Customer_Requester",baseTableColumns2,referencedTableColumns2,Join.LEFT_JOIN);
		sqi.addJoin(j2);

		String[] baseTableColumns3 =  {"CUSTOMER_ID"};
		String[] referencedTableColumns3 = {"CUSTOMER_ID"};
		Join j3 = new Join("Customer_Requester","Customer",baseTableColumns3,referencedTableColumns3,Join.INNER_JOIN);
		sqi.addJoin(j3);

		String[] baseTableColumns4 =  {"CUSTOMER_ID"};
		String[] referencedTableColumns4 = {"ORG_ID"};
		Join j4 = new Join("Customer","AaaOrganization",baseTableColumns4,referencedTableColumns4,Join.INNER_JOIN);
		sqi.addJoin(j4);

		String[] joinCol11 = { "WORKORDERID" };
		String[] joinCol12 = { "WORKORDERID" };
		Join join1 = new Join("WorkOrder", "WorkOrderStates", joinCol11,
				joinCol12, Join.INNER_JOIN);
		sqi.addJoin(join1);

		String[] joinCol21 = { "SLAID" };
		String[] joinCol22 = { "SLAID" };
		Join join2 = new Join("WorkOrder", "SLADefinition", joinCol21,
				joinCol22, Join.LEFT_JOIN);
		// SLADefinition is left-joined on the work order's SLAID, while the escalation, query and
		// mediator tables after it are inner joins.
		sqi.addJoin(join2);

		String[] joinCol31 = { "SLAID" };
		String[] joinCol32 = { "SLAID" };
		Join join3 = new Join("SLADefinition","SLAEscalation", joinCol31,
				joinCol32, Join.INNER_JOIN);
		sqi.addJoin(join3);


		String[] joinCol41 = { "SLAID" };
		String[] joinCol42 = { "SLAID" };
		Join join4 = new Join("SLADefinition", "SLA_SelectQuery", joinCol41,
				joinCol42, Join.INNER_JOIN);
		sqi.addJoin(join4);


		String[] joinCol51 = { "ESCALATETOID" };
		String[] joinCol52 = { "ESCALATETOID" };
		Join join5 = new Join("SLAEscalation", "EscalateToMediator", joinCol51,
				joinCol52, Join.INNER_JOIN);
		sqi.addJoin(join5);

		String[] joinCol61 = { "ESCALATETOID" };
		String[] joinCol62 = { "ESCALATETOID" };
		Join join6 = new Join("EscalateToMediator", "EscalateToN", joinCol61,
				joinCol62, Join.LEFT_JOIN);
		sqi.addJoin(join6);

		Join join = new Join("WorkOrder", "WorkOrder_Fields",
                new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
        sqi.addJoin(join);
		//Columns to be fetched from database

		sqi.addSelectColumn(new Column("WorkOrder", "*"));
		sqi.addSelectColumn(new Column("WorkOrderStates", "*"));
		sqi.addSelectColumn(new Column("SLADefinition", "*"));
		sqi.addSelectColumn(new Column("SLAEscalation", "*"));
		sqi.addSelectColumn(new Column("SLA_SelectQuery", "*"));
		sqi.addSelectColumn(new Column("EscalateToMediator", "*"));
		sqi.addSelectColumn(new Column("EscalateToN", "*"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder_Fields", "*"));
		return sqi;

	}	

	//reOrder SLA
	private void reOrderSLAOnDelete(){
		// Renumbers all non-deleted SLAs 1 to n in their current ORDERID order, within each
		// department. Example: orders 1, 2, 4 become 1, 2, 3. Errors are logged and not rethrown.
		try{
			SelectQueryImpl sqiSLA = createSLASelectQuery(null);
			sqiSLA.setCriteria(new Criteria(new Column("SLADefinition", "ISDELETED"),new Boolean(false),QueryConstants.EQUAL));
			// Sorting by DEPARTMENTID first keeps each department's rows together, which the
			// counter reset below relies on; ORDERID then keeps their existing sequence.
			sqiSLA.addSortColumn(new SortColumn(new Column("SLADefinition", "DEPARTMENTID"),true));
			SortColumn sc = new SortColumn(new Column("SLADefinition", "ORDERID"),true);	
			sqiSLA.addSortColumn(sc);	
			DataObject slaDO = persistenceRemote.get(sqiSLA);
			logger.log(Level.FINE," slaDO "+slaDO);
			Iterator it1 = slaDO.getRows("SLADefinition");
			int i = 1;
			Object prevDept = null;
			while(it1.hasNext()){
				Row row = (Row)it1.next();
				Object dept = row.get("DEPARTMENTID");
				// The counter restarts at 1 whenever DEPARTMENTID differs from the previous row,
				// with two nulls counted as equal; for example departments A, A, B get orders 1,
				// 2, 1.
				if(i > 1 && !(dept == null ? prevDept == null : dept.equals(prevDept))){
					i = 1;
				}
				prevDept = dept;
				String slaID = ((Integer)row.get("SLAID")).toString();
				logger.log(Level.FINE," order "+new Integer(i));
				row.set("ORDERID",new Integer(i));
				slaDO.updateRow(row);
				i++;
			}
			logger.log(Level.FINE," slaDO "+slaDO);
			// The renumbered rows are saved without a user transaction of their own.
			persistenceRemote.update(slaDO);
		}catch(Exception e){
			ServiceDeskUtil.rollback("Exception while rolling back transaction, SLA hierarchy update.");
			logger.log(Level.SEVERE,"Exception while trying to update the sla's order.",e);
		}
	}

	/**
	 * Loads one SLA and fills the form and request for the edit page, returning Success or
	 * Exception. The stored criteria is walked into the instance vectors, each non-empty vector
	 * becomes the next rule row, and then the due-by times, the first response escalation and the
	 * four SLA escalations with their actions are copied into numbered form fields. Any exception,
	 * including an escalation without an action row, is caught and reported as Exception with a
	 * failure message.
	 */
	private String setSLADefFormValues(Integer slaID,SLADefForm f, HttpServletRequest request) throws Exception{
		request.setAttribute("slaID",slaID);
		System.out.println("slaid in setting "+slaID);
		logger.log(Level.FINE," Inside setSLADefFormValues ");
		// Reset here because getCriteriaContents only appends to these fields and only sets
		// logicalOper to true.
		userVec = new Vector();
		deptVec = new Vector();
		wsVec = new Vector();
		priorityVec = new Vector();
		categoryVec = new Vector();
		subcategoryVec=new Vector();
		itemcategoryVec=new Vector();
		levelVec = new Vector();
		supportPlanVec = new Vector();
		accountVec     = new Vector();
		siteVec 		= new Vector();
		productVec  	= new Vector();
		udfJson = new JSONObject();
		String errorType="Success";
		logicalOper = false;
		try{
			SelectQueryImpl sqiSLA = createSLASelectQuery(slaID);
			DataObject slaDO = persistenceRemote.get(sqiSLA);
			if(slaDO.containsTable("SLADefinition")){
				Row slaRow = slaDO.getFirstRow("SLADefinition"); 
				String slaName = (String)slaRow.get("SLANAME");
				f.setSlaName(slaName);
				f.setSlaID(slaID.toString());
				request.setAttribute("slaName",slaName);

				// ISDELETED is unboxed in the test below, so the row must hold a non-null value.
				Boolean isDeleted = (Boolean)slaRow.get("ISDELETED");
				f.setIsDeleted(isDeleted.toString());
				if(isDeleted){
					request.setAttribute("isDeleted","true");
				}

				if(slaDO.containsTable("SLADef_SupportPlan")){
					Row r_supPlan = slaDO.getFirstRow("SLADef_SupportPlan"); 
					String supPlanId = ((Long)r_supPlan.get("SUPPORTPLAN_ID")).toString();
					f.setSupportPlanID(supPlanId);
				}
				
				if(slaDO.containsTable("SLA_SelectQuery")){
					Long queryID = (Long)slaDO.getFirstValue("SLA_SelectQuery", "QUERYID");
					logger.log(Level.FINE," queryID "+queryID);

					// QueryUtil rebuilds the query saved by add or update, and its criteria is the
					// tree getSLASelectQuery produced.
					SelectQuery sq = (SelectQuery)QueryUtil.getSelectQuery(queryID);
					Criteria queryCriteria = sq.getCriteria();
					logger.log(Level.INFO," queryCriteria "+queryCriteria);
					if(queryCriteria!=null){
						getCriteriaContents(queryCriteria);
						// In queries built by getSLASelectQuery, values inside a row are always
						// ORed, so an AND can only come from rows joined with and.
						if(logicalOper){
							request.setAttribute("andor","on");
						}else{
							request.setAttribute("andor","off");
						}
						// Rows are renumbered from 1 in a fixed order: requester, department,
						// workstation, priority, category, level, subcategory, item, support plan,
						// account, product and then UDFs, so they reopen grouped by type rather
						// than in the order entered. setRowValues ignores numbers above 20.
						int rowCount = 1;
						if(userVec.size()>0){
							getCriteriaDisplayValues(userVec,"1",rowCount++,request,f);
						}	
						if(deptVec.size()>0){
							getCriteriaDisplayValues(deptVec,"2",rowCount++,request,f);
						}
						if(wsVec.size()>0){
							getCriteriaDisplayValues(wsVec,"3",rowCount++,request,f);
						}
						if(priorityVec.size()>0){
							getCriteriaDisplayValues(priorityVec,"4",rowCount++,request,f);
						}
						if(categoryVec.size()>0){
							getCriteriaDisplayValues(categoryVec,"5",rowCount++,request,f);
						}
						if(levelVec.size()>0){
							getCriteriaDisplayValues(levelVec,"6",rowCount++,request,f);
						}
						if(subcategoryVec.size()>0){
							getCriteriaDisplayValues(subcategoryVec,"10",rowCount++,request,f);
						}
						if(itemcategoryVec.size()>0){
							getCriteriaDisplayValues(itemcategoryVec,"11",rowCount++,request,f);
						}
						String supportPlanStr = null ;
						if(supportPlanVec.size()>0){
							// The row value rebuilds the 7 followed by ids text that
							// getRuleCriteria parses, while the displayed names come from
							// CustomerType_Definition.
							supportPlanStr = strUtil.makeString(supportPlanVec);
							supportPlanStr = "7,"+ supportPlanStr;
							Vector supportPlanName 	= DBUtilities.getInstance().getResultVector("CustomerType_Definition", null, "CUSTOMERTYPE_ID", "CUSTOMERTYPE_NAME", supportPlanVec);
							String supportPlanNameStr = strUtil.makeSeparatedString(supportPlanName,"\""+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reports.or")+"\"");
							logger.log(Level.INFO," supportPlanNameStr 111 "+supportPlanNameStr);
							supportPlanNameStr = "Support Plan is \""+supportPlanNameStr+"\"";
							logger.log(Level.INFO," supportPlanNameStr 222 "+supportPlanNameStr);
							setRowValues(rowCount++,supportPlanStr,supportPlanNameStr,f);
						}
						String accountStr = null ;
						if(accountVec.size()>0){
							accountStr = strUtil.makeString(accountVec);
							accountStr = "8,"+accountStr;
							Vector accountName 	= DBUtilities.getInstance().getResultVector("AaaOrganization", null, "ORG_ID", "NAME", accountVec);
							String accountNameStr = strUtil.makeSeparatedString(accountName,"\""+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reports.or")+"\"");
							logger.log(Level.FINE," accountNameStr 111 "+accountNameStr);
							accountNameStr = "Account is \""+accountNameStr+"\"";
							logger.log(Level.FINE," accountNameStr 222 "+accountNameStr);
							setRowValues(rowCount++,accountStr,accountNameStr,f);
						}
						String productStr = null ;
						if(productVec.size()>0){
							productStr = strUtil.makeString(productVec);
							productStr = "9,"+productStr;
							Vector productName 	= DBUtilities.getInstance().getResultVector("ComponentDefinition", null, "COMPONENTID", "COMPONENTNAME", productVec);
							String productNameStr = strUtil.makeSeparatedString(productName,"\""+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reports.or")+"\"");
							logger.log(Level.FINE," productNameStr 111 "+productNameStr);
							productNameStr = "Product is \""+productNameStr+"\"";
							logger.log(Level.FINE," productNameStr 222 "+productNameStr);
							setRowValues(rowCount++,productStr,productNameStr,f);
						}
						// Each UDF column becomes one row; its alias name and field type come from
						// the department's ColumnAliases, and a column whose alias name is null is
						// skipped.
						if(udfJson.length()>0){
							Long deptId = ServiceDeskUtil.getInstance().getDepartmentID(request);
							DataObject dObj = ServiceDeskUtil.getInstance().getColumnAliasDO(deptId);
							Iterator<?> keys = udfJson.keys();
							while (keys.hasNext()) {
								String udfVal = (String)keys.next();
								JSONArray array = udfJson.getJSONArray(udfVal);
								Criteria crit = new Criteria(com.adventnet.ds.query.Column.getColumn("ColumnAliases","TABLENAME"),"WorkOrder_Fields",QueryConstants.EQUAL);
				   			 	crit = crit.and(new Criteria(com.adventnet.ds.query.Column.getColumn("ColumnAliases","COLUMNNAME"), udfVal, QueryConstants.EQUAL));
								String udfName = (String) dObj.getValue("ColumnAliases", "ALIASNAME", crit);
								String udfType = (String) dObj.getValue("ColumnAliases", "FIELD_TYPE", crit);
								boolean isNotMultiLine = !"Multi Line".equals(udfType);
								Vector tmpVector = new Vector();
								// For a Multi Line field the key gets _multi again and the
								// asterisks added for LIKE are cut off, for example stored *abc*
								// on UDF_CHAR1 becomes row value UDF_CHAR1_multi,abc.
								if(!isNotMultiLine){
									udfVal = udfVal + "_multi";
								}
								for (int i = 0; i < array.length(); i++) {
									String val = array.getString(i);
									if(!isNotMultiLine){
										val = val.substring(1,val.length()-1);
									}
									udfVal = udfVal + "," + val;
									tmpVector.add(val);
								}
								String udfNameStr = strUtil.makeSeparatedString(tmpVector," \""+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reports.or")+"\" ");
								if(isNotMultiLine){
									udfNameStr = udfName +" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.is")+" \""+udfNameStr+"\"";
								}
								else{
									udfNameStr = udfName +" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reports.customReportFilter.contains")+" \""+udfNameStr+"\"";
								}
								if(udfName != null){
									setRowValues(rowCount++,udfVal,udfNameStr,f);
								}	
							
							}
						}
					}
				}
				// A null duration leaves the form field as it was.
				Integer dueByDays = (Integer)slaRow.get("DUEBYDAYS");
				if(dueByDays!=null){
					f.setDueByDays(dueByDays.toString());
				}
				Integer dueByHours = (Integer)slaRow.get("DUEBYHOURS");
				if(dueByHours!=null){
					f.setDueByHours(dueByHours.toString());
				}
				Integer dueByMinutes = (Integer)slaRow.get("DUEBYMINUTES");
				if(dueByMinutes!=null){
					f.setDueByMinutes(dueByMinutes.toString());
				}
				
				Long frDueByDays = (Long)slaRow.get("FR_DUEBYDAYS");
				if(frDueByDays!=null){
					f.setFrDueByDays(frDueByDays.toString());
				}
				Long frDueByHours = (Long)slaRow.get("FR_DUEBYHOURS");
				if(frDueByHours!=null){
					f.setFrDueByHours(frDueByHours.toString());
				}
				Long frFueByMinutes = (Long)slaRow.get("FR_DUEBYMINUTES");	
				if(frFueByMinutes!=null){
					f.setFrDueByMinutes(frFueByMinutes.toString());
				}	
	
				boolean isFrEnabled = ((Boolean)slaRow.get("IS_FR_ENABLED")).booleanValue();
				if(isFrEnabled){
					f.setFrEnabled("on");	
				}
				else{
					f.setFrEnabled(null);
				}
				boolean overrideOperatingHours = ((Boolean)slaRow.get("OVERRIDEOH")).booleanValue();
				if(overrideOperatingHours){
					f.setOverrideOperatingHours("on");
				}else{
					f.setOverrideOperatingHours(null);
				}
				String comments = (String)slaRow.get("COMMENTS");
				 
				if(comments!=null){
					f.setComments(comments);
				}
				
				// The first response escalation is read separately by ESCALATION_TYPE FR_SLA and
				// copied into the 0-numbered and fraction fields.
				SelectQueryImpl fr_sqi   = new  SelectQueryImpl(new Table("SLAEscalation"));
				Criteria        fr_criteria  =  new  Criteria(new  Column("SLAEscalation","SLAID"),slaID,QueryConstants.EQUAL);  
				Criteria        fr_criteria1  =  new  Criteria(new  Column("SLAEscalation","ESCALATION_TYPE"),"FR_SLA",QueryConstants.EQUAL);
				fr_sqi.addSelectColumn(new Column("SLAEscalation", "ESCALATIONID"));
				fr_sqi.addSelectColumn(new Column("SLAEscalation", "ESCALATETOID"));
				fr_sqi.addSelectColumn(new Column("SLAEscalation", "ESCAFTERDAYS"));
				fr_sqi.addSelectColumn(new Column("SLAEscalation", "ESCAFTERHOURS"));
				fr_sqi.addSelectColumn(new Column("SLAEscalation", "ESCAFTERMINUTES"));
				fr_sqi.addSelectColumn(new Column("SLAEscalation", "ESCTOTICKETOWNER"));
				fr_sqi.addSelectColumn(new Column("SLAEscalation", "ESCTOACCMANAGER"));
				fr_sqi.addSelectColumn(new Column("SLAEscalation", "LEVEL"));
				fr_sqi.addSelectColumn(new Column("SLAEscalation", "STATUS"));
				fr_sqi.setCriteria(fr_criteria.and(fr_criteria1));
				DataObject fr_slaDO = persistenceRemote.get(fr_sqi);
				Iterator fr_it = fr_slaDO.getRows("SLAEscalation");
				while(fr_it.hasNext()){
					Row frEsc = (Row)fr_it.next();	
					System.out.println("frEsc ::: "+frEsc);
					Boolean ticOwner = (Boolean)frEsc.get("ESCTOTICKETOWNER");
					Boolean accManager = (Boolean)frEsc.get("ESCTOACCMANAGER");
					int level = ((Integer)frEsc.get("LEVEL")).intValue();
					boolean status = ((Boolean)frEsc.get("STATUS")).booleanValue();	
					Vector hash = sdUtil.getNotifyUsers((Long)frEsc.get("ESCALATETOID"));
					String escUser = null ;
					// Builds the quoted display list: names are joined with quote-comma-quote and
					// wrapped in quotes, with $Ticket Owner and then $Account Manager inserted at
					// the front. For example user Ann with both flags set gives "$Account
					// Manager", "$Ticket Owner", "Ann".
					String userNameStr = "\"";
					if(hash.size()>0){
						escUser = strUtil.makeString(hash);
						logger.log(Level.FINE," escUser "+escUser);
						Vector userName  = DBUtilities.getInstance().getResultVector("AaaUser", null, "USER_ID", "FIRST_NAME", hash);
						if(ticOwner){
							userName.add(new Integer(0).intValue(),"$Ticket Owner");
						}
						if(accManager){
							userName.add(new Integer(0).intValue(),"$Account Manager");
						}
						userNameStr = userNameStr + (strUtil.makeSeparatedString(userName, "\", \""));
					}else if(hash.size()==0){
						Vector userName = new Vector();
						if(ticOwner){
							userName.add(new Integer(0).intValue(),"$Ticket Owner");
						}
						if(accManager){
							userName.add(new Integer(0).intValue(),"$Account Manager");
						}
						userNameStr = userNameStr + (strUtil.makeSeparatedString(userName, "\", \""));
					}
					userNameStr = userNameStr + "\"";
					Integer escalateAfterDays = (Integer)frEsc.get("ESCAFTERDAYS");
					Integer escalateAfterHours = (Integer)frEsc.get("ESCAFTERHOURS");
					Integer escalateAfterMinutes = (Integer)frEsc.get("ESCAFTERMINUTES");
					int escalateAfterDay = escalateAfterDays.intValue();
					int escalateAfterHour = escalateAfterHours.intValue();
					int escalateAfterMinute = escalateAfterMinutes.intValue();
					//negative values are stored for "escalate before"
					if(escalateAfterDay<0||escalateAfterHour<0||escalateAfterMinute<0){
						if(escalateAfterDay<0){
							escalateAfterDays = -escalateAfterDays;
						}
						if(escalateAfterHour<0){
							escalateAfterHours = -escalateAfterHours;
						}
						if(escalateAfterMinute<0){
							escalateAfterMinutes = -escalateAfterMinutes;
						}	
					}

					// Notify users and the checkbox are copied only for an enabled escalation; a
					// disabled one still gets its direction and durations.
					if(status){
						f.setCheckbox0("on");
						request.setAttribute("checkbox0","on");
						f.setSelected0(escUser);
						f.setNotifyList0(userNameStr);
					}
					// The int snapshots keep the stored signs, so any negative part selects
					// escbefore; for example stored -1 day, 0 hours and -30 minutes shows 1, 0 and
					// 30 with escbefore.
					if(escalateAfterDay>=0&&escalateAfterHour>=0&&escalateAfterMinute>=0){
						f.setEscalateBefore0("escafter");
					}else{
						f.setEscalateBefore0("escbefore");
					}
					f.setEscalateAfterDays0(escalateAfterDays.toString());
					f.setEscalateAfterHours0(escalateAfterHours.toString());
					f.setEscalateAfterMinutes0(escalateAfterMinutes.toString());

					Long slaEscID = (Long)frEsc.get("ESCALATIONID");
					SelectQueryImpl slaWOsqi = new SelectQueryImpl(new Table("SLA_WOStates"));
					Criteria criteria = new Criteria(new Column("SLA_WOStates", "ESCALATIONID"),slaEscID,QueryConstants.EQUAL); 
					slaWOsqi.addSelectColumn(new Column("SLA_WOStates", "*"));
					slaWOsqi.setCriteria(criteria);
					DataObject slaWODO = persistenceRemote.get(slaWOsqi);
					Iterator it1 = slaWODO.getRows("SLA_WOStates");
					// Takes the SLA_WOStates row for this escalation; with none, next throws and
					// the method reports Exception.
					Row slaWORow = (Row)it1.next();
					// Each action present takes the next slot from 11, in the order priority,
					// level, queue, technician, so an escalation with only a queue and a
					// technician fills slots 11 and 12. The codes 9, 11, 14 and 15 match those
					// setSlaWOSValues reads on save.
					int rowActionCount = 11;
					Integer priorityID = (Integer)slaWORow.get("PRIORITYID");
					if(priorityID!=null){
						Criteria crit = new Criteria(new Column("PriorityDefinition", "PRIORITYID"), priorityID, QueryConstants.EQUAL);	   
						String priorityName  =  (String)DBUtilities.getInstance().getResultObject("PriorityDefinition",crit,"PRIORITYNAME");	
						setFRActionValues(rowActionCount++,priorityID.toString(),"9",priorityName,f);
					}
					Integer levelID = (Integer)slaWORow.get("LEVELID");
					if(levelID!=null){
						Criteria crit = new Criteria(new Column("LevelDefinition", "LEVELID"), levelID, QueryConstants.EQUAL);	   
						String levelName  =  (String)DBUtilities.getInstance().getResultObject("LevelDefinition",crit,"LEVELNAME");	
						setFRActionValues(rowActionCount++,levelID.toString(),"11",levelName,f);
					}
					Long queueID = (Long)slaWORow.get("QUEUEID");
					if(queueID!=null){
						Criteria crit = new Criteria(new Column("QueueDefinition", "QUEUEID"), queueID, QueryConstants.EQUAL);	   
						String queueName  =  (String)DBUtilities.getInstance().getResultObject("QueueDefinition",crit,"QUEUENAME");	
						setFRActionValues(rowActionCount++,queueID.toString(),"14",queueName,f);
					}
					Long techID = (Long)slaWORow.get("TECHNICIANID");
					if(techID!=null){
						Criteria crit = new Criteria(new Column("AaaUser", "USER_ID"), techID, QueryConstants.EQUAL);	   
						String techName  =  (String)DBUtilities.getInstance().getResultObject("AaaUser",crit,"FIRST_NAME");	
						setFRActionValues(rowActionCount++,techID.toString(),"15",techName,f);
					}
				}
				
				// The SLA escalations, every type except FR_SLA, are read in LEVEL order and each
				// is copied into the fields numbered by its level.
				SelectQueryImpl sqi = new SelectQueryImpl(new Table("SLAEscalation"));

				SortColumn sc = new SortColumn(new Column("SLAEscalation", "LEVEL"),true);	
				sqi.addSortColumn(sc);	

				Criteria  criteria  =  new  Criteria(new  Column("SLAEscalation","SLAID"),slaID,QueryConstants.EQUAL);  
				Criteria  criteria1  =  new  Criteria(new  Column("SLAEscalation","ESCALATION_TYPE"),"FR_SLA",QueryConstants.NOT_EQUAL);
				 
				sqi.addSelectColumn(new Column("SLAEscalation", "ESCALATIONID"));
				sqi.addSelectColumn(new Column("SLAEscalation", "ESCALATETOID"));
				sqi.addSelectColumn(new Column("SLAEscalation", "ESCAFTERDAYS"));
				sqi.addSelectColumn(new Column("SLAEscalation", "ESCAFTERHOURS"));
				sqi.addSelectColumn(new Column("SLAEscalation", "ESCAFTERMINUTES"));
				sqi.addSelectColumn(new Column("SLAEscalation", "ESCTOTICKETOWNER"));
				sqi.addSelectColumn(new Column("SLAEscalation", "ESCTOACCMANAGER"));
				sqi.addSelectColumn(new Column("SLAEscalation", "LEVEL"));
				sqi.addSelectColumn(new Column("SLAEscalation", "STATUS"));
				sqi.setCriteria(criteria.and(criteria1));
				DataObject escalateToNDO = persistenceRemote.get(sqi);
				logger.log(Level.FINE," escalateToNDO "+escalateToNDO);
				Iterator it = escalateToNDO.getRows("SLAEscalation");
				int actualLevel = 1;


				while(it.hasNext()){
					Row row = (Row)it.next();
					System.out.println("row for escalations "+row);
					Boolean ticOwner = (Boolean)row.get("ESCTOTICKETOWNER");
					Boolean accManager = (Boolean)row.get("ESCTOACCMANAGER");
					int level = ((Integer)row.get("LEVEL")).intValue();
					boolean status = ((Boolean)row.get("STATUS")).booleanValue();	
					Vector hash = sdUtil.getNotifyUsers((Long)row.get("ESCALATETOID"));
					logger.log(Level.FINE," level "+level);
					logger.log(Level.FINE," getNotifyUsers "+hash);
					actualLevel++;
					String escUser = null ;
					String userNameStr = "\"";
					if(hash.size()>0){
						escUser = strUtil.makeString(hash);
						logger.log(Level.FINE," escUser "+escUser);
						Vector userName  = DBUtilities.getInstance().getResultVector("AaaUser", null, "USER_ID", "FIRST_NAME", hash);
						if(ticOwner){
							userName.add(new Integer(0).intValue(),"$Ticket Owner");
						}
						if(accManager){
							userName.add(new Integer(0).intValue(),"$Account Manager");
						}
						userNameStr = userNameStr + (strUtil.makeSeparatedString(userName, "\", \""));
					}else{
						Vector userName  = new Vector();
						if(ticOwner){
							userName.add(new Integer(0).intValue(),"$Ticket Owner");
						}
						if(accManager){
							userName.add(new Integer(0).intValue(),"$Account Manager");
						}
						userNameStr = userNameStr + (strUtil.makeSeparatedString(userName, "\", \""));
					}
					userNameStr = userNameStr + "\"";	
					Integer escalateAfterDays = new Integer(((Integer)row.get("ESCAFTERDAYS")).intValue());
					Integer escalateAfterHours = new Integer(((Integer)row.get("ESCAFTERHOURS")).intValue());
					Integer escalateAfterMinutes = new Integer(((Integer)row.get("ESCAFTERMINUTES")).intValue());
					int escalateAfterDay = escalateAfterDays.intValue();
					int escalateAfterHour = escalateAfterHours.intValue();
					int escalateAfterMinute = escalateAfterMinutes.intValue();
					if(escalateAfterDay<0||escalateAfterHour<0||escalateAfterMinute<0){
						if(escalateAfterDay<0){
							escalateAfterDays = -escalateAfterDays;
						}
						if(escalateAfterHour<0){
							escalateAfterHours = -escalateAfterHours;
						}
						if(escalateAfterMinute<0){
							escalateAfterMinutes = -escalateAfterMinutes;
						}	
					}
					// Action slots start at level times ten plus one, that is 11, 21, 31 and 41
					// for levels 1 to 4, matching the numbered action getters the save loops read.
					int rowActionCount = 11;
					switch(level){
						case 1:
							if(status){
								f.setCheckbox1("on");
								request.setAttribute("checkbox1","on");
								f.setSelected1(escUser);
								f.setNotifyList1(userNameStr);
							}
							if(escalateAfterDay>=0&&escalateAfterHour>=0&&escalateAfterMinute>=0){
								f.setEscalateBefore1("escafter");
							}else{
								f.setEscalateBefore1("escbefore");
							}
							f.setEscalateAfterDays1(escalateAfterDays.toString());
							f.setEscalateAfterHours1(escalateAfterHours.toString());
							f.setEscalateAfterMinutes1(escalateAfterMinutes.toString());
							rowActionCount = 11;
							break;
						case 2:
							if(status){
								f.setCheckbox2("on");
								request.setAttribute("checkbox2","on");
								f.setSelected2(escUser);
								f.setNotifyList2(userNameStr);
							}
							if(escalateAfterDay>=0&&escalateAfterHour>=0&&escalateAfterMinute>=0){
								f.setEscalateBefore2("escafter");
							}else{
								f.setEscalateBefore2("escbefore");
							}
							f.setEscalateAfterDays2(escalateAfterDays.toString());
							f.setEscalateAfterHours2(escalateAfterHours.toString());
							f.setEscalateAfterMinutes2(escalateAfterMinutes.toString());
							rowActionCount = 21;
							break;
						case 3:
							if(status){
								f.setCheckbox3("on");
								request.setAttribute("checkbox3","on");
								f.setSelected3(escUser);
								f.setNotifyList3(userNameStr);
							}
							if(escalateAfterDay>=0&&escalateAfterHour>=0&&escalateAfterMinute>=0){
								f.setEscalateBefore3("escafter");
							}else{
								f.setEscalateBefore3("escbefore");
							}
							f.setEscalateAfterDays3(escalateAfterDays.toString());
							f.setEscalateAfterHours3(escalateAfterHours.toString());
							f.setEscalateAfterMinutes3(escalateAfterMinutes.toString());
							rowActionCount = 31;
							break;
						case 4:
							if(status){
								f.setCheckbox4("on");
								request.setAttribute("checkbox4","on");
								f.setSelected4(escUser);
								f.setNotifyList4(userNameStr);
							}
							if(escalateAfterDay>=0&&escalateAfterHour>=0&&escalateAfterMinute>=0){
								f.setEscalateBefore4("escafter");
							}else{
								f.setEscalateBefore4("escbefore");
							}
							f.setEscalateAfterDays4(escalateAfterDays.toString());
							f.setEscalateAfterHours4(escalateAfterHours.toString());
							f.setEscalateAfterMinutes4(escalateAfterMinutes.toString());
							rowActionCount = 41;
							break;
					}
					
					
					Long slaEscID = (Long)row.get("ESCALATIONID");
					SelectQueryImpl slaWOsqi = new SelectQueryImpl(new Table("SLA_WOStates"));
					Criteria cri = new Criteria(new Column("SLA_WOStates", "ESCALATIONID"),slaEscID,QueryConstants.EQUAL); 
					slaWOsqi.addSelectColumn(new Column("SLA_WOStates", "*"));
					slaWOsqi.setCriteria(cri);
					DataObject slaWODO = persistenceRemote.get(slaWOsqi);
					Iterator it1 = slaWODO.getRows("SLA_WOStates");
					Row slaWORow = (Row)it1.next();
					Integer priorityID = (Integer)slaWORow.get("PRIORITYID");
					if(priorityID!=null){
						Criteria crit = new Criteria(new Column("PriorityDefinition", "PRIORITYID"), priorityID, QueryConstants.EQUAL);	   
						String priorityName  =  (String)DBUtilities.getInstance().getResultObject("PriorityDefinition",crit,"PRIORITYNAME");	
						setActionValues(rowActionCount++,priorityID.toString(),"9",priorityName,f);
					}
					Integer levelID = (Integer)slaWORow.get("LEVELID");
					if(levelID!=null){
						Criteria crit = new Criteria(new Column("LevelDefinition", "LEVELID"), levelID, QueryConstants.EQUAL);	   
						String levelName  =  (String)DBUtilities.getInstance().getResultObject("LevelDefinition",crit,"LEVELNAME");	
						setActionValues(rowActionCount++,levelID.toString(),"11",levelName,f);
					}
					Long queueID = (Long)slaWORow.get("QUEUEID");
					if(queueID!=null){
						Criteria crit = new Criteria(new Column("QueueDefinition", "QUEUEID"), queueID, QueryConstants.EQUAL);	   
						String queueName  =  (String)DBUtilities.getInstance().getResultObject("QueueDefinition",crit,"QUEUENAME");	
						setActionValues(rowActionCount++,queueID.toString(),"14",queueName,f);
					}
					Long techID = (Long)slaWORow.get("TECHNICIANID");
					if(techID!=null){
						Criteria crit = new Criteria(new Column("AaaUser", "USER_ID"), techID, QueryConstants.EQUAL);	   
						String techName  =  (String)DBUtilities.getInstance().getResultObject("AaaUser",crit,"FIRST_NAME");	
						setActionValues(rowActionCount++,techID.toString(),"15",techName,f);
					}
				}
				errorType="Success";
			}else{
				String msg = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title"));
				logger.log(Level.SEVERE,msg);
				ServiceDeskUtil.addFailureMessage(request,msg,false);
				errorType="Exception";
			}
		}catch(Exception e){
			String message = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title"));
			logger.log(Level.SEVERE,message,e);
			ServiceDeskUtil.addFailureMessage(request,message,true);
			errorType="Exception";
		}
		return errorType;
	}//end of setSLADefFormValues

	/**
	 * Writes a rule row's value text and label into the numbered form fields 1 to 20; any other
	 * row number is ignored.
	 */
	private void setRowValues(int row,String values,String names,SLADefForm f){
		switch(row){
			case 1:
				f.setRowVal1(values);
				f.setRowName1(names);
				break;
			case 2:
				f.setRowVal2(values);
				f.setRowName2(names);
				break;
			case 3:
				f.setRowVal3(values);
				f.setRowName3(names);
				break;
			case 4:
				f.setRowVal4(values);
				f.setRowName4(names);
				break;
			case 5:
				f.setRowVal5(values);
				f.setRowName5(names);
				break;
			case 6:
				f.setRowVal6(values);
				f.setRowName6(names);
				break;
			case 7:
				f.setRowVal7(values);
				f.setRowName7(names);
				break;
			case 8:
				f.setRowVal8(values);
				f.setRowName8(names);
				break;
			case 9:
				f.setRowVal9(values);
				f.setRowName9(names);
				break;
			case 10:
				f.setRowVal10(values);
				f.setRowName10(names);
				break;
			case 11:
				f.setRowVal11(values);
				f.setRowName11(names);
				break;
			case 12:
				f.setRowVal12(values);
				f.setRowName12(names);
				break;
			case 13:
				f.setRowVal13(values);
				f.setRowName13(names);
				break;
			case 14:
				f.setRowVal14(values);
				f.setRowName14(names);
				break;
			case 15:
				f.setRowVal15(values);
				f.setRowName15(names);
				break;
			case 16:
				f.setRowVal16(values);
				f.setRowName16(names);
				break;
			case 17:
				f.setRowVal17(values);
				f.setRowName17(names);
				break;
			case 18:
				f.setRowVal18(values);
				f.setRowName18(names);
				break;
			case 19:
				f.setRowVal19(values);
				f.setRowName19(names);
				break;
			case 20:
				f.setRowVal20(values);
				f.setRowName20(names);
				break;
		}//end of switch
	}
	
	/**
	 * Turns the ids of one criterion type into a rule row. Names are looked up in the type's table
	 * and shown as label, the localized is, then the names quoted and joined by the localized or,
	 * for example label is "High" or "Low". The row value is the code, a comma and the ids from
	 * makeString.
	 */
	private void getCriteriaDisplayValues(Vector vec,String critCode,int rowCount,HttpServletRequest request,SLADefForm f)throws Exception{
		Vector valueVec = new Vector();
		String critName  = null;
		
		if(critCode!=null){
			if(critCode.equals("1")){
				critName  = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.reqname");
				valueVec = DBUtilities.getInstance().getResultVector("AaaUser", null, "USER_ID", "FIRST_NAME", vec);
			}else if(critCode.equals("2")){
				critName  = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.addsla.criteria.department");
				valueVec = DBUtilities.getInstance().getResultVector("DepartmentDefinition", null, "DEPTID", "DEPTNAME", vec);
			}else if(critCode.equals("3")){
				critName  = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.addsla.criteria.workstation");
				valueVec = DBUtilities.getInstance().getResultVector("SystemInfo", null, "WORKSTATIONID", "WORKSTATIONNAME", vec);
			}else if(critCode.equals("4")){
				critName  = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.addsla.criteria.priority");
				valueVec = DBUtilities.getInstance().getResultVector("PriorityDefinition", null, "PRIORITYID", "PRIORITYNAME", vec);
			}else if(critCode.equals("5")){
				critName  = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.addsla.criteria.category");
				valueVec = DBUtilities.getInstance().getResultVector("CategoryDefinition", null, "CATEGORYID", "CATEGORYNAME", vec);
			}else if(critCode.equals("10")){
				critName  = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.subcategory");
				valueVec = DBUtilities.getInstance().getResultVector("SubCategoryDefinition", null, "SUBCATEGORYID", "NAME", vec);
			}else if(critCode.equals("11")){
				critName  = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.item");
				valueVec = DBUtilities.getInstance().getResultVector("ItemDefinition", null, "ITEMID", "NAME", vec);
			}else if(critCode.equals("6")){
				critName  = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.addsla.criteria.level");
				valueVec = DBUtilities.getInstance().getResultVector("LevelDefinition", null, "LEVELID", "LEVELNAME", vec);
			}
		}	
		logger.log(Level.FINE," vec "+vec);
		logger.log(Level.FINE," valueVec "+valueVec);
		String nameStr = strUtil.makeSeparatedString(valueVec,"\" " +(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reports.or"))+" \"");
		logger.log(Level.FINE," nameStr 111 "+nameStr);
		nameStr = critName +" " +(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.addsla.is"))+" \""+nameStr +"\"";
		logger.log(Level.FINE," nameStr 222 "+nameStr);
		String rowValue = critCode+","+strUtil.makeString(vec);
		setRowValues(rowCount,rowValue,nameStr,f);

	}// end of getCriteriaDisplayValues

	/**
	 * Returns one more than the highest ORDERID of the non-deleted SLAs, across all
	 * departments. Returns 1 when there is none or the lookup fails.
	 */
	private Integer getNextOrder(){
		Integer order = new Integer(1); 
		try{
			SelectQueryImpl sqiSLA = createSLASelectQuery(null);
			sqiSLA.setCriteria(new Criteria(new Column("SLADefinition", "ISDELETED"),new Boolean(false),QueryConstants.EQUAL));
			// false sorts descending, so the first value read below is the highest ORDERID.
			SortColumn sc = new SortColumn(new Column("SLADefinition", "ORDERID"),false);	
			sqiSLA.addSortColumn(sc);	
			DataObject     slaDO = persistenceRemote.get(sqiSLA);
			if(slaDO.containsTable("SLADefinition")){
				Integer curOrd = (Integer)slaDO.getFirstValue("SLADefinition","ORDERID");
				order = curOrd+1;
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception while trying to update the sla's order.",e);
		}
		return order;
	}

	/**
	 * Walks a criteria tree depth first. A leaf, with neither side set, adds its value text to the
	 * vector chosen by its column name alone, whatever its table; UDF_ columns collect into
	 * udfJson arrays keyed by column name. A combining node recurses left, then checks its
	 * operator and recurses right.
	 */
	private void getCriteriaContents(Criteria customviewcriteria) throws Exception {
		Criteria right_criteria=customviewcriteria.getRightCriteria();
		Criteria left_criteria=customviewcriteria.getLeftCriteria();
		if((left_criteria==null && right_criteria==null)){
			String name = customviewcriteria.getColumn().getColumnName();
			String value = customviewcriteria.getValue().toString();
			if(name.equals("REQUESTERID")){
				userVec.add(value);
			}else if(name.equals("DEPTID")){
				deptVec.add(value);
			}else if(name.equals("WORKSTATIONID")){
				wsVec.add(value);
			}else if(name.equals("PRIORITYID")){
				priorityVec.add(value);
			}else if(name.equals("LEVELID")){
				levelVec.add(value);
			}else if(name.equals("CATEGORYID")){
				categoryVec.add(value);
			}else if(name.equals("SUBCATEGORYID")){
				subcategoryVec.add(value);
			}else if(name.equals("ITEMID")){
				itemcategoryVec.add(value);
			}else if(name.equals("CUSTOMERTYPE_ID")){
				supportPlanVec.add(value);
			}else if(name.equals("CUSTOMER_ID") || name.equals("ACCOUNTID")){
				accountVec.add(value);
			}
			else if(name.equals("PRODUCT_ID")){
				productVec.add(value);
			}
			else if(name.contains("UDF_")){
				JSONArray array = new JSONArray();
				// A second value for the same UDF column is appended to its existing array, so two
				// UDF_CHAR1 leaves give one array of two values.
				if(udfJson.has(name)){
					array = udfJson.getJSONArray(name);
					array.put(value);
				}
				else{
					array.put(value);
				}
				udfJson.put(name,array);
			}
		}else if(left_criteria!=null){
			getCriteriaContents(left_criteria);
		}
		if(right_criteria!=null){
			// Once true, logicalOper stays true for the rest of the walk; for (A OR B) AND C it
			// becomes true when the root's AND is checked before descending into C.
			if(!logicalOper){
				String logical_operator=customviewcriteria.getOperator();
				if(logical_operator.trim().equals("AND") ){
					logicalOper = true;
				}
			}
			getCriteriaContents(right_criteria);
		}

	}//end of getCriteriaConents

	/**
	 * Lists the department's non-deleted SLAs for reordering. Rows are fetched in ORDERID order
	 * but put into a TreeMap keyed by SLAID text with CompareImpl, so the list order is the one
	 * that comparator gives. Errors are reported as a failure message and not thrown.
	 */
	private void getSLAOrderedView(HttpServletRequest request)throws Exception{
		try{
			Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
			SelectQueryImpl sqiSLA = createSLASelectQuery(null);
			SortColumn sc = new SortColumn(new Column("SLADefinition", "ORDERID"),true);	
			sqiSLA.addSortColumn(sc);	
			Criteria depcri = new Criteria(new Column("SLADefinition", "DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
			Criteria cri  = new Criteria(new Column("SLADefinition", "ISDELETED"),new Boolean(false),QueryConstants.EQUAL);
			cri = cri.and(depcri);
			sqiSLA.setCriteria(cri);
			DataObject     slaDO = persistenceRemote.get(sqiSLA);
			logger.log(Level.FINE," slaDO "+slaDO);
			Iterator it1 = slaDO.getRows("SLADefinition");
			TreeMap hash = new TreeMap(new CompareImpl());
			while(it1.hasNext()){
				Row row = (Row)it1.next();
				String slaID = ((Integer)row.get("SLAID")).toString();
				String slaName = (String)row.get("SLANAME");
				hash.put(slaID,slaName);
			}
			logger.log(Level.FINE," hash "+hash);
			if(hash.size()>0){
				ServiceDeskUtil.getAsArrayListTM(hash,request,"slaArrayList");
			}
		}catch(Exception e){
			ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.fetch.slaorder"),true);
			logger.log(Level.SEVERE,"Exception while trying to change the sla's order.",e);
		}
	}

    //Maps an action code (9 priority, 11 level, 14 queue, 15 technician) to its SLA_WOStates column
    private Row setSlaWOSValues(Row row,String name, String value) throws Exception {
    	// Both name and value must be non-empty; the name must parse as an integer and the value
    	// as the column's number type, otherwise a NumberFormatException reaches the caller. A
    	// code other than 9, 11, 14 or 15 leaves the row unchanged.
    	if(name != null && !"".equals(name) && value != null && !"".equals(value)){
    		int prop = new Integer(name).intValue();
			switch(prop){
				case 9:	
					row.set("PRIORITYID",new Integer(value));
					break;
				case 11:	
					row.set("LEVELID",new Integer(value));
					break;
				case 14:	
					row.set("QUEUEID",new Long(value));
					break;
				case 15:	
					row.set("TECHNICIANID",new Long(value));
					break;
			}
    	}
	    logger.log(Level.FINE,"  setSlaWOSValues ::::: {0}",row);
		return row;
	}
	
    /**
     * Slots 11 to 14 hold the first response action fields; slot 11 stores its action code as a
     * Long while the other slots keep strings, and any other slot number is ignored.
     */
    private void setFRActionValues(int level,String actionValue,String actionName, String actionText,SLADefForm f) throws Exception {
			switch(level) {
				case 11:	
					f.setFractionName11(new Long(actionName));
					f.setFractionValue11(actionValue);
					f.setFractionText11(actionText);
					break;
				case 12:	
					f.setFractionName12(actionName);
					f.setFractionValue12(actionValue);
					f.setFractionText12(actionText);
					break;
				case 13:	
					f.setFractionName13(actionName);
					f.setFractionValue13(actionValue);
					f.setFractionText13(actionText);
					break;
				case 14:	
					f.setFractionName14(actionName);
					f.setFractionValue14(actionValue);
					f.setFractionText14(actionText);
					break;
			}
	}
	
    /**
     * Slots are two digits, level then position: 11 to 14 for level 1 up to 41 to 44 for level 4;
     * numbers outside these sixteen are ignored.
     */
    private void setActionValues(int level,String actionValue,String actionName, String actionText,SLADefForm f) throws Exception {
			switch(level) {
				case 11:	
					f.setActionName11(actionName);
					f.setActionValue11(actionValue);
					f.setActionText11(actionText);
					break;
				case 12:	
					f.setActionName12(actionName);
					f.setActionValue12(actionValue);
					f.setActionText12(actionText);
					break;
				case 13:	
					f.setActionName13(actionName);
					f.setActionValue13(actionValue);
					f.setActionText13(actionText);
					break;
				case 14:	
					f.setActionName14(actionName);
					f.setActionValue14(actionValue);
					f.setActionText14(actionText);
					break;
				case 21:	
					f.setActionName21(actionName);
					f.setActionValue21(actionValue);
					f.setActionText21(actionText);
					break;
				case 22:	
					f.setActionName22(actionName);
					f.setActionValue22(actionValue);
					f.setActionText22(actionText);
					break;
				case 23:	
					f.setActionName23(actionName);
					f.setActionValue23(actionValue);
					f.setActionText23(actionText);
					break;
				case 24:	
					f.setActionName24(actionName);
					f.setActionValue24(actionValue);
					f.setActionText24(actionText);
					break;
				case 31:	
					f.setActionName31(actionName);
					f.setActionValue31(actionValue);
					f.setActionText31(actionText);
					break;
				case 32:	
					f.setActionName32(actionName);
					f.setActionValue32(actionValue);
					f.setActionText32(actionText);
					break;
				case 33:	
					f.setActionName33(actionName);
					f.setActionValue33(actionValue);
					f.setActionText33(actionText);
					break;
				case 34:	
					f.setActionName34(actionName);
					f.setActionValue34(actionValue);
					f.setActionText34(actionText);
					break;
				case 41:	
					f.setActionName41(actionName);
					f.setActionValue41(actionValue);
					f.setActionText41(actionText);
					break;
				case 42:	
					f.setActionName42(actionName);
					f.setActionValue42(actionValue);
					f.setActionText42(actionText);
					break;
				case 43:	
					f.setActionName43(actionName);
					f.setActionValue43(actionValue);
					f.setActionText43(actionText);
					break;
				case 44:	
					f.setActionName44(actionName);
					f.setActionValue44(actionValue);
					f.setActionText44(actionText);
					break;
			}
	}
    /**
     * Resets the form after a successful add or update: ids, names and rule rows become null, and
     * durations and the first action value become 0.
     */
    private void setFormValuesNull(SLADefForm f){
		f.setSlaID(null);
		f.setSlaName(null);
		f.setFromDate(null);
		f.setToDate(null);
		f.setUserID(null);
		f.setDepartmentID(null);
		f.setWorkstationID(null);
		f.setPriorityID(null);
		f.setCategoryID(null);
		f.setLevelID(null);
		f.setSupportPlanID(null);
		f.setAccountID(null);
		f.setProductID(null);
		f.setOverrideOperatingHours(null);
		f.setFrEnabled(null);
		f.setDueByDays("0");
		f.setDueByHours("0");
		f.setDueByMinutes("0");
		f.setComments(null);
		f.setEscalateAfterDays1("0");
		f.setEscalateAfterHours1("0");
		f.setEscalateAfterMinutes1("0");
		f.setNotifyList1(null);
		f.setSelected1(null);
		f.setCheckbox1(null);
		f.setEscalateAfterDays2("0");
		f.setEscalateAfterHours2("0");
		f.setEscalateAfterMinutes2("0");
		f.setNotifyList2(null);
		f.setSelected2(null);
		f.setCheckbox2(null);
		f.setEscalateAfterDays3("0");
		f.setEscalateAfterHours3("0");
		f.setEscalateAfterMinutes3("0");
		f.setNotifyList3(null);
		f.setSelected3(null);
		f.setCheckbox3(null);
		f.setEscalateAfterDays4("0");
		f.setEscalateAfterHours4("0");
		f.setEscalateAfterMinutes4("0");
		f.setNotifyList4(null);
		f.setSelected4(null);
		f.setCheckbox4(null);
		f.setRowVal1(null);
		f.setRowVal2(null);
		f.setRowVal3(null);
		f.setRowVal4(null);
		f.setRowVal5(null);
		f.setRowVal6(null);
		f.setRowVal7(null);
		f.setRowVal8(null);
		f.setRowVal9(null);
		f.setRowVal10(null);
		f.setRowVal11(null);
		f.setRowVal12(null);
		f.setRowVal13(null);
		f.setRowVal14(null);
		f.setRowVal15(null);
		f.setRowVal16(null);
		f.setRowVal17(null);
		f.setRowVal18(null);
		f.setRowVal19(null);
		f.setRowVal20(null);
		f.setActionName11(null);
		f.setActionValue11("0");
		f.setActionText11(null);
	}// end of setFormValuesNull
	
	/**
	 * Retunes the SLAEscalationSchedule periodic task from the shortest enabled escalation. The
	 * query takes, over SLAEscalation rows with status 1, the minimum absolute weighted sum of the
	 * three durations, and the code reads that sum as milliseconds.
	 */
	public void changeScheduledPeriod() throws Exception{
		String query = "select MIN(ABS( (ESCAFTERDAYS*24*60*60*100) + (ESCAFTERHOURS*60*60*1000) + (ESCAFTERMINUTES*60*1000) ))  as slaTime from SLAESCALATION  where status = '1' ";
		Connection conn = null; 
		Statement stmt = null; 
		ResultSet rs = null;
		// The connection and statement are opened before the try, so a failure there reaches the
		// caller; inside the try, errors are logged and swallowed, and the finally block closes
		// what was opened.
		conn = RelationalAPI.getInstance().getConnection();
		stmt = conn.createStatement();
		try {
			rs = stmt.executeQuery(query);
			String periodStr = "600000";//10min
			if (rs.next())
			{
				periodStr = rs.getString("slaTime");
			}
			// An empty table gives a null minimum, which falls back to 600000 like a result with
			// no row.
			periodStr = (periodStr == null)? "600000" : periodStr;
			long period = new Long(periodStr);
			logger.log(Level.INFO, "Inside  change SLA ScheduledPeriod "+period);
			// Whole minutes minus one, kept between 1 and 10. For example 300000 gives 5 and then
			// 4; one hour gives 59, capped at 10; the 600000 default gives 9; anything under two
			// minutes becomes 1.
			long min = period/(1000 * 60);
			min =  min - 1;
			logger.log(Level.INFO, "SLA mins "+min);
			min = (min <= 0)? 1: min;
			min = (min > 10)? 10: min;
			logger.log(Level.INFO, "Final SLA mins "+min);
			SelectQueryImpl sq = new SelectQueryImpl(new Table("Schedule"));
			sq.addSelectColumn(new Column("Schedule","*"));
			sq.addSelectColumn(new Column("Periodic","*"));
			Criteria c = new Criteria(new Column("Schedule","SCHEDULE_NAME"), "SLAEscalationSchedule", QueryConstants.EQUAL);
			sq.setCriteria(c);
			String [] column1 = {"SCHEDULE_ID"};
			String [] column2 = {"SCHEDULE_ID"};
			Join  j = new Join("Schedule","Periodic",column1,column2,Join.INNER_JOIN);
			sq.addJoin(j);
			DataObject doObject =ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
			logger.log(Level.FINE," sq "+sq);
			logger.log(Level.FINE," doObject "+doObject);
			// change the interval
			if(!doObject.isEmpty()){
				Row r = doObject.getFirstRow("Periodic");
				r.set("TIME_PERIOD", new Long(min));
				r.set("UNIT_OF_TIME", "Minutes");
				doObject.updateRow(r);
			}
			ResourcesUtil.getInstance().getPersistenceRemote().update(doObject);
			rs.close();
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception while changing the SLA Escalation Schedule Interval"+e);
			return;
		}finally{
			if(rs!=null)rs.close();
			if(stmt!=null)stmt.close();
			if(conn!=null)conn.close();
		}

	}
	
}//end of SLADefAction

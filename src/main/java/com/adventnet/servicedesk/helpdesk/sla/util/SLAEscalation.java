/*
 * Runs the periodic SLA escalation and unpicked-queue checks for service desk work orders.
 * checkForRequestOverDue first flags newly overdue requests for both the resolution (SLA) and
 * first-response (FR_SLA) due times. Then, for each active department with escalation enabled, it
 * loads open parent requests through getBaseQuery plus time and SLA filters and hands them to
 * workOnDO for escalations set before the due time and to workOnOverDueWO for those set after it.
 * A matching escalation applies its configured reassignment through setSlaActionsToWorkOrder,
 * sends a notification and records it, and requests past their highest SLA level are flagged
 * escalated. The shared instance keeps slaToLevel as a per-department cache and reuses
 * notificationIDs for every send, while checkForUnpickedQueueRequest separately notifies queue
 * technicians about requests nobody has taken.
 */
package com.adventnet.servicedesk.helpdesk.sla.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One shared instance serves every caller, so slaToLevel and notificationIDs carry over from one
 * call to the next rather than being rebuilt per request.
 */
public class SLAEscalation{

	/**
	 * Created lazily on the first getInstance call and kept for the life of the class.
	 */
	private static SLAEscalation slaEscalation = null;
	private Logger logger;
	/**
	 * Holds the ids returned by the latest sendNotification, which are then handed to
	 * populateNotifyWOForVector; it is cleared before each send.
	 */
	private Vector notificationIDs = new Vector();
	/**
	 * Type key for the resolution due time: selects the DUEBYTIME column, the ISOVERDUE flag and
	 * the SLAEscalation rows whose ESCALATION_TYPE equals this value.
	 */
	private static final String SLA = "SLA";
	/**
	 * Type key for the first-response due time: selects FR_DUETIME and IS_FR_OVERDUE, and adds a
	 * RESPONDEDTIME of 0 or less to the filters.
	 */
	private static final String FR_SLA = "FR_SLA";
	/**
	 * Cache of SLAID to the highest enabled SLA escalation level; it is filled by
	 * getSLAConfiguredLevels only while empty and cleared at the start of each department.
	 */
	private HashMap slaToLevel = null;

	private SLAEscalation(){

		logger = Logger.getLogger(SLAEscalation.class.getName());
		slaToLevel = new HashMap();
		logger.log(Level.INFO,"SLAEscalation instantiated");
	}

	public static SLAEscalation getInstance(){

		if(slaEscalation == null){
			slaEscalation = new SLAEscalation();
		}
		return slaEscalation;
	}

	/**
	 * Each stage has its own try block, so a failed fetch or escalation pass for one department or
	 * type is logged and the next stage and department still run.
	 */
	public void checkForRequestOverDue(){

		logger.log(Level.INFO," Inside checkForRequestOverDue start time :  "+System.currentTimeMillis()); 
		try{
			// Marking happens before the per-department loop and has no department filter, so
			// requests are flagged overdue even where escalation is disabled.
			markOverDueWO(SLA);
			markOverDueWO(FR_SLA);

			Hashtable departments=ServiceDeskUtil.getInstance().getAllActiveDepartments();
			DataObject befDO = null;
			DataObject befFrDO = null;
			DataObject overDueWODO = null;
			DataObject overDueFrWODO = null;
			if(departments!=null && departments.size()>0)
			{
				Set set = departments.keySet();
				Iterator itr = set.iterator();
				while(itr.hasNext())
				{
					Long departmentID = (Long) itr.next();
					// Levels differ per department, so the cache must be emptied here or
					// getSLAConfiguredLevels would return the previous department's map.
					slaToLevel.clear();
					if(!isEscalationEnabled(departmentID))
					{
						logger.log(Level.INFO,"SLA Escalation is disabled for " + departmentID + ". So exiting the process");
						continue;
					}
					// Reset so that a failed fetch leaves null and the stage is skipped instead of
					// reusing the previous department's rows; if only the FR fetch throws, befDO
					// keeps its fresh value.
					befDO = null;
					befFrDO = null;
					try{
						befDO = getBefDO(SLA,departmentID);
						befFrDO = getBefDO(FR_SLA,departmentID);
					} catch (Exception e) {
						logger.log(Level.SEVERE,"Exception while trying to get the  requests.",e);
						try {
							ServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", e.getMessage(), "");
						} catch (Exception se) {
							logger.log(Level.SEVERE,"Exception while trying to populateErrorLog, for Exception thrown while trying to get the requests.",se);
						}
					}
						try{
							logger.log(Level.FINE," SLA Escalation enabled for open requests.........");
							// Passing true limits each send to the current schedule period; see
							// workOnDO.
							if(befDO != null && !befDO.isEmpty() ){
								workOnDO(befDO,true,SLA);
							}
							if(befFrDO != null && !befFrDO.isEmpty() ){
								workOnDO(befFrDO,true,FR_SLA);
							}
						} catch (Exception e) {
							logger.log(Level.SEVERE,"Exception while trying to work on the over due requests.",e);
							try {
								ServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", e.getMessage(), "");
							} catch (Exception se) {
								logger.log(Level.SEVERE,"Exception while trying to populateErrorLog, for Exception thrown while trying to work on the over due requests.",se);
							}
						}
					// Same reset as above, so a failed overdue fetch does not replay the prior
					// department's requests.
					overDueWODO=null;
					overDueFrWODO=null;
					try{
						overDueWODO = getOverDueWO(SLA,departmentID);
						overDueFrWODO = getOverDueWO(FR_SLA,departmentID);
					} catch (Exception e) {
						logger.log(Level.SEVERE,"Exception while trying to get the over due requests.",e);
						try {
							ServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", e.getMessage(), "");
						} catch (Exception se) {
							logger.log(Level.SEVERE,"Exception while trying to populateErrorLog, for Exception thrown while trying to get the over due requests.",se);
						}
					}
					try{
						logger.log(Level.FINE," SLA Escalation enabled.");
						if(overDueWODO != null && !overDueWODO.isEmpty()){
							workOnOverDueWO(overDueWODO,true,SLA);
						}
						if(overDueFrWODO != null && !overDueFrWODO.isEmpty()){
							workOnOverDueWO(overDueFrWODO,true,FR_SLA);
						}
					} catch (Exception e) {
						logger.log(Level.SEVERE,"Exception while trying to work on the over due requests.",e);
						try {
							ServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", e.getMessage(), "");
						} catch (Exception se) {
							logger.log(Level.SEVERE,"Exception while trying to populateErrorLog, for Exception thrown while trying to work on the over due requests.",se);
						}
					}
				}
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception while getting all department ids. ",e);
		}
		logger.log(Level.FINE," checkForRequestOverDue end time "+System.currentTimeMillis());
	}

	/**
	 * Returns null when the department has no enabled after-due escalation of this type; otherwise
	 * it returns open, unescalated parent requests of the department whose due time has passed and
	 * whose SLA has such an escalation.
	 */
	private DataObject getOverDueWO(String type, Long departmentID) throws Exception{

		ArrayList slaAfter = getSLAWithEscalateType(type,false,departmentID);
		if(slaAfter.isEmpty()){
			logger.log(Level.INFO,"No SLAs configured for {0}. Skipping the process",type);
			return null;
		}
		SelectQuery sq = getBaseQuery();
		Criteria crit = sq.getCriteria();
		crit = crit.and(getOverDueCriteria(type));
		Criteria depCrit = new Criteria(Column.getColumn("WorkOrder","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
                crit = crit.and(depCrit);                 
		Criteria slaSelCrit = new Criteria(Column.getColumn("WorkOrder","SLAID"),slaAfter.toArray(),QueryConstants.IN);
		sq.setCriteria(crit.and(slaSelCrit));
		logger.log(Level.FINE,"Select Query used to fetch the getOverDueWO {0}",sq);
		DataObject doWO = DataAccessUtil.getInstance().get(sq);
		logger.log(Level.FINE," OverDue DO is {0}",doWO);
		return doWO;

	}

	/**
	 * Mirror of getOverDueWO for escalations set before the due time: the SLA list comes from
	 * negative offsets and the time filter keeps requests not yet due.
	 */
	private DataObject getBefDO(String type, Long departmentID) throws Exception{

		ArrayList slaBef = getSLAWithEscalateType(type,true,departmentID);
		if(slaBef.isEmpty()){
			logger.log(Level.INFO,"No SLAs configured for {0}. Skipping the process",type);
			return null;
		}
		SelectQuery sq = getBaseQuery();
		Criteria crit = sq.getCriteria();
		crit = crit.and(getBefCriteria(type));
		Criteria depCrit = new Criteria(Column.getColumn("WorkOrder","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
                crit = crit.and(depCrit); 
		Criteria slaSelCrit = new Criteria(Column.getColumn("WorkOrder","SLAID"),slaBef.toArray(),QueryConstants.IN);
		sq.setCriteria(crit.and(slaSelCrit));
		logger.log(Level.FINE,"Select Query used to fetch the getBefDO {0}",sq);
		DataObject doWO = DataAccessUtil.getInstance().get(sq);
		logger.log(Level.FINE," WO DO is {0}",doWO);
		return doWO;

	}

	/**
	 * Builds the distinct SLA ids that have at least one enabled escalation of the given type
	 * whose day, hour or minute offset is negative (before the due time) or positive (after it).
	 * For example, a row with 0 days, -2 hours and 0 minutes lands only in the before list. An
	 * empty list comes back when the department's escalation data has no SLAEscalation table.
	 */
	private ArrayList getSLAWithEscalateType(String slaType, boolean isEscBefore, Long departmentID) throws Exception{

		ArrayList slaList = new ArrayList();
		DataObject slaDO = ServiceDeskUtil.getInstance().getSLAEscalationDO(departmentID);
		logger.log(Level.FINE,"SLA DO : "+slaDO);
		if(!slaDO.isEmpty() && slaDO.containsTable("SLAEscalation")){
			Criteria statusCrit = new Criteria(Column.getColumn("SLAEscalation", "STATUS"),Boolean.TRUE,QueryConstants.EQUAL);
			Criteria typeCrit = new Criteria(Column.getColumn("SLAEscalation", "ESCALATION_TYPE"),slaType,QueryConstants.EQUAL);
			statusCrit = statusCrit.and(typeCrit);
			Criteria timeCrit = null;
			// Escalations before the due time and after it are told apart by how the configured offsets compare with 0
			if(isEscBefore){
				timeCrit = new Criteria(Column.getColumn("SLAEscalation", "ESCAFTERDAYS"),0,QueryConstants.LESS_THAN);
				timeCrit = timeCrit.or(new Criteria(Column.getColumn("SLAEscalation", "ESCAFTERHOURS"),0,QueryConstants.LESS_THAN));
				timeCrit = timeCrit.or(new Criteria(Column.getColumn("SLAEscalation", "ESCAFTERMINUTES"),0,QueryConstants.LESS_THAN));
			}else{
				timeCrit = new Criteria(Column.getColumn("SLAEscalation", "ESCAFTERDAYS"),0,QueryConstants.GREATER_THAN);
				timeCrit = timeCrit.or(new Criteria(Column.getColumn("SLAEscalation", "ESCAFTERHOURS"),0,QueryConstants.GREATER_THAN));
				timeCrit = timeCrit.or(new Criteria(Column.getColumn("SLAEscalation", "ESCAFTERMINUTES"),0,QueryConstants.GREATER_THAN));
			}
			statusCrit = statusCrit.and(timeCrit);
			// The criteria filter the rows already held in the department's escalation data object
			// rather than issuing a new database query.
			Iterator iter = slaDO.getRows("SLAEscalation",statusCrit);
			while(iter.hasNext()){
				Row slaRow = (Row) iter.next();
				Integer slaId = (Integer) slaRow.get("SLAID");
				// One SLA usually has several level rows, so ids are deduplicated before they feed
				// the IN filter.
				if(!slaList.contains(slaId)){
					slaList.add(slaId);
				}
			}
		}
		return slaList;
	}

	/**
	 * Keeps requests whose due time is now or later. For FR_SLA the resolution condition is
	 * replaced, not combined: FR_DUETIME must be now or later and RESPONDEDTIME must be 0 or less,
	 * so requests that already got a response drop out.
	 */
	private Criteria getBefCriteria(String type) throws Exception{

		Long currentTime = new Long(System.currentTimeMillis()) ;
		Criteria c1 = new Criteria(Column.getColumn("WorkOrder","DUEBYTIME"),currentTime,QueryConstants.GREATER_EQUAL);
		if(type.equals(FR_SLA)){
			c1 = new Criteria(Column.getColumn("WorkOrder","FR_DUETIME"),currentTime,QueryConstants.GREATER_EQUAL);
			Criteria c2 = new Criteria(Column.getColumn("WorkOrder","RESPONDEDTIME"),0,QueryConstants.LESS_EQUAL);
			c1 = c1.and(c2);
		}
		logger.log(Level.FINE," getBefCriteria {0}",c1);
		return c1;

	}

	/**
	 * Keeps requests whose due time is at or before now but greater than 0, so a due time of 0
	 * (none set) never counts as overdue. FR_SLA also requires RESPONDEDTIME of 0 or less.
	 */
	private Criteria getOverDueCriteria(String type) throws Exception{

		String columnName = "DUEBYTIME";
		if(type.equals(FR_SLA)){
			columnName = "FR_DUETIME";
		}
		Long currentTime = new Long(System.currentTimeMillis());
		Criteria c1 = new Criteria(new Column("WorkOrder",columnName),currentTime,QueryConstants.LESS_EQUAL);
		Criteria c3 = new Criteria(Column.getColumn("WorkOrder",columnName),0,QueryConstants.GREATER_THAN);
		c1 = c1.and(c3);
		if(type.equals(FR_SLA)){
			Criteria c2 = new Criteria(Column.getColumn("WorkOrder","RESPONDEDTIME"),0,QueryConstants.LESS_EQUAL);
			c1=c1.and(c2);
		}
		logger.log(Level.FINE," getOverDueCriteria "+c1);
		return c1;

	}

	/**
	 * Common query used by every SLA fetch: WorkOrder inner-joined to WorkOrderStates, limited to
	 * parent requests that are not yet escalated and whose status is in the "pendingAndTimerRun"
	 * set. Callers read this criteria back with getCriteria and AND their own filters onto it. The
	 * selected columns are exactly those that workOnDO, workOnOverDueWO and markOverDueWO read.
	 */
	private SelectQuery getBaseQuery() throws Exception{

		SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
		String joinCol1[] = { "WORKORDERID" };
		String joinCol2[] = { "WORKORDERID" };                
		sq.addJoin(new Join("WorkOrder", "WorkOrderStates", joinCol1, joinCol2, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("WorkOrder","DUEBYTIME"));
		sq.addSelectColumn(Column.getColumn("WorkOrder","FR_DUETIME"));
		sq.addSelectColumn(Column.getColumn("WorkOrder","RESPONDEDTIME"));
		sq.addSelectColumn(Column.getColumn("WorkOrder","DEPARTMENTID"));
		sq.addSelectColumn(Column.getColumn("WorkOrder","SLAID"));
		sq.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));
		// Selecting a WorkOrderStates column makes the result carry WorkOrderStates rows, which
		// markOverDueWO iterates and updates.
		sq.addSelectColumn(Column.getColumn("WorkOrderStates","WORKORDERID"));
		Criteria crit = new Criteria(Column.getColumn("WorkOrder","ISPARENT"),Boolean.TRUE,QueryConstants.EQUAL);
		Criteria isEscCrit = new Criteria(Column.getColumn("WorkOrderStates","ISESCALATED"),Boolean.FALSE,QueryConstants.EQUAL);
		crit = crit.and(isEscCrit);
		Vector openStates = SelectQueryUtil.getInstance().getStatusIdVec("pendingAndTimerRun");
		Criteria statusCrit = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),openStates.toArray(),QueryConstants.IN);
		crit = crit.and(statusCrit);
		sq.setCriteria(crit);
		logger.log(Level.FINE,"Base query for fetching WorkOrders is : {0}",sq);
		return sq;


	}

	/**
	 * Sets ISOVERDUE for SLA or IS_FR_OVERDUE for FR_SLA on every WorkOrderStates row, records
	 * each change with updateRow, then persists all of them in one update call. Errors are logged
	 * and written to the error log, never thrown to the caller.
	 */
	public void markOverDueWO(DataObject overDueWODO,String type){

		try{
			ArrayList list = new ArrayList();
			Iterator it = overDueWODO.getRows("WorkOrderStates");
			while(it.hasNext()){
				Row wosRow = (Row) it.next();
				if(type.equals(SLA)){
					wosRow.set("ISOVERDUE",Boolean.TRUE);
				}else if(type.equals(FR_SLA)){
					wosRow.set("IS_FR_OVERDUE",Boolean.TRUE);
				}
				overDueWODO.updateRow(wosRow);
				list.add(wosRow.get("WORKORDERID"));
			}
			ResourcesUtil.getInstance().getPersistenceRemote().update(overDueWODO);
			logger.log(Level.FINE,"List of WorkOrders that are marked as Overdue are {0}",list);
		} catch(Exception e){
			logger.log(Level.SEVERE," Exception while trying to mark over due requests as ISOVERDUE true.",e);
			try {
				ServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", e.getMessage(), "");
			} catch (Exception se) {
				logger.log(Level.SEVERE,"Exception while trying to populateErrorLog, for Exception thrown while trying to mark over due requests.",se);
			}
		}
	}

	/**
	 * Combines the base query and overdue criteria with the relevant flag still false, so each run
	 * only picks up requests that became overdue since the last one.
	 */
	private void markOverDueWO(String type){

		try{
			SelectQuery sq = getBaseQuery();
			Criteria crit = sq.getCriteria();
			crit = crit.and(getOverDueCriteria(type));
			Criteria overCrit = new Criteria(Column.getColumn("WorkOrderStates","ISOVERDUE"),Boolean.FALSE,QueryConstants.EQUAL);
			if(type.equals(FR_SLA)){
				overCrit = new Criteria(Column.getColumn("WorkOrderStates","IS_FR_OVERDUE"),Boolean.FALSE,QueryConstants.EQUAL);
			}
			crit = crit.and(overCrit);
			sq.setCriteria(crit);

			logger.log(Level.FINE,"Query used for getting overdue workorders for sla {1} is {0}",new Object[]{sq,type});
			DataObject overDueWODO = DataAccessUtil.getInstance().get(sq);
			markOverDueWO(overDueWODO,type);
		} catch(Exception e){
			logger.log(Level.SEVERE," Exception while trying to mark over due requests as ISOVERDUE true.",e);
			try {
				ServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", e.getMessage(), "");
			} catch (Exception se) {
				logger.log(Level.SEVERE,"Exception while trying to populateErrorLog, for Exception thrown while trying to mark over due requests.",se);
			}
		}
	}

	/**
	 * Reads the department's ENABLESLAESC setting; it returns false when the value is absent, or
	 * when the lookup or the Boolean cast throws, since the catch covers both.
	 */
	private boolean isEscalationEnabled(Long departmentID)
	{
		boolean enableSLAEsc = false;
		try{
			Object  enableSLAVal = ServiceDeskUtil.getInstance().getDefaultConfigValue(departmentID, "ENABLESLAESC");
			if (enableSLAVal != null)
			{
				enableSLAEsc = ((Boolean) enableSLAVal).booleanValue();
			}
		} catch(Exception e){
			logger.log(Level.SEVERE,"Exception while getting DefaultConfigValue "+e);
		}
		return enableSLAEsc;
	}

	/**
	 * For each overdue request, every enabled escalation row of its SLA and type is checked. The
	 * trigger is due time plus offset, and it fires when now is between 0 and scheduledPeriod past
	 * the trigger. Example: due 10:00, offset 1 hour, period 15 minutes. At 11:10 deltaTime is 10
	 * minutes, so it sends; at 11:20 it is 20 minutes, so it does not. withinPeriod false widens
	 * the window to Long.MAX_VALUE, so any passed trigger fires.
	 */
	public void workOnOverDueWO(DataObject overDueWODO,boolean withinPeriod,String type) throws Exception{

		logger.log(Level.INFO," Inside workOnOverDueWO for type "+type);
		logger.log(Level.FINE," Inside workOnOverDueWO "+overDueWODO);
		long scheduledPeriod=0;
		if(withinPeriod){
			scheduledPeriod = getScheduledPeriod();
		}else{
			scheduledPeriod = Long.MAX_VALUE;
		}
		// The level cache and escalation rows are loaded once from the first row's department;
		// this is correct because the caller queries a single department.
		Long departmentID = (Long) overDueWODO.getFirstValue("WorkOrder","DEPARTMENTID");
		HashMap slaLevels = getSLAConfiguredLevels(departmentID);
		DataObject escalateDO = ServiceDeskUtil.getInstance().getSLAEscalationDO(departmentID);
		ArrayList escCompWOs = new ArrayList();
		String columnName = "DUEBYTIME";
		String module = "Request";
		String escalationType = "SLA";
		if(type.equals(FR_SLA)){
			columnName = "FR_DUETIME";
			module = "Request_FR";
			escalationType = "FR_SLA";
		}
		Iterator woRows = overDueWODO.getRows("WorkOrder");
		Criteria criteria=null;
		while(woRows.hasNext()){
			Row woRow = (Row) woRows.next();
                        Long woID = (Long) woRow.get("WORKORDERID");
			departmentID = (Long) woRow.get("DEPARTMENTID");
			Integer slaID = (Integer) woRow.get("SLAID");
			if(slaID!=null){
				long dueByTime =  ((Long) woRow.get(columnName)).longValue();
				long currentTime = System.currentTimeMillis();
				logger.log(Level.INFO," woID: "+woID+" dueByTime: "+dueByTime+" currentTime: "+currentTime);
				// currentTime is taken after the query ran, so the overdue condition is checked
				// again against it.
				if(currentTime>=dueByTime){
					try{
						Criteria crit = new Criteria(Column.getColumn("SLAEscalation","SLAID"),slaID,QueryConstants.EQUAL);
						Criteria crit1 = new Criteria(Column.getColumn("SLAEscalation","ESCALATION_TYPE"),escalationType,QueryConstants.EQUAL);
						Criteria crit2 = new Criteria(Column.getColumn("SLAEscalation","STATUS"),Boolean.TRUE,QueryConstants.EQUAL);
						Criteria crit3 = crit.and(crit1).and(crit2);
						Iterator escRows = escalateDO.getRows("SLAEscalation",crit3);
						while(escRows.hasNext()){
							Row row = (Row)escRows.next();
							Long escID = (Long) row.get("ESCALATIONID");
							Long escalateToID = (Long) row.get("ESCALATETOID");
							Integer escLevel = (Integer) row.get("LEVEL");
							Integer escAfterDays = (Integer) row.get("ESCAFTERDAYS");
							Integer escAfterHrs = (Integer) row.get("ESCAFTERHOURS");
							Integer escAfterMins = (Integer) row.get("ESCAFTERMINUTES");
							// Offset in milliseconds: for example, 1 day, 2 hours and 30 minutes
							// gives (86400 + 7200 + 1800) * 1000 = 95,400,000. Negative components
							// pull the trigger earlier.
							long escalateAfter = (((escAfterDays.intValue() * 24 * 60 * 60L) + (escAfterHrs.intValue() * 60 * 60L) + (escAfterMins.intValue() * 60L)) * 1000L);

							long deltaTime = currentTime - (dueByTime + escalateAfter);
							logger.log(Level.INFO," slaID: "+slaID+" escLevel: "+escLevel+" escalateAfter "+escalateAfter+" deltaTime :  "+deltaTime);
							// Null for FR_SLA-only SLAs, because the cache holds only SLA-type
							// levels, so the fully-escalated branch cannot match them.
							Integer maxLevel = (Integer)slaLevels.get(slaID);
							if(deltaTime <= scheduledPeriod && deltaTime >= 0){
								try{
									notificationIDs.clear();
									// Configured reassignment runs before the notification. If
									// either call throws, the catch skips the send, and
									// notificationIDs stays the empty vector cleared above.
									setSlaActionsToWorkOrder(escID,woID, departmentID);
									notificationIDs = NotificationFactory.getInstance().sendNotification(module,woID,escalateToID, departmentID);
								} catch (Exception e) {
									String msg =  "Exception while trying to send escalation notification for request "+woID;
									logger.log(Level.SEVERE,msg,e);
									try {
										ServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", e.getMessage(), "");
									} catch (Exception se) {
										String msg1 = "Exception while trying to populateErrorLog, for Exception while trying to send escalation notification for request "+woID;
										logger.log(Level.SEVERE,msg1,se);
									}
								}
								try{
									// Logs the sent notifications against the request under
									// REQESCALATION; this runs even when sending failed.
									ServiceDeskUtil.getInstance().populateNotifyWOForVector(notificationIDs,woID, "REQESCALATION",true);
								} catch (Exception e) {
									String msg =  "Exception while trying to log details about escalation notification for request "+woID;
									logger.log(Level.SEVERE,msg,e);
									try {
										ServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", e.getMessage(), "");
									} catch (Exception se) {
										String msg1 = "Exception while trying to populateErrorLog, for Exception while trying to log details about escalation notification for request "+woID;
										logger.log(Level.SEVERE,msg1,se);
									}
								}
							}else if(type.equals(SLA) && maxLevel != null && maxLevel.equals(escLevel) && deltaTime > 0){
								// The last escalation level has passed, so the request is fully escalated
								escCompWOs.add(woID);
							}
						}
					}catch(DataAccessException dae){
						logger.log(Level.SEVERE,"Exception while trying to get the escalations for over due request "+woID,dae);
					}
				}
			}
		}
		// One bulk update at the end; the flagged requests then fail the base query's ISESCALATED
		// false filter and leave all later SLA passes. The else branch is reached only when
		// deltaTime exceeds the period, so the top level's window has already been given its
		// chance to send.
		setEscalatedForWorkOrders(escCompWOs);
	}

	/**
	 * Handles escalations set before the due time. Only rows with a negative total offset act, and
	 * they fire in the run just ahead of the trigger. Example: due 12:00, offset -1 hour (trigger
	 * 11:00), period 15 minutes. At 10:50 deltaTime is 10 minutes, so it sends; at 10:40 it is 20
	 * minutes, so it does not; at 11:05 it is -5 minutes, so it does not. This pass never marks
	 * requests escalated.
	 */
	private void workOnDO(DataObject overDueWODO,boolean withinPeriod,String type) throws Exception{

		logger.log(Level.INFO," Inside workOnDO for b4 escalations for type "+type);
		long scheduledPeriod=0;
		if(withinPeriod){
			scheduledPeriod = getScheduledPeriod();
		}else{
			scheduledPeriod = Long.MAX_VALUE;
		}
		// As in workOnOverDueWO, the department of the first row selects the escalation data for
		// all rows.
		Long departmentID = (Long) overDueWODO.getFirstValue("WorkOrder","DEPARTMENTID");
		HashMap slaLevels = getSLAConfiguredLevels(departmentID);
		DataObject escalateDO = ServiceDeskUtil.getInstance().getSLAEscalationDO(departmentID);
		ArrayList escCompWOs = new ArrayList();
		String columnName = "DUEBYTIME";
		String module = "Request";
		String escalationType = "SLA";
		if(type.equals(FR_SLA)){
			columnName = "FR_DUETIME";
			module = "Request_FR";
			escalationType = "FR_SLA";
		}
		Iterator woRows = overDueWODO.getRows("WorkOrder");
		Criteria criteria=null;
		while(woRows.hasNext()){
			Row woRow = (Row) woRows.next();
                        Long woID = (Long) woRow.get("WORKORDERID");
			departmentID = (Long) woRow.get("DEPARTMENTID");
			Integer slaID = (Integer) woRow.get("SLAID");
			if(slaID!=null){
				long dueByTime =  ((Long) woRow.get(columnName)).longValue();
				long currentTime = System.currentTimeMillis();
				Date overDueDate = new Date(dueByTime);
				logger.log(Level.INFO," woID "+woID+" dueByTime "+dueByTime+" currentTime "+currentTime);
				if(currentTime<=dueByTime){
					try{
						Criteria crit = new Criteria(Column.getColumn("SLAEscalation","SLAID"),slaID,QueryConstants.EQUAL);
						Criteria crit1 = new Criteria(Column.getColumn("SLAEscalation","ESCALATION_TYPE"),escalationType,QueryConstants.EQUAL);
						Criteria crit2 = new Criteria(Column.getColumn("SLAEscalation","STATUS"),Boolean.TRUE,QueryConstants.EQUAL);
						Criteria crit3 = crit.and(crit1).and(crit2);
						Iterator escRows = escalateDO.getRows("SLAEscalation",crit3);
						while(escRows.hasNext()){
							Row row = (Row)escRows.next();
							Long escID = (Long) row.get("ESCALATIONID");
							Long escalateToID = (Long) row.get("ESCALATETOID");
							Integer escLevel = (Integer) row.get("LEVEL");
							Integer escAfterDays = (Integer) row.get("ESCAFTERDAYS");
							Integer escAfterHrs = (Integer) row.get("ESCAFTERHOURS");
							Integer escAfterMins = (Integer) row.get("ESCAFTERMINUTES");
							long escalateAfter = (((escAfterDays.intValue() * 24 * 60 * 60L) + (escAfterHrs.intValue() * 60 * 60L) + (escAfterMins.intValue() * 60L)) * 1000L);

							logger.log(Level.INFO," slaID: "+slaID+" escLevel: "+escLevel+" escalateAfter: "+escalateAfter);
							Integer maxLevel = (Integer)slaLevels.get(slaID);
							// Only rows whose total offset is negative are handled in this pass.
							if(escalateAfter < 0){
								// Time left until the trigger point: due time plus the negative
								// offset, minus now.
								long deltaTime = dueByTime + escalateAfter - currentTime;
								if(deltaTime <= scheduledPeriod && deltaTime >= 0){
									try{
										notificationIDs.clear();
										// Same order and failure handling as the overdue pass:
										// actions first, then the send, then logging with whatever
										// ids the send returned.
										setSlaActionsToWorkOrder(escID,woID, departmentID);
										notificationIDs = NotificationFactory.getInstance().sendNotification(module,woID,escalateToID, departmentID);
									} catch (Exception e) {
										String msg = "Exception while trying to send escalation notification for request "+woID;
										logger.log(Level.SEVERE,msg,e);
										try {
											ServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", e.getMessage(), "");
										} catch (Exception se) {
											String msg1 = "Exception while trying to populateErrorLog, for Exception while trying to send escalation notification for request "+woID;
											logger.log(Level.SEVERE,msg1,se);
										}
									}
									try{
										ServiceDeskUtil.getInstance().populateNotifyWOForVector(notificationIDs,woID, "REQESCALATION",true);
									} catch (Exception e) {
										String msg =  "Exception while trying to log details about escalation notification for request "+woID;
										logger.log(Level.SEVERE,msg,e);
										try {
											ServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", e.getMessage(), "");
										} catch (Exception se) {
											String msg1 = "Exception while trying to populateErrorLog, for Exception while trying to log details about escalation notification for request "+woID;
											logger.log(Level.SEVERE,msg1,se);
										}
									}
								}
							}
						}
					}catch(DataAccessException dae){
						logger.log(Level.SEVERE,"Exception while trying to get the escalations for request "+woID,dae);
					}
				}
			}
		}
	}

	/**
	 * Reads the period of the schedule named SLAEscalationSchedule from its Periodic row and
	 * converts it to milliseconds; for example, 15 Minutes gives 900,000. Any other unit, a
	 * missing schedule or an exception leaves 0, which narrows both windows to a deltaTime of
	 * exactly 0.
	 */
	private long getScheduledPeriod(){

		long period = 0 ;
		try{
			SelectQueryImpl sq = new SelectQueryImpl(new Table("Schedule"));
			sq.addSelectColumn(new Column("Schedule","*"));
			sq.addSelectColumn(new Column("Periodic","*"));
			Criteria c= new Criteria(new Column("Schedule","SCHEDULE_NAME"),"SLAEscalationSchedule",QueryConstants.EQUAL);
			sq.setCriteria(c);
			String[] column1 = {"SCHEDULE_ID"};
			String[] column2 = {"SCHEDULE_ID"};
			Join j = new Join("Schedule","Periodic",column1,column2,Join.INNER_JOIN);
			sq.addJoin(j);

			DataObject doObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
			logger.log(Level.FINE," sq "+sq);
			logger.log(Level.FINE," doObject "+doObject);
			if( !doObject.isEmpty() ) {
				String unitOfTime = (String) doObject.getFirstValue("Periodic","UNIT_OF_TIME");
				long timePeriod = ((Long) doObject.getFirstValue("Periodic","TIME_PERIOD")).longValue();
				logger.log(Level.FINE," unitOfTime "+unitOfTime);
				logger.log(Level.FINE," timePeriod "+timePeriod);
				if( unitOfTime.equals("Minutes") ){
					period = timePeriod * 60L * 1000L;
				}else if( unitOfTime.equals("Hours") ){
					period = timePeriod * 60L * 60L * 1000L;
				}
			}
		}catch(Exception e){
			logger.log(Level.SEVERE," Exception while trying to get schedule time period for SLAEscalationTemplate ");
		}
		logger.log(Level.FINE," period "+period);
		return period;
	}
	/**
	 * For each active department whose queue notification "EMail_Tech_On_UnpickedReqInQ" is
	 * enabled, it fetches unpicked queued requests and notifies. A failure in one department is
	 * logged and the loop continues; a failure in the department lookup or the enabled check ends
	 * the whole run.
	 */
	public void checkForUnpickedQueueRequest(){

		long currTime = System.currentTimeMillis();
		logger.log(Level.INFO," Inside checkForUnpickedQueueRequest start time "+currTime);
		DataObject unpickedWODO = null;
		try{
			Hashtable departments=ServiceDeskUtil.getInstance().getAllActiveDepartments();
			if(departments!=null && departments.size()>0)
			{
				Set set = departments.keySet();
				Iterator itr = set.iterator();
				while(itr.hasNext())
				{
					Long departmentID = (Long) itr.next();
					System.out.println("departmentID :::::"+departmentID);
					boolean enableUnpicked = NotificationStringParser.getInstance().isNotificationEnabledForQueue("EMail_Tech_On_UnpickedReqInQ",departmentID);
					System.out.println("enableUnpicked::"+enableUnpicked);
					if(enableUnpicked){
						try{
							unpickedWODO = getUnpickedWO(departmentID);
							if(unpickedWODO!=null && !unpickedWODO.isEmpty() ){
								logger.log(Level.INFO," Unpicked Queue Request Escalation enabled.");
								workOnUnpickedWO(unpickedWODO);
							}
						} catch(Exception e){                          
							logger.log(Level.SEVERE,"Exception while trying to get the unpicked requests.",e);
							try {
								ServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", e.getMessage(), "");
							} catch (Exception se) {
								logger.log(Level.SEVERE,"Exception while trying to populateErrorLog, for Exception thrown while trying to get the unpicked requests.",se);
							}
						}
					}	
				}
			}
		}	catch(Exception e){
			logger.log(Level.SEVERE,"Exception while fetching global group notification enabled check. Hence group notification check is not done.",e);	
			return;
		}
		logger.log(Level.FINE," checkForUnpickedQueueRequest end time "+System.currentTimeMillis());
	}

	/**
	 * The inner join to WorkOrder_Queue limits results to requests that sit in a queue. All
	 * columns of the three tables are selected because workOnUnpickedWO reads the queue rows.
	 */
	private DataObject getUnpickedWO(Long departmentID) throws Exception {

		SelectQuery sq = new SelectQueryImpl(new Table("WorkOrder"));
		String joinCol1[] = { "WORKORDERID" };
		String joinCol2[] = { "WORKORDERID" };
		Join j = new Join("WorkOrder", "WorkOrderStates", joinCol1, joinCol2, Join.INNER_JOIN);
		sq.addJoin(j);
		sq.addSelectColumn(new Column("WorkOrder", "*"));
		sq.addSelectColumn(new Column("WorkOrderStates", "*"));
		
		String joinCol31[] = { "WORKORDERID" };
		String joinCol32[] = { "WORKORDERID" };
		Join j3 = new Join("WorkOrder", "WorkOrder_Queue", joinCol31, joinCol32, Join.INNER_JOIN);
		sq.addJoin(j3);
		sq.addSelectColumn(new Column("WorkOrder_Queue", "*"));
		
		Criteria crit = new Criteria(new Column("WorkOrder","ISPARENT"), Boolean.TRUE, QueryConstants.EQUAL);

		Criteria depCriteria = new Criteria(new Column("WorkOrder","DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
                crit = crit.and(depCriteria);                 

		sq.setCriteria(crit.and(getUnpickedCriteria()));

		DataObject doWO = null;
		doWO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
		logger.log(Level.FINE," getUnpickedWO " + doWO);
		return doWO;
	}

	/**
	 * Open statuses are those marked pending whose clock is not stopped, taken from the cached
	 * StatusDefinition data. The request must have been queued at or before now, its queue row
	 * must not be escalated, and its owner is compared with null so that only requests without a
	 * technician match.
	 */
	private Criteria getUnpickedCriteria() throws Exception{

		DataObject statusDO = ServiceDeskUtil.getInstance().getStatusDefinitionDO();
		Criteria criteria=new Criteria(new Column("StatusDefinition","ISPENDING"),Boolean.TRUE,QueryConstants.EQUAL);
		Criteria criteria1 = new Criteria(new Column("StatusDefinition","STATUSSTOPCLOCK"),Boolean.FALSE,QueryConstants.EQUAL);
		criteria=criteria.and(criteria1);                                        

		Vector openStates = DBUtilities.getInstance().getResultVector("StatusDefinition", criteria, "STATUSID", statusDO);
		logger.log(Level.FINE,"openStates  {0}",openStates);
		criteria=null;
		if(openStates.size()>0){
			criteria=new Criteria(new Column("WorkOrderStates","STATUSID"),openStates.toArray(),QueryConstants.IN);
		}
		logger.log(Level.FINE," OpenStatusCriteria "+criteria);

		Long currentTime = new Long(System.currentTimeMillis()) ;
		Criteria c1 = new Criteria(new Column("WorkOrder_Queue","CREATEDTIME"),currentTime,QueryConstants.LESS_EQUAL);
		Criteria c2 = new Criteria(new Column("WorkOrder_Queue","ISESCALATED"),new Boolean(false),QueryConstants.EQUAL);
		Criteria c3 = new Criteria(new Column("WorkOrderStates","OWNERID"),null,QueryConstants.EQUAL);	
		criteria=criteria.and(c1);
		criteria=criteria.and(c2);
		criteria=criteria.and(c3);
		logger.log(Level.FINE," getUnpickedCriteria {0}",criteria);
		return criteria;
	}

	/**
	 * Iterates the queue rows, not the work order rows. For each one it looks up the queue's
	 * NOTIFY_UNPICK_REQ_IN_QUEUE escalation and notifies once the queued time plus offset has
	 * passed. Unlike the SLA passes, no schedule period bounds the upper end of the check.
	 */
	public void workOnUnpickedWO(DataObject unpickedWODO) throws Exception{

		logger.log(Level.INFO," Inside workOnUnpickedWO ");
		Iterator woRows = unpickedWODO.getRows("WorkOrder_Queue");
		Criteria criteria=null;
		while(woRows.hasNext()){
			Row woRow = (Row) woRows.next();
                        Long woID = (Long) woRow.get("WORKORDERID");
			Long qID = (Long) woRow.get("QUEUEID");
			if(qID!=null){
				long qCreateTime =  ((Long) woRow.get("CREATEDTIME")).longValue();
				long currentTime = System.currentTimeMillis();
				if(currentTime>=qCreateTime){
					try{
						Row row = ResourcesUtil.getInstance().getQueueEscalationRow(qID,"NOTIFY_UNPICK_REQ_IN_QUEUE");
						Long escalateToID = (Long) row.get("ESCALATETOID");
						Integer escAfterDays = (Integer) row.get("ESCAFTERDAYS");
						Integer escAfterHrs = (Integer) row.get("ESCAFTERHOURS");
						Integer escAfterMins = (Integer) row.get("ESCAFTERMINUTES");
						long escalateAfter = (((escAfterDays.intValue() * 24 * 60 * 60L) + (escAfterHrs.intValue() * 60 * 60L) + (escAfterMins.intValue() * 60L)) * 1000L);
						logger.log(Level.INFO," qCreateTime "+qCreateTime+" qID "+qID+" currentTime "+currentTime+" escalateAfter "+escalateAfter+" WorkOrderID "+woID);
						
						// escalateToID only gates the send; notifyQueueTechnicians receives the
						// work order id and the template name, not this target.
						if(escalateToID != null){
							long deltaTime = currentTime - (qCreateTime + escalateAfter);
							if(deltaTime >= 0 ){
								try{
									logger.log(Level.INFO,"Going to notify for workorder id {0}",woID);
									QueueUtil.getInstance().notifyQueueTechnicians(woID, "UnpickedQueueReqTechNotify_E-Mail");
								} catch(Exception e){
									String msg =  "Exception while trying to send unpicked escalation notification for request "+woID;
									logger.log(Level.SEVERE,msg,e);
									try {
										ServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", e.getMessage(), "");
									} catch (Exception se) {
										String msg1 = "Exception while trying to populateErrorLog, for Exception while trying to send unpicked escalation notification for request "+woID;
										logger.log(Level.SEVERE,msg1,se);
									}
								}
							}
						}
					}catch(DataAccessException dae){
						logger.log(Level.SEVERE,"Exception while trying to get the queue escalation for request "+woID,dae);
					}
				}
			}
		}
	}
	/**
	 * Applies the actions of one escalation to a request. The SLA_WOStates row gives optional
	 * technician, queue, priority and level targets. Priority and level are copied whenever set.
	 * Queue and technician follow the membership rules below, and a history entry plus
	 * notifications are produced only for actual changes.
	 */
	public void setSlaActionsToWorkOrder(Long escID, Long woID, Long departmentID) throws Exception
	{
		SelectQueryImpl sq= new SelectQueryImpl(new Table("SLA_WOStates"));
		sq.addSelectColumn(new Column("SLA_WOStates","*"));
		Criteria criteria=new Criteria(new Column("SLA_WOStates","ESCALATIONID"),escID,QueryConstants.EQUAL);
		sq.setCriteria(criteria);
		DataObject slaWOSdo = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
		Row slaWosRow = slaWOSdo.getFirstRow("SLA_WOStates");
		Long techid = (Long)slaWosRow.get("TECHNICIANID");
		Long queueid = (Long)slaWosRow.get("QUEUEID");
		Integer priorityid = (Integer)slaWosRow.get("PRIORITYID");
		Integer levelid = (Integer)slaWosRow.get("LEVELID");
		
		SelectQueryImpl sq1= new SelectQueryImpl(new Table("WorkOrderStates"));
		// Left join, so a request outside any queue still loads, just without a WorkOrder_Queue
		// row.
		Join wojoin = new Join("WorkOrderStates", "WorkOrder_Queue",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
		sq1.addJoin(wojoin);
		sq1.addSelectColumn(new Column("WorkOrderStates","*"));
		sq1.addSelectColumn(new Column("WorkOrder_Queue","*"));
		Criteria woCrit= new Criteria(new Column("WorkOrderStates","WORKORDERID"),woID,QueryConstants.EQUAL);
		sq1.setCriteria(woCrit);
		DataObject woDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq1);
		Row wosRow = woDO.getFirstRow("WorkOrderStates");
		if(priorityid!=null){
			wosRow.set("PRIORITYID",priorityid);
		}
		if(levelid!=null){
			wosRow.set("LEVELID",levelid);
		}
		Long oldTechId = (Long)wosRow.get("OWNERID");
		Long oldQueueId = null;
		try{
			// containsTable is false when the left join found no queue row, which leaves
			// oldQueueId null.
			if(woDO.containsTable("WorkOrder_Queue")){
				oldQueueId = (Long)woDO.getFirstValue("WorkOrder_Queue","QUEUEID");
			}
		}catch(Exception e){
			logger.log(Level.SEVERE," Exception while trying to get workorder_queue from the given workorder");
		}
		// Queue and technician are only changed when the technician belongs to the queue
		boolean setQueue = false;
		boolean setTech = false;
		if(queueid!=null && techid!=null)
		{
			// Both targets set: both change together only when the new technician belongs to the
			// new queue; otherwise neither changes.
			setTech = checkQueueTech(queueid,techid);
			setQueue =setTech;
		}
		else if(queueid!=null && techid==null)
		{
			// Only a queue is set: it changes if the current owner belongs to it, or if there is
			// no owner.
			if(oldTechId!=null){
				setQueue = checkQueueTech(queueid,oldTechId);
			}else{
				setQueue=true;
			}
		}else if(queueid==null && techid!=null)
		{
			// Only a technician is set: the owner changes if the technician belongs to the current
			// queue, or if there is none.
			if(oldQueueId!=null){
				setTech = checkQueueTech(oldQueueId,techid);
			}else{
				setTech=true;
			}
		}
	
		if( setQueue)
		{
			Row grpRow = null;
			// An existing queue row is moved to the new queue. A request without one gets a new
			// row stamped with the current time, which is the CREATEDTIME the unpicked-queue check
			// measures from.
			if(oldQueueId!=null){
				grpRow=woDO.getRow("WorkOrder_Queue");
				grpRow.set("QUEUEID",queueid);
				woDO.updateRow(grpRow);
			}else{
				grpRow = new Row("WorkOrder_Queue");
				grpRow.set("WORKORDERID",woID);
				grpRow.set("QUEUEID",queueid);
				grpRow.set("CREATEDTIME",System.currentTimeMillis());
				woDO.addRow(grpRow);
			}
		}
		if(setTech)
		{
			wosRow.set("OWNERID",techid);
			wosRow.set("ASSIGNEDTIME",new Long(System.currentTimeMillis()));
		}
		woDO.updateRow(wosRow);
		// A null old value counts as a change, so a first assignment is recorded. Priority or
		// level alone always produce history, even when the value is unchanged.
		if( (setTech && !techid.equals(oldTechId))  || (setQueue && !queueid.equals(oldQueueId)) || priorityid != null || levelid !=null)
		{
				DataObject historyDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
				try
				{
					Long uID = ServiceDeskUtil.getInstance().getSystemUser();
	
					Row historyRow = new Row("WorkOrderHistory");
					historyRow.set("WORKORDERID", woID);
					historyRow.set("OPERATIONOWNERID", uID);
					historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
					historyRow.set("OPERATION", "UPDATE");
					historyDO.addRow(historyRow);
					// Diff rows are built from woDO's pending operations, so this must run before
					// woDO is persisted below.
					getUpdatedData(woDO, historyDO);
					// Gives the history row and its diff rows the same HISTORYID, so the diffs
					// belong to this entry.
					historyDO.set("WorkOrderHistory", "HISTORYID", historyRow.get("HISTORYID"));
					historyDO.set("WorkOrderHistoryDiff", "HISTORYID", historyRow.get("HISTORYID"));
					ResourcesUtil.getInstance().getPersistenceRemote().add(historyDO);
					QueueUtil.getInstance().updateLastUpdatedTime(woID,new Long(System.currentTimeMillis()));
				}
				catch(Exception shdo)
				{
					  logger.log(Level.SEVERE, "Exception while creating workorder history.", shdo);
				}
		}
		
		
		// Persisted even if building the history failed, since that failure is only logged.
		ResourcesUtil.getInstance().getPersistenceRemote().update(woDO);
		if(setQueue && !queueid.equals(oldQueueId))
		{
			// Queue and technician notifications go out only when the value really changed and
			// after the update is stored.
			QueueUtil.getInstance().checkAndSendQNotification(woID);
		}
		if(setTech && !techid.equals(oldTechId)) 
		{
		  try{
			NotificationFactory.getInstance().notifyOnRequest(woID,new Long(techid.longValue()),"Technician",null);	
		  }catch(Exception e){
			  logger.log(Level.SEVERE,"Exception while trying to send notification to the request.",e);
		  }
		}
	}
	
	/**
	 * True only when a Queue_Technician row links the two ids; null arguments or a failed lookup
	 * give false, which blocks the reassignment in setSlaActionsToWorkOrder.
	 */
	public boolean checkQueueTech(Long queueID,Long techID){
		boolean check = false;
		try{
			if(techID!=null && queueID!=null){
				System.out.println("INside check tech and q "+ techID+","+queueID);
				Criteria criteria = new Criteria(new Column("Queue_Technician","QUEUEID"),queueID,QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(new Column("Queue_Technician","TECHNICIANID"),techID,QueryConstants.EQUAL));
				DataObject dObj = ResourcesUtil.getInstance().getPersistenceRemote().get("Queue_Technician",criteria);
				if(dObj.containsTable("Queue_Technician")){
					check = true;
				}
			}
		}catch(Exception e){
			logger.log(Level.SEVERE," Exception while trying checkQueueTech() ");
		}
		return check;
	}
	
	/**
	 * Turns every pending operation in input into WorkOrderHistoryDiff rows in output, one per
	 * changed column, with previous and current values as strings or null. Rows that report no
	 * changed indices add nothing. The WORKORDERID, DESCRIPTION and FULLDESCRIPTION columns are
	 * skipped.
	 */
	public void getUpdatedData(DataObject input,DataObject output)
                                throws Exception
        {
                List actionList = input.getOperations();
                int length = actionList.size();
                for(int i=0;i<length;i++)
                {
                        ActionInfo ai = (ActionInfo) actionList.get(i);
                        Row modifiedRow = ai.getValue();
                        java.util.List changedIndices = modifiedRow.getChangedColumnIndices();
                        java.util.List columnList = modifiedRow.getColumns();
                        if(changedIndices != null)
                        {
                                int length1 = changedIndices.size();
                                for(int j=0;j<length1;j++)
                                {
                                        Integer changedColumn = (Integer) changedIndices.get(j);
                                        Object currentValue = modifiedRow.get(changedColumn.intValue());
                                        Object oldValue = modifiedRow.getOriginalValue(changedColumn.intValue());
                                        Row updatedRow = new Row("WorkOrderHistoryDiff");
                                        // Changed-column indices start at 1 while the column list
                                        // starts at 0, hence the minus one.
                                        String colName = (String) columnList.get(changedColumn.intValue()-1);
                                        if( colName.equals("WORKORDERID") || colName.equals("DESCRIPTION") || colName.equals("FULLDESCRIPTION") )
                                        {
                                                continue;
                                        }
                                        updatedRow.set("COLUMNNAME",colName);
                                        updatedRow.set("PREV_VALUE",oldValue==null?null:oldValue.toString());
                                        updatedRow.set("CURRENT_VALUE",currentValue==null?null:currentValue.toString());
                                        output.addRow(updatedRow);
                                }
                        }
                }
        }

	// Highest enabled resolution (SLA) escalation level per SLA, cached until cleared for the next department
	private HashMap getSLAConfiguredLevels(Long departmentID) throws Exception {

		// The departmentID is used only when the cache is empty, so callers must clear slaToLevel
		// when switching departments, as checkForRequestOverDue does. Example: enabled SLA rows
		// for SLA 5 at levels 1, 3 and 2 leave 3 in the map. A department with no such rows keeps
		// the map empty and reloads on every call.
		if(slaToLevel== null || slaToLevel.size()<=0){
			DataObject escalateDO = ServiceDeskUtil.getInstance().getSLAEscalationDO(departmentID);
			if(!escalateDO.isEmpty() && escalateDO.containsTable("SLAEscalation")){
				Criteria crit2=new Criteria(Column.getColumn("SLAEscalation","STATUS"),Boolean.TRUE,QueryConstants.EQUAL);
				crit2=crit2.and(new Criteria(Column.getColumn("SLAEscalation","ESCALATION_TYPE"),SLA,QueryConstants.EQUAL));
				slaToLevel=new HashMap();
				Iterator it = escalateDO.getRows("SLAEscalation",crit2);
				while(it.hasNext()){
					Row escRow = (Row)it.next();
					Integer level = (Integer)escRow.get("LEVEL");
					Integer slaId =  (Integer)escRow.get("SLAID");
					Integer preLevel = (Integer) slaToLevel.get(slaId);
					if(preLevel == null){
						slaToLevel.put(slaId, level);
					}else if(level > preLevel){
						slaToLevel.put(slaId, level);
					}
				}
			}
		}
		return slaToLevel;
	}

	/**
	 * Sets ISESCALATED in a single update over all the ids; duplicate ids from several rows are
	 * harmless inside the IN filter. An empty list skips the update.
	 */
	private void setEscalatedForWorkOrders(ArrayList woList) throws Exception{

		logger.log(Level.INFO,"In setEscalatedForWorkOrders with WorkOrders {0}",woList);
		if(woList.size()>0){
			UpdateQueryImpl uql = new UpdateQueryImpl("WorkOrderStates");
			uql.setUpdateColumn("ISESCALATED",Boolean.TRUE);
			Criteria crit = new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"),woList.toArray(),QueryConstants.IN);
			uql.setCriteria(crit);
			ResourcesUtil.getInstance().getPersistenceRemote().update(uql);
		}else{
			logger.log(Level.INFO,"woList passed is empty. No workorder to update");
		}
	}
}

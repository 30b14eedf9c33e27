package com.adventnet.servicedesk.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.contract.util.ServiceContractUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APIUtil
{
	public static Logger logger    = Logger.getLogger(APIUtil.class.getName());

    public static HashMap fetchRequestTimeEntryDetails(DataObject woDO, Long requestCostID, boolean htmlFormat, Long userId) throws Exception
	{

		HashMap requestTimeEntryHash = new HashMap();

		HashMap contractValueHash = new HashMap();
		HashMap timeEntryHash = new HashMap();
		HashMap totalCostValueHash = new HashMap();

		// A null or empty object yields an empty map with none of the "total", "timeEntries" or
		// "contractDetails" keys.
		if(woDO==null || woDO.isEmpty()){	
			return requestTimeEntryHash;
		}

		Long contractID = null;
		String nullStr  = null;
		// Every lookup below is tied to the work order of the first RequestCharges row.
		Long requestID = (Long) woDO.getFirstValue("RequestCharges" , "WORKORDERID");

		Long departmentID = null;
		Criteria wodeptCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestID, 0);
		Row wodeptRow = woDO.getRow("WorkOrder", wodeptCrit);
		if(wodeptRow != null){
			departmentID = (Long) wodeptRow.get("DEPARTMENTID");
		}

		Double totalCost = null;
		long totalTimeSpent = 0;
		Hashtable cost_hash = new Hashtable();
		Long supportPlanTypeID = null;
		String costStr = "SupportRepCostperhour";
		// Contract rates are used only when the contract table is loaded and the request has a
		// contract row. In every other case the department's technician costs are used.
		if(woDO.containsTable("WorkOrder_ServiceCTR")){
			Criteria wocontractCrit = new Criteria(Column.getColumn("WorkOrder_ServiceCTR", "WORKORDERID"), requestID, 0);
			Row wocontractRow = woDO.getRow("WorkOrder_ServiceCTR", wocontractCrit);
			if(wocontractRow != null) {
				contractID = (Long) wocontractRow.get("CONTRACTID");
			}

			String contractName = null; String contractNumber = null; Long supportPlanID = null;
			Double contractcostperhour = null; Double costperincident = null;
			String contractcostperhourst = null; String costperincidentst = null;
			String supportPlanName  = null; String supportPlanTypeName  = null;
			if(contractID != null){
				Criteria contractCrit = new Criteria(Column.getColumn("ServiceCTR", "CONTRACTID"), contractID, 0);
				Row contractRow = woDO.getRow("ServiceCTR", contractCrit);
				if(contractRow != null) {
					contractName = (String) contractRow.get("CONTRACTNAME");
					contractNumber = (String) contractRow.get("CONTRACTNUMBER");
					supportPlanID = (Long) contractRow.get("SUPPORTPLAN_ID");
				}
				if(supportPlanID != null){
					Criteria supportPlanCrit = new Criteria(Column.getColumn("SupportPlanDefinition", "SUPPORTPLAN_ID"), supportPlanID, 0);
					Row supportPlanRow = woDO.getRow("SupportPlanDefinition", supportPlanCrit);
					if(supportPlanRow != null) {
						supportPlanName = (String) supportPlanRow.get("SUPPORTPLANNAME");
						supportPlanTypeID = (Long) supportPlanRow.get("SUPPORTPLANTYPEID");
					}
					
				}
				if(supportPlanTypeID != null){
					Criteria supportPlanTypeCrit = new Criteria(Column.getColumn("SupportPlanTypeDefinition", "SUPPORTPLANTYPEID"), supportPlanTypeID, 0);
					Row supportPlanTypeRow = woDO.getRow("SupportPlanTypeDefinition", supportPlanTypeCrit);
					if(supportPlanTypeRow != null) {
						supportPlanTypeName = (String) supportPlanTypeRow.get("SUPPORTPLANTYPENAME");
					}
					
				}
				// The plan type decides the key under which each entry's rate is stored: 2 gives
				// "CostPerIncident", 1 gives "CostPerHour", and any other type or no contract
				// keeps "SupportRepCostperhour".
				if(supportPlanTypeID!=null && !supportPlanTypeID.equals("") && supportPlanTypeID.longValue() == 2){
					costStr = "CostPerIncident";
				}
				if(supportPlanTypeID!=null && !supportPlanTypeID.equals("") && supportPlanTypeID.longValue() == 1){
					costStr = "CostPerHour";
				}
				
				if(supportPlanName != null && !"".equals(supportPlanName)){
					contractValueHash.put("supportPlan",supportPlanName);
					// The plan type name may be stored as null when its row is absent.
					contractValueHash.put("supportPlanTypeName",supportPlanTypeName);
				}
				if(contractNumber != null && !"".equals(contractNumber)){
					contractValueHash.put("contractNumber",contractNumber);
				}
				if(contractName != null && !"".equals(contractName)){
					contractValueHash.put("contract",contractName);
					// The contract ID is exposed only together with a non-empty contract name.
					contractValueHash.put("contractID",contractID.toString());
				}
				ServiceContractUtil ctrUtil = ServiceContractUtil.getInstance();
				Long contractInfoID = ctrUtil.getContractInfoForRequest(new Long((long)contractID));
				if(contractInfoID!=null){
					Hashtable rateType = ctrUtil.getRateTypes(contractInfoID,null);
					cost_hash = (Hashtable) rateType.get("rateTypeCost");
				}
			}
			else{
				cost_hash = WorkOrderUtil.getInstance().getAllTechniciansCost(departmentID);
			}
		}
		else{
			cost_hash = WorkOrderUtil.getInstance().getAllTechniciansCost(departmentID);
		}


		Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("TimeEntry_Fields", departmentID);
		Vector timeEntryVector = new Vector();
		Iterator itr = woDO.getRows("RequestCharges");
		while(itr.hasNext())
		{
			long timespentms = 0;
			long executedTime = 0;
			Row woRow = (Row) itr.next();
			Long reChargeID = (Long) woRow.get("REQUESTCHARGEID");
			logger.log(Level.INFO, "reChargeID : {0}", reChargeID);
			Long reChargeTypeID = (Long) woRow.get("REQUESTCHARGETYPEID");
			Long ownerID = (Long) woRow.get("OWNERID");
			String ownerName = null;
			// A failed user lookup leaves "createdBy" null instead of failing the whole request.
			try{
				ownerName = ServiceDeskUtil.getInstance().getUserName(ownerID);
			}
			catch(Exception e){
				//throw away
			}
			String htmldescription = (String) woRow.get("DESCRIPTION");
			String description = htmldescription;
			if(!htmlFormat){
				description = ServiceDeskUtil.getInstance().getText(htmldescription);
			}
			// MM2COMPLETEREQUEST is in milliseconds and must be non-null to unbox. For example,
			// 5,400,000 ms is 5400 s, or 90 min, giving hours "1" and minutes "30". 540,000 ms
			// gives "0" and "09".
			timespentms = (Long) woRow.get("MM2COMPLETEREQUEST");
			totalTimeSpent += timespentms;
			long timespentsec = timespentms/1000;
			long timespentmin = timespentsec/60;
			long timespenthours = timespentmin/60;
			timespentmin = timespentmin%60;
			String hoursTimeSpent = ""+timespenthours;
			String minsTimeSpent = null;
			if(timespentmin < 10){
				minsTimeSpent = "0"+timespentmin;
			}
			else{
				minsTimeSpent = ""+timespentmin;
			}
			executedTime = (Long) woRow.get("EXECUTEDTIME");
			String executedTimeStr = ServiceDeskUtil.getInstance().getTimeAsString(userId,executedTime,null);
			Double addCost = (Double) woRow.get("ADDCOST");
			Double cost = (Double) woRow.get("AMOUNT");
			String chargeType = (String) woRow.get("CHARGETYPE");
			String coststr = null; String addcoststr = null;
			if(addCost != null){
				addcoststr = addCost.toString();
			}
			if(cost != null){
				coststr = cost.toString();
			}
			// totalCost stays null until the first non-null amount, and null amounts are skipped.
			// If every amount is null, "totalCost" is null.
			if(totalCost != null){
				if(cost != null){
					totalCost = totalCost + cost;
				}
			}
			else{
				totalCost = cost;
			}
			String supportRepName = null;
			Long supportRepID = null;
			Criteria techCrit = new Criteria(Column.getColumn("RCTechnicianIDs", "REQUESTCHARGEID"), reChargeID, 0);
			Row techRow = woDO.getRow("RCTechnicianIDs", techCrit);
			if(techRow != null) {
				supportRepID = (Long) techRow.get("TECHNICIANID");
				Criteria aaauserCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), supportRepID, 0);
				Row aaauserRow = woDO.getRow("AaaUser", aaauserCrit);
				if(aaauserRow != null) {
					supportRepName = (String) aaauserRow.get("FIRST_NAME");
				}
			}
			String reChargeTypeName = null;
			Criteria reqChargeTypeCrit = new Criteria(Column.getColumn("RequestChargeType", "REQUESTCHARGETYPEID"), reChargeTypeID, 0);
			Row reqChargeTypeRow = woDO.getRow("RequestChargeType", reqChargeTypeCrit);
			if(reqChargeTypeRow != null) {
				reChargeTypeName = (String) reqChargeTypeRow.get("REQUESTCHARGETYPENAME");
			}
			String rateTypeName = null;
			Long rateTypeID = (Long) woRow.get("RATETYPEID");
			if(rateTypeID != null){
				Criteria rateTypeCrit = new Criteria(Column.getColumn("RateTypeDefinition", "RATETYPEID"), rateTypeID, 0);
				Row rateTypeRow = woDO.getRow("RateTypeDefinition", rateTypeCrit);
				if(rateTypeRow != null) {
					rateTypeName = (String) rateTypeRow.get("RATETYPENAME");
					try{
						// The stored rate type name is used as a key into an en_US bundle. If the
						// lookup throws, the raw name is kept.
						SDResourceBundle bnd = new SDResourceBundle(new Locale("en","US"));
						rateTypeName = bnd.getString(rateTypeName);
					}
					catch(Exception e){
						//throw away
					}
					
				}
			}
			

			// With no requestCostID every charge is listed. Otherwise only the charge with that ID
			// is kept. The skip happens after time and cost are added to the totals, so "total"
			// always covers every charge of the request.
			if(requestCostID!=null && (requestCostID==null || !requestCostID.equals(reChargeID))){
				continue;
			}

			HashMap timeEntryValueHash = new HashMap();
			// A charge with no technician first name is left out of the list but still counts
			// toward the totals above.
			if(supportRepName != null && !"".equals(supportRepName))
			{
				String teCost = "0.0";
				if(contractID!=null)
				{
					if(supportPlanTypeID!=null && !supportPlanTypeID.equals("") 
						&& (supportPlanTypeID.longValue() == 2 || supportPlanTypeID.longValue() == 1))
					{
						// Under a contract, cost_hash is keyed by rate type ID and holds Double
						// rates. It stays empty when no contract info is found, so the rate falls
						// back to "0.0".
						Double tecost = (Double)cost_hash.get(rateTypeID);
						if(tecost!= null)
						{
							teCost = tecost.toString();
						}
					}
				}
				else
				{
					// Without a contract, cost_hash comes from the department's technician costs,
					// keyed by the technician ID as a String and holding String values.
					teCost = (String)cost_hash.get(supportRepID.toString());
				}
				// A missing rate is reported as "0.0", never null.
				teCost = (teCost == null)?teCost="0.0":teCost;

				timeEntryValueHash.put("timeEntryID", reChargeID.toString());
				timeEntryValueHash.put(costStr, teCost);
				timeEntryValueHash.put("supportrep", supportRepName);
				if(reChargeTypeName != null && !"".equals(reChargeTypeName)){
					timeEntryValueHash.put("timeEntryType", reChargeTypeName);
				}
				else{
					timeEntryValueHash.put("timeEntryType", nullStr);
				}
				if(executedTimeStr != null && !"".equals(executedTimeStr)){
					timeEntryValueHash.put("executedTime", executedTimeStr);
				}
				else{
					timeEntryValueHash.put("executedTime", nullStr);
				}
				if(hoursTimeSpent != null && !"".equals(hoursTimeSpent)){
					timeEntryValueHash.put("hoursTakenToResolve", hoursTimeSpent);
				}
				else{
					timeEntryValueHash.put("hoursTakenToResolve", nullStr);
				}
				if(minsTimeSpent != null && !"".equals(minsTimeSpent)){
					timeEntryValueHash.put("minutesTakenToResolve", minsTimeSpent);
				}
				else{
					timeEntryValueHash.put("minutesTakenToResolve", nullStr);
				}
				if(addcoststr != null && !"".equals(addcoststr)){
					timeEntryValueHash.put("additionalCost", addcoststr);
				}
				else{
					timeEntryValueHash.put("additionalCost", nullStr);
				}
				if(coststr != null && !"".equals(coststr)){
					timeEntryValueHash.put("cost", coststr);
				}
				else{
					timeEntryValueHash.put("cost", nullStr);
				}
				if(ownerName != null && !"".equals(ownerName)){
					timeEntryValueHash.put("createdBy", ownerName);
				}
				else{
					timeEntryValueHash.put("createdBy", nullStr);
				}

				if(chargeType != null && !"".equals(chargeType)){
					timeEntryValueHash.put("chargeType", chargeType);
				}

				if(rateTypeName != null && !"".equals(rateTypeName)){
					timeEntryValueHash.put("rateType", rateTypeName);
				}
				else{
					timeEntryValueHash.put("rateType", nullStr);
				}
				// User-defined fields are copied only when more than one field is defined. Their
				// names become extra keys in the entry and can overwrite the fixed keys.
				if(udfVector.size()>1){
					TreeMap udfTreeMap = new TreeMap(new CompareImpl());
					udfTreeMap = ServiceDeskUtil.getInstance().getUDFColumValues("TimeEntry_Fields",udfVector,reChargeID);
					Set setudf = udfTreeMap.entrySet();
					Iterator it = setudf.iterator();
					for (int k = 0; k < udfTreeMap.size(); k++) {
						Map.Entry entry = (Map.Entry) it.next();
						String udfName = (String)entry.getKey();
						String udfValue = (String)entry.getValue();
						timeEntryValueHash.put(udfName, udfValue);
					}
				}
				if(description != null && !"".equals(description)){
					timeEntryValueHash.put("description", description);
				}
				else{
					timeEntryValueHash.put("description", nullStr);
				}

				timeEntryVector.add(timeEntryValueHash);
			}

		}
		timeEntryHash.put("timeentry",timeEntryVector);

		// Same split as for each entry, applied to the summed milliseconds. Hours are not capped,
		// so 25 h 5 min gives "25" and "05".
		long totalTimeSpentsec = totalTimeSpent/1000;
		long totalTimeSpentmin = totalTimeSpentsec/60;
		long totalTimeSpenthours = totalTimeSpentmin/60;
		totalTimeSpentmin = totalTimeSpentmin%60;
		String hoursTotalTimeSpent = ""+totalTimeSpenthours;
		String minsTotalTimeSpent = null;
		if(totalTimeSpentmin < 10){
			minsTotalTimeSpent = "0"+totalTimeSpentmin;
		}
		else{
			minsTotalTimeSpent = ""+totalTimeSpentmin;
		}
		String totalCoststr = null;
		if(totalCost != null){
			totalCoststr = totalCost.toString();
		}
		if(hoursTotalTimeSpent != null && !"".equals(hoursTotalTimeSpent)){
			totalCostValueHash.put("totalHoursTakenToResolve", hoursTotalTimeSpent);
		}
		else{
			totalCostValueHash.put("totalHoursTakenToResolve", nullStr);
		}
		if(minsTotalTimeSpent != null && !"".equals(minsTotalTimeSpent)){
			totalCostValueHash.put("totalMinutesTakenToResolve", minsTotalTimeSpent);
		}
		else{
			totalCostValueHash.put("totalMinutesTakenToResolve", nullStr);
		}
		
		if(totalCoststr != null && !"".equals(totalCoststr)){
			totalCostValueHash.put("totalCost", totalCoststr);
		}
		else{
			totalCostValueHash.put("totalCost", nullStr);
		}

		// "total" and "timeEntries" are always added, since both maps are filled above.
		// "contractDetails" is added only when some contract field was found.
		if(totalCostValueHash != null && totalCostValueHash.size() > 0){
			requestTimeEntryHash.put("total",totalCostValueHash);
		}
		if(timeEntryHash != null && timeEntryHash.size() > 0){
			requestTimeEntryHash.put("timeEntries",timeEntryHash);
		}
		if(contractValueHash != null && contractValueHash.size() > 0){
			requestTimeEntryHash.put("contractDetails",contractValueHash);
		}

		return requestTimeEntryHash;

	}
    	/**
    	 * True when at least one note exists for the request.
    	 */
    	public static boolean checkNotesForRequest(Long requestID) throws Exception {
		Criteria notescrit = new Criteria(Column.getColumn("Notes", "WORKORDERID"), requestID , 0 );
		Long noteID = (Long)DBUtilities.getInstance().getResultObject("Notes",notescrit,"NOTESID");
		if(noteID == null){
			return false;
		}
		return true;
	}

	public static Long getWorkOderIDForNote(Long noteID) throws Exception {
		Criteria notescrit = new Criteria(Column.getColumn("Notes", "NOTESID"), noteID , 0 );
		Long requestID = (Long)DBUtilities.getInstance().getResultObject("Notes",notescrit,"WORKORDERID");
		return requestID;
	}

	public static HashMap fetchRequestNotesDetails(Long woID,boolean htmlFormat, Long userId, Long deptId) throws Exception {
		return fetchRequestNotesDetails(woID, null, htmlFormat, userId, deptId);
	}

	/**
	 * woID must be non-null. A noteId narrows the result to that single note. When nothing
	 * matches, the map still carries "requestDetails" and an empty "note" list.
	 */
	public static HashMap fetchRequestNotesDetails(Long woID, Long noteId, boolean htmlFormat, Long userId, Long deptId) throws Exception {
		  
		  	HashMap requestNotesHash = new HashMap();
			HashMap requestDetailsHash = new HashMap();
			HashMap notesHash = new HashMap();
			Vector notesVector = new Vector();

			Criteria notescrit = new Criteria(Column.getColumn("Notes", "WORKORDERID"), woID, 0);
			if(noteId != null) {
				notescrit = notescrit.and(new Criteria(Column.getColumn("Notes", "NOTESID"), noteId, 0));
			}
			DataObject noteDO = ResourcesUtil.getInstance().getPersistenceRemote().get("Notes", notescrit);

			requestDetailsHash.put("requestID",woID.toString());

			if(noteDO != null && !noteDO.isEmpty()){

				Iterator it = noteDO.getRows("Notes");
				while(it.hasNext()){
					Row row = (Row)it.next();
					
					Long noteAddedUserId = (Long)row.get("USERID");

					HashMap noteHash = getNoteHash(row,htmlFormat);
					notesVector.add(noteHash);

				}
			}

			notesHash.put("note",notesVector);
			requestNotesHash.put("requestDetails",requestDetailsHash);
			requestNotesHash.put("notes",notesHash);
			return requestNotesHash;
	}

	public static HashMap getNoteHash(Row row, boolean htmlFormat) throws Exception{

		StringUtil strUtil = StringUtil.getInstance();
		Long noteID = (Long)row.get("NOTESID");
		logger.log(Level.INFO, "noteID "+noteID);
		Long userID = (Long)row.get("USERID");
		Long time = (Long)row.get("NOTESDATE");
		// Formatted with no user, unlike charge times, which use the caller's user ID.
		String createdTimeStr = ServiceDeskUtil.getInstance().getTimeAsString(null,time,null);
			String htmlNotesText = (String)row.get("NOTESTEXT");
		
		// Line breaks become <br> before the optional plain-text conversion, so both output forms
		// start from the same markup.
		htmlNotesText = strUtil.replaceSomeString(htmlNotesText,"\n","<br>");
		
		htmlNotesText = strUtil.replaceSomeString(htmlNotesText,"&lt;BR&gt;","<br>");
		String notesText = htmlNotesText;
		if(!htmlFormat){
			notesText = ServiceDeskUtil.getInstance().getText(htmlNotesText);
		}
		// ISPUBLIC must be non-null, and it is returned as its string form.
		String isPublic = row.get("ISPUBLIC").toString();

		String userName = userName = ServiceDeskUtil.getInstance().getUserName(userID);

		HashMap noteHash = new HashMap();
		noteHash.put("noteID",noteID.toString());
		if(userName != null && !"".equals(userName)){
			noteHash.put("createrName",userName);
		}
		if(createdTimeStr != null && !"".equals(createdTimeStr)){
			noteHash.put("createdTime",createdTimeStr);
		}
		noteHash.put("isPublic",isPublic);
		if(notesText != null && !"".equals(notesText)){
			noteHash.put("comments",notesText);
		}


		return noteHash;
	}

	/**
	 * A new Vector is built on each call, so callers may change it. The order of the entries is
	 * fixed.
	 */
	public static Vector getDuringValues(){
		Vector during = new Vector();
		during.add("today");
		during.add("yesterday");
		during.add("this_week");
		during.add("last_week");
		during.add("this_month");
		during.add("last_month");
		return during;
	}
}

package com.calvodex.supportcenter.activity.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ActivityUtil
{

	/**
	 * Builds the field map for the next occurrence of a recurring activity from the stored one,
	 * moving the start to the following occurrence and counting down any fixed occurrence count.
	 */
	private HashMap createHashForNextRecEventFromOldRecAct(DataObject dObj) throws Exception
	{
		HashMap map = new HashMap();
		Row actRow = dObj.getRow("ActivityDefinition");
		Long createdBy = ((Long) actRow.get("CREATEDBY"));
		String title = ((String) actRow.get("TITLE"));
		String desc = ((String) actRow.get("DESCRIPTION"));
		Integer module = ((Integer) actRow.get("ASSOCIATED_KEY"));
		Long deptId = ((Long) actRow.get("DEPARTMENTID"));
		map.put("CreatedBy", createdBy);
		// Creation time is the current time, not the old activity's.
		map.put("CreatedTime", System.currentTimeMillis());
		map.put("Title", title);
		map.put("Description", desc);
		map.put("ModuleRelation", module.toString());
		// Module 0 has no related record; any value other than 0 to 3 is read from User_Activity.
		if (!module.equals(0))
		{
			Long relatedModuleId;
			if (module.equals(1))
			{
				Row woAct = dObj.getRow("WorkOrder_Activity");
				relatedModuleId = ((Long) woAct.get("WORKORDERID"));
			}
			else if (module.equals(2))
			{
				Row contractAct = dObj.getRow("ServiceCTR_Activity");
				relatedModuleId = ((Long) contractAct.get("CONTRACTID"));
			}
			else if (module.equals(3))
			{
				Row customerAct = dObj.getRow("Customer_Activity");
				relatedModuleId = ((Long) customerAct.get("CUSTOMER_ID"));
			}
			else
			{
				Row userAct = dObj.getRow("User_Activity");
				relatedModuleId = ((Long) userAct.get("CUSTOMER_ID"));
			}
			map.put("RelatedModuleId", relatedModuleId.toString());
		}
		map.put("DepartmentId", deptId);
		map.put("IsRecurring", Boolean.TRUE);
		Row eventRow = dObj.getRow("EventDefinition");
		boolean allDay = ((Boolean) eventRow.get("ALLDAYEVENT"));
		Long startTime = (Long) eventRow.get("STARTTIME");
		Long dueTime = ((Long) eventRow.get("ENDTIME"));
		String location = ((String) eventRow.get("LOCATION"));
		boolean notifyInvitees = ((Boolean) eventRow.get("NOTIFYINVITEES")).booleanValue();
		boolean updateInfiteeres = ((Boolean) eventRow.get("UPDATEINVITEERES")).booleanValue();
		String privacy = ((String) eventRow.get("PRIVACY"));
		// The original start is kept so the duration can still be computed after startTime moves.
		Long oldStartTime = startTime;
		map.put("StartDate", startTime);
		map = this.getDecodedRecInfoHash(dObj, map);
		String startDateList = this.getStartTimeListForRecAct(map);
		String[] startDateListArr = startDateList.split(",");
		// the second entry is the start of the next occurrence
		startTime = new Long(startDateListArr[1]);
		String recRange = (String) map.get("RecRange");
		String[] rangeInfoArr = recRange.split("-");
		// a range of the form "1-n" counts occurrences; one of them is used up
		if ("1".equals(rangeInfoArr[0]))
		{
			String range = rangeInfoArr[1];
			// For example "1-5" becomes "1-4"; other range forms pass through unchanged.
			int rangeVal = new Integer(range).intValue() - 1;
			range = rangeInfoArr[0] + "-" + rangeVal;
			map.put("RecRange", range);
		}
		map.put("StartDate", startTime);
		if (dueTime != null)
		{
			// Keeps the original duration: start 1000, end 4600 and next start 87400 give due
			// 91000.
			dueTime = startTime + (dueTime - oldStartTime);
			map.put("DueDate", dueTime);
		}
		map.put("Privacy", privacy);
		map.put("NotifyMe", notifyInvitees);
		map.put("NotifyAll", updateInfiteeres);
		map.put("AllDayEvent", allDay);
		map.put("Location", location);
		String inviteesId = "";
		Iterator<?> it = dObj.getRows("Event_Participants");
		while (it.hasNext())
		{
			Row row = (Row) it.next();
			Long userId = (Long) row.get("USERID");
			inviteesId += userId.toString() + ",";
		}
		// Drops the trailing comma. At least one participant row is required, since an empty
		// string would make this throw.
		inviteesId = inviteesId.substring(0, inviteesId.length() - 1);
		map.put("Invitees", inviteesId);
		if (dObj.containsTable("ActivityReminderTask"))
		{
			ArrayList rmList = new ArrayList();
			Iterator itr = dObj.getRows("ActivityReminderTask");
			while (itr.hasNext())
			{
				Row actRmRow = (Row) itr.next();
				String reminderInfo = this.getDecodedReminderInfo(actRmRow);
				rmList.add(reminderInfo);
			}
			map.put("RemindersInfo", rmList);
		}
		map.put("ReminderInfo", null);
		return map;
	}

	/**
	 * True only when an activity with this id exists and was created by this user.
	 */
	private boolean isEventDeletable(Long actId, Long userId) throws Exception
	{
		Criteria crit = new Criteria(Column.getColumn("ActivityDefinition", "ACTIVITYID"), actId, 0);
		Criteria visCrit = new Criteria(Column.getColumn("ActivityDefinition", "CREATEDBY"), userId, 0);
		crit = crit.and(visCrit);
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("ActivityDefinition"));
		sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ACTIVITYID"));
		sqi.setCriteria(crit);
		DataObject dObj = DataAccess.get(sqi);
		if (dObj.containsTable("ActivityDefinition"))
		{
			return true;
		}
		return false;
	}
}

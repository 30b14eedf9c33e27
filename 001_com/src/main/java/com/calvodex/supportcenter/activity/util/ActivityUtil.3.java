package com.calvodex.supportcenter.activity.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.supportcenter.util.ActivityListViewForModules;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class ActivityUtil {
	private static ServiceDeskUtil sdUtil = null;

    /**
     * Builds the list view of activities linked to one record of the given module. custID is the
     * record id for whichever module is named, such as the work order id for "Request".
     */
    public LinkedHashMap<Long, ActivityListViewForModules> getSelectQueryForIndependentEventView(HttpServletRequest request, Long custID, String fromModule,Long departmentID) throws Exception {
        Long userId = sdUtil.getLoggedInUserID(request);
        LinkedHashMap<Long,ActivityListViewForModules>linkedHashMap = new LinkedHashMap<Long,ActivityListViewForModules>();
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("ActivityDefinition"));
        Range range = new Range(1, 0);
        sqi.setRange(range);
        Join join = new Join("ActivityDefinition", "EventDefinition", new String[]{"ACTIVITYID"}, new String[]{"EVENT_ID"}, 1);
        sqi.addJoin(join);
        join = new Join("EventDefinition", "Event_Participants", new String[]{"EVENT_ID"}, new String[]{"EVENT_ID"}, 1);
        sqi.addJoin(join);
        // An activity is returned only when it is in the given department and its event is either
        // public or lists the logged-in user as a participant.
        Criteria crit = new Criteria(Column.getColumn("ActivityDefinition", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
        Criteria critForPublic = new Criteria(Column.getColumn("EventDefinition", "PRIVACY"), "Public", QueryConstants.EQUAL);
        Criteria critForPartIcipantTest = new Criteria(Column.getColumn("Event_Participants", "USERID"), userId, QueryConstants.EQUAL);
        Criteria critForSelection = critForPublic.or(critForPartIcipantTest);
        crit = crit.and(critForSelection);

        // Each module adds both a criterion on its link table and the join to that table, and the
        // two must stay together. An unknown or null fromModule adds neither, so every visible
        // activity in the department is returned.
        if ("Request".equals(fromModule)) {
            Criteria crit1 = new Criteria(Column.getColumn("WorkOrder_Activity", "WORKORDERID"), custID, QueryConstants.EQUAL);
            crit = crit.and(crit1);
            join = new Join("EventDefinition", "WorkOrder_Activity", new String[]{"EVENT_ID"}, new String[]{"ACTIVITYID"}, 2);
            sqi.addJoin(join);
        } else if ("Account".equals(fromModule)) {
            Criteria crit1 = new Criteria(Column.getColumn("Customer_Activity", "CUSTOMER_ID"), custID, QueryConstants.EQUAL);
            crit = crit.and(crit1);
            join = new Join("EventDefinition", "Customer_Activity", new String[]{"EVENT_ID"}, new String[]{"ACTIVITYID"}, 2);
            sqi.addJoin(join);
        } else if ("Contract".equals(fromModule)) {
            Criteria crit1 = new Criteria(Column.getColumn("ServiceCTR_Activity", "CONTRACTID"), custID, QueryConstants.EQUAL);
            crit = crit.and(crit1);
            join = new Join("EventDefinition", "ServiceCTR_Activity", new String[]{"EVENT_ID"}, new String[]{"ACTIVITYID"}, 2);
            sqi.addJoin(join);
        } else if ("Contact".equals(fromModule)) {
            Criteria crit1 = new Criteria(Column.getColumn("User_Activity", "USERID"), custID, QueryConstants.EQUAL);
            crit = crit.and(crit1);
            join = new Join("EventDefinition", "User_Activity", new String[]{"EVENT_ID"}, new String[]{"ACTIVITYID"}, 2);
            sqi.addJoin(join);
        }
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ACTIVITYID"));
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "TITLE"));
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ASSOCIATED_KEY"));
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "CREATEDBY"));
        if ("Request".equals(fromModule)) {
            sqi.addSelectColumn(Column.getColumn("WorkOrder_Activity", "*"));
        } else if ("Account".equals(fromModule)) {
            sqi.addSelectColumn(Column.getColumn("Customer_Activity", "*"));
        } else if ("Contract".equals(fromModule)) {
            sqi.addSelectColumn(Column.getColumn("ServiceCTR_Activity", "*"));
        } else if ("Contact".equals(fromModule)) {
            sqi.addSelectColumn(Column.getColumn("User_Activity", "*"));
        }
        sqi.setCriteria(crit);
        DataObject activityDO = DataAccess.get(sqi);
        // The result is keyed by activity id in row order, so a repeated id keeps one entry
        // holding the values of its last row.
        Iterator it = activityDO.getRows("ActivityDefinition");
        while(it.hasNext()){
            Row activityDefinitionRow = (Row)it.next();
            Long actIdFromDb = (Long)activityDefinitionRow.get("ACTIVITYID");
            String title = (String)activityDefinitionRow.get("TITLE");
            Long createdBy = (Long)activityDefinitionRow.get("CREATEDBY");
            // ASSOCIATED_KEY must be non-null. Values 1 to 4 map to resource-bundle keys, not
            // display text, and match the option values of getAssociated2SelBox. Any other value
            // leaves "-".
            Integer moduleId = (Integer)activityDefinitionRow.get("ASSOCIATED_KEY");
            String module = "-";
            if (moduleId.equals(1)) {
                module = "sdp.admin.requesttemplate.request";
            } else if (moduleId.equals(2)) {
                module = "sdp.admin.roles.addrole.contract";
            } else if (moduleId.equals(3)) {
                module = "sdp.admin.common.account";
            } else if (moduleId.equals(4)) {
                module = "sdp.requests.viewrequest.requester";
            }
            ActivityListViewForModules actListViewForModules = new ActivityListViewForModules();
            // The event is looked up with EVENT_ID equal to the activity id, the same pairing the
            // join uses. Each activity needs that row, and its creator needs an AaaUser row, or
            // getRow yields nothing to read from.
            Criteria critForEventDetails = new Criteria(Column.getColumn("EventDefinition","EVENT_ID"),actIdFromDb,QueryConstants.EQUAL);
            DataObject eventDO = DataAccess.get("EventDefinition",critForEventDetails);
            Row eventDefinitionRow = eventDO.getRow("EventDefinition");
            Long startTime = (Long) eventDefinitionRow.get("STARTTIME");
            String startDate = "-";
            if (startTime != null) {
                // Missing start or end times stay "-". Present ones are formatted with the
                // logged-in user's id passed along.
                startDate = ServiceDeskUtil.getTimeAsString(userId, startTime, "-");
            }
            Long endTime = (Long) eventDefinitionRow.get("ENDTIME");
            String endDate = "-";
            if (endTime != null) {
                endDate = ServiceDeskUtil.getTimeAsString(userId, endTime, "-");
            }
            String location = (String) eventDefinitionRow.get("LOCATION");
            // Only an empty location becomes "-". A null location is stored as null.
            if ("".equals(location)) {
                location = "-";
            }
            Criteria critForCreatorName = new Criteria(Column.getColumn("AaaUser","USER_ID"),createdBy,QueryConstants.EQUAL);
            DataObject actCreatorNameDO = DataAccess.get("AaaUser",critForCreatorName);
            Row aaaUser = actCreatorNameDO.getRow("AaaUser");
            String creator = (String) aaaUser.get("FIRST_NAME");
            actListViewForModules.title = title;
            actListViewForModules.associatedTo = module;
            actListViewForModules.startDate = startDate;
            actListViewForModules.dueDate = endDate;
            actListViewForModules.assignedTo = creator;
            actListViewForModules.location = location;
            linkedHashMap.put(actIdFromDb, actListViewForModules);
        }

        return linkedHashMap;
    }


    public LinkedHashMap<String,String> getTimeIntervalList(Long userID,long noOfInstance,long intervalInLong) throws Exception{
        LinkedHashMap<String,String>lhp = new LinkedHashMap<String,String>();
        Calendar now = Calendar.getInstance();
        // Setting HOUR to 0 together with AM_PM to AM puts the calendar at today's midnight in the
        // default time zone. Milliseconds are left as they are, which the "HH:mm a" output never
        // shows.
        now.set(Calendar.HOUR, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.AM_PM, Calendar.AM);
        long midNightLongValue = now.getTimeInMillis();

        // The interval is added in milliseconds, so 1800000 with 48 instances yields keys "00:00
        // am" through "23:30 pm". HH is the 24-hour field, so afternoon keys read like "13:30 pm".
        // Counts that run past a day repeat a key, and the repeat replaces the value but keeps the
        // key's first position.
        for(int i = 0 ; i < noOfInstance ; i++){
            Date date = new Date(midNightLongValue);
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm a");
            String halfHourInterval = formatter.format(date);
            String timeIn12Format = getTimeInTwelveFormat(halfHourInterval);
            midNightLongValue = midNightLongValue + intervalInLong;
            lhp.put(halfHourInterval,timeIn12Format);            
        }
        return lhp;
    }
    
    /**
     * The lowercasing always happens. When the first character is '0', the character at pos is
     * removed, not necessarily the first one: "09:30 AM" with pos 0 gives "9:30 am". An empty
     * string throws at charAt, and pos must be below the length.
     */
    public static String trimZeroNMakeInLowerCase(String str , int pos) throws Exception{
		String strInLower = str.toLowerCase();
		char aChar = strInLower.charAt(0);
		String firstStr = Character.toString(aChar);
		String zeroAsStr = "0";
		String finalStr;
		if(firstStr.compareTo(zeroAsStr)==0 ){
			finalStr = strInLower.substring(0,pos) + strInLower.substring(pos+1);		
		}
		else{
			finalStr = strInLower;
		}
		return finalStr;
	}
    public JSONObject getAssociated2SelBox(HttpServletRequest request , JSONObject json) throws Exception{    	
    	SDAuthorizationUtil sdAuthUtil = SDAuthorizationUtil.getInstance();
    	// get the resource bundle for the language
    	SDResourceBundle bnd = new SDResourceBundle(request);
    	// The option values are the ASSOCIATED_KEY codes: 0 none, 1 request, 2 contract, 3
    	// account, 4 requester. Each option appears only when the user holds the matching
    	// permission.
    	StringBuilder selBox = new StringBuilder("<select id='mSearch' class='formStyle height19 reletedto' style='width: 110px'>");
		//None opt element
		selBox.append("<option value='0'>");
    	selBox.append(bnd.getString("sdp.admin.technician.addtechnician.departmentname.none"));
    	selBox.append("</option>");
        //requests module 
    	if(sdAuthUtil.isUserPermitted(request,"ViewRequests"))
    	{
    		selBox.append("<option value='1'>");
    		selBox.append(bnd.getString("sdp.requests.common.requests"));
    		selBox.append("</option>");
    	}
    	//contract
    	if(sdAuthUtil.isUserPermitted(request,"ViewServiceContract") && sdUtil.isModuleEnabled("Contracts")){
    		selBox.append("<option value='2'>");
    		selBox.append(bnd.getString("sdp.admin.roles.addrole.contract"));
    		selBox.append("</option>");
    	}

    	// One ViewAccounts permission controls both the account and the requester options.
    	if(sdAuthUtil.isUserPermitted(request,"ViewAccounts"))
    	{
            //account module
    		selBox.append("<option value='3'>");
    		selBox.append(bnd.getString("sdp.admin.common.account"));
    		selBox.append("</option>");

            //User module
    		selBox.append("<option value='4'>");
    		selBox.append(bnd.getString("sdp.requests.viewrequest.requester"));
    		selBox.append("</option>");
    	}

         selBox.append("</select>");
         // The caller's JSON object is changed in place and also returned.
         json.put("assSelBox", selBox.toString());
         return(json);
    }
	
	public JSONObject getRecurringSelBox(HttpServletRequest request , JSONObject json) throws Exception{
    	
    	// get the resource bundle for the language
    	SDResourceBundle bnd = new SDResourceBundle(request);
    	
		// Recurrence codes are 0 none, 1 daily, 2 weekly, 3 monthly and 4 yearly. The none option
		// reuses the "noRefresh" label.
		StringBuilder selBox = new StringBuilder("<select id='recSelB' name='rec_info' class='formStyle height19' style='width:110px;'>");
		//None opt element
		selBox.append("<option value='0'>");
    	selBox.append(bnd.getString("sdp.requests.viewrequest.noRefresh"));
    	selBox.append("</option>");
    	//Daily
		selBox.append("<option value='1'>");
    	selBox.append(bnd.getString("scp.activity.task.daily"));
    	selBox.append("</option>");
            //Weekly
                selBox.append("<option value='2'>");
                selBox.append(bnd.getString("scp.activity.task.weekly"));
                selBox.append("</option>");
            //Monthly
                selBox.append("<option value='3'>");
                selBox.append(bnd.getString("scp.activity.task.monthly"));
                selBox.append("</option>");
            //Yearly
                selBox.append("<option value='4'>");
                selBox.append(bnd.getString("scp.activity.task.yearly"));
                selBox.append("</option>");

        // The caller's JSON object is changed in place and also returned.
        json.put("recSelBox", selBox.toString());
        return(json);
    }


        /**
         * getting no of weeks options for a year.
         */
        public String getSecondOptFirstSelectBox4Year(HttpServletRequest request) throws Exception {
                // Shares its week-number options with the monthly box, so the two lists always
                // match.
                StringBuilder selDayNoForYr = new StringBuilder("<select id='dayInsForYr' style='width: 80px;' class='formStyle'>");
                String options = getSelBoxOptions4WeekNos(request);
                selDayNoForYr.append(options);
                selDayNoForYr.append("</select>");
                return selDayNoForYr.toString();
         }
	
        /**
         * getting no of weeks options for a month.
         */
	public String getSecondOptFirstSelectBox4Month(HttpServletRequest request) throws Exception {
            StringBuilder selDayNoForMon = new StringBuilder("<select id='dayInsForMon' style='width: 80px;' class='formStyle'>");
            String options = getSelBoxOptions4WeekNos(request);
            selDayNoForMon.append(options);
            selDayNoForMon.append("</select>");
            return selDayNoForMon.toString();
         }

        /**
         * getting names of days for second select box in second option for a month.
         */
	public String getSecondOptSecondSelectBox4Month(HttpServletRequest request) throws Exception {
            StringBuilder selectDayForMon = new StringBuilder("<select style='width: 94px;' id='selDayForMon' class='formStyle'>");
            String options = getSelBoxOptions4WeekDaysNames(request);
            selectDayForMon.append(options);
            selectDayForMon.append("</select>");
            return selectDayForMon.toString();
         }

        /**
         * getting names of days for second select box in second option for a year.
         */
	public String getSecondOptSecondSelectBox4Year(HttpServletRequest request) throws Exception {
            StringBuilder selectDayForYr = new StringBuilder("<select style='width: 94px;' id='selDayForYr' class='formStyle'>");
            String options = getSelBoxOptions4WeekDaysNames(request);
            selectDayForYr.append(options);
            selectDayForYr.append("</select>");
            return selectDayForYr.toString();
         }

        /**
         * getting names of days with their id as its value
         */
	public String getSelBoxOptions4WeekDaysNames(HttpServletRequest request ) throws Exception {
            SDResourceBundle bnd = new SDResourceBundle(request);
            // Day values run from 0 for Sunday to 6 for Saturday, with Sunday built first so it
            // heads the list.
            StringBuilder dayOption = new StringBuilder("<option value='0'>"+bnd.getString("sdp.days.sun")+"</option>");
            StringBuilder options = new  StringBuilder("<option value='1'>");
            options.append(bnd.getString("sdp.days.mon"));
            options.append("</option>");
            options.append("<option value='2'>");
            options.append(bnd.getString("sdp.days.tue"));
            options.append("</option>");
            options.append("<option value='3'>");
            options.append(bnd.getString("sdp.days.wed"));
            options.append("</option>");
            options.append("<option value='4'>");
            options.append(bnd.getString("sdp.days.thu"));
            options.append("</option>");
            options.append("<option value='5'>");
            options.append(bnd.getString("sdp.days.fri"));
            options.append("</option>");
            options.append("<option value='6'>");
            options.append(bnd.getString("sdp.days.sat"));
            options.append("</option>");
            dayOption.append(options.toString());
            return dayOption.toString();
        }
        /**
         * getting no of weeks from first to last with id's.
         */
	public String getSelBoxOptions4WeekNos(HttpServletRequest request) throws Exception{
            SDResourceBundle bnd = new SDResourceBundle(request);
            // Week numbers run 1 to 4, and 5 carries the "last" label rather than a fifth week.
            StringBuilder noDayOpt = new StringBuilder("<option value='1'>"+bnd.getString("scp.activity.first")+"</option>");
            StringBuilder options = new  StringBuilder("<option value='2'>");
            options.append(bnd.getString("scp.activity.second"));
            options.append("</option>");
            options.append("<option value='3'>");
            options.append(bnd.getString("scp.activity.third"));
            options.append("</option>");
            options.append("<option value='4'>");
            options.append(bnd.getString("scp.activity.fourth"));
            options.append("</option>");
            options.append("<option value='5'>");
            options.append(bnd.getString("scp.activity.last"));
            options.append("</option>");
            noDayOpt.append(options.toString());
            return noDayOpt.toString();
        }
        /**
         * getting a select box of month names with their id as its value
         */
	public String getFirstOptFirstSelectBox4Year(HttpServletRequest request) throws Exception{
            // Shares its month options with selMonOpt2, and only the element id differs.
            StringBuilder selectMonth = new StringBuilder("<select style='width: 94px;' id='selMonOpt1' class='formStyle'>");
            String options = getSelBoxOptions4MonthNames(request);
            selectMonth.append(options);
            selectMonth.append("</select>");
            return selectMonth.toString();
         }

	public String getSecondOptThirdSelectBox4Year(HttpServletRequest request) throws Exception{
            StringBuilder selectMonth = new StringBuilder("<select style='width: 94px;' id='selMonOpt2' class='formStyle'>");
            String options = getSelBoxOptions4MonthNames(request);
            selectMonth.append(options);
            selectMonth.append("</select>");
            return selectMonth.toString();
         }
	
	public String getSelBoxOptions4MonthNames(HttpServletRequest request) throws Exception{
            SDResourceBundle bnd = new SDResourceBundle(request);
            // Month values run from 0 for January to 11 for December, the same numbering as
            // Calendar.MONTH.
            StringBuilder noDayOpt = new StringBuilder("<option value='0'>"+bnd.getString("sdp.month.jan")+"</option>");
            StringBuilder options = new  StringBuilder("<option value='1'>");
            options.append(bnd.getString("sdp.month.feb"));
            options.append("</option>");
            options.append("<option value='2'>");
            options.append(bnd.getString("sdp.month.mar"));
            options.append("</option>");
            options.append("<option value='3'>");
            options.append(bnd.getString("sdp.month.apr"));
            options.append("</option>");
            options.append("<option value='4'>");
            options.append(bnd.getString("sdp.month.may"));
            options.append("</option>");
            options.append("<option value='5'>");
            options.append(bnd.getString("sdp.month.jun"));
            options.append("</option>");
            options.append("<option value='6'>");
            options.append(bnd.getString("sdp.month.jul"));
            options.append("</option>");
            options.append("<option value='7'>");
            options.append(bnd.getString("sdp.month.aug"));
            options.append("</option>");
            options.append("<option value='8'>");
            options.append(bnd.getString("sdp.month.sep"));
            options.append("</option>");
            options.append("<option value='9'>");
            options.append(bnd.getString("sdp.month.oct"));
            options.append("</option>");
            options.append("<option value='10'>");
            options.append(bnd.getString("sdp.month.nov"));
            options.append("</option>");
            options.append("<option value='11'>");
            options.append(bnd.getString("sdp.month.dec"));
            options.append("</option>");
            noDayOpt.append(options.toString());
            return noDayOpt.toString();
        }
		/**
		 * Transforms the reminder value into a readable format.
		 * @param remInMin value to be transformed.
		 * @return a transformed value of remInMin.
		 */
		public String getAbsoluteReminderTime(long remInMin,HttpServletRequest request)  throws Exception {
			SDResourceBundle bnd = new SDResourceBundle(request);
		    Long remInMinInLong = (Long)remInMin;
		    String reminderValue;

		    // Branches are tried in order, so only the first matching range counts. Worked values:
		    // 45 gives "45" plus the minutes label, 60 the single-hour label, 150 becomes 2 by
		    // integer division by 60, 1085 the fixed "18" with the hours label, 2880 becomes 2
		    // with the days label, and 15000 the one-week label. Every value no earlier branch
		    // matches, including zero and negatives, gets the two-week label.
		    if(remInMin>0 && remInMin<60){				
		    	// The minutes label is always used, even for a count of 1.
		    	reminderValue=remInMinInLong.toString()+" "+bnd.getString("sdp.events.mins");
		    } else if(remInMin>59 && remInMin <61){			    	
		    	reminderValue="1"+" "+bnd.getString("scp.activity.hour");
		    } else if(remInMin>60 && remInMin<1080){
		    	remInMin = remInMin/60;
		    	remInMinInLong = (Long)remInMin;	    	
		    	reminderValue=remInMinInLong.toString()+" "+bnd.getString("sdp.admin.leftpanel.helpdesk.operatinghours.home2");
		    } else if(remInMin>1070 && remInMin < 1080){		    	
		    	reminderValue="1"+" "+bnd.getString("scp.activity.day");
		    } else if(remInMin>1070 && remInMin < 1090){			    	
		    	reminderValue= "18"+" "+bnd.getString("sdp.admin.leftpanel.helpdesk.operatinghours.home2");
		    } else if(remInMin>1430 && remInMin < 10080){
		    	// Integer division by 1440 rounds down, so 4000 gives 2 days.
		    	remInMin = remInMin/1440;
		    	remInMinInLong = (Long)remInMin;
		    	reminderValue=remInMinInLong.toString()+" "+bnd.getString("sdp.contract.addNew.day");
		    } else if(remInMin>10070 && remInMin < 20160){		    	
		    	reminderValue="1"+" "+bnd.getString("sdp.home.week");
		    } else { 				    	
		    	reminderValue="2"+" "+bnd.getString("sdp.home.weeks");
		    }

		    return reminderValue;
		}

	
}

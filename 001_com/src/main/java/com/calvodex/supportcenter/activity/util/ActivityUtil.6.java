package com.calvodex.supportcenter.activity.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class ActivityUtil {

    private static ResourcesUtil resourceUtil=null;


	public JSONObject getRemViewNEditInfo(DataObject viewTaskDO,JSONObject json,HttpServletRequest request,Long userId) throws Exception{
		String reminderInfo="";
		boolean email=false;
		boolean sms=false;
        //here we are assigning the string in the format which will appear in the text box
		String reminderDate="";
		String reminderTime="00:00 AM"; //no I18N
		
		Long parentId=(Long)viewTaskDO.getValue("ActivityDefinition","PARENT_ID",(Criteria)null);
		// Only the reminder belonging to this user is shown. When there is none, the defaults
		// above leave the date and remInfo empty and both checkboxes unchecked.
		Criteria crit=new Criteria(Column.getColumn("ActivityReminderTask","USERID"), userId,0); //no I18N
		Row reminderRow=viewTaskDO.getRow("ActivityReminderTask", crit); //no I18N
		if(reminderRow != null){
			email=(Boolean)reminderRow.get("EMAIL"); //no I18N
			sms=(Boolean)reminderRow.get("SMS");     //no I18N
			Long remindOn=(Long)reminderRow.get("REMINDON"); //no I18N
			reminderDate=ServiceDeskUtil.getTimeAsString(userId, remindOn, "dd-MM-yyyy", "-"); //no I18N
			reminderTime=ServiceDeskUtil.getTimeAsString(userId, remindOn, "HH:mm", "-"); //no I18N
			reminderInfo=ServiceDeskUtil.getTimeAsString(userId, remindOn, "");
		}

		HashMap<String, Object> map=new HashMap<String, Object>();
		map.put("Email", email);
		map.put("Sms", sms);
		map.put("ReminderDate", reminderDate);
		map.put("ReminderTime", reminderTime);
		map.put("ParentId", parentId);
		map.put("UserId", userId);

		String reminderDiv=getReminderDetails4Edit(request,map);

		json.put("remDetail", reminderDiv);
		json.put("remInfo", reminderInfo);
        return json;
    }

	public String getReminderDetails4Edit(HttpServletRequest request,HashMap<String, Object> map) throws Exception{
		
		String reminderDate=(String)map.get("ReminderDate");
		String reminderTime=(String)map.get("ReminderTime");
		// Unboxing throws NullPointerException if the map lacks Email or Sms.
		boolean email=(Boolean) map.get("Email");
		boolean sms=(Boolean) map.get("Sms");
		Long userId=(Long) map.get("UserId");
		
	    // 48 steps of 1800000 ms (30 minutes each) span 24 hours.
	    LinkedHashMap linkedHashMap= getTimeIntervalList(userId,48,1800000);
    	
	    String options=getRemindOnTimeInterval(linkedHashMap,userId,true);
        StringBuilder remindMeOnTime=new StringBuilder("<select class='formStyle' style='width:88px;' id='remindOnTimeStr'>");
        remindMeOnTime.append(options);
        remindMeOnTime.append("</select>");
        
        //drop the default selection made for the current time
        String remTimeSelBox=remindMeOnTime.toString();
        // The options were built with isSelected true, which can mark the slot for the current
        // time. That mark is removed first so only the stored reminder time ends up selected.
        remTimeSelBox= remTimeSelBox.replaceFirst(" selected", "");
        //select the option that matches the stored reminder time
        reminderTime=reminderTime+"'";
        // Appending the closing quote ties the match to the end of an option's value attribute, so
        // "08:30'" selects value='08:30'. The default "00:00 AM" never matches a five-character
        // value, so with no stored reminder no option is selected.
        remTimeSelBox=remTimeSelBox.replaceFirst(reminderTime, reminderTime+" selected");
		
        String remOnAr0="<span id='remindDate' style='margin:0px;'><input type='text' readonly='true' id='reMeOnDate' value='"+reminderDate+"'style='width:100px;' Class='formStyle'/><img src='images/spacer.gif' class='scpicon42 cursourPointer' border='0' vspace='5' hspace='5' align='top'></span></label>";
        String remind2MeOnHtml =MessageFormat.format(resourceUtil.getResourceBundle(request).getString("scp.activity.task.remindMeOn"),remOnAr0,remTimeSelBox);

        StringBuilder reminderCal = new StringBuilder();
        reminderCal.append("<script>");
        reminderCal.append("Calendar.setup({inputField: 'reMeOnDate',");
        // This date format must stay in step with the "dd-MM-yyyy" used to fill reminderDate and
        // _taskStartDate.
        reminderCal.append("ifFormat: '%d-%m-%Y',button: 'remindDate',");
        reminderCal.append("align: 'BR',singleClick: true});</script>");

        StringBuilder reminderDiv = new StringBuilder();
        reminderDiv.append("<div class='marginTopTen'>");
        reminderDiv.append(remind2MeOnHtml);
        reminderDiv.append(reminderCal.toString());
        reminderDiv.append("&nbsp;</div><br/>");

        reminderDiv.append("<div class='floatleft'>");
        String emailFace="<input type='checkbox' id='email' class='radiovalign'>";
        if(email){
        	emailFace="<input type='checkbox' id='email' checked class='radiovalign'>";
        }
        String smsFace="<input type='checkbox' id='sms' class='radiovalign'>";
        if(sms){
        	smsFace="<input type='checkbox' id='sms' checked class='radiovalign'>";
        }
        
		String remindMeThrough=MessageFormat.format(resourceUtil.getResourceBundle(request).getString("scp.activity.task.remindMeThrough"),emailFace,smsFace);

		reminderDiv.append(remindMeThrough);

		reminderDiv.append("</div>");
		reminderDiv.append("<div style='margin-left:20px; float:left;'>");

		reminderDiv.append("<img id='remSave' hspace='5' border='0' style='float:left; padding: 0px; cursor: pointer;' class='scpicon13' src='images/spacer.gif'>");
		reminderDiv.append("<img id='remClose' border='0' style='padding: 0px; cursor: pointer;' class='scpicon14' src='images/spacer.gif'>");

		reminderDiv.append("</div>");
        
		return reminderDiv.toString();
	}

	/**
	 * Compares against "remindOn-email-sms", e.g. "1700000000000-1-0" for email only. Any other
	 * text counts as changed, including the getDecodedReminderInfo format with its trailing user
	 * id.
	 */
	public boolean isReminderChanged(Row actReminder,String reminderInfo) throws Exception
	{
		Long remOn=(Long) actReminder.get("REMINDON"); //no i18n
	    boolean email=(Boolean) actReminder.get("EMAIL"); //no i18n
		boolean sms=(Boolean) actReminder.get("SMS"); //no i18n
		String oldRemInfo=remOn.toString();
		if(email){
			oldRemInfo+="-1-";
		}else{
			oldRemInfo+="-0-";
		}
		if(sms){
			oldRemInfo+="1";
		}else{
			oldRemInfo+="0";
		}
		
		return !reminderInfo.equals(oldRemInfo);	
	}
	
		
	public HashMap getDummyHashForRecFinalDate(DataObject dObj,Long startTime) throws Exception
	{
		HashMap map=new HashMap();
		Row recInfoRow = dObj.getRow("Rec_Info");
		String pattern=(String) recInfoRow.get("PATTERN");
		String rangeInfo=(String) recInfoRow.get("RANGE_INFO");
		// RANGE_INFO needs at least three hyphen-separated parts: parts 0 and 1 form the range and
		// part 2 is the time zone. With fewer parts the array index fails.
		String[] recInfo=rangeInfo.split("-");
		String recRange=recInfo[0]+"-"+recInfo[1];
		//rangeType will be same and startTime will differ from the orignal activity
		
		map.put("RecPattern",pattern);
		map.put("RecRange",recRange);
		map.put("TimeZone", recInfo[2]);
		map.put("StartDate", startTime);
		return map;
		
	}
	
	
	
	/**
	 * Fills and returns the caller's map. RemainingCount is set only when REMAINING_ACTIVITIES is
	 * non-null. IsRecurring is set only to false, and only when exactly one activity remains;
	 * otherwise any value already in the map is kept.
	 */
	public HashMap getDecodedRecInfoHash(DataObject dObj,HashMap map) throws Exception{
		
		Row recInfoRow = dObj.getRow("Rec_Info");
		String pattern=(String) recInfoRow.get("PATTERN"); //No I18N
		String rangeInfo=(String) recInfoRow.get("RANGE_INFO");
		String[] rangeInfoArr=rangeInfo.split("-"); //No I18N
		map.put("TimeZone", rangeInfoArr[2]);
		rangeInfo=rangeInfoArr[0]+"-"+rangeInfoArr[1]; //No I18N
		
		Integer remainingAct=(Integer) recInfoRow.get("REMAINING_ACTIVITIES"); //No I18N
		
		map.put("RecPattern",pattern);
		map.put("RecRange",rangeInfo);
		if(remainingAct != null){
			map.put("RemainingCount",remainingAct);
			if(remainingAct.intValue()==1){
				map.put("IsRecurring", Boolean.FALSE);
			}
		}
		
		return map;
		
	}
	
	/**
	 * Produces "remindOn-email-sms-userId", e.g. "1700000000000-1-0-5". A null USERID, REMINDON,
	 * EMAIL or SMS throws NullPointerException on toString or unboxing.
	 */
	public String getDecodedReminderInfo(Row actReminderTask) throws Exception{
		Long userId =(Long) actReminderTask.get("USERID"); 
		Long remindOn=(Long) actReminderTask.get("REMINDON"); //no i18n
		boolean email=(Boolean) actReminderTask.get("EMAIL"); //no i18n
		boolean sms=(Boolean) actReminderTask.get("SMS"); //no i18n

    	String reminderInfo= remindOn.toString();

		if(email){
			reminderInfo+="-1";
		}else{
			reminderInfo+="-0";
		}
		if(sms){
			reminderInfo+="-1-";//NO INT
		}else{
			reminderInfo+="-0-";//NO INT
		}
		
		reminderInfo+=userId.toString();
		return reminderInfo;
		
	}
	
	
	public JSONObject getKeysNElements4Act(HttpServletRequest request,Long userId,JSONObject keysObj,LinkedHashMap<String,String> timeList,boolean isTask)throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(request);

		keysObj.put("titleTxt", "<b>"+bnd.getString("sdp.itil.common.title")+"</b>");//No I18N
		keysObj.put("titleMsg",bnd.getString("scp.activity.defaultTitleMsg"));//No I18N
		keysObj.put("assTo",bnd.getString("scp.activity.task.associateTo"));//No I18N
		keysObj=getAssociated2SelBox(request,keysObj);
		
		
        String searchTxt=bnd.getString("scp.activity.defaultSeachText1");
        keysObj.put("woDefTxt",MessageFormat.format(searchTxt,bnd.getString("sdp.admin.requesttemplate.request")));
        keysObj.put("ctrDefTxt",MessageFormat.format(searchTxt,bnd.getString("sdp.admin.roles.addrole.contract")));
        
        keysObj.put("acDefTxt",MessageFormat.format(bnd.getString("scp.activity.defaultSeachText2"),bnd.getString("sdp.admin.common.account")));
        keysObj.put("conDefTxt",MessageFormat.format(searchTxt,bnd.getString("sdp.requests.viewrequest.requester")));
        
        keysObj.put("sDt","<b>"+bnd.getString("sdp.contract.listView.FDate")+"</b>");//No I18N
        
        StringBuilder startTimeSelBox = new StringBuilder("<select id='strtTm' style='width:87px; margin-right:16px;' class='formStyle height19'>");
        // The same options string feeds the start-time, reminder and recurring reminder boxes, so
        // all three preselect the same upcoming half-hour slot.
        String options=getRemindOnTimeInterval(timeList,userId,true);
        startTimeSelBox.append(options);
        startTimeSelBox.append("</select>");
        keysObj.put("sTime",startTimeSelBox);

        keysObj.put("recAct",bnd.getString("scp.activity.task.repeatTask"));//No I18N
                		
		keysObj=getRecurringSelBox(request,keysObj);
		
		//Daily
		String dayRec="<input type='text' id='recDayVar' name='daily_interval' class='formStyle' style='width:30px;' />";
		keysObj.put("dailyOpt1",MessageFormat.format(bnd.getString("scp.activity.task.repeatEveryDay"),dayRec));

		keysObj.put("dailyOpt2", bnd.getString("scp.activity.dailyRecOpt2"));//No I18N		

		
		//Weekly
		String weekRec="<input type='text' id='recWeekVar' name='weekly_interval' class='formStyle' style='width:30px;' />";
		
		
		keysObj.put("weeklyOpt1",MessageFormat.format(bnd.getString("scp.activity.task.repeatEveryWeek"),weekRec));



		//Monthly
		//first option
		String monthDayInput="<input type=text class='formStyle height19' name='monthly_day' id='dateOn' maxlength='2' style='width: 30px;' >";
		String monthIntervalInput="<input type=text class='formStyle height19' name='monthly_interval' id='monInterval1' maxlength='2' style='width:30px;' >";
		
		keysObj.put("monOpt1",MessageFormat.format(bnd.getString("scp.activity.monthlyRecOpt1"),monthDayInput,monthIntervalInput));
		
		
		
		//second Option
		String weekNosSelBox=getSecondOptFirstSelectBox4Month(request);
		
		
		String weekNameSelBox=getSecondOptSecondSelectBox4Month(request);
		
		//second option input box
		String selBoxOpt3= "<input class='formStyle height19' type='text' name='monthly_2_interval' id='monInterval2' maxlength='2' style='width:30px;' >";
		
		keysObj.put("monOpt2",MessageFormat.format(bnd.getString("scp.activity.monthlyRecOpt2"),weekNosSelBox,weekNameSelBox,selBoxOpt3));
		
		//yearly
		//first option
		String yearDayInput="<input class='formStyle height19' type='text' name='yearly_day' id='yrDate' maxlength='2' style='width:30px;' >";
		String monthNamesSelBox=getFirstOptFirstSelectBox4Year(request);
		
		
		//getting months
		String secondOptMonthNamesSelBox=getSecondOptThirdSelectBox4Year(request);
	
		keysObj.put("yrOpt1",MessageFormat.format(bnd.getString("scp.activity.yearlyRecOpt1"),monthNamesSelBox,yearDayInput));
		
		//second option
		//getting weeks
		weekNosSelBox=getSecondOptFirstSelectBox4Year(request);
		
		//getting days in week
		weekNameSelBox=getSecondOptSecondSelectBox4Year(request);
		
		keysObj.put("yrOpt2",MessageFormat.format(bnd.getString("scp.activity.yearlyRecOpt2"),weekNosSelBox,weekNameSelBox,secondOptMonthNamesSelBox));


		//End date
		keysObj.put("noEDt",bnd.getString("scp.activity.task.noEndDate"));//No I18N
		//End After
		String endAfterArg="<input type='text' id='repeatEndTimeFace' style='width:30px;' name='occurences' class='formStyle' onclick='checkradio()' />";
		keysObj.put("enAftr",MessageFormat.format(bnd.getString("scp.activity.task.endsAfter"),endAfterArg));//No I18N
		
        String id="event_";
        // The prefix keeps the end-date and reminder element ids different between the task and
        // event forms.
        if(isTask) 
        	id="task_";
        String recurringEndDateArg="<span id='"+id+"fromDate2' class='pos-rel'><input type='text' id='"+id+"repeatEndDate' name='recEndTime' readonly='true' style='width:120px;' class='formStyle' />";
		recurringEndDateArg+="&nbsp;<img src='images/spacer.gif' class='scpicon42 cursourPointer' border='0'></span><br/>";
		

		
		//Description
      	keysObj.put("descTxt", bnd.getString("sdp.inventory.newDomain.desc"));
      	
      	keysObj.put("remTxt", bnd.getString("sdp.home.reminder.reminder"));
      	
      	keysObj.put("addTxt", bnd.getString("sdp.inventory.newSW.addButtonValue"));
      	keysObj.put("closeTxt", bnd.getString("sdp.requests.hide"));
      	
      	
      	String remArg0="<span id='"+id+"remindDate' style='margin:0px;'><input type='text' readonly='true' id='"+id+"rmDt' style='width:100px;' class='formStyle'/><img src='images/spacer.gif' class='scpicon42 cursourPointer' border='0' vspace='5' hspace='5' align='top'></span>";
        StringBuilder remindMeOn=new StringBuilder("<select class='formStyle' style='width:100px;' id='rmTm'>");
        remindMeOn.append(options);
        remindMeOn.append("</select>");
        
        StringBuilder recRemindMeOn=new StringBuilder();
        recRemindMeOn.append("<select class='formStyle' style='width:100px;' id='recRmTm'>");
        recRemindMeOn.append(options);
        recRemindMeOn.append("</select>");
        
        String emailBox="<input type='checkbox' id='email' name='remBy' checked styleClass='radiovalign'/>";
        String smsBox="<input type='checkbox' id='sms' name='remBy' styleClass='radiovalign'/>";
        keysObj.put("smsEmail",MessageFormat.format(bnd.getString("scp.activity.task.remindMeThrough"),emailBox,smsBox));//No I18N

		keysObj.put("week_0",bnd.getString("sdp.days.sun"));//No I18N
		keysObj.put("week_1",bnd.getString("sdp.days.mon"));//No I18N
		keysObj.put("week_2",bnd.getString("sdp.days.tue"));//No I18N
		keysObj.put("week_3",bnd.getString("sdp.days.wed"));//No I18N
		keysObj.put("week_4",bnd.getString("sdp.days.thu"));//No I18N
		keysObj.put("week_5",bnd.getString("sdp.days.fri"));//No I18N
		keysObj.put("week_6",bnd.getString("sdp.days.sat"));//No I18N

		HashMap<String,String> map = new HashMap<String,String> ();
		map.put("remArg0",remArg0);//No I18N		
		map.put("remArg1",remindMeOn.toString());//No I18N
		map.put("recRemArg1",recRemindMeOn.toString());//No I18N
		map.put("recEndDtArg0",recurringEndDateArg);//No I18N
	
		// These HTML fragments reach the page through the request attribute "otherVar", not
		// through keysObj.
		request.setAttribute("otherVar",map);//No I18N
				
		keysObj.put("_update", bnd.getString("sdp.admin.productvendor.update"));//No I18N
		keysObj.put("_add",bnd.getString("sdp.inventory.newSW.addButtonValue"));//No I18N
		keysObj.put("_cancel", bnd.getString("sdp.requests.viewrequest.canceltitle"));//No I18N
		Long currentDate=System.currentTimeMillis();
		String startDate=ServiceDeskUtil.getTimeAsString(userId, currentDate, "dd-MM-yyyy", "-");
		
		String currentDay=ServiceDeskUtil.getTimeAsString(userId, currentDate, "EEE", "-");
		currentDay=currentDay.toLowerCase();
		
		// Marks the current weekday. For example, "Mon" becomes the key "#mon", set to true.
		keysObj.put("#"+currentDay,true);
		keysObj.put("_taskStartDate",startDate);
		return keysObj;
	}
	
	public String getRemindOnTimeInterval(LinkedHashMap<String,String> timeList,Long userId,boolean isSelected)throws Exception{
		
		long currentTime=System.currentTimeMillis();
		String curMin=ServiceDeskUtil.getTimeAsString(userId, currentTime, "mm", "-"); //No I18N
		String amPm=ServiceDeskUtil.getTimeAsString(userId, currentTime, "a", "-"); //No I18N
		String curHr=ServiceDeskUtil.getTimeAsString(userId, currentTime, "H", "-"); //No I18N
		
		// Rounds up to the next half hour. Minutes below 30 give :30 of the same hour; otherwise
		// it is :00 of the next hour.
		if(new Long(curMin)<30){
			curMin="30"; //No I18N
		}else{
			curMin="00"; //No I18N
			Long hr=new Long(curHr);
			hr++;
			curHr=hr.toString();
		}
		// Expects the "a" pattern to yield "AM" or "PM". Any other marker skips the 12-hour
		// conversion and the marker flip below.
		if(amPm.equals("PM")){
			Long hr=new Long(curHr);
			if(hr>12){
				hr=hr-12;
			}
			curHr=hr.toString();
		}
		if(curHr.equals("12")){
			if(amPm.equals("AM")){
				amPm="pm";
			}else{
				amPm="am";
			}
		}
		
		// This label must equal an option face exactly to be preselected: unpadded hour and
		// lowercase marker. For example, 14:40 rounds to "3:00 pm".
		String currTime=curHr+":"+curMin+" "+amPm.toLowerCase();
		
		Set setTime=timeList.keySet();
		Collection colTime=timeList.values();
		Iterator itTimeVal=setTime.iterator();
		Iterator it2TimeFace=colTime.iterator();
		StringBuilder options=new StringBuilder();
		// The keySet and values of a LinkedHashMap iterate in the same order, so each key stays
		// paired with its own face.
		while(itTimeVal.hasNext()){
			String val=(String) itTimeVal.next();
			String face=(String) it2TimeFace.next();
			options.append("<option value='");//No i18N
			// Only the first five characters of the key become the value, so every key must be at
			// least five characters long.
			options.append(val.substring(0,5));
		//for selecting the current time
			if(isSelected && face.equals(currTime)){
				options.append("' selected>");//No i18N
			}else{
				options.append("'>");//No i18N
			}
			
			options.append(face);
			options.append("</option>");//No i18N
		}
		return options.toString();
	}
	
}

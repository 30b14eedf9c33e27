package com.calvodex.supportcenter.activity.util;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class ActivityUtil 
{
	private static ServiceDeskUtil sdUtil = null;
	/**
	 * Builds the labels and form markup for the event dialog. The shared activity keys come first
	 * and the event-only keys are put after them, so an event key replaces any activity key of the
	 * same name.
	 */
	public JSONObject getKeysNElements4Event(JSONObject keysObj, HttpServletRequest request, Long userId, Long deptId) throws Exception
	{
		SDResourceBundle bnd = new SDResourceBundle(request);
		
		/** Time List **/
		LinkedHashMap<String, String> timeList =  getTimeIntervalList(userId, 48L, 1800000L);
		
		/** Keys & Elements for Activity **/
		keysObj = getKeysNElements4Act(request, userId, keysObj, timeList, false);
		
		/** Keys & Elements for Events Only**/
		keysObj.put("dDt", "<b>"+bnd.getString("sdp.servicecontract.newcon.to")+"</b>");
		keysObj.put("allDayEve", bnd.getString("scp.activity.event.allDayEvent"));
		
		Long currentDate = System.currentTimeMillis();
		// The default start date is today, formatted dd-MM-yyyy for this user.
		String startDate = ServiceDeskUtil.getTimeAsString(userId , currentDate, "dd-MM-yyyy", "-");
		
		keysObj.put("_eventStartDate", startDate);	
		// The end-time choices reuse the timeList built for the activity keys. 1800000 ms is 30
		// minutes, so 48 steps span 24 hours.
		String options = getRemindOnTimeInterval(timeList,userId,false);

		StringBuilder dueTimeSelBox = new StringBuilder("<select id='duTm' style='width:87px; margin-right:16px;' class='formStyle height19'>");
		dueTimeSelBox.append(options);
		dueTimeSelBox.append("</select>");
	
		keysObj.put("endTime", dueTimeSelBox);
		keysObj.put("endDtMsg", bnd.getString("scp.activity.endDateCompErrMsg"));
		keysObj.put("people", bnd.getString("scp.activity.event.participants"));

		//user selection box
		StringBuilder findParticipantsSelBox = new StringBuilder();
	
		findParticipantsSelBox.append("<select id='listChanged' style='width:283px; height:19px;' class='formStyle height19'>");
		// The option values 0, 1 and 2 choose technician, requester or account manager as the list
		// to search.
		findParticipantsSelBox.append("<option value='0'>");
		findParticipantsSelBox.append(bnd.getString("sdp.admin.leftpanel.users.technician"));
		findParticipantsSelBox.append("</option>");
		findParticipantsSelBox.append("<option value='1'>");
		findParticipantsSelBox.append(bnd.getString("sdp.admin.leftpanel.users.requester"));
		findParticipantsSelBox.append("</option>");
		findParticipantsSelBox.append("<option value='2'>");                            
		findParticipantsSelBox.append(bnd.getString("sdp.admin.leftpanel.users.accountManager"));
		findParticipantsSelBox.append("</option>");
		findParticipantsSelBox.append("</select>");

		keysObj.put("findFrom", findParticipantsSelBox.toString());
		keysObj.put("noSearch", bnd.getString("scp.activity.alertForEmptyParticipantsSearchText"));
		keysObj.put("finalMsg", bnd.getString("scp.activity.event.noParticipants"));
		keysObj.put("mailAddErr", bnd.getString("sdp.reports.report.emailid"));
		keysObj.put("selUsr", bnd.getString("scp.activity.event.selectUser"));
		keysObj.put("emailTxt", bnd.getString("scp.activity.enterEmailManually"));
		keysObj.put("emailInfo", bnd.getString("scp.activity.emailSeperatedByComma"));
		keysObj.put("selList", bnd.getString("scp.activity.event.selectedList"));
		keysObj.put("_clsPart", bnd.getString("sdp.requests.viewrequest.canceltitle"));//cancel

		String permission = "";
		String confCheck = "";
		
		// confCheck records the mail setup: "01" means outgoing mail and the department reply
		// address are both configured, "10" means outgoing mail only, and "00" means neither. The
		// role checked for permission is GlobalAdmin for "01" and "00", and SDAdmin for "10".
		if( sdUtil.isOutgoingMailConfigured() )
		{
			if( sdUtil.isDepartmentReplyAddrConfigured( deptId ) )
			{
				confCheck = "01";
				
				if(SDAuthorizationUtil.getInstance().isUserPermitted( request, "GlobalAdmin")){
					permission = "test1If1";
				}else{
					permission = "test1Else1";
				}
			}
			else
			{
				confCheck = "10";
				
				if(SDAuthorizationUtil.getInstance().isUserPermitted( request, "SDAdmin")){
					permission = "true";
				}else{
					permission = "false";
				}
			}
		}
		else
		{
			// With no outgoing mail but a department reply address set, no branch matches, so
			// permission and confCheck stay empty strings.
			if( !sdUtil.isDepartmentReplyAddrConfigured( deptId ) )
			{
				confCheck = "00";
				
				if(SDAuthorizationUtil.getInstance().isUserPermitted( request, "GlobalAdmin")){
					permission = "true";
				}else{
					permission = "false";
				}
			}
		}
		
		keysObj.put("_permission", permission);
		keysObj.put("_confCheck", confCheck);
		keysObj.put("_mailMsg", bnd.getString("scp.mailConfigSuggession"));
		keysObj.put("_mailErrMsg", bnd.getString("sdp.common.mail.serverErr"));
		keysObj.put("_cntAdminMsg", bnd.getString("sdp.common.mail.contactAdmin"));
		keysObj.put("_mailConfErrMsg", bnd.getString("scp.mailConfigErrMsg"));
		keysObj.put("@asign", bnd.getString("sdp.admin.technician.addtechnician.assign"));
		keysObj.put("@dasign", bnd.getString("sdp.admin.technician.addtechnician.deassign"));
		
		/**
		 * Returning the response
		 */
		
		return keysObj;

	}
	
	}

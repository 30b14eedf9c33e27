/*
 * Links request approvers to their dynamic notifications: each ApprovalDetails row in refDO gets a
 * UserNotifications row for the approver's user, or the matching notification row is deleted when
 * the approver's email maps to no user.
 */
package com.calvodex.supportcenter.notification.persistence;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class RequestApprovalHandler implements CustomNotificationHandler{

	@Override
	public void handleDataObject(DataObject refDO , DataObject dObj) throws Exception {
		
		if(!dObj.isEmpty())
		{
			Iterator notifItr = (dObj.getRows("DynamicNotifications"));
			Iterator apprItr = (refDO.getRows("ApprovalDetails"));
			Row apprRow;
			Row notifRow;
			ArrayList notifyList = new ArrayList();
			while(notifItr.hasNext())
			{
				notifRow=(Row) notifItr.next();
				notifyList.add(notifRow);
			}
			int i=0;
			while(apprItr.hasNext())
			{
				apprRow=(Row) apprItr.next();
				// Rows pair by position, first approval with first notification and so on, so dObj
				// needs at least as many notification rows as refDO has approvals.
				notifRow=(Row) notifyList.get(i);
				i++;
				Row notifUserRow=new Row("UserNotifications");
				notifUserRow.set("DYNAMICNOTIFICATIONID", notifRow.get("DYNAMICNOTIFICATIONID"));
				Long userId =UserAdminUtil.getInstance().getUserIdForEmail((String)apprRow.get("EMAIL"));
				if(userId!=null)
				{
					notifUserRow.set("USERID",userId); 
					dObj.addRow(notifUserRow);
				}
				else
				{
					dObj.deleteRow(notifRow);
				}
			}
		}
	}

}

/*
 * Renders the activity task list table by letting the parent transformer render each header and
 * cell, then overriding selected rendered attributes. It localizes header captions, swaps in
 * localized labels for status, priority and related-to codes, and form-escapes titles. It also
 * formats dates for the session's user, shows a recurrence icon, and picks an enabled or disabled
 * edit-icon class. The column's property name comes from the context, falling back to the
 * configuration's COLUMNALIAS. checkIfColumnRendererable hides the edit column from users without
 * the ModifyActivites permission.
 */
package com.calvodex.supportcenter.activity.action;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ActivityTaskListViewTransformer extends DefaultTransformer
{
	/**
	 * Written to only in checkIfColumnRendererable, when the permission lookup throws.
	 */
	private static Logger logger = Logger.getLogger(ActivityTaskListViewTransformer.class.getName());

	/**
	 * Lets the parent render first, then treats the display name as a resource-bundle key and uses
	 * the localized text as the caption VALUE; the edit column instead gets a blank spacer image.
	 */
	public void renderHeader(TransformerContext tableContext) throws Exception
	{
		super.renderHeader(tableContext);
		String propName = tableContext.getPropertyName();
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		// A null property name is resolved from the column configuration, which is cast to a
		// DataObject, so the edit-column check below still matches.
		if(propName == null)
			propName = (String)((DataObject)tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration","COLUMNALIAS");
		String dispName = tableContext.getDisplayName();
		// A failed lookup, such as a missing key in the bundle, is ignored, so the caption stays
		// the unlocalized display name.
		try
		{
			((DefaultTransformerContext)tableContext).setDisplayName(ResourcesUtil.getInstance().getResourceBundle(request).getString(dispName));
		}
		catch(Exception ex)
		{
		
		}
		// Read back after the lookup, so VALUE holds the localized caption when one was found and
		// the original name otherwise.
		tableContext.getRenderedAttributes().put("VALUE",tableContext.getDisplayName());
		// The edit column's header is a 16-pixel-wide spacer with no text, so the column is as
		// wide as its icon.
		if("EditTaskActivity".equals(propName))
		{
		tableContext.getRenderedAttributes().put("VALUE","<img src=\"/images/spacer.gif\" width=\"16\" height=\"1\">");
		}
	}
	
	/**
	 * Columns not handled below keep exactly what the parent rendered; handled columns overwrite
	 * VALUE, or CSSCLASS for the edit column.
	 */
	public void renderCell(TransformerContext tableContext) throws Exception
	{
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		ResourceBundle rBundle = ResourcesUtil.getInstance().getResourceBundle(request);
		String propName = tableContext.getPropertyName();
		if(propName == null)
		{
			propName = (String)((DataObject)tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration","COLUMNALIAS");
		}
		// The parent renders before the overrides below, so each put here replaces the parent's
		// attribute.
		super.renderCell(tableContext);
		if("EditTaskActivity".equals(propName))
		{
			String loggedInUser = ServiceDeskUtil.getInstance().getLoggedInUserName(request);			
			String owner = (String)tableContext.getAssociatedPropertyValue("AssigedTo");
			String createdBy = (String)tableContext.getAssociatedPropertyValue("CreatedBy");
			String editClass = "editicondis";
			// Editing is enabled only when the logged-in user name equals the row's AssigedTo or
			// CreatedBy value; for example, user "jane" viewing a task assigned to "jane" gets
			// "editicon", anyone else "editicondis".
			if(loggedInUser.equals(owner)||loggedInUser.equals(createdBy))
			{
				editClass = "editicon";
			}
			tableContext.getRenderedAttributes().put("CSSCLASS",editClass);
		}
		else if("IsRecurring".equals(propName)){
			// A non-null IsRecurring value shows the recurring icon class scpicon226; null shows a
			// plain spacer titled Non Recurring Task.
			Long parentId = (Long)tableContext.getAssociatedPropertyValue("IsRecurring");
			
			String recImage = "<img hspace='5' border='0' title='Non Recurring Task' src='/images/spacer.gif' />";
			if(parentId!=null)
				recImage = "<img hspace='5' border='0' title='Recurring Task' class='scpicon226' src='/images/spacer.gif' />";
			
			tableContext.getRenderedAttributes().put("VALUE",recImage);
			
		}
		else if("Title".equals(propName)){
			String activityTitle = (String) tableContext.getAssociatedPropertyValue("Title");
			// A null title renders as an empty string, and every title is escaped for form output
			// before it becomes the cell value.
			if(activityTitle==null)
				activityTitle="";
			activityTitle = WebClientUtil.getEscapedStringForForm(activityTitle);
			tableContext.getRenderedAttributes().put("VALUE",activityTitle);
		}
		else if( ("StartDate".equals(propName)) || ("DueDate".equals(propName))  || ("CreatedOn".equals(propName)) ) 
		{
			// The stored Long is formatted with the session's userID attribute as the user; a null
			// date leaves the parent's rendering in place.
			Long date = (Long)tableContext.getAssociatedPropertyValue(propName);
			if(date!=null)
			{
				HttpSession session = tableContext.getViewContext().getRequest().getSession();	
				String timrStr = ServiceDeskUtil.getTimeAsString(new Long(session.getAttribute("userID").toString()),date,"");
				tableContext.getRenderedAttributes().put("VALUE",timrStr);
			}
		}
			else if("Status".equals(propName)){
				String statusName = (String)tableContext.getAssociatedPropertyValue(propName);
				// Only these four status names are replaced by localized labels; any other name
				// keeps the parent's value.
				if("Not Started".equals(statusName)){
					tableContext.getRenderedAttributes().put("VALUE",rBundle.getString("scp.activity.task.notStarted"));
				}else if("In Progress".equals(statusName)){
					tableContext.getRenderedAttributes().put("VALUE",rBundle.getString("sdp.admin.statusDef.inprocess"));
				}else if("On Hold".equals(statusName)){
					tableContext.getRenderedAttributes().put("VALUE",rBundle.getString("scp.activity.task.onHold"));
				}else if("Completed".equals(statusName)){
					tableContext.getRenderedAttributes().put("VALUE",rBundle.getString("sdp.requests.history.completed"));
				}
			}
			else if("Priority".equals(propName)){
				String priorityName = (String)tableContext.getAssociatedPropertyValue(propName);
				// Only Low, Medium and High are localized; other priority names keep the parent's
				// value.
				if("Low".equals(priorityName)){
					tableContext.getRenderedAttributes().put("VALUE",rBundle.getString("scp.activity.task.low"));
				}else if("Medium".equals(priorityName)){
					tableContext.getRenderedAttributes().put("VALUE",rBundle.getString("scp.activity.task.medium"));
				}else if("High".equals(priorityName)){
					tableContext.getRenderedAttributes().put("VALUE",rBundle.getString("scp.activity.task.high"));
				}
			}else if("RelatedTo".equals(propName)){
				// Codes 1 to 4 map to the bundle keys for request, contract, account and
				// requester; any other code renders as "-".
				Integer associatedTo = (Integer) tableContext.getAssociatedPropertyValue(propName);
				if(associatedTo.equals(1)){
					tableContext.getRenderedAttributes().put("VALUE",rBundle.getString("sdp.admin.requesttemplate.request"));
				}else if(associatedTo.equals(2)){
					tableContext.getRenderedAttributes().put("VALUE",rBundle.getString("sdp.admin.roles.addrole.contract"));
				
				}else if(associatedTo.equals(3)){
					tableContext.getRenderedAttributes().put("VALUE",rBundle.getString("sdp.admin.common.account"));
				}else if(associatedTo.equals(4)){
					tableContext.getRenderedAttributes().put("VALUE",rBundle.getString("sdp.requests.viewrequest.requester"));
				}else{
					tableContext.getRenderedAttributes().put("VALUE","-");
				}
			}
	}
	
	
		
	
	/**
	 * Only the edit column can be hidden, and only when the request's user lacks ModifyActivites;
	 * every other column, and any failed check, returns true.
	 */
	protected boolean checkIfColumnRendererable(TransformerContext tableContext)
	{
		// The property name is read from index 3 of the column configuration row; if that is null,
		// the column alias is used instead.
		String propName = (String)tableContext.getColumnConfigRow().get(3);
		try{
			if(propName == null)
			{
				propName = (String)((DataObject)tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration","COLUMNALIAS");
			}
			if("EditTaskActivity".equals(propName))
			{
				
				if(!SDAuthorizationUtil.getInstance().isUserPermitted(tableContext.getViewContext().getRequest(),"ModifyActivites"))
				{
			
					return false;
				}
			}
		}catch(Exception e){
			//If the permission check fails, show the column
			logger.log(Level.SEVERE,"Exception while fetching permission for the user.",e);
		}
		return true;		
	}
	
}

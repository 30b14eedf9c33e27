/*
 * Renders the header and cells of the event list whose query comes from
 * ActivityEventListViewController. Before cells are drawn, initCellRendering loads the IDs of
 * events the logged-in user takes part in, and renderCell reads that list to style the edit icon.
 * Each cell is found by its property name, falling back to the column alias from the column
 * configuration. Known names get their own output: escaped text, formatted times, recurrence icons
 * and localized labels. checkIfColumnRendererable hides the edit column from users without the
 * modify permission.
 */
package com.calvodex.supportcenter.activity.action;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ActivityEventListViewTransformer extends DefaultTransformer{
	private static Logger logger = Logger.getLogger(ActivityEventListViewTransformer.class.getName());
	/**
	 * Event IDs the logged-in user participates in. It is filled by initCellRendering and must be
	 * set before renderCell handles an EditEventActivity cell.
	 */
	private ArrayList editIconDisablity;
    
	/**
	 * Loads the participant list once per table render, ahead of the superclass setup, so that
	 * every cell sees the same list.
	 */
	public void initCellRendering(TransformerContext context)throws Exception {
	   
	   //for edit icon disable part
	   editIconDisablity=renderColumnSelection(context);
	   super.initCellRendering(context);
}
	
public void renderHeader(TransformerContext tableContext) throws Exception {
	super.renderHeader(tableContext);
	String propName=tableContext.getPropertyName();
	HttpServletRequest request=tableContext.getViewContext().getRequest();
	if(propName==null)
	{	
		DataObject colConfigDO=(DataObject)tableContext.getColumnConfiguration();
		// When no property name is set, the column alias from the ACColumnConfiguration row is
		// used instead.
		propName=(String)colConfigDO.getFirstValue("ACColumnConfiguration","COLUMNALIAS");
	}
	String dispName = tableContext.getDisplayName();
	// The display name is treated as a resource-bundle key. If the lookup throws, for example for
	// a missing key, the original text stays as the header.
	try{
		((DefaultTransformerContext)tableContext).setDisplayName(ResourcesUtil.getInstance().getResourceBundle(request).getString(dispName));
	}catch(Exception e){}
	
	tableContext.getRenderedAttributes().put("VALUE", tableContext.getDisplayName()); 
	if("EditEventActivity".equals(propName)){
		// The edit column gets no caption, only a transparent 16-pixel-wide spacer that keeps its
		// width.
		tableContext.getRenderedAttributes().put("VALUE", "<img src=\"/images/spacer.gif\" width=\"16\" height=\"1\">");
	}
	
}
	/**
	 * Lets the superclass render first, then overwrites VALUE or CSSCLASS for the property names
	 * it recognises. Other columns keep the default output.
	 */
	public void renderCell(TransformerContext tableContext) throws Exception{
        HttpServletRequest request=tableContext.getViewContext().getRequest();
        
	    String propName=tableContext.getPropertyName();
		Long userID=ServiceDeskUtil.getInstance().getLoggedInUserID(request);
        
	    if(propName== null)
		{	
			DataObject colConfigDO=(DataObject)tableContext.getColumnConfiguration();
			propName=(String)colConfigDO.getFirstValue("ACColumnConfiguration","COLUMNALIAS");
		}
	    super.renderCell(tableContext);
	    
	    if(propName.equals("EditEventActivity"))
	    {
	    // ActivityId can be matched against participant EVENT_IDs because the controller joins
	    // ACTIVITYID to EVENT_ID.
	    if(editIconDisablity.contains((Long)tableContext.getAssociatedPropertyValue("ActivityId")))
	    {
	        tableContext.getRenderedAttributes().put("CSSCLASS", "editicon");
	    }
	    // Checked second, so it overrides the first check. A participant who is not the creator
	    // (USER_ID is the creator's AaaUser ID) gets editicondis. A null USER_ID also gives
	    // editicondis, since equals(null) is false.
	    if(!userID.equals((Long)tableContext.getAssociatedPropertyValue("USER_ID")))
        {
                tableContext.getRenderedAttributes().put("CSSCLASS", "editicondis");   
        }
	    }
	    else if ( "IsRecurring".equals(propName) ) {
	    	Long parentId = (Long)tableContext.getAssociatedPropertyValue("IsRecurring");
		    String recImage = "<img border='0' title='Non Recurring Event' src='/images/spacer.gif' />";
		    // PARENT_ID is selected under the alias IsRecurring. Any non-null parent marks the
		    // event as recurring.
		    if(parentId != null) {
		    	recImage = "<img border='0' title='Recurring Event' class='scpicon226' src='/images/spacer.gif' />";
		    }    	
	    	tableContext.getRenderedAttributes().put("VALUE",recImage);
	    		
	    }else if (propName.equals("Title"))
	    {
	    	String activityTitle = (String)tableContext.getAssociatedPropertyValue("Title") ;
	    	if(activityTitle == null){
	    		activityTitle = "";
	    	}
	    	// Titles are escaped before going into the HTML, and a null title becomes an empty
	    	// string.
	    	activityTitle = WebClientUtil.getEscapedStringForForm(activityTitle);
	    	tableContext.getRenderedAttributes().put("VALUE",activityTitle);
	    
	    }else if(propName.equals("StartDate")|| propName.equals("EndDate")|| propName.equals("CreatedOn"))
	    {
	    	Long date=(Long)tableContext.getAssociatedPropertyValue(propName);
	    	if(date!=null)
	    	{
	    		HttpSession session =tableContext.getViewContext().getRequest().getSession();
	    		// The time is formatted for the user ID stored in the session. A null value leaves
	    		// the superclass rendering in place.
	    		String timrStr =ServiceDeskUtil.getTimeAsString(new Long(session.getAttribute("userID").toString()),date,"");
		    	tableContext.getRenderedAttributes().put("VALUE",timrStr);
	    	}
	    }else if(propName.equals("CreatedBy")){
	    	String value=(String)tableContext.getAssociatedPropertyValue(propName);
	    	if(value != null){
	    		value = WebClientUtil.getEscapedStringForForm(value);
	    	}
	    	tableContext.getRenderedAttributes().put("VALUE",value);
	    }else if(propName.equals("RelatedTo")){
	    	// Codes 1 to 4 each pick their own resource-bundle label, and any other code renders
	    	// as "-".
	    	Integer associatedTo=(Integer)tableContext.getAssociatedPropertyValue(propName);
	    	if(associatedTo.equals(1)){
	    		tableContext.getRenderedAttributes().put("VALUE",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requesttemplate.request"));
	    	}else if(associatedTo.equals(2)){
	    		tableContext.getRenderedAttributes().put("VALUE",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.roles.addrole.contract"));
	    	}else if(associatedTo.equals(3)){
	    		tableContext.getRenderedAttributes().put("VALUE",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.account"));
	    	}else if(associatedTo.equals(4)){
	    		tableContext.getRenderedAttributes().put("VALUE",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.requester"));
	    	}else{
	    		tableContext.getRenderedAttributes().put("VALUE","-");
	    	}
	        
	     }
	   }
	 	/**
	 	 * Returns false only for the EditEventActivity column when the user lacks the
	 	 * ModifyActivites permission. Any other column, or a failure while checking, leaves the
	 	 * column shown.
	 	 */
	 	protected boolean checkIfColumnRendererable(TransformerContext tableContext) {
	 		boolean isAuthorToModify=true;
	 		Row colConfigRow=tableContext.getColumnConfigRow();
		    // Reads the property name from index 3 of the column config row, falling back to the
		    // configured alias as in the other methods.
		    String propName=(String)colConfigRow.get(3);
		    try{
		    if( propName == null )
			{	
				DataObject colConfigDO=(DataObject)tableContext.getColumnConfiguration();
				propName=(String)colConfigDO.getFirstValue("ACColumnConfiguration","COLUMNALIAS");
			}
		    if("EditEventActivity".equals(propName))
			 {
		    	 isAuthorToModify=SDAuthorizationUtil.getInstance().isUserPermitted(tableContext.getViewContext().getRequest(),"ModifyActivites");
				 if(!isAuthorToModify)
					return false;
			 }
		    }catch(Exception ex){
		    	// A failed permission lookup is logged and the method falls through to return
		    	// true.
		    	logger.log(Level.SEVERE, "Exception while fetching permission for the user. {0}",ex);
		    }
		return true;			 
		 }
	
/*
 * Gives the list of Events in which the current logged in user is a participant.
 * Returns an ArrayList of Eventids
 */
	public ArrayList renderColumnSelection(TransformerContext tableContext)throws Exception{
		ArrayList arrayList=new ArrayList();
		HttpServletRequest request=tableContext.getViewContext().getRequest();
		Long userID=ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		// One DataAccess read fetches every participant row for the logged-in user across all
		// events. The EVENT_ID values are collected in row order.
		Criteria crit=new Criteria(Column.getColumn("Event_Participants","USERID"),userID,QueryConstants.EQUAL);
		DataObject getActDO=DataAccess.get("Event_Participants",crit);
		Iterator it=getActDO.getRows("Event_Participants");
		while (it.hasNext()) 
		{
		Row event_participants=(Row)it.next();
		Long actId=(Long)event_participants.get("EVENT_ID");
		arrayList.add(actId);
		}
		return arrayList;
		
	}
   
	
}

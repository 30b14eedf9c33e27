/*
 * Renders the header and cells of the solutions list table and decides which columns each user
 * sees, storing each rendered result under the "VALUE" rendered attribute.
 * checkIfColumnRendererable is the only caller of init, and init is the only writer of udfAliases,
 * so renderHeader uses the custom-field labels loaded by the most recent visibility check on this
 * instance. Both render methods pick their branch by property name, falling back to the column
 * alias in the column configuration when the property name is null. Columns with no branch of
 * their own are passed to the parent renderer.
 */
package com.adventnet.servicedesk.kbase.action;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SolutionsColumnTransformer extends DefaultTransformer { 
	
    private static Logger logger = Logger.getLogger(SolutionsColumnTransformer.class.getName());
	private DataObject daob = null;
    /**
     * Maps custom-field property names to their display labels for the Solution module of the
     * request's department. init sets it and renderHeader reads it, so every call on this instance
     * shares it.
     */
    private HashMap udfAliases;
	/**
     * <p> Class constructor
     */
    public SolutionsColumnTransformer () {
    	super();
        logger.log(Level.FINE,"SolutionsColumnTransformer constructor called");
    }
    /**
     * Reloads udfAliases for the current request's department. A failed department lookup is
     * logged, and departmentID goes on to the alias lookup as null. A null result is replaced by
     * an empty map so that renderHeader can call get on it. If the lookup throws, the earlier map
     * stays, or null on the first call. The method is synchronized, so concurrent calls on one
     * instance assign the field one after another.
     */
    private synchronized void init(TransformerContext tableContext){
    	Long departmentID = null;
		try {
			HttpServletRequest request = tableContext.getViewContext().getRequest();
	        departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		} catch (Exception deptex) {
			logger.log(Level.INFO, "Exception occured while getting the departmentID "+deptex);
		}
    	try {
    		udfAliases = WorkOrderUtil.getInstance().getUDFAliasesMap(false,departmentID, "Solution");
            if(udfAliases == null)
				udfAliases = new HashMap();
            logger.log(Level.FINE,"SolutionsColumnTransformer init called");
    	}catch (Exception udfexp) {
    		logger.log(Level.INFO, "Exception occured while getting an instance of workorderutil" +udfexp );
    	}
    }
	

    /**
     * Invoked before the renderCell() method.
     * Table column header data can be set up at this stage, whereas the cell data
     * can be set up inside the renderCell() method.
     * @param tableContext Gives access to the rendering context on which, this table is operating.  
     * @throws Exception If the transformer is not able to perform the intended job.
     */
    public void renderHeader(TransformerContext tableContext) throws Exception 
    {
    	
        // The parent sets up the default header attributes first, and the display name is
        // overridden afterwards.
        super.renderHeader ( tableContext); 	
        String propName = tableContext.getPropertyName();
		// Some column configurations carry no property name, so the column alias stands in as the
		// key for every check below.
		if(propName == null)
		{
			propName = (String)((DataObject)tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration","COLUMNALIAS");
		}
		
	    logger.log(Level.INFO," Inside render header {0} " , propName);
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		String dispName = tableContext.getDisplayName();
		// Any name containing "UDF" takes its label from the alias map, and a missing alias keeps
		// the context's display name. Every other column treats its display name as a
		// resource-bundle key.
		if(propName.indexOf("UDF") >= 0){
			dispName = (String)udfAliases.get(propName);
			if(dispName != null)
			((DefaultTransformerContext)tableContext).setDisplayName(dispName);
		}
		else{
			// In the ExpiredSolutions view the ExpireDate column looks up the key
			// "scp.solutions.expired.date" in place of its configured key.
			if("ExpireDate".equals(propName)) {
				ViewContext viewCtx = tableContext.getViewContext();
				String viewName = (String)viewCtx.getStateParameter("viewName");
				if("ExpiredSolutions".equals(viewName)) {
					dispName = "scp.solutions.expired.date";
				}
			}
			// If the key is missing or the lookup fails, only a FINE log is written and the
			// display name stays as the raw key.
			try{
			    ((DefaultTransformerContext)tableContext).setDisplayName(ResourcesUtil.getInstance().getResourceBundle(request).getString(dispName));
			}catch(Exception ex){
				logger.log(Level.FINE,"Error !!!. Table header value not found for key - ");
			}
		}
		
		// The header text is whatever display name the steps above left on the context.
		tableContext.getRenderedAttributes().put("VALUE",tableContext.getDisplayName());
		// Icon-only columns get a blank 16-pixel-wide image in place of text, so their header
		// stays empty and narrow.
		if("ApprovedStatus".equals(propName) || "Attachments".equals(propName) || "EditSolution".equals(propName)) {
			tableContext.getRenderedAttributes().put("VALUE", "<img src=\"/images/spacer.gif\" width=\"16\" height=\"1\">"); 
		}
    }
	
	/**
	 * Builds the HTML for one cell and stores it under "VALUE". Names must match exactly, except
	 * that any name containing "UDF_DATE" is handled as a timestamp. The row's "SolutionId" feeds
	 * the links and element ids below.
	 */
	public void renderCell (TransformerContext tableContext) throws Exception
	{
		String propName = tableContext.getPropertyName();
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		ServiceDeskUtil.getInstance().getDepartmentID(request);
		Long solutionId = (Long)tableContext.getAssociatedPropertyValue("SolutionId");
		SDResourceBundle bnd = new SDResourceBundle(request);
		HashMap columnProperties = tableContext.getRenderedAttributes();
		if(propName == null)
		{
			propName = (String)((DataObject)tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration","COLUMNALIAS");
		}
		// Edit icon that links to the edit form for this row's solution, with a localized tooltip.
		if(propName.equals("EditSolution")) {	
			String str= "<div  class='editicon'><a title='"+bnd.getString("sdp.solutions.newsolution.editsolution")+"'  href='AddSolution.do?showEditForm=true&amp;solID="+solutionId+"'> </a></div>";
			tableContext.getRenderedAttributes().put("VALUE",str);	
			
		}else if(propName.equals("Title")){
			
			// The parent renders first so that the property value is available, and "VALUE" is
			// then overwritten below.
			super.renderCell(tableContext);
			// The title is escaped because it goes both into a single-quoted title attribute and
			// into the link text.
			String title = escapeHtml((String)tableContext.getPropertyValue());
			String desc = (String)tableContext.getAssociatedPropertyValue("Description");
			
			String link = "AddSolution.do?mode=viewSol&solID="+solutionId;
			// When the request carries a requestID parameter, the link opens the solution details
			// in a NewWindow popup of 1030 by 600 instead of the view page.
			if(tableContext.getRequest().getParameter("requestID") != null)
				link = "javascript:NewWindow(\"AddSolution.do?solID="+solutionId+"&popSolutionDetails=true\",\"solutiondetails\",\"1030\",\"600\",\"yes\",\"center\")";
			HttpSession session = tableContext.getViewContext().getRequest().getSession();
			String userType = (String)session.getAttribute("userType");
			// "&nbsp;" entities become plain spaces before the description goes to
			// getUnHTMLTrimmedString with a limit of 140.
			desc = desc.replaceAll("&nbsp;", " ");
			desc = StringUtil.getInstance().getUnHTMLTrimmedString(desc,140);
		    Boolean isPublic = (Boolean)tableContext.getAssociatedPropertyValue("Is_Public");
			StringBuffer buf = new StringBuffer();
			buf.append("<a id='tooltip' href='");
			buf.append(link);
			buf.append("' title='"+title+"'>");
			buf.append(title);
			buf.append("</a>&nbsp;");
			// Only technicians see the visibility icon: scpicon206 with the public tooltip, or
			// scpicon205 with the private one.
			if("Technician".equals(userType)){
				if(isPublic) {
				buf.append("<img src='images/spacer.gif' class='scpicon206' border='0' title='")
			    .append(bnd.getString("sdp.requests.viewrequest.notespublic"))
				.append("' hspace='2' align='absmiddle' />");
				}else {
			     buf.append("<img src='images/spacer.gif' class='scpicon205' border='0' title='")
				.append(bnd.getString("sdp.requests.viewrequest.notesprivate"))
				.append("' hspace='2' align='absmiddle' />");
				}
			}
			// The shortened description appears in a grey block under the title link.
			buf.append("<table cellpadding='0' cellspacing='0' border='0' class='mt3'><tr><td class='grey555 mt5 lheight16 rebdr' style='white-space:normal;'>")
				.append(desc)
				.append("</td></tr></table>");
			
			tableContext.getRenderedAttributes().put("VALUE",buf.toString());
        
		}else if(propName.equals("ApprovedStatus")){
			// Each of the four known status strings maps to its own icon class and localized
			// tooltip. Any other value leaves "VALUE" unchanged.
			String propValue = (String)tableContext.getPropertyValue();
			if(propValue.equals("Approved")) {
				String tooltip  = bnd.getString("sdp.purchase.status.approved");
				columnProperties.put("VALUE", "<img src='/images/spacer.gif' title='"+tooltip+"'class='listapprove'>");
			}else if(propValue.equals("UnApproved")) {
				String tooltip  = bnd.getString("sdp.solution.status.unapproved");
				columnProperties.put("VALUE", "<img src='/images/spacer.gif' title='"+tooltip+"'class='listunapprove'>");
			}else if(propValue.equals("Approval Pending")) {
				String tooltip  = bnd.getString("sdp.solution.status.approvalpending");
				columnProperties.put("VALUE", "<img src='/images/spacer.gif' title='"+tooltip+"'class='listapp_pending'>");
			}else if(propValue.equals("Rejected")) {
				String tooltip  = bnd.getString("sdp.purchase.status.rejected");
				columnProperties.put("VALUE", "<img src='/images/spacer.gif' title='"+tooltip+"'class='listreject'>");
			}
		}else if(propName.equals("Attachments")){
			// When attachments exist, the icon calls downloadAttachments for this solution, next
			// to a hidden container for the list. Solution 42 gets ids attID_42 and
			// download_att_42.
			Boolean propValue = (Boolean)tableContext.getPropertyValue();
			if(propValue.equals(new Boolean(true))) {
				String attachmentTitle  = bnd.getString("sdp.common.attachments");
				columnProperties.put("VALUE", "<img src=\"/images/spacer.gif\" title=\""+attachmentTitle+"\" id=\"attID_"+solutionId+"\" class=\"attachment cursourPointer\" onclick='downloadAttachments(\"Solutions\",\""+solutionId+"\")'><div class=\"attach-listview\" id=\"download_att_"+solutionId+"\" style=\"display:none;\" ></div>");
			}else {
				columnProperties.put("VALUE", "<img src='/images/spacer.gif' class='noattachment'>");
			}
		}else if(propName.equals("CreatedTime") || propName.equals("LastUpdatedTime") || propName.indexOf("UDF_DATE") >= 0 ){
			Object timrStr = tableContext.getPropertyValue();
			Long time = timrStr != null ? new Long(timrStr.toString()) : null;
			HttpSession session = request.getSession();
			timrStr = ServiceDeskUtil.getTimeAsString(new Long(session.getAttribute("userID").toString()), time, "-");
			columnProperties.put("VALUE",timrStr);
		}else if(propName.equals("ExpireDate")){
			Object timrStr = tableContext.getPropertyValue();
			Long time = timrStr != null ? new Long(timrStr.toString()) : null;
			HttpSession session = request.getSession();
			timrStr = ServiceDeskUtil.getDateAsString(new Long(session.getAttribute("userID").toString()),time,"-");
			columnProperties.put("VALUE",timrStr);
		}else if(propName.equals("No_Of_Hits")){
			// Views icon followed by the raw hit count.
			StringBuffer buf = new StringBuffer();
			buf.append("<img border='0' align='absmiddle' class='scpicon207' hspace='3' title='")
			   .append(bnd.getString("sdp.common.views"))
			   .append("' src='images/spacer.gif' /> ");
			buf = buf.append(tableContext.getPropertyValue().toString());
			columnProperties.put("VALUE",buf.toString());
		}else if(propName.equals("No_Of_Ratings")){	
			// Likes and DisLikes are parsed through toString and shown on two lines. With 5 likes
			// and 2 dislikes, "5" sits beside the helpful icon and "2" beside the not-helpful
			// icon.
			Long likes= new Long(tableContext.getAssociatedPropertyValue("Likes").toString());
			Long dislikes= new Long(tableContext.getAssociatedPropertyValue("DisLikes").toString());
	        StringBuffer str  = new StringBuffer("<div class='ml10 mr10'><span><img border='0' title='").append(bnd.getString("scp.solution.rating.helpful"))
	        .append("' class='scpicon199' src='images/spacer.gif'>&nbsp;");
	         str.append(likes).append("</span><br><span><img border='0' title='").append(bnd.getString("scp.solution.rating.nothelpful")).append("' class='scpicon200' src='images/spacer.gif'>&nbsp;");
	         str.append(dislikes).append("</span></div>");
	         columnProperties.put("VALUE",str.toString());
		}else if(propName.equals("No_Of_Comments")){
			String comments = tableContext.getPropertyValue().toString();
			// A count of "0" shows the icon and 0 with no link. Any other count wraps the icon and
			// number in a link to AddSolution.do with showComments=true for this solution.
			if("0".equals(comments)){
			      comments = "<img border='0' align='absmiddle' class='scpicon210 mr5 ml10' title='"+ bnd.getString("sdp.approve.comments") +"' src='images/spacer.gif'>"+ 0; 
			} else {
				StringBuffer buf = new StringBuffer();
				buf.append("<a href='")
				   .append("AddSolution.do?solID=")
				   .append(solutionId)
				   .append("&showComments=true");//No I18N
				buf.append("' class='ml10'><img border='0' align='absmiddle' class='scpicon210 mr5' src='images/spacer.gif' title='")
				   .append(bnd.getString("sdp.approve.comments")).append("'>");//No I18N
				buf.append(comments).append("</a>"); 
				comments = buf.toString();
			}    
           columnProperties.put("VALUE",comments);
		}else{
			// Columns without their own branch use the parent's default rendering.
			super.renderCell(tableContext);
		}
		 
	}
	
	/**
	 * Replaces &, <, >, " and ' with entities, one character at a time, and returns null for null.
	 * "Tom's <b>" becomes "Tom&#39;s &lt;b&gt;". Existing entities are escaped again, so "&amp;"
	 * becomes "&amp;amp;".
	 */
	private static String escapeHtml(String value)
	{
		if(value == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for(int i = 0; i < value.length(); i++)
		{
			char ch = value.charAt(i);
			switch(ch)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Reloads the alias map through init, then reads the property name from index 3 of the column
	 * config row, falling back to the column alias. Requesters never see CreatedBy or
	 * LastUpdatedBy, and they see No_Of_Ratings only as the department's SHOWSOLRATING setting
	 * says. Any exception is logged and the column is shown.
	 */
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) 
	{
		init(tableContext);
		String propName = (String)tableContext.getColumnConfigRow().get(3);
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		HttpSession session = request.getSession();
		String userType = (String) session.getAttribute("userType");
		try {
			if(propName == null)
			{
				propName = (String)((DataObject)tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration","COLUMNALIAS");
			}
			if(userType.equalsIgnoreCase("Requester")) {
				if("CreatedBy".equals(propName)) {
		    		return false;
				}
				if("LastUpdatedBy".equals(propName)) {
		    		return false;
				}
				if("No_Of_Ratings".equals(propName)) {
					Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
					return (Boolean) ServiceDeskUtil.getInstance().getDefaultConfigValue(departmentID, "SHOWSOLRATING");
				}
				
			}
			else if("EditSolution".equals(propName)) {
				if(!SDAuthorizationUtil.getInstance().isUserPermitted(request,"ModifySolutions")) 
					return false;
			}
		}catch(Exception e) {
			logger.log(Level.SEVERE,"Exception while fetching permission for the user.",e);
		}
		return true;
	}
}

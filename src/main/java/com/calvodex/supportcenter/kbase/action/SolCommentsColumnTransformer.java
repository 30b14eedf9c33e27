/*
 * Renders the columns of the solution-comment table. Headers are localised from the resource
 * bundle, and each cell is rendered according to its property name. CommentDate becomes a time
 * formatted for the user, and commentText becomes shortened text. Actions becomes three icons
 * whose clicks pass 'Approve', 'Reject' or 'delete' with the comment id to submitSolCommentList;
 * these are the same action strings SolCommentsListViewController acts on. Any other column uses
 * the default rendering, and each branch writes its output into the rendered-attributes map under
 * VALUE.
 */
package com.calvodex.supportcenter.kbase.action;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SolCommentsColumnTransformer extends DefaultTransformer
{
	private static Logger logger = Logger.getLogger(SolCommentsColumnTransformer.class.getName());
	private DataObject daob = null;
	public SolCommentsColumnTransformer()
	{
		logger.log(Level.FINE, "SolCommentsColumnTransformer constructor called");
	}

	private synchronized void init(TransformerContext tableContext)
	{
	}
	
	public void initCellRendering(TransformerContext tableContext) throws Exception
	{
		super.initCellRendering(tableContext);
		HttpServletRequest request = tableContext.getViewContext().getRequest();		
		Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);		
	}
	
	/**
	 * The configured display name is used as a bundle key. If the lookup throws, the key itself
	 * stays as the header text and only an INFO line is logged.
	 */
	public void renderHeader(TransformerContext tableContext) throws Exception
	{
		super.renderHeader(tableContext);
		String headerName = tableContext.getPropertyName();
		HttpServletRequest request = tableContext.getViewContext().getRequest();	
		String dispName = tableContext.getDisplayName();
		try
		{
		    ((DefaultTransformerContext)tableContext).setDisplayName(ResourcesUtil.getInstance().getResourceBundle(request).getString(dispName)); 
		}
		catch(Exception ex)
		{
			 logger.log(Level.INFO,"Error !!!. Table header value not found for key - "+dispName);
		}
		// Read back after the try, so VALUE holds the localised name, or the raw key when the
		// lookup failed.
		tableContext.getRenderedAttributes().put("VALUE",tableContext.getDisplayName());
	}
	
	public void renderCell(TransformerContext tableContext) throws Exception
	{
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		Long userID = (Long)request.getSession().getAttribute("userID");
		HashMap columnProperties = tableContext.getRenderedAttributes();
		String propName = tableContext.getPropertyName();
		// A null property name becomes empty, so the equals checks below cannot throw and the cell
		// falls through to default rendering.
		propName = propName==null ? "" : propName;
		if(propName.equals("CommentDate"))
		{
			// When the row has no stored date, nothing is written under VALUE for this cell.
			if(tableContext.getAssociatedPropertyValue(propName)!=null)
			{
				// The value is parsed from its text form, so it must be a whole number.
				// getTimeAsString then formats it for the userID taken from the session.
				Long time = new Long(tableContext.getAssociatedPropertyValue(propName).toString());
				ServiceDeskUtil sdUtil =  ServiceDeskUtil.getInstance();
				String timrStr = sdUtil.getTimeAsString(userID,time,"");
				columnProperties.put("VALUE", timrStr);
			}
		}
		else if(propName.equals("commentText"))
		{
			// Null text renders as empty; any other text is passed to StringUtil with a limit of
			// 100 before display.
			String text = tableContext.getAssociatedPropertyValue(propName) == null ? "" : tableContext.getAssociatedPropertyValue(propName).toString();
			text = StringUtil.getInstance().getUnHTMLTrimmedString(text,100);
			columnProperties.put("VALUE", text);
		}
		else if(propName.equals("Actions"))
		{
			
			SDResourceBundle bnd = new SDResourceBundle(request); 
			// Every Actions row needs a CommentId value. It is parsed to a Long, so it must be
			// numeric text.
			Long CommentId = new Long(tableContext.getAssociatedPropertyValue("CommentId").toString());
			// Action names are case-sensitive and must match the controller's checks: 'Approve'
			// and 'Reject' are capitalised and 'delete' is lower case. The icon titles come from
			// SDResourceBundle keys.
			StringBuffer str  = new StringBuffer("<img src='/images/spacer.gif' class='scpicon220 ml10 cursourPointer' border='0' title='").append(bnd.getString("sdp.approve.approve")).append("' onClick=submitSolCommentList('Approve','").append(CommentId).append("') />");
			str.append("<img src='/images/spacer.gif' class='scpicon221 ml10 cursourPointer' border='0' title='").append(bnd.getString("scp.solution.comment.approve.block")).append("' onClick=submitSolCommentList('Reject','").append(CommentId).append("') />");
			str.append("<img src='/images/spacer.gif' class='scpicon222 ml10 cursourPointer' border='0' title='").append(bnd.getString("sdp.common.delete")).append("' onClick=submitSolCommentList('delete','").append(CommentId).append("') />");
			columnProperties.put("VALUE", str.toString());
		}
		else
		{
			super.renderCell(tableContext);
		}
	}
}

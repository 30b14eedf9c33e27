/*
 * Renders the selection column of a technician table. The header becomes a select-all checkbox and
 * each cell a checkbox valued with the row key. In filter mode (request FROM equals "Filter") the
 * header is blank and the cells are radio buttons. A user with the GlobalAdmin permission gets a
 * hidden placeholder instead of a checkbox on the row whose USER_ID matches the session's userID.
 * colIndex must be set by initCellRendering before any cell asks getPKValue for a key.
 */
package com.adventnet.servicedesk.action;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class TechnicianCheckBoxTransformer extends DefaultTransformer
{
	/**
	 * Key column index, set in initCellRendering and used by getPKValue.
	 */
	protected Object colIndex;
	public void renderHeader(TransformerContext context)
	{
		HttpServletRequest request = context.getViewContext().getRequest();
		String dispName=context.getDisplayName();
		// If the header key is missing from the resource bundle, a message naming the key is
		// printed and the parent's display name stays.
		try {
		super.renderHeader(context);
		((DefaultTransformerContext) context).setDisplayName(ResourcesUtil.getInstance().getResourceBundle(request).getString(dispName));
		 }
		 catch (Exception ex){
			 System.out.println("Error !!!. Table header value not found for key - " + dispName);
		
		}
		
		
		context.getRenderedAttributes().put("VALUE",context.getDisplayName());
			
			Map headerProperties = context.getRenderedAttributes();
			
			if(request.getParameter("FROM") != null && "Filter".equals(request.getParameter("FROM"))){
			
				headerProperties.put("VALUE"," ");
			
			}
        		else{
        			System.out.println("Replacing the Old Width");
				headerProperties.put("VALUE","<input type='checkbox' width=\"16\"  name='checkbox23' onClick=\"selectAll(this.form,'checkbox')\";>");
        		}

	}
	
	public void renderCell( TransformerContext context ) throws Exception
	{
		super.renderCell(context);
		HttpServletRequest request = context.getViewContext().getRequest();
		Map columnProperties = context.getRenderedAttributes();
		// USER_ID of the technician shown in this row is compared below with the logged-in user's
		// session attribute userID.
		Long supportRepID = (Long)context.getAssociatedPropertyValue("USER_ID");
		Long loggedINUserID = (Long)context.getRequest().getSession().getAttribute("userID");
		// Filter mode skips the permission check and the CSSCLASS, giving every row a radio
		// button.
		if(request.getParameter("FROM") != null && "Filter".equals(request.getParameter("FROM"))){
		
			columnProperties.put("VALUE","<input type='radio' name='checkbox' value='"+getPKValue(context)+"'>");
		
		}
		else{
		// The permission is checked only outside filter mode.
		boolean isGlobalAdmin = SDAuthorizationUtil.getInstance().isUserPermitted(context.getRequest(), "GlobalAdmin");
		// A global admin cannot select their own row
		if(isGlobalAdmin && supportRepID.equals(loggedINUserID)){
		columnProperties.put("VALUE","<input type='hidden' name='dummy'>");
		}
		else{
			// Unlike the header control, these cell checkboxes have no onClick handler.
			columnProperties.put("VALUE","<input type='checkbox' name='checkbox' value='"+getPKValue(context)+"'>");
			}
			// The chc class is set on both the hidden placeholder and the checkbox.
			columnProperties.put("CSSCLASS","chc");
		}
	}
	
	public void initCellRendering(TransformerContext context) throws Exception
	{
		// The row key column is named by COLUMNALIAS in the ServiceDeskTableView configuration
		// row.
		Row r = context.getViewContext().getModel().getViewConfiguration().getRow("ServiceDeskTableView");
		String alias=(String)r.get("COLUMNALIAS");

		colIndex=context.getPropertyIndex(alias);
	}
	
	public Object getPKValue( TransformerContext context )
	{
		return context.getAssociatedIndexedValue(colIndex);
	}

}

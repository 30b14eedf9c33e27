/*
 * Renders the selection column of a requester table. The header gets a select-all checkbox, or a
 * hidden placeholder when the view was opened from another module or as a popup. Each cell gets a
 * checkbox, a radio button or the default rendering, chosen the same way. Both render methods read
 * "fromModule" from the request attribute and "pop" from the request parameter, and fall back to
 * the view's state parameters when these are absent. initCellRendering stores the column index
 * that getPKValue uses to fetch each row's key. The "CheckBox" column is hidden from users who
 * lack both delete and modify account permissions.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class RequesterCheckBoxTransformer extends DefaultTransformer
{
	/**
	 * Column index whose value becomes each cell input's value. It is set in initCellRendering and
	 * stays null until that has run.
	 */
	protected Object colIndex;
	private static Logger logger = Logger.getLogger(RequesterCheckBoxTransformer.class.getName());

	@Override
	public void renderHeader(TransformerContext context)
	{
		Map headerProperties=context.getRenderedAttributes();
		String fromModule = (String)context.getViewContext().getRequest().getAttribute("fromModule");
		if(fromModule == null){
			fromModule = (String)context.getViewContext().getStateParameter("fromModule");
		}
		String popup=context.getViewContext().getRequest().getParameter("pop");
		if(popup == null){
			popup=(String)context.getViewContext().getStateParameter("pop");
		}
		HttpServletRequest request = context.getViewContext().getRequest();
		String dispName = context.getDisplayName();
		try{
			// If the display name is not a key in the resource bundle, getString throws, the raw
			// name stays and only a console message is printed. The VALUE below is still set.
			super.renderHeader(context);
			((DefaultTransformerContext)context).setDisplayName(ResourcesUtil.getInstance().getResourceBundle(request).getString(dispName));

		}
		catch(Exception ex){
			System.out.println("Error !!!. Table header value not found for key - "+dispName);
		}
		// fromModule is checked before popup, and both give a hidden input, so no select-all box
		// appears. The 'delUserList' in the onClick matches the name of the cell checkboxes.
		if(fromModule != null){
			headerProperties.put("VALUE", "<input type='hidden' name='dummy'>");
		}
		else if(popup!=null)
		{
			headerProperties.put("VALUE", "<input type='hidden' name='dummy'>");
		}
		else{
			headerProperties.put("VALUE", "<input type='checkbox' name='checkbox23' onClick=\"selectAll(this.form,'delUserList')\";>");
		}
		logger.log(Level.FINE, "pop up : {0}, fromModule : {1}", new Object[]{popup, fromModule});
	}

	@Override
	public void renderCell(TransformerContext context) throws Exception
	{
		super.renderCell(context);
		Map columnProperties = context.getRenderedAttributes();
		String fromModule = (String)context.getViewContext().getRequest().getAttribute("fromModule");
		if(fromModule == null){
			fromModule = (String)context.getViewContext().getStateParameter("fromModule");
		}
		String popup=context.getViewContext().getRequest().getParameter("pop");
		if(popup == null){
			popup=(String)context.getViewContext().getStateParameter("pop");
		}
		// In popup mode the VALUE produced by super.renderCell is kept. With fromModule and no
		// popup, a radio button submits the form as soon as it is clicked.
		if(popup==null)
		{	if(fromModule != null){
			columnProperties.put("VALUE","<input type='radio' name='userList' onClick=\"this.form.submit()\" value='" + getPKValue(context) + "'>");
		} else {
		columnProperties.put("VALUE","<input type='checkbox' name='delUserList' onClick=\"unCheckSelectAll(this.form,'delUserList')\" value='" + getPKValue(context) + "'>");}
		}
		logger.log(Level.FINE, "pop up : {0}, fromModule : {1}", new Object[]{popup, fromModule});
	}

	@Override
	public void initCellRendering(TransformerContext context) throws Exception
	{
		// ********Getting Column index**************
		Row r = context.getViewContext().getModel().getViewConfiguration().getRow("ServiceDeskTableView");
		// The column alias comes from the "ServiceDeskTableView" row of the view configuration.
		String alias = (String)r.get("COLUMNALIAS");
		this.colIndex = context.getPropertyIndex(alias);
	}

	public Object getPKValue(TransformerContext context)
	{
		/*
		 *this function is to get PK Value
		 * */
		return context.getAssociatedIndexedValue(this.colIndex);
	
	}
	
	protected boolean checkIfColumnRendererable(final TransformerContext tableContext)
	{ 
		// Field 3 of the column configuration row holds the column's name, which is compared with
		// "CheckBox".
		final String propName = (String)tableContext.getColumnConfigRow().get(3);
		if((propName!=null)&&(propName.equals("CheckBox")))
		{
			try
			{
			// The column is hidden only when both permissions are missing. Either one is enough to
			// show it.
			if(!SDAuthorizationUtil.getInstance().isUserPermitted(tableContext.getViewContext().getRequest(), "DeleteAccounts") && !SDAuthorizationUtil.getInstance().isUserPermitted(tableContext.getViewContext().getRequest(), "ModifyAccounts"))
			{
				return false;
			}
			else{
				
				return true; 
			}
			
			
			}
			catch(Exception e)
			{
				// If the permission lookup fails, the column stays visible.
				logger.log(Level.INFO, "Exception while geting the role for customer details delete : {0}", e);
				return true;
			
			}
			
		}
		return true;
	}

}

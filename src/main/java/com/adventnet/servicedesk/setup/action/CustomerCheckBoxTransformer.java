/*
 * Renders the selection column of a customer list table as HTML inputs. The mode depends on two
 * values, each read from the request first and then from the view's state: "fromModule" gives a
 * radio button per row that submits the form, "pop" gives no input at all, and otherwise each row
 * gets a delete checkbox with a select-all box in the header. initCellRendering must run before
 * renderCell, because it stores the index that getPKValue uses to put each row's key into the
 * input's value. checkIfColumnRendererable shows the checkbox column only to users allowed to
 * delete or modify accounts.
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

public class CustomerCheckBoxTransformer extends DefaultTransformer {

    /**
     * Property index of the column named by COLUMNALIAS in the ServiceDeskTableView row, set in
     * initCellRendering.
     */
    protected Object colIndex;
	 private static Logger logger = Logger.getLogger(CustomerCheckBoxTransformer.class.getName());
	 
	@Override
	public void renderHeader(TransformerContext context) {
		Map headerProperties = context.getRenderedAttributes();
		String fromModule = (String)context.getViewContext().getRequest().getAttribute("fromModule");
    	if(fromModule == null){
    		fromModule = (String)context.getViewContext().getStateParameter("fromModule");
    	}
		String popup = context.getViewContext().getRequest().getParameter("pop");
		if(popup == null){
			popup = (String)context.getViewContext().getStateParameter("pop");
		}
		HttpServletRequest request = context.getViewContext().getRequest();
		String dispName = context.getDisplayName();
		// The header label is treated as a resource-bundle key; if that lookup fails, a message is
		// printed and the label stays as it was.
		try{
			super.renderHeader(context);
			((DefaultTransformerContext)context).setDisplayName(ResourcesUtil.getInstance().getResourceBundle(request).getString(dispName));
		}catch(Exception ex){
			System.out.println("Error !!!. Table header value not found for key - "+dispName);
		}
		// When either mode value is present, the header holds only a hidden placeholder, so no
		// select-all box is shown.
		if(fromModule != null){
			headerProperties.put("VALUE","<input type='hidden' name='dummy'>");
		}else if(popup != null){
			headerProperties.put("VALUE","<input type='hidden' name='dummy'>");
		}else{
			// The select-all box targets "delCustomerList", the name of the per-row checkboxes
			// written in renderCell.
			headerProperties.put("VALUE","<input type='checkbox' name='checkbox23' onClick=\"selectAll(this.form,'delCustomerList')\";>");
		}
		logger.log(Level.FINE, "pop up : {0}, fromModule : {1}", new Object[]{popup, fromModule});
	}
	
	@Override
    public void renderCell(TransformerContext context) throws Exception{
		 super.renderCell(context);
    	Map columnProperties = context.getRenderedAttributes();
    	String fromModule = (String)context.getViewContext().getRequest().getAttribute("fromModule");
    	if(fromModule == null){
    		fromModule = (String)context.getViewContext().getStateParameter("fromModule");
    	}
		
		String popup = context.getViewContext().getRequest().getParameter("pop");
		if(popup == null){
			popup = (String)context.getViewContext().getStateParameter("pop");
		}
		
		// In popup mode VALUE is not overwritten, so the cell keeps whatever the parent renderer
		// set.
		if(popup == null){
			if(fromModule != null){
				columnProperties.put("VALUE","<input type='radio' name='customerList' onClick=\"this.form.submit()\" value='"+getPKValue(context)+"'>");
			}else{
				columnProperties.put("VALUE","<input type='checkbox' name='delCustomerList' onClick=\"unCheckSelectAll(this.form,'delCustomerList')\" value='"+getPKValue(context)+"'>");
			}
		}
		logger.log(Level.FINE, "pop up : {0}, fromModule : {1}", new Object[]{popup, fromModule});
	}
	
	@Override
	public void initCellRendering(TransformerContext context)throws Exception{
    	Row r = context.getViewContext().getModel().getViewConfiguration().getRow("ServiceDeskTableView");
    	String alias = (String)r.get("COLUMNALIAS");
    	colIndex=context.getPropertyIndex(alias);
    }

   public Object getPKValue(TransformerContext context) {
		return context.getAssociatedIndexedValue(colIndex);
	}
   
   /**
    * Only a column whose config row has "CheckBox" at index 3 is checked against permissions;
    * every other column is always shown.
    */
   protected boolean checkIfColumnRendererable(TransformerContext tableContext)
	{
		String propName = (String)tableContext.getColumnConfigRow().get(3);
		if(propName != null && propName.equals("CheckBox"))
		{
			try
			{
				if(SDAuthorizationUtil.getInstance().isUserPermitted(tableContext.getViewContext().getRequest(),"DeleteAccounts") 
						|| SDAuthorizationUtil.getInstance().isUserPermitted(tableContext.getViewContext().getRequest(),"ModifyAccounts"))
				{
					return true;
				}
				return false;
			}
			catch(Exception e)
			{
				// If the permission check throws, the column is shown anyway.
				logger.log(Level.INFO, "Exception while geting the role for customer details delete : {0}", e);
				return true;
			}
		}
		return true;
	}
}

/*
 * Renders a table's selection column. Normally the header is a select-all checkbox and each cell a
 * checkbox carrying the row's key. When the request parameter FROM equals "Filter", the header is
 * a blank space and each cell is a radio button. getPKValue reads colIndex, so initCellRendering
 * must have run before renderCell builds any cell.
 */
package com.adventnet.servicedesk.action;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SDActivityCheckBoxTransformer extends DefaultTransformer
{
	/**
	 * Index of the key column found by initCellRendering and read by getPKValue; it is null until
	 * initCellRendering runs.
	 */
	protected Object colIndex;
	public void renderHeader(TransformerContext context)
	{
		HttpServletRequest request = context.getViewContext().getRequest();
		String dispName=context.getDisplayName();
		// The original display name is kept as a resource key. If the bundle lookup throws, the
		// exception is dropped and the name set by the parent stays.
		try {
		super.renderHeader(context);
		((DefaultTransformerContext) context).setDisplayName(ResourcesUtil.getInstance().getResourceBundle(request).getString(dispName));
		 }
		 catch (Exception ex){
		
		}
		
		
		context.getRenderedAttributes().put("VALUE",context.getDisplayName());
			Map<String,String> headerProperties = context.getRenderedAttributes();
	
			// In filter mode only one row can be picked, so no select-all control is offered.
			if(request.getParameter("FROM") != null && "Filter".equals(request.getParameter("FROM"))){
			
				headerProperties.put("VALUE"," ");
			
			}
        	else{
				headerProperties.put("VALUE","<input type='checkbox' name='checkbox23' onClick=\"selectAll(this.form,'checkbox')\";>");
        	}

	}
	
	public void renderCell( TransformerContext context ) throws Exception
	{
		super.renderCell(context);
		HttpServletRequest request = context.getViewContext().getRequest();
		Map<String,String> columnProperties = context.getRenderedAttributes();
		
		if(request.getParameter("FROM") != null && "Filter".equals(request.getParameter("FROM"))){
		
			// Radio buttons that share the name 'checkbox' let the user pick just one row, whose
			// key is the value.
			columnProperties.put("VALUE","<input type='radio' name='checkbox' value='"+getPKValue(context)+"'>");
		
		}
		else{
			// The name 'checkbox' is the one the header's selectAll call targets.
			columnProperties.put("VALUE","<input type='checkbox' name='checkbox' onClick=\"unCheckSelectAll(this.form,'checkbox')\" value='"+getPKValue(context)+"'>");
		}
	}
	
	public void initCellRendering(TransformerContext context) throws Exception
	{
		// COLUMNALIAS in the ServiceDeskTableView configuration row names the column that holds
		// each row's key.
		Row r = context.getViewContext().getModel().getViewConfiguration().getRow("ServiceDeskTableView");
		String alias=(String)r.get("COLUMNALIAS");

		colIndex=context.getPropertyIndex(alias);
	}
	
	public Object getPKValue( TransformerContext context )
	{
		return context.getAssociatedIndexedValue(colIndex);
	}

}

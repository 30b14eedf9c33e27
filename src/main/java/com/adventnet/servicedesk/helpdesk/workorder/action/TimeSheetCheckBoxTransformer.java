/*
 * Renders the selection column of the time sheet table: a select-all checkbox in the header and a
 * checkbox per row holding that row's key value. When the FROM request parameter is Filter, the
 * header is blank and each row gets a radio button, so only one row can be chosen.
 * initCellRendering finds the key column index once, which getPKValue reads for each row, so it
 * must run before renderCell.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class TimeSheetCheckBoxTransformer extends DefaultTransformer {

    /**
     * Index of the key column, set by initCellRendering and read by getPKValue.
     */
    protected Object colIndex;


	@Override
	public void renderHeader(TransformerContext context) {
 		HttpServletRequest request=context.getViewContext().getRequest();
		String dispName=context.getDisplayName();
		try{
			super.renderHeader(context);
			((DefaultTransformerContext)context).setDisplayName((ResourcesUtil.getInstance().getResourceBundle(request)).getString(dispName));
                }
		catch(Exception ex){}
     	        // This localized header text is replaced below by the checkbox or the blank value.
     	        context.getRenderedAttributes().put("VALUE",context.getDisplayName());

		Map headerProperties = context.getRenderedAttributes();
		if(request.getParameter("FROM") != null &&"Filter".equals(request.getParameter("FROM")))
			headerProperties.put("VALUE"," ");
		else
			headerProperties.put("VALUE","<input type='checkbox' name='checkbox23' onClick=\"selectAll(this.form,'checkbox')\";>");

	}

    @Override
    public void renderCell(TransformerContext context) throws Exception {
           super.renderCell(context);
		HttpServletRequest request=context.getViewContext().getRequest();
		Map columnProperties = context.getRenderedAttributes();
		// Every row button shares the name checkbox, which the header's selectAll call targets;
		// the value is the row's key.
		if(request.getParameter("FROM") != null && "Filter".equals(request.getParameter("FROM")))
			columnProperties.put("VALUE","<input type='radio' name='checkbox' value='"+getPKValue(context)+"'>");
		else
			columnProperties.put("VALUE","<input type='checkbox' name='checkbox' value='"+getPKValue(context)+"'>");
         }

    @Override
    public void initCellRendering(TransformerContext context) throws Exception {
                // The key column alias is taken from the ServiceDeskTableView row of the view
                // configuration.
                Row r = context.getViewContext().getModel().getViewConfiguration().getRow("ServiceDeskTableView");
                String alias =(String)r.get("COLUMNALIAS");
                colIndex = context.getPropertyIndex(alias);

           }

    /**
     * Returns this row's value at the key column index found by initCellRendering.
     */
    public Object getPKValue(TransformerContext context) {
                return context.getAssociatedIndexedValue(colIndex);
        }
}

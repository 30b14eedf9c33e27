package com.adventnet.servicedesk.contract.action;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Decorates the edit, contract name and renew date columns of the service contract list view.
 */

public class ServiceContractColumnTransformer extends DefaultTransformer {

	
    private static Logger logger = Logger.getLogger(ServiceContractColumnTransformer.class.getName());


    /**
     *  This method is invoked first to perform any initial rendering.
     *
     * @param  context  context for rendering
     * @throws Exception in case of any errors
     */
    public void initCellRendering(TransformerContext context) throws Exception {

        super.initCellRendering(context);
                  
    }

    /**
     * Sets the localized display name of the table header.
     * @param  tableContext  The rendering context
     * @throws Exception in case of any errors
     */
    public void renderHeader(TransformerContext tableContext)  throws Exception {

        super.renderHeader(tableContext);
        String propName = tableContext.getPropertyName();
		HttpServletRequest request = tableContext.getViewContext().getRequest();
        
        // Falls back to the configured column alias when no property name is set.
        if (propName == null) {
            propName = (String) ((DataObject) tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
        logger.log(Level.INFO," Inside render header {0} ", propName);
        String dispName = tableContext.getDisplayName();
		// If the key is missing from the bundle, the header keeps the unlocalized key.
		try {
			((DefaultTransformerContext) tableContext).setDisplayName(ResourcesUtil.getInstance().getResourceBundle(request).getString(dispName));
		} catch (Exception ex) {
			System.out.println("Error !!!. Table header value not found for key - " + dispName);
		}
        tableContext.getRenderedAttributes().put("VALUE", tableContext.getDisplayName());        
		// The edit column header shows a 16x1 spacer image instead of text.
		if("EditContract".equals(propName)){
			tableContext.getRenderedAttributes().put("VALUE", "<img src=\"/images/spacer.gif\" width=\"16\" height=\"1\">");
		}
	}

    /**
     * Does all the necessary rendering for cells in the custom view. This method uses accessibiity of all attributes
     * from rendering context and manipulates the <code>renderAttributes</code> in rendering context to produce the output.
     *
     * @param tableContext context for rendering
     * @throws  Exception in case of any errors
     */
    public void renderCell(TransformerContext tableContext) throws Exception {
        
        String propName = tableContext.getPropertyName();
        logger.log(Level.FINE,"Rendering cell : {0}", propName);
        
        // Resolved before the call to super so the checks below use the alias when needed.
        if (propName == null) {
            propName = (String) ((DataObject) tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
        
        super.renderCell(tableContext);
        if("EditContract".equals(propName)) {
            // The edit column is drawn only through its CSS class.
            tableContext.getRenderedAttributes().put("CSSCLASS","editicon");                
        }
        else if("ContractName".equals(propName)) {
            String ConName = (String) tableContext.getAssociatedPropertyValue("ContractName");            
            if(ConName == null) {
                ConName = "";
            }
			// A null name renders as an empty string. The name is escaped before it is written
			// into the cell.
			ConName = WebClientUtil.getEscapedStringForForm(ConName);					   
            tableContext.getRenderedAttributes().put("VALUE", ConName);        
        }
        else if("RenewDate".equals(propName)){
	        	// The value must be a Long. A null value leaves the cell as super rendered it.
	        	Long dateTime = (Long)tableContext.getAssociatedPropertyValue(propName);
	        	if(dateTime != null){
		        	HttpSession session = tableContext.getViewContext().getRequest().getSession();         
				// Needs the session attribute userID; the fallback text is empty.
				String timeStr = ServiceDeskUtil.getTimeAsString(new Long(session.getAttribute("userID").toString()),dateTime, "");
				tableContext.getRenderedAttributes().put("VALUE", timeStr);		
	        	}
	  }

    }
    
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) {
        String propName =(String) tableContext.getColumnConfigRow().get(3);
        try {    
			tableContext.getViewContext().getRequest();
            // Columns without a property name are shown without any permission check.
            if (propName == null) {
            propName = (String) ((DataObject) tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
			return true;
            }  
            else if("EditContract".equals(propName) && !SDAuthorizationUtil.getInstance().isUserPermitted(tableContext.getViewContext().getRequest(), "ModifyServiceContract") ){
            	return false;
            }
        }
        catch(Exception e) {
            // After an error the column is still shown, because control falls through to return
            // true.
            logger.log(Level.SEVERE,"Exception while fetching permission for the user.", e);   
        }
        return true;         
    }


}

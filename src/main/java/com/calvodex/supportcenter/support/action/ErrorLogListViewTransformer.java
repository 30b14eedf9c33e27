/*
 * Renders the error log table. Header labels are looked up as resource bundle keys. After the
 * default cell rendering, three columns get custom markup. Type becomes an icon with the type
 * text, ExecutionTime is formatted for the session user, and Message becomes a trimmed, escaped
 * link carrying the entry id in data-logId. The property names it matches are the aliases
 * ErrorLogListViewController gives its columns.
 */
package com.calvodex.supportcenter.support.action;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ErrorLogListViewTransformer extends DefaultTransformer{

    private static Logger logger = Logger.getLogger(ErrorLogListViewTransformer.class.getName());

    @Override
    public void renderHeader(TransformerContext tableContext) throws Exception{
		super.renderHeader(tableContext);
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        String dispName = tableContext.getDisplayName();
        // If the display name is not a bundle key, the exception is only logged and the
        // untranslated name stays as the header.
        try {
			((DefaultTransformerContext)tableContext).setDisplayName(ResourcesUtil.getInstance().getResourceBundle(request).getString(dispName));
		} catch (Exception ex) {
			logger.log(Level.INFO, "Error while rendering header for error log  {0}",ex);
		}
        // VALUE is read back from the context after the attempt, so it holds either the translated
        // name or the original one.
        tableContext.getRenderedAttributes().put("VALUE", tableContext.getDisplayName());
	}
	
    @Override
	public void renderCell(TransformerContext tableContext) throws Exception {
                 
		String propName = tableContext.getPropertyName(); 
		// Columns without a property name are identified by their configured COLUMNALIAS instead.
		if(propName == null){
			DataObject configDO = (DataObject) tableContext.getColumnConfiguration(); 
			propName = (String) configDO.getFirstValue("ACColumnConfiguration", "COLUMNALIAS"); 
		}
		// The default rendering runs first; the branches below only replace the VALUE it produced.
		super.renderCell(tableContext);
		
		if("Type".equals(propName)){
			String type = (String)tableContext.getAssociatedPropertyValue(propName);
	                StringBuilder image = new StringBuilder();
	                image.append("<img src='/images/spacer.gif' width='1' height='20' align='absmiddle' class='");
	                // These are the same icon classes as in ErrorLogAction's detail view. Any
	                // other type leaves the class attribute empty.
	                if("Info".equals(type)){
			   image.append("scpicon214");
			}
			else if("Error".equals(type)){
			   image.append("scpicon216");
			}
			else if("Warning".equals(type)){
			   image.append("scpicon215");
			}
			image.append("'>&nbsp;");
			image.append(type);
			
	         tableContext.getRenderedAttributes().put("VALUE", image.toString());   
		}
		
		else if ("ExecutionTime".equals(propName)) {
			
			Long date = (Long) tableContext.getAssociatedPropertyValue(propName);
			HttpSession session = tableContext.getViewContext().getRequest().getSession();
                        // Requires a userID attribute in the session; its string form is parsed as
                        // the user id for time formatting.
                        String timrStr = ServiceDeskUtil.getTimeAsString(new Long( session.getAttribute("userID").toString()), date, ""); //No I18N
			tableContext.getRenderedAttributes().put("VALUE", timrStr);
		}
		
		else if("Message".equals(propName)){
			// ErrorLogId and SubModule come from the same row, which is why the list query selects
			// them even though they drive no text here.
			Long errLogId = (Long)tableContext.getAssociatedPropertyValue("ErrorLogId");
			String message = (String)tableContext.getAssociatedPropertyValue(propName);
			String subModule = (String)tableContext.getAssociatedPropertyValue("SubModule");
            // Applies the same sub-module check and marker rewrite as ErrorLogAction.errorLogInfo,
            // so list and detail show the message alike.
            if("Account".equals(subModule) || "Customer Portal Settings".equals(subModule) ||
            		"Request Closing Rules".equals(subModule) || "Notification Rules".equals(subModule) ||
            		"Operational Hours".equals(subModule) || "Contact".equals(subModule) || "Settings".equals(subModule)){
            	message = message.replaceAll("#@", "&nbsp;&nbsp;&nbsp;&nbsp;");
    			if(message.contains("####")){
    				message = message.replaceAll("####", "#@") ;  
    			}
            }
			// Escaping comes first, so the text trimmed with the 100 limit is the escaped form.
			message = WebClientUtil.getEscapedStringForForm(message);
            message = StringUtil.getInstance().getUnHTMLTrimmedString(message, 100);
	                StringBuilder msgLink =  new StringBuilder();
	                // The entry id is carried in data-logId; the href itself does nothing.
	                msgLink.append("<a href='javascript:void(0);' data-logId='");
	                msgLink.append(errLogId);
	                msgLink.append("'>");
	                msgLink.append(message);
	                msgLink.append("</a>");
	                tableContext.getRenderedAttributes().put("VALUE", msgLink.toString());
		}
		
	}

}

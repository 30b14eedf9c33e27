/*
 * Adds a configured action link to the error log cells. After the parent's rendering, a Message
 * cell's value is replaced by shorter plain text. Every cell then gets a LINK built from a web
 * menu item's ACTIONLINK plus query parameters taken from the row. The menu item data is loaded
 * into the actionDataObj field by initLinkForActionName, which renderCell reads unconditionally,
 * so that call must come first.
 */
package com.calvodex.supportcenter.support.action;

import com.adventnet.client.action.web.MenuVariablesGenerator;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.logging.Logger;

public class ErrorLogQueryLinkTransformer extends ErrorLogListViewTransformer {
	
	/**
	 * Shared by every renderCell call on this instance. It is replaced only when a column
	 * configuration names an action; otherwise the previously loaded menu item stays.
	 */
	DataObject actionDataObj;
	private static Logger logger = Logger.getLogger(ErrorLogQueryLinkTransformer.class.getName());
    @Override
    public void renderCell(TransformerContext tableContext)throws Exception{	
		String propName = tableContext.getPropertyName(); 
		if(propName == null){
			DataObject configDO = (DataObject) tableContext.getColumnConfiguration(); 
			propName = (String) configDO.getFirstValue("ACColumnConfiguration", "COLUMNALIAS"); 
		}
    	// The parent's rendering includes ErrorLogListViewTransformer's Message link, which the
    	// Message branch below overwrites.
    	super.renderCell(tableContext);
    	if(propName.equals("Message"))
    	{
    		String message=(String) tableContext.getAssociatedPropertyValue("Message");
    		 // Strips "<br/>" tags, then escapes and trims with 70 as the limit. The result
    		 // replaces the parent's 100-character link with plain text.
    		 message=message.replaceAll("<br/>", "");
    		message=WebClientUtil.getEscapedStringForForm(message);
            message=StringUtil.getInstance().getUnHTMLTrimmedString(message,70);
    		tableContext.getRenderedAttributes().put("VALUE", message);
    	}
        String configuredLink = (String)actionDataObj.getFirstValue("WebMenuItem", "ACTIONLINK");
          StringBuilder linkBuf = new StringBuilder(configuredLink);
          int lastChar;

          // Ensures the link ends in '?' or '&' before parameters are appended. Example: "View.do"
          // becomes "View.do?", and "View.do?a=1" becomes "View.do?a=1&".
          if (configuredLink.indexOf('?') == -1) {
              linkBuf.append('?');
          }
          if ((lastChar = linkBuf.charAt(linkBuf.length() - 1)) != '?' && lastChar != '&') {
              linkBuf.append('&');
          }
          Iterator ite = actionDataObj.getRows("WebMenuParamDetails");
          while (ite.hasNext()) {
              Row webMenuParamDetails = (Row)ite.next();
              // Each WebMenuParamDetails row appends "name=value&". Column 2 gives the parameter
              // name, and column 3 names the row property whose value is URL-encoded as UTF-8.
              // String.valueOf makes a null value the text "null", and the trailing '&' is left on
              // the link.
              linkBuf.append(webMenuParamDetails.get(2));
              linkBuf.append('=').append(URLEncoder.encode(String.valueOf(tableContext.getAssociatedPropertyValue((String)webMenuParamDetails.get(3))), "UTF-8")).append('&');
          }
          // A NOLINK attribute set earlier in rendering suppresses the LINK for that cell.
          if (tableContext.getRenderedAttributes().get("NOLINK") == null) {
              tableContext.getRenderedAttributes().put("LINK", linkBuf.toString());
          }
    }
    
      protected void initLinkForActionName(TransformerContext tableContext, Row columnConfigRow) throws Exception {
        // Column 8 of the column configuration row holds the action name; when it is null,
        // actionDataObj keeps whatever it held before.
        if (columnConfigRow.get(8) != null) {
            String actionName=(String)columnConfigRow.get(8);
            actionDataObj = MenuVariablesGenerator.getCompleteMenuItemData(actionName);
        }
    }
}

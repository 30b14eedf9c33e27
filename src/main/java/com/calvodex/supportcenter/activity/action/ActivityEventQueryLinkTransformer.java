/*
 * Adds a configurable link to each cell of the event list, on top of the parent transformer's
 * rendering. initLinkForActionName loads the menu item data for the column's action name.
 * renderCell then builds the URL from its ACTIONLINK plus one name=value pair for each parameter
 * row.
 */
package com.calvodex.supportcenter.activity.action;

import com.adventnet.client.action.web.MenuVariablesGenerator;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Logger;

public class ActivityEventQueryLinkTransformer extends ActivityEventListViewTransformer{
	 /**
	  * Menu item data shared by all cells of the column. It is set only by initLinkForActionName,
	  * and renderCell needs it to be non-null.
	  */
	 DataObject actionDataObj;
	 private static Logger logger = Logger.getLogger(ActivityEventQueryLinkTransformer.class.getName());
	    public void renderCell(TransformerContext tableContext) throws Exception {
	        super.renderCell(tableContext);
	        String configuredLink = (String) actionDataObj.getFirstValue("WebMenuItem", "ACTIONLINK");
	        StringBuilder linkBuf = new StringBuilder(configuredLink);
	        // Makes sure the link ends with ? or &. For example, "Show.do" becomes "Show.do?" and
	        // "Show.do?a=1" becomes "Show.do?a=1&".
	        if(configuredLink.indexOf('?') == -1) {
	            linkBuf.append('?');
	        }
	        int lastChar = linkBuf.charAt(linkBuf.length()-1);
	        if(lastChar != '?' && lastChar != '&') {
	            linkBuf.append('&');
	        }
	        for(Iterator<?> ite = actionDataObj.getRows("WebMenuParamDetails"); ite.hasNext();) {
	            Row webMenuParamDetails = (Row) ite.next();
	            // The parameter name comes from index 2 and the value is the cell property named
	            // at index 3, so id→ActivityId appends "id=<ActivityId>&".
	            linkBuf.append(webMenuParamDetails.get(2)).append('=').append(tableContext.getAssociatedPropertyValue((String)webMenuParamDetails.get(3))).append('&');
	        }
	        if(tableContext.getRenderedAttributes().get("NOLINK") == null){
	          tableContext.getRenderedAttributes().put("LINK", linkBuf.toString());
	        } 
	        // A disabled edit icon always gets an inert link, even when NOLINK suppressed the
	        // built one.
	        if("editicondis".equals(tableContext.getRenderedAttributes().get("CSSCLASS")))
	        {
	            tableContext.getRenderedAttributes().put("LINK", "javascript:void(0)"); 
	        }
	       
	    }
	    
	        protected void initLinkForActionName(TransformerContext tableContext, Row columnConfigRow) throws Exception{
	            // Nothing is loaded when index 8 of the config row is null, and actionDataObj
	            // keeps its earlier value.
	            if(columnConfigRow.get(8) != null) {
	                String actionName =(String) columnConfigRow.get(8);
	                actionDataObj = MenuVariablesGenerator.getCompleteMenuItemData(actionName);
	            }
	        }
	    }

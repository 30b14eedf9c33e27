/*
 * Renders one cell of a technician table and sets the link or inline control it should show.
 * renderCell first lets the parent class render, then builds a query-string link from the menu
 * item data in actionDataObj, adding one parameter per configured row with values taken from the
 * current table row. Unless the cell is marked NOLINK, other columns get that link, while the
 * delete, edit and full-name columns get their own anchors. Those anchors are shown only when the
 * login, global-admin and demo-build checks allow it. actionDataObj is filled by
 * initLinkForActionName and must be set before renderCell reads it.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.action.web.MenuVariablesGenerator;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;

import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TechnicianQueryLinkTransformer extends TechnicianColumnTransformer {
    

	/**
	 * Menu item data for the column's action, holding the WebMenuItem and WebMenuParamDetails
	 * rows; it is kept between calls and overwritten only when a column has an action name.
	 */
	DataObject actionDataObj;
    private static Logger logger = Logger.getLogger(TechnicianQueryLinkTransformer.class.getName());

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
    		    		
		super.renderCell(tableContext);
		
        String configuredLink = (String) actionDataObj.getFirstValue("WebMenuItem", "ACTIONLINK");
        StringBuilder linkBuf = new StringBuilder(configuredLink);
        // Makes the base link ready for parameters: "view.do" becomes "view.do?", "view.do?a=1"
        // becomes "view.do?a=1&", and "view.do?" is left as it is.
        if (configuredLink.indexOf('?') == -1) {
            linkBuf.append('?');
        }
        int lastChar = linkBuf.charAt(linkBuf.length()-1);
        if (lastChar != '?' && lastChar != '&') {
            linkBuf.append('&');
        }
        Iterator ite = actionDataObj.getRows("WebMenuParamDetails");
        while (ite.hasNext()) {
            Row webMenuParamDetails = (Row) ite.next();
            // Each parameter row adds name=value& using the row's field at index 2 as the name
            // and, as the value, the table row property named by its field at index 3, so the link
            // always ends in '&' or '?'.
            linkBuf.append(webMenuParamDetails.get(2)).append('=').append(tableContext.getAssociatedPropertyValue((String) webMenuParamDetails.get(3))).append('&');
        }
        logger.log(Level.FINE,"Link is : {0}",linkBuf);
        if (tableContext.getRenderedAttributes().get("NOLINK")==null) {
            
            String propName = tableContext.getPropertyName();
            if(propName == null)
            {
            	// Columns without a property name fall back to the column alias from the column
            	// configuration, and the special-column checks below match on that alias.
            	propName = (String)((DataObject) tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration","COLUMNALIAS");        	
            }
            logger.log(Level.FINE,"Prop Name to render link : {0}",propName);          
            
            // When the cell carries ACTUAL_VALUE, the link goes under ACTION_LINK and any LINK is
            // dropped; otherwise it goes under LINK.
            if (tableContext.getRenderedAttributes().containsKey("ACTUAL_VALUE")) { 
            	if (tableContext.getRenderedAttributes().containsKey("LINK")) {
                    tableContext.getRenderedAttributes().remove("LINK");
                }
            	// The delete, edit and full-name columns never get the generic link; their anchors
            	// are set further down.
            	if(!propName.equals("DeleteTech") && !propName.equals("EditTech") && !propName.equals("FullName"))
            		tableContext.getRenderedAttributes().put("ACTION_LINK", linkBuf.toString());
            } else {
            	if(!propName.equals("DeleteTech") && !propName.equals("EditTech") && !propName.equals("FullName"))
            		tableContext.getRenderedAttributes().put("LINK", linkBuf.toString());
            }            
            
            String loginName = (String) tableContext.getAssociatedPropertyValue("LoginName");
            Long supportRepID = (Long)tableContext.getAssociatedPropertyValue("USER_ID");
            String supportRepName = (String) tableContext.getAssociatedPropertyValue("FullName");
            // Login name of the user viewing the page, used to stop users from deleting their own
            // account.
            String fromSession = (String) tableContext.getRequest().getSession().getAttribute("loginName");
                        			   			
    		Vector globalAdminIDs = new Vector();
    		globalAdminIDs = DBUtilities.getInstance().getResultVector("GlobalAdmin",null,"SUPPORTREPID");        		
            
            if(propName.equals("DeleteTech"))
            {
            	// Delete shows if the row has no login name, or if it belongs to someone other
            	// than the session user and either the viewer has GlobalAdmin permission or the
            	// row's user is not in GlobalAdmin; e.g. a non-admin viewer sees no delete on a
            	// global admin's row.
            	boolean showDelete =  (loginName==null || (loginName!=null && !loginName.equalsIgnoreCase(fromSession) && (SDAuthorizationUtil.getInstance().isUserPermitted(tableContext.getRequest(),"GlobalAdmin") || !globalAdminIDs.contains(supportRepID) )));
            	// On a demo build the row whose login is "administrator" never shows delete.
            	if(SDDataManager.getInstance().isDemoBuild()){
            		if(loginName != null && loginName.equalsIgnoreCase("administrator")){
            			showDelete = false;
            		}
            	}
            	
            	if(!showDelete){
            		tableContext.getRenderedAttributes().remove("LINK");
            	}
            	else
            	{
            		// The anchor replaces the cell VALUE; on a demo build it calls disableForDemo
            		// instead of starting the delete.
            		if(SDDataManager.getInstance().isDemoBuild())
            			tableContext.getRenderedAttributes().put("VALUE", "<a href='javascript:void(0)' onclick=\"javascript:disableForDemo()\"></a>");
            		else
            			tableContext.getRenderedAttributes().put("VALUE", "<a href='javascript:void(0)' onclick=\"$user.initDel(this);\" anon_user='SR_"+supportRepID+"'></a>");
            	}
            }
            if(propName.equals("EditTech") || propName.equals("FullName"))
            {
            	// Edit rights follow the same global-admin rule as delete, without the self check,
            	// so users can edit their own row.
            	boolean showEdit =  (SDAuthorizationUtil.getInstance().isUserPermitted(tableContext.getRequest(),"GlobalAdmin") || !globalAdminIDs.contains(supportRepID) );
            	boolean demoRestrict = (SDDataManager.getInstance().isDemoBuild() && loginName != null && loginName.equalsIgnoreCase("administrator"));
            	if(demoRestrict || !showEdit){
            		tableContext.getRenderedAttributes().remove("LINK");
            	}
            	else
            	{
            		if(propName.equals("EditTech"))
            			tableContext.getRenderedAttributes().put("VALUE", "<a href='javascript:void(0)' onclick=\"javascript:editSupportRep('"+supportRepID+"')\"></a>");
            		else
            			tableContext.getRenderedAttributes().put("VALUE", "<a href='javascript:void(0)' onclick=\"javascript:editSupportRep('"+supportRepID+"')\">"+escapeHtml(supportRepName)+"</a>");
            	}
            }
          
            logger.log(Level.FINE,"Link to be configured for column : {0} is : {1}",new Object[]{propName, linkBuf});
            
        }
    }

    /**
     * Returns null for null. Escapes & < > " and '. For example, "O'Neil & Co" becomes "O&#39;Neil
     * &amp; Co".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        // Each source character is read once, so the '&' inside an inserted entity is never
        // escaped again.
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(ch);
            }
        }
        return out.toString();
    }

    /**
     * Reads the action name from the column configuration field at index 8 and loads that menu
     * item's complete data; a null name leaves actionDataObj unchanged.
     */
    protected void initLinkForActionName(TransformerContext tableContext, Row columnConfigRow) throws Exception {
        if (columnConfigRow.get(8) != null) {
            String actionName = (String) columnConfigRow.get(8);
            actionDataObj = MenuVariablesGenerator.getCompleteMenuItemData(actionName);
        }
    }
}

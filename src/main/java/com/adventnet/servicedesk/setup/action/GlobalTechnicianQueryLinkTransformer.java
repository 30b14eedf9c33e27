/*
 * Attaches links and actions to cells of the technician table. initLinkForActionName loads the
 * menu item data for the column's configured action. renderCell builds a URL from that item's
 * ACTIONLINK plus one parameter per WebMenuParamDetails row, filled from the current row's
 * property values, and stores it as LINK or ACTION_LINK. For the delete, edit and full-name
 * columns it then weighs the session login, the GlobalAdmin permission and the global admin cache.
 * From these it either drops the link or writes JavaScript anchors into VALUE, and demo builds
 * restrict the administrator row.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.action.web.MenuVariablesGenerator;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;


public class GlobalTechnicianQueryLinkTransformer extends GlobalTechnicianColumnTransformer{
		 
	/**
	 * Menu item data for the column's action. initLinkForActionName sets it and renderCell reads
	 * it, so it must be set before rendering.
	 */
	DataObject actionDataObj;
	private static Logger logger = Logger.getLogger(GlobalTechnicianQueryLinkTransformer.class.getName());
	public void renderCell(TransformerContext tableContext) 
    throws Exception
	{
		super.renderCell(tableContext);
		String configuredLink = (String)actionDataObj.getFirstValue("WebMenuItem", "ACTIONLINK");
			StringBuilder linkBuf = new StringBuilder(configuredLink);
			// Normalizes the link so parameters can be appended directly. "/a.do" becomes "/a.do?"
			// and "/a.do?x=1" becomes "/a.do?x=1&". A link already ending in '?' or '&' is left as
			// it is.
			if(configuredLink.indexOf('?') == -1)
			{
			    linkBuf.append('?');
			}
			int lastChar = linkBuf.charAt(linkBuf.length()-1);
			if(lastChar != '?' && lastChar != '&')
			{
			    linkBuf.append('&');
			}
			// Each parameter row adds its name (index 2), '=', the current row's value of the
			// property named at index 3, and then '&', for example "id=5&".
			Iterator ite = actionDataObj.getRows("WebMenuParamDetails");
			while(ite.hasNext())
			{
			    Row webMenuParamDetails = (Row)ite.next();
			    linkBuf.append(webMenuParamDetails.get(2));
			    linkBuf.append('=').append(tableContext.getAssociatedPropertyValue((String)webMenuParamDetails.get(3))).append('&');
			}
			logger.log(Level.FINE, "Link is : {0}", linkBuf);
			// A NOLINK attribute set by earlier rendering stops here, before any link or action
			// markup is added.
			if(tableContext.getRenderedAttributes().get("NOLINK") != null){
				return ;
			}
			String propName = tableContext.getPropertyName();
			if(propName == null) {
				propName = (String)((DataObject) tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
			}
			logger.log(Level.FINE, "Prop Name to render link : {0}", propName);
			// When ACTUAL_VALUE is present, the URL goes into ACTION_LINK and any existing LINK is
			// removed; otherwise the URL goes into LINK. The delete, edit and full-name columns
			// get neither here, because they are handled below.
			if(tableContext.getRenderedAttributes().containsKey("ACTUAL_VALUE")){
				if(tableContext.getRenderedAttributes().containsKey("LINK")) {
					tableContext.getRenderedAttributes().remove("LINK");
				}
				if(!(propName.equals("DeleteTech") || propName.equals("EditTech"))  && !propName.equals("FullName")) {
				tableContext.getRenderedAttributes().put("ACTION_LINK", linkBuf.toString());

				}
			}else{
				if(!(propName.equals("DeleteTech") || propName.equals("EditTech"))  && !propName.equals("FullName")) {
					tableContext.getRenderedAttributes().put("LINK", linkBuf.toString());

				}
			}			
			
					String loginName =  (String) tableContext.getAssociatedPropertyValue("LoginName");
					Long supportRepID = (Long) tableContext.getAssociatedPropertyValue("USER_ID");
					String supportRepName = (String) tableContext.getAssociatedPropertyValue("FullName");
				// The session's login name is compared case-insensitively with the row's login, so
				// a user's own row gets no delete action.
				String fromSession = (String) tableContext.getRequest().getSession().getAttribute("loginName");
				Vector globalAdminIDs = ServiceDeskUtil.getInstance().getGlobalAdminCache();
			if (propName.equals("DeleteTech")){
				// Delete is shown when the row has no login name. It is also shown when the row
				// belongs to someone other than the session user and either the viewer has
				// GlobalAdmin permission or the row's user is not in the global admin cache.
				boolean showDelete = ( loginName == null || (loginName != null && !loginName.equalsIgnoreCase(fromSession) && 
					(SDAuthorizationUtil.getInstance().isUserPermitted(tableContext.getRequest(),"GlobalAdmin") || 
							! globalAdminIDs.contains(supportRepID))));
				// In a demo build the administrator row never shows delete.
				if(SDDataManager.getInstance().isDemoBuild() && (loginName!=null && loginName.equalsIgnoreCase("administrator"))){
					showDelete = false;
				}
				if(!showDelete)
				{
					tableContext.getRenderedAttributes().remove("LINK");
				}else{
							// Demo builds render an anchor that calls disableForDemo instead of
							// one that starts the deletion.
							if(com.adventnet.servicedesk.server.utils.SDDataManager.getInstance().isDemoBuild())
							{
								tableContext.getRenderedAttributes().put("VALUE", "<a href='javascript:void(0)' onclick=\"javascript:disableForDemo()\"></a>");
								
							}
							else
							{
								tableContext.getRenderedAttributes().put("VALUE", "<a href='javascript:void(0)' onclick=\"$user.initDel(this);\" anon_user='G-SR_"+supportRepID+"'></a>");
								
							}
						
				}
			}
							if(propName.equals("EditTech") || propName.equals("FullName")){
				// Edit and name links are allowed for GlobalAdmin viewers, or for rows whose user
				// is not in the global admin cache. In a demo build the administrator row is
				// always restricted.
				boolean showEdit =  ( SDAuthorizationUtil.getInstance().isUserPermitted(tableContext.getRequest(),"GlobalAdmin") || 
									! globalAdminIDs.contains(supportRepID));
		
				boolean demoRestrict = (SDDataManager.getInstance().isDemoBuild() && (loginName !=null && loginName.equalsIgnoreCase("administrator"))) ;
				if(demoRestrict || ! showEdit) {
					tableContext.getRenderedAttributes().remove("LINK");
				}else{
					if(propName.equals("FullName")){
						// The full name is HTML-escaped before it is placed inside the anchor
						// text.
						tableContext.getRenderedAttributes().put("VALUE", "<a href='javascript:void(0)' onclick=\"javascript:viewSupportRep('"+supportRepID+"')\">"+escapeHtml(supportRepName)+"</a>");
					}
					if(propName.equals("EditTech")){
						tableContext.getRenderedAttributes().put("VALUE", "<a href='javascript:void(0)' onclick=\"javascript:editSupportRep('"+
								supportRepID+"', true)\"></a>");
					}
				}
			}
			logger.log(Level.FINE, "Link to be configured for column : {0} is : {1}", new Object[] {propName, linkBuf} );
	}
	protected void initLinkForActionName(TransformerContext tableContext, Row columnConfigRow)
	    throws Exception
	{
		// Index 8 of the column configuration row names the menu action. When it is null,
		// actionDataObj is left unchanged.
		if(columnConfigRow.get(8) != null)
		{
		    String actionName = (String)columnConfigRow.get(8);
			actionDataObj = MenuVariablesGenerator.getCompleteMenuItemData(actionName);
		}
	}
	/**
	 * Escapes & < > " and ' for HTML, e.g. "a<b" becomes "a&lt;b". A null input returns null.
	 */
	private static String escapeHtml(String value)
	{
		if(value == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for(int i = 0; i < value.length(); i++)
		{
			char ch = value.charAt(i);
			switch(ch)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}
}

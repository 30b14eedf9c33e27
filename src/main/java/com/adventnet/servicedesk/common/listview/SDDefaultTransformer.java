/*
 * Customizes list-view table rendering. Headers get a localized name, or the alias stored in the
 * ColumnAliases table when the property name contains "UDF". Cells get per-user date and time
 * text, a link built from a web menu item's action link and parameters, and optional CSS-class
 * markers taken from renderer config props. The alias DataObject is fetched lazily by
 * initCellRendering or checkIfColumnRendererable, and that fetch also sets udfTableName, so
 * renderHeader relies on one of them running first. initLinkForActionName fills actionDataObj,
 * which makes renderCell add the action link.
 */
package com.adventnet.servicedesk.common.listview;

import com.adventnet.client.action.web.MenuVariablesGenerator;
import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * <p> Filters, Decorates and adds links to the columns of table.
 * This is an extension of the default table transformer which
 * facilitates setting specific display name, action class and
 * an appropriate link to the column.</p>
 * 
 */

public class SDDefaultTransformer extends DefaultTransformer {
    
    /**
     * Holds the menu item data (WebMenuItem and WebMenuParamDetails rows) for the column's
     * configured action; while null, cells get no action link.
     */
    private DataObject actionDataObj = null;    
    /**
     * Cached ColumnAliases rows for the UDF table; stays null when the model has no
     * UDF_FIELDS_TABLE feature.
     */
    private DataObject columnAliasDataObj = null;    
    private String udfTableName = null;    

    /**
    * Returns column aliases for UDF fields
    */
    private DataObject fetchColumnAliasDO(TransformerContext transCtx) throws Exception {
		// Assigned before the null check so the field keeps the value, null included, for later
		// row matching; a null feature value makes the method return null without querying.
		udfTableName = transCtx.getViewContext().getModel().getFeatureValue("UDF_FIELDS_TABLE");
		if(udfTableName != null) {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("ColumnAliases"));
			Column col = new Column("ColumnAliases", "TABLENAME");
			sql.addSelectColumn(col);
			sql.addSelectColumn(new Column("ColumnAliases", "COLUMNNAME"));
			sql.addSelectColumn(new Column("ColumnAliases", "ALIASNAME"));
			sql.addSelectColumn(new Column("ColumnAliases", "DEFAULT_VALUE"));
			// Only aliases of this table are selected, so later findRow calls match on TABLENAME
			// and COLUMNNAME within this set.
			sql.setCriteria(new Criteria(col, udfTableName, QueryConstants.EQUAL));
			return ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
		}

		return null;
	}

    public void initCellRendering(TransformerContext transCtx) throws Exception {
		super.initCellRendering(transCtx);
		// Once a non-null DataObject is returned, the query is not repeated for this instance; a
		// null result is retried on the next call.
		if(columnAliasDataObj == null) {
			columnAliasDataObj = fetchColumnAliasDO(transCtx);
		}
	}

    public void renderHeader(TransformerContext transCtx) throws Exception {
        
        super.renderHeader(transCtx);
        
        // Retrieve the context parameters.
        final HashMap renAttr = transCtx.getRenderedAttributes();
        final DataObject colDO = (DataObject) transCtx.getColumnConfiguration();
        String propName = transCtx.getPropertyName();
        
        // Columns without a property name fall back to the configured COLUMNALIAS.
        if (propName == null) {
            propName = (String) colDO.getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }

        //Get the Text based on the locale
        HttpServletRequest req = transCtx.getViewContext().getRequest();
        String dispName = transCtx.getDisplayName();
		// The display name is first used as a resource-bundle key; if the lookup throws, the
		// header keeps the raw key.
		try {
			((DefaultTransformerContext) transCtx).setDisplayName(new SDResourceBundle(req).getString(dispName));
		} catch (Exception ex) {
			System.out.println("Error !!!. Table header value not found for key - " + dispName);
		}
		// Example: property "UDF_CHAR1" matches the alias row whose COLUMNNAME is "UDF_CHAR1" and
		// shows its ALIASNAME; with no match, the header reverts to the name read before
		// localization.
		if(propName.indexOf("UDF") >= 0) {
			Row row = new Row("ColumnAliases");
			row.set("TABLENAME",udfTableName);
			row.set("COLUMNNAME",propName);
			Row reqRow = columnAliasDataObj.findRow(row);
			if(reqRow != null) {
				dispName = (String) reqRow.get("ALIASNAME");
			}
			((DefaultTransformerContext) transCtx).setDisplayName(dispName);
		}

        // Set the VALUE attribute to the display name.
        renAttr.put("VALUE", transCtx.getDisplayName());
		
		// The cast requires ISHEADERVISIBLE to hold a Boolean; hidden headers get a 16-pixel
		// spacer image that overrides any name set above.
		boolean isHeaderVisible = ((Boolean)colDO.getFirstValue("ACColumnConfiguration", "ISHEADERVISIBLE")).booleanValue();
		if(!isHeaderVisible) {
			renAttr.put("VALUE", "<img src=\"/images/spacer.gif\" width=\"16\" height=\"1\">");
		}
        
    }
    
    
    
    public void renderCell(TransformerContext transCtx) throws Exception {
        
        super.renderCell(transCtx);
        
        // Runs after super.renderCell so it can replace a LINK set by the default rendering.
        if(actionDataObj != null)
        constructActionLink(transCtx);

        // Retrieve the context parameters.
        HttpServletRequest request = transCtx.getViewContext().getRequest();
        final HashMap columnProperties = transCtx.getRenderedAttributes();
        final String propName = transCtx.getPropertyName();
        
      
        
        
        //Since the time and Date has to be printed specific to the user,this is done
        if(("FromDate".equals(propName)||"ToDate".equals(propName)||"CreatedOn".equals(propName)||"TASKDATE".equals(propName)
        		|| "UDF_DATE1".equals(propName) || "UDF_DATE2".equals(propName) || "UDF_DATE3".equals(propName) 
        		|| "UDF_DATE4".equals(propName) || "SCHEDULEDSTARTTIME".equals(propName)|| "SCHEDULEDENDTIME".equals(propName)
        		|| "ACTUALSTARTTIME".equals(propName) || "ACTUALENDTIME".equals(propName))&& transCtx.getAssociatedPropertyValue(propName) != null) {
            // The stored value is parsed as a long, and the session must hold a userID attribute
            // so the text follows that user's settings.
            Long time = new Long(transCtx.getAssociatedPropertyValue(propName).toString());
            HttpSession session = request.getSession(); 
            String timrStr = "N/A";
            // FromDate and ToDate go through getDateAsString, and the other listed columns through
            // getTimeAsString; both are given "N/A" as the fallback.
            if("FromDate".equals(propName)||"ToDate".equals(propName)){
            	 timrStr = ServiceDeskUtil.getDateAsString(new Long(session.getAttribute("userID").toString()), time, "N/A");
            } else {
	            timrStr = ServiceDeskUtil.getTimeAsString(new Long(session.getAttribute("userID").toString()), time, "N/A");
            }
            
            columnProperties.put("VALUE", timrStr);
        }        
        
        
        // Runs last, so its CSS settings override any VALUE set by the earlier steps.
        processRendererProps(transCtx);        
        
    }
	
	/**
	 * Only TYPE "CSS" is handled: the cell text is blanked and a CSS class is chosen. With no
	 * COLNAME the success class is used; otherwise the named property's value decides.
	 */
	public void processRendererProps(TransformerContext transCtx){		
		
		HashMap map = transCtx.getRendererConfigProps();
		HashMap renAttr = transCtx.getRenderedAttributes();
		
		if(map != null){		
		
			String type = (String) map.get("TYPE");
			if(type != null && type.equals("CSS")) {
				String colName = (String)map.get("COLNAME");
				String successClass = (String)map.get("SUCCESS_CLASS");
				String failureClass = (String)map.get("FAILURE_CLASS");
				if(colName == null){
					renAttr.put("CSSCLASS", successClass);
					renAttr.put("VALUE", "");					
				}else{
					Object obj = transCtx.getAssociatedPropertyValue(colName);
					// Null, an empty string or "false" count as failure; for example Boolean.FALSE
					// prints as "false", giving the failure class and a NOLINK marker.
					if(obj == null || obj.toString().equals("") || obj.toString().equals("false")) {
						renAttr.put("CSSCLASS", failureClass);
						renAttr.put("NOLINK", "true");
						renAttr.put("VALUE", "");
					}else{
						renAttr.put("CSSCLASS", successClass);
						renAttr.put("VALUE", "");
					}					
				}
			}
		}
		
	}
	
    /**
    * Loads the webmenu details for the action name configured in the column row.
    *
    * @param  transCtx
    * @param  columnRow
    *
    * @throws Exception
    */
    protected void initLinkForActionName(TransformerContext transCtx,Row columnRow) throws Exception {
        // Index 8 of the column row holds the action name; when it is null, actionDataObj keeps
        // its earlier value.
        if(columnRow.get(8) != null){
            String actionName = (String) columnRow.get(8);
            actionDataObj = MenuVariablesGenerator.getCompleteMenuItemData(actionName);           
        }
       
    }
    
    /**
     * Requires actionDataObj to be non-null with an ACTIONLINK value; only renderCell calls this,
     * after checking the first condition.
     */
    public void constructActionLink(TransformerContext transCtx)  throws Exception  {
        HashMap renAttr = transCtx.getRenderedAttributes();
        DataObject colDO = (DataObject) transCtx.getColumnConfiguration();
        String propName = transCtx.getPropertyName();
        if(propName ==null){
            propName = (String) colDO.getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
        String configuredLink = (String) actionDataObj.getFirstValue("WebMenuItem", "ACTIONLINK");
        String target = (String) actionDataObj.getFirstValue("WebMenuItem", "TARGET");
        StringBuilder linkBuf = new StringBuilder(configuredLink);
        // Makes the link end in '?' or '&' before parameters go on. Example: "/View.do" becomes
        // "/View.do?", and "/View.do?a=1" becomes "/View.do?a=1&".
        if(configuredLink.indexOf('?') == -1){
            linkBuf.append('?');
        }
        int lastChar = (int) linkBuf.charAt(linkBuf.length() - 1);
        if((lastChar != '?') && (lastChar != '&')){
            linkBuf.append('&');
        }
        Iterator    ite                 =   actionDataObj.getRows("WebMenuParamDetails");
        while (ite.hasNext())  {
            Row paramDet = (Row) ite.next();
            // Each WebMenuParamDetails row gives the parameter name at index 2 and, at index 3,
            // the property whose value is URL-encoded; a null value becomes the text "null". Every
            // pair ends with '&', so the finished link has a trailing '&'.
            linkBuf.append(paramDet.get(2));
            linkBuf.append('=');
            linkBuf.append(URLEncoder.encode(String.valueOf(transCtx.getAssociatedPropertyValue((String)paramDet.get(3))), "UTF-8"));
            linkBuf.append('&');
        }
        if (target == null) {
            renAttr.put("TARGET","_self");
        }else{
            renAttr.put("TARGET",target);
        }
        // NOLINK suppresses the link. When ACTUAL_VALUE is present, the link goes under
        // ACTION_LINK and any LINK entry is dropped; otherwise it goes under LINK.
        if (renAttr.get("NOLINK")==null) {
            if(renAttr.containsKey("ACTUAL_VALUE")) {
                if(renAttr.containsKey("LINK")){
                    renAttr.remove("LINK");
                }
                renAttr.put("ACTION_LINK", linkBuf.toString());
            }
            else {
                renAttr.put("LINK", linkBuf.toString());
            }
        }
    }
        
    /**
     * Loads the alias cache itself so it also works when called before initCellRendering; a failed
     * fetch is printed and leaves the cache null.
     */
    protected boolean checkIfColumnRendererable(TransformerContext transCtx) {
		
		try {
			if(columnAliasDataObj == null) {
				columnAliasDataObj = fetchColumnAliasDO(transCtx);
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		
		// Index 3 of the column configuration row is the property name.
		String propName = (String) transCtx.getColumnConfigRow().get(3);
		// UDF columns are shown only when an alias row exists for them; every other named column is
		// shown.
		if(propName == null || propName.indexOf("UDF") >= 0) {
			Row row = new Row("ColumnAliases");
			row.set("TABLENAME", udfTableName);
			row.set("COLUMNNAME", propName);
			Row reqRow = null;
		
			try {			
				// Without a UDF table or a property name there is nothing to match, so the column
				// is hidden.
				if(udfTableName == null  ||  propName == null) {
					return false;
				}
				reqRow = columnAliasDataObj.findRow(row);

				if(reqRow != null) {
					return true;
				}
				else {
					return false;
				}
			}catch(Exception ex) {
				// Any exception during the lookup also hides the column.
				ex.printStackTrace();
				return false;
			} 
		}
        
        return true;
         
    }
}

package com.calvodex.supportcenter.activity.action;

import com.adventnet.client.action.web.MenuVariablesGenerator;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ActivityTaskQueryLinkTransformer adds to ActivityTaskListViewTransformer the generation of cell links
 * from the configured menu action: the action's ACTIONLINK followed by its menu parameters, whose values
 * are taken from the row's associated properties.
 */
public class ActivityTaskQueryLinkTransformer extends ActivityTaskListViewTransformer {

    DataObject actionDataObj; // actionDataObj has action data

    private static Logger logger = Logger.getLogger(ActivityTaskQueryLinkTransformer.class.getName());

    public ActivityTaskQueryLinkTransformer () {
    }

    /**
     * Renders the cell as the parent does, then builds the link from the action data.
     * The link is set only when no "NOLINK" attribute was rendered, and is disabled for
     * cells rendered with the "editicondis" class.
     */

    public void renderCell(TransformerContext tableContext) throws Exception {
        super.renderCell(tableContext);

        String configuredLink = (String) actionDataObj.getFirstValue("WebMenuItem","ACTIONLINK");
        StringBuilder linkBuf = new StringBuilder(configuredLink);
        if (configuredLink.indexOf('?') == -1) {
            linkBuf.append('?');
        }

        int lastChar = linkBuf.charAt(linkBuf.length() - 1);
        if (lastChar != '?' && lastChar != '&') {
            linkBuf.append('&');
        }

        Iterator ite = actionDataObj.getRows("WebMenuParamDetails");
        while (ite.hasNext()) {
            Row webMenuParamDetails = (Row) ite.next();
            linkBuf.append(webMenuParamDetails.get(2)).append('=').append(tableContext.getAssociatedPropertyValue((String) webMenuParamDetails.get(3))).append('&');
        }

        logger.log(Level.FINE,"Link is : {0}", linkBuf);
        if (tableContext.getRenderedAttributes().get("NOLINK") == null) {
            tableContext.getRenderedAttributes().put("LINK", linkBuf.toString());
        }
        
        if("editicondis".equals(tableContext.getRenderedAttributes().get("CSSCLASS"))){
			tableContext.getRenderedAttributes().put("LINK", "javascript:void(0)");
		}
    }

    /**
     * Initializes actionDataObj with the menu item data of the column's configured action,
     * if the column has one.
     */

    protected void initLinkForActionName(TransformerContext tableContext, Row columnConfigRow)
            throws Exception {
        if (columnConfigRow.get(8) != null) {
            String action = (String) columnConfigRow.get(8);
            actionDataObj = MenuVariablesGenerator.getCompleteMenuItemData(action);
        }
    }
}

/*
 * Turns a time-sheet table cell into a link built from a configured web menu item.
 * initLinkForActionName loads the menu item data named in the column configuration into
 * actionDataObj. renderCell then reads that field, so initLinkForActionName must have run first.
 * It appends one name=value pair per WebMenuParamDetails row, each value taken from the cell's
 * associated property and URL-encoded as UTF-8.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.client.action.web.MenuVariablesGenerator;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TimeSheetQueryLinkTransformer extends TimeSheetColumnTransformer {

    /**
     * Shared between initLinkForActionName, which fills it, and renderCell, which reads it; it is
     * left unchanged when the column config names no action.
     */
    DataObject actionDataObj;

    private static Logger logger = Logger.getLogger(TimeSheetQueryLinkTransformer.class.getName());

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        super.renderCell(tableContext);
        String configuredLink = (String) actionDataObj.getFirstValue("WebMenuItem", "ACTIONLINK");

        StringBuilder linkBuf = new StringBuilder(configuredLink);
        // The separators make the link ready for appended pairs: "view.do" becomes "view.do?",
        // "view.do?a=1" becomes "view.do?a=1&", and a link already ending in '&' is left as is.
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
            // Column 2 of each param row is the query parameter name and column 3 names the cell
            // property supplying its value; each pair is followed by '&', including the last.
            linkBuf.append(webMenuParamDetails.get(2));
            linkBuf.append('=').append(URLEncoder.encode(String.valueOf(tableContext.getAssociatedPropertyValue((String) webMenuParamDetails.get(3))), "UTF-8")).append('&');
        }
        logger.log(Level.INFO, "Link is : {0}", linkBuf);

        // The link is set only when no NOLINK attribute is present, for example one placed by
        // super.renderCell.
        if (tableContext.getRenderedAttributes().get("NOLINK") == null) {
            tableContext.getRenderedAttributes().put("LINK", linkBuf.toString());
        }
    }

    protected void initLinkForActionName(TransformerContext tableContext, Row columnConfigRow) throws Exception {
        // Column 8 of the column configuration row holds the menu action name.
        if (columnConfigRow.get(8) != null) {
            String actionName = (String) columnConfigRow.get(8);
            actionDataObj = MenuVariablesGenerator.getCompleteMenuItemData(actionName);
        }
    }
}

// Stand-in for the web-client framework's column transformer: draws a list view's header and cells into the
// context's rendered attributes (VALUE, and LINK when the column has an action). The project's transformers extend it.
package com.adventnet.client.components.table.web;

import com.adventnet.client.action.web.MenuVariablesGenerator;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class DefaultTransformer {

    /** The folder of the theme's images, as a transformer sets it. */
    protected String themeDir;

    private DataObject menuItem;

    /** Called once before the column's cells are drawn. */
    public void initCellRendering(TransformerContext context) throws Exception {
        initLinkForActionName(context, context.getColumnConfigRow());
    }

    /** Loads the menu item of the column's action (value 8 of its configuration row), if it has one. */
    protected void initLinkForActionName(TransformerContext context, Row columnConfigRow) throws Exception {
        String actionName = (String) columnConfigRow.get(8);
        menuItem = actionName == null ? null : MenuVariablesGenerator.getCompleteMenuItemData(actionName);
    }

    /** Whether the column is shown at all. */
    protected boolean checkIfColumnRendererable(TransformerContext context) {
        return !Boolean.FALSE.equals(context.getColumnConfigRow().get("VISIBLE"));
    }

    public void renderHeader(TransformerContext context) throws Exception {
        context.getRenderedAttributes().put("VALUE", WebClientUtil.getEscapedStringForForm(context.getDisplayName()));
    }

    public void renderCell(TransformerContext context) throws Exception {
        Object value = context.getPropertyValue();
        context.getRenderedAttributes().put("VALUE", value == null ? "" : WebClientUtil.getEscapedStringForForm(value.toString()));
        if (menuItem != null) {
            context.getRenderedAttributes().put("LINK", MenuVariablesGenerator.getLink(menuItem, context));
        }
    }
}

// Stand-in for the web-client framework's transformer context over a list view's table model: one column of the view,
// moved from row to row by the list-view engine.
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class DefaultTransformerContext implements TransformerContext {

    private final ViewContext viewContext;
    private final CVTableModelImpl model;
    private final DataObject columnConfiguration;
    private final Row columnConfigRow;
    private final HashMap rendererConfigProps;
    private final HashMap renderedAttributes = new HashMap();
    private String displayName;
    private int row = -1;

    public DefaultTransformerContext(ViewContext viewContext, CVTableModelImpl model, DataObject columnConfiguration, HashMap rendererConfigProps) throws Exception {
        this.viewContext = viewContext;
        this.model = model;
        this.columnConfiguration = columnConfiguration;
        this.columnConfigRow = columnConfiguration.getFirstRow("ACColumnConfiguration");
        this.rendererConfigProps = rendererConfigProps;
        this.displayName = (String) columnConfigRow.get("DISPLAYNAME");
    }

    /** Moves to a row of the table model (-1 for the header) with no attributes drawn yet. */
    public void setRowIndex(int row) {
        this.row = row;
        renderedAttributes.clear();
    }

    public ViewContext getViewContext() {
        return viewContext;
    }

    public HttpServletRequest getRequest() {
        return viewContext.getRequest();
    }

    public HashMap getRenderedAttributes() {
        return renderedAttributes;
    }

    public Object getColumnConfiguration() {
        return columnConfiguration;
    }

    public Row getColumnConfigRow() {
        return columnConfigRow;
    }

    public HashMap getRendererConfigProps() {
        return rendererConfigProps;
    }

    public String getPropertyName() {
        return (String) columnConfigRow.get("COLUMNALIAS");
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Object getPropertyValue() {
        return getAssociatedPropertyValue(getPropertyName());
    }

    public Object getAssociatedPropertyValue(String propertyName) {
        return getAssociatedIndexedValue(getPropertyIndex(propertyName));
    }

    public Object getPropertyIndex(String propertyName) {
        return Integer.valueOf(propertyName == null ? -1 : model.getColumnIndex(propertyName));
    }

    /** The current row's value at a column index; null for an index the table does not have. */
    public Object getAssociatedIndexedValue(Object index) {
        int column = ((Integer) index).intValue();
        return row < 0 || column < 0 ? null : model.getValueAt(row, column);
    }
}

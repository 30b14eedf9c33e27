// Stand-in for the web-client framework's transformer context: what a column transformer sees of the view, of its
// column's configuration and of the row being drawn, and the attributes (VALUE, LINK, CSSCLASS ...) it draws into.
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.Row;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public interface TransformerContext {

    ViewContext getViewContext();

    HttpServletRequest getRequest();

    /** The attributes the transformer set for the header or cell being drawn. */
    HashMap getRenderedAttributes();

    /** The column's ACColumnConfiguration, as a DataObject. */
    Object getColumnConfiguration();

    Row getColumnConfigRow();

    HashMap getRendererConfigProps();

    String getPropertyName();

    String getDisplayName();

    /** The value of this column in the current row. */
    Object getPropertyValue();

    /** The value of the named column (alias) in the current row. */
    Object getAssociatedPropertyValue(String propertyName);

    /** The index of the named column, for getAssociatedIndexedValue. */
    Object getPropertyIndex(String propertyName);

    Object getAssociatedIndexedValue(Object index);
}

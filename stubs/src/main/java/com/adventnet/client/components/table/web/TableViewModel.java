// Stand-in for the web-client framework's list-view data: the table model a retriever fetched, and the paging
// settings when the view pages its rows.
package com.adventnet.client.components.table.web;

import com.adventnet.model.table.CVTableModelImpl;

public class TableViewModel {

    private final CVTableModelImpl tableModel;
    private final Object navigationConfig;

    public TableViewModel(CVTableModelImpl tableModel, Object navigationConfig) {
        this.tableModel = tableModel;
        this.navigationConfig = navigationConfig;
    }

    public CVTableModelImpl getTableModel() {
        return tableModel;
    }

    /** The page length in use, or null when the view shows all rows at once. */
    public Object getNavigationConfig() {
        return navigationConfig;
    }
}

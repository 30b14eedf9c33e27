// Stand-in part of the web-client framework's view configuration: a configuration row (ACTableViewConfig,
// ACColumnConfiguration, WebMenuItem ...) whose values by index follow the order in which they were set, where the
// project's retrievers and transformers read them, whatever columns the schema gives the table.
package com.adventnet.client.view.web;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;

public class ViewConfigRow extends Row {

    private final List<String> order = new ArrayList<String>();

    public ViewConfigRow(String tableName) {
        super(tableName);
    }

    public void set(String column, Object value) {
        super.set(column, value);
        if (!order.contains(column.toUpperCase())) {
            order.add(column.toUpperCase());
        }
    }

    public Object get(int index) {
        return get(order.get(index - 1));
    }
}

// Stand-in for the custom-view manager: runs a select query through the persistence stand-in (RelationalAPI)
// and returns its rows as a table model. A query range selects the page kept in the model; the rows
// after it are only counted for the total, unless the request gives a TOTAL.
package com.adventnet.customview;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.model.table.CVTableModelImpl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class CustomViewManager {

    public ViewData getData(CustomViewRequest request) throws Exception {
        SelectQuery query = request.getSelectQuery();
        Range range = query.getRange();
        long start = range == null ? 1 : Math.max(1, range.getStartIndex());
        long count = range == null ? 0 : range.getNumberOfObjects();
        List<Column> columns;
        DataSet ds;
        Connection conn = RelationalAPI.getInstance().getConnection();
        query.setRange(null);
        try {
            columns = ((SelectQueryImpl) query).getExpandedColumns();
            ds = RelationalAPI.getInstance().executeQuery(query, conn);
        } catch (Exception e) {
            conn.close();
            throw e;
        } finally {
            query.setRange(range);
        }
        String[] names = new String[columns.size()];
        for (int i = 0; i < names.length; i++) {
            Column column = columns.get(i);
            names[i] = column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumnName();
        }
        Long givenTotal = (Long) request.get("TOTAL");
        List<Object[]> rows = new ArrayList<Object[]>();
        long total = 0;
        try {
            while (ds.next()) {
                total++;
                if (total >= start && (count <= 0 || total < start + count)) {
                    Object[] row = new Object[names.length];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = ds.getValue(i + 1);
                    }
                    rows.add(row);
                } else if (total >= start && givenTotal != null) {
                    break;
                }
            }
        } finally {
            ds.close();
            conn.close();
        }
        if (givenTotal != null) {
            total = givenTotal.longValue();
        }
        return new ViewData(new CVTableModelImpl(names, rows, start, total, count > 0 ? count : rows.size(), null));
    }
}

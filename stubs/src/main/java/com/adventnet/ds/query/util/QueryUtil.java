// Stand-in for the maker's persistence framework (not available): stores a SelectQuery as a row
// of the SelectQuery table (QUERYID generated, QUERYDATA the serialized query) and reads it back.
package com.adventnet.ds.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class QueryUtil {
    private QueryUtil() {
    }

    /** Adds the query's row to the DataObject; once added, the row holds the QUERYID. */
    public static Row addSelectQueryIntoDO(SelectQuery query, DataObject dataObject) throws DataAccessException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(query);
        } catch (IOException e) {
            throw new DataAccessException("Cannot store the query " + query, com.adventnet.persistence.ErrorCodes.ER_UNKNOWN, e);
        }
        Row row = new Row("SelectQuery");
        row.set("QUERYDATA", bytes.toByteArray());
        dataObject.addRow(row);
        return row;
    }

    /** A deep copy of a query, column or DataObject: what their clone() answers. */
    public static Object copy(java.io.Serializable value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static SelectQuery getSelectQuery(Long queryID) throws DataAccessException {
        DataObject d = DataAccess.get("SelectQuery", new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryID, QueryConstants.EQUAL));
        Object data = d.getFirstValue("SelectQuery", "QUERYDATA");
        if (data == null) {
            throw new DataAccessException("No query " + queryID, com.adventnet.persistence.ErrorCodes.ER_NO_DATA_EXISTS, null);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream((byte[]) data))) {
            return (SelectQuery) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new DataAccessException("Cannot read the query " + queryID, com.adventnet.persistence.ErrorCodes.ER_UNKNOWN, e);
        }
    }
}

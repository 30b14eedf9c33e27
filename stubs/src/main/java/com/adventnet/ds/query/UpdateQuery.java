// Stand-in for the maker's persistence framework (not available): an UPDATE of the rows of one
// table that a criteria selects.
package com.adventnet.ds.query;

public interface UpdateQuery extends java.io.Serializable {
    void setUpdateColumn(String columnName, Object value);

    void setCriteria(Criteria criteria);
}

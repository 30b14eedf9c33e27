// Stand-in for the maker's persistence framework (not available): a column of a table: name, type
// ("CHAR" for text, else the SQL type), length, nullability, default and generation.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;

public class ColumnDefinition implements Serializable {
    private String columnName;
    private String dataType;
    private int maxLength;
    private boolean nullable = true;
    private boolean unique;
    private Object defaultValue;
    private String description;
    private UniqueValueGeneration uniqueValueGeneration;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public UniqueValueGeneration getUniqueValueGeneration() {
        return uniqueValueGeneration;
    }

    public void setUniqueValueGeneration(UniqueValueGeneration uniqueValueGeneration) {
        this.uniqueValueGeneration = uniqueValueGeneration;
    }
}

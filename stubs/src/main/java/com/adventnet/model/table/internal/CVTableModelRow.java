// Stand-in for one row of the custom-view table model.
package com.adventnet.model.table.internal;

import java.util.Arrays;

public class CVTableModelRow {

    private final Object[] contents;

    public CVTableModelRow(Object[] contents) {
        this.contents = contents;
    }

    public Object[] getRowContents() {
        return contents;
    }

    public String toString() {
        return Arrays.toString(contents);
    }
}

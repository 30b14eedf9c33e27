// Stand-in for the maker's persistence framework (not available): the rows a query returns,
// from a 1-based start index; a count of 0 means all the rest.
package com.adventnet.ds.query;

import java.io.Serializable;

public class Range implements Serializable {
    private final int startIndex;
    private final int numberOfObjects;

    public Range(int startIndex, int numberOfObjects) {
        this.startIndex = startIndex;
        this.numberOfObjects = numberOfObjects;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumberOfObjects() {
        return numberOfObjects;
    }
}

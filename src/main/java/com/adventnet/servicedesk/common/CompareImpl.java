package com.adventnet.servicedesk.common;

import java.util.Comparator;

/** Keeps the entries of a sorted map in the order they were put: only equal keys compare as equal. */
public class CompareImpl implements Comparator {

    public int compare(Object o1, Object o2) {
        return o1.equals(o2) ? 0 : 1;
    }
}

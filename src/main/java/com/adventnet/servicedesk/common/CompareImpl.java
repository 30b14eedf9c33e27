package com.adventnet.servicedesk.common;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/** Keeps the entries of a sorted map in the order they were put: each key ranks by when this comparator first met it, and only equal keys compare as equal. */
public class CompareImpl implements Comparator {

    private final Map ranks = new HashMap();

    public int compare(Object o1, Object o2) {
        return Integer.compare(rank(o1), rank(o2));
    }

    private synchronized int rank(Object key) {
        Integer rank = (Integer) ranks.get(key);
        if (rank == null) {
            rank = Integer.valueOf(ranks.size());
            ranks.put(key, rank);
        }
        return rank.intValue();
    }
}

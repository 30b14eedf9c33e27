package com.adventnet.servicedesk.common;

import java.util.Comparator;

/** Orders keys alphabetically, ignoring case; keys that differ only in case keep both entries. */
public class AlphabeticSortImpl implements Comparator {

    public int compare(Object o1, Object o2) {
        String s1 = String.valueOf(o1);
        String s2 = String.valueOf(o2);
        int c = s1.compareToIgnoreCase(s2);
        return c != 0 ? c : s1.compareTo(s2);
    }
}

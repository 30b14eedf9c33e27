package com.adventnet.servicedesk.util;

import com.adventnet.persistence.cache.CacheManager;

import java.util.List;

/**
 * Values cached in the persistence cache; each entry names the tables it was read from, and a
 * change to one of them drops it. A department's entry is keyed by name and department id.
 */
public class CacheUtil {

    private static String key(String name, Long departmentID) {
        return name + "_" + departmentID;
    }

    public static Object getFromCache(String name) {
        return CacheManager.getCacheRepository().getFromCache(name);
    }

    public static Object getFromCache(String name, Long departmentID) {
        return CacheManager.getCacheRepository().getFromCache(key(name, departmentID));
    }

    public static Object getFromCache(String name, Long departmentID, List tableNames, boolean copy) {
        return CacheManager.getCacheRepository().getFromCache(key(name, departmentID), tableNames, copy);
    }

    public static void addToCache(String name, Object value, List tableNames) {
        CacheManager.getCacheRepository().addToCache(name, value, tableNames);
    }

    public static void addToCache(String name, Long departmentID, Object value, List tableNames) {
        CacheManager.getCacheRepository().addToCache(key(name, departmentID), value, tableNames);
    }
}

// Stand-in for the maker's persistence framework (not available): a cache of values computed from
// tables; an entry is dropped as soon as DataAccess writes one of the tables it was made from.
package com.adventnet.persistence.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CacheManager {
    private static final CacheRepository REPOSITORY = new CacheRepository();

    private CacheManager() {
    }

    public static CacheRepository getCacheRepository() {
        return REPOSITORY;
    }

    public static final class CacheRepository {
        private final Map<Object, Object> values = new ConcurrentHashMap<Object, Object>();
        private final Map<Object, List<String>> tables = new ConcurrentHashMap<Object, List<String>>();

        public void addToCache(Object key, Object value, List tableNames) {
            if (value == null) {
                removeCachedData(key);
                return;
            }
            List<String> names = new ArrayList<String>();
            if (tableNames != null) {
                for (Object t : tableNames) {
                    names.add(String.valueOf(t).toUpperCase());
                }
            }
            tables.put(key, names);
            values.put(key, value);
        }

        public Object getFromCache(Object key) {
            return values.get(key);
        }

        public Object getFromCache(Object key, List tableNames, boolean copy) {
            return values.get(key);
        }

        public void removeCachedData(Object key) {
            values.remove(key);
            tables.remove(key);
        }

        /** Drops the entries made from any of the tables. */
        public void tablesChanged(Collection<String> tableNames) {
            for (Map.Entry<Object, List<String>> e : tables.entrySet()) {
                for (String t : tableNames) {
                    if (e.getValue().contains(t.toUpperCase())) {
                        removeCachedData(e.getKey());
                    }
                }
            }
        }
    }
}

package com.calvodex.supportcenter.common;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A copy of a map that callers can read but not change.
 */
public class ReadOnlyMap<K, V> extends AbstractMap<K, V> {

	private final Map<K, V> map;

	public ReadOnlyMap(Map<? extends K, ? extends V> source) {
		this.map = Collections.unmodifiableMap(new LinkedHashMap<K, V>(source));
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return map.entrySet();
	}
}

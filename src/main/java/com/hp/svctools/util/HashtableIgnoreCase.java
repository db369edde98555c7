package com.hp.svctools.util;

import java.util.Hashtable;
import java.util.Locale;

/**
 * A Hashtable whose String keys match whatever their case. Keys are kept upper-cased, so the
 * keys it hands back are the property names the code uses (SYSTEM_NAME, ...). Keys of other
 * types are kept as they are.
 */
public class HashtableIgnoreCase<K, V> extends Hashtable<K, V> {
	private static final long serialVersionUID = 1L;

	public HashtableIgnoreCase() {
		super();
	}

	@SuppressWarnings("unchecked")
	private static <T> T fold(Object key) {
		if (key instanceof String) {
			return (T) ((String) key).toUpperCase(Locale.ROOT);
		}
		return (T) key;
	}

	public synchronized V get(Object key) {
		return super.get(fold(key));
	}

	public synchronized V put(K key, V value) {
		return super.put(HashtableIgnoreCase.<K>fold(key), value);
	}

	public synchronized V remove(Object key) {
		return super.remove(fold(key));
	}

	public synchronized boolean containsKey(Object key) {
		return super.containsKey(fold(key));
	}
}

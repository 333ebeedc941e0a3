/*
 * Process-wide static key-value store backed by a synchronized HashMap. Each single call is
 * atomic, but a get followed by a put is not atomic as a pair. Null keys and null values are
 * accepted.
 */
package com.briderix.tingshubao.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 进程内共享数据（服务线程与画面共用，值可为null）
 */
public class Session {

	private static final Map<String, Object> data = Collections.synchronizedMap(new HashMap<String, Object>());

	public static void put(String key, Object value) {
		data.put(key, value);
	}

	public static Object get(String key) {
		return data.get(key);
	}

	/**
	 * Needed because get returns null both for a missing key and for a key stored with null.
	 */
	public static boolean hasKey(String key) {
		return data.containsKey(key);
	}

	public static void remove(String key) {
		data.remove(key);
	}

	public static void removeByPrefix(String prefix) {
		// Iterating the key set of a synchronized map requires holding the map's own lock; without
		// it, a concurrent put can throw ConcurrentModificationException. it.remove is the only
		// removal the iterator tolerates mid-loop.
		synchronized (data) {
			Iterator<String> it = data.keySet().iterator();
			while (it.hasNext()) {
				if (it.next().startsWith(prefix)) {
					it.remove();
				}
			}
		}
	}

	public static void clear() {
		data.clear();
	}
}

/*
 * Stand-in for the Tag Manager data layer of Google Play services. Pushed values are kept in
 * memory, in this process only; nothing is sent anywhere.
 */
package com.google.android.gms.tagmanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataLayer {
	private final Map<String, Object> model = new HashMap<String, Object>();

	DataLayer() {
	}

	public synchronized void push(String key, Object value) {
		model.put(key, value);
	}

	/**
	 * Alternating keys and values: mapOf("a", 1, "b", 2).
	 */
	public static Map<String, Object> mapOf(Object... keysAndValues) {
		if (keysAndValues.length % 2 != 0)
			throw new IllegalArgumentException("odd number of arguments");
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put(keysAndValues[i].toString(), keysAndValues[i + 1]);
		return map;
	}

	public static List<Object> listOf(Object... objects) {
		List<Object> list = new ArrayList<Object>();
		for (Object o : objects)
			list.add(o);
		return list;
	}
}

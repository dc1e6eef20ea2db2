/*
 * Stand-in for a piece of the Baidu push SDK that the SDK classes shipped with Tongqu call;
 * the SDK itself can't be had here.
 */
package com.baidu.android.pushservice.db;

import java.util.HashMap;
import java.util.Map;

/** the push service's store of key/values */
public class a {
	private static a instance;
	private final Map<String, String> values = new HashMap<String, String>();

	public static synchronized a a() {
		if (instance == null) {
			instance = new a();
		}
		return instance;
	}

	public void a(String key, String value) {
		values.put(key, value);
	}
}

/*
 * Stand-in for a piece of the Baidu push SDK that the SDK classes shipped with Tongqu call;
 * the SDK itself can't be had here.
 */
package com.baidu.android.pushservice.e;

import java.util.HashMap;
import java.util.Map;

/** the tags kept for this device */
class d {
	private final Map<String, String> tags = new HashMap<String, String>();

	void d(String key, String value) {
		tags.put(key, value);
	}

	void a(String key, String value, boolean persist) {
		if (persist) {
			tags.put(key, value);
		} else {
			tags.values().remove(value);
		}
	}

	static String access$2600(d owner, int errorCode, String requestId, String value, String key, String appId,
			String errorMsg, int type) {
		return "{\"error\":" + errorCode + ",\"key\":\"" + key + "\",\"value\":\"" + value + "\",\"error_msg\":\""
				+ errorMsg + "\",\"tags\":" + owner.tags.size() + "}";
	}
}

/*
 * Stand-in for a piece of the Baidu push SDK that the SDK classes shipped with Tongqu call;
 * the SDK itself can't be had here.
 */
package com.baidu.android.pushservice.e;

import java.util.HashMap;

/** answer of a push service request */
interface l {
	void a(int errorCode, HashMap<String, String> map);
}

/*
 * Stand-in for a piece of the Baidu push SDK that the SDK classes shipped with Tongqu call;
 * the SDK itself can't be had here.
 */
package com.baidu.frontia.base.a.a;

import android.util.Log;

/** log */
public class a {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}

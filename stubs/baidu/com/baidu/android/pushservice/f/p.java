/*
 * Stand-in for a piece of the Baidu push SDK that the SDK classes shipped with Tongqu call;
 * the SDK itself can't be had here.
 */
package com.baidu.android.pushservice.f;

import android.content.Context;
import android.util.Log;

/** statistics sender */
class p {
	Context a_4;
	/** a send is pending */
	boolean c_3;

	static void access$2500(p owner, boolean flag) {
		Log.d("Statistics-BaseSender", "send statistics of " + owner.a_4.getPackageName() + ", flag " + flag);
	}
}

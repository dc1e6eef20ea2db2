/*
 * Stand-in for a piece of the Baidu push SDK that the SDK classes shipped with Tongqu call;
 * the SDK itself can't be had here.
 */
package com.baidu.android.pushservice.e;

/** callback of a tag request: d when the tag was kept, b when it was dropped */
interface a {
	void d(int errorCode, String result);

	void b(int errorCode, String result);
}

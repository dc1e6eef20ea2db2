/*
 * Stand-in for the Baidu push SDK (com.baidu.android.pushservice), which can't be had here.
 * Only what Tongqu calls: startWork binds this device and answers the app's push receiver.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {

	/**
	 * Binds the app to the push service: the app's PushMessageReceiver gets a bind result
	 * carrying the app id, a user id and a channel id made for this device.
	 */
	public static void startWork(Context context, int loginType, String apiKey) {
		Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtra(PushMessageReceiver.EXTRA_METHOD, PushMessageReceiver.METHOD_BIND);
		intent.putExtra(PushMessageReceiver.EXTRA_ERROR, 0);
		intent.putExtra(PushMessageReceiver.EXTRA_APP_ID, apiKey);
		intent.putExtra(PushMessageReceiver.EXTRA_USER_ID, UUID.randomUUID().toString());
		intent.putExtra(PushMessageReceiver.EXTRA_CHANNEL_ID, String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits())));
		intent.putExtra(PushMessageReceiver.EXTRA_REQUEST_ID, UUID.randomUUID().toString());
		context.sendBroadcast(intent);
	}
}

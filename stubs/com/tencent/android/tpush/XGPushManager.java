/*
 * Stand-in for Tencent's push service (XG push): registering gives the device a token, kept in
 * the app's preferences. No message is ever pushed.
 */
package com.tencent.android.tpush;

import android.content.Context;

import java.util.UUID;

public class XGPushManager {

	static final String PREFS = "xg_push";

	public static void registerPush(Context context) {
		// Here the token is a random UUID made on the device and stored at once, while the real XG
		// SDK receives its token from Tencent's push servers after an asynchronous registration.
		if (XGPushConfig.getToken(context).length() == 0) {
			context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
					.putString("token", UUID.randomUUID().toString().replace("-", "")).commit();
		}
	}
}

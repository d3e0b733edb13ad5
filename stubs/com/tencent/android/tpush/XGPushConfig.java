/*
 * Stand-in for Tencent's push configuration: the device token, or "" before registering.
 */
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {

	public static String getToken(Context context) {
		return context.getSharedPreferences(XGPushManager.PREFS, Context.MODE_PRIVATE).getString("token", "");
	}
}

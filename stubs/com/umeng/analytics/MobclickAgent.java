/*
 * Stand-in for Umeng analytics: records nothing and sends nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context, String appkey, String channel) {
	}

	public static void updateOnlineConfig(Context context) {
	}
}

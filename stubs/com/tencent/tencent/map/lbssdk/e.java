/*
 * Stand-in for the Tencent location SDK's context holder: the context it was started with.
 */
package com.tencent.tencent.map.lbssdk;

import android.content.Context;

public class e {

	private static Context context;

	public static void a(Context started) {
		context = started;
	}

	public static Context getContext() {
		return context;
	}
}

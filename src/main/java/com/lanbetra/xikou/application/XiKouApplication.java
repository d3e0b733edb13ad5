/*
 * Sets up process-wide state at start: the application keeps itself for getInstance, passes its
 * context to DE, and sets DE's user id to "0" when DE returns none.
 */
package com.lanbetra.xikou.application;

import android.app.Application;
import android.content.Context;

import com.torbebex.mobile.de.DE;

/**
 * The application: hands the data engine its context and a user id before any server call.
 */
public class XiKouApplication extends Application {

	private static XiKouApplication instance;

	public static XiKouApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		DE.setApplicationContext(getApplicationContext());
		// A fresh install has no user id yet; "0" means nobody is logged in.
		if (DE.getUserId() == null) {
			DE.setUserId("0");
		}
	}

	/**
	 * 取得版本号
	 */
	public String getVersionCode(Context context) {
		try {
			// Any failure reading the package info yields an empty string instead of an exception.
			return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch (Exception e) {
			return "";
		}
	}
}

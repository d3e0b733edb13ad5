/*
 * Shows one progress dialog at a time through a static field: each showProgress builds a new
 * cancelable dialog, and dismissProgress cancels the last one built, so it must follow a
 * showProgress call.
 */
package com.lanbetra.xikou.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressUtil {

	private static ProgressDialog myProgressDialog = null;

	private static void init(Context context) {
		myProgressDialog = new ProgressDialog(context);
		myProgressDialog.setCancelable(true);
		myProgressDialog.setCanceledOnTouchOutside(false);
	}

	public static void showProgress(Context context, String mess) {
		init(context);
		myProgressDialog.setMessage(mess);
		myProgressDialog.show();
	}

	public static void dismissProgress() {
		myProgressDialog.cancel();
	}

}

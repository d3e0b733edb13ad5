/*
 * One shared instance posts each toast to the main looper, so any thread may call showToast.
 */
package com.lanbetra.xikou.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows toasts on the main thread, whichever thread asks.
 */
public class ToastManager {

	private static ToastManager instance;
	private Context context;

	public static ToastManager getInstance(Context context) {
		if (instance == null) {
			instance = new ToastManager();
		}
		// Only the application context is kept, replaced on every getInstance call, so the
		// singleton holds no activity.
		instance.context = context.getApplicationContext();
		return instance;
	}

	public void showToast(String message) {
		showToast(message, Toast.LENGTH_SHORT);
	}

	public void showToast(final String message, final int duration) {
		final Context toastContext = context;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(toastContext, message, duration).show();
			}
		});
	}
}

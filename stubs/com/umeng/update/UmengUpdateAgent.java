/*
 * Stand-in for Umeng update, which stands for an app store: it answers that there is no update
 * (NoneWifi when asked for Wi-Fi only and not on Wi-Fi). Only a test's own call to
 * setAvailableUpdate makes an update available. The listener hears the status on the main thread.
 */
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

	private static boolean updateOnlyWifi = true;
	private static boolean updateAutoPopup = true;
	private static UmengUpdateListener updateListener;
	private static UpdateResponse availableUpdate;

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		updateOnlyWifi = onlyWifi;
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
		updateAutoPopup = autoPopup;
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	/** For tests: the version that the store offers, or null for none. */
	public static void setAvailableUpdate(UpdateResponse update) {
		availableUpdate = update;
	}

	public static void update(final Context context) {
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		boolean onWifi = network != null && network.getType() == ConnectivityManager.TYPE_WIFI;
		final UpdateResponse response = availableUpdate;
		// Timeout never comes from this stub; Umeng's agent gives it when the check times out.
		final int status = updateOnlyWifi && !onWifi ? UpdateStatus.NoneWifi
				: response != null ? UpdateStatus.Yes : UpdateStatus.No;
		final UmengUpdateListener listener = updateListener;
		final boolean popup = updateAutoPopup;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onUpdateReturned(status, response);
				}
				if (popup && status == UpdateStatus.Yes) {
					showUpdateDialog(context, response);
				}
			}
		});
	}

	public static void showUpdateDialog(Context context, UpdateResponse response) {
		// Both buttons only close the dialog; Umeng's starts the download when the update is
		// accepted.
		new AlertDialog.Builder(context).setTitle("发现新版本 " + response.version).setMessage(response.updateLog)
				.setPositiveButton("立即更新", null).setNegativeButton("以后再说", null).show();
	}
}

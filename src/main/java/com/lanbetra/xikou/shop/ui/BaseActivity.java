/*
 * Gives every screen one reusable loading dialog and a back handler that finishes the screen.
 */
package com.lanbetra.xikou.shop.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbetra.xikou.shop.R;

/**
 * Base of every screen: the loading dialog and the title bar's back button.
 */
public class BaseActivity extends Activity {

	private Dialog myDialog;

	public void showProgress() {
		showProgress("数据正在加载中...");
	}

	public void showProgress(String message) {
		// The dialog is built once per activity and reused; later calls only change its message,
		// and show is skipped while it is already visible, so repeated calls never stack dialogs.
		if (myDialog == null) {
			myDialog = new Dialog(this, R.style.MyDialog1);
			myDialog.setContentView(R.layout.activity_customprogress);
			((LinearLayout) myDialog.findViewById(R.id.linear_showDialog)).getBackground().setAlpha(180);
			// Back can close it, but a touch outside it cannot.
			myDialog.setCancelable(true);
			myDialog.setCanceledOnTouchOutside(false);
		}
		((TextView) myDialog.findViewById(R.id.id_tv_loadingmsg)).setText(message);
		if (!myDialog.isShowing()) {
			myDialog.show();
		}
	}

	public void closeProgress() {
		try {
			if (myDialog != null && myDialog.isShowing()) {
				myDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Has the public (View) signature that android:onClick handlers in layout XML need.
	 */
	public void leftbuttonclick(View v) {
		finish();
	}
}

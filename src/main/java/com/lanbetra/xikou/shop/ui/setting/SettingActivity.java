/*
 * Shows the settings screen with two actions, checking for an app update through the Umeng update
 * agent and leaving for the login screen. Both buttons share one click listener that dispatches by
 * view id. The update check shows a progress dialog, which the registered update listener
 * dismisses once a status comes back before it reacts to that status.
 */
package com.lanbetra.xikou.shop.ui.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.shop.ui.BaseActivity;
import com.lanbetra.xikou.shop.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.shop.ui.login.LoginActivity;
import com.torbebex.mobile.de.DE;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.umeng.update.UpdateStatus;

/**
 * class 系统设置界面
 * 
 */
public class SettingActivity extends BaseActivity {

	/**
	 * One listener serves both buttons, and ids other than the two bound in onCreate fall through
	 * the switch and do nothing.
	 */
	private OnClickAvoidForceListener listener = new OnClickAvoidForceListener() {

		@Override
		public void onClickAvoidForce(View v) {
			switch (v.getId()) {
			case R.id.update:
				onCheckUpdateClicked();
				break;
			case R.id.exit_btn:
				exit();
				break;
			}
		}
	};
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, because Android rejects window
		// features once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
		setContentView(R.layout.activity_setting);
		((TextView)findViewById(R.id.common_title_tx)).setText("设置");
		findViewById(R.id.update).setOnClickListener(listener);
		findViewById(R.id.exit_btn).setOnClickListener(listener);
	}

	public void onCheckUpdateClicked() {
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage("请稍后..");
		// Auto popup is turned off so that only the listener below decides what the user sees. The
		// listener is set before update() starts the check. Statuses other than the four handled
		// only dismiss the dialog and show no message.
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
				dialog.dismiss();
				switch (updateStatus) {
				case UpdateStatus.Yes:
					UmengUpdateAgent.showUpdateDialog(mContext, updateInfo);
					break;
				case UpdateStatus.No:
					Toast.makeText(mContext, "没有更新", Toast.LENGTH_SHORT).show();
					break;
				case UpdateStatus.NoneWifi:
					Toast.makeText(mContext, "没有wifi连接， 只在wifi下更新", Toast.LENGTH_SHORT).show();
					break;
				case UpdateStatus.Timeout:
					Toast.makeText(mContext, "超时", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		});
		UmengUpdateAgent.update(this);
		dialog.show();
	}

	public void exit() {
		// Empty strings go to the two DE setters first, then login opens and finish() keeps Back
		// from returning to settings.
		DE.setUserPassword("");
		DE.setUserId("");
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

}

/*
 * Resets a forgotten password in two steps. The first button sends the entered mobile number to
 * "user/yzhm", and the second sends the mobile number, the new password and the code typed into
 * yzhmEt to "user/resetpwd". Both callbacks post their outcome as a Message to mHandler, which
 * hides the progress dialog and toasts the server's desc text. Only a successful reset closes the
 * screen; a failed reset or any code request leaves it open so the user can try again.
 */
package com.lanbetra.xikou.shop.ui.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.shop.ui.BaseActivity;
import com.lanbetra.xikou.shop.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.HashMap;
import java.util.Map;

public class ForgetPWDActivity extends BaseActivity {
	private EditText userNameEt, yzhmEt, npwdEt;
	private Button loginfogetBtn;
	private View yzmBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forgetpwd);
		((TextView) findViewById(R.id.common_title_tx)).setText("密码重置");
		userNameEt = (EditText) findViewById(R.id.regist_usernam_input_et);
		yzhmEt = (EditText) findViewById(R.id.regist_yzm_input_et);
		npwdEt = (EditText) findViewById(R.id.login_forget_password_input_et);
		loginfogetBtn = (Button) findViewById(R.id.login_forget_pwd);
		yzmBtn = findViewById(R.id.get_regist_btn);
		// Both buttons share one listener, which dispatches on the view id.
		yzmBtn.setOnClickListener(listener);
		loginfogetBtn.setOnClickListener(listener);
	}

	private OnClickAvoidForceListener listener = new OnClickAvoidForceListener() {
		@Override
		public void onClickAvoidForce(View v) {
			switch (v.getId()) {
			case R.id.login_forget_pwd:
				resetPwd();
				break;
			case R.id.get_regist_btn:
				getYzm();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Shows progress before the call, and the callback closes it through MSG_SHOW_DESC or
	 * MSG_NETWORK_ERR. The mobile field is sent unchecked, even when it is empty.
	 */
	private void getYzm() {
		mHandler.sendEmptyMessage(MSG_OBTAIN_DATA);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mobile", userNameEt.getText().toString());
		DE.serverCall("user/yzhm", params, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
					Map<String, Object> request_params) {
				System.out.println(success);
				if (success) {
					Message msg = Message.obtain();
					// Concatenating with an empty string keeps msg.obj a non-null String even when
					// desc is null.
					msg.obj = "" + desc;
					msg.what = MSG_SHOW_DESC;
					mHandler.sendMessage(msg);
				} else {
					Message msg = Message.obtain();
					msg.obj = "" + desc;
					msg.what = MSG_NETWORK_ERR;
					mHandler.sendMessage(msg);
				}
				return false;
			}
		});
	}

	private void resetPwd() {
		// The new password must be 6 to 32 characters inclusive. With 5 characters the error toast
		// below is shown and nothing is sent, while 6 or 32 characters go through. The mobile and
		// code fields are not checked here.
		if (npwdEt.getText().toString().length() >= 6 && npwdEt.getText().toString().length() <= 32) {
			mHandler.sendEmptyMessage(MSG_OBTAIN_DATA);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("mobile", userNameEt.getText().toString());
			params.put("npwd", npwdEt.getText().toString());
			params.put("yzm", yzhmEt.getText().toString());
			DE.serverCall("user/resetpwd", params, new ServerCallback() {
				@Override
				public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
						Map<String, Object> request_params) {
					System.out.println(success);
					if (success) {
						Message msg = Message.obtain();
						msg.obj = "" + desc;
						// On success the handler toasts desc and then finishes this activity, so
						// the user leaves the reset screen.
						msg.what = MSG_SHOW_DESC_AND_FINISH;
						mHandler.sendMessage(msg);
					} else {
						Message msg = Message.obtain();
						msg.obj = "" + desc;
						msg.what = MSG_NETWORK_ERR;
						mHandler.sendMessage(msg);
					}
					return false;
				}
			});
		} else {
			ToastManager.getInstance(getBaseContext()).showToast("输入的密码位数不对！(6-32位密码)");
		}
	}

	/**
	 * These message codes are private to this activity and only need to differ from each other
	 * inside mHandler.
	 */
	private static final int MSG_OBTAIN_DATA = 0;
	private static final int MSG_NETWORK_ERR = 1;
	private static final int MSG_SHOW_DESC = 2;
	private static final int MSG_SHOW_DESC_AND_FINISH = 3;
	/**
	 * Callbacks post here instead of touching views. Progress and toasts therefore run on the
	 * thread that created the handler, which is the main thread during activity construction.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_OBTAIN_DATA:
				showProgress();
				break;
			case MSG_NETWORK_ERR:
				closeProgress();
				if (!StringUtil.isBlank(msg.obj)) {
					ToastManager.getInstance(getBaseContext()).showToast(msg.obj.toString());
				}
				break;
			case MSG_SHOW_DESC:
				closeProgress();
				if (!StringUtil.isBlank(msg.obj)) {
					ToastManager.getInstance(getBaseContext()).showToast(msg.obj.toString());
				}
				break;
			case MSG_SHOW_DESC_AND_FINISH:
				closeProgress();
				if (!StringUtil.isBlank(msg.obj)) {
					ToastManager.getInstance(getBaseContext()).showToast(msg.obj.toString());
				}
				ForgetPWDActivity.this.finish();
				break;
			default:
				break;
			}
		}
	};
}

/*
 * Registers a new account by mobile number. One button asks "user/smscode" for a verification
 * code, and the other sends the mobile number, password and that code to "user/regsave". Callbacks
 * post Messages to mHandler, which toasts the server's desc text. A successful registration hands
 * the returned token and userid to DE and closes the screen; a failure leaves it open for another
 * try.
 */
package com.lanbetra.xikou.shop.ui.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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

public class RegistActivity extends BaseActivity {
	private EditText phoneEt, pwdEt, yzmEt;
	private ImageButton yzmBtn;
	private Button registBtn;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_regist);
		((TextView) findViewById(R.id.common_title_tx)).setText("注册");
		phoneEt = (EditText) findViewById(R.id.regist_usernam_input_et);
		pwdEt = (EditText) findViewById(R.id.regist_password_input_et);
		yzmEt = (EditText) findViewById(R.id.regist_yzm_input_et);
		registBtn = (Button) findViewById(R.id.regist_btn);
		yzmBtn = (ImageButton) findViewById(R.id.get_regist_btn);
		// Only the two buttons have cases in the listener; the text fields reach its default
		// branch.
		phoneEt.setOnClickListener(listener);
		pwdEt.setOnClickListener(listener);
		yzmEt.setOnClickListener(listener);
		registBtn.setOnClickListener(listener);
		yzmBtn.setOnClickListener(listener);
	}

	private OnClickAvoidForceListener listener = new OnClickAvoidForceListener() {
		@Override
		public void onClickAvoidForce(View v) {
			switch (v.getId()) {
			case R.id.regist_btn:
				regist();
				break;
			case R.id.get_regist_btn:
				get_regist();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * No progress dialog is shown for the code request, so its result messages (100 and 101) never
	 * call closeProgress. Nothing is validated before sending.
	 */
	private void get_regist() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mobile", phoneEt.getText().toString());
		DE.serverCall("user/smscode", params, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
					Map<String, Object> request_params) {
				System.out.println(success);
				if (success) {
					Message msg = Message.obtain();
					// Concatenating with an empty string makes msg.obj a non-null String. The
					// MSG_NETWORK_ERR_YZM case relies on this when it calls toString without a
					// check.
					msg.obj = "" + desc;
					msg.what = MSG_OBTAIN_SERVICE_YZM;
					mHandler.sendMessage(msg);
				} else {
					Message msg = Message.obtain();
					msg.obj = "" + desc;
					msg.what = MSG_NETWORK_ERR_YZM;
					mHandler.sendMessage(msg);
				}
				return false;
			}
		});

	}

	/**
	 * Opens progress through MSG_OBTAIN_DATA, and both outcomes close it in the handler. Unlike
	 * the reset screen, this path does not check the password length.
	 */
	private void regist() {
		mHandler.sendEmptyMessage(MSG_OBTAIN_DATA);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mobile", phoneEt.getText().toString());
		params.put("password", pwdEt.getText().toString());
		params.put("yzm", yzmEt.getText().toString());
		DE.serverCall("user/regsave", params, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
					Map<String, Object> request_params) {
				System.out.println(success);
				if (success) {
					Message msg = Message.obtain();
					msg.obj = "" + desc;
					msg.what = MSG_OBTAIN_SERVICE;
					mHandler.sendMessage(msg);
					// Response values are cast to String and passed on unchanged, so a missing
					// token or userid key passes null to DE.
					Map<String, String> map = (Map<String, String>) data;
					if (map != null) {
						DE.setUserPassword(map.get("token"));
						DE.setUserId(map.get("userid"));
					}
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

	/**
	 * Codes only need to be distinct within this handler; 100 and 101 keep the code-request
	 * results apart from the registration ones.
	 */
	private static final int MSG_OBTAIN_DATA = 0;
	private static final int MSG_NETWORK_ERR = 1;
	private static final int MSG_NETWORK_ERR_YZM = 101;
	private static final int MSG_OBTAIN_SERVICE_YZM = 100;
	private static final int MSG_OBTAIN_SERVICE = 2;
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
			case MSG_NETWORK_ERR_YZM:
				ToastManager.getInstance(getBaseContext()).showToast(msg.obj.toString());
				break;
			// On registration success the handler closes progress, toasts desc and finishes this
			// activity.
			case MSG_OBTAIN_SERVICE:
				closeProgress();
				ToastManager.getInstance(getBaseContext()).showToast(msg.obj.toString());
				RegistActivity.this.finish();
				break;

			default:
				break;
			}
		}
	};
}

/*
 * Signs a shop account in. The login button checks that the name and password are filled and that
 * the device is online. login() then sends them, with a fixed app version and the push token, to
 * "rora/shop_login". A result code of 0 passes the returned uid and token to DE, saves the account
 * name for the next launch and opens MainActivity with the returned check_is_roar flag; any other
 * code toasts desc. onCreate also triggers an update check and starts location requests and
 * MyLocationService, and getCurrentLocation fills the shared static coordinates and city.
 */
package com.lanbetra.xikou.shop.ui.login;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.lanbetra.xikou.application.SharedPreferencesConfig;
import com.lanbetra.xikou.myservice.MyLocationService;
import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.shop.ui.BaseActivity;
import com.lanbetra.xikou.shop.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.shop.ui.main.MainActivity;
import com.lanbetra.xikou.utils.LocationPonit;
import com.lanbetra.xikou.utils.LocationService;
import com.lanbetra.xikou.utils.LocationUtils;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.umeng.update.UmengUpdateAgent;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseActivity {
	private EditText userNameEt;
	private EditText pwdEt;
	private Button loginBtn;

	/**
	 * MainActivity receives the default "0" when a successful response carries no data map;
	 * otherwise the callback overwrites it before posting the success message.
	 */
	private String check_is_roar = "0";
	/**
	 * The push token is read once in onCreate and sent as xinge_token on every login attempt.
	 */
	String telToken = "";
	private OnClickAvoidForceListener listener = new OnClickAvoidForceListener() {
		@Override
		public void onClickAvoidForce(View v) {
			switch (v.getId()) {
			case R.id.login_btn:
				// Checks run in the order name, password, connectivity, so only the first problem
				// is toasted. A field counts as missing when its text is empty.
				if (userNameEt.getText().toString() == null || "".equals(userNameEt.getText().toString())
						|| userNameEt.getText().toString().length() < 1) {
					ToastManager.getInstance(LoginActivity.this).showToast("请输入商家帐号");
				} else if (pwdEt.getText().toString() == null || "".equals(pwdEt.getText().toString())
						|| pwdEt.getText().toString().length() < 1) {
					ToastManager.getInstance(LoginActivity.this).showToast("请输入商家密码");
				} else if (NetworkUtil.isOnline(LoginActivity.this)) {
					login();
				} else {
					ToastManager.getInstance(LoginActivity.this).showToast("请检查你的网络");
				}

				break;
			// Register and forgot-password only open their screens; nothing is passed to them.
			case R.id.login_regist_pwd:
				startActivity(new Intent(LoginActivity.this, RegistActivity.class));
				break;
			case R.id.login_forget_pwd:
				startActivity(new Intent(LoginActivity.this, ForgetPWDActivity.class));
				break;
			default:
				break;
			}
		}
	};

	private void setupView() {
		userNameEt = (EditText) findViewById(R.id.login_usernam_input_et);
		pwdEt = (EditText) findViewById(R.id.login_password_input_et);
		loginBtn = (Button) findViewById(R.id.login_btn);

		// Prefills the form unless the stored name is the string "false". A successful login saves
		// an empty password, so after one the password field comes back empty.
		String shoper_name = SharedPreferencesConfig.getConfig(LoginActivity.this, "shoper_name");
		if (!shoper_name.equals("false")) {
			userNameEt.setText(shoper_name);
			pwdEt.setText(SharedPreferencesConfig.getConfig(LoginActivity.this, "shoper_pwd"));
		}
	}

	private void addListener() {
		// The two text fields share the listener but fall into its default branch, so tapping them
		// does nothing extra.
		userNameEt.setOnClickListener(listener);
		pwdEt.setOnClickListener(listener);
		loginBtn.setOnClickListener(listener);
		findViewById(R.id.login_regist_pwd).setOnClickListener(listener);
		findViewById(R.id.login_forget_pwd).setOnClickListener(listener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);

		/** 自动更新 */
		UmengUpdateAgent.setUpdateOnlyWifi(false); // 非Wi-Fi网络下也提醒更新
		UmengUpdateAgent.update(LoginActivity.this);
		// The token is read before setupView and before any login, so telToken is already set when
		// login() puts it in the request.
		telToken = XGPushConfig.getToken(this);
		Log.i("company/order_list", telToken);
		LocationService.startRequestLocation(LoginActivity.this);

		Intent outintent = new Intent(this, MyLocationService.class);
		startService(outintent);

		// setupView must run first because addListener uses the fields it assigns.
		setupView();
		addListener();
	}

	private void login() {
		// Shows the "正在登录..." progress. It stays up until an error message closes it or the
		// success path finishes the activity.
		mHandler.sendEmptyMessage(MSG_OBTAIN_SERVICE);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("name", userNameEt.getText().toString());
		params.put("password", pwdEt.getText().toString());
		params.put("appversion", "23");
		params.put("xinge_token", telToken);
		Log.i("info", String.valueOf(telToken));
		try {
			DE.serverCall("rora/shop_login", params, new ServerCallback() {
				@Override
				public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
						Map<String, Object> request_params) {
					Log.i("rora/shop_login", desc + "/" + code);
					// Success is judged by code 0 alone; the success flag is not consulted here.
					if (code == 0) {
						Message msg = Message.obtain();
						msg.obj = "" + desc;
						msg.what = MSG_OBTAIN_SERVICE_SUCC;
						Map<String, Object> map = (Map<String, Object>) data;
						if (map != null) {
							// check_is_roar is assigned before the message is posted, so the
							// handler reads the new value when it builds the MainActivity intent.
							check_is_roar = map.get("check_is_roar").toString();
							// The returned uid is handed to DE both as the shop id and as the user
							// id, and the token goes to setUserPassword.
							DE.setShoperId(map.get("uid").toString());
							DE.setUserPassword(map.get("token").toString());
							DE.setUserId(map.get("uid").toString());
							Log.i("outputLog", "" + map.get("uid"));
							SharedPreferencesConfig.saveConfig(LoginActivity.this, "shoper_name",
									userNameEt.getText().toString());
							// Only the account is kept for the next login, not the password.
							SharedPreferencesConfig.saveConfig(LoginActivity.this, "shoper_pwd", "");
							SharedPreferencesConfig.saveConfig(LoginActivity.this, "shoper_id",
									map.get("uid").toString());
						}
						mHandler.sendMessage(msg);
					} else {
						Message msg = Message.obtain();
						// desc is passed as it is here, so a null desc reaches the handler, which
						// then falls back to the generic "登录失败！" toast.
						msg.obj = desc;
						msg.what = MSG_NETWORK_ERR;
						mHandler.sendMessage(msg);
					}
					return false;
				}
			});
		} catch (Exception e) {
			// Only exceptions thrown by the serverCall call itself end up here.
			ToastManager.getInstance(this).showToast("登录失败");
			e.printStackTrace();
		}
	}

	private static final int MSG_OBTAIN_SERVICE = 0;
	private static final int MSG_OBTAIN_SERVICE_SUCC = 2;
	private static final int MSG_NETWORK_ERR = 1001;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_OBTAIN_SERVICE:
				showProgress("正在登录...");
				break;
			case MSG_NETWORK_ERR:
				closeProgress();
				if (msg.obj != null) {
					ToastManager.getInstance(LoginActivity.this.getBaseContext()).showToast(msg.obj.toString());
				} else {
					ToastManager.getInstance(LoginActivity.this.getBaseContext()).showToast("登录失败！");

				}
				break;
			case MSG_OBTAIN_SERVICE_SUCC:
				// The success path does not call closeProgress; finish() ends this activity right
				// after MainActivity is started.
				ToastManager.getInstance(LoginActivity.this).showToast("登录成功");
				Intent intent = new Intent(LoginActivity.this, MainActivity.class);
				intent.putExtra("check_is_roar", check_is_roar);
				startActivity(intent);
				finish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * These fields are static, so other classes can read the last position without a reference to
	 * this activity. The coordinates start empty and cityName starts with a preset city until an
	 * update arrives.
	 */
	public static String latitude = "";// 纬度
	public static String longitude = "";// 经度
	public static String cityName = "长沙市";
	LocationUtils locationUtils;

	public void getCurrentLocation() {

		// time1 records the epoch milliseconds at which this lookup started.
		time1 = new Date().getTime();
		try {
			// The listener overwrites the static fields on each point or city update and ignores
			// status updates.
			locationUtils = new LocationUtils(this, new LocationUtils.Loclistener() {

				@Override
				public void onStatusUpdate(int state) {
				}

				@Override
				public void onLocationPonitUpdate(LocationPonit ponit) {

					Log.i("locations", "sas");
					latitude = ponit.latitude;
					longitude = ponit.longitude;

				}

				@Override
				public void onLocationCityUpdate(String city, String detail) {

					cityName = city;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	long time1 = 0;
}

/*
 * Runs a store checkout screen. The clerk enters a customer's phone number, the total spend and
 * the part that is not discounted. The server returns the customer's grade, discount and xkb
 * balance, and the screen then shows the amount due, the saving, the points earned and the xkb
 * needed to cover the saving. The single button steps through the states held in isPay: verify,
 * pay or recalculate locally. Text watchers move isPay back when fields change after a
 * verification, and every server result and toast goes through mHandler by message code, ending in
 * a success dialog that closes the activity.
 */
package com.lanbetra.xikou.shop.ui.pay;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.shop.ui.BaseActivity;
import com.lanbetra.xikou.shop.ui.views.CustomDialog;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class UserPayActivity extends BaseActivity {
	private EditText user_phone, user_money, user_no_dis_money;
	private TextView user_level, user_lesskb, user_needkb, user_savemoney,
			user_needmoney, user_dis_score;
	private Button sure;
	private String phone;
	private TableLayout user_pay_info;
	private Animation anim;
	/** 0：需要验证用户，1：可以支付，2：需要重新计算 */
	private byte isPay = 0;
	/** 折扣 */
	private float rebate = 0f;
	/** 消费总额 */
	private float money_sum = 0f;
	/** 省钱 */
	private float money_save;
	/** 应付 */
	private float money_need;
	/** 不参与折扣额 */
	private float money_nodis;
	// 用户喜扣币总数
	private int xkb_all;
	// 用户喜扣币需要消费数
	private int xkb_need;
	// 用户积分数
	private int jifen;

	/**
	 * Becomes true only once the first verification result has been shown; until then both text
	 * watchers leave isPay untouched.
	 */
	private boolean isChange = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_user_pay);
		initView();
	}

	private void initView() {
		user_phone = (EditText) findViewById(R.id.user_pay_phone);
		user_money = (EditText) findViewById(R.id.user_pay_sum_money);
		user_no_dis_money = (EditText) findViewById(R.id.user_pay_no_discount);
		// Tapping a field restores the focusability that the button click removes, through
		// editListen.
		user_phone.setOnClickListener(editListen);
		user_money.setOnClickListener(editListen);
		user_no_dis_money.setOnClickListener(editListen);
		user_phone.addTextChangedListener(phoneTextLissen);
		user_money.addTextChangedListener(textLissen);
		user_no_dis_money.addTextChangedListener(textLissen);

		user_level = (TextView) findViewById(R.id.user_pay_level);
		user_lesskb = (TextView) findViewById(R.id.user_pay_lesskb);
		user_needkb = (TextView) findViewById(R.id.user_pay_needkb);
		user_savemoney = (TextView) findViewById(R.id.user_pay_savemoney);
		user_needmoney = (TextView) findViewById(R.id.user_pay_needmoney);
		user_dis_score = (TextView) findViewById(R.id.user_pay_dis_score);

		sure = (Button) findViewById(R.id.user_pay_btn);
		user_pay_info = (TableLayout) findViewById(R.id.user_pay_info_ly);
		sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Making all three fields non-focusable takes focus off them before the server
				// call or local calculation runs.
				user_phone.setFocusable(false);
				user_money.setFocusable(false);
				user_no_dis_money.setFocusable(false);
				// State 0 validates the input and asks the server for the user's data. State 1
				// submits the payment. State 2 repeats the same validation but recomputes locally
				// with the rebate already fetched, without a server call.
				if (isPay == 0) {
					phone = user_phone.getText().toString();
					String money = user_money.getText().toString();
					String no_dis_money = user_no_dis_money.getText().toString();
					if (phone == null) {
						toastMsg("请输入用户手机号");
					} else if (!StringUtil.isPhoneNum(phone)) {
						toastMsg("请正确输入用户的手机号");
					} else if (money == null || money.equals("") || money.equals(".")) {
						toastMsg("请输入用户消费总额");
					} else if (no_dis_money == null) {
						toastMsg("请输入不参与打折金额");
					} else {
						// An empty or lone-dot field means there is no undiscounted part, so
						// money_nodis is 0; the total has already been rejected for those inputs
						// above.
						if (no_dis_money.equals("") || no_dis_money.equals(".")) {
							money_nodis = 0f;
						} else {
							money_nodis = Float.parseFloat(no_dis_money);
						}
						money_sum = Float.parseFloat(money);
						// An undiscounted part larger than the total is rejected. For example,
						// total 50 with 60 undiscounted at rebate 0.8 would give a due amount of
						// 52, above the total.
						if (money_nodis > money_sum) {
							toastMsg("不参与打折金额输入有误，请检查");
						} else {
							user_verify(phone);
						}
					}
				} else if (isPay == 1) {
					// Payment is refused when the xkb needed to cover the saving exceeds the
					// balance returned by the last verification.
					if (xkb_need > xkb_all) {
						toastMsg("用户喜扣币余额不足！ ");
					} else {
						user_pay();
					}
				} else if (isPay == 2) {
					phone = user_phone.getText().toString();
					String money = user_money.getText().toString();
					String no_dis_money = user_no_dis_money.getText().toString();
					if (phone == null) {
						toastMsg("请输入用户手机号");
					} else if (!StringUtil.isPhoneNum(phone)) {
						toastMsg("请正确输入用户的手机号");
					} else if (money == null || money.equals("") || money.equals(".")) {
						toastMsg("请输入用户消费总额");
					} else if (no_dis_money == null) {
						toastMsg("请输入不参与打折金额");
					} else {
						if (no_dis_money.equals("") || no_dis_money.equals(".")) {
							money_nodis = 0f;
						} else {
							money_nodis = Float.parseFloat(no_dis_money);
						}
						money_sum = Float.parseFloat(money);
						if (money_nodis > money_sum) {
							toastMsg("不参与打折金额输入有误，请检查");
						} else {
							mHandler.sendEmptyMessage(2);
						}
					}
				}
			}
		});

	}

	/**
	 * Watches both amount fields. Once verified, and while the phone still matches, the button
	 * stays on pay only if both parsed amounts equal those used in the last calculation; otherwise
	 * it switches to recalculate. For example, editing 100 to 100.0 parses to the same float and
	 * stays on pay.
	 */
	TextWatcher textLissen = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			String money = user_money.getText().toString();
			String no_dis_money = user_no_dis_money.getText().toString();
			// A changed phone keeps the button on verifying the new user.
			if (isChange && user_phone.getText().toString().equals(phone)) {
				// Empty or lone-dot fields compare as 0, matching how the button click stores
				// them.
				if (no_dis_money.equals("") || no_dis_money.equals(".")) {
					no_dis_money = "0";
				}
				if (money.equals("") || money.equals(".")) {
					money = "0";
				}
				if (Float.parseFloat(money) == money_sum
						&& Float.parseFloat(no_dis_money) == money_nodis) {
					setType((byte) 1);
				} else {
					setType((byte) 2);
				}
			}
		}
	};

	/**
	 * Any phone edit away from the verified number forces a new verification; typing the number
	 * back hands off to textLissen to re-check the amounts.
	 */
	TextWatcher phoneTextLissen = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (isChange) {
				if (!user_phone.getText().toString().equals(phone)) {
					setType((byte) 0);
				} else {
					textLissen.afterTextChanged(s);
				}
			}
		}
	};

	/**
	 * Gives a tapped field its focus back, both for key input and in touch mode, after the pay
	 * button cleared it.
	 */
	private View.OnClickListener editListen = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			v.setFocusable(true);
			v.setFocusableInTouchMode(true);
			v.requestFocus();
			v.requestFocusFromTouch();
		}
	};

	// 左侧按钮点击时关闭页面
	protected void leftbuttonclick() {
		finish();
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		// Message codes: 0 shows progress, 1 carries the verification map, 2 recomputes locally, 3
		// shows a toast, 4 shows the success dialog. Server callbacks and toastMsg post here so
		// that widget updates run on the thread that created the activity.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showProgress("正在提交...");
				break;
			case 1:
				closeProgress();
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) msg.obj;
				calculate(map);
				break;
			case 2:
				calculate();
				break;
			case 3:
				closeProgress();
				ToastManager.getInstance(UserPayActivity.this).showToast(
						(String) msg.obj, Toast.LENGTH_SHORT);
				break;
			case 4:
				payBingo_dialog();
			}
		}
	};

	/**
	 * 验证用户
	 * 
	 * @param user_phone
	 */
	private void user_verify(String user_phone) {
		// Sends the phone and store id. On success the response data goes to message 1; on failure
		// the server message is shown as a toast, which also closes the progress shown by message
		// 0.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mobile", user_phone);
		params.put("store_id", DE.getShoperId());
		try {
			mHandler.sendEmptyMessage(0);
			DE.serverCall("company/user_pay_info", params, new ServerCallback() {

				@Override
				public boolean serverCallback(String domain, Object data,
						boolean ok, int code, String message,
						Map<String, Object> params) {
					Log.d("params", params.toString());
					if (ok) {
						Message msg = Message.obtain();
						msg.obj = data;
						msg.what = 1;
						mHandler.sendMessage(msg);
					} else {
						toastMsg(message);
					}
					return false;
				}
			});
		} catch (Exception e) {
			toastMsg("验证失败");
			e.printStackTrace();
		}
	}

	/**
	 * 使用喜扣币支付
	 */
	private void user_pay() {
		// The xkb and jifen sent are those from the most recent calculate(). Any amount edit since
		// then moves isPay to 2, so this is reached only when the figures match the shown fields.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mobile", phone);
		params.put("store_id", DE.getShoperId());
		// 抵现所需要的喜扣币
		params.put("xkb", xkb_need);
		// 获得的积分数
		params.put("jifen", jifen);
		try {
			mHandler.sendEmptyMessage(0);
			DE.serverCall("company/discount", params, new ServerCallback() {

				@Override
				public boolean serverCallback(String domain, Object data,
						boolean ok, int code, String message,
						Map<String, Object> params) {
					Log.d("params", params.toString());
					if (ok) {
						Message msg = Message.obtain();
						msg.obj = data;
						msg.what = 4;
						mHandler.sendMessage(msg);
					} else {
						toastMsg(message);
					}
					return false;
				}
			});
		} catch (Exception e) {
			toastMsg("支付失败");
			e.printStackTrace();
		}
	}

	private void toastMsg(String message) {
		// Posts as message 3 so it can be called from server callbacks; handling it also closes
		// any progress dialog.
		Message msg = new Message();
		msg.obj = message;
		msg.what = 3;
		mHandler.sendMessage(msg);

	}

	/**
	 * 根据获得的用户数据显示计算
	 * 
	 * @param map
	 *            返回的用户相关数据
	 */
	private void calculate(Map<String, Object> map) {
		user_pay_info.setVisibility(View.VISIBLE);
		anim = AnimationUtils.loadAnimation(this, R.anim.slide_down_in);
		anim.setDuration(1000);
		anim.setFillAfter(true);
		user_pay_info.startAnimation(anim);

		// 用户获得的折扣
		rebate = Float.parseFloat(StringUtil.Object2String(map.get("rebate")));
		// rebate arrives in tenths: a value of 8 is shown as 8.0 here and divided to 0.8 below,
		// which is the multiplier calculate() applies.
		user_level.setText(StringUtil.Object2String(map.get("grade")) + "（"
				+ rebate + "折）");
		// 用户的总喜扣币数
		xkb_all = Integer.parseInt(StringUtil.Object2String(map.get("xkb")));
		// 剩余多少喜扣币
		rebate = rebate / 10;
		user_lesskb.setText(String.valueOf(xkb_all) + "个");

		calculate();
		// Set only after the first result, which lets the text watchers start tracking edits.
		isChange = true;
	}

	/**
	 * 根据输入的价格显示应支付结果
	 */
	private void calculate() {
		// 用户应付
		money_need = (money_sum - money_nodis) * rebate + money_nodis;
		// With total 99, no undiscounted part and rebate 0.85, money_need is about 84.15,
		// money_save 14.85, jifen 84 (truncated) and xkb_need 15 (rounded up), so the xkb covers
		// at least the whole saving.
		user_needmoney.setText("￥" + getFloatString(money_need) + "元");
		// 用户省钱总数
		money_save = money_sum - money_need;
		user_savemoney.setText(getFloatString(money_save) + "元");
		// 用户积分增加多少
		jifen = (int) money_need;
		user_dis_score.setText(String.valueOf(jifen) + "分");
		// 需要多少喜扣币抵现
		xkb_need = (int) Math.ceil(money_save);
		user_needkb.setText(String.valueOf(xkb_need) + "个");

		// Always ends on pay, both after a verification and after a local recalculation.
		setType((byte) 1);
	}

	/**
	 * 设置Button显示为：重新计算或支付
	 * 
	 * @param t
	 */
	private void setType(byte t) {
		isPay = t;
		switch (t) {
		case 1:
			sure.setText("支付");
			sure.setBackgroundResource(R.drawable.shape_linear_bg_orange);
			break;
		case 0:
		case 2:
			sure.setText("重新计算");
			sure.setBackgroundResource(R.drawable.shape_linear_bg_gray);
			break;
		}
	}

	/** 支付成功弹框 */
	protected CustomDialog baseDialog_ok;

	private void payBingo_dialog() {
		// Built once and reused for later successes; it is sized to the screen width less 30
		// pixels and the full screen height.
		if (baseDialog_ok == null) {
			baseDialog_ok = new CustomDialog(this);
			WindowManager windowManager = getWindowManager();
			Display display = windowManager.getDefaultDisplay();

			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.dialog_cardbingo_box, null);
			baseDialog_ok.setDialogView(view);
			baseDialog_ok.setDialogPostion(Gravity.CENTER, 0, 0,
					display.getWidth() - 30, display.getHeight());
			baseDialog_ok.setDialgCancelOutSide(true);
			baseDialog_ok.setCancelable(true);

			TextView tvSure = (TextView) view.findViewById(R.id.btn_card_ok);
			TextView content_text = (TextView) view
					.findViewById(R.id.content_text);
			content_text.setText("支付成功");
			tvSure.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					baseDialog_ok.dismiss();
				}
			});
		}
		baseDialog_ok.show();
		// Any dismissal, whether by the button or by cancelling, finishes the activity.
		baseDialog_ok.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
	}

	/**
	 * 转成标准的价格String
	 * 
	 * @param temp
	 * @return
	 */
	private String getFloatString(Float temp) {
		// The pattern requires no integer digit, so 84.15 stays 84.15 but 0.5 becomes .50;
		// rounding follows DecimalFormat's default half-even mode.
		DecimalFormat decimalFormat = new DecimalFormat(".00");
		return decimalFormat.format(temp);
	}
}

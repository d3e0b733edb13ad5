/*
 * Lets the shop act on one order: cancel it or file a complaint about the user, chosen with a
 * radio group that shows the matching form. The order id comes from the "roraid" extra, and the
 * order row comes from the "map" entry of the "bundle" extra; that row's member_id is sent as the
 * user id. Both actions send rora_type 1 when ShopOrderListActivity.order_type is 2 and 2
 * otherwise. Each posts message 0 for progress, and its callback posts a success or failure code
 * to the handler. On success the handler opens ShopOrderListActivity and finishes this screen.
 */
package com.lanbetra.xikou.shop.ui.roar;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.shop.ui.BaseActivity;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 订单管理界面
 */
public class OrderManageActivity extends BaseActivity {

	private EditText et_reason;

	private TextView tv_notice;
	/**
	 * Row of the chosen order; both requests read member_id from it, so the row passed in must
	 * contain that key.
	 */
	private Map<String, Object> mFavoraableOrder = new HashMap<String, Object>();
	private TextView tv_shopername;

	/**
	 * If it is empty, both actions return at once without sending a request.
	 */
	String roraid = "";
	private RadioGroup radioGroup1;
	private LinearLayout linear_undo, linear_complain;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		// Codes: 0 shows progress; 1 and 101 are cancel success and failure; 2 and 102 are
		// complaint success and failure.
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 0:
				showProgress();
				break;
			case 1:
				closeProgress();
				ToastManager.getInstance(OrderManageActivity.this).showToast(
						"订单取消成功！");
				// After success the screen opens the order list and finishes, so Back does not
				// return to this order.
				startActivity(new Intent(OrderManageActivity.this, ShopOrderListActivity.class));
				finish();
				break;
			case 101:
				closeProgress();
				ToastManager.getInstance(OrderManageActivity.this).showToast(
						"订单取消失败！");
				break;

			case 2:
				closeProgress();
				ToastManager.getInstance(OrderManageActivity.this).showToast(
						"投诉已受理！");
				startActivity(new Intent(OrderManageActivity.this,
						ShopOrderListActivity.class));
				finish();
				break;

			case 102:
				closeProgress();
				ToastManager.getInstance(OrderManageActivity.this).showToast(
						"投诉失败！");
				break;
			default:
				break;
			}
		};
	};

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_rob_order_manage);
		tv_notice = (TextView) findViewById(R.id.tv_notice);
		et_reason = (EditText) findViewById(R.id.et_reason);
		tv_shopername = (TextView) findViewById(R.id.tv_shopername);
		radioGroup1 = (RadioGroup) findViewById(R.id.radioGroup1);
		linear_undo = (LinearLayout) findViewById(R.id.linear_undo);
		linear_complain = (LinearLayout) findViewById(R.id.linear_complain);
		// The notice shows only for order type 2, the same condition that picks rora_type 1 in
		// both requests.
		if (ShopOrderListActivity.order_type == 2) {
			tv_notice.setVisibility(View.VISIBLE);
		} else {
			tv_notice.setVisibility(View.GONE);
		}
		// Any exception while reading the extras is swallowed, and each field keeps whatever it
		// held when the exception happened.
		try {
			roraid = getIntent().getStringExtra("roraid");
			Bundle b = getIntent().getBundleExtra("bundle");
			mFavoraableOrder = (Map<String, Object>) b.get("map");
		} catch (Exception e) {
		}
		radioGroup1
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup radioGroup,
							int checkedId) {
						// radioButton1 shows the cancel form and radioButton2 the complaint form;
						// any other id changes nothing.
						if (radioGroup.getCheckedRadioButtonId() == R.id.radioButton1) {
							linear_undo.setVisibility(View.VISIBLE);
							linear_complain.setVisibility(View.GONE);
						} else if (radioGroup.getCheckedRadioButtonId() == R.id.radioButton2) {
							linear_undo.setVisibility(View.GONE);
							linear_complain.setVisibility(View.VISIBLE);
						}
					}
				});
	}

	/**
	 * 商家取消已通过的需求
	 * */
	private synchronized void cancel_audio_order_shop(String roarid) {
		// An empty order id sends nothing and shows no message.
		if (roarid.equals("")) {
			return;
		}
		if (NetworkUtil.isOnline(this)) {
			mHandler.sendEmptyMessage(0);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("storeid", DE.getShoperId());
			
			params.put("roarid", roarid);
			params.put("userid", mFavoraableOrder.get("member_id").toString());
			// order_type 2 maps to rora_type 1, and any other value maps to 2.
			if (ShopOrderListActivity.order_type == 2) {
				params.put("rora_type", 1);
				Log.i("rora/shops_order_list", "1");
			} else {
				params.put("rora_type", 2);
				Log.i("rora/shops_order_list", "2");
			}
			Log.i("rora/shops_order_list", DE.getShoperId() + "/" + roarid
					+ "/" + mFavoraableOrder.get("member_id").toString());
			DE.serverCall("rora/cancel_audio_order_shop", params,
					new ServerCallback() {
						@Override
						public boolean serverCallback(String fun_name,
								Object data, boolean success, int code,
								String desc, Map<String, Object> params) {
							Log.i("rora/shops_order_list", code + "/" + desc
									+ "/" + data);
							if (code == 0) {
								mHandler.sendEmptyMessage(1);
							} else {
								mHandler.sendEmptyMessage(101);
							}
							return false;
						}
					});
		} else {
			ToastManager.getInstance(this).showToast("网络连接失败！");
		}
	}

	/**
	 * 投诉用户
	 * */
	private synchronized void complain_user(String roarid) {
		if (roarid.equals("")) {
			return;
		}
		// The reason must keep at least 2 characters after trimming. For example, " a " trims to
		// "a" (length 1) and is rejected with a toast, while the text actually sent is the
		// untrimmed one.
		if (et_reason.getText().toString().trim().length() < 2) {
			ToastManager.getInstance(this).showToast("请仔细描述下原因！");
		} else if (NetworkUtil.isOnline(this)) {
			mHandler.sendEmptyMessage(0);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("storeid", DE.getShoperId());
			params.put("roarid", roarid);
			// type and reporttype are the same fixed values for every complaint.
			params.put("type", 2);
			
			params.put("userid", mFavoraableOrder.get("member_id").toString());
			params.put("reporttype", 5);

			// Uses the same order_type to rora_type mapping as the cancel request.
			if (ShopOrderListActivity.order_type == 2) {
				params.put("rora_type", 1);
				Log.i("rora/shops_order_list", "1");
			} else {
				Log.i("rora/shops_order_list", "2");
				params.put("rora_type", 2);
			}
			params.put("reason", et_reason.getText().toString());
			Log.i("rora/complain_user", DE.getShoperId() + "/" + roarid
					+ "/" + mFavoraableOrder.get("member_id").toString()+"/"+et_reason.getText().toString());
			DE.serverCall("rora/complain_user", params,
					new ServerCallback() {
						@Override
						public boolean serverCallback(String fun_name,
								Object data, boolean success, int code,
								String desc, Map<String, Object> params) {
							Log.i("rora/shops_order_list", code + "/" + desc
									+ "/" + data);
							if (code == 0) {
								mHandler.sendEmptyMessage(2);
							} else {
								mHandler.sendEmptyMessage(102);
							}
							return false;
						}

					});
		} else {
			ToastManager.getInstance(this).showToast("网络连接失败！");
		}
	}

	/**
	 * Click handlers take a View, as layout onClick methods require; both act on the order id read
	 * in onCreate.
	 */
	public void cancelOrderClick(View v) {
		cancel_audio_order_shop(roraid);
	}
	public void complain_userClick(View v) {
		complain_user(roraid);
	}

	/**
	 * Overrides BaseActivity's left button and only closes the screen.
	 */
	@Override
	public void leftbuttonclick(View v) {
		finish();
	}
}

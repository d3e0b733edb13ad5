/*
 * Loads one list from the "rora/user_audio_list" server call, filtered by the shop's store id and
 * the located city, always as page 1 of 20 rows, and shows it through RoarCouponListAdapter. The
 * server callback stores the returned list and posts message 1 on success or 101 on failure. The
 * handler then updates the adapter or the failure panel on the main thread. Tapping the reload
 * image in the failure panel repeats the same first-page request; no call asks for any later page.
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.shop.ui.BaseActivity;
import com.lanbetra.xikou.shop.ui.adapter.RoarCouponListAdapter;
import com.lanbetra.xikou.shop.ui.login.LoginActivity;
import com.lanbetra.xikou.utils.LocationService;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 疯传优惠
 */
public class FavorableListActivity extends BaseActivity {

	private ListView listview;
	/**
	 * Each successful response replaces this list instead of adding to it, so the handler must
	 * hand the new list to the adapter again.
	 */
	private ArrayList<Map<String, Object>> mFavoraableList = new ArrayList<Map<String, Object>>();

	private RoarCouponListAdapter adapter;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		// Codes: 0 shows progress, 1 means data is ready, 101 means the server returned an error.
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 0:
				showProgress();
				break;
			case 1:
				// An empty result switches to the no-data panel, and rows bring the list back.
				cotrolFailWidgetMiss(true, mFavoraableList.size() > 0);
				// Needed because the callback assigned a new list object, and the adapter keeps
				// the old one until this call.
				adapter.setList(mFavoraableList);

				adapter.notifyDataSetChanged();

				closeProgress();
				break;
			// On error, an empty list shows the no-data panel while existing rows stay visible;
			// the retry toast appears either way.
			case 101:
				if (mFavoraableList.size() == 0) {
					cotrolFailWidgetMiss(true, false);
				}
				ToastManager.getInstance(FavorableListActivity.this).showToast(
						"加油，在试一次吧!");
				closeProgress();
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_favorablelist);
		listview = (ListView) findViewById(R.id.morecomment_listview);
		adapter = new RoarCouponListAdapter(FavorableListActivity.this);
		adapter.setList(mFavoraableList);
		listview.setAdapter(adapter);
		// Item clicks are registered but the handler does nothing.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			}
		});

		// First load: page 1, 20 rows.
		getRoarDiscountlist(1, 20);
		ImageView iv_reloadData = (ImageView) findViewById(R.id.iv_reloadData);
		// Retry from the failure panel reloads the first page with the same size.
		iv_reloadData.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getRoarDiscountlist(1, 20);
			}
		});
	}

	/**
	 * 获取疯传优惠的列表
	 * */
	private synchronized void getRoarDiscountlist(int page, int pageSize) {
		if (NetworkUtil.isOnline(this)) {
			mHandler.sendEmptyMessage(0);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("page", page);
			params.put("pagesize", pageSize);
			params.put("storeid", DE.getShoperId());
			// The city filter is read from LocationService's static field at request time.
			params.put("cityname", LocationService.locationCity);
			Log.i("rora/user_audio_list", DE.getShoperId() + "/" + "cityname"
					+ LoginActivity.cityName);
			DE.serverCall("rora/user_audio_list", params, new ServerCallback() {
				@SuppressWarnings("unchecked")
				@Override
				public boolean serverCallback(String fun_name, Object data,
						boolean success, int code, String desc,
						Map<String, Object> params) {

					if (code == 0) {
						// Rows from an earlier load are dropped, not merged.
						mFavoraableList = (ArrayList<Map<String, Object>>) data;
						mHandler.sendEmptyMessage(1);
					} else {
						mHandler.sendEmptyMessage(101);
					}
					Log.i("rora/user_audio_list", code + "/" + data);
					return false;
				}

			});
		} else {
			// Offline, only an empty list switches to the network-failure panel; no progress is
			// shown and no request is sent.
			if (mFavoraableList.size() == 0) {
				cotrolFailWidgetMiss(false, false);
			}
			ToastManager.getInstance(this).showToast("网络连接失败！");
		}
	}

	/**
	 * Same panel switching as the other list screens, but both failure states use the same image
	 * and differ only in hint text.
	 */
	public void cotrolFailWidgetMiss(boolean ifConnetNet, boolean ifpostData) {
		if (ifConnetNet) {
			if (ifpostData) {
				listview.setVisibility(View.VISIBLE);
				LinearLayout linear_show_ = (LinearLayout) findViewById(R.id.linear_showFail);
				linear_show_.setVisibility(View.GONE);
			} else {
				listview.setVisibility(View.GONE);
				ImageView iv_loding_res = (ImageView) findViewById(R.id.iv_reloadData);
				iv_loding_res.setImageResource(R.drawable.png_nodatato);
				TextView tv_showhintinfo = (TextView) findViewById(R.id.tv_showhintinfo);
				tv_showhintinfo.setText("暂时没有用户发布需求！");
				LinearLayout linear_show_ = (LinearLayout) findViewById(R.id.linear_showFail);
				linear_show_.setVisibility(View.VISIBLE);
			}
		} else {
			listview.setVisibility(View.GONE);
			TextView textview_nmj = (TextView) findViewById(R.id.tv_showhintinfo);
			textview_nmj.setText("网络连接失败,请设置网络!");
			ImageView iv_loding_res = (ImageView) findViewById(R.id.iv_reloadData);
			iv_loding_res.setImageResource(R.drawable.png_nodatato);
			LinearLayout linear_show_ = (LinearLayout) findViewById(R.id.linear_showFail);
			linear_show_.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Opens the shop's order list on top of this screen.
	 */
	public void shopsRoarOrderOnclick(View view){
		startActivity(new Intent(FavorableListActivity.this,ShopOrderListActivity.class));
	}

}

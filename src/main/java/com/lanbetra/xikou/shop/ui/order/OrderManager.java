/*
 * Shows a restaurant's tables as a paged list and lets staff clear a table or check it out.
 * getCommentList posts dish/desklist with page, page size and store id, and the server callback
 * fills the shared mCouponList. It then posts result codes to mHandler, which updates the progress
 * view, the pull-to-refresh state, the adapter and the empty or failure panels on the main thread.
 * OrderManagerAdapter renders each table by its status and sends dish/reset or dish/checkout. Its
 * own handler reports the outcome and either patches one row or reloads page 1.
 */
package com.lanbetra.xikou.shop.ui.order;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.application.SharedPreferencesConfig;
import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.shop.ui.BaseActivity;
import com.lanbetra.xikou.shop.ui.adapter.Adapter;
import com.lanbetra.xikou.shop.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.shop.ui.login.LoginActivity;
import com.lanbetra.xikou.shop.ui.views.PullToRefreshView;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the list state shared by the loader, both handlers and the adapter; mCouponList is the
 * same list object the adapter is given.
 */
public class OrderManager extends BaseActivity implements View.OnClickListener {
	private PullToRefreshView mPullToRefresLayout;
	private ListView listView;
	private OrderManagerAdapter adapter;
	private Button bt_selectRecord;
	/**
	 * Last page merged into mCouponList; starts at 1 so the first load in onCreate asks for page
	 * 1.
	 */
	private int curPage = 1;
	private int pageSize = 20;

	private View emptyLayout;
	private ArrayList<Map<String, Object>> mCouponList = new ArrayList<Map<String, Object>>();
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showProgress();
				break;
			case 1:
				closeProgress();
				if (mCouponList.size() > 0)
					cotrolFailWidgetMiss(true, true);
				else
					cotrolFailWidgetMiss(true, false);

				mPullToRefresLayout.onRefreshComplete();
				adapter.setList(mCouponList);
				adapter.notifyDataSetChanged();
				break;
			case 1001:
			case 1002:
				closeProgress();
				mPullToRefresLayout.onRefreshComplete();
				if (msg.obj != null) {
					ToastManager.getInstance(OrderManager.this).showToast(msg.obj.toString());
				}
				if (mCouponList.size() == 0) {
					cotrolFailWidgetMiss(true, false);
				}
				break;
			case 1003:// 是后台主动规定下线的..
				closeProgress();
				mPullToRefresLayout.onRefreshComplete();
				if (msg.obj != null) {
					ToastManager.getInstance(OrderManager.this).showToast(msg.obj.toString());
				}
				cotrolFailWidgetMiss(true, false);
				Intent intent = new Intent(OrderManager.this, LoginActivity.class);
				startActivity(intent);
				finish();
				break;

			}
			// The empty page appears only after a finished load (1, 1001, 1002) that left no rows;
			// a progress message or forced logout hides it.
			if (msg.what == 1 || msg.what == 1001 || msg.what == 1002) {
				if (mCouponList.size() == 0) {
					emptyLayout.setVisibility(View.VISIBLE);
				} else {
					emptyLayout.setVisibility(View.GONE);
				}

			} else {
				emptyLayout.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Tapping the empty page retries from page 1, replacing whatever is listed.
	 */
	private OnClickAvoidForceListener clickListener = new OnClickAvoidForceListener() {
		@Override
		public void onClickAvoidForce(View v) {
			switch (v.getId()) {
			case R.id.morecomment_no_data_page:
				Log.d("", "FLAG---prolist_no_data_page");
				getCommentList(1, false);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ordermanager);

		bt_selectRecord = (Button) findViewById(R.id.bt_selectRecord);
		bt_selectRecord.setOnClickListener(this);

		mPullToRefresLayout = (PullToRefreshView) findViewById(R.id.morecomment_refresh_layout);
		listView = (ListView) findViewById(R.id.morecomment_listview);
		adapter = new OrderManagerAdapter(this);
		adapter.setList(mCouponList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {

				// arg2 is the tapped row's position, which indexes mCouponList directly because
				// the adapter shows that list in order.
				Map<String, Object> map = mCouponList.get(arg2);
				// only ordered tables have an order to show
				if (map.get("status").equals("2")) {
					Intent i = new Intent(OrderManager.this, OrderDetail.class);
					i.putExtra("order_id", StringUtil.Object2String(map.get("order_id")));
					startActivity(i);
				}

			}
		});
		emptyLayout = findViewById(R.id.morecomment_no_data_page);
		emptyLayout.setOnClickListener(clickListener);
		// Pull down clears the rows at once so the old list is not shown while page 1 reloads.
		mPullToRefresLayout.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
			@Override
			public void onHeaderRefresh(PullToRefreshView view) {
				mCouponList.clear();
				adapter.notifyDataSetChanged();
				Log.d("", "FLAG---ref--=setOnHeaderRefreshListener");
				getCommentList(1, false);
			}
		});
		mPullToRefresLayout.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
			@Override
			public void onFooterRefresh(PullToRefreshView view) {
				Log.d("", "FLAG---more--=setOnFooterRefreshListener");
				// Asks for the page after curPage, which moves on only when that page arrives. A
				// successful non-loadMore load sets it back to 1.
				getCommentList(curPage + 1, true);
			}
		});

		// Offline at start shows the network-failure panel instead of issuing a request.
		if (NetworkUtil.isOnline(this)) {
			getCommentList(curPage, false);
		} else {
			cotrolFailWidgetMiss(false, false);
			ToastManager.getInstance(this).showToast("网络连接异常！");
		}

		((ImageView) findViewById(R.id.iv_reloadData)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 信息为空点击刷新，或者本来就是空白页面点击刷新。。。
				getCommentList(1, false);
			}
		});
	}

	/**
	 * Page is the page to request; loadMore appends it and advances curPage, otherwise a success
	 * replaces the list and resets curPage to 1. Synchronized on the activity, which only
	 * serializes building and sending the request; the callback runs later, outside the lock.
	 */
	private synchronized void getCommentList(final int page, final boolean loadMore) {

		if (NetworkUtil.isOnline(OrderManager.this)) {
			try {
				mHandler.sendEmptyMessage(0);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("page", page);
				params.put("pagesize", pageSize);
				String s;
				if (DE.getShoperId() == null) {
					s = "";
				} else {
					s = DE.getShoperId();
				}
				// Prefers the id from DE; when that is null or empty, it falls back to the
				// store_id saved in preferences.
				params.put("store_id", s.equals("") ? SharedPreferencesConfig.getConfig(OrderManager.this, "store_id") : s);
				params.put("de_time", new Date().getTime() + "");

				DE.serverCall("dish/desklist", params, new ServerCallback() {

					@Override
					public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
							Map<String, Object> request_params) {
						Log.i("coupon/couponlist", data + "");
						if (success) {
							try {
								if (loadMore) {
									// The cast throws if data is not a List, and addAll throws on
									// null; both land in the catch and become message 1001.
									mCouponList.addAll((List<Map<String, Object>>) data);
									curPage = page;
								} else {
									// Empties the list before adding the fresh page, so a reload
									// never leaves duplicates.
									mCouponList.removeAll(mCouponList);
									curPage = 1;
									mCouponList.addAll((List<Map<String, Object>>) data);
								}

								mHandler.sendEmptyMessage(1);
							} catch (Exception e) {
								Message msg = Message.obtain(mHandler, 1001, "数据获取/解析失败...");
								mHandler.sendMessage(msg);
								e.printStackTrace();
							}

						} else {

							// 根据错误代码细分
							if (code == 1001) {
								// Server code 1001 becomes handler code 1003, which opens
								// LoginActivity and finishes this screen; any other failure only
								// shows desc as a toast.
								Message msg = Message.obtain(mHandler, 1003, desc);
								mHandler.sendMessage(msg);
							} else {
								// 其它的错误
								Message msg = Message.obtain(mHandler, 1002, desc);
								mHandler.sendMessage(msg);
							}

						}

						return false;
					}
				});
			} catch (Exception e) {
			}
		} else {
			// 有网络的情况为空才显示为空白页面;否则为空提示网络连接异常...
			if (mCouponList.size() == 0) {
				cotrolFailWidgetMiss(false, false);
			}
			mPullToRefresLayout.onRefreshComplete();
			ToastManager.getInstance(this).showToast("网络连接失败！");
		}

	}

	@Override
	protected void onPause() {
		Log.d("", "FLAG onPause");
		super.onPause();

		closeProgress();
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.bt_selectRecord:
				if (mCouponList.size() > 0) {
					mCouponList.get(0).get("jifen");
				}
				break;
			default:
				break;
		}
	}

	/**
	 * With ifConnetNet false, the failure panel always shows the no-network text and ifpostData is
	 * ignored. With it true, ifpostData picks between the list and the no-data panel with its
	 * retry hint.
	 */
	public void cotrolFailWidgetMiss(boolean ifConnetNet, boolean ifpostData) {
		if (ifConnetNet) {
			// 1/有网络 3/post数据
			if (ifpostData) {// 有网络有数据
				mPullToRefresLayout.setVisibility(View.VISIBLE);
				((LinearLayout) findViewById(R.id.linear_showFail)).setVisibility(View.GONE);
			} else {// 有网络无数据
				mPullToRefresLayout.setVisibility(View.GONE);

				((ImageView) findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_nodata);
				((TextView) findViewById(R.id.tv_showhintinfo)).setText("没有搜索到数据,点击重试！");
				((LinearLayout) findViewById(R.id.linear_showFail)).setVisibility(View.VISIBLE);
			}

		} else {
			// 2/无网络 4/无post数据
			mPullToRefresLayout.setVisibility(View.GONE);
			((TextView) findViewById(R.id.tv_showhintinfo)).setText("网络连接失败,请设置网络!");
			((ImageView) findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_noconnet);
			((LinearLayout) findViewById(R.id.linear_showFail)).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Draws one row per table and owns the reset and checkout requests for that row.
	 */
	class OrderManagerAdapter extends Adapter<Map<String, Object>> {
		private ImageLoader mImageLoader;

		public ImageLoader getImageLoader() {
			return mImageLoader;
		}

		public OrderManagerAdapter(Context mContext) {
			super(mContext);
			mImageLoader = new ImageLoader(mContext);
		}

		/**
		 * Runs on the main thread like the activity's handler. 1 is a checkout success and marks
		 * row arg1 idle (status 0) in place. 3 is a clear success and reloads page 1. 2 and 4 show
		 * the server's desc, or a generic failure text when desc is missing.
		 */
		private Handler mHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 1:
					ToastManager.getInstance(mContext).showToast("结账成功!");
					// Only the local map is changed; the list is not refetched after a checkout.
					mCouponList.get(msg.arg1).put("status", 0);
					adapter.notifyDataSetChanged();
					break;
				case 2:
					try {
						if (msg.obj != null) {
							ToastManager.getInstance(mContext).showToast(msg.obj.toString() + "");
						} else {
							ToastManager.getInstance(mContext).showToast("结账失败!");
						}

					} catch (Exception e) {
						ToastManager.getInstance(mContext).showToast("结账失败!");
					}
					break;
				case 3:
					ToastManager.getInstance(mContext).showToast("清台成功!");
					getCommentList(1, false);
					break;
				case 4:
					try {
						if (msg.obj != null) {
							ToastManager.getInstance(mContext).showToast(msg.obj.toString() + "");
						} else {
							ToastManager.getInstance(mContext).showToast("清台失败!");
						}

					} catch (Exception e) {
						ToastManager.getInstance(mContext).showToast("清台失败!");
					}
					break;

				default:
					break;
				}
			}
		};
		String imageThumbUrl;

		@Override
		@SuppressLint({"ViewHolder", "SimpleDateFormat"})
		public View getView(int position, View contentView, ViewGroup viewGroup) {
			final int i = position;
			final Map<String, Object> map = mList.get(position);
			View view = LayoutInflater.from(mContext).inflate(R.layout.item_listview_ordermanager, null);
			LinearLayout lv_usertime = (LinearLayout) view.findViewById(R.id.lv_usertime);
			LinearLayout lv_gold = (LinearLayout) view.findViewById(R.id.lv_gold);
			TextView tv_desk_id = (TextView) view.findViewById(R.id.tv_desk_id);
			TextView tv_usertime = (TextView) view.findViewById(R.id.tv_usertime);
			TextView tv_gold = (TextView) view.findViewById(R.id.tv_gold);
			Button bt_cleandata = (Button) view.findViewById(R.id.bt_cleandata);
			Button bt_paydata = (Button) view.findViewById(R.id.bt_paydata);
			// A missing or malformed field stops the rest of this block and leaves those texts
			// blank. The status section below still runs.
			try {
				tv_desk_id.setText("餐台：" + StringUtil.Object2String(map.get("name")));
				String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
						.format(new Date(Long.parseLong(StringUtil.Object2String(map.get("time_take_order")) + "000")));
				tv_usertime.setText(time);
				tv_gold.setText(StringUtil.Object2String(map.get("amount")) + "￥");
			} catch (Exception e) {
			}
			TextView tv_status = (TextView) view.findViewById(R.id.tv_status);
			// Status "0" is idle: checkout is disabled and time and amount are hidden. "1" is
			// ordering: checkout is disabled and only the time is hidden. "2" is ordered: checkout
			// is enabled and the time is shown. Any other value keeps the layout's defaults.
			if (StringUtil.Object2String(map.get("status")).equals("0")) {
				tv_status.setText("空闲");
				bt_paydata.setBackgroundResource(R.drawable.shape_linear_bg_gray);
				bt_paydata.setEnabled(false);
				lv_usertime.setVisibility(View.GONE);
				lv_gold.setVisibility(View.GONE);
			} else if (StringUtil.Object2String(map.get("status")).equals("1")) {
				tv_status.setText("点菜中");
				bt_paydata.setBackgroundResource(R.drawable.shape_linear_bg_gray);
				bt_paydata.setEnabled(false);
				lv_usertime.setVisibility(View.GONE);
			} else if (StringUtil.Object2String(map.get("status")).equals("2")) {
				tv_status.setText("已下单");
				bt_paydata.setBackgroundResource(R.drawable.shape_linear_bg_orange);
				bt_paydata.setEnabled(true);
				lv_usertime.setVisibility(View.VISIBLE);
			}
			
			// Clearing needs a connection and a login; without a login it opens LoginActivity,
			// otherwise it asks for confirmation. The dialog cannot be dismissed without choosing
			// a button.
			bt_cleandata.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (NetworkUtil.isOnline(mContext)) {
						if (!DE.isLogin()) {
							Intent intent = new Intent(mContext, LoginActivity.class);
							mContext.startActivity(intent);
						} else {
							new AlertDialog.Builder(mContext).setTitle("清除当前餐台数据？")
									.setMessage("【清除后，其他顾客可以点餐】")
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											clearData(StringUtil.Object2String(map.get("desk_id")), i);
										}
									}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										}
									}).setCancelable(false).show();

						}
					} else {
						ToastManager.getInstance(mContext).showToast("网络连接失败！");
					}
				}
			});
			// Checkout follows the same network, login and confirmation steps as clearing. It also
			// sends the row's order_id.
			bt_paydata.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (NetworkUtil.isOnline(mContext)) {
						if (!DE.isLogin()) {
							Intent intent = new Intent(mContext, LoginActivity.class);
							mContext.startActivity(intent);
						} else {
							new AlertDialog.Builder(mContext).setTitle(StringUtil.Object2String(map.get("name")) + "是否结账？")
									.setMessage("结账餐台" + StringUtil.Object2String(map.get("name")) + "是否确定？")
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											checkData(StringUtil.Object2String(map.get("desk_id")),
													StringUtil.Object2String(map.get("order_id")), i);
										}
									}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										}
									}).setCancelable(false).show();
						}
					} else {
						ToastManager.getInstance(mContext).showToast("网络连接失败！");
					}
				}
			});
			return view;
		}

		/**
		 * Posts dish/reset with the store id taken straight from DE, with no preference fallback.
		 * A result counts as success only when the call succeeds and code is 0.
		 */
		private void clearData(String desk_id, final int position) {
			mHandler.sendEmptyMessage(0);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("store_id", DE.getShoperId());
			params.put("desk_id", desk_id);
			DE.serverCall("dish/reset", params, new ServerCallback() {
				@Override
				public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
						Map<String, Object> request_params) {
					Log.i("ProductDetailPages", success + "   " + code + "   " + data + "");
					Message msg = new Message();
					if (success && code == 0) {
						msg.what = 3;
						msg.arg1 = position;
						mHandler.sendMessage(msg);
					} else {
						msg.what = 4;
						msg.obj = desc;
						mHandler.sendMessage(msg);
					}
					return false;
				}
			});
		}

		/**
		 * Posts dish/checkout. On success, the row position travels in arg1 so the handler can
		 * mark that entry idle without a reload.
		 */
		private void checkData(String desk_id, String order_id, final int position) {
			mHandler.sendEmptyMessage(0);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("store_id", DE.getShoperId());
			params.put("desk_id", desk_id);
			params.put("order_id", order_id);
			DE.serverCall("dish/checkout", params, new ServerCallback() {
				@Override
				public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
						Map<String, Object> request_params) {
					Log.i("ProductDetailPages", success + "   " + code + "   " + data + "");
					Message msg = new Message();
					if (success && code == 0) {
						msg.what = 1;
						msg.arg1 = position;
						mHandler.sendMessage(msg);
					} else {
						msg.what = 2;
						msg.obj = desc;
						mHandler.sendMessage(msg);
					}
					return false;
				}
			});
		}

	}
}

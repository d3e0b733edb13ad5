/*
 * Shows, page by page, the users who joined one order, whose id comes from the "roraid" intent
 * extra. Each load checks connectivity, posts message 0 to show progress, then asks the
 * "rora/shops_order_list_userinfo" server call for one page of 20 rows. On success the callback
 * replaces the shared list (refresh) or appends to it (load more) and posts message 1; any
 * non-zero code posts 102. The handler then ends the pull-to-refresh animation and switches
 * between the list and the no-data panel depending on whether the list holds rows. A header pull
 * reloads page 1, and a footer pull asks for the next page.
 */
package com.lanbetra.xikou.shop.ui.roar;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.shop.ui.BaseActivity;
import com.lanbetra.xikou.shop.ui.adapter.AcceptUserOrderListAdapter;
import com.lanbetra.xikou.shop.ui.views.PullToRefreshView;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 接受用户约
 */
public class AcceptUserOrderListActivity extends BaseActivity {

	private ListView listview;
	private AcceptUserOrderListAdapter adapter;
	/**
	 * Shared by the server callback, which fills it, and the handler, which hands it to the
	 * adapter; onCreate gives the adapter this same instance.
	 */
	private ArrayList<Map<String, Object>> mFavoraableList = new ArrayList<Map<String, Object>>();
	/**
	 * Last page loaded with success; only the callback sets it, so after a failed footer load the
	 * next pull asks for the same page again.
	 */
	private int curPage = 1;
	private int pagesize = 20;
	private PullToRefreshView mPullToRefresLayout;
	String roraid;// 订单ID
	private LinearLayout linear_showFail;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 0:
				showProgress();
				break;

			case 1:

				// Ends the header or footer animation on every result, even when no rows changed.
				mPullToRefresLayout.onRefreshComplete();
				// An empty list after a successful load shows the no-data panel; one or more rows
				// show the list.
				if (mFavoraableList.size() == 0) {
					cotrolFailWidgetMiss(true, false);
				}else{
					cotrolFailWidgetMiss(true, true);
				}
				adapter.setList(mFavoraableList);

				adapter.notifyDataSetChanged();

				closeProgress();
				break;

			// On a server error, rows already shown stay visible; only an empty list falls back to
			// the no-data panel.
			case 102:
				closeProgress();
				if (mFavoraableList.size() == 0) {
					cotrolFailWidgetMiss(true, false);
				}else{
					cotrolFailWidgetMiss(true, true);
				}
				mPullToRefresLayout.onRefreshComplete();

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
		setContentView(R.layout.activity_acceptuserorderlist);
		listview = (ListView) findViewById(R.id.morecomment_listview);
		mPullToRefresLayout = (PullToRefreshView) findViewById(R.id.morecomment_refresh_layout);
		linear_showFail = (LinearLayout) findViewById(R.id.linear_showFail);
		adapter = new AcceptUserOrderListAdapter(AcceptUserOrderListActivity.this);
		adapter.setList(mFavoraableList);
		listview.setAdapter(adapter);
		// Read before the first load because every request, including later pulls, reuses this id.
		roraid=getIntent().getStringExtra("roraid");
		// First load asks for page 1 and replaces the list.
		shops_order_list_userinfo(roraid, 1, false);
		mPullToRefresLayout
				.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {

					@Override
					public void onHeaderRefresh(PullToRefreshView view) {
						Log.d("", "FLAG---ref--=setOnHeaderRefreshListener");
						// A header pull resets to page 1 and replaces the list.
						shops_order_list_userinfo(roraid, 1, false);
					}
				});
		// 上来刷新
		mPullToRefresLayout
				.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {

					@Override
					public void onFooterRefresh(PullToRefreshView view) {
						Log.d("", "FLAG---more--=setOnFooterRefreshListener");
						// The footer pull asks for the page after curPage, e.g. 2 after the first
						// load; curPage moves on when that page arrives.
						shops_order_list_userinfo(roraid, curPage + 1, true);
					}
				});
	}

	/**
	 * 获取参与约人列表 
	 */
	private synchronized void shops_order_list_userinfo(String roarid, final int page, final boolean loadmore) {

		// The network check comes first; when offline no request is sent and only an empty list
		// switches to the network-failure panel, so rows already shown stay on screen.
		if (NetworkUtil.isOnline(this)) {

			// Progress starts before the call; the handler closes it on either result message.
			mHandler.sendEmptyMessage(0);

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("storeid", DE.getShoperId());
			params.put("roarid", roarid);
			// Pages start at 1: a footer pull after the first load sends 2 here.
			params.put("page", page);
			params.put("pagesize", pagesize);

			DE.serverCall("rora/shops_order_list_userinfo", params,
					new ServerCallback() {

						@SuppressWarnings("unchecked")
						@Override
						public boolean serverCallback(String name, Object data,
								boolean success, int code, String desc,
								Map<String, Object> request_params) {
							Log.i("rora/shops_order_list", code + "/" + desc
									+ "/" + data);

							// Only code 0 counts as success; the data is then cast to a list of
							// row maps.
							if (code == 0) {
								// Load more appends: 20 rows plus a second page of 20 gives 40,
								// and curPage becomes the page just fetched.
								if (loadmore) {
									mFavoraableList
											.addAll((ArrayList<Map<String, Object>>) data);
									curPage = page;
								} else {
									// Refresh empties the list in place instead of creating a new
									// one, so the adapter's reference stays valid; curPage goes
									// back to 1.
									mFavoraableList.removeAll(mFavoraableList);
									curPage = 1;
									mFavoraableList
											.addAll((ArrayList<Map<String, Object>>) data);
								}
								mHandler.sendEmptyMessage(1);
							} else {

								mHandler.sendEmptyMessage(102);
							}

							// Returns false for every outcome.
							return false;
						}
					});
		} else {
			if (mFavoraableList.size() == 0) {
				cotrolFailWidgetMiss(false, false);
			}
			mPullToRefresLayout.onRefreshComplete();
			ToastManager.getInstance(this).showToast("网络连接失败！");
		}

	}


	public void leftReturnOnclick(View v) {
		finish();
	}

	/**
	 * First flag means the network is reachable, second means there are rows. (true, true) shows
	 * the list and hides the panel; (true, false) shows the no-data image and retry text; (false,
	 * either) shows the network-failure image and text.
	 */
	public void cotrolFailWidgetMiss(boolean ifConnetNet,
			boolean ifpostData) {
		if (ifConnetNet) {
			if (ifpostData) {
				mPullToRefresLayout.setVisibility(View.VISIBLE);
				LinearLayout linear_show_ = (LinearLayout) findViewById(R.id.linear_showFail);
				linear_show_.setVisibility(View.GONE);
			} else {
				mPullToRefresLayout.setVisibility(View.GONE);
				ImageView  iv_reloadData=(ImageView) findViewById(R.id.iv_reloadData);
				iv_reloadData.setImageResource(R.drawable.png_nodata);
				TextView  tv_showhintinfo=(TextView) findViewById(R.id.tv_showhintinfo);
				tv_showhintinfo.setText("没有搜索到数据,点击重试！");
				LinearLayout linear_show_ = (LinearLayout) findViewById(R.id.linear_showFail);

				linear_show_.setVisibility(View.VISIBLE);
			}
		} else {
			mPullToRefresLayout.setVisibility(View.GONE);
			TextView  tv_showhintinfo=(TextView) findViewById(R.id.tv_showhintinfo);
			tv_showhintinfo.setText("网络连接失败,请设置网络!");
			ImageView  iv_reloadData=(ImageView) findViewById(R.id.iv_reloadData);
			iv_reloadData.setImageResource(R.drawable.png_noconnet);
			LinearLayout linear_show_ = (LinearLayout) findViewById(R.id.linear_showFail);
			linear_show_.setVisibility(View.VISIBLE);
		}
	}
}

/*
 * Lists orders fetched page by page from the server call rora/shops_rob_order_list in a
 * pull-to-refresh ListView. A pull from the top reloads page 1 and replaces the rows; a pull from
 * the bottom asks for the next page and appends it. shops_order_list_userinfo sends the request,
 * fills mFavoraableList in its callback and posts message codes to mHandler, which closes the
 * progress display, ends the refresh and calls cotrolFailWidgetMiss to choose between the list and
 * a failure panel. The adapter and every load share the same list object.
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
import com.lanbetra.xikou.shop.ui.adapter.RobUserOrderListAdapter;
import com.lanbetra.xikou.shop.ui.views.PullToRefreshView;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RobUserOrderListActivity extends BaseActivity {
	private PullToRefreshView mPullToRefresLayout;
	private ListView listview;
	private RobUserOrderListAdapter adapter;

	/**
	 * Single list instance handed to the adapter; each load changes its contents in place rather
	 * than replacing it.
	 */
	private ArrayList<Map<String, Object>> mFavoraableList = new ArrayList<Map<String, Object>>();

	private int curPage = 1; // 当前页码
	private int pagesize = 20; // 每页条数

	/**
	 * Read from the launching Intent's roraid extra; it is null if that extra is absent.
	 */
	private String roraid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_robuserorderlist);

		listview = (ListView) findViewById(R.id.morecomment_listview);
		mPullToRefresLayout = (PullToRefreshView) findViewById(R.id.morecomment_refresh_layout);
		adapter = new RobUserOrderListAdapter(this);
		adapter.setList(mFavoraableList);

		listview.setAdapter(adapter);

		roraid = getIntent().getStringExtra("roraid");
		// The first load is a refresh of page 1, so it clears any rows before adding the result.
		shops_order_list_userinfo(roraid, 1, false);

		mPullToRefresLayout.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
			@Override
			public void onHeaderRefresh(PullToRefreshView view) {
				Log.d("", "FLAG---ref--=setOnHeaderRefreshListener");
				shops_order_list_userinfo(roraid, 1, false);
			}
		});
		mPullToRefresLayout.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
			@Override
			public void onFooterRefresh(PullToRefreshView view) {
				Log.d("", "FLAG---more--=setOnFooterRefreshListener");
				// The page after the last one loaded is requested; curPage moves on when it
				// arrives and returns to 1 only when a refresh succeeds.
				shops_order_list_userinfo(roraid, curPage + 1, true);
			}
		});
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				showProgress();
				break;
			case 1:
				// 数据处理过程
				closeProgress();

				mPullToRefresLayout.onRefreshComplete();
				// An empty list after a successful load shows the no-data panel; otherwise the
				// list stays visible.
				if (mFavoraableList.size() == 0) {
					cotrolFailWidgetMiss(true, false);
				} else {
					cotrolFailWidgetMiss(true, true);
				}
				adapter.setList(mFavoraableList);
				adapter.notifyDataSetChanged();
				break;
			case 101:// 错误处理
				closeProgress();
				mPullToRefresLayout.onRefreshComplete();
				// On a failed response the rows already loaded are kept, so the failure panel
				// appears only when nothing has been loaded yet.
				if (mFavoraableList.size() == 0) {
					cotrolFailWidgetMiss(true, false);
				} else {
					cotrolFailWidgetMiss(true, true);
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * page is sent as the request's page number, and loadmore decides whether the result is
	 * appended or replaces the list; synchronized covers only building and sending the request,
	 * since the callback runs later.
	 */
	private synchronized void shops_order_list_userinfo(String roarid, final int page, final boolean loadmore) {
		if (NetworkUtil.isOnline(this)) {
			mHandler.sendEmptyMessage(0);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("storeid", DE.getShoperId());// 商家id
			params.put("rora_type", 1);
			params.put("page", page);// 页码
			params.put("pagesize", pagesize);// 每页条数

			Log.i("rora/shops_order_list", "/" + DE.getShoperId());
			DE.serverCall("rora/shops_rob_order_list", params, new ServerCallback() {

				@Override
				public boolean serverCallback(String name, Object data, boolean success, int code, String desc, Map<String, Object> params) {
					Log.i("rora/shops_order_list", code + "/" + desc + "/" + data);
					// Success needs both code 0 and non-null data; data is cast to a list of maps
					// without a type check.
					if (code == 0 && data != null) {
						if (loadmore) {
							mFavoraableList.addAll((ArrayList<Map<String, Object>>) data);
							// curPage moves only on success, so with curPage 2 a failed next-page
							// load keeps 2 and the next pull asks for page 3 again.
							curPage = page;
						} else {
							// Calling removeAll with the list itself empties it.
							mFavoraableList.removeAll(mFavoraableList);
							curPage = 1;// 刷新
							mFavoraableList.addAll((ArrayList<Map<String, Object>>) data);
						}
						mHandler.sendEmptyMessage(1);
					} else {
						mHandler.sendEmptyMessage(101);
					}
					return false;
				}
			});
		} else {
			// When offline with rows already shown, the list stays visible and only the toast
			// appears.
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
	 * 网络数据加载完成之后,控制网络加载失败时图片一些显示问题
	 * 
	 * @param ifConnetNet
	 *            是否提交网络请求
	 */
	public void cotrolFailWidgetMiss(boolean ifConnetNet, boolean ifpostData) {
		// When ifConnetNet is false, the network-failure hint is always shown and ifpostData is
		// ignored; when it is true, ifpostData true shows the list and hides the panel, while
		// false shows the no-data image with a retry message.
		if (ifConnetNet) {
			if (ifpostData) {
				mPullToRefresLayout.setVisibility(View.VISIBLE);
				LinearLayout linear_showFail = (LinearLayout) findViewById(R.id.linear_showFail);
				linear_showFail.setVisibility(View.GONE);
			} else {
				mPullToRefresLayout.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_nodatato);
				((TextView) findViewById(R.id.tv_showhintinfo)).setText("没有搜索到数据,点击重试！");
				LinearLayout linear_showFail = (LinearLayout) findViewById(R.id.linear_showFail);
				linear_showFail.setVisibility(View.VISIBLE);
			}
		} else {
			mPullToRefresLayout.setVisibility(View.GONE);
			((TextView) findViewById(R.id.tv_showhintinfo)).setText("网络连接失败,请设置网络!");
			((ImageView) findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_nodatato);
			LinearLayout linear_showFail = (LinearLayout) findViewById(R.id.linear_showFail);
			linear_showFail.setVisibility(View.VISIBLE);
		}
	}
}

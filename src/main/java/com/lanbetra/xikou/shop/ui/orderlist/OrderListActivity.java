/*
 * Shows a store's orders in a pull-to-refresh list and lets the user confirm or delete a tapped
 * order from a bottom dialog. Orders come page by page from the "company/order_list" server call,
 * with an optional mobile-number search filter. Each request and server callback reports back by
 * posting numbered messages to mHandler, which toggles the progress indicator, refreshes the
 * adapter from the shared mOrderList and swaps between the list and the failure panel. curPage is
 * shared state: footer loads advance it and callbacks step it back or reset it to 1, while
 * select_id carries the tapped order's id into the dialog buttons.
 */
package com.lanbetra.xikou.shop.ui.orderlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.shop.ui.BaseActivity;
import com.lanbetra.xikou.shop.ui.adapter.OrderListAdapter;
import com.lanbetra.xikou.shop.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.shop.ui.login.LoginActivity;
import com.lanbetra.xikou.shop.ui.setting.SettingActivity;
import com.lanbetra.xikou.shop.ui.views.CustomDialog;
import com.lanbetra.xikou.shop.ui.views.PullToRefreshView;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderListActivity extends BaseActivity {
	private ListView listView;

	private CustomDialog dialog;
	private View view;

	private OrderListAdapter adapter;

	private EditText searchEt; // 搜索栏
	private View searchView;// 搜索
	private View headView;// 头布局
	private View searchBtn;
	private ImageButton settingBtn;
	/**
	 * 1-based number of the page last loaded; only footer loads move it forward.
	 */
	private int curPage = 1; // 第几页

	private PullToRefreshView mPullToRefresLayout;
	private LinearLayout linear_showFail;

	/**
	 * The same list instance is handed to the adapter, so it is cleared and refilled in place
	 * rather than replaced; each row map must hold an "id" entry, read on item tap.
	 */
	private List<Map<String, Object>> mOrderList = new ArrayList<Map<String, Object>>();

	/**
	 * Set on item tap and read by the confirm and delete buttons, so it always refers to the row
	 * tapped most recently.
	 */
	private String select_id; // 选项ID

	private void setupView() {
		headView = findViewById(R.id.com_title);
		searchView = findViewById(R.id.search_layout);
		searchBtn = findViewById(R.id.common_searcher);
		searchBtn.setVisibility(View.VISIBLE);
		settingBtn = (ImageButton) findViewById(R.id.common_function_btn);
		settingBtn.setVisibility(View.VISIBLE);
		mPullToRefresLayout = (PullToRefreshView) findViewById(R.id.morecomment_refresh_layout);
		linear_showFail = (LinearLayout) findViewById(R.id.linear_showFail);

		((LinearLayout) findViewById(R.id.search_back_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Message 2 runs showSearch(false) on the handler's thread.
				mHandler.sendEmptyMessage(2);
			}
		});

		((ImageView) findViewById(R.id.img_main_searcher)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Message 3 runs a filtered search starting from page 1.
				searchbuttonclick();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_order_list);
		((TextView) findViewById(R.id.common_title_tx)).setText("订单列表");
		setupView();
		listView = (ListView) findViewById(R.id.morecomment_listview);
		searchEt = (EditText) findViewById(R.id.img_main_search_et);
		findViewById(R.id.search_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchView.setVisibility(View.INVISIBLE);
				headView.setVisibility(View.VISIBLE);
			}
		});
		adapter = new OrderListAdapter(this);
		adapter.setList(mOrderList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// The row's "id" is captured before the dialog opens, because the dialog buttons
				// only see select_id, not the position.
				select_id = mOrderList.get(position).get("id").toString();
				dialog.show();
			}
		});
		// 下拉
		mPullToRefresLayout.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
			@Override
			public void onHeaderRefresh(PullToRefreshView view) {

				// The list is emptied at once so stale rows vanish during the reload; curPage is
				// not touched here but is reset to 1 when the replace-mode callback succeeds.
				mOrderList.clear();
				adapter.notifyDataSetChanged();
				getOrderList(1, false);
			}
		});
		// 加载
		mPullToRefresLayout.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
			@Override
			public void onFooterRefresh(PullToRefreshView view) {
				// The page is advanced before the request; the callback steps it back if that page
				// is empty or fails.
				curPage = curPage + 1;
				getOrderList(curPage, true);
			}
		});

		// The first load runs only when online; otherwise the failure panel shows the network
		// message and nothing is requested until the user pulls to refresh.
		if (NetworkUtil.isOnline(this)) {
			getOrderList(curPage, false);
		} else {
			cotrolFailWidgetMiss(false, false);
			ToastManager.getInstance(this).showToast("获取数据失败！请检查您的网络");
		}

		// The dialog is built after the first request is issued, but item clicks cannot arrive
		// before onCreate returns, so dialog is set by then.
		view = LayoutInflater.from(this).inflate(R.layout.layout_activity_order_option_dialog, null);
		dialog = new CustomDialog(this);
		dialog.setDialogView(view);
		dialog.setDialogGravity(Gravity.BOTTOM);
		dialog.setDialogLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		view.findViewById(R.id.btn_confirm).setOnClickListener(dialogListener);
		view.findViewById(R.id.btn_delete).setOnClickListener(dialogListener);
		view.findViewById(R.id.btn_cancel).setOnClickListener(dialogListener);

		searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// IME_ACTION_UNSPECIFIED is also treated as a search, which covers keyboards and
				// the hardware Enter key that report no specific action.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
					searcheAction();
					handled = true;
				}
				return handled;
			}
		});
		// The settings and search buttons share dialogListener, which dispatches by view id.
		settingBtn.setOnClickListener(dialogListener);
		searchBtn.setOnClickListener(dialogListener);
	}

	public void leftbuttonclick() {// 返回
		finish();
	}

	public void searchbuttonclick(View v) {// 搜索
		// Reloads curPage in replace mode with the search filter switched off.
		getOrderList(curPage, false, false);
	}

	private void searchbuttonclick() {// 搜索
		mHandler.sendEmptyMessage(3);
	}

	/**
	 * Passing false closes the search bar and reloads without the mobile filter, so leaving search
	 * shows the unfiltered list again.
	 */
	public void showSearch(boolean isSearch) {
		if (isSearch) {
			searchView.setVisibility(View.VISIBLE);
			headView.setVisibility(View.INVISIBLE);
		} else {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			searchView.setVisibility(View.INVISIBLE);
			headView.setVisibility(View.VISIBLE);
			getOrderList(curPage, false, false);
		}
	}

	private void searcheAction() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		getOrderList();
	}

	/**
	 * The two-argument form always applies the search filter when the search field holds text, so
	 * pull-to-refresh and footer loads keep any active search.
	 */
	private synchronized void getOrderList(int page, boolean loadmore) {
		getOrderList(page, loadmore, true);
	}

	private synchronized void getOrderList(int page, boolean loadmore, boolean flag) {
		// Message 0 shows the progress indicator; every path that ends the request sends 1, 1001
		// or 1002 to close it.
		mHandler.sendEmptyMessage(0);
		Map<String, Object> params = new HashMap<>();
		params.put("page", page);
		params.put("loadmore", loadmore);
		params.put("store_id", DE.getShoperId());
		if (flag) {

			Log.d("search", "search3");
			// The mobile filter is sent only when flag is true and the field is not blank.
			if (!StringUtil.isBlank(searchEt.getText().toString()))
				params.put("mobile", searchEt.getText());
		} else
			Log.d("search", "search4");

		try {
			DE.serverCall("company/order_list", params, new ServerCallback() {

				@Override
				public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
						Map<String, Object> request_params) {
					Log.i("company/order_list", data + "");
					if (success) {

						try {
							Log.d("", "data:" + data);
							List<Map<String, Object>> list;
							// The loadmore flag is read back from the echoed request parameters; a
							// missing value counts as a replace-mode load.
							boolean isloadmore = request_params.get("loadmore") == null ? false
									: (Boolean) request_params.get("loadmore");
							if (isloadmore) {
								list = (List<Map<String, Object>>) data;
								if (list != null && list.size() > 0) {
									mOrderList.addAll(list);
									mHandler.sendEmptyMessage(1);
								} else {
									// Example: from page 1 a footer pull sets curPage to 2; if
									// page 2 comes back empty curPage returns to 1 and "no more"
									// is shown, so the next pull asks for page 2 again.
									curPage--;
									Message msg = Message.obtain(mHandler, 1001, "没有更多信息");
									mHandler.sendMessage(msg);
								}
							} else {
								// Replace mode discards the current rows and resets curPage to 1
								// whatever page was requested; a null list makes addAll throw,
								// which the catch below reports as a parse failure.
								mOrderList.clear();
								curPage = 1;
								list = (List<Map<String, Object>>) data;
								mOrderList.addAll(list);
								mHandler.sendEmptyMessage(1);
							}

						} catch (Exception e) {
							Message msg = Message.obtain(mHandler, 1001, "数据获取/解析失败...");
							mHandler.sendMessage(msg);
							e.printStackTrace();
						}
					} else {
						// This branch uses the captured loadmore argument rather than the echoed
						// parameters, undoing the footer's advance of curPage.
						if (loadmore) {
							curPage--;
						}
						Message msg = Message.obtain(mHandler, 1002, desc);
						mHandler.sendMessage(msg);
					}
					return false;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void getOrderList() {
		getOrderList(1, false);
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Codes: 0 show progress, 1 data updated, 1001 parse or empty-page failure, 1002
			// request failure, 2 close search, 3 run search, 11 order action failed, 12 order
			// action succeeded.
			switch (msg.what) {
			case 0:
				showProgress("正在获取订单列表...");
				break;
			case 1:
				closeProgress();
				mPullToRefresLayout.onRefreshComplete();
				// An empty result after a successful load shows the no-data panel instead of an
				// empty list.
				if (mOrderList.size() > 0)
					cotrolFailWidgetMiss(true, true);
				else
					cotrolFailWidgetMiss(true, false);
				adapter.setList(mOrderList);
				adapter.notifyDataSetChanged();
				break;
			case 1001:// 获取失败
			case 1002:// 请求失败
				closeProgress();
				mPullToRefresLayout.onRefreshComplete();
				// On failure rows already loaded stay visible; the no-data panel appears only when
				// the list is empty.
				cotrolFailWidgetMiss(true, mOrderList.size() > 0);
				ToastManager.getInstance(OrderListActivity.this)
						.showToast(msg.obj == null ? "获取数据失败，请稍候再试!" : "" + msg.obj);
				break;
			case 2:
				showSearch(false);
				break;
			case 3:
				getOrderList(1, false, true);
				break;
			case 11:
				closeProgress();
				// The toast shows the server's desc when present, otherwise a generic failure
				// text, and the dialog stays open so the user can retry.
				ToastManager.getInstance(getBaseContext()).showToast(msg.obj == null ? "操作失败" : msg.obj.toString());
				break;
			case 12:
				closeProgress();
				// Reloads page 1 in replace mode, so the list reflects the order's new state.
				getOrderList(1, false);
				// Closes the dialog only after a successful confirm or delete.
				dialog.cancel();
				break;
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The settings menu item logs out: it clears the stored password and user id, opens the
		// login screen and finishes this activity.
		if (R.id.menu_settings == item.getItemId()) {
			DE.setUserPassword("");
			DE.setUserId("");
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	private long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * ifConnetNet false shows the network-failure panel; true with ifpostData true shows the list
	 * and hides the panel; true with ifpostData false shows the no-data panel.
	 */
	public void cotrolFailWidgetMiss(boolean ifConnetNet, boolean ifpostData) {
		if (ifConnetNet) {
			if (ifpostData) {
				mPullToRefresLayout.setVisibility(View.VISIBLE);
				((LinearLayout) findViewById(R.id.linear_showFail)).setVisibility(View.GONE);
			} else {
				mPullToRefresLayout.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_nodata);
				((TextView) findViewById(R.id.tv_showhintinfo)).setText("没有搜索到数据,点击重试！");
				((LinearLayout) findViewById(R.id.linear_showFail)).setVisibility(View.VISIBLE);
			}
		} else {
			mPullToRefresLayout.setVisibility(View.GONE);
			((TextView) findViewById(R.id.tv_showhintinfo)).setText("网络连接失败,请设置网络!");
			((ImageView) findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_noconnet);
			((LinearLayout) findViewById(R.id.linear_showFail)).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 下拉框按钮按事件
	 */
	private OnClickAvoidForceListener dialogListener = new OnClickAvoidForceListener() {
		@Override
		public void onClickAvoidForce(View v) {
			// Confirm and delete send the same id and store_id to different server calls and share
			// one outcome path: message 12 on success, 11 with the server's desc on failure.
			switch (v.getId()) {
			case R.id.btn_confirm:
				mHandler.sendEmptyMessage(0);
				Map<String, Object> param = new HashMap<>();
				param.put("id", select_id);
				param.put("store_id", DE.getShoperId());
				try {
					// Order confirmation for select_id; success triggers a page-1 reload so the
					// row shows its new state.
					DE.serverCall("company/paysure", param, new ServerCallback() {

						@Override
						public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
								Map<String, Object> request_params) {
							if (success) {
								Message msg = Message.obtain();
								msg.obj = "" + desc;
								msg.what = 12;
								mHandler.sendMessage(msg);

							} else {
								Message msg = Message.obtain();
								msg.obj = desc;
								msg.what = 11;// 状态不成功，不改变。
								mHandler.sendMessage(msg);
							}
							return false;
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case R.id.btn_delete:
				mHandler.sendEmptyMessage(0);
				Map<String, Object> param1 = new HashMap<>();
				param1.put("id", select_id);
				param1.put("store_id", DE.getShoperId());
				try {
					// Order deletion for select_id; success reloads page 1 so the removed order
					// leaves the list.
					DE.serverCall("company/paydel", param1, new ServerCallback() {

						@Override
						public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
								Map<String, Object> request_params) {
							if (success) {
								Message msg = Message.obtain();
								msg.obj = "" + desc;
								msg.what = 12;
								mHandler.sendMessage(msg);

							} else {
								Message msg = Message.obtain();
								msg.obj = desc;
								msg.what = 11;// 状态不成功，不改变。
								mHandler.sendMessage(msg);
							}
							return false;
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case R.id.btn_cancel:
				dialog.cancel();
				break;
			case R.id.common_function_btn:
				Intent intent = new Intent(OrderListActivity.this, SettingActivity.class);
				startActivity(intent);
				break;
			case R.id.common_searcher:
				// Shows the search bar in place of the title bar; the search itself starts from
				// the keyboard action or the search icon.
				showSearch(true);
				break;
			}
		}
	};

	private OnClickAvoidForceListener clickListener = new OnClickAvoidForceListener() {

		@Override
		public void onClickAvoidForce(View v) {
		}
	};
}

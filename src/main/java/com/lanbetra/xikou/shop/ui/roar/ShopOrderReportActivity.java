/*
 * Lists the shop's class-2 orders from the same rora/shops_order_list call used by
 * ShopOrderListActivity, with the same paging, handler messages and failure panel. onCreate loads
 * the first page, a pull-down reloads page 1, and a pull-up appends the next page. The request is
 * sent without checking for a shop id, rows get no ifExitOrder mark, and tapping a row does
 * nothing.
 */
package com.lanbetra.xikou.shop.ui.roar;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.shop.ui.BaseActivity;
import com.lanbetra.xikou.shop.ui.adapter.RoarShopsReportOrderListAdapter;
import com.lanbetra.xikou.shop.ui.views.PullToRefreshView;
import com.lanbetra.xikou.shop.ui.views.PullToRefreshView.OnFooterRefreshListener;
import com.lanbetra.xikou.shop.ui.views.PullToRefreshView.OnHeaderRefreshListener;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
报单订单列表
 */
public class ShopOrderReportActivity extends BaseActivity {
	private   TextView 	             tv_showRobOrder;                       //跳转到抢单订单
	private    ListView 			     listview;
	private    PullToRefreshView 		 mPullToRefresLayout;
    private    View 			           view;
	private    RoarShopsReportOrderListAdapter		 adapter;//适配器
	/**
	 * Rows shown by the adapter; replaced on a reload and extended on a load-more.
	 */
	private    ArrayList<Map<String, Object>> mDataList = new ArrayList<Map<String, Object>>();
	/**
	 * Page last merged; it becomes the requested page only after a successful load-more, so a
	 * failed pull-up asks for the same page again.
	 */
	private    int                            curPage = 1;
	private    int                            pagesize=20;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_shopsreportorderlist);
		tv_showRobOrder=(TextView) findViewById(R.id.tv_showRobOrder);
		listview = (ListView) findViewById(R.id.morecomment_listview);
		mPullToRefresLayout = (PullToRefreshView) findViewById(R.id.morecomment_refresh_layout);
		adapter = new RoarShopsReportOrderListAdapter(this);
		adapter.setList(mDataList);
		listview.setAdapter(adapter);
		// The listener body is empty, so rows react to no tap.
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			}
		});
		getRoarDiscountlist(curPage, false);//获取数据
		tv_showRobOrder.setOnClickListener(new OnClickListener() {
	    @Override
		public void onClick(View arg0) {
		// Opens the rob-order list without setting ShopOrderListActivity.order_type.
		Intent mintent=new Intent(ShopOrderReportActivity.this,RobUserOrderListActivity.class);
		startActivity(mintent);
	}
  });
	mPullToRefresLayout.setOnHeaderRefreshListener(new OnHeaderRefreshListener() {//下拉刷新执行的代码
				@Override
				public void onHeaderRefresh(PullToRefreshView view) {
					Log.d("", "FLAG---ref--=setOnHeaderRefreshListener");// 下拉刷新
					// A pull-down reloads page 1 and replaces all rows.
					getRoarDiscountlist(1,false);
				}
			});
			 
    mPullToRefresLayout.setOnFooterRefreshListener(new OnFooterRefreshListener() {//上拉加载更多
					@Override
					public void onFooterRefresh(PullToRefreshView view) {
						Log.d("", "FLAG---more--=setOnFooterRefreshListener");// 上拉加载更多
						// From page 1, a pull-up asks for page 2 and appends up to 20 rows; curPage
						// moves on when they arrive.
						getRoarDiscountlist(curPage + 1, true);
					}
				});
 }
	 private 	 synchronized void  getRoarDiscountlist(final int page,final boolean loadmore) {		 
		if (NetworkUtil.isOnline(ShopOrderReportActivity.this)) {
			// Message 0 shows progress; the 1 or 101 sent from the reply closes it.
			mHandler.sendEmptyMessage(0);
			Map<String, Object> params = new HashMap<String, Object>();
		    // The shop id is sent as it is, even when empty, and no login screen is opened here.
		    params.put("storeid", DE.getShoperId());
			 params.put("orderclass", 2);//对报单用户订单而言
			 params.put("page", page);
			 params.put("pagesize", pagesize);
			DE.serverCall("rora/shops_order_list", params, new ServerCallback() {
					@Override
					public boolean serverCallback(String name, Object data, boolean success, int code, String desc, Map<String, Object> request_params) {
					 // Success needs code 0 and non-null data; otherwise message 101 is sent and
					 // rows and curPage stay as they were.
					 if (code == 0 && data != null) { 
							// Example: 20 rows from page 1 plus 20 from page 2 give 40 rows and
							// curPage 2.
							if(loadmore){mDataList.addAll((ArrayList<Map<String, Object>>)data);curPage=page;}
							else {
								// On a reload the list is emptied in place and refilled with page
								// 1.
								mDataList.removeAll(mDataList);
								curPage=1;
								mDataList.addAll((ArrayList<Map<String, Object>>)data);
							}
							 //通过异步刷新界面
							 mHandler.sendEmptyMessage(1);
						} else {
							mHandler.sendEmptyMessage(101);
						}
						Log.i("rora/shops_order_list", code + "/" + desc + "/" + data);
						return false;
					}
				});		
		} else {
			// If the device is offline, loaded rows stay visible and only a toast appears; an
			// empty list gets the network-failure panel.
			if(mDataList.size()==0)
				cotrolFailWidgetMiss(false,false);
			mPullToRefresLayout.onRefreshComplete();
			ToastManager.getInstance(ShopOrderReportActivity.this).showToast("网络连接失败！");
		}
	}
	
	/**
	 * leftReturnOnclick(结束当前的界面）
	 */
	public void leftReturnOnclick(View v) {
		finish();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				 showProgress();
				break;
			// After success: stop the refresh, show either the list or the no-data panel, redraw
			// and hide progress.
			case 1:
				 mPullToRefresLayout.onRefreshComplete();				 
				 if(mDataList.size()==0)
					 cotrolFailWidgetMiss(true, false);
				  else 
					 cotrolFailWidgetMiss(true, true);
					
			  adapter.setList(mDataList);
			  adapter.notifyDataSetChanged();
			  closeProgress(); 
				break;
			// After a failure the panel is chosen the same way as after success, and a failure
			// toast is added.
			case 101:
			    mPullToRefresLayout.onRefreshComplete();
				if(mDataList.size()==0)
					 cotrolFailWidgetMiss(true,false);
				  else 
					 cotrolFailWidgetMiss(true,true) ;
				ToastManager.getInstance(ShopOrderReportActivity.this).showToast("数据获取失败!");
				closeProgress(); 
				break;
			default:
				break;			
			}
		}
	};
	
	/**
	 * A false first flag shows the network-failure text whatever the second flag is; a true first
	 * flag shows the list when there is data and the no-data text when there is none.
	 */
	public void cotrolFailWidgetMiss(boolean ifConnetNet,boolean ifpostData){
		if (ifConnetNet) { 
			if(ifpostData)
			{
				mPullToRefresLayout.setVisibility(View.VISIBLE);
				((LinearLayout) findViewById(R.id.linear_showFail))
				 .setVisibility(View.GONE);
			}       
			 else {
					mPullToRefresLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.iv_reloadData))
					.setImageResource(R.drawable.png_nodatato);
					((TextView) findViewById(R.id.tv_showhintinfo)).setText("没有搜索到数据,点击重试！");
					((LinearLayout) findViewById(R.id.linear_showFail))
					.setVisibility(View.VISIBLE);
			} 
		}else {
			mPullToRefresLayout.setVisibility(View.GONE);		
			((TextView) findViewById(R.id.tv_showhintinfo))
			.setText("网络连接失败,请设置网络!");
			((ImageView) findViewById(R.id.iv_reloadData))
			.setImageResource(R.drawable.png_nodatato);
			((LinearLayout) findViewById(R.id.linear_showFail))
			.setVisibility(View.VISIBLE);
		}
	}
}

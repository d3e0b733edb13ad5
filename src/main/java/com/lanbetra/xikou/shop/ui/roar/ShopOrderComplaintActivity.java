/*
 * Loads the current shop's complaint orders from the server in pages and shows them in a
 * pull-to-refresh list. onCreate and the header refresh fetch page 1 and replace the rows, while
 * the footer refresh fetches curPage+1 and appends them. The server callback fills mFavoraableList
 * and posts message 1 or 101 to mHandler. mHandler hides progress, ends the refresh animation, and
 * picks either the list or the no-data/failure panel through cotrolFailWidgetMiss. The adapter is
 * handed the same list object that the callback changes.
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
import com.lanbetra.xikou.shop.ui.adapter.RoarShopsComplainOrderListAdapter;
import com.lanbetra.xikou.shop.ui.views.PullToRefreshView;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 店家抢单投诉列表
 */
public class ShopOrderComplaintActivity extends BaseActivity{
	
	/**
	 * Passed to the adapter through setList; the server callback changes it, and mHandler then
	 * refreshes the adapter.
	 */
	private ArrayList<Map<String,Object>> mFavoraableList = new ArrayList<Map<String,Object>>();
	private RoarShopsComplainOrderListAdapter adapter;
	private ListView listview;
    private PullToRefreshView mPullToRefresLayout;	//刷新部件
    /**
     * Last page loaded; it only moves on when a load-more reply succeeds, so a failed page is
     * asked for again on the next pull.
     */
    private int curPage=1;
    private int pagesize=20;
    String roraid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_complainorderlist);
		
		listview = (ListView)findViewById(R.id.morecomment_listview);
        mPullToRefresLayout = (PullToRefreshView) findViewById(R.id.morecomment_refresh_layout);
        
        adapter = new RoarShopsComplainOrderListAdapter(this);
        adapter.setList(mFavoraableList);
        
		listview.setAdapter(adapter);
		

		roraid=getIntent().getStringExtra("roraid");
		shops_order_list_userinfo(roraid,1,false);
		
		/*
		 * 下拉刷新
		 */
        mPullToRefresLayout.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
            	Log.d("", "FLAG---ref--=setOnHeaderRefreshListener");
            	shops_order_list_userinfo(roraid,1,false);
            }
        });
        /*
         * 上拉加载更多
         */
        mPullToRefresLayout.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
			@Override
			public void onFooterRefresh(PullToRefreshView view) {
				Log.d("", "FLAG---more--=setOnFooterRefreshListener");
				// Asks for the page after curPage, which moves on when that page arrives.
				shops_order_list_userinfo(roraid,curPage+1,true);
			}
        });
		
	}
	
/**
 * 获取店铺投诉订单列表
 */
private synchronized void shops_order_list_userinfo(String roarid,final int page,final boolean loadmore) {
    if (!NetworkUtil.isOnline(this)) {
        if (mFavoraableList.size() == 0){
            cotrolFailWidgetMiss(false, false);
        }
        mPullToRefresLayout.onRefreshComplete();
    	ToastManager.getInstance(this).showToast("网络连接失败！");
    	return;
    }
    mHandler.sendEmptyMessage(0);
    Map<String,Object> params = new HashMap<String, Object>();
    params.put("storeid", DE.getShoperId()); 	//商家id
    params.put("rora_type", 1);		//	roratype
    params.put("ordercalss", 2);	//订单类型
    params.put("page", page);
    params.put("pagesize",pagesize);
    Log.i("rora/shops_order_list", "/"+DE.getShoperId());
    DE.serverCall("rora/shops_rob_order_list", params, new ServerCallback() {
		@Override
		public boolean serverCallback(String name, Object data, boolean success, int code,
				String desc, Map<String, Object> request_params) {
			Log.i("rora/shops_order_list", code+"/"+desc+"/"+data);
			// Code 0 with null data is handled as an error. An empty page still counts as success:
			// with curPage 2, the footer asks for page 3, and curPage becomes 3 when the reply
			// arrives.
			if (code==0&&data!=null) {
				if(loadmore){
					mFavoraableList.addAll((ArrayList<Map<String,Object>>)data);
					curPage=page;
				}else{
					// removeAll with the list itself empties it; curPage goes back to 1 because a
					// refresh always asks for page 1.
					mFavoraableList.removeAll(mFavoraableList);
					curPage=1;
					mFavoraableList.addAll((ArrayList<Map<String,Object>>)data);
				}
				mHandler.sendEmptyMessage(1);
			}else{
				mHandler.sendEmptyMessage(101);//请求出错
			}
			return false;
		}
	});
}

	/*
	 * 处理通知界面的handler事件
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
                showProgress();
				break;
			case 1:
				closeProgress();
                mPullToRefresLayout.onRefreshComplete();
				if (mFavoraableList.size() == 0) {
					cotrolFailWidgetMiss(true, false);
				}else {
					cotrolFailWidgetMiss(true, true);
				} 
		    	adapter.setList(mFavoraableList);
		    	adapter.notifyDataSetChanged();
				break;

			case 101:
				closeProgress();
				mPullToRefresLayout.onRefreshComplete();
				if (mFavoraableList.size() == 0){
					cotrolFailWidgetMiss(true, false);
				}else{
					cotrolFailWidgetMiss(true, true);
				}
				break;
				
			default:
				break;
			}
		};
	};
	
	public void leftReturnOnclick(View view){
		finish();
	}

	/**
	 * First flag false means offline, so the list is hidden and the network message is shown.
	 * First flag true with second false shows the no-data panel, and both true show the list and
	 * hide the panel.
	 */
	public void cotrolFailWidgetMiss(boolean ifConnetNet,boolean ifpostData){
		if(ifConnetNet){
			if(ifpostData){
				mPullToRefresLayout.setVisibility(View.VISIBLE);
				((LinearLayout)findViewById(R.id.linear_showFail)).setVisibility(View.GONE);
			}else{
				mPullToRefresLayout.setVisibility(View.GONE);
				((ImageView)findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_nodatato);
				((TextView)findViewById(R.id.tv_showhintinfo)).setText("没有搜索到数据,点击重试！");
				((LinearLayout)findViewById(R.id.linear_showFail)).setVisibility(View.VISIBLE);
			}
		}else{
			mPullToRefresLayout.setVisibility(View.GONE);
			((TextView)findViewById(R.id.tv_showhintinfo)).setText("网络连接失败,请设置网络!");
			((ImageView)findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_nodatato);
			((LinearLayout)findViewById(R.id.linear_showFail)).setVisibility(View.VISIBLE);
		}
	}
	
}

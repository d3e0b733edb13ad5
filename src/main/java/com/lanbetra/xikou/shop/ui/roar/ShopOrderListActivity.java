/*
 * Shows the shop's class-1 orders, loaded page by page from the rora/shops_order_list server call
 * into a pull-to-refresh list. onCreate finds the views, starts the first load and sets the
 * listeners: pull-down reloads page 1, pull-up appends the next page, and tapping a row opens that
 * order's accepted-user list. getRoarDiscountlist sends the request, and its reply updates
 * mDataList and curPage. It then posts a message to mHandler, which stops the refresh spinner,
 * redraws the adapter and uses cotrolFailWidgetMiss to choose between the list and the failure
 * panel. A drop-down popup under the title opens related order screens, and a cancel callback from
 * the adapter removes a row.
 */
package com.lanbetra.xikou.shop.ui.roar;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanbetra.xikou.application.SharedPreferencesConfig;
import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.shop.ui.BaseActivity;
import com.lanbetra.xikou.shop.ui.adapter.RoarShopsOrderListAdapter;
import com.lanbetra.xikou.shop.ui.adapter.RoarShopsOrderListAdapter.CancelOrder;
import com.lanbetra.xikou.shop.ui.login.LoginActivity;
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
订单列表
 */
public class ShopOrderListActivity extends BaseActivity {
	private   TextView 	             tv_showRobOrder;                       //跳转到抢单订单
	/**
	 * Public static, so the value outlives this screen: set to 1 before a row opens the
	 * accepted-user list and to 2 before the rob-order list opens.
	 */
	public    static int             	order_type=1;
	private    ListView 			       listview;
	private    ImageView			       iv_zhiyin;                             //订单指引提示图
	private    LinearLayout 		     linear_showFail;                       //出现错误信息                  
	private    PullToRefreshView 		 mPullToRefresLayout;
    private    View 			           view;
	private    RoarShopsOrderListAdapter		 adapter;//适配器
	/**
	 * One map per order row; the adapter is given this list, and the server reply replaces or
	 * extends it before the adapter is told to redraw.
	 */
	private    ArrayList<Map<String, Object>> mDataList = new ArrayList<Map<String, Object>>();
	/**
	 * Last page merged into mDataList; reset to 1 on a full reload and set to the requested page
	 * only after a successful load-more reply, so a failed pull-up asks for the same page again.
	 */
	private    int                            curPage = 1;
	private    int                            pagesize=20;
	/**
	 * Drop-down menu shown under the title; built once in onCreate from the item_main_menuclass
	 * layout.
	 */
	private    PopupWindow                    popto;
	private    TextView                       tv_showtitle,tv_account;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_shopsorderlist);
		tv_showRobOrder=(TextView) findViewById(R.id.tv_showRobOrder);
		listview = (ListView) findViewById(R.id.morecomment_listview);
		tv_account=(TextView) findViewById(R.id.tv_account);
		tv_showtitle=(TextView) findViewById(R.id.tv_showtitle);
		iv_zhiyin=(ImageView) findViewById(R.id.iv_zhiyin);
        String shop_zhiyin=SharedPreferencesConfig.getConfig(ShopOrderListActivity.this, "order_zhiyin");
        // The guide image stays hidden once it has been tapped, because its click handler stores
        // "true" under order_zhiyin.
        if (shop_zhiyin.equals("true")) {
         iv_zhiyin.setVisibility(View.INVISIBLE);
        }
        iv_zhiyin.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View arg0) {
		 iv_zhiyin.setVisibility(View.INVISIBLE);	
         SharedPreferencesConfig.saveConfig(ShopOrderListActivity.this, "order_zhiyin", "true");
		}
    });
		mPullToRefresLayout = (PullToRefreshView) findViewById(R.id.morecomment_refresh_layout);
    	linear_showFail = (LinearLayout) findViewById(R.id.linear_showFail);
		adapter = new RoarShopsOrderListAdapter(this);
		adapter.setList(mDataList);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new OnItemClickListener() {//点击大订单进入接单用户列表
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                // Any exception here, such as a row with no roraid entry, is caught and dropped,
                // so the tap does nothing.
                try {
                	order_type=1;
                	String roraid=mDataList.get(position).get("roraid").toString();
                	Intent mintent=new Intent(ShopOrderListActivity.this,AcceptUserOrderListActivity.class);
                	mintent.putExtra("roraid", roraid);
                	startActivity(mintent);
				} catch (Exception e) {
				}
			}
		});
		getRoarDiscountlist(curPage, false);//获取数据
	    mPullToRefresLayout.setOnHeaderRefreshListener(new OnHeaderRefreshListener() {//下拉刷新执行的代码
				@Override
				public void onHeaderRefresh(PullToRefreshView view) {
					Log.d("", "FLAG---ref--=setOnHeaderRefreshListener");// 下拉刷新
					// A pull-down always goes back to page 1 and replaces all rows, which also
					// resets curPage.
					getRoarDiscountlist(1,false);
				}
			});
			 
    mPullToRefresLayout.setOnFooterRefreshListener(new OnFooterRefreshListener() {//上拉加载更多
					@Override
					public void onFooterRefresh(PullToRefreshView view) {
						Log.d("", "FLAG---more--=setOnFooterRefreshListener");// 上拉加载更多
						// The rows of the page after curPage are appended, and curPage moves on
						// when they arrive. After the first load curPage is 1, so a pull-up asks
						// for page 2 with up to pagesize (20) rows.
						getRoarDiscountlist(curPage + 1, true);
					}
				});
    tv_showRobOrder.setOnClickListener(new OnClickListener() {
	@Override
	public void onClick(View arg0) {
		order_type = 2;
		Intent mintent = new Intent(ShopOrderListActivity.this,
				RobUserOrderListActivity.class);
		startActivity(mintent);
	}
   });
    tv_account.setOnClickListener(new OnClickListener() {
	@Override
	public void onClick(View arg0) {
	    Intent mintent = new Intent(ShopOrderListActivity.this,
				ShoperAccountActivity.class);
		startActivity(mintent);
		
	}
   });
    
  // Inflated without a parent, and the menu's click handlers are set before it becomes the popup's
  // content.
  view = LayoutInflater.from(ShopOrderListActivity.this).inflate(R.layout.item_main_menuclass, null);
  mainSubMenuOnclick(view);
  popto = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
  //点击区域外关闭popupwindow
  popto.setBackgroundDrawable(new ColorDrawable(0x00000000));
  popto.setOutsideTouchable(true);
  popto.setFocusable(true);
  // Any touch on the menu closes the popup; returning false lets the touch still reach the menu
  // item, so its click handler runs.
  popto.getContentView().setOnTouchListener(new View.OnTouchListener() {  
      @Override  
      public boolean onTouch(View arg0, MotionEvent arg1)   {          
          if(popto.isShowing())     
        	  popto.dismiss();
          return false;
      }
  });
  tv_showtitle.setOnClickListener(new OnClickListener() {
	@Override
	public void onClick(View view) {
		if (!popto.isShowing()) {
			// Shown 15 pixels below the title; a tap while it is already open does nothing.
			popto.showAsDropDown(tv_showtitle, 0, 15);
		}
	}
});
  adapter.setOnCancelOrderListener(new CancelOrder() {
  @Override
	public void cancelSuccess(int positon) {
        // The adapter passes the position of the cancelled row, which is removed from the list
        // before the redraw; no new server request is made here.
        mDataList.remove(positon);
        adapter.setList(mDataList);
		adapter.notifyDataSetChanged();
		ToastManager.getInstance(ShopOrderListActivity.this).showToast("取消订单成功");
	}
 });

 }
	
	
	/**
	 * Each of the three menu entries closes the popup if it is open, then opens its screen; this
	 * activity stays on the back stack.
	 */
	void mainSubMenuOnclick(View view){
		TextView text_MyOrder=(TextView) view.findViewById(R.id.text_MyOrder);
		text_MyOrder.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				  if(popto.isShowing())
					    popto.dismiss();
                      startActivity(new Intent(ShopOrderListActivity.this,RobUserOrderListActivity.class));
			}
		});
		TextView text_report=(TextView) view.findViewById(R.id.text_report);
		text_report.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				  if(popto.isShowing())
					    popto.dismiss();
                      startActivity(new Intent(ShopOrderListActivity.this,ShopOrderReportActivity.class));
			}
		});
		
		TextView text_complaint=(TextView) view.findViewById(R.id.text_complaint);
		text_complaint.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				 if(popto.isShowing())
					    popto.dismiss();
	            startActivity(new Intent(ShopOrderListActivity.this,ShopOrderComplaintActivity.class));
			}
		});
		
	}
	
	
	 private 	 synchronized void  getRoarDiscountlist(final int page,final boolean loadmore) {		 
		if (NetworkUtil.isOnline(ShopOrderListActivity.this)) {
			// Message 0 shows the progress indicator; the 1 or 101 message sent later closes it
			// again.
			mHandler.sendEmptyMessage(0);
			Map<String, Object> params = new HashMap<String, Object>();
			// With no shop id no request is sent: the login screen opens, and message 101 ends the
			// refresh and shows the failure toast.
			if (TextUtils.isEmpty(DE.getShoperId())) {
				Intent intent = new Intent(ShopOrderListActivity.this,LoginActivity.class);
				startActivity(intent);
				mHandler.sendEmptyMessage(101);
			} else {
			    params.put("storeid", DE.getShoperId());
				 // orderclass 1 selects the orders for this screen; ShopOrderReportActivity calls
				 // the same endpoint with 2.
				 params.put("orderclass", 1);//对抢单用户订单而言
				 params.put("page", page);
				 params.put("pagesize", pagesize);
				DE.serverCall("rora/shops_order_list", params, new ServerCallback() {
						@Override
						public boolean serverCallback(String name, Object data, boolean success, int code, String desc, Map<String, Object> request_params) {
						 // Only code 0 with non-null data counts as success, and data is cast to a
						 // list of row maps.
						 if (code == 0 && data != null) { 
								// On load-more the new rows go after the old ones and curPage
								// takes the requested page. Example: 20 rows from page 1 and a
								// pull-up that returns 5 rows give 25 rows and curPage 2.
								if(loadmore){mDataList.addAll((ArrayList<Map<String, Object>>)data);curPage=page;}
								else {
									curPage=1;
									// The list is emptied in place and refilled, so mDataList
									// stays the same object.
									mDataList.removeAll(mDataList);
									mDataList.addAll((ArrayList<Map<String, Object>>)data);
								}
                                // After each successful reply every row is marked ifExitOrder
                                // "false", including older rows on a load-more.
                                for (Map<String, Object> mshow_map : mDataList) {
                                	  mshow_map.put("ifExitOrder", "false");//初始标记为没有订单对象
								}
								 //通过异步刷新界面
								 mHandler.sendEmptyMessage(1);
							} else {
								// A non-zero code or null data leaves mDataList and curPage
								// unchanged.
								mHandler.sendEmptyMessage(101);
							}
							Log.i("rora/shops_order_list", code + "/" + desc + "/" + data);
							return false;
						}
					});
			}
		} else {
			// If the device is offline and rows are already shown, they stay and only the toast
			// appears; if there are none, the network-failure panel replaces the list.
			if(mDataList.size()==0)
				cotrolFailWidgetMiss(false,false);
			mPullToRefresLayout.onRefreshComplete();
			ToastManager.getInstance(ShopOrderListActivity.this).showToast("网络连接失败！");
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
			// 0 shows progress; 1 follows a successful reply; 101 follows a failed reply or a
			// missing shop id.
			switch (msg.what) {
			case 0:
				 showProgress();
				break;
			case 1:
				 mPullToRefresLayout.onRefreshComplete();				 
				 // An empty result after a successful reply shows the no-data panel instead of the
				 // list.
				 if(mDataList.size()==0)
					 cotrolFailWidgetMiss(true, false);
				  else 
					 cotrolFailWidgetMiss(true, true);
					
			  adapter.setList(mDataList);
			  adapter.notifyDataSetChanged();
			  closeProgress(); 
				break;
			case 101:
			    mPullToRefresLayout.onRefreshComplete();
				// A failure keeps any rows already loaded on screen; only an empty list switches
				// to the no-data panel.
				if(mDataList.size()==0)
					 cotrolFailWidgetMiss(true,false);
				  else 
					 cotrolFailWidgetMiss(true,true) ;
				ToastManager.getInstance(ShopOrderListActivity.this).showToast("数据获取失败!");
				closeProgress(); 
				break;
			default:
				break;			
			}
		}
	};
	
	/**
	 * If ifConnetNet is false, the network-failure text is always shown and ifpostData is ignored.
	 * If it is true, data shows the list and no data shows the no-data text. The panel's views are
	 * looked up by id on every call.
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

/*
 * Loads one order from "dish/orderdetail" and shows its table, time, total and dish rows. Each row
 * can return one unit of a dish through "dish/returnone". Two handlers apply the results on the UI
 * thread: the outer one fills the header and list, and the adapter's own one lowers a row's
 * quantity or removes the row, then subtracts the unit price from the shown total. Both classes
 * share mCouponList, order_detail, totle_money and order_id, so the list and total shown always
 * come from these fields.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.shop.ui.BaseActivity;
import com.lanbetra.xikou.shop.ui.adapter.Adapter;
import com.lanbetra.xikou.shop.ui.login.LoginActivity;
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

public class OrderDetail extends BaseActivity {

	private TextView tv_desk_name,tv_ordertime,tv_totalPrice;
	/**
	 * The same list object is given to the adapter; the load appends rows to it and returns remove
	 * rows from it.
	 */
	private ArrayList<Map<String, Object>> mCouponList = new ArrayList();
	private Map<String, Object> order_detail =  new HashMap();
	/** 适配器. */
    private OrderManagerAdapter adapter;
    
	 private ListView listView;
	 String order_id = "";
	 /**
	  * Starts at 0, is set from the order's amount when loading succeeds, and then drops by one
	  * unit price per returned dish.
	  */
	 Float totle_money=0f;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_orderdetail);
        // order_id comes from the "order_id" extra and is reused by every later returnone request.
        if(getIntent()!=null){
        	order_id = getIntent().getStringExtra("order_id");
        }else{
        	finish();
        }
        
        tv_desk_name = (TextView) findViewById(R.id.tv_desk_name);
        tv_ordertime = (TextView) findViewById(R.id.tv_ordertime);
        tv_totalPrice = (TextView) findViewById(R.id.tv_totalPrice);
        listView = (ListView) findViewById(R.id.morecomment_listview);
        adapter = new OrderManagerAdapter(this);
        adapter.setList(mCouponList);
        listView.setAdapter(adapter);
        if (NetworkUtil.isOnline(OrderDetail.this)) {
        	getCommentList(order_id,false);
		}else {
			ToastManager.getInstance(this).showToast("网络连接异常！");
		}
        
    }
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@SuppressLint("SimpleDateFormat")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showProgress();
				break;
			case 1:
				closeProgress();
				// Float.parseFloat throws on a non-numeric amount, so the header then stays
				// unfilled.
				totle_money = Float.parseFloat(StringUtil.Object2String(order_detail.get("amount")));
				
				tv_totalPrice.setText("￥"+totle_money);
				tv_desk_name.setText("位置："+order_detail.get("desk_name"));
				// time_take_order is read as seconds; appending "000" turns it into milliseconds,
				// so "12" becomes 12000 ms for Date.
				tv_ordertime.setText("点菜时间："+new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(Long.parseLong(StringUtil.Object2String(order_detail.get("time_take_order"))+"000"))));
				
				adapter.setList(mCouponList);
				adapter.notifyDataSetChanged();
				break;
			case 1002:
				closeProgress();
				if (msg.obj != null) {
					ToastManager.getInstance(OrderDetail.this).showToast(msg.obj.toString());
				}
				break;
			default:
				break;
			}
		}

	};
	
	
	/**
	 * Message 0 shows progress; code 0 appends the rows and posts 1; any other code, or null or
	 * empty data, posts 1002 with the server text.
	 */
	private synchronized void getCommentList(final String order_id,boolean loadMore) {
		if (NetworkUtil.isOnline(OrderDetail.this)) {
			 try {
				 mHandler.sendEmptyMessage(0);
				 Map<String, Object> params = new HashMap();
				 params.put("store_id", DE.getShoperId());
				 params.put("order_id", order_id);
				 params.put("de_time", new Date().getTime()+"");
				 // de_time carries the current millisecond time with each request.
				 DE.serverCall("dish/orderdetail", params, new ServerCallback() {
						@Override
						public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
								Map<String, Object> request_params) {
							Log.i("coupon/couponlist",data+"");
							if (data==null||data.toString().equals("")) {
								mHandler.sendMessage(Message.obtain(mHandler,1002,desc));
							}else{
								Map<String, Object> all_data = (Map<String, Object>) data;
								// order_detail is replaced before the code is checked, so case 1
								// reads the header fields of this reply.
								order_detail = (Map<String, Object>) all_data.get("order");
							if(code==0){
										// Rows are appended, not replaced, so loading twice would
										// list each dish twice.
										mCouponList.addAll((List)all_data.get("detail"));	
		 					            
		 							    mHandler.sendEmptyMessage(1);
										
									}else{

										Message msg = Message.obtain(mHandler,1002,
												desc);
										mHandler.sendMessage(msg);
									
									}	
								}
							return false;
						}
	     		});
		        } 
		            catch (Exception e) {

		        }
	      } else {
	    	  ToastManager.getInstance(this).showToast("网络连接失败！");
	      }
	}
	@Override
	 protected void onPause() {
		 Log.d("", "FLAG onPause");
		 super.onPause();
		 // Hides any progress view still showing when the screen leaves the foreground.
		 closeProgress();
	 }
	
	class OrderManagerAdapter extends Adapter<Map<String, Object>> {
		String imageThumbUrl;
		
	   private ImageLoader mImageLoader;
	   /**
	     * Return the ImageLoader used by this adapter.
	     */
	    public ImageLoader getImageLoader() {
	        return mImageLoader;
	    }
		
		public OrderManagerAdapter(Context context) {
			super(context);
			mImageLoader = new ImageLoader(context);
			
		}

		@SuppressLint({ "ViewHolder", "SimpleDateFormat" })
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows must be HashMaps, because the cast fails for any other Map.
			final HashMap<String, Object> map = (HashMap)mList.get(position);
			// A new row view is inflated for every call, ignoring convertView.
			View view= LayoutInflater.from(mContext).inflate(R.layout.item_listview_orderdetail,null);
			    
				TextView tv_price = (TextView)view.findViewById(R.id.tv_price);
				TextView tv_name = (TextView)view.findViewById(R.id.tv_name);
				TextView tv_quantity = (TextView)view.findViewById(R.id.tv_quantity);
				ImageView bt_subtraction = (ImageView)view.findViewById(R.id.bt_subtraction);
				String countst = StringUtil.Object2String(map.get("quantity"));
	 			// A non-numeric quantity throws here, outside the try below.
	 			final int count = Integer.parseInt(countst);
				 try {
					tv_name.setText(StringUtil.Object2String(map.get("name")));
	 				tv_price.setText(StringUtil.Object2String(map.get("price"))+"￥");
					tv_quantity.setText("× "+count);
				} catch (Exception e) {
				}
				// One unit left shows the delete icon and anything more shows the minus icon; for
				// example, quantity 3 shows minus and quantity 1 shows delete.
				if(count<=1){
					bt_subtraction.setImageResource(R.drawable.del_bt);
				}else{
					bt_subtraction.setImageResource(R.drawable.subtraction_bt);
				}
				// Quantity 0 still shows the delete icon, but the button is disabled.
				if (count>0) {
					bt_subtraction.setEnabled(true);
					
				}else{
					 bt_subtraction.setEnabled(false);
				}
	 			bt_subtraction.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (NetworkUtil.isOnline(mContext)) {
							    // A logged-out user is sent to the login screen instead of getting
							    // the confirmation dialog.
							    if (!DE.isLogin()) {
									Intent intent = new Intent(mContext, LoginActivity.class);
									mContext.startActivity(intent);
								}else{
									// The dialog cannot be dismissed by back or an outside tap, so
									// only the two buttons close it.
									new AlertDialog.Builder(mContext)
									.setTitle("菜品删除").setMessage("是否减少此菜品？").setPositiveButton("确定",new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface arg0, int arg1) {
											// The row itself goes with the request, so the reply finds
											// it even after other rows were removed.
											returnone(StringUtil.Object2String(map.get("dish_id")),map);
	
										}
									}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface arg0, int arg1) {
											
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
		 * Unlike the activity's handler, this one belongs to the adapter: what 1 applies a
		 * successful return, and what 2 shows the failure text.
		 */
		private Handler mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					HashMap<String, Object> map =  (HashMap<String, Object>) msg.obj;
					int count = Integer.parseInt(StringUtil.Object2String(map.get("quantity")));
					// Quantity "3" becomes "2"; quantity "1" removes the row, and remove drops the
					// first list element equal to the map.
					if (count>1) {
						map.put("quantity", (count-1)+"");
					}else {
						mCouponList.remove(map);
					}
					// The unit price is subtracted once per return; for example, a total of 58.5
					// with price "12" becomes 46.5.
					totle_money = totle_money-(Float.parseFloat(StringUtil.Object2String(map.get("price"))));
					
					tv_totalPrice.setText("￥"+totle_money);
					adapter.setList(mCouponList);
		 			adapter.notifyDataSetChanged();

					
					break;
				case 2:
					try {
						if (msg.obj != null) {
							// desc is toasted when present; a null desc falls back to the generic
							// failure text.
							ToastManager.getInstance(mContext).showToast(msg.obj.toString()+"");
						} else {
							ToastManager.getInstance(mContext).showToast("请求失败!");
						}
					} catch (Exception ie) {
						ToastManager.getInstance(mContext).showToast("请求失败!");
					}
					break;

				default:
					break;
				}
			}
			
		};
		
		@SuppressLint("HandlerLeak")
		private void returnone(String dish_id,final HashMap<String, Object> row){
			// what 0 matches no case in this adapter's handler, so no progress view is shown here.
			mHandler.sendEmptyMessage(0);
			 Map<String, Object> params = new HashMap();
			 params.put("store_id", DE.getShoperId());
			 params.put("dish_id", dish_id);
			 params.put("order_id", order_id);
			 DE.serverCall("dish/returnone", params, new ServerCallback() {
					@Override
					public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
							Map<String, Object> request_params) {
						Log.i("ProductDetailPages", success+"   "+code+"   "+data);
						Message msg = new Message();
						// Both success and a zero code are needed; any other result goes to what 2
						// with the server's desc.
						if(success && code==0){
			 				msg.what = 1;
			 				msg.obj=row;
			 				mHandler.sendMessage(msg);
			 			}else{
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

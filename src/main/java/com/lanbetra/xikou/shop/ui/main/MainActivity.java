/*
 * Shows the shop's main menu and sends each tile tap either to another screen or to a coupon-key
 * dialog. A typed key goes to the "company/checkcouponkey" server call. The reply comes back
 * through card_Handler, which hides the progress view and then either swaps the entry dialog for a
 * confirmation dialog or toasts the server's message. Both dialogs are built on first use and
 * reused after that, so the key field keeps its earlier text between openings.
 */
package com.lanbetra.xikou.shop.ui.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.shop.ui.BaseActivity;
import com.lanbetra.xikou.shop.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.shop.ui.order.OrderManager;
import com.lanbetra.xikou.shop.ui.orderlist.OrderListActivity;
import com.lanbetra.xikou.shop.ui.pay.UserPayActivity;
import com.lanbetra.xikou.shop.ui.roar.RoarMainActivity;
import com.lanbetra.xikou.shop.ui.setting.SettingActivity;
import com.lanbetra.xikou.shop.ui.views.CustomDialog;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends BaseActivity {
	/**
	 * Only "1" unlocks the roar screen; the field starts as "0" and is overwritten by the intent
	 * extra, which is null when the extra is absent.
	 */
	private String check_is_roar="0";
	

	
	protected CustomDialog baseDialog;
    protected CustomDialog baseDialog_ok;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		try {
			// A missing extra leaves the value null rather than "0", and "1".equals(null) is
			// false, so the roar tile still shows the not-enabled toast.
			check_is_roar=getIntent().getStringExtra("check_is_roar");
		} catch (Exception e) {
			Log.i("MainActivity_log", e.toString());
		}
		
		findViewById(R.id.common_back_btn).setOnClickListener(listener);
		findViewById(R.id.layout_show_caipin_order).setOnClickListener(listener);
		findViewById(R.id.layout_show_roar_manager).setOnClickListener(listener);
		findViewById(R.id.layout_show_coupon_manager).setOnClickListener(listener);
		findViewById(R.id.layout_show_diancai_manager).setOnClickListener(listener);
		findViewById(R.id.user_coupon_verify).setOnClickListener(listener);
		findViewById(R.id.user_money_pay).setOnClickListener(listener);
	}
	/**
	 * One listener serves every tile and switches on the view id; the coupon-manager and
	 * coupon-verify tiles open the same key dialog.
	 */
	private OnClickAvoidForceListener listener=new OnClickAvoidForceListener() {
		
		@Override
		public void onClickAvoidForce(View v) {
			switch (v.getId()) {
			case R.id.common_back_btn:
				MainActivity.this.finish();
				break;
			case R.id.layout_show_caipin_order:
				MainActivity.this.startActivity(new Intent(MainActivity.this,OrderListActivity.class));
				break;
			case R.id.layout_show_coupon_manager:
				SendCard_dialog();
				break;
			case R.id.layout_show_diancai_manager:
				MainActivity.this.startActivity(new Intent(MainActivity.this,OrderManager.class));
				break;
			case R.id.layout_show_roar_manager:
				if ("1".equals(check_is_roar)) {
					MainActivity.this.startActivity(new Intent(MainActivity.this,RoarMainActivity.class));
				}else{
					ToastManager.getInstance(MainActivity.this).showToast("您暂未开通吼一声功能，请先开通！");
				}
				break;
			case R.id.user_coupon_verify:
				SendCard_dialog();
				break;
			case R.id.user_money_pay:
				MainActivity.this.startActivity(new Intent(MainActivity.this,UserPayActivity.class));
				break;
			default:
				break;
			}
		}
	};


	/**
	 * Builds the success dialog once; later calls only show it again.
	 */
	private void SendCardBingo_dialog(){
    	if (baseDialog_ok==null) {
            baseDialog_ok = new CustomDialog(this);
            //获取屏幕尺寸
            WindowManager windowManager = MainActivity.this.getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog_cardbingo_box,null);
            baseDialog_ok.setDialogView(view);
            // Width is the screen width minus 30 px, so on a 720 px screen the dialog is 690 px
            // wide.
            baseDialog_ok.setDialogPostion(Gravity.CENTER, 0, 0, display.getWidth()-30, display.getHeight());
			baseDialog_ok.setDialgCancelOutSide(true);
			baseDialog_ok.setCancelable(true);
			TextView tvSure = (TextView)view.findViewById(R.id.btn_card_ok);
			tvSure.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {

					baseDialog_ok.dismiss();
	             }
			});

			
        }
		baseDialog_ok.show();    	
    }
    private void SendCard_dialog(){
    	// The entry dialog and its listeners are created on the first call only, so the EditText
    	// captured below stays the same across openings.
    	if (baseDialog==null) {
            baseDialog = new CustomDialog(this);
            //获取屏幕尺寸
            WindowManager windowManager = MainActivity.this.getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog_cardnum_box,null);
            baseDialog.setDialogView(view);
            baseDialog.setDialogPostion(Gravity.CENTER, 0, 0, display.getWidth()-30, display.getHeight());
			baseDialog.setDialgCancelOutSide(true);
			baseDialog.setCancelable(true);
			final EditText cardnum = (EditText)view.findViewById(R.id.card_num);
			TextView tvSure = (TextView)view.findViewById(R.id.btn_card_up);
			TextView tvExit = (TextView)view.findViewById(R.id.btn_exit);
			tvExit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {

					baseDialog.dismiss();
	             }
			});
			tvSure.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String num = cardnum.getText().toString();
					// An empty key only toasts and leaves the dialog open; any non-empty text is
					// sent and the dialog closes right away, before the reply arrives.
					if (num==null || num.equals("")) {
						ToastManager.getInstance(MainActivity.this).showToast("请输入优惠卷编号", Toast.LENGTH_SHORT);
					}else{
						card_sendup(num);
						baseDialog.dismiss();
					}
			
	             }
			});

			
        }
		baseDialog.show();    	
    }
    
    /**
     * Posts 0 before the call so the progress view appears, then maps the reply to what 2
     * (success, with desc) or 3 (failure, with desc); what 1 is posted only if serverCall itself
     * throws.
     */
    private void card_sendup(String card_num){
    	Map<String, Object> params = new HashMap();
		params.put("couponKey", card_num);
		params.put("store_id", DE.getShoperId());
    	try{
    		card_Handler.sendEmptyMessage(0);
			DE.serverCall("company/checkcouponkey", params, new ServerCallback() {
				@Override
				public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
						Map<String, Object> request_params) {
					Log.d("params", request_params.toString());
					if(success){
						Message msg = Message.obtain();
						msg.obj = ""+desc;
						msg.what = 2;
						card_Handler.sendMessage(msg);
						
					}else{
						// 获取失败
						Message msg = Message.obtain();
						msg.obj = desc;
						msg.what = 3;
						card_Handler.sendMessage(msg);
					}
					return false;
				}
			});
    	} catch (Exception ie) {
    		card_Handler.sendEmptyMessage(1);
			ie.printStackTrace();
		}
    	
    }
    /**
     * Created on the activity's main thread, so the handler runs the dialog and toast work there
     * whatever thread the server callback uses.
     */
    @SuppressLint("HandlerLeak")
    private Handler  card_Handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case 0:

				showProgress("正在提交...");

				break;
			case 1:
				closeProgress();
				break;
			case 2:
				closeProgress();
				// The entry dialog is dismissed again here before the confirmation dialog is
				// shown.
				baseDialog.dismiss();
				SendCardBingo_dialog();
				break;
			case 3:
				// 获取失败
				closeProgress();
				// A null desc is cast to a null String here and passed as is to the toast.
				ToastManager.getInstance(MainActivity.this).showToast((String)msg.obj,Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		}
    	
    };

    /*
     * 设置
     * 
     * @param view
     */
    public void shoperSet(View view) {
        // Takes a View so it can act directly as a click handler; it opens the settings screen.
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
    }
}

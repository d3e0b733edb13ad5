/*
 * Shows a shop's account balance and a paged list of purchase records, and lets the shop file a
 * complaint against one record. onCreate wires the list adapter and the pull-to-refresh listeners,
 * then requests the balance through shop_info. List pages come from shop_purchese: header pulls
 * call it with page 1 and footer pulls call it with the current pagenum. Server callbacks store
 * results in map, pagesum or mPurcheseList and post a message code to mHandler, which does the
 * screen work. A complaint goes from a row's button through message 3 to a dialog, then to
 * complain_user, and a success reloads the list from page 1.
 */
package com.lanbetra.xikou.shop.ui.roar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.shop.ui.BaseActivity;
import com.lanbetra.xikou.shop.ui.views.PullToRefreshView;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 商家财务界面
 *
 */
public class ShoperAccountActivity extends BaseActivity {

    private TextView tv_account_money;
    /**
     * Latest shop_info response; message 1 reads its "integral" entry. Each successful balance
     * call replaces the whole map.
     */
    private Map<String,Object> map=new HashMap<>();
    /**
     * Rows backing the adapter, each a map read by its keys purchese_type, pay_title, money, time
     * and purchese_id. Each page grows it; header pulls and recorded complaints empty it.
     */
    private ArrayList<Map<String, Object>> mPurcheseList=new ArrayList<>();
    PurcheseAdapter adapter;
    /**
     * The activity itself, set in onCreate, used to inflate rows and show toasts.
     */
    Context con;
    ListView listview;

    private PullToRefreshView mPullToRefresLayout;
    /**
     * Next page to request: starts at 1, is reset to 1 on a header pull or after a complaint, and
     * is advanced by message 2.
     */
    private int pagenum = 1;
    /**
     * Set from the response's "total"; footer pulls only request while pagenum <= pagesum. For
     * example, with total 3, pages 1 to 3 load, and the next footer pull at pagenum 4 shows toast
     * 103 instead.
     */
    private int pagesum = 1;


    /**
     * Every screen update goes through this handler by message code: 0 shows the progress box, 1
     * shows the balance, 2 shows a loaded page, 3 opens the complaint dialog for the row map in
     * obj, 4 reloads the list after a complaint, and 101, 102 and 103 show the failure and
     * no-more-data toasts.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler=new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 0://显示进来提示框
                    showProgress();
                    break;
                case 1://关闭进程框
                    closeProgress();
                    try {
                        // When the server returned null data, map is null here; the resulting
                        // exception is swallowed and the old text stays.
                        tv_account_money.setText("账户余额："+map.get("integral"));
                    }catch (Exception ex){

                    }
                    break;
                case 2:
                    closeProgress();
                    mPullToRefresLayout.onRefreshComplete();
                    adapter.notifyDataSetChanged();
                    // pagenum moves forward only after a page has been shown, so the next footer
                    // pull asks for the page after it.
                    pagenum++;
                    break;
                case 3:
                    // The row map put there by that row's complaint button.
                    docompain((Map<String, Object>) msg.obj);
                    break;
                case 4:
                    // A recorded complaint reloads the list from its first page.
                    closeProgress();
                    // Removing the list from itself empties it; notifying before the reload keeps
                    // old rows from staying on screen.
                    mPurcheseList.removeAll(mPurcheseList);
                    adapter.notifyDataSetChanged();
                    pagenum=1;
                    shop_purchese(pagenum);
                    break;
                case 101:
                    closeProgress();
                    mPullToRefresLayout.onRefreshComplete();
                    ToastManager.getInstance(ShoperAccountActivity.this)
                            .showToast("获取列表失败，请重试！");
                    break;
                case 102:
                    closeProgress();
                    ToastManager.getInstance(ShoperAccountActivity.this)
                            .showToast("获取数据失败，请重试！");
                    break;
                case 103:
                    ToastManager.getInstance(ShoperAccountActivity.this)
                            .showToast("喜扣君没发现更多数据！");
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_shoper_account);

        con=this;
        tv_account_money= (TextView) findViewById(R.id.tv_account_money);
        listview= (ListView) findViewById(R.id.purchese_list);
        // The adapter reads mPurcheseList directly, so rows added later show after
        // notifyDataSetChanged.
        adapter = new PurcheseAdapter();
        listview.setAdapter(adapter);
        mPullToRefresLayout= (PullToRefreshView) findViewById(R.id.more_purchese_list_layout);
        mPullToRefresLayout.setEnablePullTorefresh(true);
        mPullToRefresLayout.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                //下来刷新的时候
                mPurcheseList.removeAll(mPurcheseList);
                // Notifies while the list is empty so stale rows vanish before page 1 arrives.
                adapter.notifyDataSetChanged();
                pagenum=1;
                shop_purchese(pagenum);
            }
        });
        mPullToRefresLayout.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                // Fetches the page that pagenum points at, which message 2 has already advanced
                // past the last shown page.
                if(pagenum<=pagesum){
                    shop_purchese(pagenum);
                }else {
                    // No request is made, so the footer spinner must be stopped here.
                    mPullToRefresLayout.onRefreshComplete();
                    mHandler.sendEmptyMessage(103);
                }
            }
        });
        if(NetworkUtil.isOnline(this)){
            shop_info();
        }else {
            // The (false, false) case shows the no-network panel and hides the list.
            cotrolFailWidgetMiss(false,false);
            ToastManager.getInstance(this)
                    .showToast("获取数据失败！请检查您的网络");
        }
    }

    /**
     * 获取商家账户余额
     */
    private synchronized void shop_info(){
        // When offline only a toast is shown; no progress box is opened.
        if(NetworkUtil.isOnline(this)){
            // Each callback outcome sends 1 or 102, and both close this progress box.
            mHandler.sendEmptyMessage(0);
            Map<String,Object> params=new HashMap<>();
            params.put("storeid",DE.getShoperId());
            DE.serverCall("rora/shop_info", params, new ServerCallback() {
                @Override
                public boolean serverCallback(String name, Object data, boolean success, int code, String desc, Map<String, Object> request_params) {
                    Log.i("rora/shops_order_list", code + "/" + desc + "/" + data);
                    // Code 0 is success; data that is not a map fails the cast and also leads to
                    // 102.
                    if (code == 0) {
                        try {
                            map= (Map<String, Object>) data;
                            mHandler.sendEmptyMessage(1);
                        }catch (Exception e){
                            mHandler.sendEmptyMessage(102);
                        }
                    }else {
                        mHandler.sendEmptyMessage(102);
                    }
                    return false;
                }
            });
        }else {
            ToastManager.getInstance(this)
                    .showToast("网络连接失败！");
        }
    }

    /**
     * 获取消费列表
     */
    private synchronized void shop_purchese(int pagenum){
        // The page sent is the argument, which shadows the pagenum field.
        if(NetworkUtil.isOnline(this)){
            mHandler.sendEmptyMessage(0);
            final Map<String,Object> params=new HashMap<>();
            params.put("storeid",DE.getShoperId());
            params.put("page",pagenum);
            DE.serverCall("company/purcheselist", params, new ServerCallback() {
                @Override
                public boolean serverCallback(String name, Object data, boolean success, int code, String desc, Map<String, Object> request_params) {
                    Log.i("rora/shops_order_list", code + "/" + desc + "/" + data);
                    if (code == 0) {
                        try {
                            Map<String,Object>map= (Map<String, Object>) data;
                            // Casting Object to int only works for an Integer; any other number
                            // type throws and ends in message 101.
                            pagesum= (int) map.get("total");
                            // Each page is appended; a header pull empties the list first.
                            mPurcheseList.addAll((ArrayList<Map<String, Object>>) map.get("list"));
                            mHandler.sendEmptyMessage(2);
                        }catch (Exception ex){
                            ex.printStackTrace();
                            mHandler.sendEmptyMessage(101);
                        }
                    }else {
                        mHandler.sendEmptyMessage(101);

                    }
                    return false;
                }
            });
        }else {
            // No message follows this path, so the refresh spinner is stopped directly.
            mPullToRefresLayout.onRefreshComplete();
            ToastManager.getInstance(this)
                    .showToast("网络连接失败！");
        }
    }

    public void leftReturnOnclick(View view) {
        finish();
    }

    //查看明细的Adapter
    class PurcheseAdapter extends BaseAdapter {
        ViewHolder holder = null;
        @Override
        public int getCount() {
            return mPurcheseList.size();
        }

        @Override
        public Object getItem(int position) {
            return mPurcheseList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                // Inflated with no parent; the holder is created once per new view and found again
                // through the tag.
                convertView = LayoutInflater.from(con).inflate(R.layout.item_listview_purchese, null);
                holder = new ViewHolder();
                holder.text_title = (TextView)convertView.findViewById(R.id.item_pur_title);
                holder.text_money = (TextView)convertView.findViewById(R.id.item_pur_money);
                holder.text_time = (TextView)convertView.findViewById(R.id.item_pur_time);
                holder.text_state = (TextView)convertView.findViewById(R.id.item_pur_state);
                holder.item_pur_complain= (TextView) convertView.findViewById(R.id.item_pur_complain);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }
            // Final so the click listener below captures this row's map.
            final Map<String,Object> map=mPurcheseList.get(position);

            System.out.println("map"+map);
            // purchese_type "0" means success and "1" cancelled, and both allow a complaint; any
            // other value counts as already complained and hides the button.
            if (map.get("purchese_type").toString().equals("0")) {
                holder.text_state.setText("交易成功");
                holder.item_pur_complain.setVisibility(View.VISIBLE);
            }else if (map.get("purchese_type").toString().equals("1")){
                holder.text_state.setText("订单取消");
                holder.item_pur_complain.setVisibility(View.VISIBLE);
            }else{
                holder.text_state.setText("已投诉");
                holder.item_pur_complain.setVisibility(View.GONE);
            }
            holder.text_title.setText(map.get("pay_title").toString());
            holder.text_money.setText(map.get("money").toString());
            holder.text_time.setText(map.get("time").toString());
            // The listener is set on every bind so a recycled view always points at its current
            // row.
            holder.item_pur_complain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is opened through message 3 rather than directly from the click.
                    Message msg=new Message();
                    msg.what=3;
                    msg.obj=map;
                    mHandler.sendMessage(msg);
                }
            });

            return convertView;
        }
        class ViewHolder{
            TextView text_title;
            TextView text_money;
            TextView text_time;
            TextView text_state;
            TextView item_pur_complain;
        }
    }
    /**
     * Shows a dialog holding a single EditText; OK passes the typed text and the row to
     * complain_user, and Cancel just closes the dialog.
     */
    private void docompain(final Map<String, Object> map) {
        final EditText et = new EditText(this);
        new AlertDialog.Builder(this).setTitle("投诉原因")
                .setIcon(android.R.drawable.ic_dialog_info).setView(et)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String input = et.getText().toString();
                        complain_user(input,map);
                    }
                }).setNegativeButton("取消", null).show();
    }
    /**
     * 投诉接口*
     */
    private synchronized void complain_user(String et_reason,Map<String, Object> map){
        // Rows with an empty purchese_id are skipped silently, with no toast.
        if(!map.get("purchese_id").toString().equals("")){
            // The trimmed reason needs at least two characters; for example, " a " trims to "a",
            // length 1, and only gets the toast.
            if (et_reason.trim().length()<2) {
                ToastManager.getInstance(con).showToast("请仔细描述下原因！");
            } else{
                if(NetworkUtil.isOnline(this)){
                    // The callback sends 4 or 102, and both close this progress box.
                    mHandler.sendEmptyMessage(0);
                    final Map<String,Object>params=new HashMap<>();
                    params.put("storeid",DE.getShoperId());
                    params.put("roarid", map.get("purchese_id").toString());
                    params.put("type", 2);
                    // The row's pay_title is sent as the user id.
                    params.put("userid", map.get("pay_title").toString());
                    params.put("reporttype", 5);
                    // rora_type follows the static order_type of ShopOrderListActivity: 2 there
                    // sends 1, any other value sends 2.
                    if (ShopOrderListActivity.order_type==2) {
                        params.put("rora_type",1);
                        Log.i("rora/shops_order_list", "1");
                    }else{
                        Log.i("rora/shops_order_list", "2");
                        params.put("rora_type",2);
                    }
                    params.put("reason",et_reason.toString());
                    Log.i("rora/shops_order_list", DE.getShoperId() + "/" + map.get("purchese_id").toString() + "/"
                            + map.get("pay_title").toString() + "/" + et_reason.toString());
                    DE.serverCall("rora/complain_user", params, new ServerCallback() {

                        @Override
                        public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
                                                      Map<String, Object> request_params) {
                            Log.i("rora/shops_order_list", code + "/" + desc + "/" + data);
                            if (code==0) {
                                // Message 4 empties the list and requests page 1 again, so the
                                // complained row shows its new state.
                                mHandler.sendEmptyMessage(4);
                                //刷新列表
                            }else{
                                mHandler.sendEmptyMessage(102);
                            }
                            return false;
                        }
                    });
                }else {
                    ToastManager.getInstance(this)
                            .showToast("网络连接失败！");
                }
            }
        }
    }
    /**
     * Switches between the list and a failure panel. Online with data shows the list and hides the
     * panel; online without data shows the no-data image and retry hint; offline shows the
     * no-network hint, and ifpostData is then ignored.
     */
    public void cotrolFailWidgetMiss(boolean ifConnetNet, boolean ifpostData) {
        if (ifConnetNet) {
            if (ifpostData) {
                mPullToRefresLayout.setVisibility(View.VISIBLE);
                ((LinearLayout) findViewById(R.id.linear_showFail))
                        .setVisibility(View.GONE);
            } else {
                mPullToRefresLayout.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.iv_reloadData))
                        .setImageResource(R.drawable.png_nodata);
                ((TextView) findViewById(R.id.tv_showhintinfo))
                        .setText("没有搜索到数据,点击重试！");
                ((LinearLayout) findViewById(R.id.linear_showFail))
                        .setVisibility(View.VISIBLE);
            }

        } else {
            mPullToRefresLayout.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tv_showhintinfo)).setText("网络连接失败,请设置网络!");
            ((ImageView) findViewById(R.id.iv_reloadData))
                    .setImageResource(R.drawable.png_noconnet);
            ((LinearLayout) findViewById(R.id.linear_showFail))
                    .setVisibility(View.VISIBLE);
        }
    }
}

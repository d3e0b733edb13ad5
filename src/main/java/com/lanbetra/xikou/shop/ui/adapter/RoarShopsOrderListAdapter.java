/*
 * Builds one row per voice request of the shop from the map keys addtime, audiotime, acceptnum,
 * audiofile and roraid. All rows share one MediaPlayer through PlayListener, so starting one
 * recording resets any other. A cancel tap sends the request's id to the server; the reply arrives
 * in a server callback, becomes a Message and is handled on the adapter's Handler, which either
 * passes the row's position to the CancelOrder listener or shows a toast with the server's text.
 */
package com.lanbetra.xikou.shop.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Row adapter for the shop's own voice requests: time, audio length and play, how many users took
 * it, and a cancel that asks the server to cancel the request.
 */
public class RoarShopsOrderListAdapter extends Adapter<Map<String, Object>> {

    private MediaPlayer mediaPlayer = null;
    private CancelOrder cancelOrder;

    /** Message 1 carries the cancelled row's position; 101 a failed cancel with its text. */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (cancelOrder != null) {
                    // Nothing here removes the row; with no listener set, a successful cancel
                    // leaves the list as it was.
                    cancelOrder.cancelSuccess(msg.arg1);
                }
            } else {
                ToastManager.getInstance(mContext).showToast("取消订单失败:" + msg.obj);
            }
        }
    };

    public RoarShopsOrderListAdapter(Context context) {
        super(context);
    }

    public void setOnCancelOrderListener(CancelOrder cancelOrder) {
        this.cancelOrder = cancelOrder;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Created with the first row so every row's play button drives the same player.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        final Map<String, Object> map = this.mList.get(position);
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_listview_shoporder, null);
        ((TextView) view.findViewById(R.id.tv_addtime)).setText("发布时间：" + StringUtil.Object2String(map.get("addtime")));
        ((TextView) view.findViewById(R.id.tv_mediatime)).setText(StringUtil.Object2String(map.get("audiotime")) + "'");
        ((TextView) view.findViewById(R.id.tv_acceptUserNum)).setText("接单用户：" + StringUtil.Object2String(map.get("acceptnum")));
        ((Button) view.findViewById(R.id.bt_openMedia)).setOnClickListener(new RoarShopsReportOrderListAdapter.PlayListener(
                mContext, mediaPlayer, StringUtil.Object2String(map.get("audiofile"))));
        view.findViewById(R.id.tv_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the one captured when this row was built, so it refers to the list
                // as it stood then.
                cancelOrder(StringUtil.Object2String(map.get("roraid")), position);
            }
        });
        return view;
    }

    private void cancelOrder(String roraid, final int position) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("storeid", DE.getShoperId());
        params.put("roarid", roraid);
        DE.serverCall("rora/cancel_audio_order_shop", params, new ServerCallback() {
            @Override
            public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
                                          Map<String, Object> request_params) {
                // Code 0 becomes what 1 and anything else 101; arg1 carries the position and obj
                // the server's desc, e.g. code 5 with desc x gives what 101 and a failure toast
                // ending in x.
                Message msg = Message.obtain(mHandler, code == 0 ? 1 : 101, position, 0, desc);
                mHandler.sendMessage(msg);
                return false;
            }
        });
    }

    public interface CancelOrder {
        void cancelSuccess(int positon);
    }
}

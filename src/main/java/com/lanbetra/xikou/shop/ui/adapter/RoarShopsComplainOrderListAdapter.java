/*
 * Builds one row per complained-about order, showing its voice clip length and order time, with a
 * play button for the clip. All rows share one MediaPlayer that is created on first use, and the
 * button resets and reuses it. getCoupon sends a coupon request and reports the outcome through
 * mHandler, which turns codes into toasts. toRoundBitmap crops a bitmap to a rounded square.
 */
package com.lanbetra.xikou.shop.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.lanbetra.xikou.utils.imagecache.ImageDownLoader;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;


public class RoarShopsComplainOrderListAdapter extends Adapter<Map<String, Object>> {

    /**
     * getView overwrites this with each row's audio path, so it holds the last row's value.
     */
    String imageThumbUrl;
    /**
     * One player is shared by every row and created on the first getView call.
     */
    private MediaPlayer mediaPlayer = null;

    private ImageDownLoader mImageDownLoader;
    private ImageLoader mImageLoader;

    /**
     * Bound to the constructing thread's looper. Code 1 shows the success toast and code 2 the
     * failure text. Any other code, including 0, does nothing.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:

                    ToastManager.getInstance(mContext).showToast("领取成功,已向你手机发送信息，请稍后..");

                    break;
                case 2:
                    try {
                        // Shows the server message when there is one, and a fixed failure text
                        // when it is null or converting it throws.
                        if (msg.obj != null) {
                            ToastManager.getInstance(mContext).showToast("" + msg.obj.toString());

                        } else {
                            ToastManager.getInstance(mContext).showToast("领取失败");
                        }
                    } catch (Exception e) {
                        ToastManager.getInstance(mContext).showToast("领取失败");
                    }

                    break;
            }
        }
    };

    /**
     * Only the image loader is created here, so mImageDownLoader stays null.
     */
    public RoarShopsComplainOrderListAdapter(Context context) {
        super(context);
        mImageLoader = new ImageLoader(context);
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        // List items must be HashMap instances, or this cast throws.
        final HashMap<String, Object> map = (HashMap<String, Object>) this.mList.get(position);
        View view;
        view = LayoutInflater.from(mContext).inflate(R.layout.item_listview_shoporder_complain, null);
        TextView tv_mediatime = (TextView) view.findViewById(R.id.tv_mediatime);
        Button bt_openMedia = (Button) view.findViewById(R.id.bt_openMedia);
        TextView tv_addtime = (TextView) view.findViewById(R.id.tv_addtime);

        // If setting the clip length throws, the order time is skipped as well.
        try {

            tv_mediatime.setText(StringUtil.Object2String(map.get("audiotime")) + "'");
            // The label is joined before the conversion, so a missing addtime shows as the label
            // followed by the text null.
            tv_addtime.setText(StringUtil.Object2String("订单时间：" + map.get("addtime")));
        } catch (Exception e) {
        }

        imageThumbUrl = StringUtil.Object2String(map.get("audiofile"));
        bt_openMedia.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // A path containing .png is treated as unplayable, and no dialog is shown.
                if (StringUtil.Object2String(map.get("audiofile")).contains(".png")) {
                    ToastManager.getInstance(mContext).showToast("语音文件读取失败！");
                } else {
                    try {
                        new AlertDialog.Builder(mContext).setMessage("正在试听...")
                                .setPositiveButton("关闭语音", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        if (null != mediaPlayer) {
                                            mediaPlayer.reset();
                                        }
                                    }
                                })
                                .setCancelable(false)
                                .show();
                        // The shared player is returned to idle so the new source can be set, even
                        // after an earlier clip or failure.
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(StringUtil.Object2String(map.get("audiofile")));
                        // The source is prepared off the UI thread and plays once ready. On failure
                        // the dialog stays until closed.
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            public void onPrepared(MediaPlayer player) {
                                player.start();
                            }
                        });
                        mediaPlayer.prepareAsync();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        return view;
    }

    /**
     * Asks the server to send the coupon message. Success needs the success flag and code 0;
     * anything else posts code 2 with the server message.
     */
    private void getCoupon(String coupon_id, final int position) {

        // The handler has no case for 0, so this message has no visible effect.
        mHandler.sendEmptyMessage(0);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("coupon_id", coupon_id);
        DE.serverCall("coupon/sendmsg", params, new ServerCallback() {

            @Override
            public boolean serverCallback(String name, Object data,
                                          boolean success, int code, final String desc,
                                          final Map<String, Object> request_params) {
                Log.i("ProductDetailPages", success + "   " + code + "   " + data);
                if (success && code == 0) {
                    mHandler.sendEmptyMessage(1);
                } else {
                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = desc;
                    mHandler.sendMessage(msg);
                }

                return false;
            }
        });

    }

    /**
     * Copies a square region of the bitmap into a new ARGB_8888 square sized to the shorter edge,
     * with corners rounded at a 20-pixel radius.
     */
    public Bitmap toRoundBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float roundPx;
        float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
        // Portrait or square input keeps its top square. For 200x300, the source is
        // (0,0)-(200,200).
        if (width <= height) {
            roundPx = width / 2;
            top = 0;
            bottom = width;
            left = 0;
            right = width;
            height = width;
            dst_left = 0;
            dst_top = 0;
            dst_right = width;
            dst_bottom = width;
        } else {
            roundPx = height / 2;
            // Landscape input is cropped around the center. For 300x200, clip is 50, so the source
            // spans 50 to 250 and the output is 200x200.
            float clip = (width - height) / 2;
            left = clip;
            right = width - clip;
            top = 0;
            bottom = height;
            width = height;
            dst_left = 0;
            dst_top = 0;
            dst_right = height;
            dst_bottom = height;
        }

        Bitmap output = Bitmap
                .createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect src = new Rect((int) left, (int) top, (int) right,
                (int) bottom);
        final Rect dst = new Rect((int) dst_left, (int) dst_top,
                (int) dst_right, (int) dst_bottom);
        final RectF rectF = new RectF(dst);

        paint.setAntiAlias(true);

        // Clears to transparent and draws the rounded mask. SRC_IN then keeps the bitmap only
        // inside the mask, so the mask colour never appears.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, 20, 20, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, dst, paint);

        return output;
    }
}

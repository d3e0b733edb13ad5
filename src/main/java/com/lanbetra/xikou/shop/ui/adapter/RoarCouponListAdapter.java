/*
 * Builds one list row per request record and wires each row's three actions: reporting the
 * request, playing its voice clip and claiming it for the current shop. Every row shares one
 * MediaPlayer, one list of report categories and one progress dialog, all created on first use.
 * Server callbacks never touch views; they post a code to mHandler, which closes the progress
 * dialog and shows a toast. A successful claim also finishes the hosting Activity. toRoundBitmap
 * crops a bitmap to a square with rounded corners and has no link to the row code.
 */
package com.lanbetra.xikou.shop.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.lanbetra.xikou.utils.imagecache.ImageDownLoader;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RoarCouponListAdapter extends Adapter<Map<String, Object>> {

    /**
     * Overwritten by every getView call, so it only holds the avatar address of the row built most
     * recently.
     */
    String imageThumbUrl;
    /**
     * One player serves all rows. Starting a clip on any row resets whatever another row was
     * playing.
     */
    private MediaPlayer mediaPlayer = null;

    /**
     * Report categories shown by the report dialog. The list position plus one becomes the report
     * type sent to the server.
     */
    private ArrayAdapter<String> adapter;

    private ImageDownLoader mImageDownLoader;
    private ImageLoader mImageLoader;

    /**
     * The progress dialog is built once by showProgress and reused. text_msg is its label.
     */
    Dialog myDialog;
    TextView text_msg;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the adapter. Code
     * 0 shows progress, 1 and 2 report a successful claim or report, and 101 and 102 report their
     * failures.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    showProgress();
                    break;
                case 1:
                    closeProgress();
                    ((Activity) mContext).finish();
                    ToastManager.getInstance(mContext).showToast("抢单成功");
                    break;
                case 101:
                    closeProgress();
                    ToastManager.getInstance(mContext).showToast("抢单失败了，再试一次!");
                    break;
                case 2:
                    closeProgress();
                    ToastManager.getInstance(mContext).showToast("举报成功");
                    break;
                case 102:
                    closeProgress();
                    // msg.obj carries the server's desc text, so a null desc shows as the text
                    // null.
                    ToastManager.getInstance(mContext).showToast("举报失败:" + msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    public RoarCouponListAdapter(Context context) {
        super(context);
        mImageDownLoader = new ImageDownLoader(context);

        mImageLoader = new ImageLoader(context);

    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The player and the category list are created together on the first call and never again.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            adapter = new ArrayAdapter<String>(mContext,
                    android.R.layout.select_dialog_singlechoice, new String[]{"骚扰", "色情",
                    "广告", "虚假信息"});
        }

        // List items must really be HashMap instances, or this cast throws ClassCastException.
        final HashMap<String, Object> map = (HashMap<String, Object>) this.mList.get(position);
        View view;
        view = LayoutInflater.from(mContext).inflate(R.layout.item_listview_roarcoupon, null);
        TextView tv_ordertime = (TextView) view.findViewById(R.id.tv_ordertime);
        ImageView iv_shoppng = (ImageView) view.findViewById(R.id.iv_shoppng);
        TextView tv_operate = (TextView) view.findViewById(R.id.tv_operate);
        TextView distance = (TextView) view.findViewById(R.id.distance);
        TextView tv_mediatime = (TextView) view.findViewById(R.id.tv_mediatime);
        Button bt_openMedia = (Button) view.findViewById(R.id.bt_openMedia);
        Button bt_getCoupon = (Button) view.findViewById(R.id.bt_getCoupon);

        // One try covers all three fields, so the first failure skips the rest. For example, a
        // non-numeric distance leaves the order time at its layout default.
        try {
            tv_mediatime.setText(StringUtil.Object2String(map.get("audiotime")) + "'");
            String strDistance = StringUtil.Object2String(map.get("distance"));
            int rr = Integer.parseInt(strDistance);
            // Divides by 1000 with one decimal kept. For 1234: 1234/100.0 = 12.34, which rounds to
            // 12, and 12/10.0 = 1.2, shown as 1.2km.
            double dis = (Math.round(rr / 100.0)) / 10.0;
            distance.setText(dis + "km");
            // Shows only the part after the first space. A value with no space makes index 1
            // throw, and the catch below swallows it.
            tv_ordertime.setText("发布时间：" + StringUtil.Object2String(map.get("addtime")).split(" ")[1]);
        } catch (Exception e) {
        }
        imageThumbUrl = StringUtil.Object2String(map.get("avatar"));
        mImageLoader.DisplayImage(imageThumbUrl, iv_shoppng, false);

        tv_operate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                new AlertDialog.Builder(mContext).setTitle("举报这个需求")
                        .setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Both keys must be present, since toString on a missing value
                                // throws before any request is made.
                                complain_user(map.get("roarid").toString(),
                                        map.get("userid").toString(), which + 1);
                                dialog.dismiss();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).create().show();
            }
        });

        bt_openMedia.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // An audio path containing .png is treated as unplayable, and no dialog is shown.
                if (StringUtil.Object2String(map.get("audiofile")).contains(".png")) {
                    ToastManager.getInstance(mContext).showToast("语音文件读取失败！");
                } else {
                    try {
                        // The dialog is not cancelable, so its button is the only way to dismiss
                        // it, and that button also stops playback or a preparation under way.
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
                        // reset returns the shared player to its idle state. setDataSource needs
                        // that state after an earlier clip or failure.
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(StringUtil.Object2String(map.get("audiofile")));
                        // The source is prepared off the UI thread and plays once ready. If it
                        // fails, the dialog stays up until its button is pressed.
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


        bt_getCoupon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Connectivity is checked only before the confirmation dialog, not again when the
                // user confirms.
                if (NetworkUtil.isOnline(mContext)) {
                    new AlertDialog.Builder(mContext).setTitle("您将选择此用户消费?")
                            .setMessage("马上开始抢优惠")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // The shop id from DE and the row's id field form the claim
                                    // request.
                                    shops_order_list(DE.getShoperId(), StringUtil.Object2String(map.get("id")));
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {

                                }
                            }).setCancelable(false).show();
                } else {
                    ToastManager.getInstance(mContext).showToast("网络连接失败！");
                }

            }
        });

        // The distance text is filled in above, but the view is hidden on every row.
        distance.setVisibility(View.GONE);
        return view;
    }

    /**
     * Asks the server to assign this request to the shop. Code 0 counts as success and posts
     * code 1, which closes the screen; anything else posts 101.
     */
    private void shops_order_list(String storeid,
                                  String roarid) {
        // The progress dialog shown here is closed by the handler on code 1 or 101.
        mHandler.sendEmptyMessage(0);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("storeid", storeid);
        params.put("roarid", roarid);
        Log.i("rora/shops_rob_order", params.toString());
        DE.serverCall("rora/shops_rob_order", params, new ServerCallback() {
            @Override
            public boolean serverCallback(String name, Object data,
                                          boolean success, int code, final String desc,
                                          final Map<String, Object> request_params) {
                Log.i("rora/shops_rob_order", desc+"   "+code+"   "+data);
                if (code == 0) {
                    mHandler.sendEmptyMessage(1);
                } else {
                    Message msg = new Message();
                    msg.what = 101;
                    msg.obj = desc;
                    mHandler.sendMessage(msg);
                }

                return false;
            }
        });
    }

    /**
     * Returns without a toast for an empty roarid, and with a toast when offline. Neither path
     * shows progress. `type` and `rora_type` are fixed at 1, and `reason` is always empty.
     */
    private synchronized void complain_user(String roarid,
                                            String member_id, final int report) {
        if (roarid.equals(""))
            return;
        if (!NetworkUtil.isOnline(this.mContext)) {
            ToastManager.getInstance(mContext).showToast("网络连接失败！");
            return;
        }
        mHandler.sendEmptyMessage(0);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("storeid", DE.getShoperId());
        params.put("roarid", roarid);
        params.put("type", 1);
        params.put("userid", member_id);
        params.put("rora_type", 1);
        params.put("reporttype", report);
        params.put("reason", "");
        Log.i("rora/shops_order_list", DE.getShoperId() + "/" + roarid + "/" + report + "/");
        DE.serverCall("rora/complain_user", params, new ServerCallback() {
            @Override
            public boolean serverCallback(String name, Object data,
                                          boolean success, int code, final String desc,
                                          final Map<String, Object> request_params) {
                Log.i("rora/shops_order_list", code + "/" + desc + "/" + data);
                if (code == 0) {
                    mHandler.sendEmptyMessage(2);
                } else {
                    Message msg = new Message();
                    msg.what = 102;
                    msg.obj = desc;
                    mHandler.sendMessage(msg);
                }
                return false;
            }
        });
    }

    /**
     * Creates the dialog only once. It shows the dialog only if it is not already visible, so
     * repeated code 0 messages do not stack. The back key can cancel it, but an outside touch
     * cannot.
     */
    public void showProgress() {
        if (myDialog == null) {
            myDialog = new Dialog(mContext, R.style.MyDialog1);
            myDialog.setContentView(R.layout.activity_customprogress);
            text_msg = ((TextView) myDialog.findViewById(R.id.id_tv_loadingmsg));
            LinearLayout linear_showDialog = ((LinearLayout) myDialog.findViewById(R.id.linear_showDialog));
            // An alpha of 180 out of 255 leaves the loading panel about 70% opaque.
            linear_showDialog.getBackground().setAlpha(180);
            text_msg.setText("数据正在加载中...");
            myDialog.setCancelable(true);
            myDialog.setCanceledOnTouchOutside(false);
        }
        if (!myDialog.isShowing()) {
            myDialog.show();
        }
    }

    /**
     * Any exception from dismiss is printed and swallowed, so a failed close never interrupts the
     * toast that follows.
     */
    protected void closeProgress() {
        try {
            if ((myDialog != null) && (myDialog.isShowing())) {
                myDialog.dismiss();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies a square region of the bitmap into a new ARGB_8888 square whose side is the shorter
     * edge, then rounds its corners with a 20-pixel radius.
     */
    public Bitmap toRoundBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float roundPx;
        float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
        // Portrait or square input keeps its top square. For 200x300, the source is
        // (0,0)-(200,200) and the output is 200x200.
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
            // Landscape input is cropped around the center. For 300x200, clip is 50, the source is
            // 50 to 250 and the output is 200x200. For 301x200, integer division gives a clip of
            // 50, so a 201-pixel-wide source is scaled into 200 pixels.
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

        // Clears to transparent and draws an opaque rounded mask. SRC_IN then keeps the bitmap's
        // pixels only where the mask is, so the mask colour itself never shows.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, 20, 20, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, dst, paint);

        return output;
    }
}

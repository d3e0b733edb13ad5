/*
 * Builds one row per report order from the map keys audiotime, addtime and audiofile, and plays a
 * row's recording on tap. PlayListener, static and package-visible, is shared with
 * RoarShopsOrderListAdapter; each adapter hands it its own single MediaPlayer, so one recording
 * plays at a time per list.
 */
package com.lanbetra.xikou.shop.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;

import java.util.Map;

/**
 * Row adapter for the shop's report orders: audio length, order time and a play button.
 */
public class RoarShopsReportOrderListAdapter extends Adapter<Map<String, Object>> {

    private MediaPlayer mediaPlayer = null;

    public RoarShopsReportOrderListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // One player per adapter, made lazily with the first row.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        final Map<String, Object> map = this.mList.get(position);
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_listview_shoporder_report, null);
        TextView tv_mediatime = (TextView) view.findViewById(R.id.tv_mediatime);
        Button bt_openMedia = (Button) view.findViewById(R.id.bt_openMedia);
        TextView tv_addtime = (TextView) view.findViewById(R.id.tv_addtime);
        tv_mediatime.setText(StringUtil.Object2String(map.get("audiotime")) + "'");
        tv_addtime.setText("订单时间：" + StringUtil.Object2String(map.get("addtime")));
        bt_openMedia.setOnClickListener(new PlayListener(mContext, mediaPlayer, StringUtil.Object2String(map.get("audiofile"))));
        return view;
    }

    /**
     * Plays a row's recording on the adapter's player, with a dialog that stops it.
     */
    static class PlayListener implements OnClickListener {
        private final Context context;
        private final MediaPlayer mediaPlayer;
        private final String audiofile;

        PlayListener(Context context, MediaPlayer mediaPlayer, String audiofile) {
            this.context = context;
            this.mediaPlayer = mediaPlayer;
            this.audiofile = audiofile;
        }

        @Override
        public void onClick(View v) {
            // A path containing .png is refused with a toast before the player is touched.
            if (audiofile.contains(".png")) {
                ToastManager.getInstance(context).showToast("语音文件读取失败！");
                return;
            }
            try {
                // The dialog can't be cancelled, so its button is the only way to close it, and
                // that button's reset stops playback.
                new AlertDialog.Builder(context).setMessage("正在试听...")
                        .setPositiveButton("关闭语音", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mediaPlayer.reset();
                            }
                        }).setCancelable(false).show();
                // reset puts the player back in the idle state that setDataSource requires, and
                // stops whatever another row was playing.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(audiofile);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer player) {
                        player.start();
                    }
                });
                // Preparation runs asynchronously so the click returns at once and playback starts
                // only in onPrepared; a failure here is just printed, with the dialog already
                // showing.
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

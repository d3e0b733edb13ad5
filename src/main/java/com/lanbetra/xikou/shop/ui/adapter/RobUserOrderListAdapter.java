/*
 * Builds one list row per order map, filling in order time, audio length, gender, nickname and
 * state, loading the avatar, and wiring three click actions: opening the order management screen,
 * confirming and placing a phone call, and streaming the order's audio. getView inflates a fresh
 * row on every call and does not reuse convertView. All rows share one MediaPlayer, so starting a
 * clip in any row replaces the one playing. getCoupon posts its server result to a main-thread
 * Handler that shows toasts, and toRoundBitmap crops a bitmap to a centered square with rounded
 * corners.
 */
package com.lanbetra.xikou.shop.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.shop.ui.roar.OrderManageActivity;
import com.lanbetra.xikou.utils.DateUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.lanbetra.xikou.utils.imagecache.ImageDownLoader;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RobUserOrderListAdapter extends Adapter<Map<String, Object>> {
	private ImageDownLoader mImageDownLoader;
	private ImageLoader mImageLoader;
	/**
	 * Overwritten on every getView call, so it only holds the avatar URL of the most recently
	 * built row.
	 */
	String imageThumbUrl;
	/**
	 * Created lazily on the first getView call and shared by every row's play button.
	 */
	private MediaPlayer mediaPlayer=null;
	public RobUserOrderListAdapter(Context mContext) {
		super(mContext);
		mImageLoader = new ImageLoader(mContext);
	}
	public ImageLoader getImageLoader(){ 
		return mImageLoader;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (mediaPlayer==null) {
			mediaPlayer=new MediaPlayer();
		}
		
		
		// The cast requires list entries to be HashMaps, which are Serializable, so the click
		// handler below can put the whole map into a Bundle.
		final HashMap<String, Object> map = (HashMap<String, Object>) mList.get(position);
		View view = LayoutInflater.from(mContext).inflate(R.layout.item_listview_robuserorder, null);
		ImageView iv_shoppng=(ImageView)view.findViewById(R.id.iv_shoppng);
		
		TextView addtime=(TextView)view.findViewById(R.id.addtime);
		TextView tv_mediatime=(TextView)view.findViewById(R.id.tv_mediatime);
		TextView nickname=(TextView)view.findViewById(R.id.nickname);
		TextView tv_sex=(TextView)view.findViewById(R.id.tv_sex);
		ImageView call=(ImageView)view.findViewById(R.id.call);
		ImageView iv_order_state=(ImageView)view.findViewById(R.id.iv_order_state);
		TextView tv_orderState=(TextView)view.findViewById(R.id.tv_orderState);
		// Starts hidden, while the label and enabled state chosen below are still applied to it.
		tv_orderState.setVisibility(View.GONE);
		Button bt_openMedia=(Button)view.findViewById(R.id.bt_openMedia);
		//data
		try {
			// Any exception while filling these fields is swallowed, so the remaining fields keep
			// their layout defaults.
			addtime.setText("订单时间:"+StringUtil.Object2String(map.get("addtime")));
			tv_mediatime.setText(StringUtil.Object2String(map.get("audiotime"))+"'");
			
			// Any gender value other than "1", including a missing one, shows female.
			if (StringUtil.Object2String(map.get("gender")).equals("1")) {
				 tv_sex.setText("性别：男");
			} else {
				tv_sex.setText("性别：女");
			}
			
			if (!StringUtil.Object2String(map.get("member_name")).equals("")) {
				nickname.setText(""+map.get("member_name"));
			}else {
				nickname.setText("未知");
			}
			
			// Only state "0" swaps the icon; other states keep the layout's image.
			if (StringUtil.Object2String(map.get("states")).equals("0")) {
				iv_order_state.setImageResource(R.drawable.roar_order_state5);
			}
		} catch (Exception e) {
		}
		//head photo
		imageThumbUrl = StringUtil.Object2String(map.get("avatar"));
		mImageLoader.DisplayImage(imageThumbUrl, iv_shoppng, false);
		// An "sp" value of "1" marks the order as complained about. Otherwise the label depends on
		// whether addtime falls today.
		if (StringUtil.Object2String(map.get("sp")).equals("1")) {
			 tv_orderState.setText("已被投诉");
			 tv_orderState.setEnabled(false);
		}else {
			try {
				// Only a result of 1 allows cancelling or complaining; any other result, or an
				// exception while parsing, shows the order as completed.
				if (DateUtil.decideDateifIsToday(StringUtil.Object2String(map.get("addtime")))==1) {
					tv_orderState.setText("取消订单|投诉用户");
					tv_orderState.setEnabled(true);
				}else {
					tv_orderState.setText("已完成");
					tv_orderState.setEnabled(false);
				}
			} catch (Exception e) {
				tv_orderState.setText("已完成");
				tv_orderState.setEnabled(false);
			}
		}
		//事件区域
		
		tv_orderState.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(mContext,OrderManageActivity.class);
				Bundle bundle=new Bundle();
				bundle.putSerializable("map", map);
				intent.putExtra("bundle", bundle);
				intent.putExtra("roraid",map.get("roarid").toString());
				mContext.startActivity(intent);
			}
		});
		
		call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				try {
					// An empty mobile value skips the dialog. A missing one throws here, and the
					// catch below turns the click into a no-op.
					if (!map.get("mobile").toString().equals("")) {
						new AlertDialog.Builder(mContext).setMessage("Tel:"+map.get("mobile")).setTitle("你将拨打用户电话？")
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
							}
						}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								Intent intent = new Intent();
								// ACTION_CALL dials directly rather than opening the dialer, which
								// requires the CALL_PHONE permission.
								intent.setAction(Intent.ACTION_CALL);
								intent.setData(Uri.parse("tel:"+ StringUtil.Object2String(map.get("mobile"))));
								mContext.startActivity(intent);
							}
						}).setCancelable(false).show();
					}
				} catch (Exception e) {
				}
			}
		});
		//playmusic
		bt_openMedia.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// An audio path containing ".png" is treated as unreadable and only shows a toast.
				if (StringUtil.Object2String(map.get("audiofile")).contains(".png")) {
					ToastManager.getInstance(mContext).showToast("语音文件读取失败！");
				}else {
					try {
						new AlertDialog.Builder(mContext)
						.setMessage("正在试听...")
						.setPositiveButton("关闭语音", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// reset() stops playback, or a preparation under way, in any state.
								if (mediaPlayer!=null) mediaPlayer.reset();
							}
						}).setCancelable(false).show();
						
						// Resetting first returns the shared player to the Idle state, where
						// setDataSource is legal even if another row's clip was playing or
						// preparing.
						mediaPlayer.reset();// 把各项参数恢复到初始状态
						mediaPlayer.setDataSource(StringUtil.Object2String(map.get("audiofile")));
						mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							public void onPrepared(MediaPlayer player) {
								player.start();
							}
						});
						// Returns at once and buffers in the background. The listener above starts
						// playback once the player is ready, so the UI thread is not blocked.
						mediaPlayer.prepareAsync();//进行缓冲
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
	
	/** 领取优惠券 */
	private void getCoupon(final String coupon_id, final int position) {
		// The Handler has no case for 0, so this message has no visible effect.
		mHandler.sendEmptyMessage(0);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("coupon_id", coupon_id);
		DE.serverCall("coupon/sendmsg", params, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
					Map<String, Object> request_params) {
				Log.i("ProductDetailPages",success + "   "+ code + "   " + data);
				// Success needs both the flag and a code of 0. Any other result sends message 2
				// carrying the server's description.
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
	 * Bound to the looper of the thread that constructs the adapter, so toasts from the server
	 * callback are shown on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				ToastManager.getInstance(mContext).showToast("领取成功,已向你手机发送信息，请稍后..");
				break;
			case 2:
				try {
					// A null description falls back to the generic failure text.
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
		};
	};

	/**
	 * Crops to a centered square whose side is the shorter dimension and returns a new bitmap with
	 * 20-pixel rounded corners. For a 200x100 input, clip is 50, src is (50,0,150,100), dst is
	 * (0,0,100,100) and the output is 100x100.
	 */
	public Bitmap toRoundBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float roundPx;
		float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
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
			// Integer division happens before the assignment to float, so an odd difference is
			// truncated. For a 201x100 input, clip is 50 and the source is 101 pixels wide,
			// squeezed into 100.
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

		// The output is square because the smaller side was copied into the other dimension above.
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect src = new Rect((int) left, (int) top, (int) right, (int) bottom);
		final Rect dst = new Rect((int) dst_left, (int) dst_top, (int) dst_right, (int) dst_bottom);
		final RectF rectF = new RectF(dst);

		paint.setAntiAlias(true);

		// 画出矩形
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// The opaque rounded rectangle acts as a mask. Under SRC_IN, the bitmap drawn next keeps
		// its pixels only where this mask was painted.
		canvas.drawRoundRect(rectF, 20.0F, 20.0F, paint);
		// 绘制两个图形的相交的部分
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		// Scales the src square into dst. Corners outside the mask stay transparent.
		canvas.drawBitmap(bitmap, src, dst, paint);
		return output;
	}

}

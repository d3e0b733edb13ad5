/*
 * Turns each order map into a list row showing the customer's avatar, order time, gender, name,
 * complaint details and a call button. getView reads keys such as addtime, gender, member_name,
 * states, sp, complain and mobile from the row's HashMap and fills a newly inflated layout. The
 * state label is set from complaint and date checks and wired to open OrderManageActivity with the
 * row map, and the call icon opens a confirm dialog that starts a phone call. toRoundBitmap is a
 * separate helper that crops a bitmap to a square with rounded corners.
 */
package com.lanbetra.xikou.shop.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.HashMap;
import java.util.Map;

public class AcceptUserOrderListAdapter extends Adapter<Map<String, Object>> {

	/**
	 * Overwritten on every getView call, so it only ever holds the avatar URL of the row drawn
	 * last.
	 */
	String imageThumbUrl;
	private ImageLoader mImageLoader;

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	public AcceptUserOrderListAdapter(Context context) {
		super(context);
		// Built from mContext after super(context), which is where the base class is expected to
		// set mContext.
		mImageLoader = new ImageLoader(mContext);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Each list element must really be a HashMap, because the cast fails for any other Map
		// type and the same object is later put into a Bundle.
		final HashMap<String, Object> map = (HashMap<String, Object>) mList
				.get(position);

		LayoutInflater mInflater = LayoutInflater.from(mContext);
		// No convertView reuse happens here: every call inflates a fresh row, so nothing carries
		// over from an earlier row.
		convertView = mInflater.inflate(R.layout.item_listview_acceptuserorder,
				null);
		ImageView iv_shoppng = (ImageView) convertView
				.findViewById(R.id.iv_shoppng);// 图片
		TextView addtime = (TextView) convertView.findViewById(R.id.addtime);// 订单时间
		TextView tv_orderState = (TextView) convertView
				.findViewById(R.id.tv_orderState);// 订单状态
		TextView nickname = (TextView) convertView.findViewById(R.id.nickname);// 昵称
		TextView tv_sex = (TextView) convertView.findViewById(R.id.tv_sex);// 性别
		ImageView call = (ImageView) convertView.findViewById(R.id.call);// 拨打电话
		ImageView iv_order_state = (ImageView) convertView
				.findViewById(R.id.iv_order_state);// 订单状态图片
		TextView tv_shoperIntro = (TextView) convertView
				.findViewById(R.id.tv_showOrder_intro);// 简介
		// Any exception in this block skips its remaining steps without notice. For example, a
		// failed time conversion leaves gender and name unset.
		try {
			// addtime is stored in seconds; appending "000" to the text makes it milliseconds, so
			// "1700" becomes "1700000".
			addtime.setText("订单时间:"
					+ DateUtil.getDateToString1(StringUtil
							.Object2String(map.get("addtime"))+"000"));
			// Only "1" shows male; any other value, including a missing one, shows female.
			if (StringUtil.Object2String(map.get("gender")).equals("1")) {
				tv_sex.setText("性别：男");
			} else {
				tv_sex.setText("性别：女");
			}
			if (!StringUtil.Object2String(map.get("member_name")).equals("")) {
				nickname.setText( map.get("member_name")+"");
			} else {
				nickname.setText("未知");
			}
			if (StringUtil.Object2String(map.get("states")).equals("0")) {
				iv_order_state.setImageResource(R.drawable.roar_order_state5);
			}
		} catch (Exception e) {
		}

		// 原图链接

		imageThumbUrl = StringUtil.Object2String(map.get("avatar"));
		mImageLoader.DisplayImage(imageThumbUrl, iv_shoppng, false);

		// A non-empty "sp" marks an order with a complaint, and that branch takes priority over
		// the date-based label in the else branch.
		try {
			if (!StringUtil.Object2String(map.get("sp")).equals("")) {
				tv_orderState.setText("已被投诉");
				tv_orderState.setEnabled(false);

				@SuppressWarnings("unchecked")
				HashMap<String, Object> complain = (HashMap<String, Object>) map
						.get("complain");

				if (complain != null) {
					String complain_from = StringUtil.Object2String(complain
							.get("object"));
					tv_shoperIntro.setVisibility(View.VISIBLE);

					// object "1" means the complaint was made against the user, so the text reads
					// "you complained about this user". Any other value produces the reverse
					// wording.
					if (complain_from.equals("1")) {
						// complain_time is in seconds and is multiplied by 1000L. If it is empty
						// or not a number, parseLong throws, the outer catch ends the block, and
						// the intro view is already visible but without text.
						tv_shoperIntro.setText("您在"
								+ DateUtil
										.getDateToString1(Long.parseLong(StringUtil
												.Object2String(complain
														.get("complain_time")))
												* 1000L) + "投诉该用户，原因是 "
								+ StringUtil.Object2String(complain.get("reason")));
					} else {
						tv_shoperIntro.setText("该用户在"
								+ DateUtil
										.getDateToString1(Long.parseLong(StringUtil
												.Object2String(complain
														.get("complain_time")))
												* 1000L) + "投诉您，原因是 "
								+ StringUtil.Object2String(complain.get("reason")));
					}

				}
			} else {
				try {
					// A result of 1 from the date check keeps the cancel/complain label clickable.
					// Any other result, or an exception from parsing addtime, marks the order
					// finished and disables the label.
					if (DateUtil.decideDateifIsToday(
							StringUtil.Object2String(map
									.get("addtime"))) == 1) {
						tv_orderState.setText("取消订单|投诉用户");
						tv_orderState.setEnabled(true);
					} else {
						tv_orderState.setText("已完成");
						tv_orderState.setEnabled(false);
					}
				} catch (Exception e) {
					tv_orderState.setText("已完成");
					tv_orderState.setEnabled(false);
				}
			}
		} catch (Exception e) {
		}
		
		tv_orderState.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// This reuses the host activity's own Intent object, so any extras it already
				// carries go along with the added bundle. mContext must be an Activity, or the
				// cast throws.
				Intent intent = ((Activity) mContext).getIntent();
				intent.setClass(mContext, OrderManageActivity.class);

				Bundle bundle = new Bundle();
				bundle.putSerializable("map", map);
				intent.putExtra("bundle", bundle);
				mContext.startActivity(intent);
			}
		});

		call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// A missing mobile entry makes toString() throw, and the catch silently skips
					// the dialog. An empty number also shows nothing.
					if (!map.get("mobile").toString().equals("")) {
						new AlertDialog.Builder(mContext)
								.setMessage("Tel:" + map.get("mobile"))
								.setTitle("你将拨打用户的电话？")
								.setNegativeButton(
										"取消",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int i) {

											}
										})
								.setPositiveButton(
										"确定",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface arg0,
													int arg1) {
												Intent intent = new Intent();
												// ACTION_CALL dials at once, without the dialer
												// screen, after the user confirms.
												intent.setAction("android.intent.action.CALL");
												intent.setData(Uri
														.parse("tel:"
																+ StringUtil
																		.Object2String(map
																				.get("mobile"))));
												mContext.startActivity(intent);

											}

										}).setCancelable(false).show();

					}

				} catch (Exception e) {
				}
			}
		});

		// The label's text, enabled state and click listener are all set above, but it is hidden
		// before the row is returned.
		tv_orderState.setVisibility(View.GONE);
		return convertView;
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				ToastManager.getInstance(mContext).showToast("领取成功,已向你手机发送信息，请稍后..");
				break;
			case 2:
				try {
					if (msg.obj != null) {
						ToastManager.getInstance(mContext)
								.showToast("" + msg.obj.toString());
					} else {
						ToastManager.getInstance(mContext).showToast("领取失败");
					}
				} catch (Exception e) {
					ToastManager.getInstance(mContext).showToast("领取失败");
				}
				break;

			default:
				break;
			}

		};
	};

	@SuppressWarnings("unused")
	private ImageDownLoader mImageDownLoader;

	private void getCoupon(String coupon_id, int postion) {
		mHandler.sendEmptyMessage(0);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("coupon_id", coupon_id);

		DE.serverCall("coupon/sendmsg", params, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Object data,
					boolean success, int code, String desc,
					Map<String, Object> request_params) {
				Log.i("ProductDetailPages", success + "   " + code + "   "
						+ data);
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
	 * 裁成正方形并转换成圆角图片
	 */
	public Bitmap toRoundBitmap(Bitmap bitmap) {
		// The source is cropped to a centred square whose side is the shorter edge. For 300x200:
		// clip = (300-200)/2 = 50, src = (50,0,250,200), dst and output = 200x200.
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

			// The division is on ints before widening to float, so an odd difference drops the
			// half pixel. For 301x200, clip = 50 and src is 201 wide, scaled into 200.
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

		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect src = new Rect((int) left, (int) top, (int) right,
				(int) bottom);
		final Rect dst = new Rect((int) dst_left, (int) dst_top,
				(int) dst_right, (int) dst_bottom);
		final RectF rectF = new RectF(dst);

		paint.setAntiAlias(true);

		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);

		// The corner radius is a fixed 20 pixels, whatever the bitmap size.
		canvas.drawRoundRect(rectF, 20.0F, 20.0F, paint);

		// SRC_IN keeps the bitmap's pixels only where the opaque grey rounded rectangle was drawn,
		// so the corners outside it stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dst, paint);

		return output;

	}

}

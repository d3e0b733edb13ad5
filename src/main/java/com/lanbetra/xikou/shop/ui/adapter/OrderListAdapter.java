/*
 * Builds the rows of a transaction list, one per order map, using a ViewHolder cached in each
 * row's tag so recycled rows skip the findViewById lookups. getView formats the order number,
 * second-based timestamps, phone, price, guest count, message, menu contents, dine-in or delivery
 * type with an optional address row, and a numeric status. Menu contents arrive as JSON text and
 * are turned into readable lines by getJsonContent. getMapToStr formats the same kind of dish data
 * when it is already a list of maps.
 */
package com.lanbetra.xikou.shop.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.utils.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 交易记录列表
 */
public class OrderListAdapter extends Adapter<Map<String, Object>> {

	public OrderListAdapter(Context context) {
		super(context);
	}

	public OnTouched mOnTouched;

	public void setOnTouched(OnTouched onTouched) {
		this.mOnTouched = onTouched;
	}

	public interface OnTouched {

		void onItemOntouch(final int position);
	}

	public class Msginfo {
		String itemtitle;
		String item_create_time;
		String item_phone;
		String item_state;
		String item_money;
		String item_eat_time;
		String item_eat_num;
		String item_message;
		String item__content;
		String item__eattype;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The element must be a HashMap, or this cast throws.
		final HashMap<String, Object> map = (HashMap<String, Object>) mList
				.get(position);
		ViewHolder viewHolder;
		// A recycled row already carries its ViewHolder, so only new rows inflate the layout and
		// look up their views.
		if (convertView == null) {
			LayoutInflater mInflater = LayoutInflater.from(mContext);
			convertView = mInflater.inflate(R.layout.item_listview_orderlist,
					null);
			viewHolder = new ViewHolder();
			viewHolder.item_title = (TextView) convertView
					.findViewById(R.id.item_record_name);
			viewHolder.item_create_time = (TextView) convertView
					.findViewById(R.id.item_record_time);
			viewHolder.item_phone = (TextView) convertView
					.findViewById(R.id.item_phone_num);
			viewHolder.item_state = (TextView) convertView
					.findViewById(R.id.item_order_state);
			viewHolder.item_money = (TextView) convertView
					.findViewById(R.id.item_discount_money);
			viewHolder.item_eat_time = (TextView) convertView
					.findViewById(R.id.item_order_eattime);
			viewHolder.item_eat_num = (TextView) convertView
					.findViewById(R.id.item_order_personnum);
			viewHolder.item_message = (TextView) convertView
					.findViewById(R.id.item_order_message);
			viewHolder.item_content = (TextView) convertView
					.findViewById(R.id.item_order_content);
			viewHolder.item_eattype = (TextView) convertView
					.findViewById(R.id.item_order_eattype);
			viewHolder.item_eattype = (TextView) convertView
					.findViewById(R.id.item_order_eattype);
			viewHolder.item_address = (TextView) convertView
					.findViewById(R.id.item_order_address);
			viewHolder.item_add_layout = (RelativeLayout) convertView
					.findViewById(R.id.item_add_layout);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Log.d("order", "" + map);
		// A new formatter is created for every row; both times below use its minute-precision
		// pattern.
		SimpleDateFormat myfmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		// The label is concatenated before conversion, so a missing oid shows as the text "null"
		// after the label.
		viewHolder.item_title.setText(StringUtil
				.Object2String("订单号：" + map.get("oid")));
		String createtime = StringUtil.Object2String(map.get("create_time"));
		// create_time is in seconds. An empty or "0" value shows "无", and any other value must
		// parse as a long, or parseLong throws out of getView.
		viewHolder.item_create_time
				.setText(!createtime.equals("") && !createtime.equals("0") ? myfmt
						.format(new Date(
								Long.parseLong((String) createtime) * 1000))
						: "无");
		viewHolder.item_phone.setText(StringUtil
				.Object2String("" + map.get("u_mobile")));
		viewHolder.item_money.setText(StringUtil
				.Object2String("" + map.get("price")));
		String lasttime = StringUtil.Object2String(map.get("handel_time"));
		// This checks the converted text but parses the raw map value, so handel_time must be
		// stored as a numeric String.
		viewHolder.item_eat_time
				.setText(StringUtil.Object2String(!lasttime.equals("")
						&& !lasttime.equals("0") ? myfmt.format(new Date(
						Long.parseLong((String) map.get("handel_time")) * 1000))
						: "无"));
		viewHolder.item_eat_num.setText(StringUtil.Object2String(""
				+ map.get("p_num")));
		String i_message = StringUtil.Object2String(map.get("guest_msg"));
		// The literal text "null" is treated the same as an empty message.
		viewHolder.item_message.setText(i_message != null
				&& !i_message.equals("null") && !i_message.equals("") ? i_message
				: "用户没有留言");
		// content must be a String (or absent) for this cast. "null", "" and "[]" all count as no
		// contents.
		String content = (String) map.get("content");
		if (content != null && !content.equals("null")
				&& !content.equals("")
				&& !content.equals("[]")) {
			content = getJsonContent(content);
			viewHolder.item_content.setText(StringUtil
					.Object2String("" + content));
		}else{
			viewHolder.item_content.setText("空");
		}
		// is_out must be present, since equals is called on it. "0" means delivery and shows the
		// address row.
		String eattype = (String) map.get("is_out");
		if (eattype.equals("0")) {
			viewHolder.item_eattype.setText("外卖");
			// Both branches set the address row's visibility, so a recycled row never keeps the
			// previous order's setting.
			viewHolder.item_add_layout.setVisibility(View.VISIBLE);
			viewHolder.item_address.setText(StringUtil.Object2String(map
					.get("addr")));
		} else {
			viewHolder.item_eattype.setText("到店消费");
			viewHolder.item_add_layout.setVisibility(View.GONE);
		}
		String statue = StringUtil.Object2String(map.get("ops_status"));
		// -1 stays when ops_status is not a number, so it falls through the switch and shows "未知",
		// as does any number other than 0, 1 or 2.
		int num = -1;
		try {
			num = Integer.parseInt(statue);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		String re = "未知";
		switch (num) {
		case 0:// 未确认
			re = "未确认";
			break;
		case 1:// 已确认
			re = "已确认";
			break;
		case 2:// 已关闭
			re = "已关闭";
			break;
		}
		viewHolder.item_state.setText(re);
		return convertView;
	}

	/**
	 * Expects a JSON object keyed "1", "2" … "n" with no gaps, where each value holds name, price
	 * and num. Each dish becomes three labelled lines followed by a blank line.
	 */
	private String getJsonContent(String menuContent) {
		StringBuilder sb = new StringBuilder();
		try {
			JSONObject js = new JSONObject(menuContent);
			int length = js.length();

			// The loop relies on length() equalling the highest key. If a key in that range is
			// missing, getJSONObject throws, the catch logs it, and only the dishes built so far
			// are returned.
			for (int i = 1; i <= length; i++) {
				JSONObject js1 = js.getJSONObject("" + i);
				String name = js1.optString("menu_products_name");
				// Names are URL-decoded as UTF-8, so "a+b" becomes "a b".
				name = URLDecoder.decode(name, "utf-8");
				sb.append("  菜名:").append(name + "\n");
				sb.append("  价格:").append(
						js1.optString("menu_products_price") + "\n");
				sb.append("  数量:").append(js1.optString("num") + "\n");
				sb.append("\n");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Iterates each dish map's entries in whatever order the map gives, appending a labelled value
	 * only for the three known keys.
	 */
	public String getMapToStr(List<Map<String, Object>> map) {

		StringBuilder sb = new StringBuilder();

		for (Map<String, Object> dish : map) {

			for (Map.Entry<String, Object> entry1 : dish.entrySet()) {
				if ("menu_products_name".equals(entry1.getKey())) {
					sb.append("  菜名:").append(entry1.getValue());
				}
				if ("menu_products_price".equals(entry1.getKey())) {
					sb.append("  价格:").append(entry1.getValue() + "元");
				}
				if ("num".equals(entry1.getKey())) {
					sb.append("  数量:").append(entry1.getValue());
				}
				// This runs after every entry, not just the matched ones, so a dish map with five
				// entries adds five line breaks.
				sb.append("\n");
			}

		}
		Log.i("", "--->sb.toString():" + sb.toString());
		return sb.toString();
	}

	/**
	 * Holds each row's looked-up views in its tag so getView can fill a recycled row without
	 * searching the layout again.
	 */
	class ViewHolder {
		TextView item_title;
		TextView item_create_time;
		TextView item_phone;
		TextView item_state;
		TextView item_money;
		TextView item_eat_time;
		TextView item_eat_num;
		TextView item_message;
		TextView item_content;
		TextView item_eattype;
		RelativeLayout item_add_layout;
		TextView item_address;
	}

}

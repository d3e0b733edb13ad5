/*
 * Holds the row list for BaseAdapter subclasses, which only supply getView; counts and items come
 * from mList, and an item's id is its position.
 */
package com.lanbetra.xikou.shop.ui.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The list adapters' base: rows come from mList.
 */
public abstract class Adapter<T> extends BaseAdapter {

	protected Context mContext;
	protected List<T> mList = new ArrayList<T>();

	public Adapter(Context context) {
		mContext = context;
	}

	public void setList(List<T> list) {
		// Keeps the caller's list itself, not a copy; it must not be null, since getCount calls
		// size on it.
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}

/*
 * Pages over a fixed list of views, adding a page's view to the pager when it is needed and
 * removing it when dropped; the view itself serves as the page key. Its page-change callbacks do
 * nothing.
 */
package com.lanbetra.xikou.shop.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages over the given views; it is also the pager's page-change listener.
 */
public class MainPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

	private List<View> views;
	private int count;
	private int typeFlag;

	public MainPagerAdapter(Context context, List<View> views, int count, ViewPager pager) {
		this.views = views;
		// count is taken as given, not from views.size(); instantiateItem calls
		// views.get(position), so count must not exceed the number of views.
		this.count = count;
	}

	public void setTypeFlag(int typeFlag) {
		this.typeFlag = typeFlag;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity works because instantiateItem returns the very view it added.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}

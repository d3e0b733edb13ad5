/*
 * A ViewPager whose touch interception is switched by the shared flag Constant.ISITEMSCROLL, which
 * is read again on every intercepted event.
 */
package com.lanbetra.xikou.shop.ui.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lanbetra.xikou.comstant.Constant;

/**
 * class 引导页（设置不能滑动）
 */
public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent arg0) {
		// While the flag is true, the pager never claims a gesture at interception and leaves it
		// to its child views. While it is false, the pager behaves as a plain ViewPager.
		if(Constant.ISITEMSCROLL){
			return false;
		}else{
			return super.onInterceptTouchEvent(arg0);
		}
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


}

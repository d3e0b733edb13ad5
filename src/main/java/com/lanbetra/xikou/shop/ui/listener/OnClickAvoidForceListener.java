/*
 * Drops clicks that come within 500 ms of the last accepted one; with clicks at 1000, 1300 and
 * 1600 ms, the first and third reach onClickAvoidForce, and the ignored one doesn't move
 * lastClickTime.
 */
package com.lanbetra.xikou.shop.ui.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores a click following the previous one too soon.
 */
public abstract class OnClickAvoidForceListener implements View.OnClickListener {

	private static final long MIN_INTERVAL = 500;
	private long lastClickTime = -1;

	@Override
	public void onClick(View v) {
		long now = SystemClock.uptimeMillis();
		if (lastClickTime >= 0 && now - lastClickTime < MIN_INTERVAL) {
			return;
		}
		lastClickTime = now;
		onClickAvoidForce(v);
	}

	public abstract void onClickAvoidForce(View v);
}

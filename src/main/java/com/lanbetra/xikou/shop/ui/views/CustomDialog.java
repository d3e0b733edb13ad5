/*
 * A dialog in the MyDialog1 style whose content, gravity, offset, size and outside-touch
 * cancelling are set through thin wrappers over Dialog and its Window.
 */
package com.lanbetra.xikou.shop.ui.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lanbetra.xikou.shop.R;

/**
 * A dialog without a title that shows a given view.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context, R.style.MyDialog1);
	}

	public void setDialogView(View view) {
		setContentView(view);
	}

	public void setDialogPostion(int gravity, int x, int y, int width, int height) {
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// x and y are offsets measured from the edge that gravity picks; all five values take
		// effect in the one setAttributes call.
		params.gravity = gravity;
		params.x = x;
		params.y = y;
		params.width = width;
		params.height = height;
		window.setAttributes(params);
	}

	public void setDialgCancelOutSide(boolean cancel) {
		setCanceledOnTouchOutside(cancel);
	}

	public void setDialogGravity(int gravity) {
		getWindow().setGravity(gravity);
	}

	public void setDialogLayout(int width, int height) {
		getWindow().setLayout(width, height);
	}
}

/*
 * Decides at launch between a four-page introduction and a timed splash image, both leading to the
 * login screen. The app's version code is compared with the one saved under
 * Constant.LOOK_INTRDOUCE_VERSION. When they differ, a launcher shortcut is requested and the
 * pages are built in code and handed to MainPagerAdapter. A tap on the last page saves the current
 * version, so later launches take the splash path until the version code changes. Push
 * registration and Umeng analytics start in onCreate on both paths.
 */
package com.lanbetra.xikou.shop.ui.welcome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.lanbetra.xikou.application.SharedPreferencesConfig;
import com.lanbetra.xikou.application.XiKouApplication;
import com.lanbetra.xikou.comstant.Constant;
import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.shop.ui.BaseActivity;
import com.lanbetra.xikou.shop.ui.adapter.MainPagerAdapter;
import com.lanbetra.xikou.shop.ui.login.LoginActivity;
import com.lanbetra.xikou.shop.ui.views.CustomViewPager;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * class 欢迎页
 * 
 */
public class SplashActivity extends BaseActivity {
	/** 滑动页适配器 */
	private MainPagerAdapter pagerAdapter;
	/** 滑动页 */
	private CustomViewPager viewPager;
	/** 滑动页容器集合 */
	private ArrayList<View> pagerContents = new ArrayList<View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);

		Context context = getApplicationContext();
		// 向信鸽推送服务注册
		XGPushManager.registerPush(context);
		// 友盟统计与在线参数
		MobclickAgent.onResume(this, "UMENG_APPKEY_PLACEHOLDER", "");
		MobclickAgent.updateOnlineConfig(this);

		final String currentVersion = XiKouApplication.getInstance().getVersionCode(this);
		String storeVersion = SharedPreferencesConfig.getConfig(this, Constant.LOOK_INTRDOUCE_VERSION);
		// equals is called on currentVersion, so a null from getConfig also counts as different
		// and leads to the intro.
		if (!currentVersion.equals(storeVersion)) {
			createShortCut();
			// The static splash image is hidden so that only the pager shows on the intro path.
			findViewById(R.id.spalsh_img).setVisibility(View.GONE);
			viewPager = (CustomViewPager) findViewById(R.id.vPage_introduce);
			viewPager.setHorizontalScrollBarEnabled(false);
			/** *********** 
			 * 以下为用户自定义添加部分动态生成控件******************************** */
			LayoutParams LP_FW = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			LayoutParams IV_lP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			LinearLayout linearLayout1 = new LinearLayout(this);
			linearLayout1.setLayoutParams(LP_FW);
			linearLayout1.setGravity(Gravity.CENTER_HORIZONTAL);

			ImageView image01 = new ImageView(this);
			image01.setLayoutParams(IV_lP);
			image01.setImageResource(R.drawable.welcome01);
			linearLayout1.addView(image01);
			linearLayout1.setBackgroundResource(R.drawable.welcome01_bg);

			LinearLayout linearLayout2 = new LinearLayout(this);
			linearLayout2.setLayoutParams(LP_FW);
			linearLayout2.setGravity(Gravity.CENTER_HORIZONTAL);
			ImageView image02 = new ImageView(this);
			image02.setLayoutParams(IV_lP);
			image02.setImageResource(R.drawable.welcome02);
			linearLayout2.addView(image02);
			linearLayout2.setBackgroundResource(R.drawable.welcome02_bg);

			LinearLayout linearLayout3 = new LinearLayout(this);
			linearLayout3.setLayoutParams(LP_FW);
			linearLayout3.setGravity(Gravity.CENTER_HORIZONTAL);
			ImageView image03 = new ImageView(this);
			image03.setLayoutParams(IV_lP);
			image03.setImageResource(R.drawable.welcome03);
			linearLayout3.addView(image03);
			linearLayout3.setBackgroundResource(R.drawable.welcome03_bg);

			LinearLayout linearLayout4 = new LinearLayout(this);
			linearLayout4.setLayoutParams(LP_FW);
			linearLayout4.setGravity(Gravity.CENTER_HORIZONTAL);
			ImageView image04 = new ImageView(this);
			image04.setLayoutParams(IV_lP);
			image04.setImageResource(R.drawable.welcome04);
			linearLayout4.addView(image04);
			linearLayout4.setBackgroundResource(R.drawable.welcome04_bg);
			// Only the fourth page reacts to a tap, and it saves the version before it leaves.
			// Leaving any other way, such as with Back, saves nothing, so the intro shows again on
			// the next launch.
			linearLayout4.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					SharedPreferencesConfig.saveConfig(SplashActivity.this, Constant.LOOK_INTRDOUCE_VERSION, currentVersion);
					startActivity(new Intent(SplashActivity.this, LoginActivity.class));
					finish();
				}
			});

			pagerContents.add(linearLayout1);
			pagerContents.add(linearLayout2);
			pagerContents.add(linearLayout3);
			pagerContents.add(linearLayout4);
			// The count 4 matches the four views added above. The adapter also serves as the
			// page-change listener, and its type flag is set before it is attached to the pager.
			pagerAdapter = new MainPagerAdapter(this, pagerContents, 4, viewPager);
			pagerAdapter.setTypeFlag(1);
			viewPager.setOnPageChangeListener(pagerAdapter);
			viewPager.setAdapter(pagerAdapter);
			pagerAdapter.notifyDataSetChanged();
		} else {
			// Returning users see the splash image for 2000 ms before login, unless Back left it
			// first. finish() keeps Back from reopening this screen.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (isFinishing()) return;
					startActivity(new Intent(SplashActivity.this, LoginActivity.class));
					finish();
				}

			}, 2000);
		}
	}

	/**
	 * 创建快捷方式
	 */
	public void createShortCut() {
		// Sends the launcher's install-shortcut broadcast, where duplicate=false asks it not to
		// add a second icon with the same name. The shortcut opens this activity again. The
		// request is sent every time the intro path runs, not once per install.
		Intent shortcutintent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcutintent.putExtra("duplicate", false);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		Parcelable icon = Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.xinge_icon);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(getApplicationContext(), SplashActivity.class));
		sendBroadcast(shortcutintent);
	}
}

/*
 * Keeps the latest device coordinates and city in static fields that other code can read.
 * startRequestLocation stores the context and starts this service, and each start command then
 * runs RequestLocation. Its background loop calls getCurrentLocation once a second until onDestroy
 * clears runThread. Only the first call builds a LocationUtils, which registers with the location
 * SDK; later calls find it already set and do nothing, so fresh values arrive only through the
 * listener callbacks.
 */
package com.lanbetra.xikou.utils;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * 位置监听服务
 *
 */
public class LocationService extends Service{

	public static LocationService locationservice = null;
	public static String latitude = "";// 纬度
	public static String longitude = "";// 经度
	public static String locationCity = "长沙市";// 当前所在城市
	private static Context contexts;
	private LocationUtils locationUtils;
	
	private static LocationService getInstance() {
		if (locationservice == null)
			locationservice = new LocationService();
		return locationservice;
	}
	
	public static void startRequestLocation(Context context) {// 启动服务
		contexts = context;
		Intent intent = new Intent();
		intent.setAction("com.lanbetra.xikou.utils.LOCATION_SERVICE");
		// The package restriction keeps the action resolved within this app; the cast below needs
		// the passed context to be an Activity.
		intent.setPackage(context.getPackageName());
		((Activity)contexts).startService(intent);
	}
	
	/**
	 * Read by the loop thread and written by the start and stop paths; clearing it lets the loop
	 * end after its current sleep.
	 */
	private boolean runThread = false;
	/**
	 * A start command starts the loop thread unless it already runs. The runThread flag ends it,
	 * at the latest when the service is destroyed.
	 */
	public void RequestLocation() {// 每个1秒查询请求位置一次
		if (runThread) {
			return;
		}
		runThread = true;
		new Thread() {
			public void run() {
				while (runThread) {
					try {
						getCurrentLocation();
						Thread.sleep(1 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
		}.start();
	}

	public void stopRequestLocation() {// 停止位置查询
		runThread = false;
	}
	
	/**
	 * 开启用户当前位置查询
	 */
	public void getCurrentLocation() {
		try {
			if (locationUtils == null) {
				locationUtils = new LocationUtils(LocationService.this, new LocationUtils.Loclistener() {
					@Override
					public void onStatusUpdate(int state) {}
					
					@Override
					public void onLocationPonitUpdate(LocationPonit ponit) {
						Log.i("locations","" + ponit.latitude + "/" + ponit.longitude);
						// Both values arrive as strings, already converted from the SDK
						// coordinates by LocationUtils.
						latitude = ponit.latitude;
						longitude = ponit.longitude;
					}
					
					@Override
					public void onLocationCityUpdate(String city, String detail) {
						locationCity = city;
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		stopRequestLocation();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		RequestLocation();
		return super.onStartCommand(intent, flags, startId);
	}
}

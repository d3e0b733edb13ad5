/*
 * Runs LocationUtils for as long as the service lives and copies each update into LoginActivity's
 * static latitude, longitude and cityName fields, where other code reads the latest fix; status
 * updates and the city detail are ignored.
 */
package com.lanbetra.xikou.myservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lanbetra.xikou.shop.ui.login.LoginActivity;
import com.lanbetra.xikou.utils.LocationPonit;
import com.lanbetra.xikou.utils.LocationUtils;

/**
 * Follows the device's location and keeps LoginActivity's coordinates and city current.
 */
public class MyLocationService extends Service {

	private LocationUtils locationUtils;

	@Override
	public void onCreate() {
		super.onCreate();
		locationUtils = new LocationUtils(this, new LocationUtils.Loclistener() {
			@Override
			public void onStatusUpdate(int status) {
			}

			@Override
			public void onLocationPonitUpdate(LocationPonit ponit) {
				LoginActivity.latitude = ponit.latitude;
				LoginActivity.longitude = ponit.longitude;
			}

			@Override
			public void onLocationCityUpdate(String city, String detail) {
				LoginActivity.cityName = city;
			}
		});
	}

	@Override
	public void onDestroy() {
		// Removing before super.onDestroy stops updates from reaching LoginActivity once the
		// service ends.
		locationUtils.remove();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, never bound.
		return null;
	}
}

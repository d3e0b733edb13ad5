/*
 * Stand-in for the Tencent location SDK's entry point (com.tencent.tencentmap.lbssdk). Location is
 * a device: fixes come from Android's LocationManager and place names from android.location.Geocoder.
 */
package com.tencent.tencentmap.lbssdk;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.tencent.map.lbssdk.e;

import java.util.ArrayList;
import java.util.List;

public class TencentMapLBSApi {

	private static TencentMapLBSApi instance;

	private final List<TencentMapLBSApiListener> listeners = new ArrayList<TencentMapLBSApiListener>();
	private LocationManager locationManager;
	private Context context;
	private long gpsInterval = 1000;

	private final LocationListener fixListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			report(location);
		}

		@Override
		public void onProviderEnabled(String provider) {
			status(provider, true);
		}

		@Override
		public void onProviderDisabled(String provider) {
			status(provider, false);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	public static synchronized TencentMapLBSApi getInstance() {
		if (instance == null) {
			instance = new TencentMapLBSApi();
		}
		return instance;
	}

	/** Starts following the location for the listener; 0 when updates were requested. */
	public synchronized int requestLocationUpdate(Context ctx, TencentMapLBSApiListener listener) {
		listeners.add(listener);
		if (locationManager == null) {
			context = ctx.getApplicationContext();
			e.a(context);
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				if (locationManager.getAllProviders().contains(provider)) {
					locationManager.requestLocationUpdates(provider, gpsInterval, 0, fixListener, Looper.getMainLooper());
				}
			}
		}
		return 0;
	}

	public void setGPSUpdateInterval(long interval) {
		gpsInterval = interval;
	}

	/** Stops all updates. */
	public synchronized void removeLocationUpdate() {
		listeners.clear();
		if (locationManager != null) {
			locationManager.removeUpdates(fixListener);
			locationManager = null;
		}
	}

	private void report(Location location) {
		Address address = null;
		try {
			List<Address> found = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (found != null && !found.isEmpty()) {
				address = found.get(0);
			}
		} catch (Exception ignored) {
		}
		for (TencentMapLBSApiListener listener : new ArrayList<TencentMapLBSApiListener>(listeners)) {
			TencentMapLBSApiResult result = new TencentMapLBSApiResult();
			result.Latitude = location.getLatitude();
			result.Longitude = location.getLongitude();
			result.Accuracy = location.getAccuracy();
			if (address != null) {
				result.Info = listener.reqLevel;
				result.Province = address.getAdminArea();
				result.City = address.getLocality();
				result.District = address.getSubLocality();
				result.Street = address.getThoroughfare();
				result.StreetNo = address.getSubThoroughfare();
				result.Name = address.getFeatureName();
				result.Address = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
			}
			listener.onLocationUpdate(result);
		}
	}

	private void status(String provider, boolean enabled) {
		int code = LocationManager.GPS_PROVIDER.equals(provider) ? (enabled ? 2 : 1) : (enabled ? 4 : 3);
		for (TencentMapLBSApiListener listener : new ArrayList<TencentMapLBSApiListener>(listeners)) {
			listener.onStatusUpdate(code);
		}
	}
}

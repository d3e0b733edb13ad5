package com.tencent.tencentmap.lbssdk.service;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Iterator;

/**
 * GPS provider.
 * It requires the following manifest permission: <ul>
 * <li>android.permission.ACCESS_COARSE_LOCATION</li>
 * <li>android.permission.ACCESS_FINE_LOCATION</li></ul></br> 
 *
 */
public final class a {
	private Context a_5 = null;
	private b a_6 = null;
	private d a_7 = null;
	private static LocationManager a_3 = null;
	private static float a_4 = 0.0f;
	
	// Updated status
	private c a_8 = null;
	private boolean a_9 = false;
	private byte[] a_10 = new byte[0];
	private int a_11 = 1024;
	private long a_12 = 0;
	
	private boolean b = false;
	
	private int b_4 = 0;
	private int c = 0;
	
	public interface d {
		void a (c location);
		void a (int status);
	}
	
	public final class c implements Cloneable {
		private Location a = null;
		private long a_4 = 0;
		private int a_5 = 0; // satellites used in the fix
		
		public c (Location location, int satelliteCount, int fixedSatelliteCount, int fixQuality, long timestamp) {
			if (location != null) {
				this.a = new Location (location);
				this.a_5 = fixedSatelliteCount;
				this.a_4 = timestamp;
			}
		}
		public final Location a () {
			return a;
		}
		public final boolean a_4 () {
			return (a != null) && ((a_5 <= 0) || (a_5 >= 3)) && 
				(System.currentTimeMillis() - a_4 <= 1000 * 30); // 30 seconds
		}
		@Override
		public final Object clone () {
			c dup = null; 
			try {
				dup = (c) super.clone();
			} catch (Exception e) {}
			if (a != null) {
				dup.a = new Location (a);
			}
			return dup;
		}
	}
	
	// Counts the visible satellites and those used in the fix
	private void b () {
		c = b_4 = 0;
		GpsStatus gpsHardwareStatus = a_3.getGpsStatus(null);
		if (gpsHardwareStatus != null) {
			final int satelliteCountLimit = gpsHardwareStatus.getMaxSatellites();
			Iterator<GpsSatellite> it = gpsHardwareStatus.getSatellites().iterator();
			if (it != null) {
				while (it.hasNext() && (b_4 <= satelliteCountLimit)) {
					++b_4;
					GpsSatellite gps = it.next();
					if (gps.usedInFix()) {
						++c;
					}
				}
			}
		}
	}
	
	final class b implements GpsStatus.Listener, LocationListener {
		private a a_3 = a.this;
		
		// GpsStatus.Listener
		@Override
		public final void onGpsStatusChanged(int event) {
			switch (event) {
			case GpsStatus.GPS_EVENT_STARTED:
				a_3.a_11 |= 1;
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				a_3.a_11 &= ~1;
				break;
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				a_3.a_11 |= 2;
				break;
			default:
				break;
			}
			a_3.b ();
		}

		// LocationListener
		@Override
		public final void onLocationChanged (Location location) {
			if (location != null) {
				double latitude = location.getLatitude();
				double longitude = location.getLongitude();
				if ( !(latitude == 29.999998211860657 || longitude == 103.99999916553497 || 
						Math.abs(latitude) < 1E-8 || Math.abs(longitude) < 1E-8 || 
						latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180)) {
					a_3.a_12 = System.currentTimeMillis();
					a_3.b ();
					a_3.a_11 |= 2;
					a_3.a_8 = a_3.new c(location, a_3.b_4, a_3.c, a_3.a_11, a_3.a_12);
					if (a_3.a_7 != null) {
						a_3.a_7.a (a_3.a_8);
					}
				}
			}
		}
		@Override
		public final void onProviderDisabled(String provider) {
			if (provider != null && provider.equals("gps")) {
				a_3.c = a_3.b_4 = 0;
				a_3.a_11 = 0;
				if (a_3.a_7 != null) {
					a_3.a_7.a(a_3.a_11);
				}
			}
		}
		@Override
		public final void onProviderEnabled(String provider) {
			if (provider != null && provider.equals("gps")) {
				a_3.a_11 = 4;
				if (a_3.a_7 != null) {
					a_3.a_7.a(a_3.a_11);
				}
			}
		}
		@Override
		public final void onStatusChanged(String provider, int status,
				Bundle extras) {}
	}
	
	/**
	 * Stop the GPS provider and remove its listeners.
	 */
	public final void a () {
		synchronized (a_10) {
			if (a_9) {
				if (a_3 != null && a_6 != null) {
					a_3.removeGpsStatusListener(a_6);
					a_3.removeUpdates(a_6);
				}
				a_9 = false;
			}
		}
	}
	
	/**
	 * Start the inner GPS provider to receive all callback events.
	 * @return true if the GPS provider is started successfully
	 */
	public final boolean a (d callback, Context context) {
		boolean ret = true;
		
		synchronized (a_10) {
			// Already started
			if (a_9) {
				ret = true;
			// Invalid argument(s)
			} else if (context == null || callback == null) {
				ret = false;
			// Do the start
			} else {
				this.a_5 = context;
				this.a_7 = callback;
				try {
					a_3 = (LocationManager) this.a_5.getSystemService(Context.LOCATION_SERVICE);
					a_6 = new b();
					if (a_3 == null) {
						ret = false;
					} else if (a_6 == null) {
						ret = false;
					} else {
						try {
							// Get initial state first
							if (a_3.isProviderEnabled (LocationManager.GPS_PROVIDER)) {
								a_11 = 4;
							} else {
								a_11 = 0;
							}
							// Then start the gps
							a_3.requestLocationUpdates (LocationManager.GPS_PROVIDER, 1000L, 0f, a_6);
							a_3.addGpsStatusListener(a_6);
							a_9 = true;
							ret = true;
						} catch (Exception ex) {
							ret = false;
						}
					}
				} catch (Exception e) {
					ret = false;
				}
			}
		}
		
		return ret;
	}
}

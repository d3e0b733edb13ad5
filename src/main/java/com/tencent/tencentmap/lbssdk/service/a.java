/*
 * Wraps the platform GPS provider and forwards fixes and provider state to a d callback. a(d,
 * Context) registers one b object as both the location listener and the GPS status listener. b
 * keeps the status bit mask and the satellite counts up to date, wraps accepted locations in c
 * snapshots, and calls d.a(c) or d.a(int). a() unregisters b. Start and stop are serialised on
 * lock, and a start made while already running changes nothing.
 */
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
	private Context context = null;
	private b listener = null;
	private d callback = null;
	/**
	 * Static, so every instance shares the manager obtained by the most recent start.
	 */
	private static LocationManager locationManager = null;
	private static float a_4 = 0.0f;
	
	// Updated status
	private c fix = null;
	private boolean started = false;
	private byte[] lock = new byte[0];
	/**
	 * Bit mask: bit 1 is set while the GPS engine runs and bit 2 once a fix is seen; 4 means the
	 * provider is enabled and 0 that it is disabled. It holds 1024 until the first start.
	 */
	private int status = 1024;
	private long fixTime = 0;
	
	private boolean b = false;
	
	private int satellites = 0;
	private int usedInFix = 0;
	
	public interface d {
		void a (c location);
		void a (int status);
	}
	
	public final class c implements Cloneable {
		private Location location = null;
		private long time = 0;
		private int usedSatellites = 0; // satellites used in the fix
		
		/**
		 * Keeps a copy of the location, the used-satellite count and the timestamp. With a null
		 * location all three stay empty, and isValid() returns false.
		 */
		public c (Location location, int satelliteCount, int fixedSatelliteCount, int fixQuality, long timestamp) {
			if (location != null) {
				this.location = new Location (location);
				this.usedSatellites = fixedSatelliteCount;
				this.time = timestamp;
			}
		}
		public final Location a () {
			return location;
		}
		public final boolean isValid () {
			// Valid when a location exists, the used count is unknown (0 or less) or at least 3,
			// and the fix is at most 30 s old. For example, a fix 20 s old from 2 satellites is
			// rejected.
			return (location != null) && ((usedSatellites <= 0) || (usedSatellites >= 3)) && 
				(System.currentTimeMillis() - time <= 1000 * 30); // 30 seconds
		}
		@Override
		public final Object clone () {
			c dup = null; 
			try {
				dup = (c) super.clone();
			} catch (Exception e) {}
			// super.clone() shares the same Location object, so a fresh copy keeps the clone
			// independent of the original.
			if (location != null) {
				dup.location = new Location (location);
			}
			return dup;
		}
	}
	
	// Counts the visible satellites and those used in the fix
	private void b () {
		usedInFix = satellites = 0;
		GpsStatus gpsHardwareStatus = locationManager.getGpsStatus(null);
		if (gpsHardwareStatus != null) {
			final int satelliteCountLimit = gpsHardwareStatus.getMaxSatellites();
			Iterator<GpsSatellite> it = gpsHardwareStatus.getSatellites().iterator();
			if (it != null) {
				// The count is bounded by getMaxSatellites(); usedInFix counts only the satellites
				// that the receiver reports as used in the fix.
				while (it.hasNext() && (satellites <= satelliteCountLimit)) {
					++satellites;
					GpsSatellite gps = it.next();
					if (gps.usedInFix()) {
						++usedInFix;
					}
				}
			}
		}
	}
	
	final class b implements GpsStatus.Listener, LocationListener {
		
		// GpsStatus.Listener
		@Override
		public final void onGpsStatusChanged(int event) {
			// For example, after enabling the status is 4; STARTED makes it 5, FIRST_FIX makes it
			// 7, and STOPPED makes it 6. Every event, including the others, recounts the
			// satellites.
			switch (event) {
			case GpsStatus.GPS_EVENT_STARTED:
				status |= 1;
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				status &= ~1;
				break;
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				status |= 2;
				break;
			default:
				break;
			}
			b ();
		}

		// LocationListener
		@Override
		public final void onLocationChanged (Location location) {
			if (location != null) {
				double latitude = location.getLatitude();
				double longitude = location.getLongitude();
				// Drops locations that match either of two fixed coordinates, lie within 1E-8 of
				// zero on either axis, or fall out of range. Only accepted fixes update fixTime
				// and reach the callback.
				if ( !(latitude == 29.999998211860657 || longitude == 103.99999916553497 || 
						Math.abs(latitude) < 1E-8 || Math.abs(longitude) < 1E-8 || 
						latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180)) {
					fixTime = System.currentTimeMillis();
					b ();
					// A delivered location counts as a fix even if GPS_EVENT_FIRST_FIX never
					// arrived.
					status |= 2;
					fix = new c(location, satellites, usedInFix, status, fixTime);
					if (callback != null) {
						callback.a (fix);
					}
				}
			}
		}
		@Override
		public final void onProviderDisabled(String provider) {
			if (provider != null && provider.equals("gps")) {
				usedInFix = satellites = 0;
				status = 0;
				if (callback != null) {
					callback.a(status);
				}
			}
		}
		@Override
		public final void onProviderEnabled(String provider) {
			if (provider != null && provider.equals("gps")) {
				// Assigning 4 replaces the whole mask, so the started and fix bits stay clear
				// until new status events arrive.
				status = 4;
				if (callback != null) {
					callback.a(status);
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
		// Does nothing unless started, so repeated calls unregister the listener only once.
		synchronized (lock) {
			if (started) {
				if (locationManager != null && listener != null) {
					locationManager.removeGpsStatusListener(listener);
					locationManager.removeUpdates(listener);
				}
				started = false;
			}
		}
	}
	
	/**
	 * Start the inner GPS provider to receive all callback events.
	 * @return true if the GPS provider is started successfully
	 */
	public final boolean a (d callback, Context context) {
		boolean ret = true;
		
		synchronized (lock) {
			// Already started
			if (started) {
				// A running provider keeps its original callback and context, and the new
				// arguments are ignored.
				ret = true;
			// Invalid argument(s)
			} else if (context == null || callback == null) {
				ret = false;
			// Do the start
			} else {
				this.context = context;
				this.callback = callback;
				try {
					locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
					listener = new b();
					if (locationManager == null) {
						ret = false;
					} else if (listener == null) {
						ret = false;
					} else {
						try {
							// Get initial state first
							if (locationManager.isProviderEnabled (LocationManager.GPS_PROVIDER)) {
								// The starting mask depends only on whether the GPS provider is
								// enabled: 4 if it is, 0 if not.
								status = 4;
							} else {
								status = 0;
							}
							// Then start the gps
							locationManager.requestLocationUpdates (LocationManager.GPS_PROVIDER, 1000L, 0f, listener);
							locationManager.addGpsStatusListener(listener);
							started = true;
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

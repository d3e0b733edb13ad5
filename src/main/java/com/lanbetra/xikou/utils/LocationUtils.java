/*
 * Registers with the Tencent Map LBS SDK and turns its results into calls on a Loclistener. Each
 * constructor stores the context and callback and calls init, which builds the inner
 * LocationListener, hands it the callback and registers it with the SDK singleton. Every result is
 * forwarded as a LocationPonit. Results with Info 1, 3 or 4 also send a city and a detail address
 * and raise the shared times counter, so updates are removed after the fourth of them.
 */
package com.lanbetra.xikou.utils;

import android.content.Context;
import android.util.Log;

import com.tencent.tencentmap.lbssdk.TencentMapLBSApi;
import com.tencent.tencentmap.lbssdk.TencentMapLBSApiListener;
import com.tencent.tencentmap.lbssdk.TencentMapLBSApiResult;

/**
 * 腾讯地图SDK 定位方法
 */
public class LocationUtils {

	/**
	 * 定位
	 */
	private Context mContext;
	private Loclistener locListener;
	private LocationListener mListener;

	public LocationUtils(Context mContext,
			int poiTaxonomy, Loclistener locListener) {
		this.mContext = mContext;
		this.locListener = locListener;
		init(poiTaxonomy);
	}

	public LocationUtils(Context mContext, Loclistener locListener) {
		this.mContext = mContext;
		this.locListener = locListener;
		init();
	}

	public void init() {
		init(3);
	}

	public void init(int poiTaxonomy) {
		// The two fixed numbers are passed unchanged to the SDK listener constructor, with
		// poiTaxonomy as its middle argument.
		mListener = new LocationListener(2, poiTaxonomy, 1);
		mListener.setMlocListener(locListener);
		int ret = TencentMapLBSApi.getInstance().requestLocationUpdate(mContext, mListener);
		TencentMapLBSApi.getInstance().setGPSUpdateInterval(1000);
		// -2: Key 错误
		if (ret == -2) {
			Log.e("LocationUtil", "Key不正确. 请在manifest文件中设置正确的Key");
		}
	}
	
	public void remove() {
		TencentMapLBSApi.getInstance().removeLocationUpdate();
	}

	public class LocationListener extends TencentMapLBSApiListener {
		private Loclistener mlocListener;

		public void setMlocListener(Loclistener mlocListener) {
			this.mlocListener = mlocListener;
		}

		public LocationListener(int reqGeoType, int reqLevel, int reqDelay) {
			super(reqGeoType, reqLevel, reqDelay);
		}

		/**
		 * Coordinates are turned into strings by concatenation and sent on every result, before
		 * Info is examined.
		 */
		public void onLocationUpdate(TencentMapLBSApiResult locRes) {
			Log.i("", locRes.toString());
			LocationPonit ponit = new LocationPonit();
			ponit.latitude = locRes.Latitude + "";
			ponit.longitude = locRes.Longitude + "";
			if (mlocListener != null) {
				mlocListener.onLocationPonitUpdate(ponit);
			}
			// The detail here is Address then Name, each followed by a space. The city passed is
			// whatever an earlier Info 3 or 4 result stored, or empty if none has come yet.
			if (locRes.Info == 1) {
				if (mlocListener != null) {
					StringBuffer strBuilder = new StringBuffer();
					strBuilder.append(locRes.Address).append(" ");
					strBuilder.append(locRes.Name).append(" ");
					mlocListener.onLocationCityUpdate(currentCity, strBuilder.toString());
				}
				// times is never reset. Counted results 1, 2 and 3 change nothing; the fourth
				// makes it 4 > 3, and updates stop.
				times++;
				if (times > 3) {
					TencentMapLBSApi.getInstance().removeLocationUpdate();
				}
			}
			if (locRes.Info == 3) {
				if (mlocListener != null) {
					// A null or empty City keeps the previous value; "Unknown" is still stored,
					// though it is left out of the detail below.
					currentCity = (locRes.City != null && !"".equals(locRes.City)) ? locRes.City : currentCity;
					StringBuffer strBuilder = new StringBuffer();
					strBuilder.append(locRes.Province).append(" ");
					// Each part equal to "Unknown" is skipped, and each kept part except StreetNo
					// gets a trailing space. Province "P", City "Unknown", District "D" and the
					// rest "Unknown" gives "P D ".
					if (!"Unknown".equals(locRes.City)) {
						strBuilder.append(locRes.City).append(" ");
					}
					if (!"Unknown".equals(locRes.District)) {
						strBuilder.append(locRes.District).append(" ");
					}
					if (!"Unknown".equals(locRes.Town)) {
						strBuilder.append(locRes.Town).append(" ");
					}
					if (!"Unknown".equals(locRes.Village)) {
						strBuilder.append(locRes.Village).append(" ");
					}
					if (!"Unknown".equals(locRes.Street)) {
						strBuilder.append(locRes.Street).append(" ");
					}
					if (!"Unknown".equals(locRes.StreetNo)) {
						strBuilder.append(locRes.StreetNo);
					}
					mlocListener.onLocationCityUpdate(currentCity, strBuilder.toString());
					
				}
				times++;
				if (times > 3) {
					TencentMapLBSApi.getInstance().removeLocationUpdate();
				}
			}
			// Handled the same way as Info 3.
			if (locRes.Info == 4) {
				if (mlocListener != null) {
					currentCity = (locRes.City != null && !"".equals(locRes.City)) ? locRes.City : currentCity;
					StringBuffer strBuilder = new StringBuffer();
					strBuilder.append(locRes.Province).append(" ");
					if (!"Unknown".equals(locRes.City)) {
						strBuilder.append(locRes.City).append(" ");
					}
					if (!"Unknown".equals(locRes.District)) {
						strBuilder.append(locRes.District).append(" ");
					}
					if (!"Unknown".equals(locRes.Town)) {
						strBuilder.append(locRes.Town).append(" ");
					}
					if (!"Unknown".equals(locRes.Village)) {
						strBuilder.append(locRes.Village).append(" ");
					}
					if (!"Unknown".equals(locRes.Street)) {
						strBuilder.append(locRes.Street).append(" ");
					}
					if (!"Unknown".equals(locRes.StreetNo)) {
						strBuilder.append(locRes.StreetNo);
					}
					mlocListener.onLocationCityUpdate(currentCity, strBuilder.toString());
				}
				times++;
				if (times > 3) {
					TencentMapLBSApi.getInstance().removeLocationUpdate();
				}
			}
		}

		@Override
		public void onStatusUpdate(int status) {
			String strStatus = null;
			switch (status) {
			case 4:
				strStatus = "Wifi Enabled";
				break;
			case 3:
				strStatus = "Wifi Disabled";
				break;
			case 2:
				strStatus = "Gps Enabled";
				break;
			case 1:
				strStatus = "Gps Disabled";
				break;
			default:
				break;
			}
			// Codes 1 to 4 get a log label; any other code logs "null" through String.valueOf.
			Log.i("", String.valueOf(strStatus));
			// Forwards to the outer callback, which init also gave to this listener as
			// mlocListener.
			if (locListener != null) {
				locListener.onStatusUpdate(status);
			}
		}
	}

	private String currentCity = "";
	private int times = 0;

	public static interface Loclistener {
		public void onStatusUpdate(int status);

		public void onLocationPonitUpdate(LocationPonit ponit);

		public void onLocationCityUpdate(String city, String detail);
	}

}

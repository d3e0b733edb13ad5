/*
 * Stand-in for the Tencent location SDK's listener: the level of detail asked for, and the
 * callbacks for results and provider changes.
 */
package com.tencent.tencentmap.lbssdk;

public class TencentMapLBSApiListener {

	final int reqGeoType;
	final int reqLevel;
	final int reqDelay;

	public TencentMapLBSApiListener(int reqGeoType, int reqLevel, int reqDelay) {
		this.reqGeoType = reqGeoType;
		this.reqLevel = reqLevel;
		this.reqDelay = reqDelay;
	}

	public void onLocationUpdate(TencentMapLBSApiResult result) {
	}

	public void onStatusUpdate(int status) {
	}
}

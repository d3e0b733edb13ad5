/*
 * Stand-in for the Tencent location SDK's result: coordinates, and place names at level Info
 * (0 when only coordinates are known).
 */
package com.tencent.tencentmap.lbssdk;

public class TencentMapLBSApiResult {
	public int Info = 0;
	public double Latitude;
	public double Longitude;
	public double Accuracy;
	public String Province;
	public String City;
	public String District;
	public String Town;
	public String Village;
	public String Street;
	public String StreetNo;
	public String Name;
	public String Address;

	@Override
	public String toString() {
		return "Info=" + Info + " " + Latitude + "," + Longitude + " " + City;
	}
}

/*
 * Holds one fix's latitude and longitude as strings, empty until set.
 */
package com.lanbetra.xikou.utils;

/**
 * 位置坐标
 */
public class LocationPonit {
	public String latitude = "";
	public String longitude = "";
}

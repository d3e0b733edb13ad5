/*
 * Formats epoch milliseconds as yyyy-MM-dd HH:mm in the device's time zone, and tells whether a
 * time given in seconds falls on the current calendar day.
 */
package com.lanbetra.xikou.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

	public static String getDateToString1(String millis) {
		// A non-numeric string throws NumberFormatException.
		return getDateToString1(Long.parseLong(millis));
	}

	public static String getDateToString1(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
	}

	/**
	 * 1 when the time, in seconds, falls on today; 0 otherwise.
	 */
	public static int decideDateifIsToday(String seconds) {
		Calendar day = Calendar.getInstance();
		// Seconds are scaled to milliseconds; the year and day of year are then compared, both in
		// the default time zone.
		day.setTimeInMillis(Long.parseLong(seconds) * 1000);
		Calendar today = Calendar.getInstance();
		return day.get(Calendar.YEAR) == today.get(Calendar.YEAR)
				&& day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) ? 1 : 0;
	}
}

/*
 * Null-tolerant string checks: null turns into "" and whitespace-only counts as blank.
 */
package com.lanbetra.xikou.utils;

/**
 * 字符串工具
 */
public class StringUtil {

	public static boolean isBlank(Object o) {
		return o == null || o.toString().trim().length() == 0;
	}

	public static String Object2String(Object o) {
		return o == null ? "" : o.toString();
	}

	/**
	 * 大陆手机号：1 开头的 11 位数字
	 */
	public static boolean isPhoneNum(String phone) {
		// E.g. 13900000009 matches, while 12345678901 fails on its second digit.
		return phone != null && phone.matches("^1[3-9]\\d{9}$");
	}
}

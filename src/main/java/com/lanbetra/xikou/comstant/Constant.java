/*
 * Key names and small shared values used across the app. Most are final key strings, but
 * ISITEMSCROLL, LOOK_INTRDOUCE_VERSION and PAGENUMHOW are plain static fields any code can
 * reassign.
 */
package com.lanbetra.xikou.comstant;

/**
 * 常量类
 * 
 */
public class Constant {
	public static final String LAST_USER_NAME = "LAST_USER_NAME"; // 记住上次登录的用户

	public static final String LAST_USER_PASSWORD = "LAST_USER_PASSWORD"; // 上次登录的用户密码

	/** 是否保存上次登录的用户信息 */
	public static final String IS_SAVE_LAST_USER_INFO = "IS_SAVE_LAST_USER_INFO";

	public static final String EMPTY_STRING = "";

	public static final String ZERO = "0";

	public static final String DEVICEID = "DEVICEID"; // 记录唯一标示
        
     /**
      * Mutable static flag shared process-wide; it starts false on each launch.
      */
     public static boolean ISITEMSCROLL=false;

	public static String LOOK_INTRDOUCE_VERSION = "LOOK_INTRDOUCE";

	public static Integer PAGENUMHOW = 0;
}

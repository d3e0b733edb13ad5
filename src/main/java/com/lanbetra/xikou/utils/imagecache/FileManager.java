/*
 * Returns the same storage subfolder path below CommonUtils.getRootFilePath() whether or not an SD
 * card is reported.
 */
package com.lanbetra.xikou.utils.imagecache;

/**
 * 文件管理类
 * 
 *
 */
public class FileManager {
	
	/** 
	 * 得到保存路径
	 * @return
	 */
	public static String getSaveFilePath() {
		if (CommonUtils.hasSDCard()) {
			return CommonUtils.getRootFilePath() + "com.xikou/files/";
		} else {
			return CommonUtils.getRootFilePath() + "com.xikou/files/";
		}
	}
	

}

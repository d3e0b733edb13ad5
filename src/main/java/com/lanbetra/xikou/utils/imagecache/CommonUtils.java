/*
 * Picks the folder files are stored under: external storage when it is mounted, else a data
 * subfolder. Both results end with a slash, so file names can be appended directly.
 */
package com.lanbetra.xikou.utils.imagecache;

import android.os.Environment;

/**
 * 存储路径工具
 */
public class CommonUtils {

	public static boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The storage root, ending with "/": the SD card when it is mounted, else the data folder.
	 */
	public static String getRootFilePath() {
		if (hasSDCard()) {
			return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		}
		return Environment.getDataDirectory().getAbsolutePath() + "/data/";
	}
}

/*
 * Its constructor takes a context and keeps no state; the class has no other members.
 */
package com.lanbetra.xikou.utils.imagecache;

import android.content.Context;

/**
 * 图片下载器 (the adapters construct it; ImageLoader does the loading).
 */
public class ImageDownLoader {

	public ImageDownLoader(Context context) {
	}
}

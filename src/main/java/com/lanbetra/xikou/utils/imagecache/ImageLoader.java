/*
 * Downloads each picture once to a file named after its URL, then decodes that file and sets it on
 * the image view on the main thread. Two shared worker threads do the downloads for every
 * ImageLoader.
 */
package com.lanbetra.xikou.utils.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.torbebex.mobile.de.StorageEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures off the UI thread into image views, keeping each on disk under
 * FileManager.getSaveFilePath().
 */
public class ImageLoader {

	private static final ExecutorService executor = Executors.newFixedThreadPool(2);
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	public void DisplayImage(final String url, final ImageView imageView, boolean isRound) {
		// Tagging first, even for an empty URL, lets a late result for an earlier URL see the
		// changed tag and skip a reused view.
		imageView.setTag(url);
		if (url == null || url.length() == 0) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = loadBitmap(url);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null && url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private Bitmap loadBitmap(String url) {
		// The file name is the URL's hash code in hex; a hash of -1 gives ffffffff.
		File file = new File(FileManager.getSaveFilePath() + Integer.toHexString(url.hashCode()));
		try {
			// An existing file is used as it is, so a picture is fetched only once.
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				InputStream in = new URL(url).openStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) > 0) {
					bytes.write(buffer, 0, read);
				}
				in.close();
				StorageEngine.writeFile(file.getPath(), bytes.toByteArray());
			}
			return BitmapFactory.decodeFile(file.getPath());
		} catch (Exception e) {
			// Any download or decode failure gives null, and the view keeps its current image.
			return null;
		}
	}
}

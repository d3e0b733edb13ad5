/*
 * Static helpers for external storage folders and files, drawable lookup and scaled bitmap
 * decoding. The create and write methods take paths relative to the storage root from
 * getPhoneRootPath, while readFileContent and the file-based bitmap loader take full paths as
 * given. The createFile methods report their outcome as a status string instead of throwing. Both
 * bitmap loaders decode twice: first for the image size only, then with the sample size that
 * calculateInSampleSize derives.
 */
package com.lanbetra.xikou.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.lanbetra.xikou.shop.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class MyResource {
	/**
	 * 创建文件夹（二级目录）
	 * 
	 * @param file1
	 * @param file2
	 * @return
	 */
	public static String createFile(String file1, String file2) {
		// Stays "error1" when storage is not mounted or a mkdir fails; only "success" or a prompt
		// for a blank name replaces it.
		String filetPath = "error1";
		// The blank checks run outside the try, so a null argument throws instead of returning a
		// status.
		if (file1.equals("")) {
			filetPath = "请输入一级目录名称";
		} else if (file2.equals("")) {
			filetPath = "请输入二级目录名称";
		} else {
			try {
				if (Environment.getExternalStorageState().equals(
						android.os.Environment.MEDIA_MOUNTED)) {
					File file = new File(getPhoneRootPath().concat("/").concat(
							file1.trim()));

					// mkdir creates one level only, so the first-level folder must exist or be
					// made before the second; an existing folder counts as success.
					if (file.exists()) {
						File nFile = new File(getPhoneRootPath().concat(
								"/" + file1 + "/").concat(file2.trim()));
						if (nFile.exists()) {
							filetPath = "success";
						} else {
							if (nFile.mkdir()) {
								filetPath = "success";
							}
						}

					} else {

						if (file.mkdir()) {
							File nFile = new File(getPhoneRootPath().concat(
									"/" + file1 + "/").concat(file2.trim()));
							if (nFile.exists()) {
								filetPath = "success";
							} else {
								if (nFile.mkdir()) {
									filetPath = "success";
								}
							}
						}
					}
				}
			} catch (Exception e) {
			}
		}
		return filetPath;
	}

	/**
	 * "创建文件"
	 * 
	 * @param filePath
	 *            路径+文件名
	 * @return
	 */
	public static String createFile(String filePath) {
		// Returns "success", "error2" when the file cannot be created, "error1" when storage is
		// unmounted or the folders cannot be made, and "sys error" on any exception.
		String filetPath = "error1";

		try {
			if (Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {

				// Splits at the last '/': "docs/a/b.txt" gives folder "docs/a" and name "b.txt". A
				// path without '/' makes substring(0, -1) throw, which yields "sys error".
				String fileFloderPath = filePath.trim().substring(0,
						filePath.lastIndexOf('/'));
				String fileName = filePath.trim().substring(
						filePath.lastIndexOf('/') + 1, filePath.length());

				File file = new File(getPhoneRootPath().concat("/").concat(
						filePath.trim()));
				if (file.exists()) {
					filetPath = "success";
				} else {
					fileFloderPath = getPhoneRootPath().concat("/").concat(
							fileFloderPath.trim());
					Log.i("msg_fileList", fileFloderPath);
					File nFloderFile = new File(fileFloderPath);

					if (nFloderFile.exists()) {
						File nFile = new File(fileFloderPath.concat("/")
								.concat(fileName.trim()));
						if (nFile.exists()) {
							filetPath = "success";
						} else {
							if (nFile.createNewFile()) {
								filetPath = "success";
							} else {
								filetPath = "error2";
							}
						}

					} else {

						if (nFloderFile.mkdirs()) {
							File nFile = new File(fileFloderPath.concat("/")
									.concat(fileName.trim()));
							if (nFile.exists()) {
								filetPath = "success";
							} else {
								if (nFile.createNewFile()) {
									filetPath = "success";
								} else {
									filetPath = "error2";
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			filetPath = "sys error";
		}
		return filetPath;
	}

	/**
	 * 获得资源Id
	 * 
	 * @param resName
	 *            资源名称
	 * @return
	 */
	public static int getResourse(String resName) {
		// -1 is returned when no drawable field has that name or it cannot be read.
		int resID = -1;
		try {
			// Reads the static int field of that name from the generated drawable class by
			// reflection, so the name must match the resource name exactly.
			resID = Integer.valueOf(((R.drawable.class).getDeclaredField(resName)).get(null).toString());
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return resID;
	}

	/**
	 * 获得位图资源对象
	 * 
	 * @param fileName
	 *            图片名,包含路径
	 * @param reqWidth
	 *            压缩后的宽
	 * @param reqHeight
	 *            压缩后的高
	 * @return
	 */
	public static Bitmap getBitmapResourse(String fileName, int reqWidth,
			int reqHeight) {
		Bitmap bitmap = null;
		try {
			final BitmapFactory.Options options = new BitmapFactory.Options();

			// With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight, so this
			// first bitmap is null and no pixels are allocated.
			options.inJustDecodeBounds = true;
			bitmap = BitmapFactory.decodeFile(fileName, options);

			// Calculate inSampleSize
			options.inSampleSize = MyResource.calculateInSampleSize(options,
					reqWidth, reqHeight);

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(fileName, options);
		} catch (Exception e) {
		}
		return bitmap;
	}

	/**
	 * 获得位图资源对象
	 * 
	 * @param resID
	 *            资源Id
	 * @param reqWidth
	 *            压缩后的宽
	 * @param reqHeight
	 *            压缩后的高
	 * @return
	 */
	public static Bitmap getBitmapResourse(Resources res, int resID,
			int reqWidth, int reqHeight) {
		Bitmap bitmap = null;
		try {
			final BitmapFactory.Options options = new BitmapFactory.Options();

			options.inJustDecodeBounds = true;
			// Same two-pass decode as the file variant; options carry the bounds from this pass
			// into the sized second pass.
			bitmap = BitmapFactory.decodeResource(res, resID, options);

			// Calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, reqWidth,
					reqHeight);

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeResource(res, resID, options);
		} catch (Exception e) {
		}
		return bitmap;
	}

	/**
	 * 计算压缩比例
	 * 
	 * @param options
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		try {
			// Raw height and width of image
			// 图片原始高宽
			final int height = options.outHeight;
			final int width = options.outWidth;
			// Only a downscale is computed; an image within both limits keeps a sample size of 1.
			if (height > reqHeight || width > reqWidth) {
				// 选择压缩比例
				if (width > height) {
					// The shorter side is divided by its matching limit: a 4000x3000 image (width
					// x height) asked for 800x600 gives round(3000/600) = 5. A ratio under 0.5
					// rounds to 0, which the decoder treats as 1.
					inSampleSize = Math
							.round((float) height / (float) reqHeight);
				} else {
					inSampleSize = Math.round((float) width / (float) reqWidth);
				}
			}
		} catch (Exception ex) {
			inSampleSize = 1;
		}
		return inSampleSize;
	}

	/**
	 * 写文件
	 * 
	 * @param filePath
	 *            文件路径（相对于手机存储根目录的路径）
	 * @param data
	 *            数据
	 * @param ifSavaData
	 *            是否需要加入原有数据，true需要
	 */
	public static void writeFileData(String filePath, String data,
			boolean ifSavaData) {
		// ifSavaData is passed as the append flag, so true adds to the end of the file and false
		// replaces it; the text is written as UTF-8, and a missing folder only prints a
		// FileNotFoundException.
		try (FileOutputStream fout = new FileOutputStream(getPhoneRootPath()
					.concat("/").concat(filePath), ifSavaData)) {
			Writer out = new BufferedWriter(new OutputStreamWriter(fout,
					"utf-8"));
			out.write(data);

			out.close();
			fout.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取文件内容
	 * 
	 * @param fileName
	 * @return
	 */
	public static List<String> readFileContent(String fileName) {
		// Each line becomes one entry without its terminator; on a read error the lines read so
		// far are returned.
		List<String> fileContent = new ArrayList<String>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(fileName));
			String tempString = null;
			while ((tempString = reader.readLine()) != null) {
				fileContent.add(tempString);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
				}
			}
		}
		return fileContent;
	}

	/**
	 * 获取手机存储路径
	 * 
	 * @return
	 */
	public static String getPhoneRootPath() {
		String result = "";
		try {
			// An empty string is returned if the directory cannot be obtained, which turns derived
			// paths into ones like "/name".
			result = Environment.getExternalStorageDirectory().getPath();
		} catch (Exception e) {

		}
		return result;
	}
}

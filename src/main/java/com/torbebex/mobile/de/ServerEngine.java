/*
 * Sends form-encoded POST requests to a server whose base URL comes from a system property, and
 * keeps a file cache of responses keyed by request. serverCall turns the parameter map into
 * RequestParams through encodeCmd, which adds the login token and GPS position held by DE. It then
 * posts asynchronously with an HttpResponseHandler that carries the command name, parameters,
 * callback and cache flag. The cache file name is the MD5 of the command plus its JSON parameters,
 * and read, write and remove all share it. decodeCmd parses stored or received text, decrypting it
 * first when encryption is "true".
 */
package com.torbebex.mobile.de;

import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ServerEngine {
	/**
	 * Hashes cmd_id followed by the Gson JSON of the parameters, so calls with the same command
	 * and the same JSON share one file. The hex text comes from BigInteger, which drops leading
	 * zeros: a digest that starts with 0x0a gives a name starting with "a", so names can be
	 * shorter than 32 characters. Returns null if MD5 is unavailable.
	 */
	@SuppressWarnings("unchecked")
	public static String getMD5FromRequest(String cmd_id, Map<String, Object> cmd_params) {
		// Create cache file name
		String request = cmd_id;
		Gson gson = new Gson();
		request += gson.toJson(cmd_params);
		String request_cache_name = null;
		MessageDigest md5Digest;
		try {
			md5Digest = MessageDigest.getInstance("MD5");
			md5Digest.update(request.getBytes());
			request_cache_name = new BigInteger(1, md5Digest.digest()).toString(16);
		} catch (Exception e) {
			return null;
		}
		return request_cache_name;
	}
	
	/**
	 * Derives the same name as writeDataToCache, so it deletes the file that the write created for
	 * these arguments; it returns the result of StorageEngine.removeFile.
	 */
	public static boolean removeRequestCache(String cmd_id, Map<String, Object> cmd_params) {
		String cache_name = getMD5FromRequest(cmd_id, cmd_params);
		// Remove cache
		String cache_path = DE.getCachePath() + cache_name;
		return StorageEngine.removeFile(cache_path);
	}
	
	/**
	 * Returns the "data" entry of the decoded cache file. It returns null when no name can be
	 * made, the file cannot be read, or decoding gives null. The stored text must therefore be in
	 * the form decodeCmd expects.
	 */
	@SuppressWarnings("unchecked")
	public static Object readDataFromCache(String cmd_id, Map<String, Object> cmd_params) {
		// Generate the cache filename
		Object data = null;
		String cache_name = getMD5FromRequest(cmd_id, cmd_params);
		if (cache_name != null) {
			String cache_path = DE.getCachePath() + cache_name;
			// Read the cache
			String result = StorageEngine.readFile(cache_path);
			// Decode the data
			if (result != null) {
				Map<String, Object> result_map = decodeCmd(result); 
				if (result_map != null) {
					data = result_map.get("data");
				}
			}
		}
		return data;
	}
	
	public static boolean writeDataToCache(String cmd_id, Map<String, Object> cmd_params, String result) {
		// Generate the cache filename
		String cache_name = getMD5FromRequest(cmd_id, cmd_params); 
		// Returns false without touching the disk when no cache name can be made.
		if (cache_name == null) {
			return false;
		}
		String cache_path = DE.getCachePath() + cache_name;
		return StorageEngine.writeFile(cache_path, result);
	}
	
	/**
	 * With is_api true, it returns whatever an earlier response cached for these arguments,
	 * because the request just started has not finished yet; otherwise it returns null.
	 */
	public static Object serverCall(String cmd_id, Map<String, Object> cmd_data, ServerCallback callback, boolean is_api) {
		// Send request
		try {
			// An empty map replaces null, so encodeCmd and the handler always get a map, and the
			// cache key uses the JSON of the empty map.
			if (cmd_data == null) {
				// Create a cmd_data if null passed
				cmd_data = new HashMap<String, Object>();
			}
			HttpResponseHandler http_response_handler = new HttpResponseHandler();
			http_response_handler.setCallName(cmd_id);
			http_response_handler.setCallParams(cmd_data);
			http_response_handler.setCallback(callback);
			http_response_handler.setCache(is_api);
			AsyncHttpClient client = new AsyncHttpClient();
			// 10,000 ms timeout; post() returns at once, and the reply reaches
			// http_response_handler later.
			client.setTimeout(1000*10);
			Log.i("server call-->", "start");
			client.post(serverCallUrl(cmd_id), encodeCmd(cmd_data), http_response_handler);
			Log.i("server call-->", serverCallUrl(cmd_id));
		} catch (Exception e) {
			// Errors while building or sending are only logged; nothing here reports them to the
			// callback.
			Log.i("server call-->", e.toString());
		}
		
		// Search data in the cache
		return (is_api) ? readDataFromCache(cmd_id, cmd_data) : null;
	}
	
	/**
	 * Non-API calls skip the cache, so this always returns null.
	 */
	public static Object serverCall(String cmd_id, Map<String, Object> cmd_data, ServerCallback callback) {
		return serverCall(cmd_id, cmd_data, callback, false);
	}
	
	/**
	 * Each value is sent as its toString(), and a null value is logged and sent as an empty
	 * string. The token is added only when DE's user id is non-empty and not "0", and gps_x and
	 * gps_y only when both coordinates are non-empty.
	 */
	private static RequestParams encodeCmd(Map<String, Object> data) {
		RequestParams request = new RequestParams();
		Set<String> keys = data.keySet();
		for (Iterator<String> iter = keys.iterator(); iter.hasNext();) {
			String key = iter.next();
			Object value = data.get(key);
			if(value == null){
				Log.d("encodenull", key);
				value = "";
			}
			request.put(key, value.toString());
		}
		// 判断是否已登录
		if (DE.getUserId().length() > 0 && !DE.getUserId().equals("0")) {
			request.put("token", DE.getUserPassword());
			
		}
		// 发送GPS坐标
		if ((DE.getUserGpsX() != null) && (DE.getUserGpsY() != null) && DE.getUserGpsX().length() > 0 && DE.getUserGpsY().length() > 0) {
			request.put("gps_x", DE.getUserGpsX());
			request.put("gps_y", DE.getUserGpsY());
		}
		// Return
		return request;
	}
	
	public static Map<String, Object> decodeCmd(String content) {
		Log.i("outputLogss", "response-->"+encryption);
		// Only the exact string "true" turns on decryption; any other value, including "TRUE",
		// parses the text as plain JSON.
		if ("true".equals(encryption)) {
			return (Map) DE.fromJson(DES.decryptDES(content, "YOUR_KEY"), Map.class);
		} else {
			return (Map) DE.fromJson(content, Map.class);
		}
	}
	
	private static String serverCallUrl(String cmd_id) {
		// The system property shop.server overrides the default base, which ends with "/"; cmd_id
		// is appended directly after it.
		return System.getProperty("shop.server", "http://api2.shop-service.example/vapi/")+cmd_id;
	}
	private static String serverCallImage(String cmd_id) {
		// Same scheme for file uploads, using the shop.image.server property.
		return System.getProperty("shop.image.server", "http://api.shop-images.example/vapi/")+cmd_id;
	}
	/**
	 * Kept as text; decodeCmd compares it against "true".
	 */
	private static String encryption = "false";

	public static String getEncryption() {
		return encryption;
	}

	public static void setEncryption(String encryption) {
		ServerEngine.encryption = encryption;
	}
	
	/**
	 * 发送录音文件
	 */
	public static void sendAudioToShops(String cmd_id, Map<String, Object> cmd_data,File audioFile,ServerCallback callback){
		// Send request
		if (cmd_data == null) {
			// Create a cmd_data if null passed
			cmd_data = new HashMap<String, Object>();
		}
		HttpResponseHandler http_response_handler = new HttpResponseHandler();
		http_response_handler.setCallName(cmd_id);
		http_response_handler.setCallParams(cmd_data);
		http_response_handler.setCallback(callback);
		http_response_handler.setCache(false);
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams param = new RequestParams();
		try {
			Set<String> keys = cmd_data.keySet();
			for (Iterator<String> iter = keys.iterator(); iter.hasNext();) {
				String key = iter.next();
				Object value = cmd_data.get(key);
				param.put(key, value.toString());
			}
			// Putting a File throws FileNotFoundException when the file is missing; onFailure then
			// receives it and nothing is posted.
			param.put("audiofile", audioFile);
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			http_response_handler.onFailure(e);
			return;
		}
		client.post(serverCallUrl(cmd_id), param, http_response_handler);
	}
	
	/**
	 * 上传文件
	 * @param cmd_id	要调用的接口ID
	 * @param form_name	文件的表单字段名
	 * @param file	要上传的文件
	 * @param callback	接口回调函数对象ServerCallback
	 */
	public static void uploadFile(String cmd_id, String form_name,File file, ServerCallback callback) {
		HttpResponseHandler http_response_handler = new HttpResponseHandler();
		http_response_handler.setCallName(cmd_id);
		http_response_handler.setCallParams(new HashMap<String, Object>());
		http_response_handler.setCallback(callback);
		http_response_handler.setCache(false);
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		try {
			// The credentials come from DE, while the parameter map given to the handler stays
			// empty.
			params.put("userid", DE.getUserId());
			params.put("token", DE.getUserPassword());
			params.put(form_name, file);
			// Set just before posting; unlike the uploadFill methods, this one posts to the main
			// server.
			DE.isUpLoad = true;
			client.post(serverCallUrl(cmd_id), params, http_response_handler);
		} catch (Exception e) {
			e.printStackTrace();
			http_response_handler.onFailure(e);
		}
	}
	
	/**
	 * 上传文件
	 * @param cmd_id	要调用的接口ID
	 * @param form_name	文件的表单字段名
	 * @param file	要上传的文件
	 * @param callback	接口回调函数对象ServerCallback
	 */
	public static void uploadFillLog(String cmd_id, String form_name,File file, ServerCallback callback) {
		HttpResponseHandler http_response_handler = new HttpResponseHandler();
		http_response_handler.setCallName(cmd_id);
		http_response_handler.setCallParams(new HashMap<String, Object>());
		http_response_handler.setCallback(callback);
		http_response_handler.setCache(false);
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		try {
			// Each uploadFill method differs only in this fixed dtoken value and posts to the URL
			// from serverCallImage. A missing file or any other exception goes to onFailure
			// instead of being posted.
			params.put("dtoken", "shopnc_upload_store_logo!");
			params.put(form_name, file);
			client.post(serverCallImage(cmd_id), params, http_response_handler);
		} catch (Exception e) {
			e.printStackTrace();
			http_response_handler.onFailure(e);
		}
	}
	public static void uploadFillImage(String cmd_id, String form_name,File file, ServerCallback callback) {
		HttpResponseHandler http_response_handler = new HttpResponseHandler();
		http_response_handler.setCallName(cmd_id);
		http_response_handler.setCallParams(new HashMap<String, Object>());
		http_response_handler.setCallback(callback);
		http_response_handler.setCache(false);
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		try {
			params.put("dtoken", "shopnc_upload_storepic!");
			params.put(form_name, file);
			client.post(serverCallImage(cmd_id), params, http_response_handler);
		} catch (Exception e) {
			e.printStackTrace();
			http_response_handler.onFailure(e);
		}
	}public static void uploadFillLicense(String cmd_id, String form_name,File file, ServerCallback callback) {
		HttpResponseHandler http_response_handler = new HttpResponseHandler();
		http_response_handler.setCallName(cmd_id);
		http_response_handler.setCallParams(new HashMap<String, Object>());
		http_response_handler.setCallback(callback);
		http_response_handler.setCache(false);
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		try {
			// Same flow as uploadFillLog; only the dtoken differs.
			params.put("dtoken", "shopnc_upload_license!");
			params.put(form_name, file);
			client.post(serverCallImage(cmd_id), params, http_response_handler);
		} catch (Exception e) {
			e.printStackTrace();
			http_response_handler.onFailure(e);
		}
	}public static void uploadFilltaxpic(String cmd_id, String form_name,File file, ServerCallback callback) {
		HttpResponseHandler http_response_handler = new HttpResponseHandler();
		http_response_handler.setCallName(cmd_id);
		http_response_handler.setCallParams(new HashMap<String, Object>());
		http_response_handler.setCallback(callback);
		http_response_handler.setCache(false);
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		try {
			params.put("dtoken", "shopnc_upload_taxpic!");
			params.put(form_name, file);
			client.post(serverCallImage(cmd_id), params, http_response_handler);
		} catch (Exception e) {
			e.printStackTrace();
			http_response_handler.onFailure(e);
		}
	}public static void uploadFillOrganization(String cmd_id, String form_name,File file, ServerCallback callback) {
		HttpResponseHandler http_response_handler = new HttpResponseHandler();
		http_response_handler.setCallName(cmd_id);
		http_response_handler.setCallParams(new HashMap<String, Object>());
		http_response_handler.setCallback(callback);
		http_response_handler.setCache(false);
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		try {
			// Same flow again, with its own dtoken.
			params.put("dtoken", "shopnc_upload_organization!");
			params.put(form_name, file);
			client.post(serverCallImage(cmd_id), params, http_response_handler);
		} catch (Exception e) {
			e.printStackTrace();
			http_response_handler.onFailure(e);
		}
	}
}

/*
 * Acts as the static entry point of the data layer. It keeps login and app settings in the private
 * "global" SharedPreferences and holds version and location values in static fields. Server calls
 * and class-tree queries are forwarded to ServerEngine and to a lazily created DataEngine.
 * setApplicationContext must run before any method that touches global variables or paths, because
 * they dereference the stored context. HttpResponseHandler clears the isUpLoad flag when a reply
 * or failure arrives; while the flag is set, setUserId and setUserPassword ignore changes.
 */
package com.torbebex.mobile.de;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

// Data Engine Class

public class DE {
	
	public static boolean isUpLoad = false;
	
	//----------------------------------------------------------------------------------
	// Basic Function
	//----------------------------------------------------------------------------------	
	//设置应用ID
	public static void setAppId( String aid ) {
		setGlobalVar( "appId", aid );
	}
	
	public static String getAppId() {
		return getGlobalVar( "appId" );
	}
	
	//版本号
	private static String appVersion = "";
	
	public static void setAppVersion( String version ) {
		appVersion = version;
	}
	
	public static String getAppVersion() {
		return appVersion;
	}
	
	public static String getTerminalId() {
		return Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	private static String uuid = "";
	public static void setUUID( String _uuid ) {
		uuid = _uuid;
	}
	
	public static String getUUID() {
		return uuid;
	}
	
	public static String getTerminalName() {
		return "Android";
	}
	
    public static void setEncryption( String encryption ) {
    	ServerEngine.setEncryption(encryption);
    }
    
    public static String getEncryption() {
        return ServerEngine.getEncryption();
    }
	
	//用户登录的ID，用于用户目录及多用户的区分
    public static String getUserId() {
    	// The first call that finds a non-empty stored user id triggers a class-list reload.
    	// isLoaded stops later calls from repeating it until setUserId resets the flag.
    	String userId = getGlobalVar("userId");
    	if(!isLoaded && userId!=null && !userId.equals("")) {
    		isLoaded = true;
    		reload();
    	}
    	return userId;
    }
	
	private static boolean isLoaded = false;
    public static void setUserId( String uid ) {
    	Log.i("", "isUpLoad1:"+isUpLoad);
    	// While isUpLoad is set, the whole call is ignored. Otherwise it drops cached arrays,
    	// stores the new id and rearms the one-time reload in getUserId. HttpResponseHandler calls
    	// this with "" on error 1001.
    	if(!isUpLoad) {
	    	getDataEngine().unload();
	    	setGlobalVar( "userId", uid );
	    	isLoaded = false;
    	}
    }
    
    public static String getShoperId() {
    	return getGlobalVar( "shoperId" );
    }
    
    public static void setShoperId( String uid ) {
    	setGlobalVar( "shoperId", uid );
    }
    
    public static String getUserPassword() {
    	String password = getGlobalVar( "userPassword" );
    	return password;
    }
    
    public static void setUserPassword( String pwd ) {
    	Log.i("", "isUpLoad1:"+isUpLoad);
    	// Unlike setUserId, this always clears isUpLoad afterwards, even when the write was
    	// skipped. Example: with isUpLoad true, setUserId("") then setUserPassword("") skip both
    	// writes and leave isUpLoad false.
    	if(!isUpLoad)
    		setGlobalVar( "userPassword", pwd );
    	isUpLoad = false;
    }    
    
    public static boolean isLogin() {
    	getUserPassword();
    	getUserId();
    	// Reading the user id here may trigger the one-time reload. The result is true only when
    	// both the stored id and password are non-null and non-empty.
    	return ( getUserId() !=null && getUserId().length() > 0 && getUserPassword()!=null && getUserPassword().length() > 0);
    }
    
    public static String getUserCity() {
    	// Falls back to a fixed default city only when nothing is stored; a stored empty string is
    	// returned as is.
    	return getGlobalVar( "userCity" ) == null ? "长沙市":getGlobalVar( "userCity" );
    }
    
    public static void setUserCity( String city ) {
    	setGlobalVar( "userCity", city );
    }
    
    //用户坐标
    private static String userGpsX = null;
    private static String userGpsY = null;
    
    public static String getUserGpsX() { return userGpsX; };
    public static void setUserGpsX(String x) { userGpsX = x; }
    public static String getUserGpsY() { return userGpsY; };
    public static void setUserGpsY(String y) { userGpsY = y; }
    
    //根据类名得到子类列表
    public static List<Object> getChildrensFromClassId( String class_id ) {
    	return getDataEngine().getChildrensFromClassId(class_id);
    }
    
    //调用服务器
    public static Object serverCall( String action, Map<String, Object> params, ServerCallback callback ) {
    	return ServerEngine.serverCall(action, params, callback);
    }
    
    //取得Application Context (用于读取全局量)
    private static Context applicationContext = null; 
    public static Context getApplicationContext() {	return applicationContext; }
    public static void setApplicationContext( Context context ) {
    	applicationContext = context;
    }
    
 //全局变量
 	static public String getGlobalVar(String key) {
 		Context context = getApplicationContext();
 		// Values are plain strings, and a key never set reads as null.
 		SharedPreferences storage = context.getSharedPreferences("global", Context.MODE_PRIVATE );
 		String value = storage.getString(key, null);
 		return value;
 	}
 	
 	static public void setGlobalVar(String key, String value ) {
 		Context context = getApplicationContext();
 		SharedPreferences storage = context.getSharedPreferences("global", Context.MODE_PRIVATE );
 		SharedPreferences.Editor edit = storage.edit();
 		edit.putString(key, value);
 		// commit writes synchronously on the calling thread.
 		edit.commit();
 	}	
    
    //----------------------------------------------------------------------------------
	// DataEngine处理
	//----------------------------------------------------------------------------------	
 	
 	private static DataEngine dataEngine = null;
 	/**
 	 * Created on first use without synchronization; every data-engine call goes through this
 	 * single instance.
 	 */
 	private static DataEngine getDataEngine() {
 		if( dataEngine == null ) {
 			dataEngine = new DataEngine();
 		}
 		return dataEngine;
 	}
 	
 	//----------------------------------------------------------------------------------
 	// 本地数据处理
 	//----------------------------------------------------------------------------------
 	public static String getAppPath() {
 		// Returns null when the package lookup fails, and the path getters then build strings
 		// beginning with "null".
 		Context context = getApplicationContext();
 		PackageManager pkgMgr = context.getPackageManager();
 		String pkgName = getApplicationContext().getPackageName();
 		String dataDir = null;
 		try {
 			PackageInfo pkgInfo = pkgMgr.getPackageInfo( pkgName, 0);
 			dataDir = pkgInfo.applicationInfo.dataDir;
 		} catch( Exception e ) {
 			
 		}
 		return dataDir;
 	}
 	
 	public static String getMainPath() {
 		String userPath = getAppPath();
 		// Example: app directory D and user id 42 give "D/42/". With no stored user, the segment
 		// reads "null".
 		return userPath + "/" + getUserId() + "/";
 	}
 	
 	//应用本地存储DATA目录
 	public static String getDataPath() {
 		String dP = getMainPath() + "DATA/";
 		return dP;
 	}
 	
 	//应用本地存储CACHE目录
 	public static String getCachePath() {
 		String dP = getMainPath() + "CACHE/";
 		return dP;
 	}
 	
 	//应用本地存储MEDIA目录
 	public static String getMediaPath() {
 		String dP = getMainPath() + "MEDIA/";
 		return dP;
 	}	
 	
 	//建立目录
 	public static void initUserDir() {
 		// Creates the main path before its DATA, CACHE and MEDIA subdirectories.
 		StorageEngine.createPath(getMainPath());
 		StorageEngine.createPath(getDataPath());
 		StorageEngine.createPath(getCachePath());
 		StorageEngine.createPath(getMediaPath());
 	}
 	
 	//----------------------------------------------------------------------------------
 	// 服务器调用回调
 	//----------------------------------------------------------------------------------
 	
 	public static boolean serverCallback(String name, Map<String, Object> data,
 			boolean success, int err_code, String err_desc, Map<String, Object> request_params) {
 		return getDataEngine().serverCallback( name, data, success, err_code, err_desc, request_params );
 	}
 	
 	//----------------------------------------------------------------------------------
 	// 根据模块id得到模块名称
 	//---------------------------------------------------------------------------------- 	
 	public static String getModuleName(String moduleId) {
 		DBArray moduleRecords = DBArray.getArrayFromName("modules");
 		DBRecord record = moduleRecords.getFromId(moduleId);
 		return record != null ? record.getString("MODULE_NAME") : "";
 	}

 	//----------------------------------------------------------------------------------
 	// 重新从服务器读取数据
 	//---------------------------------------------------------------------------------- 
 	private static long prevReloadTime = 0;
 	public static void reload() {
 		long now = System.currentTimeMillis();
 		// Allows at most one reload per 2000 ms; a call inside that window is dropped, not
 		// deferred.
 		if( now - prevReloadTime > 2000 ) {
 			prevReloadTime = now;
 			getDataEngine().reload();
 		}
 	}
 	
 	//----------------------------------------------------------------------------------
 	// 卸载数据
 	//---------------------------------------------------------------------------------- 	
 	public static void unload() {
 		getDataEngine().unload();
 	}
 	
 	//----------------------------------------------------------------------------------
 	// JSON处理
 	//---------------------------------------------------------------------------------- 
 	
 	private static ObjectMapper mapper = new ObjectMapper();
 	
 	/**
 	 * Any Jackson failure is swallowed and returns null, so callers can't tell bad input from a
 	 * null result.
 	 */
 	static public Object fromJson(String json_string, Class c) {
 		Object object = null;
 		try {
			object = mapper.readValue(json_string, c);
		} catch (Exception e) {}
 		return object;
 	} 
 	
 	static public String toJson(Object object) {
 		String json_string = null;
 		try {
			json_string = mapper.writeValueAsString(object);
		} catch (Exception e) {}
 		return json_string;
 	}
 	
 	//----------------------------------------------------------------------------------
 	// Data Model Class
 	//----------------------------------------------------------------------------------
 	
 	private static HashMap<String, Class> classMap = new HashMap<String, Class>();
 	
 	/**
 	 * A later registration for the same type replaces the earlier class.
 	 */
 	public static void setClass( String type, Class c ) {
 		classMap.put(type, c); 		
 	}
 	
 	
 	public static Class getClass( String type ) {
 		return classMap.get(type); 		
 	}

 	
	//----------------------------------------------------------------------------------
	// Basic Function
	//---------------------------------------------------------------------------------- 
	//数字转换成字符串
	//只取数字整数部分
	static public String getStringFromNumber(Object o) {
		String result;
		int number;
		if(o != null) {
			try {
				// The int cast truncates toward zero: "12.7" gives "12" and "-3.9" gives "-3".
				// Text that isn't numeric is returned through toString, and null gives "".
				number = (int) Double.parseDouble(o.toString());
			} catch (NumberFormatException e) {
				return o.toString();
			}
			result = String.valueOf(number);
		} else
			result = "";
		return result;
	}
	
 	
}

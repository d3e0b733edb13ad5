/*
 * Reads and writes string settings kept in one private SharedPreferences file named by
 * CONFIG_NAME. config() copies four known keys into a fresh map with defaults, getConfig() reads
 * any single key, and saveConfig() writes one key and commits it at once. All three methods are
 * static and synchronized, so calls from different threads take turns on the class lock.
 */
package com.lanbetra.xikou.application;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanbetra.xikou.comstant.Constant;

import java.util.HashMap;
import java.util.Map;

public class SharedPreferencesConfig {
    
    /**
     * Every method opens the file under this name, so renaming it leaves previously saved values
     * behind in the old file.
     */
    public static final String CONFIG_NAME = "xikou_shop_CONFIG";
    
    /**
     * 获取配置
     */
    public static synchronized Map<String, String> config(Context context) {
        
        // A new map is built on each call, so callers get a snapshot and changing it does not
        // touch the stored file.
        Map<String, String> configMap = new HashMap<String, String>();
        
        SharedPreferences sharedPreferences = context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
        configMap.put(Constant.DEVICEID, sharedPreferences.getString(Constant.DEVICEID, Constant.EMPTY_STRING));
        configMap.put(Constant.LAST_USER_NAME, sharedPreferences.getString(Constant.LAST_USER_NAME, Constant.EMPTY_STRING));
        configMap.put(Constant.LAST_USER_PASSWORD, sharedPreferences.getString(Constant.LAST_USER_PASSWORD, Constant.EMPTY_STRING));
        // Unlike the three text keys, which default to an empty string, this flag defaults to "0"
        // when it was never saved.
        configMap.put(Constant.IS_SAVE_LAST_USER_INFO, sharedPreferences.getString(Constant.IS_SAVE_LAST_USER_INFO, Constant.ZERO));
        
        return configMap;
    }
    
    /**
     * 保存配置
     */
    public static synchronized void saveConfig(Context context, String keyName, String keyValue) {
        
        SharedPreferences sharedPreferences = context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(keyName, keyValue);
        // commit() writes synchronously on the calling thread, so a value saved here is on disk
        // before the method returns.
        editor.commit();
    }
    
    /**
     * 获取配置值
     * @param context 上下文
     * @param keyName key
     * @return 配置值
     */
    public static synchronized String getConfig(Context context, String keyName) {
        
        SharedPreferences sharedPreferences = context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
        // A missing key yields the text "false", not null, so callers compare strings rather than
        // check for null.
        String value = sharedPreferences.getString(keyName,"false");
        return value;
    }

}

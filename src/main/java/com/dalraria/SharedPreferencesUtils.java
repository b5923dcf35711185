/*
 * Wraps one private preferences file in a single shared instance, with put and get calls that
 * dispatch on the value's type. Every write is committed synchronously through the one Editor
 * created with the instance.
 */
package com.dalraria;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class SharedPreferencesUtils {
    private static final String SP_NAME = "NativeStorage";
    private static SharedPreferencesUtils sharedPreferencesUtils;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    public static final String  KEY_SCENE_DATA= "GalnetiaSceneJsonObject";

    private SharedPreferencesUtils(Context context) {
        // The instance keeps the preferences of the first Context passed in; later getInstance
        // calls ignore their Context.
        sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public static SharedPreferencesUtils getInstance(Context context) {
        synchronized (SharedPreferencesUtils.class) {
            if (sharedPreferencesUtils == null)
                sharedPreferencesUtils = new SharedPreferencesUtils(context);
            return sharedPreferencesUtils;
        }
    }

    /**
     * 通用保存方法，其他类型按toString()保存为字符串
     * 取出 object 类型时 需要强制类型转换
     */
    public void put(String key, Object value) {
        // Chooses the typed setter from the runtime type of value. Other types are stored as their
        // toString text, and a null value throws NullPointerException at value.toString().
        if (value instanceof String)
            editor.putString(key, (String) value);
        else if (value instanceof Integer)
            editor.putInt(key, (Integer) value);
        else if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Float)
            editor.putFloat(key, (Float) value);
        else if (value instanceof Long)
            editor.putLong(key, (Long) value);
        else
            editor.putString(key, value.toString());
        // commit writes to disk before returning; its boolean result is not checked.
        editor.commit();
    }

    /**
     * 通用获取sharedPreferences，默认值类型未知且没有值时返回null
     */

    public Object getSharedPreference(String key, Object defaultObject) {
        // The default's type picks the getter, so it must match the stored type or
        // SharedPreferences throws ClassCastException. For example, a String default returns the
        // stored string, or the default when the key is absent.
        if (defaultObject instanceof String)
            return sharedPreferences.getString(key, (String) defaultObject);
        else if (defaultObject instanceof Integer)
            return sharedPreferences.getInt(key, (Integer) defaultObject);
        else if (defaultObject instanceof Boolean)
            return sharedPreferences.getBoolean(key, (Boolean) defaultObject);
        else if (defaultObject instanceof Float)
            return sharedPreferences.getFloat(key, (Float) defaultObject);
        else if (defaultObject instanceof Long)
            return sharedPreferences.getLong(key, (Long) defaultObject);
        else
            return sharedPreferences.getString(key, null);
    }

    /**
     * 移除某个key值已经对应的值
     */
    public void remove(String key) {
        editor.remove(key);
        editor.commit();
    }

    /**
     * 清除所有数据
     */
    public void clear() {
        editor.clear();
        editor.commit();
    }

    /**
     * 查询某个key是否存在
     */
    public Boolean contain(String key) {
        return sharedPreferences.contains(key);
    }

    /**
     * 返回所有的键值对
     */
    public Map<String, ?> getAll() {
        return sharedPreferences.getAll();
    }
}

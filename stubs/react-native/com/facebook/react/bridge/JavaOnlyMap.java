// Stand-in for React Native's JavaOnlyMap: a ReadableMap and WritableMap over a LinkedHashMap; toString
// writes it as JSON.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Offers only hasKey, getInt, getString, toHashMap and three put methods, while React Native's
 * JavaOnlyMap also has getBoolean, getDouble, getMap, getArray, isNull, putDouble, putNull,
 * putMap, putArray and more, so such calls will not compile here.
 */
public class JavaOnlyMap implements WritableMap {
    private final Map<String, Object> mBackingMap = new LinkedHashMap<>();

    public static JavaOnlyMap from(Map<String, Object> map) {
        JavaOnlyMap result = new JavaOnlyMap();
        result.mBackingMap.putAll(map);
        return result;
    }

    @Override
    public boolean hasKey(String name) {
        return mBackingMap.containsKey(name);
    }

    @Override
    public int getInt(String name) {
        return ((Number) mBackingMap.get(name)).intValue();
    }

    @Override
    public String getString(String name) {
        return (String) mBackingMap.get(name);
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : mBackingMap.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof JavaOnlyMap) {
                value = ((JavaOnlyMap) value).toHashMap();
            } else if (value instanceof JavaOnlyArray) {
                value = ((JavaOnlyArray) value).toArrayList();
            }
            result.put(entry.getKey(), value);
        }
        return result;
    }

    @Override
    public void putString(String key, String value) {
        mBackingMap.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        mBackingMap.put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        mBackingMap.put(key, value);
    }

    @Override
    public String toString() {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : mBackingMap.entrySet()) {
            if (json.length() > 1) {
                json.append(',');
            }
            json.append(JavaOnlyArray.toJson(entry.getKey())).append(':').append(JavaOnlyArray.toJson(entry.getValue()));
        }
        return json.append('}').toString();
    }
}

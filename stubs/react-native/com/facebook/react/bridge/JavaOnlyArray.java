// Stand-in for React Native's JavaOnlyArray: a ReadableArray and WritableArray over an ArrayList;
// toString writes it as JSON.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Offers only size, getInt, pushString, pushMap, from and toArrayList, while React Native's
 * JavaOnlyArray also has getString, getMap, isNull, pushInt, pushNull, pushArray and more, so a
 * module using those will not compile against this stub.
 */
public class JavaOnlyArray implements WritableArray {
    private final List<Object> mBackingList = new ArrayList<>();

    public static JavaOnlyArray from(List<?> list) {
        JavaOnlyArray result = new JavaOnlyArray();
        result.mBackingList.addAll(list);
        return result;
    }

    @Override
    public int size() {
        return mBackingList.size();
    }

    @Override
    public int getInt(int index) {
        return ((Number) mBackingList.get(index)).intValue();
    }

    @Override
    public void pushString(String value) {
        mBackingList.add(value);
    }

    @Override
    public void pushMap(ReadableMap map) {
        mBackingList.add(map);
    }

    public ArrayList<Object> toArrayList() {
        ArrayList<Object> result = new ArrayList<>();
        for (Object value : mBackingList) {
            if (value instanceof JavaOnlyMap) {
                value = ((JavaOnlyMap) value).toHashMap();
            } else if (value instanceof JavaOnlyArray) {
                value = ((JavaOnlyArray) value).toArrayList();
            }
            result.add(value);
        }
        return result;
    }

    static String toJson(Object value) {
        return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
    }

    @Override
    public String toString() {
        StringBuilder json = new StringBuilder("[");
        for (Object value : mBackingList) {
            if (json.length() > 1) {
                json.append(',');
            }
            json.append(toJson(value));
        }
        return json.append(']').toString();
    }
}

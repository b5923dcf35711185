// Stand-in for React Native's ReadableMap: a map that JS handed over.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    boolean hasKey(String name);

    int getInt(String name);

    String getString(String name);

    HashMap<String, Object> toHashMap();
}

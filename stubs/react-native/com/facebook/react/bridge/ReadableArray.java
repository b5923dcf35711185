// Stand-in for React Native's ReadableArray: an array that JS handed over.
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    int getInt(int index);
}

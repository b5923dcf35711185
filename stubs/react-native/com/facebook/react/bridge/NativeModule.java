// Stand-in for React Native's NativeModule: a module that the JS side reaches under getName().
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}

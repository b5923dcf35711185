// Stand-in for React Native's ReactApplication (react-android can't run on a JVM): the Application hands its host over.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}

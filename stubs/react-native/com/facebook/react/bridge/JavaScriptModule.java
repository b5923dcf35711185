// Stand-in for React Native's JavaScriptModule (named by react-native-splash-screen's package).
package com.facebook.react.bridge;

public interface JavaScriptModule {
}

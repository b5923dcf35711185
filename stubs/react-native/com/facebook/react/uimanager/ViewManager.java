// Stand-in for React Native's ViewManager (named by react-native-splash-screen's package).
package com.facebook.react.uimanager;

public abstract class ViewManager {
}

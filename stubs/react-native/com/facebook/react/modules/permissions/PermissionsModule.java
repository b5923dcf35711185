// Stand-in for React Native's PermissionsModule: shows no dialog; requestPermission resolves "granted"
// when the app holds the permission, else "denied".
package com.facebook.react.modules.permissions;

import android.content.pm.PackageManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class PermissionsModule extends ReactContextBaseJavaModule {

    public PermissionsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "PermissionsAndroid";
    }

    public void requestPermission(String permission, Promise promise) {
        boolean granted = getReactApplicationContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        promise.resolve(granted ? "granted" : "denied");
    }
}

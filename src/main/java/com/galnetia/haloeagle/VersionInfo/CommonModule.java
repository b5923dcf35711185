/*
 * Exposes a React Native module that reports the installed app's version to JavaScript:
 * getLocalVersion reads this app's package info and resolves the promise with a two-element string
 * array.
 */
package com.galnetia.haloeagle.VersionInfo;

import android.content.pm.PackageInfo;
import android.os.Handler;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;

public class CommonModule extends ReactContextBaseJavaModule {
    final String TAG = "Andy";
    private static ReactApplicationContext reactContext;
    private Handler handler;


    public CommonModule(ReactApplicationContext reactContext){
        super(reactContext);
        this.reactContext = reactContext;
    }

    @ReactMethod
    public void getLocalVersion(Promise promise){
        try {
            // Flags of 0 ask for no extra package details. Any exception rejects the promise with
            // an empty code and the exception itself.
            PackageInfo packageInfo = reactContext.getPackageManager().getPackageInfo(reactContext.getPackageName(), 0);
            WritableArray promiseArray = Arguments.createArray();
            // JavaScript reads by position: index 0 is versionName and index 1 is versionCode as
            // text, e.g. ["1.2.0", "12"].
            promiseArray.pushString(packageInfo.versionName);
            promiseArray.pushString(packageInfo.versionCode + "");
            promise.resolve(promiseArray);
        } catch (Exception e) {
            promise.reject("",e);
        }

    }

    @Override
    public String getName() {
        // JavaScript reaches the module under this name through NativeModules.
        return "CommonModule";
    }
}

/*
 * Lets JavaScript open the system settings screen from the current activity and learn the outcome
 * through a single callback.
 */
package com.galnetia.haloeagle.opensettings;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * 用于打开系统设置界面
 */
public class OpenSettingsModule extends ReactContextBaseJavaModule {

    @Override
    public String getName() {
        return "OpenSettings";
    }

    public OpenSettingsModule(ReactApplicationContext reactContext){
        super(reactContext);
    }

    @ReactMethod
    public void openNetworkSettings(Callback callback) {
        Activity mActivity = getCurrentActivity();
        // Without a current activity there is nothing to start the intent from, so JavaScript gets
        // false.
        if (mActivity == null) {
            callback.invoke(false);
        } else {
            try {
                mActivity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                callback.invoke(true);
            } catch (Exception e) {
                // A failure reports the exception message string instead of a boolean, so callers
                // must check the argument's type.
                callback.invoke(e.getMessage());
            }
        }
    }
}

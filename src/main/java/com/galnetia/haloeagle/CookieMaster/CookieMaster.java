/*
 * Lets JavaScript write one name/value cookie for a URL into the shared WebView cookie store, or
 * clear every cookie there, with each call reporting back through a callback.
 */
package com.galnetia.haloeagle.CookieMaster;

import android.util.Log;
import android.webkit.CookieManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.net.HttpCookie;

public class CookieMaster extends ReactContextBaseJavaModule {
    public CookieMaster(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "CookieMaster";
    }

    @ReactMethod
    public void setCookieValue(String url, String name, String value, Callback callback) {
        try {
            HttpCookie cookie = new HttpCookie(name, value);
            // A new HttpCookie is version 1, whose toString quotes the value, so name sid and
            // value abc give sid="abc", which is stored as sid=abc.
            String cookieValue = cookie.toString().replace("\"", "");

            CookieManager cm = CookieManager.getInstance();
            cm.setCookie(url, cookieValue);
            callback.invoke("", "success");
        } catch (Exception e) {
            Log.e("CookieMaster", "Exception: " + e.getMessage());
            // Names the HttpCookie constructor rejects make it throw and land here. On both paths
            // the status arrives as the second callback argument.
            callback.invoke("", "failed");
        }
    }

    @ReactMethod
    public void clearCookies(Callback resolve) {
        CookieManager.getInstance().removeAllCookie();
        resolve.invoke("success");
    }
}

/*
 * Records a static reference to itself and the wall-clock start time in onCreate, and gives the
 * React Native host its packages. The host is built once per application object, and its package
 * list is the splash-screen package plus one anonymous package that creates nine native modules
 * and no view managers. Until onCreate has run, getInstance returns null and getAppStartTime
 * returns 0.
 */
package com.galnetia.haloeagle;

import android.app.Application;

import com.dalraria.SLWidgetPlugin;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.galnetia.haloeagle.CookieMaster.CookieMaster;
import com.galnetia.haloeagle.ScanCodeModules.Scanplugin;
import com.galnetia.haloeagle.TimezoneModule.SLTimeZonePlugin;
import com.galnetia.haloeagle.UDPModules.customNetUDPPlugin;
import com.galnetia.haloeagle.VersionInfo.CommonModule;
import com.galnetia.haloeagle.WifiModules.SLWifiPlugin;
import com.galnetia.haloeagle.opensettings.OpenSettingsModule;

import org.devio.rn.splashscreen.SplashScreenReactPackage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The application: hands every native module to the React host and keeps its start time for the
 * launch-time event. TimeZoneModules.TimezoneModule is left out: SLTimeZonePlugin answers to the
 * same JS name and does more.
 */
public class MainApplication extends Application implements ReactApplication {
    /**
     * Assigned in onCreate, so it is null before then; afterwards it is the application object of
     * this process.
     */
    private static MainApplication sInstance;
    /**
     * Milliseconds since the epoch from System.currentTimeMillis(), taken right after
     * super.onCreate().
     */
    private long appStartTime;

    /**
     * Built with the instance, so getReactNativeHost returns the same host every time.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.asList(new SplashScreenReactPackage(), new ReactPackage() {
                @Override
                public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
                    // Each call builds fresh module objects for the context it is given, nine in
                    // all.
                    return Arrays.asList(new UMengModule(reactContext), new CommonModule(reactContext),
                            new CookieMaster(reactContext), new OpenSettingsModule(reactContext),
                            new SLTimeZonePlugin(reactContext), new customNetUDPPlugin(reactContext),
                            new SLWifiPlugin(reactContext), new Scanplugin(reactContext),
                            new SLWidgetPlugin(reactContext));
                }

                @Override
                public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
                    // The package supplies native modules only, so it registers no native views.
                    return Collections.emptyList();
                }
            });
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        appStartTime = System.currentTimeMillis();
        sInstance = this;
    }

    public static MainApplication getInstance() {
        return sInstance;
    }

    public long getAppStartTime() {
        return appStartTime;
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }
}

// Stand-in for React Native's ReactNativeHost: makes one ReactApplicationContext and, once, the native
// modules of every package, keyed by their JS names. There is no JS engine: a JS call is a method call
// on the module that getNativeModule finds.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ReactNativeHost {
    private final Application mApplication;
    private ReactApplicationContext mReactContext;
    private final Map<String, NativeModule> mModules = new LinkedHashMap<>();

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    protected abstract List<ReactPackage> getPackages();

    public synchronized ReactApplicationContext getReactContext() {
        if (mReactContext == null) {
            mReactContext = new ReactApplicationContext(mApplication);
            for (ReactPackage reactPackage : getPackages()) {
                for (NativeModule module : reactPackage.createNativeModules(mReactContext)) {
                    if (mModules.put(module.getName(), module) != null) {
                        throw new IllegalStateException("Native module " + module.getName() + " tried to override another module of that name");
                    }
                }
            }
        }
        return mReactContext;
    }

    public NativeModule getNativeModule(String name) {
        getReactContext();
        return mModules.get(name);
    }

    public Map<String, NativeModule> getNativeModules() {
        getReactContext();
        return mModules;
    }
}

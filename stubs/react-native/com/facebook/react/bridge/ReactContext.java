// Stand-in for React Native's ReactContext: the current activity, the ActivityEventListeners and a
// native modules queue thread of its own.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Listeners can be added but never removed, and no onNewIntent passes new intents to them, unlike
 * React Native's ReactContext, which has removeActivityEventListener and onNewIntent.
 */
public class ReactContext extends ContextWrapper {
    private final List<ActivityEventListener> mActivityEventListeners = new CopyOnWriteArrayList<>();
    private final ExecutorService mNativeModulesQueue = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "native_modules");
        thread.setDaemon(true);
        return thread;
    });
    private volatile Activity mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        mActivityEventListeners.add(listener);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : mActivityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void runOnNativeModulesQueueThread(Runnable runnable) {
        mNativeModulesQueue.execute(runnable);
    }
}

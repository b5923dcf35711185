/*
 * Holds what the app's Robolectric tests share: clearing the app's static singletons between
 * tests, launching MainActivity as the launcher would, fetching native modules from the React
 * Native host by their JS name, running the main looper while background threads post to it, and
 * storing a scene list through the widget plugin as JS does. Result implements Promise and keeps
 * whatever it was last resolved or rejected with, so a test can read the outcome after the call
 * returns.
 */
package com.galnetia.haloeagle;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dalraria.SLWidgetPlugin;
import com.dalraria.SceneDataUtils;
import com.dalraria.SharedPreferencesUtils;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Promise;
import com.galnetia.haloeagle.TimezoneModule.SLTimeZonePlugin;
import com.galnetia.haloeagle.UDPModules.SLUdpManager;
import com.galnetia.haloeagle.WifiModules.NetworkRouterUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** What the tests share: the app as the launcher starts it, its modules, and a Promise that records. */
public final class AppHarness {
    private AppHarness() {
    }

    /** Drops the app's singletons, which outlive the application of an earlier test. */
    public static void reset() {
        // Each field is set to null so the next use rebuilds its singleton against the current
        // test's application.
        ReflectionHelpers.setStaticField(SharedPreferencesUtils.class, "sharedPreferencesUtils", null);
        ReflectionHelpers.setStaticField(SceneDataUtils.class, "sceneDataUtils", null);
        ReflectionHelpers.setStaticField(NetworkRouterUtils.class, "sInstance", null);
        ReflectionHelpers.setStaticField(SLTimeZonePlugin.class, "sGoogleFlipReqExtraMap", null);
        // The UDP manager is closed before its reference is dropped, and only if one was made.
        SLUdpManager udpManager = ReflectionHelpers.getStaticField(SLUdpManager.class, "sInstance");
        if (udpManager != null) {
            udpManager.close();
            ReflectionHelpers.setStaticField(SLUdpManager.class, "sInstance", null);
        }
    }

    public static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    @SuppressWarnings("unchecked")
    public static <T> T module(String jsName) {
        // The type is whatever the caller assigns the result to; a mismatch shows up as a
        // ClassCastException at that assignment.
        return (T) ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getNativeModule(jsName);
    }

    /** Runs the main looper over the given time, letting background threads post to it. */
    public static void settle(long millis) throws InterruptedException {
        // Runs in 100 ms slices of looper time, so millis = 250 runs three slices, 300 ms in all;
        // each slice also sleeps 5 ms of real time so other threads can post before the next
        // slice.
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    /** Saves the scene list as the JS side does: scene N is named "Scene N" and shows icon N. */
    public static void saveScenes(String serverUrl, String sessionId, int... sceneIds) {
        StringBuilder list = new StringBuilder();
        for (int id : sceneIds) {
            // A comma goes before every entry but the first; ids, icons and the selected flag are
            // all written as quoted strings.
            list.append(list.length() == 0 ? "" : ",").append(String.format(
                    "{\"sceneId\":\"%d\",\"sceneImage\":\"%d\",\"sceneName\":\"Scene %d\",\"selected\":\"1\"}", id, id, id));
        }
        ((SLWidgetPlugin) module("AndroidWidgetPlugin")).saveWidgetSceneAllListString(String.format(
                "{\"sceneList\":[%s],\"serverUrl\":\"%s\",\"sessionId\":\"%s\"}", list, serverUrl, sessionId), new Result());
    }

    public static class Result implements Promise {
        public Object value;
        public String code;
        public String message;

        @Override
        public void resolve(Object value) {
            this.value = value;
        }

        @Override
        public void reject(String code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override
        public void reject(String code, Throwable throwable) {
            // The throwable is turned into its string form and stored as the message.
            reject(code, String.valueOf(throwable));
        }

        @Override
        public void reject(String message) {
            reject(null, message);
        }

        public boolean rejected() {
            // Only the message decides, so a rejection with a null message does not count as
            // rejected.
            return message != null;
        }
    }
}

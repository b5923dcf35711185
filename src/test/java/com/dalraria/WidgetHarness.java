package com.dalraria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import sceneserver.SceneServer;

/** Places widgets the way the launcher and the configuration screens do, and runs the scene service. */
final class WidgetHarness {
    private static String sceneServerUrl;

    private WidgetHarness() {
    }

    /** The URL of a scene server on 127.0.0.1 that accepts the session "s1"; one serves every test. */
    static synchronized String sceneServerUrl() throws IOException {
        if (sceneServerUrl == null) {
            sceneServerUrl = "http://127.0.0.1:" + SceneServer.start(0, "s1").getAddress().getPort() + "/life2/scene/executeScene.json";
        }
        return sceneServerUrl;
    }

    static String item(int sceneId, String name) {
        return String.format("{\"sceneId\":%d,\"sceneImage\":%d,\"sceneName\":\"%s\",\"selected\":1}", sceneId, sceneId, name);
    }

    /** Places a widget, saves what its configuration screen would save under its id, and updates it. */
    static int place(Class<? extends AppWidgetProvider> provider, int layout, String saved) {
        Application app = RuntimeEnvironment.getApplication();
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, layout);
        SharedPreferencesUtils.getInstance(app).put(String.valueOf(widgetId), saved);
        send(widgetId, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        return widgetId;
    }

    /** Hands the widget's provider a broadcast that the system sends to it. */
    static void send(int widgetId, Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(AppWidgetManager.getInstance(app)).getAppWidgetProviderFor(widgetId).onReceive(app, intent);
    }

    static View view(int widgetId) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widgetId);
    }

    static int icon(int widgetId, int imageViewId) {
        return shadowOf(((ImageView) view(widgetId).findViewById(imageViewId)).getDrawable()).getCreatedFromResId();
    }

    /** Taps the view and returns the intent that started SendSceneService. */
    static Intent tap(int widgetId, int viewId) {
        view(widgetId).findViewById(viewId).performClick();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /** Runs SendSceneService on the intent, as its worker thread does; its broadcasts wait on the main looper. */
    static void runService(Intent intent) {
        Robolectric.buildService(SendSceneService.class, intent).create().get().onHandleIntent(intent);
    }
}

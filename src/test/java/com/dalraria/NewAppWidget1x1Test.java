/*
 * Robolectric tests for the one-scene widget. Each test saves scenes 3 and 5 for session "s1",
 * places a widget with one scene item, then checks the widget's views. The first test drives a tap
 * through SendSceneService and steps the main looper one task at a time to see the done icon and
 * then the scene icon come back; it then rebuilds the widget as after a rotation. The second sends
 * the enabled and configuration-change broadcasts and then the delete broadcast.
 */
package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galnetia.haloeagle.AppHarness;
import com.galnetia.haloeagle.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewAppWidget1x1Test {
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppHarness.reset();
        app = RuntimeEnvironment.getApplication();
        // Scenes 3 and 5 are saved, so the scene 5 placed by the first test is one the stored data
        // knows.
        AppHarness.saveScenes(WidgetHarness.sceneServerUrl(), "s1", 3, 5);
    }

    private static String name(int widgetId) {
        return ((TextView) WidgetHarness.view(widgetId).findViewById(R.id.name1x1)).getText().toString();
    }

    @Test
    public void updateRestoresTheSceneAndATapSendsItThenShowsTheResultAndTheIconAgain() {
        int widgetId = WidgetHarness.place(NewAppWidget1x1.class, R.layout.new_app_widget1x1, WidgetHarness.item(5, "Scene 5"));
        assertEquals("Scene 5", name(widgetId));
        // The item built for scene 5 carries image 5, so the restored icon is icon_5.
        assertEquals(R.mipmap.icon_5, WidgetHarness.icon(widgetId, R.id.image1x1));

        Intent send = WidgetHarness.tap(widgetId, R.id.image1x1);
        assertEquals(5, send.getIntExtra("sceneId", -1));
        assertEquals(SendSceneService.WIDGET_TYPE_ONE, send.getIntExtra("widgetType", -1));
        // The flipper shows while the scene is being sent, before the service has run.
        assertEquals(View.VISIBLE, WidgetHarness.view(widgetId).findViewById(R.id.scene_flipper1x1).getVisibility());

        WidgetHarness.runService(send);
        // The first posted task shows the done icon and hides the flipper; the second puts the
        // scene's own icon back.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(R.mipmap.icon_done, WidgetHarness.icon(widgetId, R.id.image1x1));
        assertEquals(View.GONE, WidgetHarness.view(widgetId).findViewById(R.id.scene_flipper1x1).getVisibility());
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(R.mipmap.icon_5, WidgetHarness.icon(widgetId, R.id.image1x1));

        // the launcher rebuilds the widget from its last full update: the name and the tap are still there
        shadowOf(AppWidgetManager.getInstance(app)).reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
        // The rebuild uses the widget's last full update, so the done and scene icons set in
        // between did not overwrite the name or the tap.
        assertEquals("Scene 5", name(widgetId));
        assertEquals(5, WidgetHarness.tap(widgetId, R.id.image1x1).getIntExtra("sceneId", -1));
    }

    @Test
    public void configurationChangeRefreshesTheWidgetAndDeleteDropsItsScene() {
        int widgetId = WidgetHarness.place(NewAppWidget1x1.class, R.layout.new_app_widget1x1, WidgetHarness.item(3, "Scene 3"));
        // ACTION_APPWIDGET_ENABLED is delivered before the configuration broadcast that the widget
        // must answer.
        WidgetHarness.send(widgetId, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        // The stored item for this widget id is renamed to "Lights", so the name shown after the
        // refresh proves the widget re-read storage.
        SharedPreferencesUtils.getInstance(app).put(String.valueOf(widgetId), WidgetHarness.item(3, "Lights"));
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        // idle() runs the queued main-looper tasks, which delivers the configuration broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lights", name(widgetId));

        WidgetHarness.send(widgetId, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // Deleting the widget removes the storage key named by its id.
        assertFalse(SharedPreferencesUtils.getInstance(app).contain(String.valueOf(widgetId)));
    }
}

/*
 * Robolectric tests for the four-slot widget. Scenes 3, 5, 8, 13 and 21 are saved for session
 * "s1", and each widget is placed with a JSON array of scene items stored for its id. The tests
 * check that slots follow the stored list, that a tap hands SendSceneService the scene and the
 * tapped view id and that the looper's next two tasks show the done icon and then the scene icon,
 * that the edit control opens the configuration screen with the widget's scenes, and that a
 * configuration change redraws from storage and a delete removes the stored list.
 */
package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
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

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NewAppWidgetTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppHarness.reset();
        app = RuntimeEnvironment.getApplication();
        // Five scenes are saved, so stored scene data exists for the widget to send with.
        AppHarness.saveScenes(WidgetHarness.sceneServerUrl(), "s1", 3, 5, 8, 13, 21);
    }

    private int placeWithScenes(String... items) {
        // The items are joined into one JSON array: two items give "[a,b]", no items give "[]".
        return WidgetHarness.place(NewAppWidget.class, R.layout.new_app_widget, "[" + String.join(",", items) + "]");
    }

    @Test
    public void updateRestoresEachSavedSceneAndHidesTheRest() {
        int[] slots = {R.id.scene1, R.id.scene2, R.id.scene3, R.id.scene4};
        int widgetId = 0;
        // For count 2, slots 1 and 2 must be visible and slots 3 and 4 INVISIBLE, not GONE.
        for (int count = 0; count <= 4; count++) {
            String[] items = new String[count];
            for (int i = 0; i < count; i++) {
                // Item ids run from 1 to count, so the last pass leaves scene 4 named "Scene 4" in
                // slot 4.
                items[i] = WidgetHarness.item(i + 1, "Scene " + (i + 1));
            }
            widgetId = placeWithScenes(items);
            View view = WidgetHarness.view(widgetId);
            for (int slot = 0; slot < 4; slot++) {
                assertEquals(slot < count ? View.VISIBLE : View.INVISIBLE, view.findViewById(slots[slot]).getVisibility());
            }
        }
        // widgetId now holds the widget from the last pass, the one with four items.
        assertEquals("Scene 4", ((TextView) WidgetHarness.view(widgetId).findViewById(R.id.scene4_name)).getText().toString());
        assertEquals(R.mipmap.icon_4, WidgetHarness.icon(widgetId, R.id.scene4_image));
    }

    @Test
    public void tapSendsTheSceneShowsTheResultThenTheSceneIconAgain() {
        int widgetId = placeWithScenes(WidgetHarness.item(3, "Scene 3"), WidgetHarness.item(5, "Scene 5"));
        // Tapping the second slot sends the second item, scene 5, and passes the tapped image's
        // view id as eventID so the result can be shown on that slot.
        Intent send = WidgetHarness.tap(widgetId, R.id.scene2_image);
        assertEquals(5, send.getIntExtra("sceneId", -1));
        assertEquals(SendSceneService.WIDGET_TYPE_FOUR, send.getIntExtra("widgetType", -1));
        assertEquals(R.id.scene2_image, send.getIntExtra("eventID", -1));
        assertEquals(View.VISIBLE, WidgetHarness.view(widgetId).findViewById(R.id.scene2_flipper).getVisibility());
        // While the scene is sent, the slot shows its flipper in place of its image.
        assertEquals(View.GONE, WidgetHarness.view(widgetId).findViewById(R.id.scene2_image).getVisibility());

        WidgetHarness.runService(send);
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(R.mipmap.icon_done, WidgetHarness.icon(widgetId, R.id.scene2_image));
        assertEquals(View.GONE, WidgetHarness.view(widgetId).findViewById(R.id.scene2_flipper).getVisibility());
        // After the first task the image is visible again with the done icon and the flipper is
        // gone.
        assertEquals(View.VISIBLE, WidgetHarness.view(widgetId).findViewById(R.id.scene2_image).getVisibility());
        shadowOf(Looper.getMainLooper()).runOneTask();
        // The second task restores icon_5, the icon for scene 5's image.
        assertEquals(R.mipmap.icon_5, WidgetHarness.icon(widgetId, R.id.scene2_image));

        // the launcher rebuilds the widget from its last full update: names and taps are still there
        shadowOf(AppWidgetManager.getInstance(app)).reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
        // After the rebuild from the last full update, slot 2 still has its name and its tap.
        assertEquals("Scene 5", ((TextView) WidgetHarness.view(widgetId).findViewById(R.id.scene2_name)).getText().toString());
        assertEquals(5, WidgetHarness.tap(widgetId, R.id.scene2_image).getIntExtra("sceneId", -1));
    }

    @Test
    public void editOpensTheConfigurationScreenWithTheWidgetsScenes() {
        int widgetId = placeWithScenes(WidgetHarness.item(8, "Scene 8"));
        // Clicking the edit control fires the widget's pending intent; idle() lets the start of
        // the activity go through.
        WidgetHarness.view(widgetId).findViewById(R.id.edit_config).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent edit = shadowOf(app).getNextStartedActivity();
        // The configuration screen is started by explicit component, naming its package and class.
        assertEquals(new ComponentName("com.galnetia.life2", "com.dalraria.WidgetConfigActivity"), edit.getComponent());
        assertEquals(widgetId, edit.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The widget's items travel as a Serializable list under "checkedScenes"; scene 8 arrives
        // marked selected=1, with image 8.
        assertEquals("[SceneItem{sceneId=8, sceneImage=8, sceneName='Scene 8', selected=1}]",
                ((ArrayList<?>) edit.getSerializableExtra("checkedScenes")).toString());
    }

    @Test
    public void configurationChangeRefreshesEveryWidgetAndDeleteDropsItsScenes() {
        int widgetId = placeWithScenes(WidgetHarness.item(3, "Scene 3"));
        WidgetHarness.send(widgetId, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        // The stored list is replaced with one renamed item, so the "Lights" in slot 1 after the
        // broadcast comes from storage.
        SharedPreferencesUtils.getInstance(app).put(String.valueOf(widgetId), "[" + WidgetHarness.item(3, "Lights") + "]");
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lights", ((TextView) WidgetHarness.view(widgetId).findViewById(R.id.scene1_name)).getText().toString());

        WidgetHarness.send(widgetId, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // The delete broadcast removes the key for the widget id.
        assertFalse(SharedPreferencesUtils.getInstance(app).contain(String.valueOf(widgetId)));

    }
}

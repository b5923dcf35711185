/*
 * Tests the widget plugin that the React host finds under "AndroidWidgetPlugin". The first test
 * saves the full scene-list string and reads it back, after checking that nothing saved reads as
 * an empty string. The second places one four-slot and two one-scene widgets, sends an updated
 * scene list in the escaped and quoted form that JS sends, and checks each widget's stored items
 * and views: a renamed scene, a new image, a removed scene. A list that fails to parse then counts
 * as an empty list.
 */
package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
public class SLWidgetPluginTest {
    private Application app;
    private SLWidgetPlugin plugin;

    @Before
    public void setUp() {
        AppHarness.reset();
        app = RuntimeEnvironment.getApplication();
        plugin = AppHarness.module("AndroidWidgetPlugin");
    }

    private String stored(int widgetId) {
        // An absent key reads as the default "", which is how a removed widget shows here.
        return (String) SharedPreferencesUtils.getInstance(app).getSharedPreference(String.valueOf(widgetId), "");
    }

    private static String text(int widgetId, int viewId) {
        return ((TextView) WidgetHarness.view(widgetId).findViewById(viewId)).getText().toString();
    }

    @Test
    public void theSceneListStringIsSavedAndReadBack() {
        AppHarness.Result nothing = new AppHarness.Result();
        plugin.getWidgetSceneAllListString(nothing);
        // Before any save the stored list string is empty.
        assertEquals("", nothing.value);

        AppHarness.Result saved = new AppHarness.Result();
        plugin.saveWidgetSceneAllListString(SceneDataUtils.JSON, saved);
        // The plugin reports success with 0.
        assertEquals(0, saved.value);
        AppHarness.Result read = new AppHarness.Result();
        plugin.getWidgetSceneAllListString(read);
        assertEquals(SceneDataUtils.JSON, read.value);
    }

    @Test
    public void updateSceneDataRenamesRedrawsAndRemovesScenesOnBothWidgets() {
        // Scene 5 sits both in the four-slot widget and in one small widget, and scene 8 in the
        // other, so a single update reaches both widget kinds.
        int four = WidgetHarness.place(NewAppWidget.class, R.layout.new_app_widget, "[" + WidgetHarness.item(3, "Scene 3")
                + "," + WidgetHarness.item(5, "Scene 5") + "," + WidgetHarness.item(8, "Scene 8") + "]");
        int one = WidgetHarness.place(NewAppWidget1x1.class, R.layout.new_app_widget1x1, WidgetHarness.item(5, "Scene 5"));
        int gone = WidgetHarness.place(NewAppWidget1x1.class, R.layout.new_app_widget1x1, WidgetHarness.item(8, "Scene 8"));

        // as JS sends it: escaped and quoted; scene 3 renamed, scene 5 has a new image, scene 8 removed
        String update = "\"[{\\\"sceneId\\\":3,\\\"sceneImage\\\":3,\\\"sceneName\\\":\\\"Morning\\\",\\\"selected\\\":0},"
                + "{\\\"sceneId\\\":5,\\\"sceneImage\\\":7,\\\"sceneName\\\":\\\"Scene 5\\\",\\\"selected\\\":0}]\"";
        AppHarness.Result result = new AppHarness.Result();
        plugin.updateSceneData(update, result);
        assertEquals(0, result.value);
        // idle() runs the redraws that the update posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // Scene 3 keeps its place under its new name; scene 5 takes image 7 but stays selected 1,
        // even though the update sent selected 0.
        assertEquals("[" + WidgetHarness.item(3, "Morning") + ",{\"sceneId\":5,\"sceneImage\":7,\"sceneName\":\"Scene 5\",\"selected\":1}]",
                stored(four));
        assertEquals("Morning", text(four, R.id.scene1_name));
        assertEquals(R.mipmap.icon_7, WidgetHarness.icon(four, R.id.scene2_image));
        // With scene 8 removed the list shrinks from three items to two, so slot 3 is hidden.
        assertEquals(View.INVISIBLE, WidgetHarness.view(four).findViewById(R.id.scene3).getVisibility());

        assertEquals(R.mipmap.icon_7, WidgetHarness.icon(one, R.id.image1x1));
        assertEquals("{\"sceneId\":5,\"sceneImage\":7,\"sceneName\":\"Scene 5\",\"selected\":1}", stored(one));

        // A small widget whose scene was removed shows "deleted", shows the delete view, hides the
        // image and loses its stored key.
        assertEquals("deleted", text(gone, R.id.name1x1));
        assertEquals(View.VISIBLE, WidgetHarness.view(gone).findViewById(R.id.delete).getVisibility());
        assertEquals(View.GONE, WidgetHarness.view(gone).findViewById(R.id.image1x1).getVisibility());
        assertFalse(SharedPreferencesUtils.getInstance(app).contain(String.valueOf(gone)));

        // a list that does not parse counts as no scenes at all
        plugin.updateSceneData("not a list", new AppHarness.Result());
        shadowOf(Looper.getMainLooper()).idle();
        // The unparseable list clears the four-slot widget to "[]" and hides its first slot, and
        // the small widget holding scene 5 now shows "deleted".
        assertEquals("[]", stored(four));
        assertEquals(View.INVISIBLE, WidgetHarness.view(four).findViewById(R.id.scene1).getVisibility());
        assertEquals("deleted", text(one, R.id.name1x1));
    }
}

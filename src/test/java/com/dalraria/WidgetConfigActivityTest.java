/*
 * Drives the widget configuration screens under Robolectric the way the launcher opens them for a
 * newly placed widget. It picks scenes by tapping rows of the scene list, then checks what is
 * saved under the widget id and what the widget shows. Every test starts from reset singletons and
 * a stored list of five scenes, so list positions 0 to 4 stand for scene ids 3, 5, 8, 13 and 21.
 * The large screen takes up to four scenes and asks before a changed choice is dropped; the 1x1
 * screen takes one and leaves without asking.
 */
package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galnetia.haloeagle.AppHarness;
import com.galnetia.haloeagle.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigActivityTest {
    private Application app;

    @Before
    public void setUp() {
        // Must run before any screen is built, since singletons kept from an earlier test would
        // still point at that test's application and data.
        AppHarness.reset();
        app = RuntimeEnvironment.getApplication();
        // Scene N is saved with the name "Scene N", so the saved ids also fix the names that later
        // assertions check.
        AppHarness.saveScenes("http://127.0.0.1:9/scene", "s1", 3, 5, 8, 13, 21);
    }

    /** Starts the screen as the launcher does for a widget it just placed. */
    private <T extends Activity> T configure(Class<T> screen, int widgetId, Intent extras) {
        // The caller's intent is reused and gains the configure action and the widget id; setup()
        // takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(screen, extras.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
    }

    private static void tapScenes(Activity screen, int... positions) {
        ListView list = screen.findViewById(R.id.sceneList);
        // Lays out the adapter's rows so getChildAt can reach them; positions are row indexes, and
        // each tap is a user click on that row.
        shadowOf(list).populateItems();
        for (int position : positions) {
            list.getChildAt(position).performClick();
        }
    }

    private static String stored(int widgetId) {
        // Falls back to an empty string when nothing is stored under the id, which the cancel
        // tests use to show that nothing was saved.
        return (String) SharedPreferencesUtils.getInstance(RuntimeEnvironment.getApplication()).getSharedPreference(String.valueOf(widgetId), "");
    }

    @Test
    public void upToFourScenesArePickedAndSavedForTheWidget() {
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(NewAppWidget.class, R.layout.new_app_widget);
        WidgetConfigActivity screen = configure(WidgetConfigActivity.class, widgetId, new Intent());
        View save = screen.findViewById(R.id.save);
        // With no scene picked, save starts disabled, and clicking it must not end the screen.
        assertFalse(save.isEnabled());
        save.performClick();
        assertFalse(screen.isFinishing());

        tapScenes(screen, 0, 1, 2, 3);
        assertTrue(save.isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.linearAlert).getVisibility());
        // A fifth pick (position 4, scene 21) is over the limit: the alert shows, and the later
        // save still holds only the first four.
        tapScenes(screen, 4);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linearAlert).getVisibility());
        save.performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(widgetId, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        List<Integer> saved = new ArrayList<>();
        for (Scene.SceneItem item : SceneDataUtils.getSceneDataUtils(app).jsonStringToSceneItems(stored(widgetId))) {
            saved.add(item.getSceneId());
        }
        // Sorted because only which ids were saved matters here, not the order they were stored
        // in.
        saved.sort(null);
        assertEquals(Arrays.asList(3, 5, 8, 13), saved);
        assertEquals(View.VISIBLE, WidgetHarness.view(widgetId).findViewById(R.id.scene4).getVisibility());
    }

    @Test
    public void cancelAsksFirstOnlyWhenTheChoiceChanged() {
        ArrayList<Scene.SceneItem> current = SceneDataUtils.getSceneDataUtils(app).jsonStringToSceneItems("[" + WidgetHarness.item(5, "Scene 5") + "]");
        // Passing scene 5 in as already checked means save starts enabled, and leaving without a
        // change finishes at once with no dialog.
        WidgetConfigActivity unchanged = configure(WidgetConfigActivity.class, 4, new Intent().putExtra("checkedScenes", current));
        assertTrue(unchanged.findViewById(R.id.save).isEnabled());
        unchanged.findViewById(R.id.cancel).performClick();
        assertTrue(unchanged.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged).getResultCode());

        WidgetConfigActivity changed = configure(WidgetConfigActivity.class, 4, new Intent().putExtra("checkedScenes", current));
        // Tapping position 0 adds scene 3, so the choice now differs from the one passed in, and
        // leaving must ask first.
        tapScenes(changed, 0);
        changed.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(changed.isFinishing());

        changed.findViewById(R.id.cancel).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Leave", ((TextView) dialog.findViewById(R.id.leave)).getText().toString());
        dialog.findViewById(R.id.leave).performClick();
        assertTrue(changed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(changed).getResultCode());
        // Nothing was ever stored under widget id 4, so the empty default shows that leaving saved
        // nothing.
        assertEquals("", stored(4));
    }

    @Test
    public void isDifferentComparesSceneIdsInAnyOrder() {
        WidgetConfigActivity screen = configure(WidgetConfigActivity.class, 4, new Intent());
        SceneDataUtils utils = SceneDataUtils.getSceneDataUtils(app);
        List<Scene.SceneItem> a = utils.jsonStringToSceneItems("[" + WidgetHarness.item(3, "x") + "," + WidgetHarness.item(5, "y") + "]");
        List<Scene.SceneItem> b = utils.jsonStringToSceneItems("[" + WidgetHarness.item(5, "z") + "," + WidgetHarness.item(3, "w") + "]");
        List<Scene.SceneItem> c = utils.jsonStringToSceneItems("[" + WidgetHarness.item(5, "z") + "," + WidgetHarness.item(8, "w") + "]");
        // The same ids in another order with other names count as equal; a different id, or a list
        // of another length, counts as different.
        assertFalse(screen.isDifferent(a, b));
        assertTrue(screen.isDifferent(a, c));
        assertTrue(screen.isDifferent(a, b.subList(0, 1)));
    }

    @Test
    public void oneSceneIsPickedForTheSmallWidgetAndCancelLeavesAtOnce() {
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(NewAppWidget1x1.class, R.layout.new_app_widget1x1);
        WidgetConfigActivity1x1 screen = configure(WidgetConfigActivity1x1.class, widgetId, new Intent());
        // Positions 1 and 2 are scenes 5 and 8; the second pick is refused with the alert, so only
        // scene 5 is kept.
        tapScenes(screen, 1, 2);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linearAlert).getVisibility());
        screen.findViewById(R.id.save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The stored JSON is scene 5 alone with its selected flag written as 0, which is
        // WidgetHarness.item's format with that one field changed.
        assertEquals(WidgetHarness.item(5, "Scene 5").replace("\"selected\":1", "\"selected\":0"), stored(widgetId));
        assertEquals("Scene 5", ((TextView) WidgetHarness.view(widgetId).findViewById(R.id.name1x1)).getText().toString());

        WidgetConfigActivity1x1 cancelled = configure(WidgetConfigActivity1x1.class, 9, new Intent());
        tapScenes(cancelled, 0);
        // Unlike the large screen, a changed choice here is dropped without a dialog.
        cancelled.findViewById(R.id.cancel).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertEquals("", stored(9));
    }

    @Test
    public void withNothingStoredOrNoScenesToOfferBothScreensCloseAtOnce() {
        // The null case removes the stored scene data entirely; the other case saves a valid list
        // that has no scenes in it.
        for (String scenes : new String[]{null, "{\"sceneList\":[],\"serverUrl\":\"\",\"sessionId\":\"\"}"}) {
            if (scenes == null) {
                SharedPreferencesUtils.getInstance(app).remove(SharedPreferencesUtils.KEY_SCENE_DATA);
            } else {
                ((SLWidgetPlugin) AppHarness.module("AndroidWidgetPlugin")).saveWidgetSceneAllListString(scenes, new AppHarness.Result());
            }
            for (Activity screen : new Activity[]{configure(WidgetConfigActivity.class, 4, new Intent()),
                    configure(WidgetConfigActivity1x1.class, 4, new Intent())}) {
                // Neither screen waits for input: both finish during setup with a cancelled
                // result.
                assertTrue(screen.isFinishing());
                assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
            }
        }
    }
}

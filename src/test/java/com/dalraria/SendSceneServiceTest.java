/*
 * Runs SendSceneService on a hand-built intent and checks the broadcasts it sends back to the
 * widget. A stored session "s1" gives a success result followed by a delay broadcast; "expired"
 * reports the session as out and, after a real tap, shows the fail icon and opens the app; an
 * unreachable server and missing scene data report failure without session-out. The small widget's
 * type sends its result and delay action to the small widget, and widget type 0 sends nothing.
 */
package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.galnetia.haloeagle.AppHarness;
import com.galnetia.haloeagle.MainActivity;
import com.galnetia.haloeagle.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SendSceneServiceTest {
    private Application app;
    private String serverUrl;

    @Before
    public void setUp() throws Exception {
        AppHarness.reset();
        app = RuntimeEnvironment.getApplication();
        // This server URL is stored with the scenes that each test saves.
        serverUrl = WidgetHarness.sceneServerUrl();
    }

    /** Runs the service on the intent a placed widget starts it with and returns the broadcasts it sent. */
    private List<Intent> send(int widgetType) {
        // WIDGET_TYPE_ONE places a one-scene widget; any other type, 0 included, places a
        // four-slot widget.
        int widgetId = widgetType == SendSceneService.WIDGET_TYPE_ONE
                ? WidgetHarness.place(NewAppWidget1x1.class, R.layout.new_app_widget1x1, WidgetHarness.item(5, "Scene 5"))
                : WidgetHarness.place(NewAppWidget.class, R.layout.new_app_widget, "[" + WidgetHarness.item(5, "Scene 5") + "]");
        // Clearing first leaves only the broadcasts the service sends.
        shadowOf(app).clearBroadcastIntents();
        // The serverUrl and sessionId extras read "ignored", yet the results follow what is
        // stored: storing "expired" gives session-out.
        WidgetHarness.runService(new Intent(app, SendSceneService.class).putExtra("widgetId", widgetId).putExtra("sceneId", 5)
                .putExtra("serverUrl", "ignored").putExtra("sessionId", "ignored").putExtra("widgetType", widgetType)
                .putExtra("eventID", R.id.scene2_image).putExtra("imageID", 5));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getBroadcastIntents();
    }

    private static String report(Intent result) {
        // Gives action, receiver class, data, httpResult and actionSessionOut, for example
        // "getHttpResult com.dalraria.NewAppWidget id:<view id> true false".
        return result.getAction() + " " + result.getComponent().getShortClassName() + " " + result.getData()
                + " " + result.getBooleanExtra("httpResult", false)
                + " " + result.getBooleanExtra("actionSessionOut", false);
    }

    @Test
    public void aSceneSentWithTheStoredSessionIsReportedDoneThenTheIconComesBack() {
        AppHarness.saveScenes(serverUrl, "s1", 5);
        List<Intent> broadcasts = send(SendSceneService.WIDGET_TYPE_FOUR);
        // Exactly two broadcasts: the result, then delayFinish carrying the imageID extra, 5, as
        // sceneImageID.
        assertEquals(2, broadcasts.size());
        assertEquals("getHttpResult com.dalraria.NewAppWidget id:" + R.id.scene2_image + " true false", report(broadcasts.get(0)));
        assertEquals("delayFinish", broadcasts.get(1).getAction());
        assertEquals(5, broadcasts.get(1).getIntExtra("sceneImageID", -1));
    }

    @Test
    public void failureSessionOutAndTheSmallWidgetAreReportedToTheirWidget() {
        AppHarness.saveScenes(serverUrl, "expired", 5);
        List<Intent> broadcasts = send(SendSceneService.WIDGET_TYPE_ONE);
        // The small widget's type sends the result to NewAppWidget1x1 and uses the action
        // "1x1delayFinish"; the data still carries the eventID that was passed.
        assertEquals("getHttpResult com.dalraria.NewAppWidget1x1 id:" + R.id.scene2_image + " false true", report(broadcasts.get(0)));
        assertEquals("1x1delayFinish", broadcasts.get(1).getAction());

        // no server listens on port 9 here
        AppHarness.saveScenes("http://127.0.0.1:9/scene", "s1", 5);
        // An unreachable server is a failure but not a session-out: false false.
        assertEquals("getHttpResult com.dalraria.NewAppWidget id:" + R.id.scene2_image + " false false",
                report(send(SendSceneService.WIDGET_TYPE_FOUR).get(0)));
        // Type 0 matches neither widget kind, so no broadcast is sent.
        assertTrue(send(0).isEmpty());

        // nothing stored: no server to post to
        SharedPreferencesUtils.getInstance(app).remove(SharedPreferencesUtils.KEY_SCENE_DATA);
        // With nothing stored there is no server to post to, and the result is failure without
        // session-out.
        assertEquals("getHttpResult com.dalraria.NewAppWidget id:" + R.id.scene2_image + " false false",
                report(send(SendSceneService.WIDGET_TYPE_FOUR).get(0)));
    }

    @Test
    public void sessionOutShowsTheFailIconAndOpensTheAppToSignIn() {
        AppHarness.saveScenes(serverUrl, "expired", 5);
        int widgetId = WidgetHarness.place(NewAppWidget.class, R.layout.new_app_widget, "[" + WidgetHarness.item(5, "Scene 5") + "]");
        // Unlike send(), this runs the intent that a real tap builds.
        WidgetHarness.runService(WidgetHarness.tap(widgetId, R.id.scene1_image));
        // The first posted task shows the fail icon on the tapped slot.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(R.mipmap.icon_fail, WidgetHarness.icon(widgetId, R.id.scene1_image));
        // A session-out also starts MainActivity so the user can sign in.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}

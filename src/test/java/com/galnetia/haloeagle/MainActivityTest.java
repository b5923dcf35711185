/*
 * Launches MainActivity under Robolectric and checks what it sets up for the React Native side:
 * the splash dialog that JS hides, the native modules in the order the host registers them, and
 * the app-flip path through the TimezoneModule plugin. The app-flip tests cover both ends. The
 * request extras are kept back unless the expected caller started the activity, and
 * gobackGoogleHome ends the activity with the result code and extras that caller expects.
 */
package com.galnetia.haloeagle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.util.Base64;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.galnetia.haloeagle.TimezoneModule.SLTimeZonePlugin;

import org.devio.rn.splashscreen.SplashScreenModule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String GOOGLE_APP = "com.google.android.googlequicksearchbox";
    /** A self-signed certificate that is not the one MainActivity expects. */
    private static final String OTHER_CERT = "MIIBMDCB16ADAgECAgg2Bg/mhHtAnzAKBggqhkjOPQQDAjAMMQowCAYDVQQDEwF4MCAXDTI2MTIxNjIzNTMxNloYDzIxMjYxMTIy"
            + "MjM1MzE2WjAMMQowCAYDVQQDEwF4MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE1HAsXTQpI/eBZwsONPO2tCBeDFKlszsw1K4Fvs/vT81uNOn1eGxp"
            + "YIv4WQCkQJK/+fBhb3gZfkXOLzyokbdNK6MhMB8wHQYDVR0OBBYEFKuSr1+RLuozCxI2U6fhrFlN/bveMAoGCCqGSM49BAMCA0gAMEUCIQDDGf2Sf5fX"
            + "ArNsQh1A91SNjgC2DvCPfUWf91wh1w/uHAIgUM1cqo9UogFaaC1wk91y3N7bXq4EqgCa5kSTLAQvDdU=";

    @Before
    public void setUp() {
        AppHarness.reset();
    }

    @Test
    public void launchShowsTheSplashRegistersEveryModuleAndJsHidesTheSplash() {
        ActivityController<MainActivity> controller = AppHarness.launch();
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());

        Map<String, NativeModule> modules = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getNativeModules();
        // This compares key order too, so the host's module map must keep the order in which
        // modules were registered.
        assertEquals(Arrays.asList("SplashScreen", "UMengModule", "CommonModule", "CookieMaster", "OpenSettings",
                "TimezoneModule", "customNetUDPPlugin", "SLWifiPlugin", "ScanPlugin", "AndroidWidgetPlugin"),
                Arrays.asList(modules.keySet().toArray()));
        assertTrue(modules.get("TimezoneModule") instanceof SLTimeZonePlugin);
        // The React context's current activity is the launched one, which the modules that act on
        // the screen rely on.
        assertEquals(controller.get(), ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactContext().getCurrentActivity());

        ((SplashScreenModule) AppHarness.module("SplashScreen")).hide();
        assertFalse(splash.isShowing());
    }

    @Test
    public void appFlipCheckFailsForAPlainLaunchAWrongPackageAndAWrongCertificate() {
        PackageInfo googleApp = new PackageInfo();
        googleApp.packageName = GOOGLE_APP;
        // The installed package gets this certificate as its signature, so even the expected
        // package name fails the check.
        googleApp.signatures = new Signature[]{new Signature(Base64.decode(OTHER_CERT, Base64.DEFAULT))};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(googleApp);

        // null is a plain launch with no caller; for the other two, the calling activity is set
        // before setup so that onCreate sees it.
        for (String caller : new String[]{null, "com.example.other", GOOGLE_APP}) {
            Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("CLIENT_ID", "client")
                    .putExtra("SCOPE", new String[]{"scope"}).putExtra("REDIRECT_URI", "app://back");
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
            if (caller != null) {
                shadowOf(controller.get()).setCallingActivity(new ComponentName(caller, caller + ".Main"));
            }
            controller.setup();

            AppHarness.Result extra = new AppHarness.Result();
            ((SLTimeZonePlugin) AppHarness.module("TimezoneModule")).getGoogleFlipReqExtra(extra);
            // In each case no extras were kept, so the plugin rejects with this message, and the
            // activity keeps running.
            assertEquals("no data", extra.message);
            assertFalse(controller.get().isFinishing());
        }
    }

    @Test
    public void gobackGoogleHomeReturnsLoginOkUserCancelAndError() {
        // Each row holds the resultCode sent from JS, the activity's expected result code, and an
        // extra name with its expected value. RESULT_OK is -1 and RESULT_CANCELED is 0, so a JS
        // code of 0 becomes -1, -1 becomes 0, and -2 passes through with error code 7.
        Object[][] cases = {
                {0, Activity.RESULT_OK, "AUTHORIZATION_CODE", "code-1"},
                {-1, Activity.RESULT_CANCELED, null, null},
                {-2, -2, "ERROR_CODE", 7},
        };
        for (Object[] expected : cases) {
            ActivityController<MainActivity> controller = AppHarness.launch();
            Map<String, Object> request = new HashMap<>();
            // Every request carries all the extras; which of them reach the result intent depends
            // on the result code.
            request.put("resultCode", expected[0]);
            request.put("AUTHORIZATION_CODE", "code-1");
            request.put("ERROR_TYPE", 3);
            request.put("ERROR_CODE", 7);
            AppHarness.Result result = new AppHarness.Result();
            ((SLTimeZonePlugin) AppHarness.module("TimezoneModule")).gobackGoogleHome(JavaOnlyMap.from(request), result);

            // In every case the promise resolves with 0 and the activity finishes.
            assertEquals(0, result.value);
            assertTrue(controller.get().isFinishing());
            assertEquals(expected[1], shadowOf(controller.get()).getResultCode());
            if (expected[2] != null) {
                assertEquals(expected[3], shadowOf(controller.get()).getResultIntent().getExtras().get((String) expected[2]));
            }
            // Destroyed so that the next row launches a fresh activity.
            controller.destroy();
        }
    }
}

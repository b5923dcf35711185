/*
 * Exercises the app's smaller native modules, each fetched from the React Native host by its JS
 * name. It covers analytics setup and events, the app version, cookies, opening system settings,
 * and the TimezoneModule plugin's time zone, review, app-flip and US-detection answers. Results
 * come back either through AppHarness.Result promises or through callbacks whose arguments land in
 * callbackArgs. Tests that change the default time zone rely on tearDown to restore it.
 */
package com.galnetia.haloeagle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.galnetia.haloeagle.CookieMaster.CookieMaster;
import com.galnetia.haloeagle.TimezoneModule.SLTimeZonePlugin;
import com.galnetia.haloeagle.VersionInfo.CommonModule;
import com.galnetia.haloeagle.opensettings.OpenSettingsModule;
import com.umeng.commonsdk.UMConfigure;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
    /**
     * JUnit makes a new instance for each test, so the list starts empty in each; tests clear it
     * between calls within one test.
     */
    private final List<Object> callbackArgs = new ArrayList<>();

    @Before
    public void setUp() {
        AppHarness.reset();
    }

    @After
    public void tearDown() {
        // Passing null makes TimeZone fall back to the system zone, undoing the zone that
        // timeZoneReviewAndTheAppFlipExtraReadOnce sets.
        TimeZone.setDefault(null);
    }

    @Test
    public void umengInitReadsTheManifestKeyAndEventsReachTheSdk() {
        UMengModule umeng = AppHarness.module("UMengModule");
        umeng.initSDK();
        // initSDK reads the key and channel from the manifest into UMConfigure's static fields.
        assertEquals("your-umeng-app-key", UMConfigure.sAppkey);
        assertEquals("default", UMConfigure.sChannel);

        Map<String, Object> attributes = new HashMap<>();
        attributes.put("screen", "home");
        attributes.put("tags", JavaOnlyArray.from(Arrays.asList("a", "b")));
        // No assertions follow: these calls pass as long as none of them throws, including the one
        // whose map holds a nested array.
        umeng.logEvent("login", "ok");
        umeng.onEvent("open");
        umeng.onEventWithLabel("tap", "button");
        umeng.onEventAttributes("view", JavaOnlyMap.from(attributes));
        umeng.onPageBegin("Home");
        umeng.onPageEnd("Home");
    }

    @Test
    public void launchTimeEventNeedsADecimalTimestampAndIsTriedOnce() {
        UMengModule umeng = AppHarness.module("UMengModule");
        try {
            umeng.onEventWithLabel_APP_LAUNCH_TIME("launch", "not a time");
            fail();
        } catch (NumberFormatException expected) {
        }
        // the first call spent the module's one try: a later one is not even parsed
        umeng.onEventWithLabel_APP_LAUNCH_TIME("launch", "not a time");
    }

    @Test
    public void getLocalVersionGivesTheManifestVersionNameAndCode() {
        AppHarness.Result result = new AppHarness.Result();
        ((CommonModule) AppHarness.module("CommonModule")).getLocalVersion(result);
        // The promise value prints as a JSON array of the version name and the version code, with
        // the code given as a string.
        assertEquals("[\"1.0.0\",\"1\"]", result.value.toString());
    }

    @Test
    public void cookiesAreSetAndClearedAndABadNameFails() {
        CookieMaster cookieMaster = AppHarness.module("CookieMaster");
        cookieMaster.setCookieValue("https://home.example/", "JSESSIONID", "abc", args -> callbackArgs.addAll(Arrays.asList(args)));
        // The callback gets an empty first argument and "success", and the cookie can then be read
        // back for the same URL.
        assertEquals(Arrays.asList("", "success"), callbackArgs);
        assertEquals("JSESSIONID=abc", CookieManager.getInstance().getCookie("https://home.example/"));

        callbackArgs.clear();
        // A name with a space in it makes the call report "failed" instead.
        cookieMaster.setCookieValue("https://home.example/", "bad name", "x", args -> callbackArgs.addAll(Arrays.asList(args)));
        assertEquals(Arrays.asList("", "failed"), callbackArgs);

        callbackArgs.clear();
        cookieMaster.clearCookies(args -> callbackArgs.addAll(Arrays.asList(args)));
        assertEquals(Collections.singletonList("success"), callbackArgs);
        assertNull(CookieManager.getInstance().getCookie("https://home.example/"));
    }

    @Test
    public void openNetworkSettingsStartsSettingsFromTheCurrentActivityAndFailsWithoutOne() {
        OpenSettingsModule openSettings = AppHarness.module("OpenSettings");
        openSettings.openNetworkSettings(args -> callbackArgs.addAll(Arrays.asList(args)));
        // Before any activity is launched there is nothing to start settings from, so the callback
        // gets false.
        assertEquals(Collections.singletonList(false), callbackArgs);

        MainActivity activity = AppHarness.launch().get();
        callbackArgs.clear();
        openSettings.openNetworkSettings(args -> callbackArgs.addAll(Arrays.asList(args)));
        assertEquals(Collections.singletonList(true), callbackArgs);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void timeZoneReviewAndTheAppFlipExtraReadOnce() {
        SLTimeZonePlugin plugin = AppHarness.module("TimezoneModule");
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        AppHarness.Result zone = new AppHarness.Result();
        plugin.getTimeZoneInfo(zone);
        assertEquals("America/New_York", ((ReadableMap) zone.value).getString("timeZoneCity"));

        AppHarness.Result review = new AppHarness.Result();
        plugin.requestReview(review);
        // requestReview resolves with 1 both before and after an activity exists.
        assertEquals(1, review.value);
        AppHarness.launch();
        review = new AppHarness.Result();
        plugin.requestReview(review);
        assertEquals(1, review.value);

        SLTimeZonePlugin.setGoogleFlipReqExtra("client", new String[]{"scope"}, "app://back");
        AppHarness.Result extra = new AppHarness.Result();
        plugin.getGoogleFlipReqExtra(extra);
        // The extras are handed over as JSON with clientId and redirectUri, slashes escaped; the
        // scope is not part of it.
        assertEquals("{\"clientId\":\"client\",\"redirectUri\":\"app:\\/\\/back\"}", extra.value.toString());
        extra = new AppHarness.Result();
        plugin.getGoogleFlipReqExtra(extra);
        // A second read rejects with this code, since the first read used the extras up.
        assertEquals("android_get_google_flip_error", extra.code);
    }

    @Test
    public void isUsaTriesTheSimThenTheNetworkOrCdmaOperatorThenTheLocale() {
        SLTimeZonePlugin plugin = AppHarness.module("TimezoneModule");
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Traced through the rows: a non-empty SIM country decides alone (rows 1 and 2). With no
        // SIM country, the network country decides, and upper case is accepted (row 3). With
        // neither, a CDMA phone decides by its home operator number whatever the locale (rows 4
        // and 5). Only a GSM phone with neither falls back to the locale (rows 6 and 7).
        Object[][] cases = {
                // sim, network, CDMA home operator (null: a GSM phone), locale, answer
                {"us", "de", null, "de-rDE", 1},
                {"de", "us", null, "en-rUS", 0},
                {"", "US", null, "de-rDE", 1},
                {"", "", "310260", "de-rDE", 1},
                {"", "", "460001", "en-rUS", 0},
                {"", "", null, "en-rUS", 1},
                {"", "", null, "fr", 0},
        };
        for (Object[] c : cases) {
            shadowOf(telephony).setSimCountryIso((String) c[0]);
            shadowOf(telephony).setNetworkCountryIso((String) c[1]);
            shadowOf(telephony).setPhoneType(c[2] == null ? TelephonyManager.PHONE_TYPE_GSM : TelephonyManager.PHONE_TYPE_CDMA);
            ShadowSystemProperties.override("ro.cdma.home.operator.numeric", (String) c[2]);
            // Sets the locale that the last fallback reads; "-r" marks the region in resource
            // qualifiers.
            RuntimeEnvironment.setQualifiers((String) c[3]);
            AppHarness.Result result = new AppHarness.Result();
            plugin.isUSA(result);
            // The row is the failure message, so a failing case names itself.
            assertEquals(Arrays.toString(c), c[4], result.value);
        }
    }
}

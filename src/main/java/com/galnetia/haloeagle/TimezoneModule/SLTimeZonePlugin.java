/*
 * Gives JavaScript several device helpers: the Play in-app review flow, a one-shot hand-off of
 * stored sign-in request values, a relay of a sign-in result to MainActivity, a US check and the
 * default time zone ID. Static setGoogleFlipReqExtra stores a map that getGoogleFlipReqExtra later
 * hands out once and then clears, so the two share static state across module instances. isUSA
 * relies on getDeviceCountryCode, which tries the SIM, then the network (or a system property on
 * CDMA phones), then the locale, and finally falls back to "cn". Every promise here resolves with
 * a number or map, except the empty hand-off, which rejects.
 */
package com.galnetia.haloeagle.TimezoneModule;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.galnetia.haloeagle.MainActivity;

import java.lang.reflect.Method;
import java.util.TimeZone;

public class SLTimeZonePlugin extends ReactContextBaseJavaModule {

    private final static String TAG = SLTimeZonePlugin.class.getSimpleName();
    /**
     * Static, so a value set from native code before this module exists can still be read later;
     * null means nothing is pending.
     */
    private static WritableMap sGoogleFlipReqExtraMap;
    private Context                       mContext;
    private final ReactApplicationContext reactContext;

    public SLTimeZonePlugin(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        this.mContext = reactContext.getApplicationContext();
    }

    /**
     * Only clientId and redirectUrl end up in the map, stored under "clientId" and "redirectUri";
     * a later call replaces any value that has not been read yet.
     */
    public static void setGoogleFlipReqExtra(String clientId, String[] accessTypes, String redirectUrl) {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("clientId", clientId);
        writableMap.putString("redirectUri", redirectUrl);
        sGoogleFlipReqExtraMap = writableMap;
    }

    /**
     * Always resolves 1, whether the review request fails, no activity is showing, or the flow
     * completes, so the caller cannot tell whether a review dialog appeared.
     */
    @ReactMethod
    public void requestReview(final Promise promise) {

        ReviewManager manager = ReviewManagerFactory.create(mContext);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(@NonNull Task<ReviewInfo> request) {
                if (request.isSuccessful()) {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = request.getResult();
                    Activity activity = reactContext.getCurrentActivity();
                    if (activity != null) {
                        // When an activity is present, the promise waits for the launched flow to
                        // finish before resolving.
                        Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);

                        flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                promise.resolve(1);
                            }
                        });
                    } else {
                        promise.resolve(1);
                    }

                } else {
                    // There was some problem, continue regardless of the result.
                    promise.resolve(1);
                }
            }
        });
    }

    /**
     * One-shot read: the field is cleared before resolving, so a second call without a new
     * setGoogleFlipReqExtra rejects with "no data".
     */
    @ReactMethod
    public void getGoogleFlipReqExtra(final Promise promise) {
        if (sGoogleFlipReqExtraMap != null) {
            WritableMap writableMap = sGoogleFlipReqExtraMap;
            sGoogleFlipReqExtraMap = null;
            promise.resolve(writableMap);
        } else {
            promise.reject("android_get_google_flip_error", "no data");
        }
    }

    /**
     * Missing keys fall back to resultCode -1, AUTHORIZATION_CODE "", ERROR_TYPE 1 and ERROR_CODE
     * 1 before the values are forwarded to MainActivity.
     */
    @ReactMethod
    public void gobackGoogleHome(ReadableMap googleFlipRequest, final Promise promise) {

        int resultCode = -1;
        if (googleFlipRequest.hasKey("resultCode")) {
            resultCode = googleFlipRequest.getInt("resultCode");
        }

        String AUTHORIZATION_CODE = "";
        if (googleFlipRequest.hasKey("AUTHORIZATION_CODE")) {
            AUTHORIZATION_CODE = googleFlipRequest.getString("AUTHORIZATION_CODE");
        }
        int ERROR_TYPE = 1;
        if (googleFlipRequest.hasKey("ERROR_TYPE")) {
            ERROR_TYPE = googleFlipRequest.getInt("ERROR_TYPE");
        }
        int ERROR_CODE = 1;
        if (googleFlipRequest.hasKey("ERROR_CODE")) {
            ERROR_CODE = googleFlipRequest.getInt("ERROR_CODE");
        }

        // When no MainActivity instance is available the values are dropped, yet the promise still
        // resolves 0.
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            mainActivity.gobackGoogleHome(resultCode, AUTHORIZATION_CODE, ERROR_TYPE, ERROR_CODE);
        }
        promise.resolve(0);
    }

    /**
     * Resolves 1 or 0 rather than a boolean. For example, a SIM country of "US" comes back
     * lowercased as "us" and resolves 1, while the "cn" fallback resolves 0.
     */
    @ReactMethod
    public void isUSA(final Promise promise) {

        String country = getDeviceCountryCode(mContext);
        Log.d("isUSA","country:    " + country);
        // getDeviceCountryCode ends with a "cn" fallback, so this null branch is not reached
        // through it.
        boolean isUSA = country == null ? false : "us".equalsIgnoreCase(country.toLowerCase());
        promise.resolve(isUSA ? 1 : 0);


    }

    /**
     * Resolves {timeZoneCity: id} with the device's default zone ID as TimeZone reports it, for
     * example "Europe/Berlin".
     */
    @ReactMethod
    public void getTimeZoneInfo(final Promise promise) {


        TimeZone timeZone = TimeZone.getDefault();
        String timeZoneCityName = timeZone.getID();

        WritableMap resMap = Arguments.createMap();

        resMap.putString("timeZoneCity", timeZoneCityName);

        promise.resolve(resMap);
    }

    /**
     * Each source is accepted only if it yields exactly two characters, and the result is
     * lowercased, so an empty or malformed value moves on to the next source.
     */
    private static String getDeviceCountryCode(Context context) {
        String countryCode;

        // Get it based on the SIM network details
        final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if(tm != null) {
            countryCode = tm.getSimCountryIso();
            if (countryCode != null && countryCode.length() == 2) return countryCode.toLowerCase();

            // CDMA phones read the country from a system property instead of calling
            // getNetworkCountryIso.
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                countryCode = getCDMACountryIso();
            } else {
                countryCode = tm.getNetworkCountryIso();
            }
            if (countryCode != null && countryCode.length() == 2) return countryCode.toLowerCase();
        }

        // If network country not available (tablets maybe), get country code from Locale class
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            // From Android N onward the first entry of the locale list is used; older versions
            // read the single locale field.
            countryCode = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        } else {
            countryCode = context.getResources().getConfiguration().locale.getCountry();
        }
        if (countryCode != null && countryCode.length() == 2) return countryCode.toLowerCase();

        // Reached only when no source gives a two-letter code.
        return "cn";
    }

    /**
     * Reads a system property through reflection on android.os.SystemProperties, parses its first
     * three characters as an int and maps that with the switch. For example, "310260" gives 310
     * and "US", which the caller lowercases. A value not in the switch, or any exception such as a
     * missing class, a null or short value or non-digits, returns null.
     */
    private static String getCDMACountryIso(){
        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("get", String.class);
            String homeOperator = (String) get.invoke(SystemProperties, "ro.cdma.home.operator.numeric");
            int mcc = Integer.parseInt(homeOperator.substring(0,3));

            switch (mcc) {
                case 330: return "PR";
                case 310: case 311: case 312: case 316: return "US";
                case 460: return "CN";
                case 455: return "MO";
                case 414: return "MM";
                case 619: return "SL";
                case 450: return "KR";
                case 634: return "SD";
                case 434: return "UZ";
                case 232: return "AT";
                case 204: return "NL";
                case 262: return "DE";
                case 247: return "LV";
                case 255: return "UA";
                case 283: return "AM";
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * JavaScript reaches this module as "TimezoneModule".
     */
    @Override
    public String getName() {
        return "TimezoneModule";
    }

}

/*
 * Reads the device's default time zone when JavaScript asks, then resolves the promise with a map
 * holding the zone's short display name and its ID.
 */
package com.galnetia.haloeagle.TimeZoneModules;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.util.TimeZone;

public class TimezoneModule extends ReactContextBaseJavaModule {
    public TimezoneModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "TimezoneModule";
    }

    @ReactMethod
    public void getTimeZoneInfo(Promise promise) {
        TimeZone tz = TimeZone.getDefault();
        WritableMap timezone = Arguments.createMap();
        // Passing false requests the standard-time name and ignores daylight saving. Depending on
        // locale, the short form can be an abbreviation or a GMT offset.
        timezone.putString("timeZone", tz.getDisplayName(false, TimeZone.SHORT));
        timezone.putString("timeZoneCity", tz.getID());
        promise.resolve(timezone);
    }
}

// Stand-in for the app's JavaScript side and for the device that starts it: boots the app under
// Robolectric (MainApplication, then MainActivity as the launcher starts it) and plays the JS calls of
// the file that -Dcalls names, one per line, as Module.method(arguments in JSON), for example
// TimezoneModule.getTimeZoneInfo() or customNetUDPPlugin.sendData([104,105], "127.0.0.1", "40123", "udp").
// It prints one line per call: what the Promise or Callback got, or an error.
package jshost;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.galnetia.haloeagle.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class JsCallPlayer {
    private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\((.*)\\)");

    @Test
    public void play() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        ReactNativeHost host = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                System.out.println(line.trim() + " -> " + play(host, line.trim()));
            }
        }
    }

    /** Calls one line on its module and returns what came back. */
    public static String play(ReactNativeHost host, String line) throws Exception {
        Matcher call = CALL.matcher(line);
        if (!call.matches()) {
            return "error: not a call of the form Module.method(arguments)";
        }
        NativeModule module = host.getNativeModule(call.group(1));
        if (module == null) {
            return "error: no native module " + call.group(1);
        }
        Method method = null;
        for (Method candidate : module.getClass().getMethods()) {
            if (candidate.getName().equals(call.group(2)) && candidate.isAnnotationPresent(ReactMethod.class)) {
                method = candidate;
            }
        }
        if (method == null) {
            return "error: " + call.group(1) + " has no @ReactMethod " + call.group(2);
        }
        JSONArray jsArgs = new JSONArray("[" + call.group(3) + "]");
        List<String> outcome = new ArrayList<>();
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == Promise.class) {
                args[i] = new PrintingPromise(outcome);
            } else if (types[i] == Callback.class) {
                args[i] = (Callback) values -> outcome.add("callback " + Arrays.toString(values));
            } else if (next < jsArgs.length()) {
                args[i] = convert(jsArgs.get(next++), types[i]);
            } else {
                return "error: " + call.group(2) + " takes more arguments";
            }
        }
        try {
            // The method runs here, synchronously on the calling test thread, whereas React
            // Native's bridge queues @ReactMethod calls onto its native-modules thread.
            method.invoke(module, args);
        } catch (InvocationTargetException e) {
            return "error: " + e.getCause();
        }
        boolean waits = Arrays.asList(types).contains(Promise.class) || Arrays.asList(types).contains(Callback.class);
        // Lets the main looper, its delayed messages and background threads settle: up to 10 s of
        // looper time, in real time steps.
        for (int step = 0; step < 100 && waits && outcome.isEmpty(); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return !waits ? "done" : outcome.isEmpty() ? "pending: nothing came back" : String.join("; ", outcome);
    }

    private static Object convert(Object json, Class<?> type) throws Exception {
        if (json == JSONObject.NULL) {
            return null;
        } else if (type == String.class) {
            return json.toString();
        } else if (type == int.class) {
            return ((Number) json).intValue();
        } else if (type == double.class) {
            return ((Number) json).doubleValue();
        } else if (type == boolean.class) {
            return (Boolean) json;
        } else if (type == ReadableMap.class) {
            return toReadable(json);
        } else if (type == ReadableArray.class) {
            return toReadable(json);
        }
        throw new IllegalArgumentException("no JS form for " + type.getSimpleName());
    }

    private static Object toReadable(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toReadable(((JSONObject) json).get(key)));
            }
            return JavaOnlyMap.from(map);
        } else if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toReadable(((JSONArray) json).get(i)));
            }
            return JavaOnlyArray.from(list);
        }
        return json == JSONObject.NULL ? null : json;
    }

    private static class PrintingPromise implements Promise {
        private final List<String> outcome;

        PrintingPromise(List<String> outcome) {
            this.outcome = outcome;
        }

        @Override
        public void resolve(Object value) {
            outcome.add("resolve " + (value instanceof String ? JSONObject.quote((String) value) : value));
        }

        @Override
        public void reject(String code, String message) {
            outcome.add("reject " + code + ": " + message);
        }

        @Override
        public void reject(String code, Throwable throwable) {
            outcome.add("reject " + code + ": " + throwable);
        }

        @Override
        public void reject(String message) {
            outcome.add("reject " + message);
        }
    }
}

/*
 * Exposes a React Native module named "AndroidWidgetPlugin" through which JavaScript manages
 * widget scene data. The full scene list string is saved to and read from SharedPreferences under
 * KEY_SCENE_DATA. updateSceneData unescapes a JSON string, parses it into scene items, and
 * broadcasts the same list to both NewAppWidget and NewAppWidget1x1 with their ACTION_DELETE_SCENE
 * action. Each method resolves its promise; the save and update methods resolve 0.
 */
package com.dalraria;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.ArrayList;

public class SLWidgetPlugin extends ReactContextBaseJavaModule {

    private static final String TAG = SLWidgetPlugin.class.getSimpleName();
    private final Context context;

    public SLWidgetPlugin(ReactApplicationContext reactContext) {
        super(reactContext);
        // The application context outlives this module's React context, which suits the preference
        // access and broadcasts below.
        this.context = reactContext.getApplicationContext();
    }


    @ReactMethod
    public void saveWidgetSceneAllListString(String sceneAllListString, Promise promise) {
        SharedPreferencesUtils.getInstance(context).put(SharedPreferencesUtils.KEY_SCENE_DATA, sceneAllListString);
        promise.resolve(0);
    }

    @ReactMethod
    public void getWidgetSceneAllListString(Promise promise) {
        // When nothing has been saved yet, the promise resolves to an empty string.
        Object sceneAllListString = SharedPreferencesUtils.getInstance(context).getSharedPreference(SharedPreferencesUtils.KEY_SCENE_DATA, "");
        promise.resolve(sceneAllListString);
    }

    @ReactMethod
    public void updateSceneData(String sceneData, Promise promise) {
        // Removes one level of escaping: each backslash goes and the character after it stays. For
        // example, [{\"sceneId\":3}] becomes [{"sceneId":3}], and \\\" in a name becomes \".
        sceneData = sceneData.replaceAll("\\\\(.)", "$1");
        // Strips one pair of surrounding quotes. For example, "[...]" becomes [...]. The length
        // check requires at least one character between the quotes.
        if (sceneData != null && sceneData.length() > 2 && sceneData.startsWith("\"") && sceneData.endsWith("\"")) {
            sceneData = sceneData.substring(1, sceneData.length() - 1);
        }
        ArrayList<Scene.SceneItem> modifySceneItems = SceneDataUtils.getSceneDataUtils(context).jsonStringToSceneItems(sceneData);

        // An explicit component is set so that only that provider receives the broadcast. Since
        // Android O, implicit broadcasts don't reach manifest-registered receivers.
        Intent fourSceneBroadcastIntent = new Intent();
        fourSceneBroadcastIntent.setClass(context, NewAppWidget.class);
        fourSceneBroadcastIntent.setAction(NewAppWidget.ACTION_DELETE_SCENE);
        Bundle bundle = new Bundle();
        bundle.putSerializable(NewAppWidget.KEY_ALL_SCENES, modifySceneItems);
        fourSceneBroadcastIntent.putExtras(bundle);
        context.sendBroadcast(fourSceneBroadcastIntent);

        Intent oneByOneBroadIntent = new Intent();
        oneByOneBroadIntent.setClass(context, NewAppWidget1x1.class);
        oneByOneBroadIntent.setAction(NewAppWidget1x1.ACTION_DELETE_SCENE);
        Bundle bundle2 = new Bundle();
        bundle2.putSerializable(NewAppWidget1x1.KEY_ALL_SCENES, modifySceneItems);
        oneByOneBroadIntent.putExtras(bundle2);
        context.sendBroadcast(oneByOneBroadIntent);

        promise.resolve(0);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.AndroidWidgetPlugin.
        return "AndroidWidgetPlugin";
    }
}

/*
 * Turns the scene data stored in shared preferences into Scene objects, and converts single scene
 * items or lists of them to and from JSON text. getSceneDataUtils hands out one shared instance
 * and, on every call, reloads the stored JSON into a static string. getSceneSessionID,
 * getSceneServerUrl and getScenes each reparse that string through jsonStringToScene, so they see
 * the value read at the last getSceneDataUtils call. A parsing failure gives a null Scene, which
 * the getters turn into an empty string or a null list.
 */
package com.dalraria;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneDataUtils {
    private static SceneDataUtils sceneDataUtils;
    private Context context;
    /**
     * Raw stored JSON, shared by all callers and replaced on every getSceneDataUtils call; it is
     * the text the three getters parse.
     */
    private static String sceneJsonString;
    private Scene scene;

  /**
   * A document in the shape jsonStringToScene reads: a sceneList of items with sceneId,
   * sceneImage, sceneName and selected, plus serverUrl and sessionId at the top level. The numbers
   * are written as strings, which getInt still accepts.
   */
  public static final String JSON = "{\n" +
          "  \"sceneList\" : [\n" +
          "    {\n" +
          "      \"sceneId\" : \"12\",\n" +
          "      \"sceneImage\" : \"12\",\n" +
          "      \"sceneName\" : \"Scene:12\",\n" +
          "      \"selected\" : \"1\"\n" +
          "    },\n" +
          "    {\n" +
          "      \"sceneId\" : \"13\",\n" +
          "      \"sceneImage\" : \"13\",\n" +
          "      \"sceneName\" : \"Scene:13\",\n" +
          "      \"selected\" : \"1\"\n" +
          "    },\n" +
          "    {\n" +
          "      \"sceneId\" : \"14\",\n" +
          "      \"sceneImage\" : \"14\",\n" +
          "      \"sceneName\" : \"Scene:14\",\n" +
          "      \"selected\" : \"1\"\n" +
          "    },\n" +
          "    {\n" +
          "      \"sceneId\" : \"15\",\n" +
          "      \"sceneImage\" : \"15\",\n" +
          "      \"sceneName\" : \"Scene:15\",\n" +
          "      \"selected\" : \"1\"\n" +
          "    }\n" +
          "  ],\n" +
          "  \"serverUrl\" : \"https://scene-server.example/life2/scene/executeScene.json//\",\n" +
          "  \"sessionId\" : \"3123123123123\"\n" +
          "}";


    private SceneDataUtils(Context context) {
        this.context = context;
    }

    private static void setSceneJsonString(Context context) {
        // Reading with a String default makes getSharedPreference return the stored string, or the
        // default when the key is absent.
        sceneJsonString = (String) SharedPreferencesUtils.getInstance(context).getSharedPreference(SharedPreferencesUtils.KEY_SCENE_DATA, "");
    }

    /**
     * Builds a Scene from the whole stored document. Any missing key or non-numeric id makes
     * org.json throw JSONException, and the result is then null rather than a partial Scene.
     */
    private Scene jsonStringToScene(String jsonData) {
        Scene scene = new Scene();
        try {
            if (jsonData != null){
                // The regex matches a single backslash, so every backslash is dropped. Together
                // with the quote stripping below, this unwraps a document stored as an escaped
                // string: the text "{\"a\":1}" becomes "{"a":1}", and cutting the outer quotes
                // leaves {"a":1}.
                jsonData = jsonData.replaceAll("\\\\","");
                // stored value may be wrapped in quotes
                if (jsonData.length() > 2 && jsonData.startsWith("\"") && jsonData.endsWith("\"")) {
                    jsonData = jsonData.substring(1, jsonData.length() - 1);
                }
            }
            JSONObject jsonObject = new JSONObject(jsonData);
            String serverUrl = jsonObject.getString("serverUrl");
            String sessionId = jsonObject.getString("sessionId");
            ArrayList<Scene.SceneItem> sceneItems = new ArrayList<>();
            JSONArray sceneListArray = jsonObject.getJSONArray("sceneList");
            for (int i = 0; i < sceneListArray.length(); i++) {
                JSONObject sceneObject = sceneListArray.getJSONObject(i);
                Scene.SceneItem sceneItem = new Scene.SceneItem();
                // getInt also accepts numeric strings, so "sceneId" : "12" yields 12.
                int sceneId = sceneObject.getInt("sceneId");
                int sceneImage = sceneObject.getInt("sceneImage");
                String sceneName = sceneObject.getString("sceneName");
                // "selected" must be present, but every item starts unselected
                sceneObject.getInt("selected");
                sceneItem.setSceneId(sceneId);
                sceneItem.setSceneImage(sceneImage);
                sceneItem.setSceneName(sceneName);
                sceneItem.setSelected(0);
                sceneItems.add(sceneItem);
            }
            scene.setServerUrl(serverUrl);
            scene.setSessionId(sessionId);
            scene.setSceneList(sceneItems);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return scene;
    }

    /**
     * Parses one item object as written by sceneToJsonString and keeps its selected value. It
     * returns null if any of the four keys is missing or cannot be converted.
     */
    public Scene.SceneItem jsonStringToSceneItem(String jsonData) {
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            int sceneId = jsonObject.getInt("sceneId");
            int sceneImage = jsonObject.getInt("sceneImage");
            String sceneName = jsonObject.getString("sceneName");
            int selected = jsonObject.getInt("selected");
            Scene.SceneItem sceneItem = new Scene.SceneItem();
            sceneItem.setSceneId(sceneId);
            sceneItem.setSceneImage(sceneImage);
            sceneItem.setSceneName(sceneName);
            sceneItem.setSelected(selected);
            return sceneItem;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parses an array as written by scenesToJsonString and never returns null. On a JSONException
     * the items parsed before the failing one are kept; for example, a three-item array whose
     * second item lacks selected yields a list of one.
     */
    public ArrayList<Scene.SceneItem> jsonStringToSceneItems(String jsonString) {
        ArrayList<Scene.SceneItem> sceneList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int sceneId = jsonObject.getInt("sceneId");
                int sceneImage = jsonObject.getInt("sceneImage");
                String sceneName = jsonObject.getString("sceneName");
                int selected = jsonObject.getInt("selected");

                Scene.SceneItem sceneItem = new Scene.SceneItem();
                sceneItem.setSceneId(sceneId);
                sceneItem.setSceneImage(sceneImage);
                sceneItem.setSceneName(sceneName);
                sceneItem.setSelected(selected);
                sceneList.add(sceneItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sceneList;

    }

    /**
     * Writes the four fields under the same keys jsonStringToSceneItem reads, so the two
     * round-trip; the ids are written as JSON numbers.
     */
    public String sceneToJsonString(Scene.SceneItem sceneItem) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sceneId", sceneItem.getSceneId());
            jsonObject.put("sceneImage", sceneItem.getSceneImage());
            jsonObject.put("sceneName", sceneItem.getSceneName());
            jsonObject.put("selected", sceneItem.getSelected());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * sceneItemList must not be null, because the for-each loop dereferences it. An item whose put
     * throws is left out, and the remaining items are still written.
     */
    public String scenesToJsonString(ArrayList<Scene.SceneItem> sceneItemList) {
        JSONArray jsonArray = new JSONArray();
        for (Scene.SceneItem sceneItem : sceneItemList) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("sceneId", sceneItem.getSceneId());
                jsonObject.put("sceneImage", sceneItem.getSceneImage());
                jsonObject.put("sceneName", sceneItem.getSceneName());
                jsonObject.put("selected", sceneItem.getSelected());
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray.toString();
    }

    /**
     * Only the creation step is inside the lock. The stored JSON is reloaded on every call, even
     * when the instance already exists, and the instance keeps the Context from the first call.
     */
    public static SceneDataUtils getSceneDataUtils(Context context) {
        synchronized (SceneDataUtils.class) {
            if (sceneDataUtils == null) {
                sceneDataUtils = new SceneDataUtils(context);
            }
        }
        setSceneJsonString(context);
        return sceneDataUtils;
    }

    public String getSceneSessionID() {
        // Reparses on every call instead of reusing the scene field, so a value freshly loaded by
        // getSceneDataUtils is picked up.
        scene = jsonStringToScene(sceneJsonString);
        if (scene != null) {
            return scene.getSessionId();
        }
        return "";
    }

    public String getSceneServerUrl() {
        scene = jsonStringToScene(sceneJsonString);
        if (scene != null) {
            return scene.getServerUrl();
        }
        return "";
    }

    public ArrayList<Scene.SceneItem> getScenes() {
        scene = jsonStringToScene(sceneJsonString);
        if (scene != null) {
            return scene.getSceneList();
        }
        // Unlike the string getters, an unparsable document gives null here, not an empty list.
        return null;
    }
}

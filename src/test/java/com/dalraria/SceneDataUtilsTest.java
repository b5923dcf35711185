/*
 * Tests how SceneDataUtils reads the scene data stored under KEY_SCENE_DATA, and how it writes and
 * reads single widget items and lists of them. Stored JSON is read either plain or escaped and
 * wrapped in quotes; a missing key or an empty store gives empty strings and no scene list. A
 * widget item survives a write and read, an item missing fields reads as null, and a list keeps
 * only the items parsed before the first broken one.
 */
package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galnetia.haloeagle.AppHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SceneDataUtilsTest {
    private SceneDataUtils store(String json) {
        // Each call writes the JSON first and only then asks getSceneDataUtils for an instance, so
        // the values read come from that write.
        SharedPreferencesUtils.getInstance(RuntimeEnvironment.getApplication()).put(SharedPreferencesUtils.KEY_SCENE_DATA, json);
        return SceneDataUtils.getSceneDataUtils(RuntimeEnvironment.getApplication());
    }

    @Before
    public void setUp() {
        AppHarness.reset();
    }

    @Test
    public void sceneJsonIsReadPlainEscapedOrQuotedAndItemsStartUnselected() {
        // The escaped form backslashes every quote and wraps the whole text in quotes, as the
        // plugin test's update does.
        String escaped = "\"" + SceneDataUtils.JSON.replace("\"", "\\\"") + "\"";
        for (String json : new String[]{SceneDataUtils.JSON, escaped}) {
            SceneDataUtils scenes = store(json);
            assertEquals("https://scene-server.example/life2/scene/executeScene.json//", scenes.getSceneServerUrl());
            assertEquals("3123123123123", scenes.getSceneSessionID());
            assertEquals(4, scenes.getScenes().size());
            // The stored JSON holds "selected" : "1", yet scene 15 reads back with selected=0.
            assertEquals("SceneItem{sceneId=15, sceneImage=15, sceneName='Scene:15', selected=0}", scenes.getScenes().get(3).toString());
        }
    }

    @Test
    public void aMissingKeyOrNothingStoredGivesEmptyValuesAndNoScenes() {
        // Each of the three inputs breaks one key only, yet server, session and scene list all
        // come back empty or null.
        String[] broken = {"", SceneDataUtils.JSON.replace("sessionId", "session"),
                SceneDataUtils.JSON.replaceFirst("\"selected\" : \"1\"", "\"chosen\" : \"1\"")};
        for (String json : broken) {
            SceneDataUtils scenes = store(json);
            assertEquals("", scenes.getSceneSessionID());
            assertEquals("", scenes.getSceneServerUrl());
            assertNull(scenes.getScenes());
        }
    }

    @Test
    public void widgetItemsRoundTripAndKeepWhatParsedBeforeABrokenItem() {
        SceneDataUtils utils = store("");
        Scene.SceneItem item = new Scene.SceneItem();
        item.setSceneId(7);
        item.setSceneImage(101);
        // The quotes in the name check that writing and reading escape them.
        item.setSceneName("Night \"out\"");
        item.setSelected(1);
        assertEquals(item.toString(), utils.jsonStringToSceneItem(utils.sceneToJsonString(item)).toString());
        // An item with only a scene id reads as null.
        assertNull(utils.jsonStringToSceneItem("{\"sceneId\":7}"));

        String list = "[" + utils.sceneToJsonString(item) + ",{\"sceneId\":8},{\"sceneId\":9}]";
        // The first item parses, {"sceneId":8} does not, and {"sceneId":9} after it is dropped
        // too, so the list holds one item.
        assertEquals("[" + item + "]", utils.jsonStringToSceneItems(list).toString());
        // Text that is not a list gives an empty list, not null.
        assertEquals("[]", utils.jsonStringToSceneItems("not a list").toString());
    }
}

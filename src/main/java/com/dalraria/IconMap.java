/*
 * Holds a fixed table from icon numbers to mipmap resource ids, plus two static helpers that read
 * scenes through SceneDataUtils. getStaticData1x1 returns the stored list unchanged. getStaticData
 * also compares that list with the caller's list by scene id and flags the matching items as
 * selected.
 */
package com.dalraria;

import android.content.Context;

import com.galnetia.haloeagle.R;

import java.util.ArrayList;
import java.util.HashMap;

public class IconMap {
    /**
     * Keys run from 0 to 26, then jump to 100 and 101; a get with any other number, such as 27 or
     * 99, returns null instead of an icon.
     */
    public static final HashMap<Integer, Integer> ICON_MAP = new HashMap() {
        {
            put(0, R.mipmap.icon_0);
            put(1, R.mipmap.icon_1);
            put(2, R.mipmap.icon_2);
            put(3, R.mipmap.icon_3);
            put(4, R.mipmap.icon_4);
            put(5, R.mipmap.icon_5);
            put(6, R.mipmap.icon_6);
            put(7, R.mipmap.icon_7);
            put(8, R.mipmap.icon_8);
            put(9, R.mipmap.icon_9);
            put(10, R.mipmap.icon_10);
            put(11, R.mipmap.icon_11);
            put(12, R.mipmap.icon_12);
            put(13, R.mipmap.icon_13);
            put(14, R.mipmap.icon_14);
            put(15, R.mipmap.icon_15);
            put(16, R.mipmap.icon_16);
            put(17, R.mipmap.icon_17);
            put(18, R.mipmap.icon_18);
            put(19, R.mipmap.icon_19);
            put(20, R.mipmap.icon_20);
            put(21, R.mipmap.icon_21);
            put(22, R.mipmap.icon_22);
            put(23, R.mipmap.icon_23);
            put(24, R.mipmap.icon_24);
            put(25, R.mipmap.icon_25);
            put(26, R.mipmap.icon_26);
            put(100, R.mipmap.icon_100);
            put(101, R.mipmap.icon_101);
        }
    };

    // Copies the locally stored scenes and marks those whose id appears in data as selected.
    public static ArrayList<Scene.SceneItem> getStaticData(ArrayList<Scene.SceneItem> data, Context context) {
        ArrayList<Scene.SceneItem> localData = SceneDataUtils.getSceneDataUtils(context).getScenes();
        // Nothing stored yet: like getStaticData1x1, hand the caller null, so the screen closes.
        if (localData == null) {
            return null;
        }
        // The new list shares its item objects with the stored one, so setSelected below changes
        // those same objects.
        ArrayList<Scene.SceneItem> modifyData = new ArrayList<>();
        modifyData.addAll(localData);
        for (int i = 0; i < modifyData.size(); i++) {
            Scene.SceneItem data1 = modifyData.get(i);
            // Every stored item is checked against each given item. For stored ids 1, 2, 3 and a
            // given id 2, only item 2 gets selected set to 1. Unmatched items keep their old flag,
            // because nothing here resets it to 0. data must be non-null once anything is stored.
            for (int k = 0; k < data.size(); k++) {
                if (data.get(k).getSceneId() == data1.getSceneId()) {
                    data1.setSelected(1);
                }
            }
        }
        return modifyData;
    }

    /**
     * Does no selection marking; returns null when nothing is stored, as getStaticData's check
     * shows.
     */
    public static ArrayList<Scene.SceneItem> getStaticData1x1(Context context) {
        return SceneDataUtils.getSceneDataUtils(context).getScenes();
    }


}

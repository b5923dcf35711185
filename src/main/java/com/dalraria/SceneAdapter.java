/*
 * Adapter for a list of scenes with a checkbox per row, used to pick scenes under a SelectCount
 * limit of one or up to four. Selected items are held in a HashMap keyed by SceneItem, which
 * setData creates and presets from items whose selected flag is 1. Tapping a row toggles its
 * checkbox and the map. When the limit is reached, the checkbox is reset and AddAlertListener is
 * called. CheckedCall hears true on each new check and false when the last check is cleared.
 */
package com.dalraria;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnetia.haloeagle.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SceneAdapter extends BaseAdapter {
    private LayoutInflater mInflate;
    private ArrayList<Scene.SceneItem> sceneItems;
    /**
     * Holds the selected items, and every value put in is true. It is null until setData runs, so
     * setData must come before any row is tapped.
     */
    private HashMap<Scene.SceneItem, Boolean> map;
    private SelectCount selectCount;
    private CheckedCall checkedCall;
    private AddAlertListener addAlertListener;
    private Context context;

    public SceneAdapter(Context context, SelectCount selectCount) {
        mInflate = LayoutInflater.from(context);
        sceneItems = new ArrayList<>();
        this.selectCount = selectCount;
        this.context =context;
    }

    public void setCheckedCall(CheckedCall checkedCall) {
        this.checkedCall = checkedCall;
    }

    public void setAddAlertListener(AddAlertListener addAlertListener) {
        this.addAlertListener = addAlertListener;
    }

    /**
     * The items are appended to the current list, but the map is replaced. A second call keeps the
     * old rows, while only items from the new list with selected set to 1 start checked.
     */
    public void setData(ArrayList<Scene.SceneItem> sceneItems) {
        map = new HashMap<>();
        this.sceneItems.addAll(sceneItems);
        for (Scene.SceneItem item : sceneItems) {
            if (item.getSelected() == 1)
                map.put(item, true);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own map, not a copy, so callers see later taps and their changes
     * affect the adapter.
     */
    public HashMap<Scene.SceneItem, Boolean> getChecked() {
        return this.map;
    }

    @Override
    public int getCount() {
        return sceneItems.size();
    }

    @Override
    public Scene.SceneItem getItem(int position) {
        return sceneItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflate.inflate(R.layout.item_scene, parent, false);
            holder = new ViewHolder();
            holder.sceneName = convertView.findViewById(R.id.sceneName);
            holder.sceneChecked = convertView.findViewById(R.id.sceneCheck);
            holder.item = convertView.findViewById(R.id.item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Scene.SceneItem item = sceneItems.get(position);
        holder.sceneName.setText(item.getSceneName());
        // The listener is set again on every bind, so a recycled row always acts on the item now
        // shown in it.
        final ViewHolder finalHolder = holder;
        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whether to check or uncheck is decided by the checkbox state, not by the map.
                if (!finalHolder.sceneChecked.isChecked()) {
                    if (selectCount == SelectCount.JUST_ONE) {
                        // JUST_ONE adds only when the map is empty; a second pick triggers the
                        // alert. Unlike UP_TO_FOUR, this branch doesn't set the item's selected
                        // flag.
                        if (map.size() != 1) {
                            map.put(item, true);
                            finalHolder.sceneChecked.setChecked(true);
                            if (checkedCall != null) {
                                checkedCall.checked(true);
                            }
                        } else {
                            finalHolder.sceneChecked.setChecked(false);
                            // addAlertListener is called without a null check, so
                            // setAddAlertListener must have been called beforehand.
                            addAlertListener.addAlert();
                        }
                    } else if (selectCount == SelectCount.UP_TO_FOUR) {
                        // With three items checked, a fourth tap adds one (size 3 is below 4). A
                        // fifth tap sees 4 and triggers the alert.
                        if (map.size() < 4) {
                            map.put(item, true);
                            item.setSelected(1);
                            finalHolder.sceneChecked.setChecked(true);
                            if (checkedCall != null)
                                checkedCall.checked(true);
                        } else {
                            item.setSelected(0);
                            finalHolder.sceneChecked.setChecked(false);
                            addAlertListener.addAlert();
                        }
                    }
                } else {
                    map.remove(item);
                    item.setSelected(0);
                    finalHolder.sceneChecked.setChecked(false);
                    // Reports false only when the last selection is cleared, not on every uncheck.
                    if (map.size() == 0 && checkedCall != null)
                        checkedCall.checked(false);
                }
            }
        });
        // A recycled convertView can still show the previous row's check state, so it is reset
        // from the map on each bind.
        if (map != null && map.containsKey(item)) {
            holder.sceneChecked.setChecked(true);
        } else {
            holder.sceneChecked.setChecked(false);
        }
        return convertView;
    }

    /**
     * Caches the row's views in the view tag so findViewById runs only when a row is first
     * inflated.
     */
    static class ViewHolder {
        TextView sceneName;
        CheckBox sceneChecked;
        RelativeLayout item;
    }

    /**
     * Receives true on each successful check, and false once the selection becomes empty.
     */
    interface CheckedCall {
        void checked(Boolean b);
    }

    /**
     * Called when a tap would exceed the SelectCount limit.
     */
    interface AddAlertListener {
        void addAlert();
    }

    /**
     * JUST_ONE allows a single selection, and UP_TO_FOUR allows at most four.
     */
    public enum SelectCount {
        JUST_ONE,
        UP_TO_FOUR
    }
}

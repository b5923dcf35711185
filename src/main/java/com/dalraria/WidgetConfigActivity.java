/*
 * Lets the user pick scenes for a home-screen widget, then stores the pick and redraws that
 * widget. onCreate reads any earlier selection from the launching intent, fills a SceneAdapter
 * list through IconMap.getStaticData, and wires the save and cancel controls. Saving runs
 * configure, which takes the widget id from the intent extras. It then has config store the chosen
 * scenes as JSON under that id, build a RemoteViews with up to four scene slots, and return
 * RESULT_OK. Cancel, back and the dialog's confirm all end in RESULT_CANCELED, though cancel and
 * back first ask through ConfigDialog when the selection differs from the starting one.
 */
package com.dalraria;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.galnetia.haloeagle.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WidgetConfigActivity extends Activity implements View.OnClickListener, SceneAdapter.CheckedCall,
        SceneAdapter.AddAlertListener, ConfigDialog.ConfirmClickListener{
    private static final String TAG = "WidgetConfigActivity";
    /**
     * Extra key for the list of scenes the activity starts from; getPendingIntent puts the saved
     * list under the same key on the widget's edit broadcast.
     */
    public static final String CHECKED_SCENES = "checkedScenes";
    private ListView sceneList;
    private SceneAdapter adapter;
    private TextView save;
    private ImageView cancel;
    private RelativeLayout linearAlert;
    /**
     * Assigned only inside configure, from the launching intent's extras. config and both
     * getPendingIntent methods read it, so configure must set it before they run.
     */
    private int widgetID;
    /**
     * Scenes the activity started with; isDifferent compares the live selection against this list
     * to decide whether cancelling needs confirmation.
     */
    private ArrayList<Scene.SceneItem> items;
    private ConfigDialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_config);
        // The extra may be absent, in which case this is null.
        items = (ArrayList<Scene.SceneItem>) getIntent().getSerializableExtra(CHECKED_SCENES);
        dialog=new ConfigDialog(this);
        dialog.setConfirmClickListener(this);
        // A missing extra becomes an empty list so the size checks in initView and isDifferent
        // never see null.
        if (items == null){items = new ArrayList<>();
        }
        initView(items);
    }
    private void initView(ArrayList<Scene.SceneItem> items) {
        linearAlert = findViewById(R.id.linearAlert);
        cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener(this);
        save = findViewById(R.id.save);
        // Save is usable from the start only when there is an existing selection; after that, the
        // adapter's checked callback turns it on and off.
        if (items.size()>0) {
            save.setEnabled(true);
            save.setTextColor(Color.parseColor("#D52B1E"));
        }else{
            save.setEnabled(false);
            save.setTextColor(Color.parseColor("#7E7E7E"));
        }
        save.setOnClickListener(this);
        sceneList = findViewById(R.id.sceneList);
        // Up to four choices, matching the four scene slots that configAsItemsCount fills in the
        // widget layout.
        adapter = new SceneAdapter(getBaseContext(), SceneAdapter.SelectCount.UP_TO_FOUR);
        adapter.setCheckedCall(this);
        adapter.setAddAlertListener(this);
        sceneList.setAdapter(adapter);
        ArrayList<Scene.SceneItem> data = IconMap.getStaticData(items, getBaseContext());
        // With nothing to list, the activity cancels at once. That only takes effect when the
        // intent carries extras, since configure does nothing otherwise.
        if (data != null && data.size() != 0) {
            adapter.setData(data);
        }else{
            configure(ConfigType.CONFIG_CANCEL);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }
    private enum ConfigType{
        CONFIG_OK, CONFIG_CANCEL
    }

    /**
     * The reply intent echoes the widget id, which falls back to -1 when the extra is missing.
     * With no extras at all, neither a result is set nor the activity finished.
     */
    private void configure(ConfigType configType){
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            Intent data = new Intent();
            data.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
            switch (configType){
                case CONFIG_OK:
                    // The scenes are stored and the widget is drawn before the host receives
                    // RESULT_OK.
                    config();
                    setResult(RESULT_OK, data);
                    Log.w(TAG, "result ok");
                    finish();
                    Log.w(TAG, "finish ok");
                    break;
                case CONFIG_CANCEL:
                    setResult(RESULT_CANCELED, data);
                    Log.w(TAG, "result cancel");
                    finish();
                    Log.w(TAG, "finish ok");
                    break;
            }
        }
    }

    /**
     * Whenever the activity stops being visible it reports a cancel with no data and closes, so a
     * selection is never carried across a trip to the background.
     */
    @Override
    protected void onStop() {
        super.onStop();
        setResult(RESULT_CANCELED, null);
        Log.w(TAG, "result cancel");
        finish();
        Log.w(TAG, "finish ok");
    }

    public void checked(Boolean isChecked){
        if (isChecked){
            save.setEnabled(true);
            save.setTextColor(Color.parseColor("#D52B1E"));
        }else{
            save.setEnabled(false);
            save.setTextColor(Color.parseColor("#7E7E7E"));
        }
    }

    public void addAlert(){
        linearAlert.setVisibility(View.VISIBLE);
    }

    /**
     * Copies only the keys of the adapter's checked map; the Boolean values are ignored. Order
     * follows HashMap iteration, so slot order in the widget need not match the order of
     * selection.
     */
    private ArrayList<Scene.SceneItem> getScenes(HashMap<Scene.SceneItem, Boolean> checked){
        ArrayList<Scene.SceneItem> scenes = new ArrayList<>();
        for (Scene.SceneItem item : checked.keySet()){
            scenes.add(item);
        }
        return scenes;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.cancel:
                configCancel();
                break;
            case R.id.save:
                // A tap on save does nothing while no scene is checked.
                if (adapter != null && adapter.getChecked().size()>0){
                    configure(ConfigType.CONFIG_OK);
                }
                break;

        }
    }

    /**
     * Preferences key is the widget id as text, e.g. widget 42 is stored under "42", so each
     * widget keeps its own scene list.
     */
    private void config(){
        ArrayList<Scene.SceneItem> checkedScenes = getScenes(adapter.getChecked());
        SharedPreferencesUtils.getInstance(getBaseContext()).put(String.valueOf(widgetID),
                SceneDataUtils.getSceneDataUtils(getBaseContext()).scenesToJsonString(checkedScenes));
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.new_app_widget);
        configAsItemsCount(checkedScenes, views);
        AppWidgetManager.getInstance(getApplicationContext()).updateAppWidget(widgetID, views);
    }

    /**
     * Builds the broadcast fired by one scene slot. Every intent shares request code widgetID, so
     * the "id:" URI built from the view id keeps each slot's intent distinct. For example,
     * scene1_image and scene2_image give two URIs and thus two PendingIntents. FLAG_UPDATE_CURRENT
     * replaces the extras of an existing matching one.
     */
    private PendingIntent getPendingIntent(Context context, int id, Scene.SceneItem item){
        Intent intent = new Intent();
        intent.setClass(context,NewAppWidget.class);
        intent.setAction("editConfig");
        intent.setData(Uri.parse("id:"+id));
        intent.putExtra("checkedScene", item);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        return PendingIntent.getBroadcast(context, widgetID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Same shape as the single-scene overload, but it carries the whole list under CHECKED_SCENES;
     * it is used for the edit_config control.
     */
    private PendingIntent getPendingIntent(Context context, int id, ArrayList<Scene.SceneItem> items){
        Intent intent = new Intent();
        intent.setClass(context,NewAppWidget.class);
        intent.setAction("editConfig");
        intent.setData(Uri.parse("id:"+id));
        intent.putExtra(CHECKED_SCENES, items);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        return PendingIntent.getBroadcast(context, widgetID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Shows as many slots as there are scenes and fills them in list order. For 2 items, slots 1
     * and 2 are visible with items 0 and 1, while slots 3 and 4 are invisible. Counts outside 1 to
     * 4 only set the edit_config click.
     */
    private void configAsItemsCount(ArrayList<Scene.SceneItem> items, RemoteViews views) {
        views.setOnClickPendingIntent(R.id.edit_config, getPendingIntent(getBaseContext(),
                R.id.edit_config, items));
        switch (items.size()){
            case 1:
                views.setViewVisibility(R.id.scene1, View.VISIBLE);
                views.setViewVisibility(R.id.scene2, View.INVISIBLE);
                views.setViewVisibility(R.id.scene3, View.INVISIBLE);
                views.setViewVisibility(R.id.scene4, View.INVISIBLE);
                // ICON_MAP maps the scene's image key to a drawable resource id, which is unboxed
                // to int here.
                views.setImageViewResource(R.id.scene1_image, IconMap.ICON_MAP.get(items.get(0).getSceneImage()));
                views.setTextViewText(R.id.scene1_name, items.get(0).getSceneName());
                views.setOnClickPendingIntent(R.id.scene1_image,
                        getPendingIntent(getBaseContext(), R.id.scene1_image, items.get(0)));
                break;
            case 2:
                views.setViewVisibility(R.id.scene1, View.VISIBLE);
                views.setViewVisibility(R.id.scene2, View.VISIBLE);
                views.setViewVisibility(R.id.scene3, View.INVISIBLE);
                views.setViewVisibility(R.id.scene4, View.INVISIBLE);
                views.setImageViewResource(R.id.scene1_image, IconMap.ICON_MAP.get(items.get(0).getSceneImage()));
                views.setTextViewText(R.id.scene1_name, items.get(0).getSceneName());
                views.setOnClickPendingIntent(R.id.scene1_image,
                        getPendingIntent(getBaseContext(), R.id.scene1_image, items.get(0)));
                views.setImageViewResource(R.id.scene2_image, IconMap.ICON_MAP.get(items.get(1).getSceneImage()));
                views.setTextViewText(R.id.scene2_name, items.get(1).getSceneName());
                views.setOnClickPendingIntent(R.id.scene2_image,
                        getPendingIntent(getBaseContext(), R.id.scene2_image, items.get(1)));
                break;
            case 3:
                views.setViewVisibility(R.id.scene1, View.VISIBLE);
                views.setViewVisibility(R.id.scene2, View.VISIBLE);
                views.setViewVisibility(R.id.scene3, View.VISIBLE);
                views.setViewVisibility(R.id.scene4, View.INVISIBLE);
                views.setImageViewResource(R.id.scene1_image, IconMap.ICON_MAP.get(items.get(0).getSceneImage()));
                views.setTextViewText(R.id.scene1_name, items.get(0).getSceneName());
                views.setOnClickPendingIntent(R.id.scene1_image,
                        getPendingIntent(getBaseContext(), R.id.scene1_image, items.get(0)));
                views.setImageViewResource(R.id.scene2_image, IconMap.ICON_MAP.get(items.get(1).getSceneImage()));
                views.setTextViewText(R.id.scene2_name, items.get(1).getSceneName());
                views.setOnClickPendingIntent(R.id.scene2_image,
                        getPendingIntent(getBaseContext(), R.id.scene2_image, items.get(1)));
                views.setImageViewResource(R.id.scene3_image, IconMap.ICON_MAP.get(items.get(2).getSceneImage()));
                views.setTextViewText(R.id.scene3_name, items.get(2).getSceneName());
                views.setOnClickPendingIntent(R.id.scene3_image,
                        getPendingIntent(getBaseContext(), R.id.scene3_image, items.get(2)));
                break;
            case 4:
                views.setViewVisibility(R.id.scene1, View.VISIBLE);
                views.setViewVisibility(R.id.scene2, View.VISIBLE);
                views.setViewVisibility(R.id.scene3, View.VISIBLE);
                views.setViewVisibility(R.id.scene4, View.VISIBLE);
                views.setImageViewResource(R.id.scene1_image, IconMap.ICON_MAP.get(items.get(0).getSceneImage()));
                views.setTextViewText(R.id.scene1_name, items.get(0).getSceneName());
                views.setOnClickPendingIntent(R.id.scene1_image,
                        getPendingIntent(getBaseContext(), R.id.scene1_image, items.get(0)));
                views.setImageViewResource(R.id.scene2_image, IconMap.ICON_MAP.get(items.get(1).getSceneImage()));
                views.setTextViewText(R.id.scene2_name, items.get(1).getSceneName());
                views.setOnClickPendingIntent(R.id.scene2_image,
                        getPendingIntent(getBaseContext(), R.id.scene2_image, items.get(1)));
                views.setImageViewResource(R.id.scene3_image, IconMap.ICON_MAP.get(items.get(2).getSceneImage()));
                views.setTextViewText(R.id.scene3_name, items.get(2).getSceneName());
                views.setOnClickPendingIntent(R.id.scene3_image,
                        getPendingIntent(getBaseContext(), R.id.scene3_image, items.get(2)));
                views.setImageViewResource(R.id.scene4_image, IconMap.ICON_MAP.get(items.get(3).getSceneImage()));
                views.setTextViewText(R.id.scene4_name, items.get(3).getSceneName());
                views.setOnClickPendingIntent(R.id.scene4_image,
                        getPendingIntent(getBaseContext(), R.id.scene4_image, items.get(3)));
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed(){
        configCancel();
    }
    /**
     * Cancel and back share this path: a changed selection opens the confirmation dialog, whose
     * confirm comes back through leave; an unchanged one cancels directly.
     */
    public void configCancel(){
        if(isDifferent(getScenes(adapter.getChecked()),items))
        {
            dialog.show();

        }else{
            configure(ConfigType.CONFIG_CANCEL);
        }
    }
    /**
     * Compares by scene id and ignores order. A size mismatch counts as different; otherwise the
     * result is true if any checked id is absent from the starting ids. For example, [3,5] against
     * [5,3] gives false, while [3,5] against [5,7] gives true.
     */
    public boolean isDifferent(List<Scene.SceneItem>checkedItems,List<Scene.SceneItem> items)
    {
        if(checkedItems.size()!=items.size())
            return true;
        ArrayList<Integer>checkedIds=new ArrayList<Integer>();
        ArrayList<Integer>itemIds=new ArrayList<Integer>();
        for(Scene.SceneItem item:checkedItems){
            checkedIds.add(item.getSceneId());
        }
        for(Scene.SceneItem item:items){
            itemIds.add(item.getSceneId());
        }
        for(Integer id:checkedIds){
            if(!itemIds.contains(id))
                return true;
        }
        return false;
    }

    /**
     * ConfigDialog confirm callback: leaves without saving.
     */
    @Override
    public void leave() {
        configure(ConfigType.CONFIG_CANCEL);
    }
}

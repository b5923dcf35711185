/*
 * Single-scene variant: lists scenes from IconMap.getStaticData1x1 in a SceneAdapter limited to
 * one choice. On save it stores that scene as JSON under the widget id and draws it into the 1x1
 * widget layout. configure reads the widget id from the intent extras before config uses it, then
 * returns RESULT_OK or RESULT_CANCELED with the id and finishes. Cancel here returns at once, with
 * no confirmation dialog.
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

public class WidgetConfigActivity1x1 extends Activity implements View.OnClickListener, SceneAdapter.CheckedCall,
        SceneAdapter.AddAlertListener {
    public static final String TAG = "WidgetConfigActivity1x1";
    /**
     * Extra key under which the chosen scene travels on the widget's tap broadcast.
     */
    public static final String CHECKED_SCENE = "checkedScene";
    private ListView sceneList;
    private SceneAdapter adapter;
    private TextView save;
    private ImageView cancel;
    private RelativeLayout linearAlert;
    /**
     * Set by configure before config and getPendingIntent read it.
     */
    private int widgetID;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_config1x1);

        initView();
    }
    private void initView() {
        linearAlert = findViewById(R.id.linearAlert);
        cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener(this);
        save = findViewById(R.id.save);
        // Save stays disabled until the adapter reports a checked scene through checked.
        save.setEnabled(false);
        save.setOnClickListener(this);
        sceneList = findViewById(R.id.sceneList);
        adapter = new SceneAdapter(getBaseContext(), SceneAdapter.SelectCount.JUST_ONE);
        adapter.setCheckedCall(this);
        adapter.setAddAlertListener(this);
        sceneList.setAdapter(adapter);
        ArrayList<Scene.SceneItem> data = IconMap.getStaticData1x1(getBaseContext());
        if (data != null && data.size() != 0) {
            adapter.setData(data);
        }else{
            // Cancels immediately when there is nothing to list; this takes effect only if the
            // intent carries extras.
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
     * Reads the widget id, defaulting to -1, on every call, so config sees the id of this launch.
     * Without extras, no result is set and the activity stays open.
     */
    private void configure(ConfigType configType){
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            Intent data = new Intent();
            data.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
            switch (configType){
                case CONFIG_OK:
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
     * Returns the first key of the checked map, or null when it is empty. config calls it only
     * after onClick has checked that the map is non-empty.
     */
    private Scene.SceneItem getScene(HashMap<Scene.SceneItem, Boolean> checked){
        for (Scene.SceneItem item : checked.keySet()){
            return item;
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.cancel:
                configure(ConfigType.CONFIG_CANCEL);
                break;
            case R.id.save:
                // A tap on save is ignored while no scene is checked.
                if (adapter != null && adapter.getChecked().size()>0){
                    configure(ConfigType.CONFIG_OK);
                }
                break;

        }
    }

    /**
     * Stores the scene under the widget id as text (widget 42 uses key "42"), then sets the icon,
     * the name and the tap broadcast on the 1x1 layout.
     */
    private void config(){
        Scene.SceneItem checkedScene = getScene(adapter.getChecked());
        SharedPreferencesUtils.getInstance(getBaseContext()).put(String.valueOf(widgetID),
                SceneDataUtils.getSceneDataUtils(getBaseContext()).sceneToJsonString(checkedScene));
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.new_app_widget1x1);
        views.setImageViewResource(R.id.image1x1, IconMap.ICON_MAP.get(checkedScene.getSceneImage()));
        views.setTextViewText(R.id.name1x1, checkedScene.getSceneName());
        views.setOnClickPendingIntent(R.id.image1x1,
                getPendingIntent(getBaseContext(), R.id.image1x1, checkedScene));
        AppWidgetManager.getInstance(getApplicationContext()).updateAppWidget(widgetID, views);
    }
    /**
     * The "id:" URI built from the view id keeps this intent distinct. FLAG_UPDATE_CURRENT
     * replaces the extras of a matching PendingIntent, so running config again for the same widget
     * refreshes the scene it carries.
     */
    private PendingIntent getPendingIntent(Context context, int id, Scene.SceneItem item){
        Intent intent = new Intent();
        intent.setClass(context,NewAppWidget1x1.class);
        intent.setAction("editConfig");
        intent.setData(Uri.parse("id:"+id));
        intent.putExtra(CHECKED_SCENE, item);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        return PendingIntent.getBroadcast(context, widgetID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}

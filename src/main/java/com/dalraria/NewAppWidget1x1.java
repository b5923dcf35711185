/*
 * Drives a one-scene home-screen widget: each widget id keys a JSON scene in SharedPreferences,
 * and updateAppWidget rebuilds the icon, name and tap intent from that entry. A tap returns to
 * this same class as an "editConfig" broadcast, which shows the flipper, hides the icon and starts
 * SendSceneService. ACTION_GET_HTTP_RESULT later shows a done or fail icon, and ACTION_DELAY puts
 * back the scene's own icon. ACTION_DELETE_SCENE, sent by SLWidgetPlugin with the full scene list,
 * either refreshes each widget's stored scene or marks the widget deleted. A receiver registered
 * in onEnabled redraws every widget on configuration changes and is dropped in onDisabled.
 */
package com.dalraria;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.galnetia.haloeagle.MainActivity;
import com.galnetia.haloeagle.R;

import java.util.ArrayList;

/**
 * Implementation of App Widget functionality.
 */
public class NewAppWidget1x1 extends AppWidgetProvider {
    /**
     * Static, since each broadcast gets a new provider instance: onDisabled must find the receiver
     * that onEnabled registered.
     */
    public static SystemLocaleChangeReceiver systemLocaleChangeReceiver;
    /**
     * Actions and extra keys that onReceive matches. SLWidgetPlugin.updateSceneData sends
     * ACTION_DELETE_SCENE and fills KEY_ALL_SCENES with the full scene list.
     */
    public static final String ACTION_DELAY = "1x1delayFinish";
    public static final String ACTION_DELETE_SCENE = "1x1DeleteSceneAction";
    public static final String KEY_ALL_SCENES = "1x1AllScenes";
    public static final String ACTION_GET_HTTP_RESULT = "getHttpResult";
    public static final String KEY_SCENE_IMAGE_ID = "sceneImageID";
    public static final String KEY_HTTP_RESULT = "httpResult";


    /**
     * Always builds a fresh RemoteViews and pushes it with a full update. A widget with no stored
     * entry is therefore reset to the layout's defaults, with no icon, name or click handler set.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.new_app_widget1x1);

        if (SharedPreferencesUtils.getInstance(context).contain(String.valueOf(appWidgetId))) {
            Log.w("NewAppWidget1x1", "该widget：  " + appWidgetId + "需还原数据");
            String s = (String) SharedPreferencesUtils.getInstance(context).getSharedPreference(String.valueOf(appWidgetId), "");
            // The stored value is the JSON that the ACTION_DELETE_SCENE branch writes with
            // sceneToJsonString.
            Scene.SceneItem sceneItem = SceneDataUtils.getSceneDataUtils(context).jsonStringToSceneItem(s);
            Log.w("NewAppWidget1x1", sceneItem.toString());
            // ICON_MAP turns the scene's stored image code into a drawable resource id.
            views.setImageViewResource(R.id.image1x1, IconMap.ICON_MAP.get(sceneItem.getSceneImage()));
            views.setTextViewText(R.id.name1x1, sceneItem.getSceneName());
            // The scene goes into the tap intent itself, so the tap handler reads it from the
            // extra and not from preferences.
            views.setOnClickPendingIntent(R.id.image1x1, getPendingIntent(context, R.id.image1x1, sceneItem, appWidgetId));
        }

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Builds an explicit broadcast back to this provider. The data URI "id:" plus the decimal view
     * id tells onReceive which view was tapped, and onReceive parses it back with
     * getSchemeSpecificPart.
     */
    static PendingIntent getPendingIntent(Context context, int resId, Scene.SceneItem sceneItem, int appWidgetId) {
        Intent intent = new Intent();
        intent.setClass(context, NewAppWidget1x1.class);
        intent.setAction("editConfig");
        Uri data = Uri.parse("id:" + resId);
        intent.setData(data);
        intent.putExtra("checkedScene", sceneItem);
        intent.putExtra("appWidgetId", appWidgetId);
        // 这里应该分不同的appWidgetId 进行获得pendingIntent  不然数据会一直被覆盖
        // Extras are ignored when matching PendingIntents, so widgets 12 and 15 would share one
        // intent unless the request codes differ. With FLAG_UPDATE_CURRENT, the last scene written
        // would then win for both.
        return PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Shares the action and request code with getPendingIntent, but its data URI names
     * R.id.delete. The two intents therefore don't match and stay separate PendingIntents.
     * onReceive acts only on image1x1, so this tap ends in an empty partial update.
     */
    private PendingIntent getDeletePendingIntent(Context context, int resId, int appWidgetId) {
        Intent intent = new Intent();
        intent.setClass(context, NewAppWidget1x1.class);
        intent.setAction("editConfig");
        Uri data = Uri.parse("id:" + resId);
        intent.setData(data);
        intent.putExtra("appWidgetId", appWidgetId);
        return PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The framework calls this for new widgets and periodic updates. Each id is redrawn from its
     * stored scene.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * ACTION_CONFIGURATION_CHANGED can't be received by a manifest-declared receiver, so it is
     * registered at runtime. The application context keeps it alive beyond this broadcast's
     * short-lived context.
     */
    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
        super.onEnabled(context);
        Log.w(getClass().getSimpleName(), "onEnabled");
        systemLocaleChangeReceiver = new SystemLocaleChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        context.getApplicationContext().registerReceiver(systemLocaleChangeReceiver, intentFilter);

    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
        super.onDisabled(context);
        Log.w(getClass().getSimpleName(), "onDisabled");
        // The field stays null when onEnabled ran in an earlier process, hence the null check.
        if (systemLocaleChangeReceiver != null) {
            context.getApplicationContext().unregisterReceiver(systemLocaleChangeReceiver);
        }
    }

    /**
     * Drops each removed widget's stored scene so that no entry remains for an id that no longer
     * exists.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            Log.w("NewAppWidget1x1", "onDeleted  widgetID :" + appWidgetId);
            if (SharedPreferencesUtils.getInstance(context).contain(String.valueOf(appWidgetId))) {
                Log.w("NewAppWidget1x1", "remove data");
                SharedPreferencesUtils.getInstance(context).remove(String.valueOf(appWidgetId));
            }
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // super.onReceive routes the standard widget broadcasts to onUpdate, onDeleted, onEnabled
        // and onDisabled. The custom actions below fall through to this chain.
        super.onReceive(context, intent);
        if (intent.getAction().equals("editConfig")) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.new_app_widget1x1);
            final Uri data = intent.getData();
            int viewId;
            if (data != null) {
                // For "id:42", the scheme-specific part is "42".
                viewId = Integer.parseInt(data.getSchemeSpecificPart());
            } else {
                viewId = -1;
            }
            int appWidgetId = intent.getIntExtra("appWidgetId", -1);
            Log.w("ACTION_EDIT_CONFIG", "widgetId===>" + appWidgetId);
            // Only an image tap fires the scene. The flipper stands in for the icon while
            // SendSceneService runs, and the scene's image id goes along so the icon can be
            // restored later.
            if (viewId == R.id.image1x1) {
                views.setViewVisibility(R.id.scene_flipper1x1, View.VISIBLE);
                views.setViewVisibility(R.id.image1x1, View.GONE);
                views.showNext(R.id.scene_flipper1x1);
                Scene.SceneItem checkedItem = (Scene.SceneItem) intent.getSerializableExtra("checkedScene");
                startSendMessage(context, appWidgetId, checkedItem.getSceneId(), R.id.image1x1, checkedItem.getSceneImage());
            }
            // A partial update keeps the name and click intent already on the widget. A full
            // update with these views would drop them.
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Instruct the widget manager to update the widget
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);

        } else if (intent.getAction().equals(ACTION_GET_HTTP_RESULT)) {

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.new_app_widget1x1);
            final Uri data = intent.getData();
            int viewId;
            if (data != null) {
                viewId = Integer.parseInt(data.getSchemeSpecificPart());
            } else {
                viewId = -1;
            }
            int appWidgetId = intent.getIntExtra("appWidgetId", -1);
            // When the extra is missing, the default false selects the fail icon.
            boolean httpResult = intent.getBooleanExtra(KEY_HTTP_RESULT, false);
            Log.w("ACTION_GET_HTTP_RESULT", "widgetId===>" + appWidgetId);
            if (viewId == R.id.image1x1) {
                Log.w("ACTION_GET_HTTP_RESULT", "" + httpResult);
                views.setViewVisibility(R.id.scene_flipper1x1, View.GONE);
                views.setImageViewResource(R.id.image1x1, httpResult ? R.mipmap.icon_done : R.mipmap.icon_fail);
                views.setViewVisibility(R.id.image1x1, View.VISIBLE);
            }

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Instruct the widget manager to update the widget
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);

            // Starting an activity from a receiver's context needs FLAG_ACTIVITY_NEW_TASK, because
            // there is no calling activity task to join.
            boolean actionSessionOut = intent.getBooleanExtra("actionSessionOut", false);
            if (actionSessionOut) {
                Intent intentNavigation = new Intent(context, MainActivity.class);
                intentNavigation.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentNavigation);
            }
        } else if (intent.getAction().equals(ACTION_DELAY)) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.new_app_widget1x1);
            final Uri data = intent.getData();
            int viewId;
            if (data != null) {
                viewId = Integer.parseInt(data.getSchemeSpecificPart());
            } else {
                viewId = -1;
            }
            int appWidgetId = intent.getIntExtra("appWidgetId", -1);
            int imageID = intent.getIntExtra(KEY_SCENE_IMAGE_ID, -1);
            Log.w("wa", "widgetId===>" + appWidgetId + "   imageID===>" + imageID);

            // Swaps only the icon back to the scene's own image via ICON_MAP. The flipper
            // visibility isn't touched here.
            if (viewId == R.id.image1x1) {
                views.setImageViewResource(R.id.image1x1, IconMap.ICON_MAP.get(imageID));
            }

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Instruct the widget manager to update the widget
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
        } else if (intent.getAction().equals(ACTION_DELETE_SCENE)) {
            // For every widget of this provider: if its stored scene id is still in the new list,
            // the name and image are copied over, saved and redrawn. Otherwise the entry is
            // removed and the widget shows "deleted". Example: the list holds ids 3 and 7, and the
            // widget stores id 7 named "Home" while the list names it "Away". The widget is saved
            // and shown as "Away". A widget storing id 5 is cleared.
            ArrayList<Scene.SceneItem> newShortSceneItems
                    = (ArrayList<Scene.SceneItem>) intent.getSerializableExtra(KEY_ALL_SCENES);

            Log.w(getClass().getSimpleName(), "1x1modifySceneItems-->" + SceneDataUtils.getSceneDataUtils(context).scenesToJsonString(newShortSceneItems));

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            // this.getClass() makes the lookup return only widgets bound to this provider class.
            int[] allWidgetIDs = appWidgetManager.getAppWidgetIds(new ComponentName(context, this.getClass()));
            for (int widgetID : allWidgetIDs) {
                Log.w(this.getClass().getSimpleName(), "1x1all NewAppWidget widgetID--->" + widgetID);
                String sceneItemStrings = (String) SharedPreferencesUtils.getInstance(context).getSharedPreference(String.valueOf(widgetID), "");
                Log.w("1x1widgetID对应数据", sceneItemStrings);
                Scene.SceneItem currentItem = SceneDataUtils.getSceneDataUtils(context).jsonStringToSceneItem(sceneItemStrings);

                // The id list is rebuilt from the same list on each pass, so it is identical for
                // every widget.
                ArrayList<Integer> sceneIds = new ArrayList<>();
                for (Scene.SceneItem sceneItem : newShortSceneItems) {
                    sceneIds.add(sceneItem.getSceneId());
                }

                // A null parse result, for example from a widget with no stored entry, goes to the
                // deleted branch like a scene missing from the list.
                if (currentItem != null && sceneIds.contains(currentItem.getSceneId())) {
                    for (Scene.SceneItem sceneItemInfo1 : newShortSceneItems) {
                        if (currentItem.getSceneId() == sceneItemInfo1.getSceneId()) {
                            if (currentItem.getSceneImage() != sceneItemInfo1.getSceneImage()) {
                                currentItem.setSceneImage(sceneItemInfo1.getSceneImage());
                            }
                            if (!currentItem.getSceneName().equals(sceneItemInfo1.getSceneName())) {
                                currentItem.setSceneName(sceneItemInfo1.getSceneName());
                            }
                        }
                    }

                    // Writes back before redrawing, so later onUpdate or configuration-change
                    // redraws show the edited name and image.
                    SharedPreferencesUtils.getInstance(context).put(String.valueOf(widgetID), SceneDataUtils.getSceneDataUtils(context).sceneToJsonString(currentItem));
                    Log.w("1x1修改后的数据", (String) SharedPreferencesUtils.getInstance(context).getSharedPreference(String.valueOf(widgetID), ""));

                    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.new_app_widget1x1);

                    views.setViewVisibility(R.id.image1x1, View.VISIBLE);
                    views.setImageViewResource(R.id.image1x1, IconMap.ICON_MAP.get(currentItem.getSceneImage()));
                    // A full update is used here, so the delete view is hidden explicitly and the
                    // tap intent is rebound with the edited scene.
                    views.setViewVisibility(R.id.delete, View.GONE);
                    views.setTextViewText(R.id.name1x1, currentItem.getSceneName());
                    views.setOnClickPendingIntent(R.id.image1x1, getPendingIntent(context, R.id.image1x1, currentItem, widgetID));
                    AppWidgetManager.getInstance(context.getApplicationContext()).updateAppWidget(widgetID, views);
                } else {
                    // Removing the entry means updateAppWidget no longer restores this widget. The
                    // "deleted" view stays until the next full update resets it to the bare
                    // layout.
                    SharedPreferencesUtils.getInstance(context).remove(String.valueOf(widgetID));
                    Log.w("1x1删除后的数据", (String) SharedPreferencesUtils.getInstance(context).getSharedPreference(String.valueOf(widgetID), ""));
                    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.new_app_widget1x1);
                    views.setViewVisibility(R.id.image1x1, View.GONE);
                    views.setViewVisibility(R.id.delete, View.VISIBLE);
                    views.setTextViewText(R.id.name1x1, "deleted");
                    views.setOnClickPendingIntent(R.id.delete, getDeletePendingIntent(context, R.id.delete, widgetID));

                    AppWidgetManager.getInstance(context.getApplicationContext()).updateAppWidget(widgetID, views);
                }
            }
        }
    }

    /**
     * Passes everything SendSceneService receives: the widget id, scene id, server URL, session
     * id, widget type, the tapped view id as eventID and the scene's image id. From Android O,
     * background apps can't use startService, so startForegroundService is used, which requires
     * the service to call startForeground soon after it starts.
     */
    public void startSendMessage(Context context, int appWidgetId, int sceneID, int eventID, int imageID) {
        Intent to = new Intent(context, SendSceneService.class);
        to.putExtra("widgetId", appWidgetId);
        to.putExtra("sceneId", sceneID);
        to.putExtra("serverUrl", SceneDataUtils.getSceneDataUtils(context).getSceneServerUrl());
        to.putExtra("sessionId", SceneDataUtils.getSceneDataUtils(context).getSceneSessionID());
        to.putExtra("widgetType", SendSceneService.WIDGET_TYPE_ONE);
        to.putExtra("eventID", eventID);
        to.putExtra("imageID", imageID);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(to);
        } else {
            context.startService(to);
        }
    }

    // 可通过系统语言变化 刷新 widget 上显示的内容

    public class SystemLocaleChangeReceiver extends BroadcastReceiver {

        /**
         * getAction may be null, hence the isEmpty guard. Any configuration change, not only a
         * locale change, fully redraws every widget of this provider from preferences.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action) && action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                Log.w("NewAppWidget1x1", "configuration changed");
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                ComponentName componentName = new ComponentName(context, NewAppWidget1x1.class);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
                for (int appWidgetId : appWidgetIds) {
                    updateAppWidget(context, appWidgetManager, appWidgetId);
                }
            }

        }
    }
}

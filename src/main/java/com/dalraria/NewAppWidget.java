/*
 * Drives a home-screen widget with up to four scene buttons and an edit button, whose per-widget
 * scene list is stored as a JSON string in shared preferences under the widget id as key.
 * updateAppWidget and configAsItemsCount read that list and bind each visible slot's icon, name
 * and a broadcast PendingIntent back to this provider, and onReceive routes those broadcasts by
 * action and by the view id carried in the intent data. A scene tap swaps the icon for a flipper,
 * clears that slot's static flag and starts SendSceneService; a later ACTION_GET_HTTP_RESULT
 * broadcast shows a done or fail icon and sets the flag again. The edit button opens the config
 * activity only while all four flags are set. ACTION_DELETE_SCENE prunes and renames stored scenes
 * for every widget, and a receiver registered in onEnabled re-renders all widgets on configuration
 * changes.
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
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.galnetia.haloeagle.MainActivity;
import com.galnetia.haloeagle.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The system may create a fresh instance for each broadcast, so only the static fields and shared
 * preferences carry state from one broadcast to the next.
 */
public class NewAppWidget extends AppWidgetProvider {

    /**
     * Used as the action for every button's PendingIntent, both edit and scene taps; onReceive
     * tells them apart by the view id in the intent data.
     */
    public final static String ACTION_EDIT_CONFIG="editConfig";

    /**
     * Expected with the widget id extra, KEY_HTTP_RESULT, data "id:<image view id>" and an
     * optional "actionSessionOut" boolean.
     */
    public final static String ACTION_GET_HTTP_RESULT="getHttpResult";

    /**
     * Carries KEY_SCENE_IMAGE_ID so the slot named in the data gets its scene icon back from
     * IconMap.
     */
    public final static String ACTION_DELAY="delayFinish";

    /**
     * Carries KEY_ALL_SCENES, the list of scenes that still exist, used to prune and refresh every
     * widget's stored list.
     */
    public final static  String  ACTION_DELETE_SCENE = "deleteScene";

    public final static String KEY_ALL_SCENES = "allScenes";

    public final static String KEY_HTTP_RESULT = "httpResult";

    public final static String KEY_SCENE_IMAGE_ID = "sceneImageID";

    /**
     * true means slot 1 has no send awaiting a result; the four flags are static, so a pending
     * send in a slot on any widget of this provider blocks the edit button on all of them.
     */
    public static boolean sceneOneHasResult = true;

    public static boolean sceneTwoHasResult = true;

    public static boolean sceneThreeHasResult = true;

    public static boolean sceneFourHasResult = true;

    /**
     * Set in onEnabled and read in onDisabled to unregister; registered on the application context
     * so it outlives the broadcast that created it.
     */
    public static SystemLocaleChangeReceiver systemLocaleChangeReceiver;

    public Handler handler = new Handler();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        Log.w(getClass().getSimpleName(),"onUpdate-->");
        // Rebuilds each requested widget from its stored scene list.
        for (int appWidgetId : appWidgetIds) {
          updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Builds a new RemoteViews from the layout; a widget with no stored entry (key is the id as
     * text, e.g. widget 42 uses "42") is pushed with the layout's default visibility and no click
     * handlers.
     */
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.new_app_widget);

        if (SharedPreferencesUtils.getInstance(context).contain(String.valueOf(appWidgetId))){
            Log.w("NewAppWidget","该widget： "+" "+appWidgetId+"需还原数据");
            String retrievedString= (String) SharedPreferencesUtils.getInstance(context).getSharedPreference(String.valueOf(appWidgetId),"");
            ArrayList<Scene.SceneItem> retrievedSceneItems=SceneDataUtils
                    .getSceneDataUtils(context).jsonStringToSceneItems(retrievedString);
            Log.w( "NewAppWidget",retrievedSceneItems.toString() );

            // Binds slots and click intents to the restored items; the edit button gets the full
            // list so the config activity can preselect it.
            configAsItemsCount(retrievedSceneItems,views,context,appWidgetId);
        }

        // A full update replaces everything the host shows, unlike the partial updates in
        // onReceive.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Shows slots 1 to n for n stored items and hides the rest as INVISIBLE, so they keep their
     * space. For example, 2 items show scene1 and scene2 and hide scene3 and scene4. A size above
     * 4 matches no case, so only the edit button gets bound and the slots keep the layout
     * defaults.
     */
    private void configAsItemsCount(ArrayList<Scene.SceneItem> retrievedSceneItems, RemoteViews views, Context context, int appWidgetId) {
        // Bound before the switch so the edit button works for every item count, including zero.
        views.setOnClickPendingIntent(R.id.edit_config,getPendingIntent(context, R.id.edit_config, retrievedSceneItems, appWidgetId));

        switch (retrievedSceneItems.size()){
            case 0:
                views.setViewVisibility(R.id.scene1, View.INVISIBLE);
                views.setViewVisibility(R.id.scene2, View.INVISIBLE);
                views.setViewVisibility(R.id.scene3, View.INVISIBLE);
                views.setViewVisibility(R.id.scene4, View.INVISIBLE);

                break;
            case 1:
                views.setViewVisibility(R.id.scene1,View.VISIBLE);
                views.setViewVisibility(R.id.scene2,View.INVISIBLE);
                views.setViewVisibility(R.id.scene3,View.INVISIBLE);
                views.setViewVisibility(R.id.scene4,View.INVISIBLE);
                // The stored image id must be a key of IconMap.ICON_MAP, since the looked-up value
                // is unboxed to an int resource id.
                views.setImageViewResource( R.id.scene1_image, IconMap.ICON_MAP.get( retrievedSceneItems.get( 0 ).getSceneImage() ) );
                views.setTextViewText( R.id.scene1_name, retrievedSceneItems.get( 0 ).getSceneName() );
                // Each scene image gets its own PendingIntent carrying just its item, so a tap
                // knows which scene to send.
                views.setOnClickPendingIntent(R.id.scene1_image, getPendingIntent(context,R.id.scene1_image,retrievedSceneItems.get(0),appWidgetId));
                break;
            case 2:
                views.setViewVisibility(R.id.scene1,View.VISIBLE);
                views.setViewVisibility(R.id.scene2,View.VISIBLE);
                views.setViewVisibility(R.id.scene3,View.INVISIBLE);
                views.setViewVisibility(R.id.scene4,View.INVISIBLE);
                views.setImageViewResource( R.id.scene1_image, IconMap.ICON_MAP.get( retrievedSceneItems.get( 0 ).getSceneImage() ) );
                views.setTextViewText( R.id.scene1_name, retrievedSceneItems.get( 0 ).getSceneName() );
                views.setOnClickPendingIntent(R.id.scene1_image, getPendingIntent(context,R.id.scene1_image,retrievedSceneItems.get(0),appWidgetId));

                views.setImageViewResource( R.id.scene2_image, IconMap.ICON_MAP.get( retrievedSceneItems.get( 1 ).getSceneImage() ) );
                views.setTextViewText( R.id.scene2_name, retrievedSceneItems.get( 1 ).getSceneName() );
                views.setOnClickPendingIntent(R.id.scene2_image, getPendingIntent(context,R.id.scene2_image,retrievedSceneItems.get(1),appWidgetId));

                break;
            case 3:
                views.setViewVisibility(R.id.scene1,View.VISIBLE);
                views.setViewVisibility(R.id.scene2,View.VISIBLE);
                views.setViewVisibility(R.id.scene3,View.VISIBLE);
                views.setViewVisibility(R.id.scene4,View.INVISIBLE);
                views.setImageViewResource( R.id.scene1_image, IconMap.ICON_MAP.get( retrievedSceneItems.get( 0 ).getSceneImage() ) );
                views.setTextViewText( R.id.scene1_name, retrievedSceneItems.get( 0 ).getSceneName() );
                views.setOnClickPendingIntent(R.id.scene1_image, getPendingIntent(context,R.id.scene1_image,retrievedSceneItems.get(0),appWidgetId));

                views.setImageViewResource( R.id.scene2_image, IconMap.ICON_MAP.get( retrievedSceneItems.get( 1 ).getSceneImage() ) );
                views.setTextViewText( R.id.scene2_name, retrievedSceneItems.get( 1 ).getSceneName() );
                views.setOnClickPendingIntent(R.id.scene2_image, getPendingIntent(context,R.id.scene2_image,retrievedSceneItems.get(1),appWidgetId));

                views.setImageViewResource( R.id.scene3_image, IconMap.ICON_MAP.get( retrievedSceneItems.get( 2 ).getSceneImage() ) );
                views.setTextViewText( R.id.scene3_name, retrievedSceneItems.get( 2 ).getSceneName() );
                views.setOnClickPendingIntent(R.id.scene3_image, getPendingIntent(context,R.id.scene3_image,retrievedSceneItems.get(2),appWidgetId));

                break;
            case 4:
                views.setViewVisibility(R.id.scene1,View.VISIBLE);
                views.setViewVisibility(R.id.scene2,View.VISIBLE);
                views.setViewVisibility(R.id.scene3,View.VISIBLE);
                views.setViewVisibility(R.id.scene4,View.VISIBLE);
                views.setImageViewResource( R.id.scene1_image, IconMap.ICON_MAP.get( retrievedSceneItems.get( 0 ).getSceneImage() ) );
                views.setTextViewText( R.id.scene1_name, retrievedSceneItems.get( 0 ).getSceneName() );
                views.setOnClickPendingIntent(R.id.scene1_image, getPendingIntent(context,R.id.scene1_image,retrievedSceneItems.get(0),appWidgetId));

                views.setImageViewResource( R.id.scene2_image, IconMap.ICON_MAP.get( retrievedSceneItems.get( 1 ).getSceneImage() ) );
                views.setTextViewText( R.id.scene2_name, retrievedSceneItems.get( 1 ).getSceneName() );
                views.setOnClickPendingIntent(R.id.scene2_image, getPendingIntent(context,R.id.scene2_image,retrievedSceneItems.get(1),appWidgetId));

                views.setImageViewResource( R.id.scene3_image, IconMap.ICON_MAP.get( retrievedSceneItems.get( 2 ).getSceneImage() ) );
                views.setTextViewText( R.id.scene3_name, retrievedSceneItems.get( 2 ).getSceneName() );
                views.setOnClickPendingIntent(R.id.scene3_image, getPendingIntent(context,R.id.scene3_image,retrievedSceneItems.get(2),appWidgetId));

                views.setImageViewResource( R.id.scene4_image, IconMap.ICON_MAP.get( retrievedSceneItems.get( 3 ).getSceneImage() ) );
                views.setTextViewText( R.id.scene4_name, retrievedSceneItems.get( 3 ).getSceneName() );
                views.setOnClickPendingIntent(R.id.scene4_image, getPendingIntent(context,R.id.scene4_image,retrievedSceneItems.get(3),appWidgetId));

                break;
        }
    }

    /**
     * All buttons of one widget share the request code appWidgetId, so the "id:<viewId>" data URI
     * is what keeps their intents distinct under Intent.filterEquals; without it
     * FLAG_UPDATE_CURRENT would fold every button into one PendingIntent holding the last extras.
     * For widget 7, the edit button uses request code 7 and data "id:" plus R.id.edit_config.
     */
    private PendingIntent getPendingIntent(Context context, int id, ArrayList<Scene.SceneItem> retrievedSceneItems, int appWidgetId) {
        Intent intent=new Intent();
        intent.setClass(context,NewAppWidget.class);
        intent.setAction( ACTION_EDIT_CONFIG);
        Uri data=Uri.parse( "id:"+id);
        intent.setData(data);
        // The list travels as a Serializable extra and is read back with getSerializableExtra in
        // onReceive.
        intent.putExtra("checkedScenes", retrievedSceneItems);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        return PendingIntent.getBroadcast(context,appWidgetId,intent,PendingIntent.FLAG_UPDATE_CURRENT);

    }

    /**
     * Same scheme as the list overload, but puts a single item under "checkedScene" for a scene
     * tap.
     */
    private PendingIntent getPendingIntent(Context context, int id, Scene.SceneItem sceneItem, int appWidgetId) {
        Intent intent=new Intent();
        intent.setClass(context,NewAppWidget.class);
        intent.setAction( ACTION_EDIT_CONFIG);
        Uri data=Uri.parse( "id:"+id);
        intent.setData(data);
        intent.putExtra("checkedScene", sceneItem);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        return PendingIntent.getBroadcast(context,appWidgetId,intent,PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * Runs when the first instance of this provider is placed. ACTION_CONFIGURATION_CHANGED cannot
     * be received by a manifest-declared receiver, hence the runtime registration.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled( context );

        Log.w(getClass().getSimpleName(),"onEnabled");
        systemLocaleChangeReceiver = new SystemLocaleChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        context.getApplicationContext().registerReceiver(systemLocaleChangeReceiver, intentFilter);
    }

    /**
     * Runs when the last instance is removed; unregisters only if this process still holds the
     * receiver from onEnabled.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled( context );

        Log.w(getClass().getSimpleName(),"onDisabled");
        if (systemLocaleChangeReceiver!=null){
            context.getApplicationContext().unregisterReceiver(systemLocaleChangeReceiver);
        }

    }

    /**
     * Only logs; no stored scene data is read or moved here.
     */
    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored( context, oldWidgetIds, newWidgetIds );
        Log.w(getClass().getSimpleName(),"onRestored");

    }

    /**
     * Drops each deleted widget's stored JSON so that entry is no longer read by updateAppWidget
     * or the delete-scene pass.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted( context, appWidgetIds );
        Log.w(getClass().getSimpleName(),"onDeleted");
        for (int i:appWidgetIds){
            Log.w("NewAppWidget","onDeleted  widgetID :"+i);
            if (SharedPreferencesUtils.getInstance(context).contain(String.valueOf(i))){
                Log.w("NewAppWidget","remove data");
                SharedPreferencesUtils.getInstance(context).remove(String.valueOf(i));
            }
        }


    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget broadcasts to onUpdate, onDeleted,
        // onEnabled and the rest; the branches below handle only this provider's own actions.
        super.onReceive( context, intent );


        if (intent.getAction().equals(ACTION_EDIT_CONFIG)){

            // Only the views changed in this branch are set, because the result goes out through
            // partiallyUpdateAppWidget.
            RemoteViews views = new RemoteViews( context.getPackageName(), R.layout.new_app_widget );

            Uri data=intent.getData();
            int id=-1;
            if (data!=null) {
                // The scene-specific part of "id:<viewId>" is the view id as decimal text; with no
                // data id stays -1, matches no case, and an empty partial update is sent.
                id = Integer.parseInt(data.getSchemeSpecificPart());
            }
            // -1 if the extra is missing.
            int widgetId=intent.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID,-1 );
            Log.w(getClass().getSimpleName(),"widgetId===>"+widgetId);

            switch (id){
                case R.id.edit_config:
                    Log.w(getClass().getSimpleName(),"one  :"+sceneOneHasResult+ "  two  :"+sceneTwoHasResult+"  three  :"+sceneThreeHasResult+"  four :"+sceneFourHasResult);
                    // Editing is refused while any slot still waits for a send result, so the list
                    // is not changed under a running send.
                    if (sceneOneHasResult&&sceneTwoHasResult&&sceneThreeHasResult&&sceneFourHasResult){
                        ArrayList<Scene.SceneItem> checkedItems= (ArrayList<Scene.SceneItem>)intent.getSerializableExtra( "checkedScenes" );
                        Intent intent1=new Intent();
                        intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,widgetId);
                        intent1.putExtra("checkedScenes",checkedItems);
                        // Required to start an activity from a receiver, which is not an Activity
                        // context.
                        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // An explicit component in another package, passed the widget id and the
                        // current items.
                        intent1.setComponent(new ComponentName("com.galnetia.life2","com.dalraria.WidgetConfigActivity"));

                        context.startActivity(intent1);

                    }else {
                        // Otherwise logs and shows a short toast with the same message.
                        Log.w(getClass().getSimpleName(),"正在发送指令，请稍后再试");
                        Toast.makeText(context, "正在发送指令，请稍后再试",Toast.LENGTH_SHORT).show();
                    }

                    break;

                case R.id.scene1_image:
                    // Cleared before the send starts, so the edit button is blocked until the
                    // result broadcast sets it back.
                    sceneOneHasResult =false;
                    views.setViewVisibility(R.id.scene1_flipper,View.VISIBLE);
                    views.setViewVisibility(R.id.scene1_image,View.GONE);
                    // Hides the icon and advances the flipper so a progress view shows while the
                    // send runs.
                    views.showNext(R.id.scene1_flipper);
                    Scene.SceneItem checkedScene=(Scene.SceneItem)intent.getSerializableExtra( "checkedScene" );
                    // The image view id is passed as eventID so the result and delay broadcasts
                    // can name this slot, and the scene's image id so its icon can be restored.
                    startSendMessage( context,widgetId,checkedScene.getSceneId(),R.id.scene1_image,checkedScene.getSceneImage() );

                    break;
                case R.id.scene2_image:
                    sceneTwoHasResult =false;
                    views.setViewVisibility(R.id.scene2_flipper,View.VISIBLE);
                    views.setViewVisibility(R.id.scene2_image,View.GONE);
                    views.showNext(R.id.scene2_flipper);
                    checkedScene=(Scene.SceneItem)intent.getSerializableExtra( "checkedScene" );
                    startSendMessage( context,widgetId,checkedScene.getSceneId(),R.id.scene2_image,checkedScene.getSceneImage() );

                    break;
                case R.id.scene3_image:
                    sceneThreeHasResult =false;
                    views.setViewVisibility(R.id.scene3_flipper,View.VISIBLE);
                    views.setViewVisibility(R.id.scene3_image,View.GONE);
                    views.showNext(R.id.scene3_flipper);
                    checkedScene=(Scene.SceneItem)intent.getSerializableExtra( "checkedScene" );
                    startSendMessage( context,widgetId,checkedScene.getSceneId(),R.id.scene3_image,checkedScene.getSceneImage() );

                    break;
                case R.id.scene4_image:
                    sceneFourHasResult =false;
                    views.setViewVisibility(R.id.scene4_flipper,View.VISIBLE);
                    views.setViewVisibility(R.id.scene4_image,View.GONE);
                    views.showNext(R.id.scene4_flipper);
                    checkedScene=(Scene.SceneItem)intent.getSerializableExtra( "checkedScene" );
                    startSendMessage( context,widgetId,checkedScene.getSceneId(),R.id.scene4_image,checkedScene.getSceneImage() );

                    break;
            }

            // A partial update merges these changes into what the host already shows, keeping the
            // click intents bound by updateAppWidget.
            AppWidgetManager appWidgetManager=AppWidgetManager.getInstance( context );
            appWidgetManager.partiallyUpdateAppWidget( widgetId,views );

        }else if (intent.getAction().equals(ACTION_GET_HTTP_RESULT)){
            // Ends the progress view for one slot and shows a done or fail icon in place of the
            // scene icon.
            RemoteViews views = new RemoteViews( context.getPackageName(), R.layout.new_app_widget );


            Uri data=intent.getData();
            int id=-1;
            if (data!=null) {
                id = Integer.parseInt(data.getSchemeSpecificPart());
            }
            int widgetId=intent.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID,-1 );
            // Defaults to false, so a missing extra shows the fail icon.
            boolean isSuccess=intent.getBooleanExtra( KEY_HTTP_RESULT,false );
            Log.w(getClass().getSimpleName(),"widgetId===>"+widgetId+"  httpResult===>"+isSuccess);

            switch (id){
                case R.id.scene1_image:
                    views.setViewVisibility(R.id.scene1_flipper,View.GONE);
                    views.setImageViewResource(R.id.scene1_image,isSuccess?R.mipmap.icon_done:R.mipmap.icon_fail);
                    views.setViewVisibility(R.id.scene1_image,View.VISIBLE);
                    // Re-enables the edit button once all four slots are done.
                    sceneOneHasResult =true;

                    break;
                case R.id.scene2_image:
                    views.setViewVisibility(R.id.scene2_flipper,View.GONE);
                    views.setImageViewResource(R.id.scene2_image,isSuccess?R.mipmap.icon_done:R.mipmap.icon_fail);
                    views.setViewVisibility(R.id.scene2_image,View.VISIBLE);
                    sceneTwoHasResult =true;

                    break;
                case R.id.scene3_image:
                    views.setViewVisibility(R.id.scene3_flipper,View.GONE);
                    views.setImageViewResource(R.id.scene3_image,isSuccess?R.mipmap.icon_done:R.mipmap.icon_fail);
                    views.setViewVisibility(R.id.scene3_image,View.VISIBLE);
                    sceneThreeHasResult =true;

                    break;
                case R.id.scene4_image:
                    views.setViewVisibility(R.id.scene4_flipper,View.GONE);
                    views.setImageViewResource(R.id.scene4_image,isSuccess?R.mipmap.icon_done:R.mipmap.icon_fail);
                    views.setViewVisibility(R.id.scene4_image,View.VISIBLE);
                    sceneFourHasResult =true;

                    break;
            }

            AppWidgetManager appWidgetManager=AppWidgetManager.getInstance( context );
            appWidgetManager.partiallyUpdateAppWidget( widgetId,views );

            // When the send reports an expired session, opens MainActivity in a new task.
            boolean isNeedLogin=intent.getBooleanExtra( "actionSessionOut",false );
            if (isNeedLogin){
                Intent startMain=new Intent( context, MainActivity.class );
                startMain.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                context.startActivity( startMain );

            }


        }else if (intent.getAction().equals(ACTION_DELAY)){

            // Puts the scene's own icon back on the slot after the done or fail icon; visibility
            // is left as the result branch set it.
            RemoteViews views = new RemoteViews( context.getPackageName(), R.layout.new_app_widget );


            Uri data=intent.getData();
            int id=-1;
            if (data!=null) {
                id = Integer.parseInt(data.getSchemeSpecificPart());
            }
            int widgetId=intent.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID,-1 );

            // Looked up in IconMap.ICON_MAP, so it must be one of its keys.
            int imageID=intent.getIntExtra( KEY_SCENE_IMAGE_ID,-1 );
            Log.w("ACTION_GET_HTTP_RESULT","widgetId===>"+widgetId+"   imageID===>"+imageID);

            switch (id){
                case R.id.scene1_image:
                    views.setImageViewResource(R.id.scene1_image,IconMap.ICON_MAP.get(imageID));

                    break;
                case R.id.scene2_image:
                    views.setImageViewResource(R.id.scene2_image,IconMap.ICON_MAP.get(imageID));

                    break;
                case R.id.scene3_image:
                    views.setImageViewResource(R.id.scene3_image,IconMap.ICON_MAP.get(imageID));

                    break;
                case R.id.scene4_image:
                    views.setImageViewResource(R.id.scene4_image,IconMap.ICON_MAP.get(imageID));

                    break;
            }

            AppWidgetManager appWidgetManager=AppWidgetManager.getInstance( context );
            appWidgetManager.partiallyUpdateAppWidget( widgetId,views );
        }else if (intent.getAction().equals( ACTION_DELETE_SCENE )){
            // KEY_ALL_SCENES holds the full list of scenes that still exist, not only the deleted
            // ones.
            ArrayList<Scene.SceneItem> sceneItems = (ArrayList<Scene.SceneItem>) intent.getSerializableExtra( KEY_ALL_SCENES);
            Log.w(getClass().getSimpleName(),"modifySceneItems-->"+SceneDataUtils.getSceneDataUtils( context ).scenesToJsonString( sceneItems ));

            // Covers every placed instance of this provider, each with its own stored list.
            int[] allWidgetIds= AppWidgetManager.getInstance(context)
                    .getAppWidgetIds(new ComponentName(context, this.getClass()));
            for (int widgetId:allWidgetIds){
                Log.w( getClass().getSimpleName(), "all NewAppWidget widgetID--->"+widgetId );
                // A widget with no entry gets the empty-string default and is parsed like any
                // other.
                String data= (String) SharedPreferencesUtils.getInstance( context ).getSharedPreference( String.valueOf( widgetId ),"" );
                Log.w("widgetID对应数据",data);
                ArrayList<Scene.SceneItem> sceneItemArrayList=SceneDataUtils.getSceneDataUtils( context ).jsonStringToSceneItems( data );

                // Ids of all remaining scenes; an item is kept only if its id is in here.
                ArrayList<Integer> sceneIds=new ArrayList<>(  );
                for (Scene.SceneItem item:sceneItems){
                    sceneIds.add( item.getSceneId() );
                }
                // drop scenes that no longer exist, then sync image and name of the remaining ones
                Iterator<Scene.SceneItem> iterator=sceneItemArrayList.iterator();
                // Removal goes through the iterator so the list can shrink during the loop without
                // a ConcurrentModificationException.
                while (iterator.hasNext()){
                    if (!sceneIds.contains( iterator.next().getSceneId() )){
                        iterator.remove();
                    }
                }
                // For example, stored [1, 2, 3] with KEY_ALL_SCENES [1 renamed, 3] leaves [1, 3],
                // with item 1 given the new name, so slots 1 and 2 show.
                for (Scene.SceneItem sceneItem:sceneItemArrayList){
                    for (Scene.SceneItem modifyItem:sceneItems){
                        if (sceneItem.getSceneId()==modifyItem.getSceneId()){
                            if (sceneItem.getSceneImage()!=modifyItem.getSceneImage()){
                                sceneItem.setSceneImage( modifyItem.getSceneImage() );
                            }
                            // Assumes the stored name is non-null.
                            if (!sceneItem.getSceneName().equals( modifyItem.getSceneName() )){
                                sceneItem.setSceneName( modifyItem.getSceneName() );
                            }
                        }
                    }
                }

                String finalData=SceneDataUtils.getSceneDataUtils( context ).scenesToJsonString( sceneItemArrayList );
                // Writes the pruned list back under the same widget id key.
                SharedPreferencesUtils.getInstance( context ).put( String.valueOf( widgetId ),finalData);

                // Read back only for the log line.
                String data1= (String) SharedPreferencesUtils.getInstance( context ).getSharedPreference( String.valueOf( widgetId ),"" );
                Log.w("删除后的数据",data1);

                RemoteViews views = new RemoteViews( context.getPackageName(), R.layout.new_app_widget );

                // Rebinds slots and click intents, so the PendingIntents carry the updated items.
                configAsItemsCount(sceneItemArrayList,views,context,widgetId);

                // A full update, since the slot count may have changed.
                AppWidgetManager.getInstance(context).updateAppWidget(widgetId, views);

            }
        }
    }

    /**
     * Packs what SendSceneService needs: eventID is the tapped image view id and imageID is the
     * scene's icon key. Server URL and session id are read from SceneDataUtils at tap time.
     */
    public void startSendMessage(Context context,int widgetId,int sceneId,int eventID,int imageID){
        Intent intent_action=new Intent(context, SendSceneService.class);
        intent_action.putExtra("widgetId",widgetId);
        intent_action.putExtra( "sceneId",sceneId );
        intent_action.putExtra("serverUrl", SceneDataUtils.getSceneDataUtils(context).getSceneServerUrl());
        intent_action.putExtra("sessionId",SceneDataUtils.getSceneDataUtils( context ).getSceneSessionID());
        intent_action.putExtra("widgetType",SendSceneService.WIDGET_TYPE_FOUR);
        intent_action.putExtra( "eventID",eventID );
        intent_action.putExtra( "imageID",imageID );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a background app must use startForegroundService, and the started
            // service then has to call startForeground soon after.
            context.startForegroundService(intent_action);
        } else {
            context.startService(intent_action);
        }

    }

    /**
     * An inner class, so it holds the NewAppWidget instance that created it in onEnabled and can
     * call its updateAppWidget.
     */
    public class SystemLocaleChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The isEmpty check also covers a null action before equals is called.
            if (!TextUtils.isEmpty(action) && action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                Log.w("NewAppWidget","configuration changed");
                AppWidgetManager appWidgetManager=AppWidgetManager.getInstance( context );
                // Pushes a fresh full RemoteViews for every instance, rebuilt from stored data.
                int[] allWidgetIds=appWidgetManager.getAppWidgetIds(new ComponentName( context,NewAppWidget.class ));
                for (int appWidgetId:allWidgetIds){
                    updateAppWidget( context,appWidgetManager,appWidgetId );

                }
            }
        }
    }
}

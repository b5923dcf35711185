/*
 * Runs a scene on a server when a home-screen widget asks for it, and reports the outcome back to
 * that widget. Each intent is handled on the IntentService worker thread. On Android O and later
 * the service first moves to the foreground; it then reads the widget extras, takes the server URL
 * and session id from the stored scene data, and posts the scene id as JSON. The response is
 * reduced to success, session out or failure. sendMsgToWidget broadcasts that result to the
 * provider chosen by the widget type, and sends a second delay-finish broadcast with the image id
 * 1.5 seconds later.
 */
package com.dalraria;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class SendSceneService extends IntentService {
    /**
     * Names of the extras read from the incoming intent; any int extra that is missing reads as
     * -1.
     */
    public static final String KEY_WIDGET_ID = "widgetId";
    public static final String KEY_SCENE_ID = "sceneId";
    public static final String KEY_SERVER_URL = "serverUrl";
    public static final String KEY_SESSION_ID = "sessionId";
    public static final String KEY_WIDGET_TYPE = "widgetType";
    public static final String KEY_EVENT_ID = "eventID";
    public static final String KEY_IMAGE_ID = "imageID";
    /**
     * Widget type values that choose the receiving provider in sendMsgToWidget; any other value
     * means no broadcast is sent.
     */
    public static final int WIDGET_TYPE_ONE = 17;
    public static final int WIDGET_TYPE_FOUR =18;
    /**
     * Used as the name of a boolean extra, not as an intent action. True means the server answered
     * 200, but the body lacked messageCode 200 with success true.
     */
    public static final String ACTION_SESSION_OUT = "actionSessionOut";

    private static final String CHANNEL_ID = "widgetService";
    private static final String CHANNEL_NAME = "SendSceneService";

    public SendSceneService() {
        // IntentService uses this name for its worker thread.
        super(CHANNEL_NAME);

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Notification channels start with Android O, so the channel must exist before
        // startForeground can show a notification built on it. Creating it again with the same
        // values on later intents does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);

            manager.createNotificationChannel(channel);

            Notification notification = new Notification.Builder(getApplicationContext(), CHANNEL_ID).build();

            startForeground(101, notification);
        }

        // With the -1 defaults, a missing widget type drops the result, since sendMsgToWidget only
        // handles 17 and 18.
        int widgetId = intent.getIntExtra(KEY_WIDGET_ID, -1);
        int sceneId = intent.getIntExtra(KEY_SCENE_ID, -1);
        String serverUrl = intent.getStringExtra(KEY_SERVER_URL);
        String sessionId = intent.getStringExtra(KEY_SESSION_ID);
        int widgetType = intent.getIntExtra(KEY_WIDGET_TYPE, -1);
        int eventID = intent.getIntExtra(KEY_EVENT_ID, -1);
        int imageID = intent.getIntExtra(KEY_IMAGE_ID, -1);
        // The session id is masked in the log, which only shows whether it was present.
        Log.w("onHandleIntent", "<imageID  :" + imageID + ">     <widgetType    :" + widgetType + ">     <widgetId  :" + widgetId + ">   " +
                "<sceneId  :" + sceneId + ">   <serverUrl  :" + serverUrl + ">    <sessionId  :" + (sessionId != null ? "***" : null) + ">");
        SceneDataUtils sceneDataUtils = SceneDataUtils.getSceneDataUtils(getBaseContext());
        // The URL from the intent is only logged; the request goes to the stored URL. If the
        // stored data cannot be parsed, this is an empty string, new URL throws, and the catch
        // reports a plain failure.
        serverUrl = sceneDataUtils.getSceneServerUrl();
        doPostRequest(sceneId, serverUrl, widgetId, widgetType, eventID, imageID);
    }

    private void doPostRequest(int sceneId, String serverUrl, final int widgetId, final int widgetType, final int eventID, final int imageID) {
        // post形式是，把信息放到http的body中传输，所以需要封装到JsonObject中
        HttpURLConnection connection = null;
        try {
            URL url = new URL(serverUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // Re-reads and reparses the stored data to get the session id, which is sent as a
            // JSESSIONID cookie.
            connection.setRequestProperty("Cookie", "JSESSIONID=" + SceneDataUtils.getSceneDataUtils(getBaseContext()).getSceneSessionID());
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            OutputStream os = connection.getOutputStream();

            JSONObject obj = new JSONObject();

            // The body carries only the scene id, e.g. {"sceneId":13}; the widget values stay
            // local and are used only for the reply broadcasts.
            obj.put("sceneId", sceneId);

            os.write(obj.toString().getBytes());
            os.flush();
            os.close();
            // The request is completed and the status read here. Any status other than 200 counts
            // as a failure without a session-out flag.
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                InputStream is = connection.getInputStream();
                byte[] bytes = new byte[1024];
                int len = -1;
                String result = "";
                // Appends chunks of up to 1024 bytes until read returns -1 at the end of the
                // stream.
                while ((len = is.read(bytes)) > -1) {
                    result += new String(bytes, 0, len);
                }
                is.close();
                Log.d("main", result);
                // A body that is not a JSON object throws here and ends up in the catch below as a
                // plain failure, not as a session out.
                JSONObject object = new JSONObject(result);
                if (object.has("messageCode") && object.has("success")
                        && object.getInt("messageCode") == 200 && object.getBoolean("success")) {
                    //Send a broadcast to NewAppWidget
                    sendMsgToWidget(widgetType, true, widgetId, eventID, imageID, false);
                } else {
                    // any other answer is treated as an expired session
                    sendMsgToWidget(widgetType, false, widgetId, eventID, imageID, true);
                }
            } else {
                //Send a broadcast to NewAppWidget
                sendMsgToWidget(widgetType, false, widgetId, eventID, imageID, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            //Send a broadcast to NewAppWidget
            sendMsgToWidget(widgetType, false, widgetId, eventID, imageID, false);
        } finally {
            // Runs on every path, including after the failure broadcast sent from the catch.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Both cases send the same pair of broadcasts to their own provider class. The first,
     * getHttpResult, carries the outcome, the widget id and the session flag. After a 1.5-second
     * sleep on the worker thread, a delay-finish action follows with the scene image id. The sleep
     * holds back the next queued intent, and an interrupt skips the second broadcast.
     */
    private void sendMsgToWidget(int widgetType, boolean isSuccess, int widgetId, int eventID, int imageID, boolean intentSessionOut) {
        switch (widgetType) {
            case WIDGET_TYPE_ONE:
                Intent intentOne = new Intent();
                intentOne.setClass(getBaseContext(), NewAppWidget1x1.class);
                intentOne.setAction("getHttpResult");
                intentOne.putExtra("httpResult", isSuccess);
                intentOne.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                // The event id travels as the intent's data Uri, e.g. id:5, in both broadcasts.
                intentOne.setData(Uri.parse("id:" + eventID));

                // The flag is always written, so the receiver gets an explicit false instead of a
                // missing extra.
                if (intentSessionOut) {
                    intentOne.putExtra(ACTION_SESSION_OUT, true);
                } else {
                    intentOne.putExtra(ACTION_SESSION_OUT, false);
                }

                sendBroadcast(intentOne);
                try {
                    Thread.sleep(1500);
                    intentOne = new Intent();
                    intentOne.setClass(getBaseContext(), NewAppWidget1x1.class);
                    intentOne.setAction("1x1delayFinish");
                    intentOne.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                    intentOne.putExtra("sceneImageID", imageID);
                    intentOne.setData(Uri.parse("id:" + eventID));
                    sendBroadcast(intentOne);
                } catch (InterruptedException e) {
                    e.printStackTrace();

                }
                break;
            case WIDGET_TYPE_FOUR:
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), NewAppWidget.class);
                intent.setAction("getHttpResult");
                intent.putExtra("httpResult", isSuccess);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                intent.setData(Uri.parse("id:" + eventID));

                if (intentSessionOut) {
                    intent.putExtra(ACTION_SESSION_OUT, true);
                } else {
                    intent.putExtra(ACTION_SESSION_OUT, false);
                }

                sendBroadcast(intent);
                try {
                    Thread.sleep(1500);
                    intent = new Intent();
                    intent.setClass(getBaseContext(), NewAppWidget.class);
                    intent.setAction("delayFinish");
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                    intent.putExtra("sceneImageID", imageID);
                    intent.setData(Uri.parse("id:" + eventID));
                    sendBroadcast(intent);
                } catch (InterruptedException e) {
                    e.printStackTrace();

                }
                break;
            default:
                break;
        }
    }
}

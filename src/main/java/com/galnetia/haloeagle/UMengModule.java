/*
 * Exposes UMeng analytics to JavaScript as the native module "UMengModule". initSDK sets up
 * UMConfigure, and the other methods forward event ids, string labels, attribute maps and page
 * names to MobclickAgent. The launch-time method measures the gap between a JavaScript timestamp
 * and the start time recorded by MainApplication, and reports it at most once per module instance.
 */
package com.galnetia.haloeagle;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

public class UMengModule extends ReactContextBaseJavaModule {
    private Handler handler;
    /**
     * This static field is replaced by each new module and is used only by logEvent; the other
     * calls use the application context in mContext.
     */
    private static ReactApplicationContext reactContext;
    final   String  TAG="Galnetia";
    private Context mContext = null;
    /**
     * Once set, it blocks further launch-time reports from this instance, even if the first
     * measurement was out of range and not sent.
     */
    private boolean launchTimeTried =false;

    public UMengModule(ReactApplicationContext _reactContext) {
        super(_reactContext);
        reactContext = _reactContext;
        mContext = _reactContext.getApplicationContext();
    }

    @Override
    public String getName() {
        return "UMengModule";
    }

    @ReactMethod
    public void initSDK() {
        // Reads the app key and channel from the manifest's UMENG_APPKEY and UMENG_CHANNEL meta-data.
        UMConfigure.init(mContext, UMConfigure.DEVICE_TYPE_PHONE, null);
    }

    @ReactMethod
    public void logEvent(String eventId, String map) {
        // Here map is a plain string that becomes the event label, not a key-value map.
        MobclickAgent.onEvent(reactContext, eventId, map);
        Log.d(TAG,"友盟event trig:"+eventId);
    }

    @ReactMethod
    public void onEvent(String eventId) {
        MobclickAgent.onEvent(mContext, eventId);
    }

    @ReactMethod
    public void onPageBegin(String pageName) {
        MobclickAgent.onPageStart(pageName);
    }

    @ReactMethod
    public void onPageEnd(String pageName) {
        MobclickAgent.onPageEnd(pageName);
    }

    /**
     * 2.参数重载，用于自定义事件：标签（作为分类），参数
     */
    @ReactMethod
    public void onEventWithLabel(String eventId, String map) {
        MobclickAgent.onEvent(mContext, eventId, map);
    }

    /**
     * 自定义事件，APP_LAUNCH台启动时长
     */
    @ReactMethod
    public void onEventWithLabel_APP_LAUNCH_TIME(String eventId, String map) {
        Log.e("um-applaunchtime","um in");
        if(!launchTimeTried){
            Log.e("um-applaunchtime","um in2");
            // The flag is set before parsing, so a non-numeric map that throws
            // NumberFormatException still prevents later attempts.
            launchTimeTried = true ;
            Log.e("um-applaunchtime",eventId);
            Log.e("um-applaunchtime",map);
            // map must be a decimal millisecond timestamp on the same clock as getAppStartTime.
            long launchedTime = Long.parseLong(map);
            long appStartedTime = MainApplication.getInstance().getAppStartTime();
            Log.e("um-applaunchtime",""+appStartedTime);
            // Integer division truncates. A gap of 1500 ms gives 1 second, and anything under 1000
            // ms gives 0, which the range check drops.
            int launchSeconds =(int)((launchedTime-appStartedTime)/1000);
            Log.e("um-applaunchtime",""+launchSeconds);
            // Only whole seconds from 1 to 11 are reported; a 12-second launch is discarded.
            if(launchSeconds>0 && launchSeconds<12){  // 11が上限値
                Log.e("um-applaunchtime","up!!");
                MobclickAgent.onEvent(mContext, eventId, launchSeconds+"");
            }
        }

    }



    /**
     * 3.有参数的自定义事件
     */
    @ReactMethod
    public void onEventAttributes(String eventId, ReadableMap map) {

        // toHashMap turns the JavaScript object into a HashMap of attribute names to values for
        // onEventObject.
        MobclickAgent.onEventObject(mContext,eventId,map.toHashMap());
    }



}

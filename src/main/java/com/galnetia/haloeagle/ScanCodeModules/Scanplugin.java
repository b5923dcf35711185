/*
 * Bridges a JavaScript call to a barcode capture screen and turns the screen's result into a
 * promise outcome. startScanPage keeps the caller's promise in a field, checks or requests the
 * camera permission, and then launches CaptureActivity with request code REQUEST_QR_CODE. The
 * listener registered in the constructor passes only that request code on to onActivityResultFun.
 * That method resolves the kept promise with a map whose "cancelled" entry holds one of the
 * ACTION_ codes, or rejects it for any other result code. Because the promise lives in one field,
 * only the most recent startScanPage call is settled by an activity result.
 */
package com.galnetia.haloeagle.ScanCodeModules;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.permissions.PermissionsModule;
import com.galnetia.android.zxing.decode.CaptureActivity;

public class Scanplugin extends ReactContextBaseJavaModule{
    /**
     * Request code used both when launching the capture screen and to filter results in the
     * listener and in onActivityResultFun.
     */
    public static final int REQUEST_QR_CODE = 0;
    /**
     * Result codes the capture screen may return besides RESULT_OK and RESULT_CANCELED; each maps
     * to its own ACTION_ value in the resolved map.
     */
    public static final int RESULT_CODE_HISTORY = 1002;
    public static final int RESULT_CODE_ENTERADDRESS = 1003;
    private static final String TAG = Scanplugin.class.getSimpleName();
    private static final String ACTION_START_SCAN_PAGE = "startScanPage";
    private WindowManager mWindowManager;
    private FrameLayout mScanViewlayout;
    private View mScanView;
    private DisplayMetrics dm;
    /**
     * Promise from the latest startScanPage call, settled later by onActivityResultFun; while it
     * is still null, activity results are ignored.
     */
    private Promise promise;
    private final ReactApplicationContext reactContext;
    private static final String TEXT = "text";
    private static final String CANCELLED = "cancelled";
    private static final String HISTORY = "history";
    private static final String ENTERADDRESS = "enterAddress";
    private final Context context;
    private final PermissionsModule permissionsModule;

    /**
     * Values written under the "cancelled" key, so that key says which outcome happened rather
     * than acting as a yes/no flag.
     */
    private static final int ACTION_GETRESULT = 0;
    private static final int ACTION_CANCELLED = 1;
    private static final int ACTION_HISTORY = 2;
    private static final int ACTION_ENTERADDRESS = 3;

    public Scanplugin(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        this.context = reactContext.getApplicationContext();
        reactContext.addActivityEventListener(new ActivityEventListener() {
            // Results for other request codes belong to other modules sharing the same context and
            // are left alone.
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
                if (requestCode != REQUEST_QR_CODE) {
                    return;
                }
                onActivityResultFun(requestCode, resultCode, intent);
            }

            @Override
            public void onNewIntent(Intent intent) {
            }
        });
        // Used only to ask for the camera permission when it is missing.
        permissionsModule = new PermissionsModule(reactContext);
    }

    /**
     * The returned promise resolves with the scan map or rejects with "ILLEGAL_ACCESS_EXCEPTION"
     * when the permission is refused.
     */
    @ReactMethod
    public void startScanPage(final Promise promise){
        this.promise = promise;
        boolean granted = hasPermission(Manifest.permission.CAMERA);
        if (!granted) {
            permissionsModule.requestPermission(Manifest.permission.CAMERA,
                    new PromiseImpl(new Callback() {
                        @Override
                        public void invoke(Object... args) {
                            if ("granted".equals(args[0])) {
                                startScanActivity();
                            } else {
                                Log.d("test","111");
                                Log.d(TAG, "Permission Denied!");
                                Toast.makeText(context, "The Camera permission is denied. please open it.", Toast.LENGTH_SHORT).show();
                                promise.reject("ILLEGAL_ACCESS_EXCEPTION", "Permission Denied!");
                            }
                        }
                    }, new Callback() {
                        @Override
                        public void invoke(Object... args) {
                            Log.d("test","111");
                            Log.d(TAG, "Permission Denied!");
                            Toast.makeText(context, "The Camera permission is denied. please open it.", Toast.LENGTH_SHORT).show();
                            promise.reject("ILLEGAL_ACCESS_EXCEPTION", "Permission Denied!");
                        }
                    }));
        } else {
            startScanActivity();
        }
    }
    /**
     * Builds an explicit intent to CaptureActivity, limited to this app's package, and starts it
     * for a result so the listener can route the outcome back here.
     */
    private void startScanActivity() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getCurrentActivity(), CaptureActivity.class);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setPackage(getCurrentActivity().getApplicationContext().getPackageName());
                getCurrentActivity().startActivityForResult(intent, REQUEST_QR_CODE, null);
            }
        }).start();
    }

    /**
     * Worked example: a RESULT_CODE_HISTORY (1002) result resolves {text: "", cancelled: 2}, while
     * RESULT_OK resolves text and "mn" from the intent extras "result" and "mn" with cancelled 0.
     * Any code not listed rejects with "Unexpected error".
     */
    public void onActivityResultFun(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_QR_CODE) {
            return;
        }
        // No pending promise means startScanPage has not been called yet, so there is no caller to
        // answer.
        if (promise == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            Bundle extras = intent.getExtras();
            String result = extras.getString("result");
            String mn = extras.getString("mn");
            WritableMap map = Arguments.createMap();
            try {
                map.putString(TEXT, result);
                map.putString("mn", mn);
                map.putInt(CANCELLED, ACTION_GETRESULT);
            } catch (Exception e) {
                Log.d(TAG, "This should never happen");
            }
            promise.resolve(map);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            WritableMap map = Arguments.createMap();
            try {
                map.putString(TEXT, "");
                map.putInt(CANCELLED, ACTION_CANCELLED);
            } catch (Exception e) {
                Log.d(TAG, "This should never happen");
            }
            promise.resolve(map);
        } else if(resultCode == RESULT_CODE_HISTORY){
            WritableMap map = Arguments.createMap();
            try {
                map.putString(TEXT, "");
                map.putInt(CANCELLED, ACTION_HISTORY);
                Log.w("History", map.toString());
            } catch (Exception e) {
                Log.w("History", "This should never happen");
            }
            promise.resolve(map);
        } else if (resultCode == RESULT_CODE_ENTERADDRESS) {
            WritableMap map = Arguments.createMap();
            try {
                map.putString(TEXT, "");
                map.putInt(CANCELLED, ACTION_ENTERADDRESS);
                Log.w("EenterAddress", map.toString());
            } catch (Exception e) {
                Log.w("EenterAddress", "This should never happen");
            }
            promise.resolve(map);
        } else {
            promise.reject("Unexpected error", "Unexpected error");
        }
    }



    /**
     * Before Android M permissions are granted at install time, so the check short-circuits to
     * true there.
     */
    public boolean hasPermission(final String perm) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || this.reactContext.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * JavaScript looks this module up as "ScanPlugin", with a capital P unlike the class name.
     */
    @Override
    public String getName() {
        return "ScanPlugin";
    }

}

package com.galnetia.haloeagle.WifiModules.manager;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Connects to a Wi-Fi network through WifiManager, the way before Android 10. The callback tells
 * whether the connection came up within the given number of checks.
 */
public class WifiUtils {
    private static final int CHECK_INTERVAL_MS = 1000;
    private final WifiManager wifiManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface ICallback {
        void onFinish(boolean connect);
    }

    public WifiUtils(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Adds and enables the network: securityType 2 is WPA2 with the password, any other is open.
     * Then checks the connection info once a second, retries times at most.
     */
    public void autoConnect(String ssid, String bssid, String password, int securityType, int retries, ICallback callback) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        if (!TextUtils.isEmpty(bssid)) {
            config.BSSID = bssid;
        }
        if (securityType == 2) {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        int networkId = wifiManager.addNetwork(config);
        wifiManager.enableNetwork(networkId, true);
        checkConnection(ssid, retries, callback);
    }

    private void checkConnection(final String ssid, final int checksLeft, final ICallback callback) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isConnected(ssid)) {
                    callback.onFinish(true);
                } else if (checksLeft > 1) {
                    checkConnection(ssid, checksLeft - 1, callback);
                } else {
                    callback.onFinish(false);
                }
            }
        }, CHECK_INTERVAL_MS);
    }

    private boolean isConnected(String ssid) {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info != null && info.getIpAddress() != 0 && ("\"" + ssid + "\"").equals(info.getSSID());
    }
}

/*
 * Binds the whole process to Wi‑Fi when a listener accepts the currently connected SSID, and
 * unbinds it otherwise. A broadcast receiver turns Wi‑Fi connect and disconnect states into
 * handleRequestRouteWifi calls. Those calls either request a Wi‑Fi network from
 * ConnectivityManager or drop that request and binding. The request's onAvailable callback checks
 * the SSID again and binds or releases the process network. The isSetted flag keeps at most one
 * request alive, and unRegisterWifiConnectionReceiver expects registerWifiConnectionReceiver to
 * have run first.
 */
package com.thanosfisherman.wifiutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

public class NetworkRouterUtils {
    private final static String TAG = "NetworkRouterUtils";
    private static volatile NetworkRouterUtils sInstance = null;
    private Context context;
    private NetworkRouterUtilsListener networkRouterUtilsListener;
    private ConnectivityManager mConnectivityManager;
    private ConnectivityManager.NetworkCallback mNetworkCallback;
    private final WifiConnectionReceiver wifiConnectionReceiver;
    private boolean isSetted = false;

    /**
     * Only the first caller's Context is kept; later calls get the same instance whatever Context
     * they pass, and share its single listener.
     */
    public static NetworkRouterUtils with(Context context) {
        if (sInstance == null) {
            synchronized (NetworkRouterUtils.class) {
                if (sInstance == null) {
                    sInstance = new NetworkRouterUtils(context);
                }
            }
        }
        return sInstance;
    }

    private NetworkRouterUtils(Context context) {
        this.context = context;
        wifiConnectionReceiver = new WifiConnectionReceiver(context, this);
    }

    public NetworkRouterUtils setNetworkRouterUtilsListener(NetworkRouterUtilsListener networkRouterUtilsListener) {
        this.networkRouterUtilsListener = networkRouterUtilsListener;
        return this;
    }

    /**
     * Applies routing for the current connection before it starts listening for Wi‑Fi state
     * broadcasts.
     */
    public void registerWifiConnectionReceiver() {
        handleRequestRouteWifi(false);
        context.registerReceiver(wifiConnectionReceiver, new IntentFilter(
                WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    /**
     * Drops the request and binding first; Android's unregisterReceiver throws if this receiver
     * was never registered.
     */
    public void unRegisterWifiConnectionReceiver() {
        handleRequestRouteWifi(true);
        context.unregisterReceiver(wifiConnectionReceiver);
    }


    /**
     * isLeft true drops routing unconditionally; otherwise the listener decides by SSID, and a
     * rejected SSID also tears down any earlier request.
     */
    public void handleRequestRouteWifi(boolean isLeft){
        if(isLeft){
            unregisterNetworkCallback();
        }else{
            if(isUseRouteNetworkRequestThroughWifi(getConnectionInfoSsid(context))){
                routeNetworkRequestsThroughWifi();
            }else{
                unregisterNetworkCallback();
            }
        }
    }


    private void routeNetworkRequestsThroughWifi() {
        // A second call while a request is active does nothing until unregisterNetworkCallback
        // clears the flag.
        if (isSetted) {
            return;
        } else {
            isSetted = true;
        }
        Log.d(TAG, "routeNetworkRequestsThroughWifi in ");
        mConnectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clears any leftover binding and callback before a new request, so two callbacks never
        // act on the process binding at once.
        unregisterNetworkCallbackInner();
        // 创建网络请求对象，指定请求 WiFi 网络
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
        // 创建网络请求回调
        mNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // WiFi 网络已连接，开始将网络请求路由到 WiFi
                Log.d(TAG, "onAvailable in ");
                // The SSID is read again here because the available network may not be the one
                // connected when the request was made.
                String ssid = getConnectionInfoSsid(context);
                Log.d(TAG, "getConnectionInfoSsid=  " + ssid);
                if (isUseRouteNetworkRequestThroughWifi(ssid)) {
                    //存在目标热点
                    Log.d(TAG, "is isDestRouterWifi ap ");
                    // Releasing before binding drops the previous binding before the new network
                    // is applied.
                    releaseNetworkRoute(mConnectivityManager);
                    createNetworkRoute(mConnectivityManager, network);
                } else {
                    //当前连接的不是目标热点
                    Log.d(TAG, "is not isDestRouterWifi ap ");
                    releaseNetworkRoute(mConnectivityManager);
                }

            }
        };
        // 注册网络请求回调
        mConnectivityManager.requestNetwork(networkRequest, mNetworkCallback);
    }

    /**
     * Releases the binding first. Unregister errors are ignored, and the callback is cleared in
     * finally so later calls skip it.
     */
    private void unregisterNetworkCallbackInner() {
        releaseNetworkRoute(mConnectivityManager);
        if (mNetworkCallback != null) {
            try {
                mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
            } catch (Exception e) {
            } finally {
                mNetworkCallback = null;
            }
        }
    }

    /**
     * With no listener set, routing is never turned on.
     */
    private boolean isUseRouteNetworkRequestThroughWifi(String ssid) {
        if (networkRouterUtilsListener != null) {
            return networkRouterUtilsListener.isUseRouteNetworkRequestThroughWifi(ssid);
        }
        return false;
    }

    /**
     * Returns an empty string unless the supplicant state is COMPLETED and an SSID is present;
     * otherwise it returns the SSID without quotes.
     */
    private String getConnectionInfoSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        // 判断Wifi是否可用
        if (connectionInfo.getSupplicantState() != SupplicantState.COMPLETED) {
            return "";
        }
        // 在获取ssid之前判断是否为null
        if (connectionInfo.getSSID() != null) {
            return removeDoubleQuotation(connectionInfo.getSSID());
        } else {
            return "";
        }
    }

    private String removeDoubleQuotation(String input) {
        // For example, "Home" in quotes becomes Home; the length check leaves a bare pair of
        // quotes as it is.
        if (input != null && input.length() > 2 && input.startsWith("\"") && input.endsWith("\"")) {
            return input.substring(1, input.length() - 1);
        }
        return input;
    }

    private void unregisterNetworkCallback() {
        // Does nothing unless a request was made; the flag is reset so the next connect can make a
        // new request.
        if (!isSetted) {
            return;
        }
        Log.d(TAG, "unregisterNetworkCallback in ");
        isSetted = false;
        unregisterNetworkCallbackInner();
    }

    private static class WifiConnectionReceiver extends BroadcastReceiver {
        protected static final String TAG = "WifiConnectionReceiver";
        private Context context;
        private NetworkRouterUtils networkRouterUtils;

        /**
         * Last network state handled, used to drop repeated broadcasts.
         */
        private NetworkInfo.State oldState;

        public WifiConnectionReceiver(Context context, NetworkRouterUtils networkRouterUtils) {
            this.context = context;
            this.networkRouterUtils = networkRouterUtils;
        }

        private void handleRequestRouteWifi(boolean isLeft){
            networkRouterUtils.handleRequestRouteWifi(isLeft);
        }

        // 当网络状态改变时，此方法会被回调
        @Override
        public void onReceive(Context context, Intent intent) {
            // 检查接收到的广播是否为"WIFI网络状态改变"的广播
            if (intent.getAction().equals(
                    WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                Log.d(TAG, "网络已经改变" + " -- " + Thread.currentThread().getName());
                // 获取NetworkInfo 网络信息类
                NetworkInfo netInfo = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                final NetworkInfo.State state = netInfo.getState();
                // Two broadcasts in a row with the same state, such as CONNECTED twice, trigger
                // handling once; the first broadcast always passes.
                if (oldState != null && oldState == state) {
                    return;
                } else {
                    oldState = state;
                }
                // DISCONNECTED drops routing and CONNECTED evaluates it again; CONNECTING and any
                // other state only update oldState.
                if (netInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                    Log.d(TAG, "wifi已经断开");
                    handleRequestRouteWifi(true);
                } else if (netInfo.getState().equals(NetworkInfo.State.CONNECTING)) {
                    Log.d(TAG, "正在连接...");
                } else if (netInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    Log.d(TAG, "连接到网络：" + networkRouterUtils.getConnectionInfoSsid(context));
                    handleRequestRouteWifi(false);
                }
            }
        }
    }

    /**
     * Called with the current SSID, which may be empty; true asks for process traffic to go
     * through that Wi‑Fi network.
     */
    public interface NetworkRouterUtilsListener {
        boolean isUseRouteNetworkRequestThroughWifi(String ssid);
    }

    /**
     * API 23 and up uses bindProcessToNetwork, API 21–22 uses setProcessDefaultNetwork, and older
     * versions or a null manager return false without binding.
     */
    private boolean createNetworkRoute(ConnectivityManager manager, Network network) {
        if (null != manager) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return manager.bindProcessToNetwork(network);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    return ConnectivityManager.setProcessDefaultNetwork(network);
                }
            }
        }
        return false;
    }

    /**
     * Uses the same version split as createNetworkRoute, passing null to clear the process
     * binding; returns false when nothing could be cleared.
     */
    private boolean releaseNetworkRoute(ConnectivityManager manager) {
        if (null != manager) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return manager.bindProcessToNetwork(null);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    return ConnectivityManager.setProcessDefaultNetwork(null);
                }
            }
        }
        return false;
    }
}

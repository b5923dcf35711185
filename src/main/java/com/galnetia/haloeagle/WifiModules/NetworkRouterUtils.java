/*
 * Binds the whole process to the current Wi-Fi network when the listener approves its SSID, and
 * releases that binding otherwise. Registering the receiver first evaluates the current
 * connection. After that, each Wi-Fi state broadcast calls handleRequestRouteWifi: a disconnect
 * clears the route, and a connect asks the listener again. Routing uses
 * ConnectivityManager.requestNetwork for a Wi-Fi transport, and its onAvailable callback checks
 * the SSID again before binding the process to that network. isSetted, mConnectivityManager and
 * mNetworkCallback are shared state, and isSetted makes further route requests do nothing until
 * unregisterNetworkCallback clears it.
 */
package com.galnetia.haloeagle.WifiModules;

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

/** 用于切换网络路由 现阶段来说几乎都是走向wifi 的路由
 * */
public class NetworkRouterUtils {

    private static final String TAG = "NetworkRouterUtils";
    /**
     * volatile so that the double-checked lock in getSingleInstance publishes a fully built object
     * to other threads.
     */
    private static volatile NetworkRouterUtils sInstance;
    private Context context;
    private final WifiConnectionReceiver wifiConnectionReceiver;
    private ConnectivityManager mConnectivityManager;
    private ConnectivityManager.NetworkCallback mNetworkCallback;
    private NetworkRouterUtilsListener networkRouterUtilsListener;
    /**
     * True from the moment a route request is made until unregisterNetworkCallback runs.
     */
    private boolean isSetted = false; // 是否已经设置过了 ,已经设置过了.就不会回调了


    /**
     * Receives the SSID without surrounding quotes, or an empty string when no connection has
     * completed, and returns true to route the process through that Wi-Fi.
     */
    public interface  NetworkRouterUtilsListener{

        public boolean isUseRouteNetworkRequestThroughWifi(String WifiSSID);

    }



    /**
     * The context from the first call is the one kept; later calls get the same instance and their
     * argument is ignored.
     */
    public static NetworkRouterUtils getSingleInstance(Context context) {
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
        this.context = context ;
        // The receiver keeps a back-reference so that state broadcasts can call back into this
        // instance.
        this.wifiConnectionReceiver=new WifiConnectionReceiver(context,this);//创建监听器对象
    }


    //注册监听器
    public void registerWifiConnectionReceiver(){

        // Evaluates the current connection before listening, so the route matches it from the
        // start.
        handleRequestRouteWifi(false);

        context.registerReceiver(wifiConnectionReceiver,new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    public void unRegisterWifiConnectionReceiver(){

        // Releases any binding and callback before the receiver stops listening, so the process is
        // not left bound to Wi-Fi.
        handleRequestRouteWifi(true);


        // Android's unregisterReceiver throws for a receiver that is not registered, so this call
        // must follow registerWifiConnectionReceiver.
        context.unregisterReceiver(wifiConnectionReceiver);
    }


    /**
     * 当轮询到变化需要做的事情
     * @param isNeedClean 是否需要清理
     */
    public void handleRequestRouteWifi(boolean isNeedClean){

        if(isNeedClean){
            unregisterNetworkCallback();//无网络,清掉上次的缓存
        }else{
            // With isNeedClean false, the listener decides. For example, if it approves "Cam_01",
            // a route is requested; for any other SSID the route is released. Both targets return
            // at once when isSetted already matches, so repeated calls have no effect.
            if( isUseRouteNetworkRequestThroughWifi(
                    getConnectionInfoSsid(context))   ){//需要内部换网的
                routeNetworkRequestsThroughWifi();
            }else{
                unregisterNetworkCallback(); //不需要换网的,清理路由
            }
        }

    }

    /**
     * 设置wifi 切换的接口
     * @param networkRouterUtilsListener
     * @return
     */
    public NetworkRouterUtils  setNetworkRouterUtilsListener(NetworkRouterUtilsListener networkRouterUtilsListener) {
        this.networkRouterUtilsListener = networkRouterUtilsListener;
        return this;
    }

    /**
     * 监听WIFI 连接状态的变化
     */
    private static class WifiConnectionReceiver extends BroadcastReceiver {
        protected final static String TAG = "WifiConnectionReceiver";
        private Context context;
        /**
         * Starts as null, so the first broadcast is always handled.
         */
        private NetworkInfo.State oldState; // 之前的网络状态
        private NetworkRouterUtils networkRouterUtils;

        public WifiConnectionReceiver(Context context, NetworkRouterUtils networkRouterUtils) {
            this.context = context;
            this.networkRouterUtils = networkRouterUtils;
        }


        private void handleRequestRouteWifi(boolean needUnRegNet){
            networkRouterUtils.handleRequestRouteWifi(needUnRegNet);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                Log.d(TAG,"网络已经改变" + " -- " + Thread.currentThread().getName());

                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                NetworkInfo.State state = networkInfo.getState();

                // A broadcast that repeats the last state is dropped; for example, two CONNECTED
                // broadcasts in a row trigger only one evaluation.
                if(   oldState != null && oldState == state ){
                    //  相同状态不再去重复获取,节省CPU
                    return ;
                }

                oldState = state ;

                // Only DISCONNECTED and CONNECTED change routing. CONNECTING and any other state
                // only update oldState.
                if (networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                    Log.d(TAG,"wifi已经断开");//
                    handleRequestRouteWifi(true);
                } else if (networkInfo.getState().equals(NetworkInfo.State.CONNECTING)) {
                    Log.d(TAG,"正在连接...");
                } else if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    //这里拿到wifi信号名称
                    Log.d(TAG,"连接到网络："+networkRouterUtils.getConnectionInfoSsid(context));

                    // Asks the listener about the SSID that was just joined.
                    handleRequestRouteWifi(false);
                }
            }
        }
    }


    /**
     * 利用系统的API:requestNetwork 请求WIFI 网络,
     * 网络可用时把进程绑定到需要换网的WIFI 上,直到 unregisterNetworkCallback
     */
    private void routeNetworkRequestsThroughWifi() {

        if(isSetted){
            return;
        }

        // Set before the request, so later connect events do not stack more requests on this one.
        isSetted = true ;

        Log.d(TAG,"routeNetworkRequestsThroughWifi in ");

        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Unbinds the process and unregisters the old callback before mNetworkCallback is
        // replaced. It relies on mConnectivityManager having been fetched just above.
        unregisterNetworkCallbackInner();//先清空上一次的缓存在说

        // Matches any network with Wi-Fi transport; the system calls onAvailable when one is
        // ready.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();


        mNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.d(TAG,"onAvailable in ");

                // The SSID is read again at callback time because the joined Wi-Fi may have
                // changed since the request.
                String connectWifiSSID = getConnectionInfoSsid(context);
                Log.d(TAG,"getConnectionInfoSsid=  "+ connectWifiSSID);

                if( isUseRouteNetworkRequestThroughWifi(connectWifiSSID)){

                    Log.d(TAG,"is isDestRouterWifi ap ");
                    // Clears the old binding before binding the process to the network that just
                    // became available.
                    releaseNetworkRoute(mConnectivityManager);
                    createNetworkRoute( mConnectivityManager ,network);
                }else{
                    Log.d(TAG,"is not isDestRouterWifi ap ");
                    releaseNetworkRoute(mConnectivityManager);//没有任何处理,让他断网用手机剩下的网
                }

            }
        };
        // The callback stays registered until unregisterNetworkCallbackInner, so onAvailable can
        // run again for later Wi-Fi networks.
        mConnectivityManager.requestNetwork(request, mNetworkCallback);
    }


    /**
     * Shared by the route and cleanup paths. When no route was ever requested,
     * mConnectivityManager and mNetworkCallback are null and both steps do nothing.
     */
    private void unregisterNetworkCallbackInner() {
        releaseNetworkRoute(mConnectivityManager);//退出去才还原


        if (mNetworkCallback != null) {
            try{
                // Any exception from unregistering is ignored, and finally still clears the field
                // so the next request starts fresh.
                mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);//先注销了上一次的
            } catch (Exception e){

            } finally {
                mNetworkCallback = null; // 然后清空缓存

            }

        }
    }



    private boolean isUseRouteNetworkRequestThroughWifi(String SSID) {

        // Without a listener, every SSID is rejected, so no route is ever made.
        if(networkRouterUtilsListener != null){
            return  networkRouterUtilsListener.isUseRouteNetworkRequestThroughWifi( SSID);
        }
        return false;
    }

    /** 获取当前连接的WiFi名称
     */
    private String getConnectionInfoSsid(Context context) {
        // Stays "" unless the supplicant state is COMPLETED and an SSID is reported.
        String ssid = "";
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // 获取当前wifi名称
        if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED && wifiInfo.getSSID()!=null) {
            ssid = removeDoubleQuotation(wifiInfo.getSSID());  //这里拿到wifi信号名称
        }
        return ssid;
    }

    /**
     * 去掉Wifi SSID 的双引号
     */
    private String removeDoubleQuotation(String ssid){
        if (null == ssid){
            return ssid;
        }
        // Strips one pair of quotes, e.g. "\"Home\"" becomes Home. A string of two or fewer
        // characters is returned unchanged.
        if(ssid.length()>2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length()-1);
        }
        return ssid;
    }

    /**
     * 释放网络请求。取消回调，释放网络路由
     * 释放掉进程绑定的网络
     * 释放掉已经绑定了的网络
     */
    private void unregisterNetworkCallback() {

        if(isSetted == false){
            return;
        }

        Log.d(TAG,"unregisterNetworkCallback in ");


        // Cleared first so that a later connection can request a route again.
        isSetted = false ;
        unregisterNetworkCallbackInner();
    }

    /** 创建网络路由
     */
    private boolean createNetworkRoute(ConnectivityManager connectivityManager, Network network) {
        if (connectivityManager == null) {
            return false;
        }
        // 低于Android6.0 Note that this method was deprecated in API level 23.
        boolean createNetworkRoute = false;
        // API 23 and above use bindProcessToNetwork, and API 21–22 use the static
        // setProcessDefaultNetwork. Below API 21 nothing is bound and false is returned; otherwise
        // the result is whether binding succeeded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Android 6.0
            createNetworkRoute = connectivityManager.bindProcessToNetwork(network);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) { // Android 5.0 -- 5.1
            createNetworkRoute = ConnectivityManager.setProcessDefaultNetwork(network);
        }
        return createNetworkRoute;
    }

    /** 关闭网络路由
     */
    private boolean releaseNetworkRoute(ConnectivityManager connectivityManager) {
        if (connectivityManager == null) {
            return false;
        }

        // 低于Android6.0 Note that this method was deprecated in API level 23.
        boolean releaseNetworkRoute = false;
        // Passing null removes the process binding, so traffic falls back to the system default
        // network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Android 6.0
            releaseNetworkRoute = connectivityManager.bindProcessToNetwork(null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) { // Android 5.0 -- 5.1
            releaseNetworkRoute = ConnectivityManager.setProcessDefaultNetwork(null);
        }

        return releaseNetworkRoute;

    }




}

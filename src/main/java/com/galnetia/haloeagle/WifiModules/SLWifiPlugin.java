/*
 * Exposes Wi-Fi helpers to React Native JavaScript: connection details, device IP, VPN and
 * location checks, a one-shot network scan, and connecting to a given network. A scan runs in this
 * order. scanWifiInfoList checks that Wi-Fi is on, that location services are on and that
 * fine-location permission is granted. It then registers a fresh WifiReceiver, hands it the
 * promise, sets startScanWifiMark and starts the scan. The receiver resolves that promise from the
 * results broadcast and then unregisters itself. Connection results and network-state broadcasts
 * both pass a true/false flag to the NetworkRouterUtils singleton through handleRequestRouteWifi.
 */
package com.galnetia.haloeagle.WifiModules;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.galnetia.haloeagle.WifiModules.manager.WifiUtils;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class SLWifiPlugin extends ReactContextBaseJavaModule {
  private static final String TAG = SLWifiPlugin.class.getSimpleName();
  private final ReactApplicationContext reactContext;
  /**
   * The receiver currently registered for the pending scan; registerReceiver replaces it on every
   * scan and unregisterReceiver sets it back to null.
   */
  private WifiReceiver mReceiver;

  private Context context;
  /**
   * Shared by the query methods and by WifiReceiver, which reads scan results through it.
   */
  public WifiManager wifiManager;
  private P2PWifiUtils p2pWifiUtils;
  // 是否在搜索WiFi标识
  private boolean startScanWifiMark;

  /**
   * Keeps the application context, so the registered receivers are not tied to any activity. On
   * API 21 and later it also installs the SSID rule on the NetworkRouterUtils singleton and
   * registers that singleton's connection receiver when the module is built.
   */
  public SLWifiPlugin(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    this.context = reactContext.getApplicationContext();
    wifiManager = (WifiManager) reactContext.getApplicationContext()
            .getSystemService(Context.WIFI_SERVICE);

    p2pWifiUtils = P2PWifiUtils.withContext(context);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      NetworkRouterUtils.getSingleInstance(context).setNetworkRouterUtilsListener(new NetworkRouterUtils.NetworkRouterUtilsListener() {
        @Override
        public boolean isUseRouteNetworkRequestThroughWifi(String ssid) {
          // The SSID is upper-cased first, so the match ignores case.
          return ssid.toUpperCase().contains("GALNETIA_WI-FI");
        }
      }).registerWifiConnectionReceiver();
    }
  }

  /**
   * 获取WiFi 信息
   */
  @ReactMethod
  public void getWifiInfo(Promise promise) {
    WifiInfo info = wifiManager.getConnectionInfo();
    DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
    // Both the connection info and the DHCP info are needed, because the map carries the gateway
    // address as well as the device address; if either is null the promise is rejected.
    if (info != null && dhcpInfo != null) {
      WritableMap obj = Arguments.createMap();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        int frequency = info.getFrequency();
        // Band code: 1 when the frequency is strictly between 2400 and 2500 MHz, 2 when strictly
        // between 4900 and 5900 MHz, otherwise 0. For example, 2437 gives 1, 5180 gives 2 and 5955
        // gives 0. The key is only present on API 21 and later.
        obj.putInt("frequency", (frequency > 2400 && frequency < 2500) ? 1 : ((frequency > 4900 && frequency < 5900) ? 2 : 0));
      }
      obj.putString("ssid", getSSID());
      obj.putString("bssid", getBSSID());
      obj.putString("deviceIp", Formatter.formatIpAddress(getIpAddress()));
      // The gateway from DHCP is an int packed the same way as the device IP, so the same
      // formatter turns it into dotted form.
      obj.putString("routerIp", Formatter.formatIpAddress(dhcpInfo.gateway));

      Log.d(TAG, "getWifiInfo: obj= " + obj.toString());
      promise.resolve(obj);
    } else {
      promise.reject("getWifiInfo error");
    }
  }

  /**
   * 判断是否是小于 Android 10 还是 Android 10 以上真机
   */
  public static boolean isAndroidQOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;// Build.VERSION_CODES.Q = 29
  }

  /**
   * 获取设备IP
   */
  @ReactMethod
  public void getDeviceIP(Promise promise) {
    String deviceIP = Formatter.formatIpAddress(getIpAddress());
    if (deviceIP != null) {
      promise.resolve(deviceIP);
    } else {
      promise.reject("getDeviceIP error");
    }
  }

  /*
   * 检查VPN是否连接
   */
  @ReactMethod
  public void isVPNOn(Promise promise) {
    Log.d("isVPNOn", "android sdk int: " + Build.VERSION.SDK_INT);
    // The promise resolves 1 for a VPN and 0 otherwise; every failure, including those caught by
    // the outer catch, resolves 0 and never rejects.
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        try {
          Enumeration<NetworkInterface> niList = NetworkInterface.getNetworkInterfaces();
          if (niList != null) {
            for (NetworkInterface intf : Collections.list(niList)) {
              if (intf.isUp() && intf.getInterfaceAddresses().size() != 0) {
                Log.d("isVPNOn", "isVpnUsed() NetworkInterface Name: " + intf.getName());
                // Below API 21 the check uses interface names instead: an interface counts only if
                // it is up, has at least one address, and its name contains tun, ppp or pptp. For
                // example, an up tun0 interface with an address resolves 1.
                if (intf.getName().contains("tun") || intf.getName().contains("ppp") || intf.getName().contains("pptp")) {
                  promise.resolve(1);
                  return;
                }
              }
            }
          }
        } catch (Throwable e) {
          e.printStackTrace();
        }
        promise.resolve(0);
        return;
      }

      ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      // On API 23 and later only the active network is checked. If there is no active network or
      // it has no capabilities, the resulting exception reaches the outer catch and resolves 0.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        NetworkCapabilities networkCapabilities = connMgr.getNetworkCapabilities(connMgr.getActiveNetwork());
        boolean vpnInUse = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        Log.d("isVPNOn", "vpnInUse111: " + vpnInUse);
        promise.resolve(vpnInUse ? 1 : 0);
        return;
      } else {
        // 遍历所有网络连接
        boolean vpnInUse = false;
        // On API 21 and 22 there is no active-network lookup, so every known network is checked
        // and the first one with VPN transport ends the loop.
        for (Network network : connMgr.getAllNetworks()) {
          NetworkCapabilities networkCapabilities = connMgr.getNetworkCapabilities(network);
          if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            vpnInUse = true;
            break;
          }
        }
        Log.d("isVPNOn", "vpnInUse222: " + vpnInUse);
        promise.resolve(vpnInUse ? 1 : 0);
        return;
      }
    } catch (Exception e) {
      Log.d("isVPNOn", "vpnInUse333: 0 ");
      promise.resolve(0);
    }
  }

  /**
   * 注册wifi状态监听广播
   */
  public void registerReceiver() {
    // 先取消注册广播监听器
    unregisterReceiver();

    // Each scan gets a new receiver, so its promise, remembered state and duplicate filter start
    // fresh.
    mReceiver = new WifiReceiver(reactContext);
    IntentFilter filter = new IntentFilter();
    filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    // Registered on the application context together with the five actions above; WifiReceiver's
    // onReceive tells them apart by action string.
    context.registerReceiver(mReceiver, filter);
  }

  /**
   * 取消注册wifi状态监听广播
   */
  private void unregisterReceiver() {
    try {
      if (mReceiver != null) {
        // Exceptions from unregistering, such as for a receiver that is no longer registered, are
        // swallowed, and mReceiver keeps its value in that case.
        context.unregisterReceiver(mReceiver);
        mReceiver = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 扫描WiFi
   */
  @ReactMethod
  public void scanWifiInfoList(Promise promise) {
    // Each precondition rejects with its own message and returns before any receiver is
    // registered, so a rejected call leaves no listener behind.
    if (!wifiManager.isWifiEnabled()) {
      promise.reject("wifi未开启，请打开wifi");
      return;
    }
    boolean isOpened = getLocationStatus();
    // 判断定位服务是否开启，6.0+手机需要定位服务（Gps or NETWORK）
    if (!isOpened) {
      promise.reject("未开启GPS定位");
      return;
    }
    // 6.0 以上手机如果没有开启定位权限，WIFI列表为空
    // 检测是否开启定位权限
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      Log.d(TAG, "---------->" + "未开启定位权限");
      promise.reject("未开启定位权限");
      return;
    }

    // The receiver is registered and given the promise before startScan, so the results broadcast
    // has a listener and a promise to settle.
    registerReceiver();
    mReceiver.setCordovaCallback(promise);

    Log.d(TAG, "---------->" + "已开启定位权限");
    startScanWifiMark = true;
    wifiManager.startScan();
  }

  @ReactMethod
  public void isLocationEnabled(Promise promise) {
    // Unlike getLocationStatus, which merges the two providers into one answer, this reports the
    // GPS and network providers separately as booleans.
    WritableMap obj = Arguments.createMap();
    LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    obj.putBoolean("gps", gps_enabled);
    obj.putBoolean("network", network_enabled);
    promise.resolve(obj);
  }

  /**
   * Forwards the flag to the NetworkRouterUtils singleton. Callers pass true after a failed
   * connection or a disconnect and false after a success or a connect; below API 21 this does
   * nothing.
   */
  private void handleRequestRouteWifi(boolean connectType) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      NetworkRouterUtils.getSingleInstance(context).handleRequestRouteWifi(connectType);
    }
  }

  @ReactMethod
  public void connectWifi(String ssid, String bssid, String password, int securityType, Promise promise) {
    if (!wifiManager.isWifiEnabled()) {
      promise.reject("wifi未开启，请打开wifi");
      return;
    }
    Log.d(TAG, "ssid=" + ssid + ", bssid=" + bssid + ", type=" + securityType);
    // Android 10 and later connect through P2PWifiUtils; older versions use WifiUtils.autoConnect.
    // Both paths settle the promise only from their callbacks.
    if (isAndroidQOrLater()) {
      p2pWifiUtils.connectSSID(ssid, bssid, password, securityType,
              new P2PWifiUtils.ConnectionListener() {
                @Override
                public void onCallback(P2PWifiUtils.ConnectionErrorCode result) {
                  if (result == P2PWifiUtils.ConnectionErrorCode.Success) {
                    handleRequestRouteWifi(false);
                    promise.resolve("wifi 连接成功");
                  } else if (result == P2PWifiUtils.ConnectionErrorCode.USER_CANCELLED) {
                    promise.reject("取消连接");
                  } else {
                    handleRequestRouteWifi(true);
                    promise.reject("wifi 连接失败");
                  }
                }
              },
              0);
    } else {
      WifiUtils wifiUtils = new WifiUtils(context);
      wifiUtils.autoConnect(ssid, bssid, password, securityType, 3, new WifiUtils.ICallback() {
        @Override
        public void onFinish(boolean connect) {
          if (connect) {
            handleRequestRouteWifi(false);
            promise.resolve("wifi 连接成功");
          } else {
            handleRequestRouteWifi(true);
            promise.reject("wifi 连接失败");
          }
        }
      });
    }

  }

  // ~ private methods
  // =========================================================

  /**
   * 判断定位是否开启
   */
  private boolean getLocationStatus() {
    // Location counts as on when either the GPS or the network provider is enabled.
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    if (locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
            || locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {
      Log.d(TAG, "---------->" + "已开启GPS定位");
      return true;
    } else {
      Log.d(TAG, "---------->" + "未开启GPS定位");
      return false;
    }
  }


  private String getSSID() {
    WifiInfo info = wifiManager.getConnectionInfo();
    String ssid = null;
    if (info != null) {
      ssid = info.getSSID();
    }
    // Strips one pair of surrounding double quotes. For example, "Home" in quotes becomes Home.
    // The length check leaves a bare pair of quotes unchanged rather than turning it into an empty
    // string.
    if (ssid != null && ssid.length() > 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
      ssid = ssid.substring(1, ssid.length() - 1);
    }
    return ssid;
  }

  private String getBSSID() {
    WifiInfo info = wifiManager.getConnectionInfo();
    if (info != null) {
      return info.getBSSID();
    } else {
      return null;
    }
  }

  private int getIpAddress() {
    WifiInfo info = wifiManager.getConnectionInfo();
    if (info != null) {
      return info.getIpAddress();
    } else {
      // With no connection info this returns 0, which callers format as 0.0.0.0.
      return 0;
    }
  }

  /**
   * wifi广播
   *
   */
  private class WifiReceiver extends BroadcastReceiver {
    protected static final String TAG = "MainActivity";
    private final ReactApplicationContext reactContext;
    private Promise callbackContext;

    /**
     * Remembers the last network state seen, so repeated broadcasts with the same state return
     * early and route requests fire only on real changes.
     */
    private NetworkInfo.State oldState;// 记载旧网络状态
    private boolean isDisConnected = false;// 是否是断开状态
    private boolean isConnecting = false;// 是否是正在连接状态

    public WifiReceiver(ReactApplicationContext reactContext) {
      this.reactContext = reactContext;
    }

    public void setCordovaCallback(Promise callback) {
      callbackContext = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // A disconnect passes true to the route handler and a connect passes false; connecting and
      // other states are only logged.
      if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {// 判断该行为是不是网络状态发生变化的行为
        Log.d(TAG, "网络已经改变 -- " + Thread.currentThread().getName());
        // 获取当前网络的信息
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

        // 过滤相同的状态
        if (oldState != null && oldState == networkInfo.getState()) {
          return;
        }
        oldState = networkInfo.getState();
        if (networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {// 判断该状态..
          Log.d(TAG, "wifi已经断开");
          handleRequestRouteWifi(true);
        } else if (networkInfo.getState().equals(NetworkInfo.State.CONNECTING)) {
          Log.d(TAG, "正在连接...");
        } else if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
          Log.d(TAG, "连接到网络：" + getSSID());
          handleRequestRouteWifi(false);
        }

      } else if(action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)){
        // Only authentication failures are logged; other supplicant errors and states are ignored.
        int supl_err=intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR,0);
            switch(supl_err){
                case WifiManager.ERROR_AUTHENTICATING:
                    Log.d(TAG,"密码认证错误Code为："+supl_err);
                    break;
            }
      }else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {// 判断状态改变
        // Adapter on/off changes are only logged and never touch the promise.
        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
        Log.e("H3c", "wifiState" + wifiState);
        switch (wifiState) {
          case WifiManager.WIFI_STATE_DISABLED:
            break;
          case WifiManager.WIFI_STATE_DISABLING:
            break;
          case WifiManager.WIFI_STATE_ENABLING:
            Log.d(TAG, "wifi正在启用");
            break;
          case WifiManager.WIFI_STATE_ENABLED:
            Log.d(TAG, "Wi-Fi已启用。");
            break;
          case WifiManager.WIFI_STATE_UNKNOWN:
            break;

          default:
            break;
        }

      } else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) && startScanWifiMark) {
        startScanWifiMark = false;
        List<ScanResult> list = wifiManager.getScanResults();
        WritableArray wifiArray = Arguments.createArray();
        for (int i = 0; i < list.size(); i++) {
          ScanResult scanResult = list.get(i);
          WritableMap obj = Arguments.createMap();
          try {
            String ssid = scanResult.SSID;
            if (ssid != null && ssid.length() > 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
              ssid = ssid.substring(1, ssid.length() - 1);
            }
            obj.putString("SSID", ssid);
            obj.putString("BSSID", scanResult.BSSID);
            int frequency = scanResult.frequency;
            obj.putInt("frequency", (frequency > 2400 && frequency < 2500) ? 1 : ((frequency > 4900 && frequency < 5900) ? 2 : 0));
            String signal = "0";
            // Signal buckets use the absolute level in dBm: above 70 gives 0, 61–70 gives 1, 51–60
            // gives 2, 41–50 gives 3, and 40 or less gives 4. For example, -65 gives 1 and -45
            // gives 3; the branch above 100 also gives 0.
            if (Math.abs(scanResult.level) > 100) {
              signal = "0";
            } else if (Math.abs(scanResult.level) > 70) {
              signal = "0";
            } else if (Math.abs(scanResult.level) > 60) {
              signal = "1";
            } else if (Math.abs(scanResult.level) > 50) {
              signal = "2";
            } else if (Math.abs(scanResult.level) > 40) {
              signal = "3";
            } else {
              signal = "4";
            }
            obj.putString("signal", signal);
            // Only the exact capability strings [ESS] and [ESS][WPS] are reported as open; every
            // other capability string is labeled WPA2-PSK.
            if (scanResult.capabilities.equals("[ESS][WPS]") || scanResult.capabilities.equals("[ESS]")) {
              obj.putString("encryption", "NONE");
            } else {
              obj.putString("encryption", "WPA2-PSK");
            }
            Log.d(TAG, "getWifiInfo: obj= " + obj.toString());
          } catch (Exception e) {
            e.printStackTrace();
            callbackContext.reject("搜索不到当前wifi");
          }

          wifiArray.pushMap(obj);
        }

        // 接收完成后立即反注册广播
        reactContext.runOnNativeModulesQueueThread(
                new Runnable() {
                  @Override
                  public void run() {
                    unregisterReceiver();
                  }
                });

        callbackContext.resolve(wifiArray);
      }
    }
  }

  @Override
  public String getName() {
    // The name JavaScript uses to look up this module.
    return "SLWifiPlugin";
  }


}

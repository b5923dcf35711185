/*
 * Connects the app to one named access point with a WifiNetworkSpecifier request that does not
 * need internet access, and binds the process to it once it is available. connectSSID builds the
 * request, drops any earlier callback through disconnect, and registers a new one. onAvailable
 * binds the process and, one second later on the main thread, checks that the reported SSID
 * matches and has an IP before reporting a result to the listener. onUnavailable reports
 * USER_CANCELLED, and onLost unbinds and unregisters. Each instance keeps at most one active
 * callback in networkCallback.
 */
package com.galnetia.haloeagle.WifiModules;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.util.Log;

import java.util.Objects;

public class P2PWifiUtils {
    private final ConnectivityManager connectivityManager;
    private final WifiManager wifiManager;

    /**
     * Bound to the main looper, so the delayed connection check runs on the main thread.
     */
    private final Handler handler;
    private Context context;
    /**
     * The callback of the current request, or null when none is registered.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    private P2PWifiUtils(Context context){
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
        this.wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }


    /**
     * Each call makes a new instance, so a request can only be released through the instance that
     * made it.
     */
    public static P2PWifiUtils withContext(Context context){
        return new P2PWifiUtils(context);
    }

    public interface ConnectionListener{
        void onCallback(ConnectionErrorCode code);
    }

    /**
     * WifiNetworkSpecifier exists only from API 29, so this needs Android 10 or later. The
     * listener gets Success or ANDROID_10_IMMEDIATELY_DROPPED_CONNECTION after onAvailable, and
     * USER_CANCELLED after onUnavailable; count only appears in the log.
     */
    public void connectSSID(final String ssid, String bssid, String password, final int security, final P2PWifiUtils.ConnectionListener listener, final int count) {

        WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder().setSsid(ssid);

        // Only security == 2 sets a WPA2 passphrase, taken from password. Any other value
        // requests the network without a passphrase.
        if (security == 2) {
            builder.setWpa2Passphrase(password);
        }

        WifiNetworkSpecifier wifiNetworkSpecifier = builder.build();

        // The internet capability is removed so that an access point without internet access still
        // matches, and the specifier limits the match to the given SSID.
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(wifiNetworkSpecifier)
                .build();

        // Releases the request of an earlier call before its callback is replaced.
        disconnect();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                Log.d("AndroidQWIFI", "AndroidQ+ connected to wifi ");
                if (connectivityManager != null) {
                    // Binding sends the process's sockets over this network even though it offers
                    // no internet.
                    connectivityManager.bindProcessToNetwork(network);
                } else {
                    Log.d("AndroidQWIFI", "ConnectivityManager is null. Did you call addNetworkCallback method first?");
                }


                //Check the connection after a short delay
                int delayMillis = 1000;
                // The 1000 ms wait gives WifiManager time to report the new SSID and IP before
                // isAlreadyConnected reads them.
                handler.postDelayed(new Runnable() {
                    public void run() {


                        // The router and local addresses are only logged and do not affect the
                        // result.
                        String routerIp = getRouterIpAddress();

                        Log.d("AndroidQWIFI", "routIP: " + routerIp);

                        String ipAddress = getIpAddress();
                        Log.d("AndroidQWIFI", "ipAddress1: " + ipAddress);

                        if(isAlreadyConnected(wifiManager, ssid) ) {
                            Log.d("AndroidQWIFI", "count: " + count);
                            listener.onCallback(ConnectionErrorCode.Success);
                        } else {
                            Log.e("AndroidQWIFI","ANDROID_10_IMMEDIATELY_DROPPED_CONNECTION");
                            listener.onCallback(ConnectionErrorCode.ANDROID_10_IMMEDIATELY_DROPPED_CONNECTION);
                        }
                    }
                }, delayMillis);

            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                Log.d("AndroidQWIFI","AndroidQ+ could not connect to wifi");

                // Every onUnavailable maps to USER_CANCELLED, whatever the cause.
                listener.onCallback(ConnectionErrorCode.USER_CANCELLED);
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                Log.d("AndroidQWIFI","onLost");

                if (connectivityManager != null) {
                    connectivityManager.bindProcessToNetwork(null);
                } else {
                    Log.d("AndroidQWIFI", "ConnectivityManager is null. Did you call addNetworkCallback method first?");
                }
                // Unregisters this request and clears networkCallback, so a later connectSSID
                // starts without an old callback.
                disconnect();
            }
        };


        connectivityManager.requestNetwork(networkRequest, networkCallback);
    }


    public void disconnect() {
        // Does nothing when no callback is registered; clearing the field makes a repeated call do
        // nothing.
        if (this.networkCallback != null && this.connectivityManager != null) {
            Log.d("AndroidQWIFI","Disconnecting on Android 10+");
            this.connectivityManager.unregisterNetworkCallback(this.networkCallback);
            this.networkCallback = null;
        }
    }


    public boolean isAlreadyConnected(WifiManager wifiManager, String ssid) {
        String currentSsid = wifiManager.getConnectionInfo().getSSID();

        if(currentSsid != null && currentSsid.length()>2 && currentSsid.startsWith("\"") && currentSsid.endsWith("\"")){
            currentSsid = currentSsid.substring(1,currentSsid.length()-1);

        }

        if (ssid != null && wifiManager != null && wifiManager.getConnectionInfo() != null && wifiManager.getConnectionInfo().getSSID() != null && wifiManager.getConnectionInfo().getIpAddress() != 0 && Objects.equals(ssid, currentSsid)) {
            Log.d("AndroidQWIFI","Already connected to: " + wifiManager.getConnectionInfo().getSSID() + "  BSSID: " + wifiManager.getConnectionInfo().getBSSID());
            return true;
        } else {
            Log.e("AndroidQWIFI","isAlreadyConnected false");
            return false;
        }
    }

    public String getIpAddress() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            int ip = wifiInfo.getIpAddress();
            try {
                return Formatter.formatIpAddress(ip);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getRouterIpAddress() {
        // Takes the gateway from the DHCP lease and formats it the same way as getIpAddress.
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo != null) {
            int ip = dhcpInfo.gateway;
            try {
                return Formatter.formatIpAddress(ip);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static boolean isAndroidQ(){
        // True only on API 29 exactly, not on later versions.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.Q;
    }



    /**
     * Of these codes, this class only produces Success, ANDROID_10_IMMEDIATELY_DROPPED_CONNECTION
     * and USER_CANCELLED.
     */
    public enum ConnectionErrorCode {
        Success,
        COULD_NOT_ENABLE_WIFI,
        COULD_NOT_SCAN,
        DID_NOT_FIND_NETWORK_BY_SCANNING,
        AUTHENTICATION_ERROR_OCCURRED,
        TIMEOUT_OCCURRED,
        ANDROID_10_IMMEDIATELY_DROPPED_CONNECTION,
        USER_CANCELLED,
        COULD_NOT_CONNECT,
    }



}

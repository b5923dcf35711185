package com.galnetia.haloeagle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.galnetia.haloeagle.WifiModules.SLWifiPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    /**
     * These are the Robolectric application and its shadowed system services, fetched again in
     * setUp for each test.
     */
    private Application app;
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;

    @Before
    public void setUp() throws Exception {
        AppHarness.reset();
        app = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectTo("Home", "192.168.1.23");
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.gateway = (1 << 24) | (1 << 16) | (168 << 8) | 192;
        shadowOf(wifiManager).setDhcpInfo(dhcpInfo);
    }

    /**
     * Replaces the connection info with a completed 5180 MHz connection to ssid at ip, with a
     * fixed BSSID. The plugin reads SSID, BSSID, frequency and device IP from this info.
     */
    private void connectTo(String ssid, String ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf(info).setFrequency(5180);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    /**
     * Broadcasts a Wi-Fi NETWORK_STATE_CHANGED intent carrying a NetworkInfo in the given state.
     * Idling the main looper makes the plugin's receiver handle it before the caller continues.
     */
    private void sendNetworkState(NetworkInfo.State state) {
        // The detailed state is looked up by the same name. This works for CONNECTING, CONNECTED
        // and DISCONNECTED, but State.UNKNOWN would throw because DetailedState has no such
        // constant.
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo));
        shadowOf(app.getMainLooper()).idle();
    }

    @Test
    public void wifiInfoDeviceIpVpnAndLocation() {
        SLWifiPlugin plugin = AppHarness.module("SLWifiPlugin");
        AppHarness.Result info = new AppHarness.Result();
        // frequency 2 is what the plugin reports for the 5180 MHz channel that connectTo set.
        plugin.getWifiInfo(info);
        assertEquals("{\"frequency\":2,\"ssid\":\"Home\",\"bssid\":\"aa:bb:cc:dd:ee:ff\",\"deviceIp\":\"192.168.1.23\",\"routerIp\":\"192.168.1.1\"}",
                info.value.toString());
        AppHarness.Result ip = new AppHarness.Result();
        plugin.getDeviceIP(ip);
        assertEquals("192.168.1.23", ip.value);

        AppHarness.Result vpn = new AppHarness.Result();
        plugin.isVPNOn(vpn);
        // The answer is 0 while the active network carries no VPN transport. Adding TRANSPORT_VPN
        // to that network's capabilities turns it into 1.
        assertEquals(0, vpn.value);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
        vpn = new AppHarness.Result();
        plugin.isVPNOn(vpn);
        assertEquals(1, vpn.value);

        // Enabling the network provider makes both fields of the location answer true.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        AppHarness.Result location = new AppHarness.Result();
        plugin.isLocationEnabled(location);
        assertEquals("{\"gps\":true,\"network\":true}", location.value.toString());
    }

    @Test
    public void scanNeedsWifiLocationAndPermissionThenListsSignalBarsBandAndEncryption() {
        SLWifiPlugin plugin = AppHarness.module("SLWifiPlugin");
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The plugin checks, in order, that Wi-Fi is on, that the GPS provider is on and that fine
        // location is granted, and the first failing check supplies the rejection message. Each
        // step below therefore satisfies one condition and expects the next message.
        wifiManager.setWifiEnabled(false);
        AppHarness.Result scan = new AppHarness.Result();
        plugin.scanWifiInfoList(scan);
        assertEquals("wifi未开启，请打开wifi", scan.message);

        wifiManager.setWifiEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        scan = new AppHarness.Result();
        plugin.scanWifiInfoList(scan);
        assertEquals("未开启GPS定位", scan.message);

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        scan = new AppHarness.Result();
        plugin.scanWifiInfoList(scan);
        assertEquals("未开启定位权限", scan.message);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // These six results pin the mapping rules. Levels -35 to -75 in 10 dB steps give signals 4
        // down to 0, and -101 also gives 0. 2412 and 2484 MHz map to 1, 5180 and 4901 to 2, 2400
        // and 5900 to 0. [ESS] alone or with [WPS] counts as NONE, while a WPA2-PSK-CCMP flag
        // yields WPA2-PSK. Quotes around an SSID are stripped.
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                scanResult("\"Quoted\"", "[ESS]", -35, 2412),
                scanResult("B", "[ESS][WPS]", -45, 5180),
                scanResult("C", "[WPA2-PSK-CCMP][ESS]", -55, 5900),
                scanResult("D", "[WPA2-PSK-CCMP][ESS]", -65, 2400),
                scanResult("E", "[WPA2-PSK-CCMP][ESS]", -75, 2484),
                scanResult("F", "[WPA2-PSK-CCMP][ESS]", -101, 4901)));
        scan = new AppHarness.Result();
        plugin.scanWifiInfoList(scan);
        // The scan answers only after the results broadcast arrives, so no value is set yet.
        assertNull(scan.value);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Idling the main looper delivers the broadcast to the plugin's receiver, which then
        // resolves with the entries in scan order.
        shadowOf(app.getMainLooper()).idle();
        assertEquals("[{\"SSID\":\"Quoted\",\"BSSID\":\"00:00:00:00:00:00\",\"frequency\":1,\"signal\":\"4\",\"encryption\":\"NONE\"},"
                + "{\"SSID\":\"B\",\"BSSID\":\"00:00:00:00:00:00\",\"frequency\":2,\"signal\":\"3\",\"encryption\":\"NONE\"},"
                + "{\"SSID\":\"C\",\"BSSID\":\"00:00:00:00:00:00\",\"frequency\":0,\"signal\":\"2\",\"encryption\":\"WPA2-PSK\"},"
                + "{\"SSID\":\"D\",\"BSSID\":\"00:00:00:00:00:00\",\"frequency\":0,\"signal\":\"1\",\"encryption\":\"WPA2-PSK\"},"
                + "{\"SSID\":\"E\",\"BSSID\":\"00:00:00:00:00:00\",\"frequency\":1,\"signal\":\"0\",\"encryption\":\"WPA2-PSK\"},"
                + "{\"SSID\":\"F\",\"BSSID\":\"00:00:00:00:00:00\",\"frequency\":2,\"signal\":\"0\",\"encryption\":\"WPA2-PSK\"}]",
                scan.value.toString());
    }

    /**
     * Every result gets the same BSSID, which is why each entry in the expected JSON repeats it.
     */
    private static ScanResult scanResult(String ssid, String capabilities, int level, int frequency) {
        return ShadowScanResult.newInstance(ssid, "00:00:00:00:00:00", capabilities, level, frequency);
    }

    @Test
    public void connectWifiOnAndroid10AndLaterAsksForTheNetworkAndChecksItAfterASecond() throws Exception {
        SLWifiPlugin plugin = AppHarness.module("SLWifiPlugin");
        wifiManager.setWifiEnabled(false);
        AppHarness.Result off = new AppHarness.Result();
        // With Wi-Fi off, connectWifi rejects with the same message as the scan.
        plugin.connectWifi("Device", "", "secret", 2, off);
        assertEquals("wifi未开启，请打开wifi", off.message);

        wifiManager.setWifiEnabled(true);
        // Each case pairs the SSID the device ends up on, or null for an unavailable network, with
        // the expected message. Landing on Device succeeds, landing on another SSID fails, and an
        // unavailable network cancels.
        String[][] cases = {{"Device", "wifi 连接成功"}, {"Elsewhere", "wifi 连接失败"}, {null, "取消连接"}};
        for (String[] c : cases) {
            AppHarness.Result result = new AppHarness.Result();
            plugin.connectWifi("Device", "", "secret", 2, result);
            // Each round unregisters its callback at the end, so next() picks the one this request
            // just registered.
            ConnectivityManager.NetworkCallback callback = shadowOf(connectivityManager).getNetworkCallbacks().iterator().next();
            if (c[0] == null) {
                callback.onUnavailable();
            } else {
                // The connection info is changed before onAvailable so the check made about a
                // second later sees this SSID. The 1000 ms settle lets that delayed check run.
                connectTo(c[0], "192.168.4.2");
                callback.onAvailable(ShadowNetwork.newInstance(7));
                AppHarness.settle(1000);
            }
            // Success and failure may settle the promise in different ways, so the check reads
            // value when it is set and message otherwise.
            assertEquals(c[1], result.value != null ? result.value : result.message);
            connectivityManager.unregisterNetworkCallback(callback);
        }
        // a second request releases the network that the first one asked for
        plugin.connectWifi("Device", "", "secret", 2, new AppHarness.Result());
        plugin.connectWifi("Device", "", "secret", 2, new AppHarness.Result());
        assertEquals(1, shadowOf(connectivityManager).getNetworkCallbacks().size());
    }

    @Test
    public void connectWifiBeforeAndroid10AddsTheNetworkAndWaitsForIt() throws Exception {
        SLWifiPlugin plugin = AppHarness.module("SLWifiPlugin");
        wifiManager.setWifiEnabled(true);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to 28 (P) so the plugin takes its pre-Android-10 path. The finally block
        // restores it for the tests that follow.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            AppHarness.Result failed = new AppHarness.Result();
            plugin.connectWifi("Device", "", "secret", 2, failed);
            // The connection info still shows Home, so after the 3000 ms wait the call reports the
            // failure message.
            AppHarness.settle(3000);
            assertEquals("wifi 连接失败", failed.message);
            // The password is stored on the added configuration wrapped in double quotes, the form
            // WifiConfiguration expects for a WPA passphrase.
            assertEquals("\"secret\"", wifiManager.getConfiguredNetworks().get(0).preSharedKey);

            AppHarness.Result connected = new AppHarness.Result();
            plugin.connectWifi("Device", "", "", 0, connected);
            AppHarness.settle(1000);
            // The device moves to Device only after the call has already waited a second, which
            // shows the plugin keeps checking the connection after the call instead of checking
            // once.
            connectTo("Device", "192.168.4.2");
            AppHarness.settle(1000);
            assertEquals("wifi 连接成功", connected.value);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void trafficIsRoutedThroughAGalnetiaWifiUntilItDisconnects() throws Exception {
        // A network with the Galnetia name is already current when the module is created, so
        // creating the module is enough to register one network request.
        connectTo("GALNETIA_WI-FI_12AB", "192.168.4.2");
        AppHarness.module("SLWifiPlugin");
        assertEquals(1, shadowOf(connectivityManager).getNetworkCallbacks().size());
        Network network = ShadowNetwork.newInstance(9);
        // onAvailable makes the plugin bind the whole process to that network, so
        // getBoundNetworkForProcess returns it.
        shadowOf(connectivityManager).getNetworkCallbacks().iterator().next().onAvailable(network);
        assertEquals(network, connectivityManager.getBoundNetworkForProcess());

        // A disconnect both unregisters the request and clears the process binding.
        sendNetworkState(NetworkInfo.State.DISCONNECTED);
        assertTrue(shadowOf(connectivityManager).getNetworkCallbacks().isEmpty());
        assertNull(connectivityManager.getBoundNetworkForProcess());

        connectTo("Home", "192.168.1.23");
        // Home does not match the name, so connecting to it registers nothing.
        sendNetworkState(NetworkInfo.State.CONNECTED);
        assertTrue(shadowOf(connectivityManager).getNetworkCallbacks().isEmpty());
        // The lowercase name still registers a request, so the name match ignores case.
        connectTo("galnetia_wi-fi_12AB", "192.168.4.2");
        sendNetworkState(NetworkInfo.State.CONNECTING);
        sendNetworkState(NetworkInfo.State.CONNECTED);
        // CONNECTING followed by CONNECTED leaves exactly one request, not two.
        assertEquals(1, shadowOf(connectivityManager).getNetworkCallbacks().size());
    }
}

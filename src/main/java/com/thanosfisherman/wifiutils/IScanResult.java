/*
 * Holds a Wi‑Fi scan entry's SSID, BSSID and capabilities strings as public fields, built either
 * from a platform ScanResult or from the three raw strings.
 */
package com.thanosfisherman.wifiutils;

import android.net.wifi.ScanResult;

public class IScanResult {

    public String SSID;

    public String BSSID;

    public String capabilities;

    public ScanResult scanResultRef;

    public static IScanResult with(ScanResult result) {
        // A null scan result gives null, not an empty holder.
        if(result == null){
            return null;
        }
        IScanResult iScanResult = new IScanResult();
        iScanResult.BSSID = result.BSSID;
        iScanResult.SSID = result.SSID;
        iScanResult.capabilities = result.capabilities;
        iScanResult.scanResultRef = result;
        return iScanResult;
    }

    /**
     * scanResultRef stays null on this path, so only the other factory fills it.
     */
    public static IScanResult with(String SSID, String BSSID, String capabilities) {
        IScanResult iScanResult = new IScanResult();
        iScanResult.BSSID = BSSID;
        iScanResult.SSID = SSID;
        iScanResult.capabilities = capabilities;
        return iScanResult;
    }
}

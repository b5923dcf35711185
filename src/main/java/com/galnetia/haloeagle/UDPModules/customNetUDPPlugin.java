/*
 * Exposes the shared SLUdpManager client to JavaScript. sendData turns a numeric array into bytes
 * and sends it, receive hands back one datagram and its sender as a map with base64 data, and
 * close closes the client. Because the manager is a singleton, closing here affects every other
 * user of it.
 */
package com.galnetia.haloeagle.UDPModules;

import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.galnetia.haloeagle.UDPModules.client.IUdp;

import java.util.ArrayList;
import java.util.List;

public class customNetUDPPlugin extends ReactContextBaseJavaModule {
    private static final String TAG = "customNetUDPPlugin";

    public customNetUDPPlugin(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "customNetUDPPlugin";
    }

    /**
     * The same instance serves every module object and is obtained when the module is constructed.
     */
    private SLUdpManager mUdpManager = SLUdpManager.getInstance();

    /**
     * The port arrives as a string and is parsed, so a non-numeric value throws
     * NumberFormatException before anything is sent.
     */
    @ReactMethod
    public void sendData (ReadableArray arr, String ip, String port, String udpType, Promise promise) {

        byte[] data = new byte[arr.size()];
        for (int i = 0; i < data.length; i++) {
            // byteValue keeps only the low 8 bits: 255 becomes -1 and 256 becomes 0.
            data[i] = Integer.valueOf(arr.getInt(i)).byteValue();
        }
        int portInt = Integer.parseInt(port);
        boolean result = mUdpManager.send(ip, portInt, data);
        if (result) {
            promise.resolve("success");
        } else {
            Log.e(TAG, "doSend: send fail");
            promise.reject(TAG, "sendData error");
        }
    }

    /**
     * Resolves {sourceIp, sourcePort, data}, with data encoded as base64 without line breaks; a
     * null message from the manager rejects instead.
     */
    @ReactMethod
    public void receive (Promise promise) {
        IUdp.IUdpMsg udpMsg = mUdpManager.receive();
        if (udpMsg != null) {
            byte[] data = udpMsg.getReceiveData();
            String ip = udpMsg.getIp();
            int port = udpMsg.getPort();
            Log.d(TAG, "doReceive: " + customNetUDPPlugin.bytesToInt(data).toString());

            WritableMap map = Arguments.createMap();
            map.putString("sourceIp", ip);
            map.putInt("sourcePort", port);
            map.putString("data", Base64.encodeToString(data, Base64.NO_WRAP));
            promise.resolve(map);
        } else {
            Log.e(TAG, "doReceive: receive null");
            promise.reject(TAG, "receiveData error");
        }
    }

    @ReactMethod
    public void close (Promise promise) {
        boolean result = mUdpManager.close();
        if (result) {
            promise.resolve("success");
        } else {
            Log.e(TAG, "doClose: close fail");
            promise.reject(TAG, "close error");
        }
    }

    /**
     * Turns each signed byte into its unsigned decimal value as a string through a two-digit hex
     * round trip: -1 becomes "ff" and then "255", and 5 becomes "05" and then "5".
     */
    public static List<String> bytesToInt(byte[] src) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < src.length; i++) {
            String hex = Integer.toHexString(src[i] & 0xff);
            if (hex.length()==1){
                hex = '0' + hex;
            }
            list.add(Integer.parseInt(hex,16)+"");
        }
        return list;
    }
}

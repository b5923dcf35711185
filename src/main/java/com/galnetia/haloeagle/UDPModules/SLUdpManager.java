/*
 * Keeps one process-wide UDP client for sending and receiving, plus a map of UDP servers keyed by
 * local port. getInstance lazily creates the single instance, whose constructor builds the client
 * with the default config; send initializes that client on first use. The server methods create,
 * start, query and stop servers by port, while send, receive and close share the instance's lock.
 */
package com.galnetia.haloeagle.UDPModules;

import com.galnetia.haloeagle.UDPModules.client.IUdp;
import com.galnetia.haloeagle.UDPModules.client.UdpClient;
import com.galnetia.haloeagle.UDPModules.client.UdpMsg;

import java.util.HashMap;
import java.util.Map;

public final class SLUdpManager {
    /**
     * Keys are the port number as a string: port 8000 is stored under "8000". An entry is removed
     * when that server is stopped.
     */
    private Map<String, IUdp> mUdpServerMap = new HashMap<>();

    private static volatile SLUdpManager sInstance;
    private IUdp mUdpClient;

    private SLUdpManager() {
        init();
    }

    /**
     * Double-checked locking; the volatile field makes the constructed instance visible to other
     * threads once it is assigned.
     */
    public static SLUdpManager getInstance() {
        if (sInstance == null) {
            synchronized (SLUdpManager.class) {
                if (sInstance == null) {
                    sInstance = new SLUdpManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns the existing server for the port if there is one, so a listener passed later is not
     * applied to it. With create false, an unknown port yields null.
     */
    private IUdp get_udp_server(int localPort, boolean create, IUdp.IUdpServerListener listener) {
        String key = "" + localPort;
        if (mUdpServerMap.containsKey(key)) {
            return mUdpServerMap.get(key);
        }
        if (create) {
            IUdp udp = new UdpClient.Builder()
                    .setConfig(new SimpleUdpConfig(localPort, -1))
                    .build();
            if (listener != null) udp.setUdpServerListener(listener);
            mUdpServerMap.put(key, udp);
            return udp;
        }
        return null;
    }
    /**
     * An already initialized or running server is not re-initialized or restarted, so repeated
     * calls are harmless.
     */
    public void start_udp_server(int localPort, IUdp.IUdpServerListener listener) {
        IUdp udp = get_udp_server(localPort, true, listener);
        if (!udp.isInited()) {
            udp.setUdpConfig(new SimpleUdpConfig(localPort, -1));
            udp.init();
        }
        if (!udp.isUdpServerRunning()) udp.startUdpServer();
    }
    /**
     * Unknown ports are ignored.
     */
    public void stop_udp_server(int localPort) {
        IUdp udp = get_udp_server(localPort, false, null);
        if (udp == null) return;

        if (udp.isUdpServerRunning()) udp.stopUdpServer();
        mUdpServerMap.remove("" + localPort);
    }
    public boolean is_udp_server_running(int localPort) {
        IUdp udp = get_udp_server(localPort, false, null);
        if (udp == null) return false;
        return udp.isUdpServerRunning();
    }

    private void init() {
        mUdpClient = new UdpClient.Builder()
                .setConfig(new SimpleUdpConfig())
                .build();
    }

    /**
     * If the client is not yet initialized, its config is replaced with one whose local port
     * equals the target port, so the first send to port 5000 binds locally to 5000 as well.
     */
    public synchronized boolean send(String host, int port, byte[] packet) {
        if (!mUdpClient.isInited()) {
            mUdpClient.setUdpConfig(new SimpleUdpConfig(port));
            mUdpClient.init();
        }
        IUdp.IUdpMsg msg = new UdpMsg.Builder()
                .setMsgType(IUdp.IUdpMsg.MsgType.SEND)
                .setTargetInfo(host, port)
                .setSendData(packet)
                .build();
        return mUdpClient.send(msg);
    }

    public synchronized IUdp.IUdpMsg receive() {
        return mUdpClient.receive();
    }

    public synchronized boolean close() {
        return mUdpClient.close();
    }


    /**
     * Defaults are local port 9860, receive timeout 2000 and a 10240-byte receive buffer; the
     * server configs pass -1 as the timeout.
     */
    private class SimpleUdpConfig implements IUdp.IUdpConfig {
        private int localPort = 9860;
        private int receiveTimeout = 2000;
        private int receiveBufferSize = 1024*10;

        public SimpleUdpConfig() {}

        public SimpleUdpConfig(int localPort) {
            this.localPort = localPort;
        }

        public SimpleUdpConfig(int localPort, int receiveTimeout) {
            this.localPort = localPort;
            this.receiveTimeout = receiveTimeout;
        }

        @Override
        public int getLocalPort() {
            return localPort;
        }

        @Override
        public int getReceiveTimeout() {
            return this.receiveTimeout;
        }

        @Override
        public int getReceiveBufferSize() {
            return this.receiveBufferSize;
        }
    }

}

/*
 * Declares the contract for a UDP endpoint: socket lifecycle, single sends and receives, an
 * optional background receive loop reported through a listener, and the configuration an
 * implementation uses.
 */
package com.galnetia.haloeagle.UDPModules.client;

/**
 * ────────────────────────
 * Name: IUdp
 * ────────────────────────
 */
public interface IUdp {
    boolean init();

    boolean close();

    boolean send(IUdpMsg msg);

    void startUdpServer();

    void stopUdpServer();

    boolean isUdpServerRunning();

    IUdpMsg receive();

    boolean isInited();

    void setUdpServerListener(IUdpServerListener listener);

    void setUdpConfig(IUdpConfig config);

    IUdpConfig getUdpConfig();

    interface IUdpMsg {

        enum MsgType {
            SEND, RECEIVE,
        }

        byte[] getSendData();

        byte[] getReceiveData();

        String getIp();

        int getPort();

        void setTimestamp(long timestamp);

        MsgType getMsgType();
    }

    /**
     * Callbacks for the background receive loop; each is given the endpoint that raised it, so one
     * listener can serve several endpoints.
     */
    interface IUdpServerListener {
        void onUdpServerStart(IUdp impl);

        void onUdpServerStop(IUdp impl);

        void onUdpServerReceive(IUdp impl, IUdpMsg receiveData);

        void onError(IUdp impl, Exception e);
    }

    interface IUdpConfig {
        int getLocalPort();

        int getReceiveTimeout();

        int getReceiveBufferSize();
    }
}

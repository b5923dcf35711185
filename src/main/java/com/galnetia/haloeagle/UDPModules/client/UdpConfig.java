/*
 * Immutable set of socket settings read by UdpClient, made through a Builder whose defaults fill
 * any value not set.
 */
package com.galnetia.haloeagle.UDPModules.client;

/**
 * ────────────────────────
 * Name: UdpConfig
 * ────────────────────────
 */
public final class UdpConfig implements IUdp.IUdpConfig {
    private int localPort;
    private int receiveTimeout;
    private int receiveBufferSize;

    private UdpConfig() {
    }

    private UdpConfig(Builder builder) {
        localPort = builder.localPort;
        receiveTimeout = builder.receiveTimeout;
        receiveBufferSize = builder.receiveBufferSize;
    }

    @Override
    public int getLocalPort() {
        return localPort;
    }

    @Override
    public int getReceiveTimeout() {
        return receiveTimeout;
    }

    @Override
    public int getReceiveBufferSize() {
        return receiveBufferSize;
    }

    public static class Builder {
        /**
         * -1 lets the system pick a free port, 2000 ms is the receive timeout (0 or less means
         * none), and 10240 bytes is the largest datagram kept whole.
         */
        public int localPort = -1;
        public int receiveTimeout = 2000;
        public int receiveBufferSize = 1024 * 10;


        public Builder setLocalPort(int val) {
            localPort = val;
            return this;
        }

        public Builder setReceiveTimeout(int val) {
            receiveTimeout = val;
            return this;
        }

        public Builder setReceiveBufferSize(int val) {
            receiveBufferSize = val;
            return this;
        }

        public UdpConfig build() {
            // The int values are copied, so changing the builder later does not alter a built
            // config.
            return new UdpConfig(this);
        }
    }
}

/*
 * Holds one datagram plus its peer address, either outgoing or received data as the type says. The
 * Builder checks that the fields needed for that type are present before creating the object. The
 * object offers getters only, apart from the timestamp the client sets when sending or receiving.
 */
package com.galnetia.haloeagle.UDPModules.client;

/**
 * ────────────────────────
 * Name: UdpMsg
 * Desc: UDP 数据封装体
 * ────────────────────────
 */
public final class UdpMsg implements IUdp.IUdpMsg {
    /**
     * SEND messages carry sendData and RECEIVE messages carry receiveData; the other array may be
     * null.
     */
    private MsgType mMsgType;
    /**
     * 发送数据
     */
    private byte[] mSendData;
    /**
     * 接收数据
     */
    private byte[] mReceiveData;
    /**
     * 目标 IP
     */
    private String mIp;
    /**
     * 目标端口
     */
    private int mPort;

    private long timestamp;

    private UdpMsg() {
    }

    private UdpMsg(Builder builder) {
        mMsgType = builder.msgType;
        mReceiveData = builder.receiveData;
        mSendData = builder.sendData;
        mIp = builder.ip;
        mPort = builder.port;
    }

    @Override
    public byte[] getSendData() {
        return mSendData;
    }

    @Override
    public byte[] getReceiveData() {
        return mReceiveData;
    }

    @Override
    public String getIp() {
        return mIp;
    }

    @Override
    public int getPort() {
        return mPort;
    }

    @Override
    public void setTimestamp(long val) {
        this.timestamp = val;
    }

    @Override
    public MsgType getMsgType() {
        return mMsgType;
    }


    public static final class Builder {
        public MsgType msgType;
        public byte[] receiveData;
        public byte[] sendData;
        public String ip;
        public int port;

        public Builder setMsgType(MsgType msgType) {
            this.msgType = msgType;
            return this;
        }

        public Builder setReceiveData(byte[] receiveData) {
            this.receiveData = receiveData;
            return this;
        }

        public Builder setSendData(byte[] sendData) {
            this.sendData = sendData;
            return this;
        }


        public Builder setTargetInfo(String ip, int port) {
            this.ip = ip;
            this.port = port;
            return this;
        }

        public UdpMsg build() {
            // Checks run in this order, so a builder missing several fields reports the first:
            // type, ip, port, then the data array for the type.
            if (msgType == null) {
                throw new RuntimeException("UdpMsg.build: msgType is null");
            }
            if (ip == null) {
                throw new RuntimeException("UdpMsg.build: ip is null");
            }
            // Port 0, the unset default, is rejected, so every message must name a port through
            // setTargetInfo.
            if (port == 0) {
                throw new RuntimeException("UdpMsg.build: port is 0");
            }
            if (msgType == MsgType.RECEIVE && receiveData == null) {
                throw new RuntimeException("UdpMsg.build: receiveData is null");
            }
            if (msgType == MsgType.SEND && sendData == null) {
                throw new RuntimeException("UdpMsg.build: sendData is null");
            }
            // Arrays are kept by reference, so changes to them after build show through the
            // message.
            return new UdpMsg(this);
        }
    }
}

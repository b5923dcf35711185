/*
 * Implements the endpoint on a java.net DatagramSocket configured from an IUdpConfig given to the
 * Builder. After init, send addresses each datagram from the message's ip and port, and receive
 * blocks for one datagram and wraps it as a RECEIVE message. startUdpServer runs an inner thread
 * that calls receive in a loop and posts start, each message and stop to the listener through the
 * one main-thread Handler, so they arrive in that order. Stopping the loop closes the socket, so
 * init must be called again before the next start.
 */
package com.galnetia.haloeagle.UDPModules.client;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;

/**
 * ────────────────────────
 * Name: UdpClient
 * Desc: UDP 客户端实现
 * ────────────────────────
 */
public final class UdpClient extends BaseUdp {
    /**
     * Port and timeout are read at init and the buffer size on every receive, so setUdpConfig
     * changes later receives at once but port and timeout only at the next init.
     */
    private IUdpConfig mUdpConfig;
    private DatagramSocket mSocket;
    private UdpServerThread mUdpServer;
    private IUdpServerListener mUdpServerListener;

    private UdpClient() {
    }

    private UdpClient(Builder builder) {
        mUdpConfig = builder.udpConfig;
    }

    @Override
    protected boolean onInitSocket() {
        Log.e(TAG, "onInitSocket: >>>");
        try {
            int localPort = mUdpConfig.getLocalPort();
            // -1 asks the system for any free port; any other value binds that port and throws if
            // it cannot be bound.
            if (localPort == -1) mSocket = new DatagramSocket();
            else mSocket = new DatagramSocket(localPort);

            // A timeout of 0 or less is skipped, leaving receive to block until a datagram arrives
            // or the socket is closed; with the default 2000, a wait gives up after 2 s and
            // receive returns null.
            if (mUdpConfig.getReceiveTimeout() > 0)
                mSocket.setSoTimeout(mUdpConfig.getReceiveTimeout());

            mSocket.setBroadcast(true);
        } catch (SocketException e) {
            e.printStackTrace();
            // Closing here releases a socket created before a later step threw and sets the field
            // to null, so the result below is false.
            onCloseSocket();
        }
        return mSocket == null ? false : true;
    }

    /**
     * 表示同一时刻,仅允许有一个 UDP 服务器运行,并且在子线程循环等待数据接收
     */
    @Override
    public void startUdpServer() {
        Log.e(TAG, "startUdpServer: >>>");
        if (!isInited()) {
            Log.w(TAG, "startUdpServer: mSocket is closed");

            return;
        }
        // At most one loop runs at a time: a second call while the thread is alive only logs.
        if (isInited() && !isUdpServerRunning()) {
            mUdpServer = new UdpServerThread();
            mUdpServer.start();
        } else {
            Log.w(TAG, "startUdpServer: mUdpServer is running");
        }
    }

    @Override
    public void stopUdpServer() {
        Log.e(TAG, "stopUdpServer: >>>");
        if (!isInited()) {
            Log.w(TAG, "stopUdpServer: mSocket is closed");

            return;
        }
        if (isInited() && isUdpServerRunning()) {
            // stopServer closes the whole client, which unblocks the pending receive and leaves
            // isInited false.
            mUdpServer.stopServer();
            mUdpServer.interrupt();
            mUdpServer = null;
        } else {
            Log.w(TAG, "stopUdpServer: mUdpServer is stoped");
        }
    }

    @Override
    public boolean isUdpServerRunning() {
        return mUdpServer != null && mUdpServer.isAlive();
    }

    @Override
    protected boolean onSend(IUdpMsg msg) {
        Log.e(TAG, "onSend: >>>");
        byte[] sendData = msg.getSendData();

        DatagramPacket packet = null;
        try {
            // Building the address can throw, for example on a port outside 0 to 65535; then
            // nothing is sent and false is returned.
            packet = new DatagramPacket(msg.getSendData(), sendData.length,
                    new InetSocketAddress(msg.getIp(), msg.getPort()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (packet != null) {
            try {
                msg.setTimestamp(System.currentTimeMillis());
                mSocket.send(packet);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    protected IUdpMsg onReceive() {
        Log.e(TAG, "onReceive: >>>");
        // A fresh buffer per call, sized by the config; a longer datagram is cut to fit.
        byte[] buff = new byte[mUdpConfig.getReceiveBufferSize()];
        DatagramPacket packet = new DatagramPacket(buff, buff.length);
        IUdpMsg msg = null;
        // Read once: a close() on another thread may null the field after the inited check.
        DatagramSocket socket = mSocket;
        if (socket == null) return null;
        try {
            socket.receive(packet);
            // Keeps only the received bytes: a 300-byte datagram in the 10240-byte default buffer
            // yields a 300-byte array.
            byte[] data = Arrays.copyOf(buff, packet.getLength());

            msg = new UdpMsg.Builder()
                    .setMsgType(IUdpMsg.MsgType.RECEIVE)
                    .setReceiveData(data)
                    .setTargetInfo(packet.getAddress().getHostAddress(), packet.getPort())
                    .build();
            msg.setTimestamp(System.currentTimeMillis());
        } catch (IOException e) {
            // Timeouts and a close during the wait both end here, so the caller gets null instead
            // of an exception.
            e.printStackTrace();
        }
        return msg;
    }

    @Override
    protected boolean onCloseSocket() {
        Log.e(TAG, "onCloseSocket: >>>");
        if (mSocket != null) {
            mSocket.close();
        }
        mSocket = null;
        return mSocket == null;
    }


    @Override
    public void setUdpServerListener(IUdpServerListener listener) {
        mUdpServerListener = listener;
    }

    @Override
    public void setUdpConfig(IUdpConfig config) {
        mUdpConfig = config;
    }

    @Override
    public IUdpConfig getUdpConfig() {
        return mUdpConfig;
    }

    /**
     * 发送错误，通知 UI 线程
     *
     * @param ex 错误信息
     */
    private void notifyErrorListener(final Exception ex) {
        // Each notifier reads the listener only when the runnable runs on the main thread, so a
        // listener changed meanwhile is the one called, and an unset one means nothing happens.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mUdpServerListener != null) mUdpServerListener.onError(UdpClient.this, ex);
            }
        });
    }

    /**
     * Server停止，通知 UI 线程
     */
    private void notifyStopListener() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mUdpServerListener != null)
                    mUdpServerListener.onUdpServerStop(UdpClient.this);
            }
        });
    }

    /**
     * 接收数据，通知UI线程
     *
     * @param msg 接收到的消息对象
     */
    private void notifyReceiveListener(final IUdpMsg msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mUdpServerListener != null)
                    mUdpServerListener.onUdpServerReceive(UdpClient.this, msg);
            }
        });
    }

    /**
     * Server运行，通知 UI 线程
     */
    private void notifyStartListener() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mUdpServerListener != null)
                    mUdpServerListener.onUdpServerStart(UdpClient.this);
            }
        });
    }

    private class UdpServerThread extends Thread {
        private boolean isStop;

        @Override
        public void run() {
            super.run();
            notifyStartListener();
            // After stopServer closes the socket, receive() returns null at once, so the loop
            // reaches the isStop check without blocking. A close() without stopServer ends it too.
            while (!Thread.interrupted() && !isStop && isInited()) {
                IUdpMsg udpMsg = receive();
                if (udpMsg != null && !isStop) {
                    notifyReceiveListener(udpMsg);
                }
            }
            // Posted after the loop ends for any reason, so the listener also hears of a stop
            // caused by close alone.
            notifyStopListener();
        }

        public void stopServer() {
            isStop = true;
            close();
        }
    }

    public static final class Builder {
        public IUdpConfig udpConfig;

        public Builder setConfig(IUdpConfig config) {
            this.udpConfig = config;
            return this;
        }

        public UdpClient build() {
            // A client cannot be built without a config, because onInitSocket reads it without a
            // null check.
            if (udpConfig == null)
                throw new RuntimeException("UdpClient.build: udpConfig is null");

            return new UdpClient(this);
        }
    }
}

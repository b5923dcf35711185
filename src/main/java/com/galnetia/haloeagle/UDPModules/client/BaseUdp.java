/*
 * Gives every UDP implementation one fixed lifecycle: the final init, close, send and receive
 * methods check and keep an inited flag. They call the abstract onInitSocket, onCloseSocket,
 * onSend and onReceive hooks only when the state fits, so subclasses need no precondition checks.
 * A main-thread Handler lets subclasses hand work to the UI thread.
 */
package com.galnetia.haloeagle.UDPModules.client;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * ────────────────────────
 * Name: BaseUdp
 * Desc: UDP 基类, 封装一些常用功能, 实现类似 finnal 功能
 * ────────────────────────
 */
public abstract class BaseUdp implements IUdp {
    protected final String TAG = this.getClass().getSimpleName();
    private Handler mUiHandler = new Handler(Looper.getMainLooper());
    private boolean mInited;

    @Override
    public final boolean init() {
        if (isInited()) {
            Log.w(TAG, "onInitSocket: mSocket is inited");

            return true;
        }
        // A failed init leaves the flag false, so init can be called again.
        return mInited = onInitSocket();
    }


    @Override
    public final boolean close() {
        if (!isInited()) {
            Log.w(TAG, "onCloseSocket: mSocket is closed");

            return true;
        }
        // The flag becomes the negation of the hook's result, so a failed close keeps the object
        // inited.
        mInited = !onCloseSocket();
        return !mInited;
    }

    @Override
    public final boolean send(IUdpMsg msg) {
        return isInited() ? onSend(msg) : false;
    }

    @Override
    public final IUdpMsg receive() {
        return isInited() ? onReceive() : null;
    }

    @Override
    public final boolean isInited() {
        return mInited;
    }

    /**
     * 子类实现初始化 Socket,直接返回初始化结果即可,可避免调用前提判断
     *
     * @return true (inited succ)
     */
    protected abstract boolean onInitSocket();

    /**
     * 子类实现关闭 Socket,直接返回关闭结果即可,可避免调用前提判断
     *
     * @return true (close succ)
     */
    protected abstract boolean onCloseSocket();

    /**
     * 子类实现发送,直接返回发送结果即可,可避免调用前提判断
     *
     * @return true (send succ)
     */
    protected abstract boolean onSend(IUdpMsg msg);


    /**
     * 子类实现接收,直接返回接收结果即可,可避免调用前提判断
     *
     * @return 接收到的消息, 失败为 null
     */
    protected abstract IUdpMsg onReceive();

    /**
     * 把动作运行在主线程
     *
     * @param runnable 动作
     */
    protected final void runOnUiThread(Runnable runnable) {
        // Queues the runnable and returns at once, before it runs.
        mUiHandler.post(runnable);
    }
}

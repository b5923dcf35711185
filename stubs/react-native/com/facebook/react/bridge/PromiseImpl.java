// Stand-in for React Native's PromiseImpl: a Promise over a resolve and a reject Callback; the reject
// callback gets a map with the code and the message.
package com.facebook.react.bridge;

public class PromiseImpl implements Promise {
    private final Callback mResolve;
    private final Callback mReject;

    public PromiseImpl(Callback resolve, Callback reject) {
        mResolve = resolve;
        mReject = reject;
    }

    @Override
    public void resolve(Object value) {
        mResolve.invoke(value);
    }

    @Override
    public void reject(String code, String message) {
        WritableMap error = Arguments.createMap();
        error.putString("code", code);
        error.putString("message", message);
        mReject.invoke(error);
    }

    @Override
    public void reject(String code, Throwable throwable) {
        reject(code, throwable.getMessage());
    }

    @Override
    public void reject(String message) {
        reject("EUNSPECIFIED", message);
    }
}

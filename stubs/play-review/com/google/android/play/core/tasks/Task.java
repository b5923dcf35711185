// Stand-in for Play Core's Task: this one is complete from the start, so a listener is called at once.
package com.google.android.play.core.tasks;

public class Task<ResultT> {
    private final ResultT mResult;

    public Task(ResultT result) {
        mResult = result;
    }

    public boolean isSuccessful() {
        return true;
    }

    public ResultT getResult() {
        return mResult;
    }

    public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        listener.onComplete(this);
        return this;
    }
}

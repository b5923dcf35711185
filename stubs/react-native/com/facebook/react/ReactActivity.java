// Stand-in for React Native's ReactActivity: while alive it is the React context's current activity,
// and it hands activity results to the context's ActivityEventListeners.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.ReactContext;

public abstract class ReactActivity extends Activity {

    protected abstract String getMainComponentName();

    private ReactContext getReactContext() {
        return ((ReactApplication) getApplication()).getReactNativeHost().getReactContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getReactContext().setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (getReactContext().getCurrentActivity() == this) {
            getReactContext().setCurrentActivity(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getReactContext().onActivityResult(this, requestCode, resultCode, data);
    }
}

/*
 * Shows a titleless dialog from the config_dialog layout with two buttons: cancel closes it, and
 * leave calls a ConfirmClickListener the caller registers. Tapping leave does not close the
 * dialog, so the listener has to dismiss it if that is wanted.
 */
package com.dalraria;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.galnetia.haloeagle.R;

public class ConfigDialog extends Dialog implements View.OnClickListener {


    private Context context;
    private TextView cancel;
    private TextView leave;
    /**
     * Optional; while it is null, tapping leave does nothing.
     */
    private ConfirmClickListener confirmClickListener;

    public ConfigDialog(Context context) {
        super(context, R.style.MyDialog);
        this.context = context;
    }


    interface ConfirmClickListener {
        void leave();
    }

    public void setConfirmClickListener(ConfirmClickListener confirmClickListener) {
        this.confirmClickListener = confirmClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This has to come before setContentView, which init calls just after.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        init();
    }

    private void init() {
        // This runs after the setCancelable(false) in onCreate, so the dialog ends up closable
        // with the back key.
        setCancelable(true);

        LayoutInflater inflater = LayoutInflater.from(this.context);
        View view = inflater.inflate(R.layout.config_dialog, null);
        setContentView(view);
        initUI();
    }

    private void initUI() {
        // These ids exist only once setContentView has run, so this must follow the inflation in
        // init.
        cancel = findViewById(R.id.cancel);
        leave = findViewById(R.id.leave);

        cancel.setOnClickListener(this);
        leave.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                dismiss();
                break;
            case R.id.leave:
                if (confirmClickListener != null) {
                    confirmClickListener.leave();
                }
                break;
        }
    }
}

/*
 * Opens the camera for as long as the screen is in the foreground, binds it to the preview surface
 * and runs each preview frame through one QR reader until a frame decodes. The camera can be
 * opened in onResume before the surface exists, so both onResume and surfaceCreated call
 * startPreview, and the null check in surfaceCreated skips it while paused. onPause clears the
 * frame callback, stops the preview and releases the camera, so each resume opens it again. Frames
 * that hold no readable code are dropped and the next frame is tried.
 */
package com.galnetia.android.zxing.decode;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.galnetia.haloeagle.R;
import com.galnetia.haloeagle.ScanCodeModules.Scanplugin;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Scan screen: shows the camera preview and decodes its frames. A decoded code finishes it with
 * RESULT_OK and the text under "result"; the history and enter-address controls finish it with
 * Scanplugin's result codes; back gives RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback,
        View.OnClickListener {
    private static final String TAG = "CaptureActivity";
    /**
     * One reader serves every frame; the finally block in onPreviewFrame resets it after each
     * attempt, whether or not it decoded.
     */
    private final QRCodeReader reader = new QRCodeReader();
    private SurfaceHolder surfaceHolder;
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        // The holder is kept so startPreview can bind the camera to it from both onResume and
        // surfaceCreated.
        surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        surfaceHolder.addCallback(this);
        findViewById(R.id.history).setOnClickListener(this);
        findViewById(R.id.enter_address).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Camera.open() with no id opens the first back-facing camera; it stays open only until
        // onPause.
        camera = Camera.open();
        // Registering the activity as preview callback is what makes onPreviewFrame run for each
        // frame.
        camera.setPreviewCallback(this);
        startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The callback is cleared before the camera is stopped and released, and the field is
        // nulled so surfaceCreated will not start a preview on a released camera.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            // A failed setPreviewDisplay is only logged, so the screen stays open with no preview
            // and no frames to decode.
            Log.e(TAG, "Camera preview failed", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The crop covers the whole frame (left 0, top 0, full width and height), not mirrored;
        // the source reads the first width×height bytes as luminance, 307200 bytes for a 640×480
        // preview.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
                size.width, size.height, false);
        try {
            // decode throws a ReaderException when the binarized frame holds no readable QR code;
            // only a successful decode reaches setResult and finish.
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            Intent intent = new Intent();
            intent.putExtra("result", result.getText());
            setResult(RESULT_OK, intent);
            finish();
        } catch (ReaderException e) {
            // no code in this frame: wait for the next one
        } finally {
            reader.reset();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the history and enter-address views get this listener in onCreate; any other id
        // falls through the switch and does nothing.
        switch (view.getId()) {
            case R.id.history:
                setResult(Scanplugin.RESULT_CODE_HISTORY);
                finish();
                break;
            case R.id.enter_address:
                setResult(Scanplugin.RESULT_CODE_ENTERADDRESS);
                finish();
                break;
        }
    }
}

/*
 * Runs the QR scan flow end to end under Robolectric. The scan plugin asks MainActivity to start
 * CaptureActivity for a result, and the test builds that screen from the requested intent. The
 * screen is ended by a decoded frame, one of its buttons, or back, and its result goes back to
 * MainActivity so the plugin settles the promise JS holds. Each outcome maps to a JSON value with
 * a cancelled code, and refusals show up as rejections.
 */
package com.galnetia.haloeagle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;

import com.galnetia.android.zxing.decode.CaptureActivity;
import com.galnetia.haloeagle.ScanCodeModules.Scanplugin;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private MainActivity main;
    private Scanplugin scanPlugin;

    @Before
    public void setUp() {
        AppHarness.reset();
        // The plugin needs a launched activity to start the scan screen from.
        main = AppHarness.launch().get();
        scanPlugin = AppHarness.module("ScanPlugin");
    }

    /** Asks JS's way for a scan, lets the scan screen end as the given step says, and returns what JS got. */
    private AppHarness.Result scan(String outcome) throws Exception {
        AppHarness.Result result = new AppHarness.Result();
        scanPlugin.startScanPage(result);
        ShadowActivity.IntentForResult request = null;
        // The request may arrive after startScanPage returns, so this polls up to 200 times at 10
        // ms, about two seconds, before giving up.
        for (int i = 0; i < 200 && request == null; i++) {
            Thread.sleep(10);
            request = shadowOf(main).getNextStartedActivityForResult();
        }
        assertNotNull(request);
        ActivityController<CaptureActivity> screen = Robolectric.buildActivity(CaptureActivity.class, request.intent).setup();
        // The camera is read from the screen's private field so the test can feed it preview
        // frames and later check that it was released.
        Camera camera = ReflectionHelpers.getField(screen.get(), "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        switch (outcome) {
            case "code":
                Camera.Size size = camera.getParameters().getPreviewSize();
                // An all-zero frame holds no code, so the screen must stay open after it.
                shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
                assertFalse(screen.get().isFinishing());
                shadowOf(camera).invokePreviewCallback(qrFrame("SN:GX-1042", size));
                break;
            case "history":
                screen.get().findViewById(R.id.history).performClick();
                break;
            case "address":
                screen.get().findViewById(R.id.enter_address).performClick();
                break;
            default:
                screen.get().onBackPressed();
        }
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());
        // Delivering the screen's result to MainActivity is what lets the plugin resolve or reject
        // the promise.
        shadowOf(main).receiveResult(request.intent, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        return result;
    }

    /** An NV21 preview frame showing the QR code of the text, black on white. */
    private static byte[] qrFrame(String text, Camera.Size size) throws Exception {
        // The code is a square whose side is the frame height, drawn into the top-left corner of
        // the luma plane.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
        // NV21 holds width*height luma bytes followed by half as many chroma bytes, so a 640x480
        // preview needs 460800 bytes; every byte starts as 0xff, which is white.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 0xff);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.height; x++) {
                // Row-major luma index: pixel (x, y) sits at y*width + x, and dark modules become
                // 0.
                frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 0xff;
            }
        }
        return frame;
    }

    @Test
    public void scanPageEndsWithACodeTheHistoryAnAddressOrBack() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A decoded code gives cancelled 0 with the text and an mn of null; history, address and
        // back give 2, 3 and 1 with empty text.
        assertEquals("{\"text\":\"SN:GX-1042\",\"mn\":null,\"cancelled\":0}", scan("code").value.toString());
        assertEquals("{\"text\":\"\",\"cancelled\":2}", scan("history").value.toString());
        assertEquals("{\"text\":\"\",\"cancelled\":3}", scan("address").value.toString());
        assertEquals("{\"text\":\"\",\"cancelled\":1}", scan("back").value.toString());

        AppHarness.Result unexpected = new AppHarness.Result();
        scanPlugin.startScanPage(unexpected);
        // A result code the plugin has no case for, here 5, rejects with this message.
        scanPlugin.onActivityResultFun(Scanplugin.REQUEST_QR_CODE, 5, null);
        assertEquals("Unexpected error", unexpected.message);
    }

    @Test
    public void scanWithoutTheCameraPermissionIsRefused() {
        // This test grants no camera permission, so the plugin rejects, shows a toast and starts
        // no activity.
        AppHarness.Result result = new AppHarness.Result();
        scanPlugin.startScanPage(result);
        assertEquals("ILLEGAL_ACCESS_EXCEPTION", result.code);
        assertEquals("The Camera permission is denied. please open it.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(main).getResultCode());
    }
}

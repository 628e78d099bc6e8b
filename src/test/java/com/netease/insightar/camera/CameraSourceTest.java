/*
 * Runs the legacy Camera path by lowering SDK_INT to 21 before each test and restoring it
 * afterwards. The CameraController singleton is cleared at both ends so that a controller built
 * under the lowered SDK takes the legacy path. The back camera's parameters are written through a
 * camera opened and released in setup, and the tests rely on the controller's own Camera.open
 * seeing them.
 */
package com.netease.insightar.camera;

import static com.netease.Engine.call;
import static com.netease.Engine.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.os.Build;

import com.netease.Engine;
import com.netease.insightar.ar.InsightARManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** The legacy camera, which CameraController picks below API 22. */
@RunWith(RobolectricTestRunner.class)
public class CameraSourceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before legacyDevice changes it.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void legacyDevice() throws Exception {
        Engine.clearLog();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 21);
        ReflectionHelpers.setStaticField(CameraController.class, "sInstance", null);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("preview-size-values", "1920x1080,1280x960,960x720,854x480,640x480");
        parameters.set("horizontal-view-angle", "60");
        parameters.set("vertical-view-angle", "36");
        parameters.set("focus-mode-values", "auto,continuous-video,fixed");
        camera.release();
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        ReflectionHelpers.setStaticField(CameraController.class, "sInstance", null);
    }

    @Test
    public void opensAtThePickedSizeDeliversFramesAndCloses() throws Exception {
        InsightARManager manager = new InsightARManager(app);

        // The 46.8265 below is 2·atan(tan 30° × 0.75) in degrees. A 4:3 crop of a 16:9 image keeps
        // three quarters of its width, so the half-angle tangent 0.57735 becomes 0.43301.
        assertEquals(0, (int) call(manager, "startCamera", app, false, 1280, 720));
        // 960x720 is the largest 4:3 or 16:9 size up to 720 high; a 16:9 sensor narrows 60 to 46.8.
        assertEquals("onCameraOpenedNative 46.8265 960 720 17 3", log().get(0));
        Camera camera = ReflectionHelpers.getField(CameraController.getInstance(), "camera");
        // continuous-video is picked from auto, continuous-video and fixed.
        assertEquals("continuous-video", camera.getParameters().getFocusMode());

        // 960 × 720 × 3 / 2 = 1036800 bytes, the size of a 4:2:0 preview frame at that resolution.
        byte[] frame = new byte[960 * 720 * 3 / 2];
        frame[0] = 7;
        shadowOf(camera).invokePreviewCallback(frame);
        // The engine gets the preview buffer as it is: the same length, with the byte 7 at index
        // 0.
        assertTrue(log().get(1).startsWith("onFrameDataNative 1036800 [0]=7 "));

        assertEquals(1, (int) call(manager, "stopCamera"));
        // Stopping releases the Camera, and the disconnect follows as the third line.
        assertTrue(shadowOf(camera).isReleased());
        assertEquals("onCameraDisconnectedNative", log().get(2));
    }

    @Test
    public void aReopenedCameraFocusesAgainAndCancelSetsOnlyASupportedMode() throws Exception {
        InsightARManager manager = new InsightARManager(app);
        call(manager, "startCamera", app, false, 1280, 720);
        call(manager, "stopCamera");
        // Between the two starts, the camera is left in auto focus and fixed is dropped from the
        // supported modes.
        Camera fresh = Camera.open(0);
        fresh.getParameters().setFocusMode("auto");
        fresh.getParameters().set("focus-mode-values", "auto,continuous-video");
        fresh.release();

        call(manager, "startCamera", app, false, 1280, 720);
        Camera camera = ReflectionHelpers.getField(CameraController.getInstance(), "camera");
        // The reopened camera is set to continuous-video again rather than kept in auto.
        assertEquals("continuous-video", camera.getParameters().getFocusMode());
        call(manager, "setCameraAutoFocus", false);
        Camera.Parameters parameters = camera.getParameters();
        // Turning focus off must choose a mode the camera lists, which fixed no longer is.
        assertTrue(parameters.getSupportedFocusModes().contains(parameters.getFocusMode()));
        call(manager, "stopCamera");
    }
}

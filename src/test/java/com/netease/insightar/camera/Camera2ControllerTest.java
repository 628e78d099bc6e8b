package com.netease.insightar.camera;

import static com.netease.Engine.await;
import static com.netease.Engine.call;
import static com.netease.Engine.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;

import com.netease.Engine;
import com.netease.insightar.ar.InsightARManager;
import com.netease.standin.CameraDeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The camera2 path that CameraController picks from API 22, on the camera device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Camera2ControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private InsightARManager manager;

    @Before
    public void setUp() throws Exception {
        Engine.clearLog();
        CameraDeviceStandIn.reset();
        // Cleared so that no controller from an earlier test is reused.
        ReflectionHelpers.setStaticField(CameraController.class, "sInstance", null);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        manager = new InsightARManager(app);
    }

    @After
    public void stopCamera() throws Exception {
        // Runs even after a failed test, so the device and session do not carry into the next one.
        call(manager, "stopCamera");
    }

    /** Starts the back camera and waits until its session repeats a request. */
    private void startBackCamera() throws Exception {
        CameraDeviceStandIn.addCamera(app, CameraCharacteristics.LENS_FACING_BACK);
        assertEquals(0, (int) call(manager, "startCamera", app, false, 1280, 720));
        // Waits up to five seconds; a timeout does not fail here, the assertions that follow do.
        for (int i = 0; i < 100 && CameraDeviceStandIn.repeatingRequest() == null; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void opensDeliversFramesAndCloses() throws Exception {
        // The 61.9275 below is 2·atan(4.8 / (2 × 4 mm focal length)) in degrees.
        startBackCamera();
        // 960x720 is the largest 4:3 or 16:9 size up to 720 high; it uses 4.8 mm of the sensor.
        assertEquals("onCameraOpenedNative 61.9275 960 720 35 4", await("onCameraOpenedNative"));

        // Interleaved chroma at pixel stride 2, with Y 100, U 60 and V 90.
        CameraDeviceStandIn.nextFrames(100, 60, 90, 2);
        CameraDeviceStandIn.captureFrame();
        // The frame has 1382400 bytes, twice 960 × 720: Y fills the first 691200, U starts at
        // 691200 and V at 1036800.
        assertTrue(await("onFrameDataNative").startsWith(
                "onFrameDataNative 1382400 [0]=100 [691200]=60 [1036800]=90 "));

        // Only the chroma layout changes, to separate planes at stride 1; the engine is told the
        // camera changed, with 56 in place of 35.
        CameraDeviceStandIn.nextFrames(100, 60, 90, 1);
        CameraDeviceStandIn.captureFrame();
        assertEquals("onCameraChangedNative 61.9275 960 720 56 4", await("onCameraChangedNative"));

        assertEquals(1, (int) call(manager, "stopCamera"));
        await("onCameraDisconnectedNative");
    }

    @Test
    public void withoutThePermissionOrAMatchingCameraTheEngineGetsAnError() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        call(manager, "startCamera", app, false, 1280, 720);
        // With the permission denied the engine gets error 2; the return value is not checked.
        assertEquals(Arrays.asList("onCameraErrorNative 2"), log());

        Engine.clearLog();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraDeviceStandIn.addCamera(app, CameraCharacteristics.LENS_FACING_FRONT);
        // Only a front camera exists, so the request that the back camera satisfies elsewhere
        // finds none: 3 is returned and the engine gets error 4.
        assertEquals(3, (int) call(new InsightARManager(app), "startCamera", app, false, 1280, 720));
        assertEquals(Arrays.asList("onCameraErrorNative 4"), log());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void autoFocusSwitchesTheRepeatingRequest() throws Exception {
        startBackCamera();
        call(manager, "setCameraAutoFocus", false);
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF,
                (int) CameraDeviceStandIn.repeatingRequest().get(CaptureRequest.CONTROL_AF_MODE));
        call(manager, "setCameraAutoFocus", true);
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
                (int) CameraDeviceStandIn.repeatingRequest().get(CaptureRequest.CONTROL_AF_MODE));
    }

    @Test
    public void readingsComeFromTheRequestAndTheFrameCount() throws Exception {
        // Before any camera is open, every reading is zero.
        assertEquals(0f, (float) call(manager, "getExposureDuration"), 0f);
        assertEquals(0f, (float) call(manager, "getISO"), 0f);
        assertEquals(0f, (float) call(manager, "getCameraAperture"), 0f);
        assertEquals(0, (int) call(manager, "getCameraFps"));

        startBackCamera();
        assertEquals(0.1f, (float) call(manager, "getExposureDuration"), 1e-6f);
        assertEquals(CameraDeviceStandIn.SENSITIVITY, (float) call(manager, "getISO"), 0f);
        assertEquals(CameraDeviceStandIn.APERTURE, (float) call(manager, "getCameraAperture"), 0f);

        for (int i = 0; i < 3; i++) {
            CameraDeviceStandIn.captureFrame();
        }
        await("onFrameDataNative");
        Thread.sleep(1000);
        int fps = call(manager, "getCameraFps");
        // Three frames were sent; after one awaited frame and a one-second pause, any count from 1
        // to 3 is accepted.
        assertTrue("fps " + fps, fps >= 1 && fps <= 3);
    }

    @Test
    public void aDisconnectTellsTheEngineAndTheCameraThreadRunsOn() throws Exception {
        startBackCamera();
        ShadowCameraManager cameras = Shadow.extract(app.getSystemService(CameraManager.class));
        // Drops the device; the engine must hear of it even though stopCamera was not called.
        cameras.triggerDisconnect();
        await("onCameraDisconnectedNative");
        // The device's onClosed is queued before this task, which must still run after it.
        CountDownLatch ran = new CountDownLatch(1);
        Handler thread = ReflectionHelpers.getField(CameraController.getInstance(),
                "backgroundHandler");
        thread.post(ran::countDown);
        // Fails after two seconds if the camera thread has stopped taking tasks.
        assertTrue(ran.await(2, TimeUnit.SECONDS));
    }

    @Test
    public void afterAFailedOpenCloseReturns() throws Exception {
        CameraDeviceStandIn.addCamera(app, CameraCharacteristics.LENS_FACING_BACK);
        // A device whose camera service is disabled: openCamera throws.
        Class<?> cameras = Class.forName(CameraManager.class.getName() + "$CameraManagerGlobal");
        // Reset right after the call, so the disabled service cannot leak into other tests.
        ReflectionHelpers.setStaticField(cameras, "sCameraServiceDisabled", true);
        int opened = call(manager, "startCamera", app, false, 1280, 720);
        ReflectionHelpers.setStaticField(cameras, "sCameraServiceDisabled", false);
        assertEquals(3, opened);
        // The failed open returns 3 and the engine gets error 1.
        assertEquals(Arrays.asList("onCameraErrorNative 1"), log());
        // The engine's error handler closes the camera; it must not wait for the permit.
        Thread close = new Thread(CameraController.getInstance()::close);
        // A daemon thread, so a hung close cannot keep the test JVM alive; join gives it two
        // seconds.
        close.setDaemon(true);
        close.start();
        close.join(2000);
        assertFalse(close.isAlive());
    }
}

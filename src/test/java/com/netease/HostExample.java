package com.netease;

import static com.netease.Engine.call;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;

import com.netease.ai.authentictool.AuthenticTool;
import com.netease.insightar.ar.InsightARManager;
import com.netease.l10.BrightnessSettings;
import com.netease.standin.CameraDeviceStandIn;
import com.netease.standin.LicenceServerStandIn;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

/**
 * Plays the hosts of this library once: the Unity app (its C# calls AuthenticTool and
 * BrightnessSettings) and its native engine (which calls InsightARManager over JNI), on the
 * stand-ins in stubs/. Run it with: mvn -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /** The process's own stdout, which the engine stand-in prints to, so the lines keep order. */
    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true);

    /** Prints the call, makes it, gives the engine stand-in time to print, then the result. */
    private static void host(String call, Callable<Object> action) throws Exception {
        OUT.println("host: " + call);
        Object result = action.call();
        // 200 ms is a fixed allowance; output that arrives later than that is printed after the
        // result line.
        Thread.sleep(200);
        OUT.println("      -> " + (result == null ? "void" : result));
    }

    @Test
    public void play() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // BrightnessSettings reads its activity from this static, as BrightnessSettingsTest shows.
        UnityPlayer.currentActivity = activity;
        CameraDeviceStandIn.addCamera(activity, CameraCharacteristics.LENS_FACING_BACK);
        // Without it, startCamera only reports camera error 2 to the engine.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SensorManager sensorManager = activity.getSystemService(SensorManager.class);
        ShadowSensorManager sensors = shadowOf(sensorManager);
        // All three must exist for isArAvailable to answer true and for startIMU to succeed.
        int[] types = {Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY};
        for (int type : types) {
            sensors.addSensor(ShadowSensor.newInstance(type));
        }

        // AsyncTask work then runs on the calling thread; its results are still posted to the main
        // looper, which the idle below drains.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try (LicenceServerStandIn licence = new LicenceServerStandIn()) {
            host("AuthenticTool.initConfig(activity, app-key, app-secret)", () -> {
                AuthenticTool.getInstance().initConfig(activity, "app-key", "app-secret");
                shadowOf(Looper.getMainLooper()).idle();
                return null;
            });
        }

        InsightARManager manager = new InsightARManager(activity);
        // isArAvailable is reached by reflection because it is not public; checkPermission below
        // is called directly.
        host("isArAvailable(activity)", () -> call(InsightARManager.class, "isArAvailable", activity));
        host("checkPermission(activity)", () -> InsightARManager.checkPermission(activity));
        host("startCamera(activity, false, 1280, 720)",
                () -> call(manager, "startCamera", activity, false, 1280, 720));
        // Each frame goes to the targets of the session's repeating request; if the session is not
        // repeating yet, captureFrame delivers nothing.
        for (int frame = 1; frame <= 2; frame++) {
            host("(camera) frame " + frame, () -> {
                CameraDeviceStandIn.captureFrame();
                return "captured";
            });
        }
        for (String reading : new String[] {"getExposureDuration", "getISO", "getCameraAperture", "getCameraFps"}) {
            host(reading + "()", () -> call(manager, reading));
        }
        host("setCameraAutoFocus(false)", () -> call(manager, "setCameraAutoFocus", false));
        host("setCameraAutoFocus(true)", () -> call(manager, "setCameraAutoFocus", true));
        host("stopCamera()", () -> call(manager, "stopCamera"));

        host("startIMU(activity)", () -> call(manager, "startIMU", activity));
        // x and time are declared inside the loop so that the lambda can capture them: event 1
        // sends x 0.5 at 5 ms and event 2 sends x 1.0 at 10 ms, both timed in nanoseconds.
        // InsightARManagerTest shows that only the second event from each sensor reaches the
        // engine.
        for (int event = 1; event <= 2; event++) {
            float x = 0.5f * event;
            long time = event * 5_000_000L;
            host("(sensors) event " + event + " from each IMU sensor", () -> {
                for (int type : types) {
                    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                            .setSensor(sensorManager.getDefaultSensor(type))
                            .setValues(new float[] {x, -9.81f, 0.1f}).setTimestamp(time).build());
                }
                return "sent";
            });
        }
        host("stopIMU()", () -> call(manager, "stopIMU"));

        host("BrightnessSettings.setBrightnessMode(0); getBrightnessMode()", () -> {
            BrightnessSettings.setBrightnessMode(0);
            return BrightnessSettings.getBrightnessMode();
        });
        host("BrightnessSettings.setActivityScreenBrightness(0.6); getActivityScreenBrightness()", () -> {
            BrightnessSettings.setActivityScreenBrightness(0.6f);
            return BrightnessSettings.getActivityScreenBrightness();
        });
        // 180 lies inside 0 to 255, so the read returns it unclamped.
        host("BrightnessSettings.setSystemBrightness(180); getSystemBrightness()", () -> {
            BrightnessSettings.setSystemBrightness(180);
            return BrightnessSettings.getSystemBrightness();
        });
    }
}

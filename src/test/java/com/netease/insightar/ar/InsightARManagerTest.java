/*
 * Checks the sensor side of InsightARManager: whether AR is offered, the camera permission check,
 * and the IMU stream from start to stop. Sensors are registered on the shadow SensorManager before
 * the manager is asked, and the engine log is emptied before each test.
 */
package com.netease.insightar.ar;

import static com.netease.Engine.call;
import static com.netease.Engine.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;

import com.netease.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InsightARManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric gives each test a fresh application, so sensors added in one test are gone in
     * the next.
     */
    private final ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));

    @Before
    public void clearLog() throws Exception {
        Engine.clearLog();
    }

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors.addSensor(sensor);
        return sensor;
    }

    @Test
    public void arIsAvailableWithTheThreeSensorsOnArm() throws Exception {
        addSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        addSensor(Sensor.TYPE_GRAVITY);
        // Two of the three sensors are not enough.
        assertFalse(call(InsightARManager.class, "isArAvailable", app));

        addSensor(Sensor.TYPE_GYROSCOPE);
        assertTrue(call(InsightARManager.class, "isArAvailable", app));

        String abi = Build.CPU_ABI;
        // An x86_64 ABI turns availability off even with all three sensors. The field is put back
        // in finally because Build is shared by the rest of the run.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
        try {
            assertFalse(call(InsightARManager.class, "isArAvailable", app));
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
        }
    }

    @Test
    public void checkPermissionReportsAMissingCameraPermission() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // Returns 1 while the camera permission is denied and 0 once it is granted.
        assertEquals(1, InsightARManager.checkPermission(app));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(0, InsightARManager.checkPermission(app));
    }

    @Test
    public void imuDataReachesTheEngineFromEachSensorsSecondEventUntilStopped() throws Exception {
        Sensor accel = addSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        Sensor gyro = addSensor(Sensor.TYPE_GYROSCOPE);
        Sensor gravity = addSensor(Sensor.TYPE_GRAVITY);
        InsightARManager manager = new InsightARManager(app);

        assertEquals(0, (int) call(manager, "startIMU", app));
        // Two rounds, at 1 s and 2 s, each send the same values from all three sensors.
        for (long t = 1; t <= 2; t++) {
            for (Sensor sensor : new Sensor[] {accel, gyro, gravity}) {
                sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(sensor).setValues(new float[] {9.81f, -19.62f, 4.905f})
                        .setTimestamp(t * 1_000_000_000L).build());
            }
        }
        assertEquals(1, (int) call(manager, "stopIMU"));
        // An event after stopIMU must not reach the engine; the size check of four below proves
        // it.
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accel, new float[] {1, 2, 3}).setTimestamp(3).build());

        // One start line plus one data line per sensor; the first round produces no data lines,
        // only the second does.
        assertEquals(4, log().size());
        assertEquals("onSensorStartedNative", log().get(0));
        // The first number follows the send order: 0 accel, 1 gyro, 2 gravity. Acceleration and
        // gravity arrive divided by -9.81, so 9.81 gives -1, -19.62 gives 2 and 4.905 gives -0.5;
        // the gyroscope values pass through unchanged.
        assertTrue(log().get(1).startsWith("onIMUDataNative 0 3 -1.0000 2.0000 -0.5000 "));
        assertTrue(log().get(2).startsWith("onIMUDataNative 1 3 9.8100 -19.6200 4.9050 "));
        assertTrue(log().get(3).startsWith("onIMUDataNative 2 3 -1.0000 2.0000 -0.5000 "));
    }

    @Test
    public void aMissingGyroscopeFailsTheImuStart() throws Exception {
        addSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        addSensor(Sensor.TYPE_GRAVITY);
        InsightARManager manager = new InsightARManager(app);

        // With the gyroscope missing, startIMU returns 4 and the engine gets only error 8, with no
        // start line.
        assertEquals(4, (int) call(manager, "startIMU", app));
        assertEquals(Arrays.asList("onSensorErrorNative 8"), log());
    }
}

package com.netease.insightar.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.netease.insightar.ar.InsightARManager;
import com.netease.insightar.utils.Logger;

/**
 * Process-wide singleton that reads the linear acceleration, gyroscope and gravity sensors on its
 * own worker thread and forwards each reading to the callback as type 0, 1 or 2 with a wall-clock
 * timestamp in seconds.
 */
public class ImuSensor {
    private static final String TAG = ImuSensor.class.getSimpleName();

    /**
     * Android {@link SensorManager} object.
     */
    private SensorManager sensorManager = null;

    /**
     * Android linear acceleration sensor.
     */
    private Sensor accelerometer;

    /**
     * Android gyroscope sensor.
     */
    private Sensor gyroscope;

    /**
     * Android gravity sensor.
     */
    private Sensor gravity;

    /**
     * Represents a sensor state: either started or stopped.
     */
    private int state = 0;

    /**
     * Represents a sensor listener callback.
     */
    private InsightARManager.Callback callback;

    /**
     * Per-sensor sample counters and time bases used to convert sensor timestamps to system time.
     */
    private int[] sampleCounts;
    /**
     * Filled from the second sample of each sensor; it is subtracted from later event timestamps.
     */
    private double[] sensorTimeBase;
    /**
     * Filled from the first sample of each sensor; together with the sensor base it maps event
     * time onto System.currentTimeMillis() time.
     */
    private double[] systemTimeBase;

    /**
     * Latest data.
     */
    private double[] accelData;
    private double[] gyroData;
    private double[] buffer;
    private double[] gravityData;

    /**
     * Used to execute methods in a provided worker thread instead of the UI thread.
     */
    private HandlerThread handlerThread;

    /**
     * Used to execute methods in a provided worker thread instead of the UI thread.
     */
    private Handler handler;

    private static ImuSensor instance;
    private ImuSensor(){
        state = 0;
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized ImuSensor getInstance(){
        if (instance == null){
            instance = new ImuSensor();
        }
        return instance;
    }

    /**
     * Starts the worker thread on which sensor events are delivered, replacing any running one.
     */
    private void startThread() {
        // stopThread dereferences handlerThread, so it may only run when a thread exists.
        if (handlerThread != null) {
            stopThread();
        }
        handlerThread = new HandlerThread("Camera2");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Quits the worker thread and releases its handler.
     */
    private void stopThread() {
        // Precondition: handlerThread is non-null. start() calls this just after startThread()
        // when a sensor is missing, and stop() only after a start() that set state to 1.
        handlerThread.quit();
        handler = null;
        handlerThread = null;
    }

    /**
     * Starts obtaining IMU sensor data.
     * This method must be called before getting IMU sensor updates.
     *
     * @param context Context of the parent activity.
     * @return An int indicating whether an error occurred on start.
     */
    public int start(Context context) {
        // A second start is a no-op that reports success. It does not re-register listeners and
        // does not fire onSensorStarted again.
        if (state == 1) {

            return 0;
        }

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager == null) {
            Logger.error(TAG, "Cannot access SensorManager");

            state = 0;

            if (callback != null) {
                callback.onSensorError(6);
            }

            // Every failure returns 4. The error passed to onSensorError tells them apart: 6 means
            // no SensorManager, 7, 8 and 9 mean the acceleration, gyroscope or gravity sensor is
            // missing.
            return 4;
        }

        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        gravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);

        // The handler must exist before registerListener below, because events are delivered on
        // its thread.
        startThread();

        if (accelerometer == null) {
            Logger.error(TAG, "No acce Sensor");
            stopThread();
            if (callback != null) {
                callback.onSensorError(7);
            }
            return 4;
        }

        if (gyroscope == null) {
            Logger.error(TAG, "No gyro Sensor");
            stopThread();
            if (callback != null) {
                callback.onSensorError(8);
            }
            return 4;
        }

        if (gravity == null) {
            Logger.error(TAG, "No grav Sensor");
            stopThread();
            if (callback != null) {
                callback.onSensorError(9);
            }
            return 4;
        }

        sampleCounts = new int[4];
        sensorTimeBase = new double[4];
        systemTimeBase = new double[4];
        sampleCounts[0] = 0;
        sampleCounts[1] = 0;
        sampleCounts[2] = 0;
        sampleCounts[3] = 0;
        sensorTimeBase[0] = 0.0;
        sensorTimeBase[1] = 0.0;
        sensorTimeBase[2] = 0.0;
        sensorTimeBase[3] = 0.0;
        systemTimeBase[0] = 0.0;
        systemTimeBase[1] = 0.0;
        systemTimeBase[2] = 0.0;
        systemTimeBase[3] = 0.0;
        accelData = new double[3];
        gyroData = new double[3];
        buffer = new double[4];
        gravityData = new double[3];
        final int sensorDelay = SensorManager.SENSOR_DELAY_FASTEST;
        if (accelerometer != null) {
            sensorManager.registerListener(sensorListener, accelerometer, sensorDelay, handler);
        }
        if (gyroscope != null) {
            sensorManager.registerListener(sensorListener, gyroscope, sensorDelay, handler);
        }
        if (gravity != null) {
            sensorManager.registerListener(sensorListener, gravity, sensorDelay, handler);
        }

        if (callback != null) {
            callback.onSensorStarted();
        }
        // state is set only after registration. Events that arrive before this line are dropped by
        // the listener's state check.
        state = 1;
        return 0;
    }

    /**
     * Sets a custom {@link InsightARManager.Callback} when a sensor event is generated.
     *
     * @param callback An interface for receiving callback events from the sensor.
     */
    public void setCallback(InsightARManager.Callback callback) {
        this.callback = callback;
    }


    public void stop() {
        if (state == 0) {
            return;
        }
        stopThread();
        if (accelerometer != null) {
            sensorManager.unregisterListener(sensorListener, accelerometer);
        }
        if (gyroscope != null) {
            sensorManager.unregisterListener(sensorListener, gyroscope);
        }
        if (gravity != null) {
            sensorManager.unregisterListener(sensorListener, gravity);
        }
        state = 0;
        // The callback is cleared, so setCallback must be called again before the next start to
        // receive events and errors.
        callback = null;
        sampleCounts = null;
        sensorTimeBase = null;
        systemTimeBase = null;
        accelData = null;
        gyroData = null;
        buffer = null;
        gravityData = null;
        sensorManager = null;
        accelerometer = null;
        gyroscope = null;
        gravity = null;
    }

    private SensorEventListener sensorListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            // Drops events that were already queued when stop() ran, since the arrays below are
            // null once stopped.
            if (state == 0) {
                return;
            }

            double sysTime;
            // Event timestamps are in nanoseconds; this converts them to seconds.
            double timeStamp = event.timestamp / 1e9;

            if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
                // Converts m/s² to units of g with the sign flipped, e.g. 9.81 → -1.0.
                accelData[0] = event.values[0] / -9.81;
                accelData[1] = event.values[1] / -9.81;
                accelData[2] = event.values[2] / -9.81;
                // Calibration: the first sample records wall-clock time and is not forwarded. The
                // second records the sensor timestamp, and forwarding starts from there. With wall
                // base 1000.0 s and sensor base 50.0 s, an event at 50.02 s is reported as 1000.02
                // s.
                if (sampleCounts[0] == 0) {
                    systemTimeBase[0] = System.currentTimeMillis() / 1000.0;
                    sampleCounts[0]++;
                } else if (sampleCounts[0] == 1) {
                    sensorTimeBase[0] = event.timestamp / 1e9;
                    sampleCounts[0]++;
                }

                if (callback != null && sampleCounts[0] > 1) {
                    sysTime = timeStamp + systemTimeBase[0] - sensorTimeBase[0];
                    // The same array is overwritten on every event, so a receiver must copy it to
                    // keep the values.
                    callback.onImuData(0, accelData, sysTime);
                }
            } else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                // Gyroscope values are passed unscaled, in the sensor's own units (rad/s).
                gyroData[0] = event.values[0];
                gyroData[1] = event.values[1];
                gyroData[2] = event.values[2];
                if (sampleCounts[1] == 0) {
                    systemTimeBase[1] = System.currentTimeMillis() / 1000.0;
                    sampleCounts[1]++;
                } else if (sampleCounts[1] == 1) {
                    sensorTimeBase[1] = event.timestamp / 1e9;
                    sampleCounts[1]++;
                }

                if (callback != null && sampleCounts[1] > 1) {
                    sysTime = timeStamp + systemTimeBase[1] - sensorTimeBase[1];
                    callback.onImuData(1, gyroData, sysTime);
                }
            } else if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
                gravityData[0] = event.values[0] / -9.81;
                gravityData[1] = event.values[1] / -9.81;
                gravityData[2] = event.values[2] / -9.81;
                // Gravity keeps its counters in slot 3 but is reported as type 2.
                if (sampleCounts[3] == 0) {
                    systemTimeBase[3] = System.currentTimeMillis() / 1000.0;
                    sampleCounts[3]++;
                } else if (sampleCounts[3] == 1) {
                    sensorTimeBase[3] = event.timestamp / 1e9;
                    sampleCounts[3]++;
                }

                if (callback != null && sampleCounts[3] > 1) {
                    sysTime = timeStamp + systemTimeBase[3] - sensorTimeBase[3];
                    callback.onImuData(2, gravityData, sysTime);
                }
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
}

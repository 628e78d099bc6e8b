/*
 * Bridges Android camera and motion sensors to a native AR engine. The constructor loads the
 * AREngine library and takes the shared CameraController and ImuSensor instances, which the
 * private start, stop and getter methods then drive. Both devices get the same callback object,
 * which forwards each camera event, frame buffer, IMU sample and error to the matching native
 * method. The cameraStarted and imuStarted flags make repeated start calls return 0 without
 * reopening, and they gate the camera getters.
 */
package com.netease.insightar.ar;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.netease.insightar.camera.CameraController;
import com.netease.insightar.camera.ImuSensor;
import com.netease.insightar.utils.Logger;

public class InsightARManager {
    private static final String tag = InsightARManager.class.getSimpleName();

    private boolean imuStarted = false;
    private boolean cameraStarted = false;

    private CameraController cameraController;
    private ImuSensor imuSensor;

    /**
     * Shared by the camera and the IMU. Each method passes its arguments straight to the native
     * side, except camera open and change, which first read size, field of view, format and
     * rotation from the controller.
     */
    private InsightARManager.Callback callback = new InsightARManager.Callback() {
        @Override
        public void onCameraOpened() {
            int frameWidth = cameraController.getWidth();
            int frameHeight = cameraController.getHeight();
            onCameraOpenedNative(cameraController.getFieldOfView(), frameWidth,
                    frameHeight, cameraController.getImageFormat(), cameraController.getRotation());
        }

        @Override
        public void onCameraError(int error) {
            onCameraErrorNative(error);
            // The native side is told first; the close is then posted to the main looper instead
            // of running inside the error callback.
            new Handler( Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (cameraController != null) {
                        cameraController.close();
                    }
                }
            });
        }

        @Override
        public void onImuData(int type, double[] data, double timestamp) {
            onIMUDataNative(type, data, timestamp);
        }

        @Override
        public void onFrameData(byte[] data, double timestamp) {
            onFrameDataNative(data, timestamp);
        }

        @Override
        public void onCameraChanged() {
            int frameWidth = cameraController.getWidth();
            int frameHeight = cameraController.getHeight();
            onCameraChangedNative(cameraController.getFieldOfView(), frameWidth,
                    frameHeight, cameraController.getImageFormat(), cameraController.getRotation());
        }

        @Override
        public void onSensorError(int error) {
            onSensorErrorNative(error);
        }

        @Override
        public void onCameraDisconnected() {
            onCameraDisconnectedNative();
            // Clears the controller's listener only after the native side has been told of the
            // disconnect.
            cameraController.setListener(null);
        }

        @Override
        public void onSensorStarted() {
            onSensorStartedNative();
        }
    };

    /**
     * The context argument is unused; the library must be loaded before any native method of this
     * class runs.
     */
    public InsightARManager(ContextWrapper context) {
        loadNativeLibrary();
        cameraController = CameraController.getInstance();
        imuSensor = ImuSensor.getInstance();
    }

    private static void loadNativeLibrary(){
        System.loadLibrary("AREngine");
    }

    /**
     * Returns 1 when the camera permission is missing on Android 6.0 (M) or later, otherwise 0.
     * Older versions have no runtime permissions, so they always get 0.
     */
    public static int checkPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED?1:0;
        }
        return 0;
    }

    /**
     * The listener is attached before open so that events fired while opening reach the callback.
     * A nonzero code from open is returned as is, and the flag is set only on success.
     */
    private int startCamera(Context context, boolean isAutoFocus, int reqWidth, int reqHeight) {
        if (cameraStarted) {
            return 0;
        }

        cameraController.setListener(callback);

        int ret = cameraController.open(context, reqWidth, reqHeight, isAutoFocus);

        if (ret != 0) {
            // cameraStarted is still false here, so stopCamera returns 0 at once.
            stopCamera();
        } else {
            cameraStarted = true;
        }

        return ret;
    }

    /**
     * Returns 1 when an open camera was closed and 0 when none was started.
     */
    private int stopCamera() {
        if (!cameraStarted) {
            return 0;
        }

        cameraController.close();
        cameraStarted = false;

        return 1;
    }

    private void setCameraAutoFocus(boolean isAutoFocus) {
        if (cameraStarted) {
            if (isAutoFocus) {
                cameraController.startAutoFocus();
            } else {
                cameraController.cancelAutoFocus();
            }
        }
    }

    /**
     * This and the other camera getters return zero while the camera is not started, without
     * querying the controller.
     */
    private float getExposureDuration(){
        if (!cameraStarted) {
            return 0.0f;
        }
        return cameraController.getExposureTime();
    }

    private float getISO(){
        if (!cameraStarted) {
            return 0.0f;
        }
        return cameraController.getSensitivity();
    }

    private float getCameraAperture(){
        if (!cameraStarted) {
            return 0.0f;
        }
        return cameraController.getAperture();
    }

    private int getCameraFps(){
        if (!cameraStarted) {
            return 0;
        }
        // The frame rate is truncated, so 29.97 becomes 29.
        return (int)cameraController.getFrameRate();
    }

    /**
     * Follows the same pattern as startCamera: the callback is set first, the flag is set only
     * when start returns 0, and a nonzero code is returned.
     */
    private int startIMU(Context context) {
        if (imuStarted) {
            return 0;
        }

        imuSensor.setCallback(callback);

        int retCode = imuSensor.start(context);

        if (retCode != 0) {
            stopIMU();
        } else {
            imuStarted = true;
        }

        return retCode;
    }

    /**
     * Does not check imuStarted and always returns 1; ImuSensor.stop itself returns early when not
     * running.
     */
    private int stopIMU() {
        imuSensor.stop();
        imuStarted = false;

        return 1;
    }


    /**
     * Requires Android 5.0 or later, the same three sensors ImuSensor.start needs, and an ARM ABI.
     * Both ABI strings are joined before the test, so a device with CPU_ABI x86 and CPU_ABI2
     * armeabi-v7a passes.
     */
    private static boolean isArAvailable(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager == null) {
            Logger.error(tag, "Could not get SensorManager");
            return false;
        }

        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        Sensor gravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || accelerometer == null || gyroscope == null || gravity == null) {
            Logger.error(tag, "The required Sensors could not be obtained");
            return false;
        }

        String abis = Build.CPU_ABI + " " + Build.CPU_ABI2;
        if (!abis.contains("armeabi-v7a") && !abis.contains("arm64-v8a")) {
            Logger.error(tag, "The architecture of this device: " + Build.CPU_ABI + " do not support InsightAR");
            return false;
        }

        return true;
    }

    /**
     * ImuSensor calls onImuData with type 0 for linear acceleration, 1 for gyroscope and 2 for
     * gravity, each with a three-value sample and a time in seconds.
     */
    public interface Callback {
        void onCameraOpened();
        void onCameraError(int error);
        void onImuData(int type, double[] data, double timestamp);
        void onFrameData(byte[] data, double timestamp);
        void onCameraChanged();
        void onSensorError(int error);
        void onCameraDisconnected();
        void onSensorStarted();
    }

    /**
     * These are implemented in the library loaded by the constructor, and each takes the arguments
     * of its matching callback method.
     */
    private native void onCameraOpenedNative(float fieldOfView, int frameWidth, int frameHeight, int imageFormat, int rotation);
    private native void onCameraErrorNative(int error);
    private native void onFrameDataNative(byte[] data, double timestamp);
    private native void onCameraChangedNative(float fieldOfView, int frameWidth, int frameHeight, int imageFormat, int rotation);
    private native void onIMUDataNative(int type, double[] data, double timestamp);
    private native void onSensorErrorNative(int error);
    private native void onCameraDisconnectedNative();
    private native void onSensorStartedNative();
}

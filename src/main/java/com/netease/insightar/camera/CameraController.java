/*
 * Holds state shared by all camera back ends: preview size, field of view, image format, frame and
 * timestamp counters and the listener, plus a factory that picks the implementation by SDK level.
 * Subclasses call super.open and super.close to reset the counters and timing bases.
 */
package com.netease.insightar.camera;

import android.content.Context;
import android.os.Build;

import com.netease.insightar.ar.InsightARManager;

public class CameraController {
    /**
     * Static and shared; the Camera2Controller constructor overwrites it.
     */
    static String TAG = CameraController.class.getSimpleName();
    public static int STATE_IDLE = 0;
    public static int STATE_OPENING = 1;
    public static int STATE_PREVIEWING = 2;
    public static int STATE_ERROR = 3;

    InsightARManager.Callback listener;

    //Preview
    int previewWidth;
    int previewHeight;
    float fieldOfView;

    //params
    int imageFormat;
    private double startTime;
    /**
     * Sensor and wall-clock bases that subclasses set on the first frame after each open.
     */
    double imageTimeBase = 0;
    double systemTimeBase = 0;

    int timestampCount = 0;

    // 0 selects the front camera, 1 the back camera
    int facing = 1;
    /**
     * Default 3 matches the code selectCamera assigns for a 90-degree sensor.
     */
    int rotation = 3;
    boolean autoFocusing = false;

    private  static CameraController sInstance;

    protected int state = STATE_IDLE;

    int frameCount = 0;
    /**
     * Creates the controller once, CameraSource below API 22 and Camera2Controller otherwise, and
     * returns the same instance afterwards.
     */
    public static CameraController getInstance(){
        if (null == sInstance){
            if (Build.VERSION.SDK_INT < 22){
                sInstance = new CameraSource();
            } else {
                sInstance = new Camera2Controller();
            }
        }
        return sInstance;
    }
    public int open(Context context, int width,int height, boolean frontFacing){
        previewWidth = width;
        previewHeight = height;
        imageTimeBase = 0;
        timestampCount = 0;

        frameCount = 0;
        startTime = (System.currentTimeMillis()/1000.0);

        facing =  (frontFacing ? 0 : 1);
        return 0;
    }
    public void setListener(InsightARManager.Callback listener){
        this.listener = listener;
    }

    public float getExposureTime(){
        return 0.0f;
    }
    public float getSensitivity(){
        return 0.0f;
    }
    public float getAperture(){
        return 0.0f;
    }

    /**
     * 开启相机自动聚焦
     */
    public void startAutoFocus(){

    }

    /**
     * 关闭相机自动聚焦
     */
    public void cancelAutoFocus(){

    }

    public int close(){
        imageTimeBase = 0.0;
        timestampCount = 0;
        return 1;
    }

    public double getFrameRate(){
        // Frames since open divided by seconds since open: 300 frames over 10 s gives 30.
        double now = (System.currentTimeMillis()/1000.0);
        return frameCount / (now - startTime);
    }

    public float getFieldOfView() {
        return fieldOfView;
    }

    public int getWidth() {
        return previewWidth;
    }

    public int getHeight() {
        return previewHeight;
    }

    public int getImageFormat() {
        return imageFormat;
    }

    public int getRotation() {
        return rotation;
    }
}

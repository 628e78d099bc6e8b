/*
 * Opens the legacy Android camera, chooses an NV21 preview size and derives the field of view for
 * that crop. It then streams frames to the inherited listener through one reused callback buffer.
 * open moves state from opening to previewing or error, reporting failures through listener codes
 * and returning 3, or 0 once preview starts. close tears everything down back to idle. The focus
 * methods edit the same cached Camera.Parameters that open applies.
 */
package com.netease.insightar.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import com.netease.insightar.ar.InsightARManager;
import com.netease.insightar.utils.Logger;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class CameraSource extends CameraController implements Camera.PreviewCallback {

    private Camera camera;
    /**
     * Cached parameters shared by open and the focus methods; startAutoFocus only edits this
     * object.
     */
    private Camera.Parameters parameters;
    /**
     * Single preview buffer sized in open and re-queued after every frame.
     */
    private byte[] buffer = null;
    private SurfaceTexture surfaceTexture;


    CameraSource() {
        TAG = this.getClass().getSimpleName();
        if (surfaceTexture == null)
            surfaceTexture = new SurfaceTexture(10);
        state = STATE_IDLE;
    }

    @Override
    public int open(final Context context, final int preferredWidth, final int preferredHeight, final boolean autofocus) {
        super.open(context, preferredWidth, preferredHeight, autofocus);
        state = STATE_OPENING;

        // Both this check and the private mHasPermission check report error code 2; a Camera.open
        // exception reports 1, and a null camera or getParameters failure reports 4.
        if (InsightARManager.checkPermission(context) == 1) {
            Logger.error(TAG, "PERMMISION ERR");
            state = STATE_ERROR;
            if (listener != null)
                listener.onCameraError(2);

            return 3;
        }

        try {
            // facing 0 selects the front camera; any other value selects the back camera.
            camera = Camera.open(facing == 0 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);

        } catch (Exception e) {
            Logger.error(TAG, "ERR_CAMERA_OPEN_FAIL :\n" + e.getMessage());
            state = STATE_ERROR;
            if (listener != null)
                listener.onCameraError(1);
            return 3;
        }

        if (camera == null) {
            Logger.error(TAG, "ERR_CAMERA_OPEN_FAIL null");
            state = STATE_ERROR;

            if (listener != null)
                listener.onCameraError(4);
            return 3;
        }

        try {
            // Reads a private Camera field by reflection; if the field is absent or inaccessible,
            // the exception is swallowed and the check is skipped.
            Field field = camera.getClass().getDeclaredField("mHasPermission");
            field.setAccessible(true);

            boolean hasPermission = (boolean) field.get(camera);
            if (!hasPermission) {
                Logger.error(TAG, "ERR_CAMERA_OPEN_FAIL:no permission");
                if (listener != null)
                    listener.onCameraError(2);
                state = STATE_ERROR;
                return 3;
            }
        } catch (Exception e) {
            //异常时，不处理就好
        }

        try {
            parameters = camera.getParameters();
        } catch (Exception e) {
            Logger.error(TAG, "ERR_CAMERA_OPEN_FAIL getParameters");
            state = STATE_ERROR;
            if (listener != null)
                listener.onCameraError(4);
            camera = null;
            return 3;
        }

        parameters.setPreviewFormat(ImageFormat.NV21);
        imageFormat = ImageFormat.NV21;

        List<Camera.Size> supportedPreviewSize = parameters.getSupportedPreviewSizes();

        // Finds the largest-area size, taken as the full sensor shape for the field-of-view
        // correction below.
        Camera.Size maxSize = supportedPreviewSize.get(0);
        int maxPixel = 1;

        for (int i = 0; i < supportedPreviewSize.size(); i++) {
            int pixel = supportedPreviewSize.get(i).width * supportedPreviewSize.get(i).height;

            if (pixel > maxPixel) {
                maxPixel = pixel;
                maxSize = supportedPreviewSize.get(i);
            }
        }

        // The current previewHeight caps the chosen height; when no size qualifies, 640x480 is
        // requested.
        Camera.Size bestSize = pickPreviewSize(supportedPreviewSize, previewHeight);

        if (bestSize == null) {
            previewWidth = 640;
            previewHeight = 480;
        } else {
            previewWidth = bestSize.width;
            previewHeight = bestSize.height;
        }

        parameters.setPreviewSize(previewWidth, previewHeight);

        // Must run before setParameters, because startAutoFocus only sets the focus mode on the
        // cached parameters.
        startAutoFocus();

        parameters.setRecordingHint(true);
        camera.setParameters(parameters);


        // Re-read after applying, so the width, height and view angles come from what the driver
        // now reports.
        parameters = camera.getParameters();
        previewWidth = parameters.getPreviewSize().width;
        previewHeight = parameters.getPreviewSize().height;
        fieldOfView = parameters.getHorizontalViewAngle();

        float fovAngleY = parameters.getVerticalViewAngle();

        double imageRatio = previewWidth / ((double) previewHeight);
        double physicalRatio = maxSize.width / ((double) maxSize.height);
        double fovFactorX = Math.tan(Math.toRadians(fieldOfView * 0.5f));
        double fovFactorY = Math.tan(Math.toRadians(fovAngleY * 0.5f));


        // Narrow the field of view along the axis the preview crops relative to the full sensor
        if (imageRatio < physicalRatio) {
            // Example: with a 4:3 sensor and a 16:9 preview, imageRatio exceeds physicalRatio, so
            // the else branch scales tan(fovY/2) by 0.75. A 45° vertical angle gives tan 22.5° =
            // 0.4142, times 0.75 = 0.3107, which becomes 2·atan = 34.5°. The adjusted vertical
            // angle is only logged; fieldOfView keeps the horizontal angle.
            double imageFactorX = imageRatio * fovFactorX / physicalRatio;
            fieldOfView = (float) Math.toDegrees(Math.atan(imageFactorX)) * 2;

        } else if (imageRatio > physicalRatio) {
            double imageFactorY = physicalRatio * fovFactorY / imageRatio;
            fovAngleY = (float) Math.toDegrees(Math.atan(imageFactorY)) * 2;
        }

        Log.i(TAG, "--camera onOpened: width:" + previewWidth + ",height:" + previewHeight
                + "\n fovX:" + fieldOfView + ",fovY" + fovAngleY + ",format:" + imageFormat);

        state = STATE_PREVIEWING;
        // Listeners are told the camera is open before the buffer, texture and preview are set up.
        if (listener != null)
            listener.onCameraOpened();


        // NV21 uses 12 bits per pixel, so 1280x720 needs 1,382,400 bytes.
        buffer = new byte[previewWidth * previewHeight * 3 / 2];
        camera.addCallbackBuffer(buffer);
        try {

            // The preview needs a target texture even though nothing is displayed; a failure here
            // is only logged and preview still starts.
            camera.setPreviewTexture(surfaceTexture);

        } catch (IOException e) {
            Logger.info(TAG, "--camera setPreviewTexture failed");
        }
        camera.setPreviewCallbackWithBuffer(this);
        camera.startPreview();
        return 0;
    }



    @Override
    public int close() {
        super.close();
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.addCallbackBuffer(null);
            try {
                camera.setPreviewTexture(null);
            } catch (IOException e) {
                // Returns early without releasing the camera or calling onCameraDisconnected.
                // Otherwise close returns 1, even when no camera was open.
                return 0;
            }
            camera.release();
            camera = null;
            // Cleared so that startAutoFocus sets the focus mode again after a later open.
            autoFocusing = false;
            Log.i(TAG, "--camera onClosed");
            state = STATE_IDLE;
            if (listener != null)
                listener.onCameraDisconnected();
        }
        return 1;
    }




    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Wall-clock seconds at delivery, not the sensor capture time.
        double timestamp = System.currentTimeMillis() / 1000.0;


        // The same array is re-queued before onFrameData runs, so a later frame may overwrite data.
        // Copy it to keep it.
        this.camera.addCallbackBuffer(buffer);
        if (listener != null)
            listener.onFrameData(data, timestamp);


        frameCount++;
    }


    /**
     * This camera path reports no sensitivity, exposure time or aperture; each getter returns 0.
     */
    @Override
    public float getSensitivity() {
        return 0;
    }

    @Override
    public float getExposureTime() {
        return 0;
    }

    @Override
    public float getAperture() {
        return 0;
    }

    /**
     * Keeps sizes whose width and height are both multiples of 16 and whose height lies between
     * 480 and the cap. The width must also equal the height times 16:9 or 4:3, truncated. Of these
     * it returns the largest area, or null if none. Example: 1280x720 passes, because
     * 1.7777778·720 truncates to 1280. 1920x1080 fails, because 1080 % 16 is 8.
     */
    private Camera.Size pickPreviewSize(List<Camera.Size> choices, int height) {


        List<Camera.Size> suitable = new ArrayList<>();

        for (Camera.Size size : choices) {
            if (size.height % 16 + size.width % 16 != 0) {
                continue;
            }
            if (size.height > height) {
                continue;
            }
            if (size.height < 480) {
                continue;
            }

            int width169 = (int) (1.7777778f * size.height);
            int width43 = (int) (1.3333334f * size.height);

            if (size.width == width169 || size.width == width43) {
                suitable.add(size);
            }
        }

        if (suitable.isEmpty()) {
            return null;
        } else {
            return Collections.max(suitable, new SizeComparator());
        }
    }

    private class SizeComparator implements Comparator {

        public int compareSizes(Camera.Size lhs, Camera.Size rhs) {
            // Multiplying as long avoids int overflow, and signum reduces the difference to -1, 0
            // or 1.
            return Long.signum((long) lhs.width * lhs.height - (long) rhs.width * rhs.height);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareSizes((Camera.Size) o1, (Camera.Size) o2);
        }
    }

    @Override
    public void startAutoFocus() {

        if (camera != null) {
            if (parameters == null)
                parameters = camera.getParameters();

            // The flag is set even when continuous-video focus is unsupported, so a repeat call
            // does nothing until cancelAutoFocus clears it.
            if (!autoFocusing) {

                List<String> modes = parameters.getSupportedFocusModes();

                if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }

                autoFocusing = true;
            }
        }
    }

    @Override
    public void cancelAutoFocus() {
        if (camera != null) {
            if (parameters == null)
                parameters = camera.getParameters();

            if (autoFocusing) {
                // Tries manual, then fixed, then macro. If none is supported, the mode is left as
                // is, but the parameters are still applied and the flag cleared. Unlike
                // startAutoFocus, this applies the change immediately.
                List<String> modes = parameters.getSupportedFocusModes();
                if (modes.contains("manual")) {
                    parameters.setFocusMode("manual");
                } else if (modes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                } else if (modes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                }

                camera.setParameters(parameters);
                autoFocusing = false;
            }

        }
    }
}

/*
 * Shadows the camera2 device, its capture session and ImageReader images. They share the frame
 * colour, chroma layout and repeating request through static fields, so tests call reset between
 * runs.
 */
package com.netease.standin;

import android.content.Context;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.os.Handler;
import android.util.SizeF;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Stand-in for the camera device behind camera2, as Robolectric shadows (registered in
 * robolectric.properties): a camera with a device's characteristics; TEMPLATE_RECORD requests
 * carry a device's exposure, sensitivity and aperture; a session keeps its repeating request and
 * can abort and stop it; each frame that the sensor captures into an ImageReader's surface has the
 * planes of a YUV_420_888 frame of one colour.
 */
@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class CameraDeviceStandIn extends ShadowCameraDeviceImpl {
    public static final long EXPOSURE_TIME_NS = 10_000_000L;
    public static final int SENSITIVITY = 400;
    public static final float APERTURE = 1.8f;

    private static volatile byte luma = 16;
    private static volatile byte cb = -128;
    private static volatile byte cr = -128;
    private static volatile int chromaPixelStride = 2;
    private static volatile CaptureRequest repeatingRequest;

    /**
     * Adds camera "0" facing that way: a 16:9 sensor of 6.4 x 3.6 mm, mounted at 270 degrees
     * behind a 4 mm lens, with streams of 1920x1080, 1280x960, 960x720, 854x480 and 640x480.
     */
    public static void addCamera(Context context, int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        int[][] offered = {{1920, 1080}, {1280, 960}, {960, 720}, {854, 480}, {640, 480}};
        StreamConfiguration[] sizes = new StreamConfiguration[offered.length];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = new StreamConfiguration(0x22, offered[i][0], offered[i][1], false);
        }
        StreamConfigurationDuration[] none = new StreamConfigurationDuration[0];
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(
                sizes, none, none, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, false));
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {4.0f});
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 3.6f));
        ShadowCameraManager manager = Shadow.extract(context.getSystemService(CameraManager.class));
        manager.addCamera("0", characteristics);
    }

    public static void reset() {
        nextFrames(16, 128, 128, 2);
        repeatingRequest = null;
    }

    /** The colour and chroma layout of the frames the sensor delivers from now on. */
    public static void nextFrames(int y, int u, int v, int pixelStride) {
        luma = (byte) y;
        cb = (byte) u;
        cr = (byte) v;
        chromaPixelStride = pixelStride;
    }

    /** The sensor's next exposure: one frame into each target of the repeating request. */
    public static void captureFrame() {
        CaptureRequest request = repeatingRequest;
        if (request != null) {
            for (Surface target : request.getTargets()) {
                target.unlockCanvasAndPost(target.lockCanvas(null));
            }
        }
    }

    /** The request the open session repeats, or null. */
    public static CaptureRequest repeatingRequest() {
        return repeatingRequest;
    }

    @Implementation
    @Override
    protected CaptureRequest.Builder createCaptureRequest(int templateType) {
        CaptureRequest.Builder builder = super.createCaptureRequest(templateType);
        if (templateType == CameraDevice.TEMPLATE_RECORD) {
            builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, EXPOSURE_TIME_NS);
            builder.set(CaptureRequest.SENSOR_SENSITIVITY, SENSITIVITY);
            builder.set(CaptureRequest.LENS_APERTURE, APERTURE);
        }
        return builder;
    }

    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @Implementation(minSdk = 28)
        @Override
        protected int setRepeatingRequest(CaptureRequest request,
                CameraCaptureSession.CaptureCallback callback, Handler handler) {
            repeatingRequest = request;
            // Always returns sequence id 1 and never calls callback, unlike the platform, which
            // numbers each request and reports its captures to the callback.
            return 1;
        }

        @Implementation
        protected void stopRepeating() {
            repeatingRequest = null;
        }

        /**
         * Does nothing here, unlike the platform, which discards pending and in-progress captures.
         */
        @Implementation
        protected void abortCaptures() {
        }
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Planes extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        private Image image;

        /** Y, then U and V: separate planes at pixel stride 1, interleaved ones at stride 2. */
        @Implementation
        protected Image.Plane[] getPlanes() {
            // Fills every plane with one colour taken from the static fields, unlike the platform,
            // whose planes hold the captured image.
            int width = getWidth();
            int height = getHeight();
            byte[] y = new byte[width * height];
            Arrays.fill(y, luma);
            Image.Plane[] planes = {plane(width, 1, ByteBuffer.wrap(y)), null, null};
            if (chromaPixelStride == 2) {
                byte[] chroma = new byte[width * height / 2];
                for (int i = 0; i < chroma.length; i += 2) {
                    chroma[i] = cb;
                    chroma[i + 1] = cr;
                }
                planes[1] = plane(width, 2, ByteBuffer.wrap(chroma, 0, chroma.length - 1).slice());
                planes[2] = plane(width, 2, ByteBuffer.wrap(chroma, 1, chroma.length - 1).slice());
            } else {
                for (int p = 1; p <= 2; p++) {
                    byte[] chroma = new byte[width * height / 4];
                    Arrays.fill(chroma, p == 1 ? cb : cr);
                    planes[p] = plane(width / 2, 1, ByteBuffer.wrap(chroma));
                }
            }
            return planes;
        }

        @SuppressWarnings("unchecked")
        private Image.Plane plane(int rowStride, int pixelStride, ByteBuffer buffer) {
            return ReflectionHelpers.callConstructor(
                    (Class<? extends Image.Plane>) ReflectionHelpers.loadClass(
                            image.getClass().getClassLoader(),
                            "android.media.ImageReader$SurfaceImage$SurfacePlane"),
                    ClassParameter.from(image.getClass(), image),
                    ClassParameter.from(int.class, rowStride),
                    ClassParameter.from(int.class, pixelStride),
                    ClassParameter.from(ByteBuffer.class, buffer));
        }
    }
}

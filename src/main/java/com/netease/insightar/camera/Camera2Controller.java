/*
 * Opens a camera through the camera2 API, streams preview frames into an ImageReader, packs each
 * YUV frame into one byte array and hands it to the listener with a wall-clock timestamp. open
 * runs selectCamera to fix the preview size, rotation code and field of view, starts a background
 * handler thread, takes the single permit of cameraLock and asks CameraManager to open the device.
 * deviceStateCallback.onOpened then builds the ImageReader and capture session and returns the
 * permit, and sessionStateCallback.onConfigured starts the repeating request and sets the state to
 * previewing. close stops the session, then takes the permit before closing the device, so it
 * waits for an open still in progress.
 */
package com.netease.insightar.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.netease.insightar.ar.InsightARManager;
import com.netease.insightar.utils.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Camera2 implementation that CameraController.getInstance creates on SDK 22 and above; state,
 * frameCount, imageFormat, preview size and listener live in the base class.
 */
class Camera2Controller extends CameraController{
    /**
     * Set by selectCamera to the first matching camera and passed to openCamera.
     */
    private String cameraId;
    private CameraDevice cameraDevice;
    /**
     * Created per session in createCaptureSession and reused by the auto-focus toggles; the
     * session's onClosed and onConfigureFailed drop it, which turns those toggles into no-ops.
     */
    private CaptureRequest.Builder previewRequestBuilder;
    private CameraCaptureSession captureSession;
    /**
     * Request built in onConfigured; the getters return -1 while it is null.
     */
    private CaptureRequest captureRequest;
    private ImageReader imageReader;
    /**
     * frameBuffer and frameData are allocated only for YUV_420_888 at two bytes per pixel; the
     * image listener copies nothing while either is null.
     */
    private ByteBuffer frameBuffer;
    private byte[] frameData;
    /**
     * One-shot watchdog armed in onOpened that reports an error if no frame has arrived.
     */
    private TimerTask timeoutTask;

    /**
     * Single-permit semaphore that is null whenever no camera is open, which close treats as
     * nothing to close.
     */
    private Semaphore cameraLock = null;
    /**
     * Every camera callback and the image listener run on this thread through backgroundHandler.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;

     Camera2Controller(){
        // TAG is a static field of CameraController, so this sets the tag shared by all
        // controllers.
        TAG = this.getClass().getSimpleName();
    }

    @TargetApi(21)
    private int selectCamera(Context context){
         CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
         String[] cameraIds = null;
         CameraCharacteristics characteristics = null;
         try {
             cameraIds = manager.getCameraIdList();
         } catch (Exception e){
             e.printStackTrace();
             Logger.error(TAG,"--camera getCameraIdList Error:" + (Log.getStackTraceString(e)));
             return 3;
         }
         for (String id :cameraIds) {
             try {
                 characteristics = manager.getCameraCharacteristics(id);
             }  catch (Exception e){
                 e.printStackTrace();
                 Logger.error(TAG,"--camera get Camera Characteristics Error:" + (Log.getStackTraceString(e)));
                 return 3;
             }
             Integer cameraFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
             boolean found = false;
             // facing 1 accepts any camera that is not front-facing, including one whose facing is
             // unknown; facing 0 accepts front-facing or unknown.
             if (facing == 1){
                 found = cameraFacing == null || cameraFacing.intValue() != CameraCharacteristics.LENS_FACING_FRONT;
             } else{
                 found = cameraFacing == null || cameraFacing.intValue() == CameraCharacteristics.LENS_FACING_FRONT;
             }
             if (found){
                 if (characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) != null){
                     // Maps sensor orientation 0, 90, 180 and 270 to rotation codes 1, 3, 2 and 4;
                     // any other value leaves rotation unchanged.
                     int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                     if (sensorOrientation==0){
                         rotation = 1;
                     } else if (sensorOrientation==90){
                         rotation = 3;
                     } else if (sensorOrientation==180){
                         rotation = 2;
                     } else if (sensorOrientation==270){
                         rotation = 4;
                     }
                     Point windowSize = new Point();
                     WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                     Display defaultDisplay = wm.getDefaultDisplay();
                     defaultDisplay.getSize(windowSize);

                     StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                     // The requested height is the upper bound passed to chooseSize; when nothing
                     // passes, the preview falls back to 640x480.
                     Size choiceSize = chooseSize(map.getOutputSizes(SurfaceTexture.class),this.previewWidth,this.previewHeight);
                     if(choiceSize==null){
                         this.previewWidth =640;
                         this.previewHeight =480;
                     } else {
                         this.previewWidth = choiceSize.getWidth();
                         this.previewHeight = choiceSize.getHeight();
                     }

                     double aspectRatio = this.previewWidth * 1.0 / this.previewHeight;

                     float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                     SizeF physicalSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                     // When the sensor is wider than the preview, the used width is sensor height
                     // times preview aspect. A 3.6 mm tall 16:9 sensor with a 4:3 preview gives
                     // 3.6 x 1.333 = 4.8 mm; a 4:3 sensor with a 16:9 preview keeps its full
                     // width.
                     double effectiveSensorWidth = (physicalSize.getWidth() * 1.0 / physicalSize.getHeight() - aspectRatio) > 0 ? physicalSize.getWidth() * aspectRatio / (physicalSize.getWidth() * 1.0 / physicalSize.getHeight()) : physicalSize.getWidth();
                     // Horizontal angle is 2 x atan(width / (2 x focal length)) from the first
                     // focal length: 4.8 mm width and 4.0 mm focal length give 2 x 30.96, about
                     // 61.9 degrees.
                     fieldOfView =(float) (Math.toDegrees(Math.atan(effectiveSensorWidth / (2 * focalLengths[0]))) * 2.0);

                     Log.i(TAG,"--camera params:"+this.previewWidth+","+this.previewHeight+" | "+this.fieldOfView+","+sensorOrientation+","+this.imageFormat);
                     cameraId = id;
                     return 0;
                 }
             }
         }

        return 3;
    }

    /**
     * Width and height must both be multiples of 16; the two remainders are non-negative, so their
     * sum is 0 only when both are. Height must lie between 480 and the requested height, and width
     * must be exactly 4:3 or 16:9 of height after truncation. 1280x720 and 640x480 pass, but
     * 1920x1080 fails because 1080 is not a multiple of 16. Returns the largest area, or null when
     * nothing passes.
     */
    @TargetApi(21)
    private Size chooseSize(Size[] choices,int width,int height){
        Size choiceSize = null;
        List<Size> suitable = new ArrayList<>();
        for (Size option : choices) {
            if (option.getHeight() % 16 + option.getWidth() %16== 0 && option.getHeight() <=height && option.getHeight() >=480) {
                int w43 = (int) (option.getHeight() * 1.3333334f);
                int w169 = (int) (option.getHeight() * 1.7777778f);
                if(option.getWidth()==w169||option.getWidth()==w43){
                    suitable.add(option);
                }
            }
        }
        if(suitable.size()>0){
            choiceSize =  Collections.max(suitable, new SizeComparator());
        }
        return choiceSize;
    }

    @TargetApi(21)
    private void createCaptureSession(){
        if (null == cameraDevice) {
           // No device, for example after an error callback cleared it, so the controller goes
           // back to idle.
           state = Camera2Controller.STATE_IDLE;
            return;
        }
        try {
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
        } catch (Exception e){
            e.printStackTrace();
            state = Camera2Controller.STATE_ERROR;
            Logger.error(TAG,"--camera createCaptureRequest Error:" + (Log.getStackTraceString(e)));
            return;
        }
        List<Surface> surfaces = Collections.singletonList(imageReader.getSurface());
        previewRequestBuilder.addTarget(imageReader.getSurface());
        try {
            cameraDevice.createCaptureSession(surfaces, sessionStateCallback, backgroundHandler);
        } catch (Exception e){
            e.printStackTrace();
            state = Camera2Controller.STATE_ERROR;
            Logger.error(TAG,"--camera createCaptureSession Error:" + (Log.getStackTraceString(e)));
        }
    }

    @TargetApi(21)
    private void stopRepeatingSession(){
        if (null != captureSession) {
            try {
                captureSession.abortCaptures();
                captureSession.stopRepeating();
                captureSession.close();
            } catch (CameraAccessException e) {
                e.printStackTrace();
                Logger.error(TAG,"--camera capture stop repeat session error:" + (Log.getStackTraceString(e)));
            } catch (IllegalStateException e){
                e.printStackTrace();
                Logger.error(TAG,"--camera capture stop repeat session error:" + (Log.getStackTraceString(e)));
                captureSession = null;
            }
        }
    }

    private void startBackgroundThread(){
         // Any earlier thread is stopped first, so only one camera thread exists per controller.
         if(backgroundThread!=null){
             stopBackgroundThread();
         }
        backgroundThread = new HandlerThread("Camera2");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    private void stopBackgroundThread(){
        // quit stops the looper without running messages still queued, so callbacks posted after
        // this point are dropped.
        backgroundThread.quit();
        backgroundHandler = null;
        backgroundThread = null;
    }

    @TargetApi(21)
    private void createImageReader(){
        imageReader =  ImageReader.newInstance(previewWidth,previewHeight,imageFormat,7);
        imageReader.setOnImageAvailableListener(imageListener,backgroundHandler);
        if (imageFormat == ImageFormat.YUV_420_888) {
            frameData = new byte[previewWidth * previewHeight * 2];
            frameBuffer = ByteBuffer.allocate(frameData.length);
        }
    }

    @TargetApi(21)
    private void releaseImageReader(){
        if (imageReader != null){
            // The listener is detached before close, so no frame callback reaches a closed reader.
            imageReader.setOnImageAvailableListener(null, null);
            imageReader.close();
            imageReader = null;
        }
        if (frameBuffer != null){
            frameBuffer.clear();
            frameBuffer = null;
        }
    }

    @TargetApi(21)
    private CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {
        @SuppressLint("NewApi")
        @Override
        public void onOpened(@NonNull CameraDevice cameraDevice) {
            Log.i(TAG,"--camera onOpened:"+cameraDevice);
            Camera2Controller.this.cameraDevice = cameraDevice;
            // Cancels a watchdog left over from an earlier open.
            if (timeoutTask != null){
                timeoutTask.cancel();
            }

            // Report an error if no frame has arrived while previewing
            timeoutTask = new TimerTask() {
                @Override
                public void run() {
                    if (0 == frameCount && state == Camera2Controller.STATE_PREVIEWING && listener != null){
                        listener.onCameraError(3);
                    }
                }
            };
            // The timer fires once, 2500 ms after open, and reports code 3 only if the state is
            // previewing and frameCount is still 0.
            Timer timer = new Timer();
            timer.schedule(timeoutTask,2500);

            createImageReader();
            createCaptureSession();

            // Returning the permit here lets a pending close proceed.
            cameraLock.release();
            if (listener != null){
                listener.onCameraOpened();
            }
        }

        @Override
        public void onError(@NonNull final CameraDevice cameraDevice, int error) {
            Log.e(TAG,"--CameraDevice.State onError:"+error);
            releaseImageReader();
            cameraDevice.close();
            Camera2Controller.this.cameraDevice = null;
            stopBackgroundThread();

            cameraLock.release();
            // Nulling the lock makes onClosed and a later close skip it.
            cameraLock = null;
            state = Camera2Controller.STATE_ERROR;

            int ecode =  5;
            if(error ==CameraDevice.StateCallback.ERROR_CAMERA_IN_USE ||
                    error ==CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE||
                    error ==CameraDevice.StateCallback.ERROR_CAMERA_DISABLED){
                ecode =  4;
            } else if(error ==CameraDevice.StateCallback.ERROR_CAMERA_DEVICE||
                    error ==CameraDevice.StateCallback.ERROR_CAMERA_SERVICE){
                ecode =  1;
            }
           if (listener != null){
                listener.onCameraError(ecode);
            }
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            Log.e(TAG,"--CameraDevice.State onDisconnected");
            releaseImageReader();

            if (timeoutTask != null){
                timeoutTask.cancel();
                timeoutTask = null;
            }

            cameraDevice.close();
            Camera2Controller.this.cameraDevice = null;

            cameraLock.release();
            cameraLock = null;
            state = Camera2Controller.STATE_ERROR;
            if (listener != null){
                listener.onCameraDisconnected();
            }
        }

        @Override
        public void onClosed(@NonNull CameraDevice camera) {
            Log.i(TAG,"--CameraDevice.State onClosed");
            releaseImageReader();

            // Null when onDisconnected already returned the permit.
            if (cameraLock != null){
                cameraLock.release();
                cameraLock = null;
            }
            Camera2Controller.this.cameraDevice = null;
            state = Camera2Controller.STATE_ERROR;
            if (listener != null){
                listener.onCameraDisconnected();
            }
        }
    };

    @TargetApi(21)
    private CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
        @SuppressLint("NewApi")
        @Override
        public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
            Logger.info(TAG,"--CaptureSession.State onConfigured");
            if (null == cameraDevice){
                state = Camera2Controller.STATE_IDLE;
                return;
            }

            captureSession = cameraCaptureSession;
            try {
                // Auto focus should be continuous for camera preview.
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);

                captureRequest = previewRequestBuilder.build();
                captureSession.setRepeatingRequest(captureRequest,captureCallback,backgroundHandler);
                state = Camera2Controller.STATE_PREVIEWING;
                // Marks focus as on because the request just started uses continuous video focus,
                // so startAutoFocus returns early until cancelAutoFocus runs.
                autoFocusing = true;
            } catch (Exception e){
                e.printStackTrace();
                state = Camera2Controller.STATE_ERROR;
                Logger.error(TAG,"--camera setRepeatingRequest Error:" + (Log.getStackTraceString(e)));
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
            Logger.error(TAG,"--CaptureSession.State onConfigureFailed");
            if (previewRequestBuilder != null){
                if (imageReader != null){
                    imageReader.setOnImageAvailableListener(null, null);
                    previewRequestBuilder.removeTarget(imageReader.getSurface());
                }
                previewRequestBuilder = null;
            }
            state = Camera2Controller.STATE_ERROR;
        }

        @SuppressLint("NewApi")
        @Override
        public void onClosed(@NonNull CameraCaptureSession session) {
            Logger.info(TAG,"--CaptureSession.State onClosed");
            if (previewRequestBuilder != null){
                if (imageReader != null){
                    imageReader.setOnImageAvailableListener(null, null);
                    previewRequestBuilder.removeTarget(imageReader.getSurface());
                }
                previewRequestBuilder = null;
            }
            captureSession = null;
            state = Camera2Controller.STATE_ERROR;
        }
    };


    @TargetApi(21)
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @SuppressLint("NewApi")
        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {

        }

        @SuppressLint("NewApi")
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {

        }

        @SuppressLint("NewApi")
        @Override
        public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
            Logger.info(TAG,"--CaptureSession.Capture onCaptureFailed");
        }

        @SuppressLint("NewApi")
        @Override
        public void onCaptureSequenceCompleted(@NonNull CameraCaptureSession session, int sequenceId, long frameNumber) {
            Logger.info(TAG,"--CaptureSession.Capture onCaptureSequenceCompleted");
        }

        @SuppressLint("NewApi")
        @Override
        public void onCaptureSequenceAborted(@NonNull CameraCaptureSession session, int sequenceId) {
            Logger.error(TAG,"--CaptureSession.Capture onCaptureSequenceAborted");
        }

        @TargetApi(Build.VERSION_CODES.N)
        @SuppressLint("NewApi")
        @Override
        public void onCaptureBufferLost(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull Surface target, long frameNumber) {
            Logger.error(TAG,"--CaptureSession.Capture onCaptureBufferLost");
        }

        @Override
        public void onCaptureStarted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, long timestamp, long frameNumber) {

        }

    };

    @SuppressLint("NewApi")
    private ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            @SuppressLint("NewApi") Image image;
            // Counted before any check, so frames count even when nothing is copied; the watchdog
            // and getFrameRate read this counter.
            frameCount++;

            if ((frameBuffer==null) || (null == frameData)){
                return;
            }

            // The image goes back to the reader at the close call at the end of this block.
            image = imageReader.acquireNextImage();
            if (null != image) {
                int format = image.getFormat();
                Image.Plane[] previewPlanes = image.getPlanes();
                int pixelCount = image.getWidth() * image.getHeight();
                if (format == ImageFormat.YUV_420_888) {
                    // Chroma planes with pixel stride 1 are reported as format 56
                    if(previewPlanes[1].getPixelStride()==1){
                        format= 56;
                    }
                    // imageFormat keeps the detected value, so the listener hears onCameraChanged
                    // only on the first frame whose format differs.
                    if(format!=imageFormat){
                        imageFormat = format;
                        if(listener != null){
                            listener.onCameraChanged();
                        }
                    }

                    // Chroma pixel stride 2: Y at 0, first chroma plane at pixelCount, second at
                    // pixelCount*1.5, end at pixelCount*2. For 640x480, pixelCount is 307,200, so
                    // the offsets are 307,200, 460,800 and 614,400, which matches frameData. Each
                    // plane starts at its fixed offset whatever the previous put wrote, and put
                    // throws BufferOverflowException if a plane runs past the end.
                    if(format==ImageFormat.YUV_420_888) {
                        frameBuffer.clear();
                        frameBuffer.put(previewPlanes[0].getBuffer());
                        int offset = pixelCount;
                        frameBuffer.position(offset);

                        frameBuffer.put(previewPlanes[1].getBuffer());
                        offset += pixelCount * previewPlanes[1].getPixelStride() / 4;
                        frameBuffer.position(offset);

                        frameBuffer.put(previewPlanes[2].getBuffer());
                        offset += pixelCount * previewPlanes[2].getPixelStride() / 4;
                        frameBuffer.position(offset);

                        // flip sets the limit to pixelCount*2, and get(frameData) needs exactly
                        // that many bytes. The image size must therefore equal the preview size
                        // set in selectCamera.
                        frameBuffer.flip();
                        frameBuffer.get(frameData);
                    } else {
                        frameBuffer.clear();
                        frameBuffer.put(previewPlanes[0].getBuffer());
                        int offset = pixelCount;
                        frameBuffer.position(offset);

                        frameBuffer.put(previewPlanes[1].getBuffer());
                        offset += pixelCount / 2;
                        frameBuffer.position(offset);

                        frameBuffer.put(previewPlanes[2].getBuffer());
                        offset += pixelCount / 2;
                        frameBuffer.position(offset);

                        frameBuffer.flip();
                        frameBuffer.get(frameData);
                    }
                    frameBuffer.rewind();

                    // The first frame pairs the sensor clock in nanoseconds with the wall clock in
                    // seconds; open and close reset timestampCount to 0, so each open sets a new
                    // base.
                    if (timestampCount <= 0) {
                        systemTimeBase = System.currentTimeMillis() / 1000.0;
                        imageTimeBase = image.getTimestamp() / 1000000000.0;

                        timestampCount ++;
                    }
                    if (listener != null&&timestampCount>0){
                        // Wall time plus sensor time elapsed since the first frame: with a base of
                        // 1000.0 s at sensor time 5,000,000,000 ns, a frame at 5,033,000,000 ns
                        // gets 1000.033.
                        double timestamp = (systemTimeBase + image.getTimestamp() / 1000000000.0 - imageTimeBase);
                        listener.onFrameData(frameData, timestamp);
                    }
                }
                image.close();
            }
        }
    };
    @TargetApi(21)
    private class SizeComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            return compareSizes((Size)o1, (Size)o2);
        }

        public int compareSizes(Size size, Size size1) {
            return Long.signum(((long)size.getWidth() * size.getHeight()) - ((long)size1.getWidth() * size1.getHeight()));
        }
    }

    @Override
    @TargetApi(21)
    public float getAperture(){
        return captureRequest == null ? -1.0f : (captureRequest.get(CaptureRequest.LENS_APERTURE)!=null?captureRequest.get(CaptureRequest.LENS_APERTURE):0.0f);
    }

    @Override
    @TargetApi(21)
    public int open(Context context, int width,int height, boolean frontFacing){
        // Returns 0 once the open request is sent, and the device is ready only after onOpened;
        // returns 3 for denied permission, no suitable camera, lock timeout or an exception. The
        // listener receives 2, 4, 3 or 1 for those four cases.
        super.open(context,width,height,frontFacing);
        state = Camera2Controller.STATE_OPENING;

        // A result of 1 from checkPermission is handled as permission denied.
        if (InsightARManager.checkPermission(context) == 1) {
            Logger.error(TAG,"ERR_CAMERA_PERMISION");
            state = Camera2Controller.STATE_ERROR;
            if (listener != null){
                listener.onCameraError(2);
            }
            return 3;
        }

         captureSession = null;
         cameraLock = new Semaphore(1);
         // Each open starts from YUV_420_888, so the image listener detects the chroma layout
         // again.
         imageFormat = ImageFormat.YUV_420_888;
         startBackgroundThread();
         int errorCode = selectCamera(context);

        if (errorCode != 0){
            stopBackgroundThread();
            cameraLock = null;
            state = Camera2Controller.STATE_ERROR;
            if (listener != null){
                listener.onCameraError(4);
            }
            return errorCode;
        }
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // The semaphore was just created with one permit, so this normally succeeds at once;
            // the permit stays held until a device callback returns it.
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                state = Camera2Controller.STATE_ERROR;
                if (listener != null){
                    listener.onCameraError(3);
                }
                return 3;
            }
            manager.openCamera(cameraId,deviceStateCallback, backgroundHandler);
        } catch (Exception e){
            e.printStackTrace();
            Logger.error(TAG,"--camera open Error:\n" + (Log.getStackTraceString(e)));
            stopBackgroundThread();
            cameraLock = null;
            state = Camera2Controller.STATE_ERROR;
            errorCode =  1;
            if (listener != null){
                listener.onCameraError(errorCode);
            }
            return 3;
        }
        return  0;
    }

    @Override
    @TargetApi(21)
    public float getExposureTime(){
        return captureRequest == null ? -1.0f :(captureRequest.get(CaptureRequest.SENSOR_EXPOSURE_TIME)!=null?captureRequest.get(CaptureRequest.SENSOR_EXPOSURE_TIME) * 0.00000001f:0.0f);
    }

    @TargetApi(21)
    @Override
    public float getSensitivity(){
        return captureRequest == null ? -1.0f : (captureRequest.get(CaptureRequest.SENSOR_SENSITIVITY)!=null?captureRequest.get(CaptureRequest.SENSOR_SENSITIVITY):0.0f);
    }

    @SuppressLint("NewApi")
    @Override
    @TargetApi(21)
    public void startAutoFocus(){
        if (autoFocusing||previewRequestBuilder==null||captureSession==null){
            return;
        }

        try {
            captureSession.stopRepeating();
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            CaptureRequest request = previewRequestBuilder.build();
            captureSession.setRepeatingRequest(request,captureCallback,backgroundHandler);
            autoFocusing = true;
        } catch (Exception e){
            e.printStackTrace();
            Logger.error(TAG,"--camera openAutoFocus Error:" + (Log.getStackTraceString(e)));
        }
    }

    @SuppressLint("NewApi")
    @Override
    @TargetApi(21)
    public void cancelAutoFocus(){
        if (!autoFocusing||previewRequestBuilder==null||captureSession==null){
            return;
        }

        try {
            captureSession.stopRepeating();
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            CaptureRequest request = previewRequestBuilder.build();
            captureSession.setRepeatingRequest(request,captureCallback,backgroundHandler);
            autoFocusing = false;
        } catch (Exception e){
            e.printStackTrace();
            Logger.error(TAG,"--camera cancleAutoFocus Error:" + (Log.getStackTraceString(e)));
        }
    }

    @Override
    @TargetApi(21)
    public int close(){
        super.close();
        if (null == cameraLock){
            return 0;
        }

        stopRepeatingSession();
        try {
            cameraLock.acquire();

            if (null != cameraDevice) {
                cameraDevice.close();
            }
        }  catch (Exception e){
            e.printStackTrace();
            Logger.error(TAG,"--camera close Error." + (Log.getStackTraceString(e)));
        }
        return 1;
    }

}

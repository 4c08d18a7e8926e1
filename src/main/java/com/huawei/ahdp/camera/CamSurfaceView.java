/*
 * Hosts the camera capture and encoding path behind a one-pixel SurfaceView. When the surface is
 * created, it opens a legacy Camera with NV21 preview at the requested size and frame rate. Each
 * preview frame is fed into an H.264 MediaCodec encoder, and an H264StreamSender thread drains the
 * encoded output to native code. A destroyed surface or a media-server error tears everything down
 * through stopCamera. HDPCameraService.BusyCameraID holds the camera id from construction and is
 * reset to -1 on teardown.
 */
package com.huawei.ahdp.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.huawei.ahdp.utils.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;

@SuppressLint({ "DefaultLocale", "InlinedApi" })
public class CamSurfaceView extends SurfaceView implements
        SurfaceHolder.Callback {

    // Non-null only between a successful open in surfaceCreated and stopCamera.
    public Camera camera = null;

    int width = 640;
    int height = 480;
    // Requested preview and encoder rate; logAndAdjustParameters may replace it with the nearest
    // rate the camera supports.
    int frameRate = 10;
    // Cap for the derived bitrate: 500 * 10000 = 5,000,000 bits per second.
    private int maxBitrate = 500 * 10000;
    private int bitrate = 50 * 10000;
    // Set true only after the encoder, sender and preview thread have all been started; cleared by
    // stopCamera.
    public boolean running = false;
    private H264StreamSender streamSender = null;
    MediaCodec encoder = null;

    public int cameraId = -1;


    public CamSurfaceView(Context context, int cameraId, int width, int height) {
        super(context);

        this.cameraId = cameraId;
        this.width = width;
        this.height = height;
        // Uses two bits per pixel: 640x480 gives 614,400 and 1920x1080 gives 4,147,200. Both are
        // under the cap, while 2560x1440 gives 7,372,800 and is cut to 5,000,000.
        this.bitrate = width * height * 2;

        if (bitrate > maxBitrate) {
            bitrate = maxBitrate;
        }

        Log.i("CamSurfaceView", "cameraDeviceID=" + this.cameraId
                + ", width=" + this.width
                + ", height=" + this.height
                + ", bitrate" + this.bitrate);

        // Marks the camera busy as soon as the view exists, before the camera is actually opened.
        HDPCameraService.BusyCameraID = cameraId;

        // A one-pixel surface serves only as the preview target handed to the camera, so nothing
        // visible is drawn.
        getHolder().setFixedSize(1, 1);
        getHolder().addCallback(this);
    }
    // Logs the camera's supported sizes, rates and formats, then corrects frameRate if the camera
    // does not list it. The preview size is not checked here.
    private void logAndAdjustParameters(Camera.Parameters parameters) {
        // 获取所有支持的预览尺寸
        List<Camera.Size> supportedSizes = parameters.getSupportedPreviewSizes();
        StringBuilder supportedSizesStr = new StringBuilder("Supported resolutions: ");
        for (Iterator<Camera.Size> it = supportedSizes.iterator(); it.hasNext();) {
            Camera.Size size = it.next();
            supportedSizesStr.append(size.width).append("x").append(size.height).append(it.hasNext() ? ", " : "");
        }
        Log.i("CamSurfaceView", "getSupportedPreviewSizes: " + supportedSizesStr.toString());

        // 支持的帧率分辨率
        List<Integer> supportedFrameRates = parameters.getSupportedPreviewFrameRates();
        StringBuilder supportedFrameRatesStr = new StringBuilder("Supported frame rates: ");
        for (Iterator<Integer> it = supportedFrameRates.iterator(); it.hasNext();) {
            supportedFrameRatesStr.append(it.next()).append("fps").append(it.hasNext() ? ", " : "");
        }
        Log.i("CamSurfaceView", "supportedFrameRatesStr: " + supportedFrameRatesStr.toString());

        // 支持的预览格式
        List<Integer> supportedFormats = parameters.getSupportedPreviewFormats();
        StringBuilder supportedFormatsStr = new StringBuilder("Supported preview formats: ");
        for (Iterator<Integer> it = supportedFormats.iterator(); it.hasNext();) {
            supportedFormatsStr.append(it.next()).append("format").append(it.hasNext() ? ", " : "");
        }
        Log.i("CamSurfaceView", "supportedPreviewFormatsStr: " + supportedFormatsStr.toString());

        // 调整帧率以匹配相机支持的帧率
        int closestFrameRate = frameRate; // 默认为设定值
        int minDifference = Integer.MAX_VALUE;
        // Only when the exact rate is missing. Because the comparison is strict, ties keep the
        // earlier entry: for supported [5, 15] both differ by 5 and 5 is chosen, while [15, 30]
        // gives 15.
        if (!supportedFrameRates.contains(closestFrameRate)) {
            // 查找最接近的支持的帧率
            for (int rate : supportedFrameRates) {
                if (Math.abs(rate - frameRate) < minDifference) {
                    closestFrameRate = rate;
                    minDifference = Math.abs(rate - frameRate);
                }
            }
            Log.i("CamSurfaceView", "Frame rate modified: " + frameRate + "->" + closestFrameRate);
            frameRate = closestFrameRate; // 应用修改后的帧率
        }
    }

    // Teardown order matters. The sender thread is interrupted and joined first so it stops
    // dequeuing before the encoder is released. The preview callback is then removed before
    // stopping preview so no further frame reaches the released encoder.
    public void stopCamera() {
        Log.i("CamSurfaceView", "onStopCamera");

        if (streamSender != null) {
            streamSender.stop();
            streamSender = null;
        }
        try {
            // A failing stop is only logged so that release still runs and the codec's resources
            // are freed.
            if (encoder != null) {
                try {
                    encoder.stop();
                } catch (Exception e) {
                    Log.e("CamSurfaceView", "Encoder stop exception: " + e.getMessage());
                }
                encoder.release();
                encoder = null;
            }
        } catch (Exception e) {

        }

        if (camera != null) {
            // Clearing the callback first stops frames from being queued into an encoder that is
            // already null.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            HDPCameraService.BusyCameraID = -1;
            try {
                camera.release();
            } catch (Exception e) {
                Log.e("CamSurfaceView", (e.getMessage() != null ? e.getMessage() : "unknown error"));
            }
            camera = null;
        }
        running = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        Log.i("CamSurfaceView", "surfaceChanged begin. " + "width=" + width
                + ", height=" + height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder arg0) {
        Log.i("CamSurfaceView", "surfaceCreated begin.");

        boolean started = false;
        // A repeated surface creation while capturing first tears the old session down, so a fresh
        // camera is opened below.
        if (running && camera != null) {
            stopCamera();
        }

        boolean opened = true;

        if (camera == null) {
            try {
                Log.i("CamSurfaceView", "Open camera " + cameraId);
                camera = Camera.open(cameraId);

                // A media-server death invalidates the Camera object, so the whole session,
                // including the encoder and sender, is stopped; other error codes are only logged.
                camera.setErrorCallback(new Camera.ErrorCallback() {
                    public void onError(int error, android.hardware.Camera arg1) {

                        if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
                            // We got a "Media server died" error.
                            // The media server has crashed, which means the
                            // camera object is no longer valid.
                            Log.e("CamSurfaceView",
                                    "Camera Media server died! cameraIndex="
                                            + cameraId);
                            stopCamera();

                        } else {
                            Log.e("CamSurfaceView",
                                    "Error unknown with the camera: " + error);
                        }
                    }
                });

                Camera.Parameters parameters = camera.getParameters();
                // Runs before the size and rate are applied so that setPreviewFrameRate receives a
                // rate the camera lists.
                logAndAdjustParameters(parameters);
                parameters.setPreviewSize(width, height);
                parameters.setPreviewFormat(ImageFormat.NV21);
                parameters.setPreviewFrameRate(frameRate);
                camera.setParameters(parameters);
                camera.setPreviewDisplay(CamSurfaceView.this.getHolder());
            } catch (Exception e) {
                Log.e("CamSurfaceView", "Exception: " + e.getMessage());
                Log.e("CamSurfaceView", "Can not open camera");
                // Nothing else is started and running stays false, so stopCamera is not called for
                // this path.
                opened = false;
            }
        }

        if (opened) {
            Log.i("CamSurfaceView", "after createCamera");
            // 有可能因为没有创建camera而导致camera==null
            // 那么下面语句camera.setPreviewCallback会出现异常
            if (camera == null) {
                started = false;
                Log.e("CamSurfaceView", "Camera is not opened!");
            } else {
                boolean encoderReady = false;
                try {
                    encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    try {
                        // Encoder dimensions equal the preview size, so every accepted preview
                        // frame fills exactly one encoder input.
                        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
                        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar );
                        // MediaFormat reads this value in seconds, so a key frame is requested
                        // only every 100 seconds.
                        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 100);
                        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                        encoder.start();
                        encoderReady = true;
                    } catch (Exception e) {
                        Log.i("CamSurfaceView", "MediaCodec start exception: " + e.getMessage());
                    }
                } catch(IOException e) {
                    Log.e("CamSurfaceView", "Create encoder type: " + MediaFormat.MIMETYPE_VIDEO_AVC + " exception: " + e.getMessage());
                }
                // The preview callback is attached only when the encoder was configured and
                // started, so no frame is ever queued into an unconfigured codec.
                if (encoderReady)
                {
                    ByteBuffer[] inputBuffers = encoder.getInputBuffers();
                    camera.setPreviewCallback(new Camera.PreviewCallback() {
                        public void onPreviewFrame(byte[] data, Camera camera) {
                            // Waits at most a quarter of one frame period in microseconds: 10 fps
                            // gives 1000000/10/4 = 25,000 µs. If no input buffer frees up in time,
                            // the frame is dropped with a log.
                            long input_Timeout = 1000000/frameRate/4;
                            int bufferIndex = encoder.dequeueInputBuffer(input_Timeout);
                            if (bufferIndex >= 0)
                            {
                                // An NV21 frame is width*height luma bytes plus half as many
                                // chroma bytes: 640x480 needs 460,800 bytes. Any other length is
                                // skipped.
                                if (data.length == width*height*3/2)
                                {
                                    // Reorders chroma from NV21's V-then-U order to the U-then-V
                                    // order of the COLOR_FormatYUV420SemiPlanar input declared
                                    // above. The data array is modified in place.
                                    covertNV21ToH264(data, width, height);

                                    inputBuffers[bufferIndex].clear();
                                    inputBuffers[bufferIndex].put(data, 0, data.length);

                                    // The timestamp is the current monotonic time in microseconds,
                                    // the unit MediaCodec expects for presentation time.
                                    encoder.queueInputBuffer(bufferIndex, 0, data.length, System.nanoTime()/1000, 0);
                                }
                                else
                                {
                                    Log.e("CamSurfaceView", "Data length != width*height*1.5, maybe not NV21 format.");
                                }
                            } else {
                                Log.e("CamSurfaceView", "No buffer available! bufferIndex=" + bufferIndex);
                            }
                        }

                        // Swaps each V/U byte pair of the chroma plane in place.
                        private void covertNV21ToH264(byte[] data, int width, int height)
                        {
                            // For 640x480 the chroma plane starts at byte 307,200 and holds
                            // 153,600 bytes, giving 76,800 pair swaps.
                            for (int j = 0; j < (width*height) / 2; j += 2)
                            {
                                byte b = data[width*height + j];
                                data[width*height + j] = data[width*height + j + 1];
                                data[width*height + j + 1] = b;
                            }
                        }
                    });
                    started = true;
                }
            }

            // A missing camera or a failed encoder releases anything partly set up and leaves
            // running false.
            if (!started) {
                stopCamera();
            } else {
                Log.i("CamSurfaceView", "after createMediaCodec");

                // The sender drains the already started encoder on its own thread, so output is
                // consumed before the first preview frame arrives.
                streamSender = new H264StreamSender(encoder, cameraId, width, height);
                streamSender.start2();
                Log.i("CamSurfaceView", "after H264StreamSender start");

                if (camera != null) {
                    // startPreview runs on a separate thread, so running becomes true before
                    // preview has actually begun; a failed start is only logged there.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                camera.startPreview();
                            } catch (Exception e) {
                                Log.i("CamSurfaceView", "start preview failed " + e.getMessage());
                            }
                        }
                    }).start();
                }

                Log.i("CamSurfaceView", "after startPreview");
                running = true;
            }
        }

    }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("CamSurfaceView", "surfaceDestroyed begin. ");

        stopCamera();
        // Cleared again here, even if stopCamera skipped it because no camera was open.
        HDPCameraService.BusyCameraID = -1;
    }

}

/*
 * Provides two independent helpers: appending raw bytes to a file under the external storage root,
 * and a single H.264 encoder shared through a static field. The encoder is used in a fixed order.
 * initMediaCodec creates and starts it, runH264Encode is called once per raw frame, and
 * releaseMediaCodec stops it and clears the field so that initMediaCodec can build a new one.
 * Encoded output never returns to the caller; runH264Encode passes each encoded chunk to
 * HdpPluginNatives.nHdpUsbSendEncoderBuffer.
 */
package com.huawei.ahdptc.session;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.huawei.ahdp.model.HdpPluginNatives;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class UsbEncode {
    private static final String TAG = "UsbEncode";

    /**
     * Appends bytes to the file named str in the external storage root, creating the file first if
     * it is absent. Because the stream opens in append mode, repeated calls accumulate. Failures
     * are logged, not thrown.
     */
    public static void createFileWithByte(byte[] bytes, String str) {

        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        File file = new File(Environment.getExternalStorageDirectory(), str); // 获取根目录
        try {

            if (!file.exists()) {
                file.createNewFile();
            }

            fos = new FileOutputStream(file, true);
            bos = new BufferedOutputStream(fos);

            bos.write(bytes);
            bos.flush();

        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    Log.e(TAG, "Exception: " + e1.getMessage());
                }
            }

            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e1) {
                    Log.e(TAG, "Exception: " + e1.getMessage());
                }
            }
        }
    }

    // Encode part
    private static MediaCodec encoder;

    /**
     * Does nothing if an encoder already exists, so the width, height and rates of a second call
     * are ignored until releaseMediaCodec runs. If any step fails, the partly built encoder is
     * released and left null, and runH264Encode then just logs and returns.
     */
    public static void initMediaCodec(int width, int height, int bitRate, int frameRate) {
        if (null != encoder) {
            Log.i(TAG, "initMediaCodec fail.");
            return;
        }

        try {
            encoder = MediaCodec.createEncoderByType("Video/AVC");

            MediaFormat format = MediaFormat.createVideoFormat("Video/AVC", width, height);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            // COLOR_FormatYUV420Planar -- I420
            // COLOR_FormatYUV420SemiPlanar -- NV12
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            // This key is measured in seconds, so a key frame is requested about every 100
            // seconds.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 100);

            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            if (encoder != null) {
                encoder.release();
                encoder = null;
            }
        }
    }

    /**
     * A failing stop is logged, but release and the reset to null still run, so a later
     * initMediaCodec can start fresh.
     */
    public synchronized static void releaseMediaCodec() {
        if (encoder != null) {
            try {
                encoder.stop();
            } catch (Exception e) {
                Log.e(TAG, "releaseMediaCodec Exception: " + e.getMessage());
            }
            encoder.release();

            encoder = null;
        }
    }

    @RequiresApi
    public static void runH264Encode(byte[] input, int result) {
        if (null == encoder) {
            Log.i(TAG, "runH264Encode fail.");
            return;
        }

        if (null == input || input.length != result) {
            Log.i(TAG, "invaild inpute data to run h264 encode");
            return;
        }

        try {
            int inputIndex = encoder.dequeueInputBuffer(-1);
            if (inputIndex >= 0) {
                ByteBuffer buffer = encoder.getInputBuffer(inputIndex);
                buffer.clear();
                buffer.put(input);

                // The timestamp is in microseconds: a nanoTime of 5,000,000,000 gives 5,000,000.
                encoder.queueInputBuffer(inputIndex, 0, input.length, System.nanoTime() / 1000, 0);
            }

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int outputIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);
            while (outputIndex >= 0) {
                ByteBuffer outputBuffer = encoder.getOutputBuffer(outputIndex);
                // Each chunk is copied into its own array so the codec buffer can be released
                // before the next dequeue.
                byte[] outData = new byte[outputBuffer.remaining()];
                outputBuffer.get(outData, 0, outData.length);

                HdpPluginNatives.nHdpUsbSendEncoderBuffer(outData, outData.length);

                encoder.releaseOutputBuffer(outputIndex, false);
                outputIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }
}

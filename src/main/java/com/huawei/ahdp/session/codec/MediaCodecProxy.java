/*
 * Holds a single process-wide video decoder behind a lazily created singleton. Construction first
 * asks MediaCodecHISIExtraAction for the vendor decoder and falls back to the platform's generic
 * AVC decoder when that returns null. An IOException from the fallback is only logged, leaving
 * mCodec null. mReady stays false after construction.
 */
package com.huawei.ahdp.session.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import androidx.annotation.RequiresApi;

import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.utils.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

@RequiresApi
public class MediaCodecProxy implements LibHDP.CodecListener {
    /**
     * Set once by getInstance and never cleared, so every caller shares the same decoder fields.
     */
    private static MediaCodecProxy sInstance = null;

    private MediaCodec mCodec = null;
    private boolean mReady = false;

    private int mInputTimeoutUs = 5000;
    private int mOutputTimeoutUs = 5000;
    private boolean mRunning = true;

    private final Object mLock= new Object();

    private ByteBuffer[] mInputBuffers = null;
    private LibHDP.UIEventListener mUiEventListener = null;
    private LinkedList<Long> mTimestampQueue = null;

    /**
     * Synchronized so that two threads racing on the first call cannot both run the constructor.
     */
    public static synchronized MediaCodecProxy getInstance() {
        if (null == sInstance) {
            sInstance = new MediaCodecProxy();
        }
        return sInstance;
    }

    class RenderRunnable implements Runnable {
        @Override
        public void run() {
            // Always fails: this runnable must not be scheduled.
            throw null;
        }
    }

    private MediaCodecProxy() {
        if (mCodec != null) {
            Log.w("MediaCodecProxy", "MediaCodec Init Already");
            return;
        }

        try {
            // A null result, which means the vendor creation threw and also disabled the vendor
            // extras, is the only case that triggers the generic decoder below.
            mCodec = MediaCodecHISIExtraAction.getHISIMediaCode();
            if (mCodec == null) {
                mCodec = MediaCodec.createDecoderByType("video/avc");
            }
        } catch (IOException e) {
            Log.e("MediaCodecProxy", "Exception: " + e);
        }
       Log.v("MediaCodecProxy", "create the decoder success.");

        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 3840, 2160);
        mReady = false;
    }
}

/*
 * Checks in the background, on API 24 and later, whether one named AVC hardware decoder exists,
 * supports adaptive playback and acknowledges a vendor video-scene request. doInBackground runs
 * checkHwDecoder off the UI thread, and onPostExecute stores the result on the UI thread, so
 * getSupported reads false until the task has finished. The probe configures the decoder for a
 * 16x16 stream onto an ImageReader surface and counts support only when the output format reports
 * the ready key as 1.
 */
package com.huawei.ahdp.utils;

import android.graphics.ImageFormat;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Surface;

/**
 * 使用AsyncTask异步检测HW解码器能力，不影响UI更新或用户交互
 */
public class HwDecodeCheckTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "HwDecodeCheckTask";

    /**
     * Looked up by exact component name; if creation fails for any reason, the decoder counts as
     * unsupported.
     */
    private static final String HW_AVC_DECODER = "OMX.hisi.video.decoder.avc";

    private static final String PARAM_VIDEO_SCENE_REQUEST = "vendor.hisi-ext-video-dec-avc.video-scene-for-cloud-pc-req";

    private static final String PARAM_VIDEO_SCENE_READY = "vendor.hisi-ext-video-dec-avc.video-scene-for-cloud-pc-rdy";

    /**
     * Written only in onPostExecute, so it stays false while the task runs or if it is cancelled.
     */
    private boolean supported = false;

    public boolean getSupported() {
        return supported;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        supported = result;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return checkHwDecoder();
    }

    protected Boolean checkHwDecoder() {
        MediaCodec codec;
        String videoMime = MediaFormat.MIMETYPE_VIDEO_AVC;
        int probeSize = 16;

        // android API版本小于7.0（API 24）则直接返回false
        if (Build.VERSION.SDK_INT < 24) {
            return false;
        }

        try {
            codec = MediaCodec.createByCodecName(HW_AVC_DECODER);
        } catch (Exception e) {
            return false;
        }

        if (codec == null) {
            return false;
        }

        MediaCodecInfo mediaCodecInfo = codec.getCodecInfo();
        if (mediaCodecInfo != null) {
            MediaCodecInfo.CodecCapabilities capabilities = mediaCodecInfo.getCapabilitiesForType(videoMime);
            if (capabilities != null) {
                // A decoder without adaptive playback is released and rejected; if codec info or
                // capabilities are missing, this check is skipped and the probe continues.
                if (!capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback)) {
                    Log.w(TAG, "MediaCodec doesn't support adaptive playback");
                    codec.release();
                    return false;
                }
            }
        }

        MediaFormat format = new MediaFormat();
        format.setInteger(MediaFormat.KEY_WIDTH, probeSize);
        format.setInteger(MediaFormat.KEY_HEIGHT, probeSize);
        format.setString(MediaFormat.KEY_MIME, videoMime);
        // Sends the request key as 1 and seeds the ready key with -1; an absent ready key or any
        // value other than 1 in the output format fails the check.
        format.setInteger(PARAM_VIDEO_SCENE_REQUEST, 1);
        format.setInteger(PARAM_VIDEO_SCENE_READY, -1);

        // A 16x16 YUV reader with two buffers only gives configure a surface; no frame is ever
        // decoded.
        ImageReader imageReader = ImageReader.newInstance(probeSize, probeSize, ImageFormat.YUV_420_888, 2);
        if (imageReader == null) {
            codec.release();
            return false;
        }

        Surface surface = imageReader.getSurface();
        if (surface == null) {
            codec.release();
            imageReader.close();
            return false;
        }

        try {
            codec.configure(format, surface, null, 0);
        } catch (Exception e) {
            codec.release();
            imageReader.close();
            return false;
        }
        int videoSceneReady = 0;
        // Read before release, because getOutputFormat needs a configured codec.
        MediaFormat outFmt = codec.getOutputFormat();
        if (outFmt != null && outFmt.containsKey(PARAM_VIDEO_SCENE_READY)) {
            videoSceneReady = outFmt.getInteger(PARAM_VIDEO_SCENE_READY);
        }
        codec.release();
        imageReader.close();

        if (videoSceneReady != 1) {
            return false;
        }

        return true;
    }
}

/*
 * Creates a vendor-specific AVC video decoder by its exact component name, and then tags a
 * MediaFormat with vendor extension keys and checks whether that decoder reported itself ready.
 * The static sHisiEnabled flag is shared by all three methods. A failed creation clears it, after
 * which setExtraFormatProp does nothing and HISICodecReady returns false.
 */
package com.huawei.ahdp.session.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.huawei.ahdp.utils.Log;

import java.io.IOException;

public class MediaCodecHISIExtraAction {
    /**
     * Starts true, so both the format keys and the readiness check are active until a
     * getHISIMediaCode call fails.
     */
    private static boolean sHisiEnabled = true;

    public static MediaCodec getHISIMediaCode() {
        try {
            // Returns null rather than throwing on IOException, so callers can fall back to
            // another decoder.
            return MediaCodec.createByCodecName("OMX.hisi.video.decoder.avc");
        } catch (IOException e) {
            Log.e("VideoDecoder", "Exception: " + e);
            sHisiEnabled = false;
            return null;
        }
    }

    public static void setExtraFormatProp(MediaFormat format) {
        if (!sHisiEnabled)
            return;
        format.setInteger("vendor.hisi-ext-video-dec-avc.video-scene-for-cloud-pc-req", 1);
        // The readiness key is sent as -1 here. HISICodecReady later reads the same key back from
        // the output format and accepts only 1.
        format.setInteger("vendor.hisi-ext-video-dec-avc.video-scene-for-cloud-pc-rdy", -1);
        format.setInteger("vendor.hisi-ext-video-dec-avc.video-scene-for-cloud-pc-frm-stride", 0);
        format.setInteger("vendor.hisi-ext-video-dec-avc.video-scene-for-cloud-pc-frm-scan-lines", 0);
        format.setInteger("vendor.hisi-ext-video-dec-avc.video-scene-for-cloud-pc-frm-chroma-offset", 0);
        format.setInteger("vendor.hisi-ext-video-dec-avc.video-scene-for-cloud-pc-frm-num-min", 0);
    }

    public static boolean HISICodecReady(MediaCodec codec) {
        if (!sHisiEnabled) {
            return false;
        }

        int oneinoneout = codec.getOutputFormat().getInteger("vendor.hisi-ext-video-dec-avc.video-scene-for-cloud-pc-rdy");
        if (oneinoneout != 1) {
            Log.e("VideoDecoder", "MediaCodec can not support on in one out");
            return false;
        } else {
            Log.i("VideoDecoder", "onein one out MediaCodec Init Success");
            return true;
        }
    }

		/**
		 * Always true, whatever the codec state.
		 */
		public static boolean useThreadToRender() {
			return true;
		}
}

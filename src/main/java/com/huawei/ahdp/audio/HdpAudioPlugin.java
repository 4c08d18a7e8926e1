/*
 * Connects Android audio state to the native layer. The constructor registers the instance with
 * the HdpPluginNativeCall singleton so native code can ask for the output format. init stores the
 * context and registers a headset-plug receiver, which forwards connect and disconnect events to
 * HdpPluginNatives. UnInit removes that receiver. init must come before register and
 * onRequestNativePlayFormot, because both use the stored context.
 */
package com.huawei.ahdp.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import androidx.annotation.Keep;

import com.huawei.ahdp.model.HdpPluginNativeCall;
import com.huawei.ahdp.model.HdpPluginNatives;
import com.huawei.ahdp.model.IHdpPlugin;
import com.huawei.ahdp.utils.Log;

@Keep
public class HdpAudioPlugin implements IHdpPlugin, HdpPluginNativeCall.AudioListener {

    private static final String TAG = "HdpAudioPlugin";

    /**
     * Set only by init, and only with a non-null context; unregister treats null as nothing to
     * undo.
     */
    private Context mContext;

    /**
     * Null until register runs, and cleared again by unregister, so a second unregister does
     * nothing.
     */
    HeadsetPlugReceiver headsetPlugReceiver;

    public HdpAudioPlugin()
    {
        Log.i(TAG, "HdpAudioPlugin construct");
    	HdpPluginNativeCall.getInstance().SetAudioListener(this);
    }

    public void UnInit()
    {
        unregister();
    }

    public void init(Context context)
    {
        if(context == null){
            return;
        }
        Log.i(TAG, "audio init");

        mContext = context;
        register();
    }

    @Override
    public int[] onRequestNativePlayFormot() {
        // Defaults to {0, 0}; native code receives these zeros when the service or either property
        // is unavailable.
        int[] freqAndSampleRate = new int[] {0, 0};
        try {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(
                    Context.AUDIO_SERVICE);
            String freq = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            String sampleRate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            // Both values are parsed before either is stored, so a failed parse leaves both
            // entries zero rather than half-filled.
            int freqInt = Integer.parseInt(freq);
            int sampleRateInt = Integer.parseInt(sampleRate);
            freqAndSampleRate[0] = freqInt;
            freqAndSampleRate[1] = sampleRateInt;
        } catch (Exception e) {
            Log.d(TAG, "onRequestNativePlayFormot failed! Exception: " + e.getMessage());
        }
        return freqAndSampleRate;
    }

  public  void register() {
        headsetPlugReceiver = new HeadsetPlugReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        mContext.registerReceiver(headsetPlugReceiver, intentFilter);
    }

	    public  void unregister() {
	        if (mContext == null || headsetPlugReceiver == null) {
	            return;
	        }
	        mContext.unregisterReceiver(headsetPlugReceiver);
	        headsetPlugReceiver = null;
	    }

	    class HeadsetPlugReceiver extends BroadcastReceiver {


	        @Override
	        public void onReceive(Context context, Intent intent) {
	            // A broadcast without the "state" extra is ignored; so is any state other than 0
	            // (unplugged) or 1 (plugged).
	            if (intent.hasExtra("state")) {
	                if (intent.getIntExtra("state", 0) == 0) {
	                    HdpPluginNatives.nHdpAudioDevChangeEvent(false);
	                    Log.i(TAG, "audio device disconnet");

	                }
	                else if (intent.getIntExtra("state", 0) == 1) {
	                    HdpPluginNatives.nHdpAudioDevChangeEvent(true);
	                    Log.i(TAG, "audio device connect");
	                }
	            }
	        }
	    }


}

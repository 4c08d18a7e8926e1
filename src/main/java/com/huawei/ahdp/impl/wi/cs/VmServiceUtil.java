/*
 * Keeps a connection to a bound VM service and forwards its state changes to an optional listener,
 * while probing hardware video decode support in the background. The constructor first starts the
 * service, then calls the death recipient directly, so the same retry loop does both the first
 * bind and every rebind. onServiceConnected stores the service interface, links the death
 * recipient to it, registers the callback and sets serviceBound, which ends the retry loop. The
 * bind flag and service reference are shared by the binder callbacks, the retry thread and
 * forceQuit; serviceLock guards linking and starting the loop.
 */
package com.huawei.ahdp.impl.wi.cs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import com.huawei.ahdp.session.HwCloudParam;
import com.huawei.ahdp.session.IVmCallback;
import com.huawei.ahdp.session.IVmService;
import com.huawei.ahdp.session.VmService;

public class VmServiceUtil {
    private static final String TAG = "TrampolineAui";
    /**
     * Set only by forceQuit, to 1000, after the VM is released.
     */
    protected int reconnectDelay;
    protected boolean vmInstanceActive;
    /**
     * Written on the main thread by HwDecodeCheckTask.onPostExecute. It stays false until the
     * probe finishes, and for good on devices below API 24.
     */
    protected boolean hwDecodeSupported;
    protected IVmService vmService;
    /**
     * Null until setListener is called; state changes that arrive before then are dropped.
     */
    VmServiceUtilListener listener = null;
    public String vmIdentity = "";
    /**
     * Registered with the service on each connection, so a rebound service reports through the
     * same stub.
     */
    protected IVmCallback.Stub vmCallback = new IVmCallback.Stub() {
        @Override
        public void reGetAccessToken() {
        }

        @Override
        public void vmStateChanged(HwCloudParam cloudParam, int state, int code, int subCode) {
            if (VmServiceUtil.this.listener != null){
                VmServiceUtil.this.listener.onVmStateChanged(cloudParam, state, code, subCode);
            }
        }
    };
    private Context context = null;
    /**
     * serviceLock serializes linking and registration against the start of the rebind loop;
     * waitLock wakes threads waiting for a connection, but only while waitingForService is true.
     */
    private final Object serviceLock = new Object();
    private final Object waitLock = new Object();
    private boolean serviceBound = false;
    private boolean waitingForService = false;
    public ReVmDeathRecipient deathRecipient = new ReVmDeathRecipient();
    public ReVmServiceConnection serviceConnection = new ReVmServiceConnection();

    /**
     * Runs the decoder probe off the main thread and publishes the result on the main thread.
     */
    public class HwDecodeCheckTask extends AsyncTask<Void, Void, Boolean> {

        @Override // android.os.AsyncTask
        protected Boolean doInBackground(Void... params) {
            return checkAdaptivePlayback();
        }

        @Override // android.os.AsyncTask
        protected void onPostExecute(Boolean streamingSupported) {
            // Unboxing is safe here because checkAdaptivePlayback returns only true or false,
            // never null.
            VmServiceUtil.this.hwDecodeSupported = streamingSupported.booleanValue();
        }

        // Probes the HiSilicon AVC decoder for adaptive playback and the cloud PC video scene extension.
        protected Boolean checkAdaptivePlayback() {
            MediaCodec mediaCodec;
            try {
                // If no codec has this name, creation throws, and that is treated as unsupported.
                mediaCodec = MediaCodec.createByCodecName("OMX.hisi.video.decoder.avc");
            } catch (Exception e) {
                return false;
            }
            if (mediaCodec == null) {
                return false;
            }
            MediaCodecInfo mediaCodecInfo = mediaCodec.getCodecInfo();
            if (mediaCodecInfo != null) {
                MediaCodecInfo.CodecCapabilities capabilities = mediaCodecInfo.getCapabilitiesForType("video/avc");
                // When the capabilities are null, the adaptive playback check is skipped and the
                // probe continues.
                if (capabilities != null && !capabilities.isFeatureSupported("adaptive-playback")) {
                    Log.w(VmServiceUtil.TAG, "MediaCodec doesn't support adaptive playback");
                    mediaCodec.release();
                    return false;
                }
            }
            // A 16x16 format is enough to configure the codec. The ready key is seeded with -1, so
            // only a codec that writes 1 back counts as ready.
            MediaFormat mediaFormat = new MediaFormat();
            mediaFormat.setInteger("width", 16);
            mediaFormat.setInteger("height", 16);
            mediaFormat.setString("mime", "video/avc");
            mediaFormat.setInteger("vendor.hisi-ext-video-dec-avc.video-scene-for-cloud-pc-req", 1);
            mediaFormat.setInteger("vendor.hisi-ext-video-dec-avc.video-scene-for-cloud-pc-rdy", -1);
            // The ImageReader supplies the output surface that configure needs, with room for two
            // images.
            ImageReader imageReader = ImageReader.newInstance(16, 16, 35, 2);
            if (imageReader == null) {
                mediaCodec.release();
                return false;
            }
            Surface surface = imageReader.getSurface();
            if (surface == null) {
                mediaCodec.release();
                imageReader.close();
                return false;
            }
            try {
                // configure throws when it rejects the format; the codec and reader are freed
                // before returning false.
                mediaCodec.configure(mediaFormat, surface, null, 0);
            } catch (RuntimeException e) {
                mediaCodec.release();
                imageReader.close();
                return false;
            }
            // Starts at 0, so a missing key gives false, and so does an unchanged -1; only an
            // output value of 1 returns true.
            int rdy = 0;
            MediaFormat outputFormat = mediaCodec.getOutputFormat();
            if (outputFormat != null && outputFormat.containsKey("vendor.hisi-ext-video-dec-avc.video-scene-for-cloud-pc-rdy")) {
                rdy = outputFormat.getInteger("vendor.hisi-ext-video-dec-avc.video-scene-for-cloud-pc-rdy");
            }
            // Every return path frees the codec, and the reader once it exists, so the probe holds
            // no resources.
            mediaCodec.release();
            imageReader.close();
            return rdy == 1;
        }
    }

    public VmServiceUtil(Context context1) {
        // The probe runs only on API 24 and higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            new HwDecodeCheckTask().execute(new Void[0]);
        }
        this.context = context1;
        HandlerThread ht = new HandlerThread("trmp-aui");
        ht.start();
        new Handler(ht.getLooper());
        ht.quitSafely();
        // Starting the service before binding keeps it running apart from this client's binding.
        Intent intent = new Intent(this.context, VmService.class);
        this.context.startService(intent);
        // Calling binderDied directly reuses the rebind loop for the first bind.
        this.deathRecipient.binderDied();
    }

    protected class ReVmDeathRecipient implements IBinder.DeathRecipient {
        protected ReVmDeathRecipient() {
        }

        @Override // IBinder.DeathRecipient
        public void binderDied() {
            // The lock is held only while the thread is created; the loop itself runs without it.
            synchronized (VmServiceUtil.this.serviceLock) {
                Log.i(VmServiceUtil.TAG, "binderDied, need bindservice.");
                VmServiceUtil.this.serviceBound = false;
                new Thread(() -> {
                    try {
                        int retry = 0;
                        while (true) {
                            // Makes at most 10 bind attempts 200 ms apart, about 2 seconds, and
                            // stops early once onServiceConnected sets serviceBound.
                            if (VmServiceUtil.this.serviceBound || retry >= 10) {
                                break;
                            }
                            retry++;
                            Intent intent = new Intent(VmServiceUtil.this.context, (Class<?>) VmService.class);
                            // The action is the AIDL interface name, so the bind intent names both
                            // the class and the interface.
                            intent.setAction(IVmService.class.getName());
                            Log.i(VmServiceUtil.TAG, "Begin bind VmService, retry: " + retry);
                            VmServiceUtil.this.context.bindService(intent, VmServiceUtil.this.serviceConnection, Context.BIND_AUTO_CREATE);
                            Thread.sleep(200);
                        }
                    } catch (InterruptedException e) {
                        Log.w(VmServiceUtil.TAG, "Bind server exception: " + e.getMessage());
                    }
                }).start();
            }
        }
    }

    protected class ReVmServiceConnection implements ServiceConnection {
        protected ReVmServiceConnection() {
        }

        @Override // android.content.ServiceConnection
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(VmServiceUtil.TAG, "onServiceConnected begin.");
            // Only the expected service class is accepted; any other component leaves vmService
            // and serviceBound unchanged.
            if (name.getClassName().equals("com.huawei.ahdp.session.VmService")) {
                synchronized (VmServiceUtil.this.serviceLock) {
                    try {
                        // Linking makes a later service death run binderDied and rebind. If
                        // linking fails, it is logged and setup continues.
                        service.linkToDeath(VmServiceUtil.this.deathRecipient, 0);
                    } catch (RemoteException ex) {
                        Log.e(VmServiceUtil.TAG, "Exception: " + ex.getMessage());
                    }
                    VmServiceUtil.this.vmService = IVmService.Stub.asInterface(service);
                    try {
                        VmServiceUtil.this.vmService.registerCallback(VmServiceUtil.this.vmCallback);
                    } catch (RemoteException ex2) {
                        Log.e(VmServiceUtil.TAG, "Exception: " + ex2.getMessage());
                    }
                }
                // Setting this flag ends the retry loop in binderDied, even if registration above
                // failed.
                VmServiceUtil.this.serviceBound = true;
                // Waiters are notified only when one has said it is waiting.
                if (!VmServiceUtil.this.waitingForService) {
                    return;
                }
                synchronized (VmServiceUtil.this.waitLock) {
                    VmServiceUtil.this.waitLock.notifyAll();
                }
            }
        }

        @Override // android.content.ServiceConnection
        public void onServiceDisconnected(ComponentName name) {
            // Clears the reference so forceQuit sees no service; a rebind comes only from the
            // death recipient.
            VmServiceUtil.this.vmService = null;
            VmServiceUtil.this.serviceBound = false;
        }

        /**
         * Order: mark the VM inactive, disable the service, clear the bound flag, release the VM,
         * then set the reconnect delay. A setEnabled failure is caught on its own so releaseVm
         * still runs; a releaseVm failure skips the delay.
         */
        public void forceQuit() {
            if (VmServiceUtil.this.vmService != null) {
                try {
                    VmServiceUtil.this.vmInstanceActive = false;
                    if (VmServiceUtil.this.vmService != null) {
                        try {
                            VmServiceUtil.this.vmService.setEnabled(false);
                        } catch (RemoteException e) {
                            Log.e(VmServiceUtil.TAG, "Exception: " + e.getMessage());
                        }
                    } else {
                        Log.w(VmServiceUtil.TAG, "setVmInstanceStatus mReVmService is null");
                    }
                    VmServiceUtil.this.serviceBound = false;
                    VmServiceUtil.this.vmService.releaseVm();
                    VmServiceUtil.this.reconnectDelay = 1000;
                } catch (RemoteException ex) {
                    Log.w(VmServiceUtil.TAG, "Force HDPClient Quit: " + ex.getMessage());
                }
            } else {
                Log.i(VmServiceUtil.TAG, "vmTerm failed! mReVmService is null.");
            }
        }
    }
    public interface VmServiceUtilListener {
        void onVmStateChanged(HwCloudParam cloudParam, int state, int code, int subCode);
        void onAccessTokenExpired(HwCloudParam cloudParam);
    }

    /**
     * Replaces any earlier listener; passing null stops forwarding.
     */
    public void setListener(VmServiceUtilListener listener){
        this.listener = listener;
    }
}

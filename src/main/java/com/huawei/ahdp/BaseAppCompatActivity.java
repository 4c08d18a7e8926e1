/*
 * Base activity that hides the system bars, binds a local memory-cache service and keeps the
 * device clipboard in step with text held by that service. onCreate binds the service when
 * isBindMemCacheServiceOnCreate allows it. Once connected, a delayed task gets the clipboard
 * manager and the service proxy and fills the clipboard, and onResume schedules the same fill
 * again. onPause removes text from the device clipboard when it matches the service's text.
 * Copying service text into the clipboard needs isSupportClipBoard to return true, which takes an
 * override. The class also locks orientation from settings, builds a custom action bar, forces the
 * app locale into its resources and detects a restart in a new process.
 */
package com.huawei.ahdp;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.huawei.ahdp.clipboard.ClipboardMgr;
import com.huawei.ahdp.clipboard.IMemCacheService;
import com.huawei.ahdp.clipboard.MemCacheService;
import com.huawei.ahdp.core.R;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.session.HwCloudParam;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.PcModeUtils;
import com.huawei.ahdp.utils.fullscreen.FullScreenUtils;

/**
 * 基类 剪切板功能
 *
 */
public class BaseAppCompatActivity extends AppCompatActivity
{
    protected float touchStartX;
    protected float touchStartY;


    // 服务器address
    protected String serverUrl;

    private final static String TAG = "BaseAppCompatActivity";

    /**
     * Bundle key for a process id; isHdpProcessKilled compares the stored value with the current
     * pid.
     */
    protected static final String KEY_SAVE_PROCESS_ID = "key_save_process_id";

    protected boolean notchScreen = false;

    protected int notchHeight = 0;

    protected TextView userMenuText = null;

    protected FullScreenUtils fullScreenUtils;

    // 云机参数
    @Keep
    protected HwCloudParam mHwCloudParam;

    // 剪切板
    private CharSequence clipboardText;

    /**
     * Stays null until bindClipboardService runs after the service connects, so onPause and
     * fillClipboard return early before then.
     */
    private ClipboardManager clipboardManager;

    protected IMemCacheService memCacheService;

    /**
     * Set true only in onServiceConnected; fillClipboard and onPause need it before they touch the
     * service.
     */
    private boolean memCacheBound;

    /**
     * Set before bindService is called, so onDestroy still unbinds a bind that never connected.
     */
    private boolean memCacheBindRequested;

    /**
     * Created on the thread running onCreate and used for the one-second delayed clipboard tasks;
     * onDestroy drops anything still pending.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //隐藏状态栏
        fullScreenUtils = new FullScreenUtils(this);
        fullScreenUtils.hideStatusOrNavigationBar();
        handler = new Handler();

        boolean isBind = isBindMemCacheServiceOnCreate();
        if (isBind)
        {
            bindMemCacheService();
        }

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Drops pending fillClipboard and post-connection tasks, so they cannot run after the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null);

        // memCacheBound turns true only in onServiceConnected, so a requested bind that never
        // connected is unbound here as well; a connection that was never registered is skipped.
        if (!memCacheBound && !memCacheBindRequested)
        {
            Log.e(TAG, "unbindMemCacheService already unbind memCacheService");
            return;
        }

        unbindService(memCacheConnection);
        memCacheBound = false;
        memCacheBindRequested = false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (clipboardManager == null)
        {
            Log.e(TAG, "clearClipboard clipboard is null");
            return;
        }

        if (!memCacheBound)
        {
            Log.e(TAG, "clearClipboard already unbind memCacheService");
            return;
        }

        CharSequence text = clipboardManager.getText();
        if (text == null)
        {
            Log.i(TAG, "clearClipboard clipboard text is null");
            return;
        }

        // Text that equals the service's copy is cleared from the device clipboard, so that text
        // does not stay on the device after the activity pauses; other local text is left alone.
        CharSequence remoteText = ClipboardMgr.getInstance().getRemoteText(memCacheService);
        if (text.equals(remoteText))
        {
            clipboardManager.setText(null);
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onResume()
    {
        super.onResume();

        // 1 打开  , 0 关闭
        int enableBlackScreen = 1 == HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_ENABLE_BS) ? 1 : 0;
        // Landscape is forced only when the black-screen setting equals 1 and neither PC mode is
        // active; otherwise the system chooses the orientation.
        boolean shouldOrientationLock =
            !PcModeUtils.isInPadPCMode() && !PcModeUtils.isInPCMode(this) && enableBlackScreen != 0;

        if (shouldOrientationLock)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // The one-second delay lets the window take focus before the clipboard is read;
        // fillClipboard returns quietly if the service has not connected yet.
        handler.postDelayed(this::fillClipboard, 1000);

    }

    /**
     * onSessionReady().
     */
    public void onSessionReady()
    {

    }

    /**
     * onSessionMessage.
     *
     * @param msg 信息
     */
    public void onSessionMessage(String msg)
    {

    }

    protected boolean setupActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        View actionBarView = getLayoutInflater().inflate(R.layout.userlist_menu, null);

        Log.e(TAG, "mActionBarView: " + actionBarView);
        actionBar.setCustomView(actionBarView);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        Rect outRect1 = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect1);
        float deviceMin = Math.min(outRect1.width(), outRect1.height());
        //设置toolbar
        RelativeLayout layout = findViewById(R.id.userlist_menu);
        // Top and bottom padding are each 18.3% of the action bar height, so a 120px bar gives
        // 21px of padding.
        layout.setPadding(0, (int) (actionBar.getHeight() * 0.183f), 0, (int) (actionBar.getHeight() * 0.183f));

        ImageView userMenuExit = findViewById(R.id.user_menu_exit);
        ViewGroup.LayoutParams layoutParams = userMenuExit.getLayoutParams();

        if (PcModeUtils.isInPCMode(this) || PcModeUtils.isInPadPCMode())
        {
            // Sizes come from the shorter side of the visible frame; with 1080px, the exit button
            // is 108px wide in PC modes and 162px otherwise.
            layoutParams.width = (int) (0.1f * deviceMin);
        }
        else
        {
            layoutParams.width = (int) (0.15f * deviceMin);
        }
        userMenuExit.setLayoutParams(layoutParams);
        userMenuExit.setPadding((int) (0.0167f * deviceMin), (int) (actionBar.getHeight() * 0.05f),
            (int) (0.0167f * deviceMin), (int) (actionBar.getHeight() * 0.05f));
        // finish runs only on ACTION_UP, and returning true consumes every touch event, so no
        // click listener on this view fires.
        userMenuExit.setOnTouchListener((v, event) ->
        {
            if (MotionEvent.ACTION_UP == event.getAction())
            {
                finish();
            }
            return true;
        });
        userMenuText = findViewById(R.id.user_menu_text);

        if (PcModeUtils.isInPCMode(this) || PcModeUtils.isInPadPCMode())
        {
            // With a shorter side of 1080px, the text is 32.4px in PC modes and 37.8px otherwise.
            userMenuText.setTextSize(TypedValue.COMPLEX_UNIT_PX, deviceMin * 0.03f);
        }
        else
        {
            userMenuText.setTextSize(TypedValue.COMPLEX_UNIT_PX, deviceMin * 0.035f);
        }
        userMenuText.setText(R.string.hdp_commons_settings);
        return true;
    }

    @Override
    public Resources getResources()
    {
        Resources resources = super.getResources();
        // Starts from default values instead of the current configuration, so only the locale from
        // LocaleHelper and the defaults are applied on every call.
        Configuration conf = new Configuration();
        conf.setToDefaults();
        conf.setLocale(LocaleHelper.getNewLocale());
        resources.updateConfiguration(conf, resources.getDisplayMetrics());
        return resources;
    }

    /**
     * getServerUrl().
     *
     * @return 服务地址.
     */
    @Keep
    public String getServerUrl()
    {

        return serverUrl;
    }

    protected void bindMemCacheService()
    {
        // Guards only against a bind that already connected; a second call while a bind is still
        // pending calls bindService again.
        if (memCacheBound)
        {
            Log.e(TAG, "bindMemCacheService already bind memCacheService");
            return;
        }

        Intent intent = new Intent(this, MemCacheService.class);
        intent.setAction(IMemCacheService.class.getName());
        memCacheBindRequested = true;
        // BIND_AUTO_CREATE starts the service if it is not running, and BIND_IMPORTANT raises its
        // priority to match this client's.
        bindService(intent, memCacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
    }

    public HwCloudParam getHwCloudParam()
    {
        return mHwCloudParam;
    }

    protected boolean isHdpProcessKilled(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            Log.i(TAG, "savedInstanceState is not null, activity is rebuild");

            int processId = android.os.Process.myPid();
            // The default -1 means no id was saved, which counts as the same process. For example,
            // saved 4120 with current 5302 returns true, while saved -1 returns false.
            int saveProcessId = savedInstanceState.getInt(KEY_SAVE_PROCESS_ID, -1);

            if ((saveProcessId != -1) && (saveProcessId != processId))
            {
                Log.i(TAG, "hdp process was killed, exit");
                return true;
            }
        }

        return false;
    }
    private void fillClipboard()
    {
        if (clipboardManager == null)
        {
            Log.e(TAG, "fillClipboard clipboard is null");
            return;
        }

        if (!memCacheBound)
        {
            Log.e(TAG, "fillClipboard already unbind memCacheService");
            return;
        }

        // Returns false in this class, so the device clipboard is written only when a subclass
        // overrides it.
        if (isSupportClipBoard())
        {
            CharSequence text = clipboardManager.getText();
            if (TextUtils.isEmpty(text))
            {
                CharSequence remoteText = ClipboardMgr.getInstance().getRemoteText(memCacheService);
                clipboardManager.setText(remoteText);
            }
            else
            {
                // Non-empty local text is cleared and then set again unchanged, which writes a new
                // clip with the same content.
                clipboardText = text;
                clipboardManager.setText(null);
                clipboardManager.setText(clipboardText);
            }
        }
    }

    private final ServiceConnection memCacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, final IBinder service)
        {
            // Ignores connections to any other component, so memCacheBound refers only to this
            // service.
            if (!componentName.getClassName().equals("com.huawei.ahdp.clipboard.MemCacheService"))
            {
                return;
            }

            Log.i(TAG, "onServiceConnected");
            memCacheBound = true;
            // The proxy and clipboard manager are set up one second after connecting, and the fill
            // runs after them because it needs both.
            handler.postDelayed(() ->
            {
                bindClipboardService(service);
                fillClipboard();
            }, 1000);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {

        }
    };

    /**
     * isSupportClipBoard().
     *
     * @return boolean
     */
    @Keep
    public boolean isSupportClipBoard()
    {

        return false;
    }

    /**
     * isBindMemCacheServiceOnCreate().
     *
     * @return isBindMemCacheServiceOnCreate
     */
    @Keep
    public boolean isBindMemCacheServiceOnCreate()
    {

        return true;
    }

    /**
     * Turns the binder into the IMemCacheService proxy; it must run before any getRemoteText call.
     */
    private void bindClipboardService(IBinder service)
    {
        if (clipboardManager == null)
        {
            clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        }
        memCacheService = IMemCacheService.Stub.asInterface(service);
        CharSequence text = clipboardManager.getText();
        // Remote text is copied in only when the device clipboard is empty, so local content is
        // never overwritten here; this runs only when isSupportClipBoard returns true.
        if (isSupportClipBoard() && TextUtils.isEmpty(text))
        {
            CharSequence remoteText = ClipboardMgr.getInstance().getRemoteText(memCacheService);
            clipboardManager.setText(remoteText);
        }
    }
}

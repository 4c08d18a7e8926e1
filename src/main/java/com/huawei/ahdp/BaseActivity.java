/*
 * Base activity that hides the system bars, forces a chosen locale on resources, and keeps the
 * system clipboard in step with text held by the application. When isFa is true, onCreate binds
 * MemCacheService. The connection callback waits one second on the activity's handler, then stores
 * the binder proxy and, if the system clipboard is empty, fills it from the application's stored
 * message. onPause clears the system clipboard when it still holds that message, and onDestroy
 * drops the pending callback and unbinds. onResume picks landscape or unspecified orientation from
 * settings and PC mode, and SimpleIdlingResource lets UI tests wait on the activity.
 */
package com.huawei.ahdp;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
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
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.test.espresso.IdlingResource;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.PcModeUtils;
import com.huawei.ahdp.utils.fullscreen.FullScreenUtils;
import com.huawei.ahdp.clipboard.IMemCacheService;
import com.huawei.ahdp.clipboard.MemCacheService;

public class BaseActivity extends Activity {

    @Keep
    protected AhdpCoreApplication mApp;
    @Keep
    protected TextView userMenuText = null;
    @Keep
    ClipboardManager mClipboard;
    CharSequence clipboardText;
    @Keep
    protected float visible_width;
    @Keep
    protected float visible_height;
    @Keep
    protected FullScreenUtils mFullScreenUtils;
    /**
     * Null until the delayed connection callback runs, so clipboard reads made earlier in a
     * secondary process return null.
     */
    @Keep
    protected IMemCacheService mMemCacheSrv;

    private boolean serviceBound;
    private Handler handler;
    @Keep
    public SimpleIdlingResource mIdlingResource = new SimpleIdlingResource();

    /**
     * Inflates a custom action bar with an exit icon and a title, sized from the shorter side of
     * the visible window frame. Paddings are fractions of the action bar height, so if that height
     * is still 0 they come out as 0.
     */
    @Keep
    protected boolean CreateHDPOptionsMenu(Menu menu) {
        ActionBar actionBar = getActionBar();
        View currentSettingView = getLayoutInflater().inflate(R.layout.userlist_menu, null);
        actionBar.setCustomView(currentSettingView);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        Rect outRect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
        // Example: a 1080 by 1920 frame gives min 1080, so the exit icon is 162 px wide on a phone
        // and 108 px in PC mode, with about 18 px of side padding.
        float min = outRect.width();
        if (min > outRect.height()) {
            min = outRect.height();
        }
        RelativeLayout userLayout = (RelativeLayout) findViewById(R.id.userlist_menu);
        // Each vertical padding is 18.3% of the action bar height; for example, a height of 120 px
        // gives 21 px.
        userLayout.setPadding(0, (int) (actionBar.getHeight() * 0.183f), 0, (int) (actionBar.getHeight() * 0.183f));
        ImageView buttonView = (ImageView) findViewById(R.id.user_menu_exit);
        ViewGroup.LayoutParams actImage = buttonView.getLayoutParams();
        if (PcModeUtils.isInPCMode(this) || PcModeUtils.isInPadPCMode()) {
            actImage.width = (int) (0.1f * min);
        } else {
            actImage.width = (int) (0.15f * min);
        }
        buttonView.setLayoutParams(actImage);
        buttonView.setPadding((int) (0.0167f * min), (int) (actionBar.getHeight() * 0.05f), (int) (0.0167f * min), (int) (actionBar.getHeight() * 0.05f));
        buttonView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Action 1 is ACTION_UP, so the activity finishes when the finger lifts. Returning
                // true consumes every touch event, so no click handling runs.
                if (1 == event.getAction()) {
                    finish();
                }
                return true;
            }
        });
        userMenuText = (TextView) findViewById(R.id.user_menu_text);
        if (PcModeUtils.isInPCMode(this) || PcModeUtils.isInPadPCMode()) {
            // With min 1080 the title is 32.4 px in PC mode and 37.8 px otherwise.
            userMenuText.setTextSize(TypedValue.COMPLEX_UNIT_PX, min * 0.03f);
        } else {
            userMenuText.setTextSize(TypedValue.COMPLEX_UNIT_PX, min * 0.035f);
        }
        userMenuText.setText(R.string.hdp_commons_settings);
        return true;
    }

    /**
     * Each call resets a fresh Configuration to defaults, sets the locale from LocaleHelper and
     * pushes it into the shared Resources. Every lookup through this activity therefore uses that
     * locale, whatever the system setting is.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        config.setLocale(LocaleHelper.getNewLocale());
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFullScreenUtils = new FullScreenUtils(this);
        mFullScreenUtils.hideStatusOrNavigationBar();
        handler = new Handler();
        mApp = (AhdpCoreApplication) getApplication();
        mClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        // isFa always returns true in the application class, so every activity binds here;
        // onDestroy uses the same check to unbind.
        if (mApp.isFa()) {

            Intent mMemCacheIntent = new Intent(BaseActivity.this, MemCacheService.class);
            mMemCacheIntent.setAction(IMemCacheService.class.getName());

            // BIND_AUTO_CREATE starts the service if it is not running; the result arrives in
            // memCacheConnection.
            this.bindService(mMemCacheIntent, memCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The bind made in onCreate is released whether or not the delayed callback in
        // memCacheConnection has run yet; a pending callback is dropped.
        if (mApp.isFa()) {
            handler.removeCallbacksAndMessages(null);
            unbindService(memCacheConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mApp.isFa()) {
            // Clears the system clipboard only if it still holds exactly the text the application
            // stored, so text copied by another app is left alone. In a secondary process, if
            // mMemCacheSrv is not yet set the stored value reads as null and nothing is cleared.
            CharSequence text = mClipboard.getText();
            if (text != null) {
                if (text.equals(mApp.getClipboardMessage(mMemCacheSrv))) {
                    mClipboard.setText(null);
                }
            }
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onResume() {
        super.onResume();

        // Sensor landscape is forced only when the setting equals 1, the device is in neither PC
        // mode, and isLandscapeDisabled returns false; in any other case the system chooses the
        // orientation.
        boolean bs_enable = (HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_ENABLE_BS) == 1);
        if (PcModeUtils.isInPadPCMode() || PcModeUtils.isInPCMode(this) || !bs_enable || this.isLandscapeDisabled()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        mApp.isFa();
        mApp.isFa();
    }

    /**
     * Subclasses can override this to opt out of forced landscape.
     */
    public boolean isLandscapeDisabled() {
        return false;
    }

    private ServiceConnection memCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // Connections for any other component are ignored.
            if (!name.getClassName().equals(MemCacheService.class.getName())) {
                return;
            }

            // The proxy is stored and the clipboard filled one second later on the activity's
            // handler, which lets onDestroy cancel the work through removeCallbacksAndMessages.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mMemCacheSrv = IMemCacheService.Stub.asInterface(binder);
                    // Only an empty or null system clipboard is filled, so existing content is
                    // kept; the stored message may itself be null.
                    if (TextUtils.isEmpty(mClipboard.getText())) {
                        CharSequence clipboardMessage = mApp.getClipboardMessage(mMemCacheSrv);
                        mClipboard.setText(clipboardMessage);
                    }
                    serviceBound = true;
                }
            }, 1000);
        }

        // Nothing is reset on disconnect, so mMemCacheSrv keeps the old proxy. Later calls on it
        // may throw RemoteException, which the application's clipboard methods log.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };


    @Keep
    public class SimpleIdlingResource implements IdlingResource {

        private boolean idle = false;
        private IdlingResource.ResourceCallback resourceCallback;

        protected SimpleIdlingResource() {
        }

        @Override
        public String getName() {
            return "SimpleIdlingResource " + BaseActivity.this.getComponentName();
        }

        @Override
        public boolean isIdleNow() {
            if (idle) {
                if (resourceCallback != null) {
                    resourceCallback.onTransitionToIdle();
                }
            }
            return idle;
        }

        @Override
        public void registerIdleTransitionCallback(ResourceCallback resourceCallback) {
            this.resourceCallback = resourceCallback;
        }

        public void setIdle(boolean isIdle) {
            idle = isIdle;
        }
    }
}

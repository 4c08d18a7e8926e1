/*
 * Base for the settings screens built on PreferenceActivity. It hides the system bars when
 * created, forces the locale from LocaleHelper into every resource lookup, and picks the screen
 * orientation on resume. It also binds to MemCacheService to keep the local clipboard in step with
 * the remote text: the connection callback and onResume fill an empty local clipboard, and onPause
 * clears it when it still holds the remote text. memCacheService stays null until
 * onServiceConnected runs, so an earlier onPause or onResume passes null to getRemoteText.
 * CreateHDPOptionsMenu builds a custom action-bar title with an exit icon, sized from the shorter
 * display side.
 */
package com.huawei.ahdp.settings;

import android.app.ActionBar;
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
import android.os.IBinder;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.huawei.ahdp.HwHdpApplication;
import com.huawei.ahdp.clipboard.ClipboardMgr;
import com.huawei.ahdp.clipboard.IMemCacheService;
import com.huawei.ahdp.clipboard.MemCacheService;
import com.huawei.ahdp.core.R;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.PcModeUtils;
import com.huawei.ahdp.utils.fullscreen.FullScreenUtils;

import java.util.Locale;

public class BasePreferenceActivity extends PreferenceActivity {
    /**
     * app title menu text view.
     * this view name can not be changed.
     */
    @Keep
    protected TextView user_menu_text = null;
    /**
     * The system clipboard, fetched in onCreate. The connection callback and the pause and resume
     * handlers all read it.
     */
    private ClipboardManager clipboardManager;
    /**
     * Set from the bindService result, set again on connect, and cleared in onDestroy.
     */
    private boolean bound;
    /**
     * Binder proxy for the cache service, assigned only in onServiceConnected.
     */
    private IMemCacheService memCacheService;

    private FullScreenUtils fullScreenUtils;

    /**
     * Replaces the action bar contents with the userlist_menu layout and always returns true. It
     * requires the activity to have an action bar.
     */
    @Keep
    protected boolean CreateHDPOptionsMenu(Menu menu) {
        ActionBar bar = getActionBar();
        bar.setCustomView(getLayoutInflater().inflate(R.layout.userlist_menu, null));
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // Uses the shorter side of the visible frame, so sizes match in portrait and landscape; a
        // 2340 by 1080 frame and a 1080 by 2340 frame both give 1080.
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        float displayWidth = rect.width();
        float displayHeight = rect.height();
        if (displayWidth > displayHeight) {
            displayWidth = displayHeight;
        }
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.userlist_menu);
        // Adds top and bottom padding of 18.3% of the action bar height each.
        layout.setPadding(0, (int) (bar.getHeight() * 0.183f), 0, (int) (bar.getHeight() * 0.183f));

        // Set Button
        ImageView menu_exit = (ImageView) findViewById(R.id.user_menu_exit);
        ViewGroup.LayoutParams exitIconLayoutParams = menu_exit.getLayoutParams();

        // With a short side of 1080, the exit icon is 108 px wide in PC or pad PC mode and 162 px
        // wide otherwise.
        if (PcModeUtils.isInPCMode(this) || PcModeUtils.isInPadPCMode()) {
            exitIconLayoutParams.width = (int) (displayWidth * 0.1f);
        } else {
            exitIconLayoutParams.width = (int) (displayWidth * 0.15f);
        }
        menu_exit.setLayoutParams(exitIconLayoutParams);
        menu_exit.setPadding((int) (displayWidth * 0.0167f), (int) (bar.getHeight() * 0.05f),
            (int) (displayWidth * 0.0167f), (int) (bar.getHeight() * 0.05f));
        // Finishes the activity when the finger lifts. Returning true consumes every touch event
        // on the icon.
        menu_exit.setOnTouchListener((view, event) -> {
            if (MotionEvent.ACTION_UP == event.getAction()) {
                finish();
            }
            return true;
        });
        // Set title text
        user_menu_text = (TextView) findViewById(R.id.user_menu_text);
        // With a short side of 1080, the title is 32.4 px in PC modes and 37.8 px otherwise.
        if (PcModeUtils.isInPCMode(this) || PcModeUtils.isInPadPCMode()) {
            user_menu_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayWidth * 0.03f);
        } else {
            user_menu_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayWidth * 0.035f);
        }
        user_menu_text.setText(R.string.hdp_commons_settings);

        return true;
    }

    /**
     * Applies the app's selected locale to the resources.
     *
     * @return the Resources
     */
    @Override
    public Resources getResources() {
        // On every call, builds a default Configuration that carries only the LocaleHelper locale
        // and applies it to the shared Resources, so each lookup resolves strings in the selected
        // locale.
        Resources resources = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        Locale newLocale = LocaleHelper.getNewLocale();
        config.setLocale(newLocale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return resources;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.fullScreenUtils = new FullScreenUtils(this);
        this.fullScreenUtils.hideStatusOrNavigationBar();
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Each lifecycle method here throws if the application instance is missing, before it
        // touches the service.
        if (HwHdpApplication.getInstance() == null) {
            throw new NullPointerException();
        }
        Intent intent = new Intent(this, MemCacheService.class);
        intent.setAction(IMemCacheService.class.getName());
        // BIND_AUTO_CREATE starts the service if needed. bound becomes true as soon as the bind
        // request is accepted, before onServiceConnected runs.
        bound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (HwHdpApplication.getInstance() == null) {
            throw new NullPointerException();
        }
        // Unbinds only after a bind request was accepted, then clears the flag so a repeat call does
        // nothing.
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Ignores connections that belong to any other component.
            if (!name.getClassName().equals(MemCacheService.class.getName())) {
                return;
            }
            memCacheService = IMemCacheService.Stub.asInterface(service);
            // Copies remote text only into an empty local clipboard, so text already there is
            // kept.
            if (TextUtils.isEmpty(clipboardManager.getText())) {
                CharSequence text = ClipboardMgr.getInstance().getRemoteText(memCacheService);
                clipboardManager.setText(text);
            }
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        if (HwHdpApplication.getInstance() == null) {
            throw new NullPointerException();
        }

        // Local text is cleared only when it equals the remote text exactly; any other text is
        // left in place.
        CharSequence text = clipboardManager.getText();
        if (text != null) {
            if (text.equals(ClipboardMgr.getInstance().getRemoteText(memCacheService))) {
                clipboardManager.setText(null);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sensor-driven landscape applies only when neither PC mode is active and
        // USER_SETTING_ENABLE_BS is exactly 1; every other case leaves the orientation
        // unspecified.
        boolean isUbLaunchType = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_ENABLE_BS) == 1;
        if (PcModeUtils.isInPadPCMode() || PcModeUtils.isInPCMode(this) || !isUbLaunchType) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        if (HwHdpApplication.getInstance() == null) {
            throw new NullPointerException();
        }

        // Returning to the screen fills an empty local clipboard with the remote text that
        // onPause cleared.
        CharSequence text = clipboardManager.getText();
        if (TextUtils.isEmpty(text)) {
            clipboardManager.setText(ClipboardMgr.getInstance().getRemoteText(memCacheService));
        }
    }
}

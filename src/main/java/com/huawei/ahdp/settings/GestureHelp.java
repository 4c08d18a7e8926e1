/*
 * Screen for the gesture help layout with one switch bound to USER_SETTING_GESTURE. The switch
 * starts checked only when the stored value is 1, and each click writes 1 or 0. Like the other
 * settings screens, it binds to MemCacheService and syncs the local clipboard with the remote text
 * on connect, on pause and on resume.
 */
package com.huawei.ahdp.settings;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Switch;

import com.huawei.ahdp.HwHdpApplication;
import com.huawei.ahdp.clipboard.ClipboardMgr;
import com.huawei.ahdp.clipboard.IMemCacheService;
import com.huawei.ahdp.clipboard.MemCacheService;
import com.huawei.ahdp.core.R;
import com.huawei.ahdp.model.HDPSettings;

public class GestureHelp extends Activity {
  private ClipboardManager clipboardManager;
  private boolean bound;
  protected IMemCacheService memCacheService;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must come before setContentView, which installs the window decor.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_gesture);

    final Switch startShowSwitch = (Switch) findViewById(R.id.gesture_startshow_switch);
    startShowSwitch.setChecked(HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_GESTURE) == 1);
    startShowSwitch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Runs after the click has toggled the switch, so it writes the new state: 1 for checked,
        // 0 for unchecked.
        int value = 1;
        if (!startShowSwitch.isChecked()) {
          value = 0;
        }
        HDPSettings.set(GestureHelp.this, HDPSettings.Sym.USER_SETTING_GESTURE, value);
      }
    });

    clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    if (HwHdpApplication.getInstance() == null) {
      throw new NullPointerException();
    }
    Intent intent = new Intent(this, MemCacheService.class);
    intent.setAction(IMemCacheService.class.getName());
    // bound records whether the bind request was accepted; onDestroy unbinds only in that case.
    bound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (HwHdpApplication.getInstance() == null) {
      throw new NullPointerException();
    }

    if (bound) {
      unbindService(serviceConnection);
      bound = false;
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      if (!name.getClassName().equals(MemCacheService.class.getName())) {
        return;
      }
      memCacheService = IMemCacheService.Stub.asInterface(service);
      // Copies remote text only into an empty local clipboard.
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

    CharSequence text = clipboardManager.getText();
    if (text != null) {
      // Clears the clipboard only when its text equals the remote text.
      if (text.equals(ClipboardMgr.getInstance().getRemoteText(memCacheService))) {
        clipboardManager.setText(null);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (HwHdpApplication.getInstance() == null) {
      throw new NullPointerException();
    }
    // An empty clipboard is refilled from the service on return; memCacheService is still null if
    // the connection has not yet arrived.
    if (TextUtils.isEmpty(clipboardManager.getText())) {
      CharSequence text = ClipboardMgr.getInstance().getRemoteText(memCacheService);
      clipboardManager.setText(text);
    }
  }
}

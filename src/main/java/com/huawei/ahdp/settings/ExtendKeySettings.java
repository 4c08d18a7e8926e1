/*
 * List screen of 35 checkbox rows, each switching one extended key on or off in
 * HDPSettings.ExtendKey. The adapter sets each checkbox id to its row position. onCheckedChanged
 * passes that id to ExtendKey.put as the key index, and onPause persists the set with
 * ExtendKey.save. Alongside this, the activity binds to MemCacheService and syncs the local
 * clipboard with the remote text, just as the other settings screens do.
 */
package com.huawei.ahdp.settings;

import android.app.ListActivity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.huawei.ahdp.HwHdpApplication;
import com.huawei.ahdp.clipboard.ClipboardMgr;
import com.huawei.ahdp.clipboard.IMemCacheService;
import com.huawei.ahdp.clipboard.MemCacheService;
import com.huawei.ahdp.core.R;
import com.huawei.ahdp.model.HDPSettings;

public class ExtendKeySettings extends ListActivity implements CompoundButton.OnCheckedChangeListener {
  /**
   * The system clipboard, fetched in onCreate before the service bind.
   */
  private ClipboardManager clipboardManager;
  /**
   * True after an accepted bind request or a completed connection; cleared when the activity
   * unbinds.
   */
  private boolean bound;
  /**
   * Null until onServiceConnected, so clipboard calls made before then pass null to getRemoteText.
   */
  protected IMemCacheService memCacheService;

  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      if (!name.getClassName().equals(MemCacheService.class.getName())) {
        return;
      }
      memCacheService = IMemCacheService.Stub.asInterface(service);
      // Fills the local clipboard from the remote text only when it is empty.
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
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // The button id is the row position assigned in getView, so it doubles as the extended key
    // index.
    HDPSettings.ExtendKey.put(this, buttonView.getId(), isChecked);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ExtendKeySettingsAdapter adapter = new ExtendKeySettingsAdapter(this);
    // Every row checkbox reports to this activity, which stores the change.
    adapter.checkedListener = this;
    this.setListAdapter(adapter);
    this.setTitle(R.string.extendkeysettings_title);
    clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    if (HwHdpApplication.getInstance() == null) {
      throw new NullPointerException();
    }
    Intent intent = new Intent(this, MemCacheService.class);
    intent.setAction(IMemCacheService.class.getName());
    // BIND_AUTO_CREATE starts the service if needed; the result records whether the request was
    // accepted.
    bound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (HwHdpApplication.getInstance() == null) {
      throw new NullPointerException();
    }
    // Unbinds only after an accepted bind, then clears the flag.
    if (bound) {
      unbindService(serviceConnection);
      bound = false;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Persists the extended key choices on every pause, before the clipboard step.
    HDPSettings.ExtendKey.save(this);
    if (HwHdpApplication.getInstance() == null) {
      throw new NullPointerException();
    }

    CharSequence text = clipboardManager.getText();
    if (text != null) {
      // Clears the local clipboard only when it holds exactly the remote text.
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

    CharSequence text = clipboardManager.getText();
    if (TextUtils.isEmpty(text)) {
      // An empty local clipboard is refilled with the remote text on return.
      clipboardManager.setText(ClipboardMgr.getInstance().getRemoteText(memCacheService));
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    HDPSettings.ExtendKey.get(this);
  }

  /**
   * Caches a row's title and checkbox in the row's tag so recycled rows skip findViewById.
   */
  public final class ExtendKeyCellHolder {
    public TextView title = null;
    public CheckBox checkBox = null;
  }

  public class ExtendKeySettingsAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public CompoundButton.OnCheckedChangeListener checkedListener;


    public ExtendKeySettingsAdapter(Context context) {
      super();
      this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
      // A fixed 35 rows. Positions 0 to 34 serve both as names for getName and as checkbox ids.
      return 35;
    }

    @Override
    public Object getItem(int position) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = null;
      ExtendKeyCellHolder holder = null;
      // A new row is inflated only when no recycled view is supplied.
      if (convertView == null) {
        holder = new ExtendKeyCellHolder();
        view = inflater.inflate(R.layout.settings_extendkey_cell, null);
        holder.title = (TextView) view.findViewById(R.id.settings_extendkey_cell_title);
        holder.checkBox = (CheckBox) view.findViewById(R.id.settings_extendkey_cell_checkbox);
        view.setTag(holder);
      } else {
        view = convertView;
        holder = (ExtendKeyCellHolder) convertView.getTag();
      }

      holder.title.setText(HDPSettings.ExtendKey.getName(position));
      holder.checkBox.setId(position);
      // The listener is attached before setChecked, so setChecked also calls onCheckedChanged,
      // which writes the same stored state back through put.
      holder.checkBox.setOnCheckedChangeListener(this.checkedListener);
      boolean isChecked = false;
      // Scans the stored list for this position; unboxing makes == compare values, so the box is
      // checked when any stored entry equals the position.
      for (Integer ext : HDPSettings.ExtendKey.get(ExtendKeySettings.this)) {
        if (ext == position) {
          isChecked = true;
          break;
        }
      }
      holder.checkBox.setChecked(isChecked);

      return view;
    }
  }
}

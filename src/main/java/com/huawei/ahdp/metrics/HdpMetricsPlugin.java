/*
 * Metrics plugin that registers itself as the native metrics listener when constructed. init
 * stores the context and, if it does not exist yet, creates MetricsConfig.ini in the conf folder
 * under the app files directory, writing a clientDump entry of false and a logFile entry through
 * the native writer. The static log file name must be set before init to be written. UnInit does
 * nothing.
 */
package com.huawei.ahdp.metrics;

import android.content.Context;

import androidx.annotation.Keep;

import com.huawei.ahdp.model.HdpPluginNativeCall;
import com.huawei.ahdp.model.HdpPluginNatives;
import com.huawei.ahdp.model.IHdpPlugin;
import com.huawei.ahdp.utils.Log;

import java.io.File;
import java.io.IOException;

@Keep
public class HdpMetricsPlugin implements HdpPluginNativeCall.MetricsListener, IHdpPlugin {
  private static final String TAG = "HdpMetricsPlugin";
  private static final String METRICSCONFIG = "MetricsConfig.ini";
  private static String logFileName;
  private Context mContext;

  public HdpMetricsPlugin() {
    HdpPluginNativeCall.getInstance().SetMetricsListener(this);
  }

  private void createMetricsConfigFile() {
    // A null root from getMetricsConfigPath becomes the text "null" in this path.
    String destFilename = getMetricsConfigPath() + "/conf/" + METRICSCONFIG;
    Log.i(TAG, "destFileName = " + destFilename);
    File metricsfile = new File(destFilename);
    // An existing file is left as is, so the two entries are written only when this call creates
    // it.
    if (metricsfile.exists()) {
      Log.i(TAG, "Metrics file already exist");
    } else {
      try {
        if (metricsfile.createNewFile()) {
          Log.i(TAG, "Metrics file create success");
          HdpPluginNatives
              .nHdpWriteClientDump("clientDump", "false", destFilename);
          HdpPluginNatives.nHdpWriteClientDump("logFile", logFileName, destFilename);
        } else {
          Log.i(TAG, "Metrics file create failed");
        }
      } catch (IOException e) {
        Log.e(TAG, "Failed to create metrics file: " + e);
      }
    }
  }

  public static String getLogFileName() {
    return logFileName;
  }

  public static void setLogFileName(String name) {
    logFileName = name;
  }

  @Override
  public String getMetricsConfigPath() {
    // mContext is set only by init, so this must not be called before a successful init.
    File appRoot = mContext.getFilesDir();
    String root = null;

    if (appRoot == null) {
      Log.e(TAG, "appRoot is null, getFilesDir Failed !!!");
      return root;
    }
    try {
      root = appRoot.getCanonicalPath();
    } catch (IOException e) {
      Log.i(TAG, "getMetricsConfigPath failed: " + e.getMessage());
    }
    return root;
  }

  @Override
  public void init(Context context) {
    if (context == null) {
      Log.e(TAG, "Init Fail : context == null");
      return;
    }

    mContext = context;
    createMetricsConfigFile();
  }

  @Override
  public void UnInit() {

  }
}

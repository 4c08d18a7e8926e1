/*
 * Wraps an IDisplayService so callers can list, check, read and set display standard codes without
 * handling RemoteException themselves. Each method forwards one call to the held service. When the
 * binder call fails, the method logs and returns a fallback: null for the list, -1 for the current
 * standard, false for a support check, and nothing for a set.
 */
package android.os.display;

import android.content.Context;
import android.os.RemoteException;

import com.huawei.ahdp.utils.Log;

public class DisplayManager {
  public static final String DISPLAY_MANAGER_SERVICE = "displayManagerService";
  /**
   * Codes are grouped: HD and SD modes use 0 to 12, VESA modes 13 to 26, 3840-wide modes 256 to
   * 260, and 4096-wide modes 512 to 516. In the wide groups 60 Hz is 259 or 515 and 50 Hz is 260
   * or 516, so frame rate does not rise with the code. Compare codes only for equality.
   */
  public static final int DISPLAY_STANDARD_1080I_50 = 6;
  public static final int DISPLAY_STANDARD_1080I_60 = 5;
  public static final int DISPLAY_STANDARD_1080P_24 = 4;
  public static final int DISPLAY_STANDARD_1080P_25 = 3;
  public static final int DISPLAY_STANDARD_1080P_30 = 2;
  public static final int DISPLAY_STANDARD_1080P_50 = 1;
  public static final int DISPLAY_STANDARD_1080P_60 = 0;
  public static final int DISPLAY_STANDARD_3840_2160P_24 = 256;
  public static final int DISPLAY_STANDARD_3840_2160P_25 = 257;
  public static final int DISPLAY_STANDARD_3840_2160P_30 = 258;
  public static final int DISPLAY_STANDARD_3840_2160P_50 = 260;
  public static final int DISPLAY_STANDARD_3840_2160P_60 = 259;
  public static final int DISPLAY_STANDARD_4096_2160P_24 = 512;
  public static final int DISPLAY_STANDARD_4096_2160P_25 = 513;
  public static final int DISPLAY_STANDARD_4096_2160P_30 = 514;
  public static final int DISPLAY_STANDARD_4096_2160P_50 = 516;
  public static final int DISPLAY_STANDARD_4096_2160P_60 = 515;
  public static final int DISPLAY_STANDARD_480P_60 = 10;
  public static final int DISPLAY_STANDARD_576P_50 = 9;
  public static final int DISPLAY_STANDARD_720P_50 = 8;
  public static final int DISPLAY_STANDARD_720P_60 = 7;
  public static final int DISPLAY_STANDARD_NTSC = 12;
  public static final int DISPLAY_STANDARD_PAL = 11;
  public static final int DISPLAY_STANDARD_VESA_1024X768P60HZ = 14;
  public static final int DISPLAY_STANDARD_VESA_1152X864P75HZ = 15;
  public static final int DISPLAY_STANDARD_VESA_1280X1024P60HZ = 19;
  public static final int DISPLAY_STANDARD_VESA_1280X768P60HZ = 16;
  public static final int DISPLAY_STANDARD_VESA_1280X800P60HZ = 17;
  public static final int DISPLAY_STANDARD_VESA_1280X960P60HZ = 18;
  public static final int DISPLAY_STANDARD_VESA_1360X768P60HZ = 20;
  public static final int DISPLAY_STANDARD_VESA_1366X768P60HZ = 21;
  public static final int DISPLAY_STANDARD_VESA_1400X1050P60HZ = 22;
  public static final int DISPLAY_STANDARD_VESA_1440X900P60HZ = 23;
  public static final int DISPLAY_STANDARD_VESA_1600X1200P60HZ = 25;
  public static final int DISPLAY_STANDARD_VESA_1600X900P60HZ = 24;
  public static final int DISPLAY_STANDARD_VESA_1680X1050P60HZ = 26;
  public static final int DISPLAY_STANDARD_VESA_800X600P60HZ = 13;
  private static final String TAG = "DisplayManager";
  private final Context mContext;
  /**
   * Every method forwards to this service; it is null when the no-argument constructor is used.
   */
  private IDisplayService mService;

  public DisplayManager(Context context, IDisplayService displayService) {
    mContext = context;
    mService = displayService;
  }

  /**
   * Returns whatever array the service sends, or null when the binder call throws RemoteException.
   */
  public int[] getAllSupportStandards() {
    try {
      int[] result = mService.getAllSupportStandards();
      int[] standards = result;
      // A null reply is logged but still returned, so callers get null both here and after a
      // RemoteException and cannot tell the two cases apart.
      if (result == null)
      {
        Log.e("DisplayManager", "getAllSupportStandards standard null");
      }
      Log.d("DisplayManager", "getAllSupportStandards starts! [" + standards + "]");
      return standards;
    }
    catch (RemoteException e)
    {
      Log.e("DisplayManager", "getAllSupportStandards ERRER!!!");
    }
    return null;
  }

  /**
   * Returns -1 when the binder call fails. No declared standard is negative, so -1 cannot be
   * confused with a real code such as 1080P_60, which is 0.
   */
  public int getCurrentStandard() {
    try {
      int standard = mService.getCurrentStandard();
      Log.i("DisplayManager", "getCurrentStandard curStandard:" + standard);
      return standard;
    }
    catch (RemoteException e)
    {
      Log.e("DisplayManager", "getCurrentStandard error!");
    }
    return -1;
  }

  /**
   * A failed call yields false, the same answer as an unsupported standard, so false does not
   * prove the mode is unavailable.
   */
  public boolean isSupportStandard(int standard) {
    try {
      boolean supported = mService.isSupportStandard(standard);
      Log.i("DisplayManager", "isSupportStandard:" + supported);
      return supported;
    }
    catch (RemoteException e)
    {
      Log.e("DisplayManager", "isSupportStandard error!!");
    }
    return false;
  }

  /**
   * Errors are only logged and the caller is not told whether the change took effect; reading
   * getCurrentStandard afterwards is how to confirm it.
   */
  public void setDisplayStandard(int standard) {
    try {
      mService.setDisplayStandard(standard);
      return;
    }
    catch (RemoteException e)
    {
      Log.e("DisplayManager", "setDisplayStandard error!");
    }
  }

  /**
   * Leaves the service null. Only RemoteException is caught, so calling any method on an instance
   * built this way throws NullPointerException.
   */
  public DisplayManager() {
    mContext = null;
    mService = null;
  }
}

/*
 * Process-wide singleton that stores the application context, the desktop host and auth token, and
 * the default user settings. init2 runs once: it writes each setting through HDPSettings, taking
 * some values from flags in the UserConfigs.ini asset and hard-coding the rest. It then registers
 * extend keys, starts the encrypter in the app files directory and registers activity lifecycle
 * callbacks. Settings are written only by init2; host and token are set only by setHostAndToken.
 */
package com.huawei.ahdp;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.model.SessionState;
import com.huawei.ahdp.utils.CrashHandler;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.LifeCircleUtils;
import com.huawei.ahdp.utils.Log;

import java.io.IOException;

/**
 * class HwHdpApplication.
 */
public class HwHdpApplication
{
    /**
     * 是否可以修改WI地址
     */
    public static final String CONFIG_CANMODIFY_WI_ADDR = "CanModifyWiAddr";

    /**
     * 是否启用 HeiShenHuaWuKong 键盘
     */
    public static final String CONFIG_ENABLE_HEI_SHEN_HUA_WU_KONG_KEYBOARD =
        "Enable_HeiShenHuaWuKongKeyboard";

    /**
     * Created lazily by getInstance and never reset.
     */
    private static HwHdpApplication instance;

    private Application application = null;

    /**
     * Empty until setHostAndToken is called; token stays null until then.
     */
    private String host = "";

    private String token = null;

    public static final String CONFIG_IGNORE_CERTIFICATE = "Ignore_certificate";
    /**
     * Set only at the end of a successful init2, so an early return for a null context leaves a
     * later call free to retry.
     */
    private boolean initialized = false;

    /**
     * 构造函数.
     */
    private HwHdpApplication()
    {
        // Creates the SessionState singleton when this object is created.
        SessionState.getInstance();
    }

    /**
     * Reads a 0/1 flag from the UserConfigs.ini asset and uses the default for any other value.
     * For example, a stored 2 with default 1 gives 1, and a stored 0 stays 0.
     */
    private static int getConfigInt(Context context, String name, int defValue)
    {
        int value = HDPSettings.Assets.getInt(context, "UserConfigs.ini", name);
        if (!(value == 0 || value == 1))
        {
            value = defValue;
        }
        return value;
    }

    public static synchronized HwHdpApplication getInstance()
    {
        if (null == instance)
        {
            instance = new HwHdpApplication();
        }
        return instance;
    }

    /**
     * 初始化
     *
     * @param context 内容
     */
    public void init2(Context context)
    {

        if (initialized)
        {
            Log.i("HwHdpApplication", "HwHdpApplication already init success!");
            return;
        }
        Log.i("HwHdpApplication", "HwHdpApplication init begin");
        if (null == context)
        {
            return;
        }

        // The application context is kept instead of the caller's context, so an activity passed
        // in is not held by the singleton.
        application = (Application) context.getApplicationContext();
        CrashHandler.getInstance().init(context.getApplicationContext());

        /* 1 支持后台运行   0 不支持后台运行  默认开启*/
        HDPSettings.put(HDPSettings.Sym.USER_SETTING_ENABLE_BG_RUN, 1,
            getConfigInt(context, "Enable_background_run", 1));

        /* 屏幕锁，默认 0 */
        HDPSettings.put(HDPSettings.Sym.USER_SETTING_ENABLE_SCREEN_LOCK, 2, 0);

        /* 外置按键 0 不常驻, 1 常驻 默认不常驻  */
        HDPSettings.put(HDPSettings.Sym.USER_SETTING_ALWAYS_SHOW_EXT_TOOLBAR, 3, 0);

        /* 保存上次连接的桌面大小宽 */
        HDPSettings.put(HDPSettings.Sym.USER_SETTING_RES_W, 4, 0);

        /* 保存上次连接的桌面大小高 */
        HDPSettings.put(HDPSettings.Sym.USER_SETTING_RES_H, 5, 0);

        //默认分辨率下发索引
        int res = HDPSettings.Assets.getInt(context, "UserConfigs.ini",
            "Screen_Resolution_Index");
        // Only indexes 0 to 3 are accepted; any other value, for example 5 or -1, becomes 0.
        if (res < 0 || res > 3)
        {
            res = 0;
        }
        HDPSettings.put(HDPSettings.Sym.USER_SETTING_RESOLUTON_TYPE, 6, res);

        /* USB加速 */
        HDPSettings.put(HDPSettings.Sym.USER_SETTING_ENABLE_USB, 7, 0);

        /* 手势，默认开启手势功能 */
        HDPSettings.put(HDPSettings.Sym.USER_SETTING_GESTURE, 8, 1);

        /* 自动锁定： 0表示关闭，1表示打开,默认关闭 */
        HDPSettings.put(HDPSettings.Sym.USER_SETTING_AUTOLOCK, 9,
            getConfigInt(context, "Enable_autolock", 0));

        /* 移动端支持unicode键盘，1表示开启 */
        HDPSettings.put(HDPSettings.Sym.USER_SETTING_UNICODEKB, 10,
            getConfigInt(context, "Enable_unicode_keyboard", 1));

        /* 鼠标a设置，默认 6 */
        HDPSettings.put(HDPSettings.Sym.USER_SETTING_CURSOR_A, 11, 6);
        /* 是否启用服务端鼠标，默认使用服务端鼠标 */
        HDPSettings.put(HDPSettings.Sym.USER_SETTING_ENABLE_SERVER_CURSOR, 12,
            getConfigInt(context, "Enable_server_cursor", 1));

        /* 是否启用服务端手势，默认使用服务端手势 */
        HDPSettings.put(HDPSettings.Sym.USER_SETTING_ENABLE_SERVER_GESTURE, 13,
            getConfigInt(context, "Enable_server_gesture", 1));

        /* 是否使用SSL/TLS (0 ssl is Disabled) (1 ssl is Enabled) */
        HDPSettings.put(HDPSettings.Sym.USER_SETTING_ENABLE_SSL, 14,
            getConfigInt(context, "Enable_ssl", 0));

        /* 窗口模式设置 */
        HDPSettings.put(HDPSettings.Sym.USER_SETTING_ENABLE_LANDSCAPE, 15,
            getConfigInt(context, "Enable_Landscape", 0));

        /* 是否优化手势 默认优化 */
        HDPSettings.put(HDPSettings.Sym.USER_SETTING_GES_OPTIMIZE, 17,
            getConfigInt(context, "Enable_Gesture_Optimize", 1));

        /* 是否可以修改ip,默认可以修改 */
        HDPSettings.put(HDPSettings.Sym.USER_SETTING_CANMODIFY_WIADDR, 18,
            getConfigInt(context, CONFIG_CANMODIFY_WI_ADDR, 1));

        /* 延时敏感的提示，默认不开启 */
        HDPSettings.put(HDPSettings.Sym.USER_SETTING_MOBILE_TOAST, 19, 0);

        /* 是否开启FPS显示 */
        HDPSettings.put(HDPSettings.Sym.USER_SETTING_FPS_VIEW, 20, 0);

        /*下次访问显示引导页 默认0*/
        HDPSettings.put(HDPSettings.Sym.USER_SETTING_SHOW_GUIDEVIEW_NEXT_ACCESS, 21, 0);

        /*pcmode式下的分辨率*/
        HDPSettings.put(HDPSettings.Sym.USER_SETTING_RESOLUTON_PCMODE_TYPE, 22, 2);

        /*两侧黑边，默认0*/
        HDPSettings.put(HDPSettings.Sym.USER_SETTING_CIRCLE_MARGIN, 23, 0);

        /*第一排功能按钮开关*/
        HDPSettings.put(HDPSettings.Sym.USER_SETTING_QWERT_KEYBOARD, 24, 1);
        /*USB插入*/
        HDPSettings.put(HDPSettings.Sym.USER_SETTING_USB_PLUG, 25, 1);
        /*显示屏幕刷新延迟 默认为关*/
        HDPSettings.put(HDPSettings.Sym.USER_SETTING_SHOW_DELAY, 26, 0);

        /* 忽略证书, 默认false */
        HDPSettings.put(HDPSettings.Sym.USER_SETTING_IGNORE_CERTIFICATE, 27,
            getConfigInt(context, CONFIG_IGNORE_CERTIFICATE, 0));

        /* 启用 HeiShenHuaWuKong 键盘, 默认false */
        HDPSettings.put(HDPSettings.Sym.USER_SETTING_ENABLE_HEI_SHEN_HUA_WU_KONG_KEYBOARD, 28,
                getConfigInt(context, CONFIG_ENABLE_HEI_SHEN_HUA_WU_KONG_KEYBOARD, 0));

        /* 默认关掉，不出现解码侧控件 */
        HDPSettings.put(HDPSettings.Sym.USER_SETTING_SHOW_TACKER_DECODER, 28, 0);

        HDPSettings.ExtendKey.addExtendKey(context);

        try
        {
            // Encrypter state is kept under the canonical files path; on an IOException the
            // failure is only logged and init2 goes on.
            KmcEncrypter.initEncrypter(application.getFilesDir().getCanonicalPath());
        }
        catch (IOException ex)
        {
            Log.i("HwHdpApplication", "init Encrypter failed: " + ex.getMessage());
        }

        // Needs application to be set, which happens earlier in this method.
        LifeCircleUtils.RegisterActivityLifecycleCallbacks(application);

        initialized = true;
        Log.i("HwHdpApplication", "HwHdpApplication init success!");
    }

    public String getToken()
    {
        return token;
    }

    /**
     * 获取打包在 {@link Application} 中的 {@link Context} 类
     *
     * @return {@link Application}.
     */
    public Application getApplication()
    {
        // Returns null, with an error logged, until init2 has run with a non-null context.
        if(application == null) {
            Log.e("HwHdpApplication", "Get application context failed! context is null.");
        }
        return application;
    }

    /**
     * 获取AHDP日志的目录, 在各种需要输出日志的地方调用,
     *
     * @param context {@link Context}
     * @return 日志所用路径
     */
    public String getLogDirectory(Context context)
    {
        String dirPath = context.getFilesDir().toString();
        if (TextUtils.isEmpty(dirPath))
        {
            // Used only when getFilesDir gives an empty string; the path is built from the package
            // name instead.
            dirPath = "/data/data/" + context.getPackageName() + "/files";
        }
        // For example, files dir /data/user/0/pkg/files gives /data/user/0/pkg/files/Hdplog.
        return dirPath + "/Hdplog";
    }

    public String getHost()
    {
        return host;
    }

    /**
     * 设置桌面 Host 地址及认证 Token.
     *
     * @param host  桌面 Host 地址
     * @param token 认证 Token
     */
    public void setHostAndToken(String host, String token)
    {
        this.host = host;
        this.token = token;
    }
}

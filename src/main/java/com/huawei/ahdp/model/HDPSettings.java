/*
 * Keeps the client's settings in four groups, two of which ask PreferenceUtil for the same
 * preference name, TAG. Integer user settings are looked up by Sym in PROP, which put must fill
 * before get or set do anything, and are stored as "UserIntSettings_<id>". Assets loads a
 * key=value text file from the app's assets on its first lookup, caches the parsed pairs per file
 * name and answers later lookups from memory. Configs reads integer switches from a file on
 * external storage once, when its singleton is first requested. ExtendKey keeps the user's ordered
 * list of extra keys in memory, loads it from preferences on first use and writes it back only
 * when save is called.
 */
package com.huawei.ahdp.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.huawei.ahdp.preference.PreferenceUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.function.BiConsumer;

public class HDPSettings {
    /**
     * Also the preference name passed to every PreferenceUtil call here, so user settings and the
     * extended-key list share one store; changing it would leave values saved under the old name
     * unread.
     */
    private static final String TAG = "HDPSettings";
    /**
     * Preference flag that addExtendKey sets to 1 after appending its two keys, so that append
     * happens at most once per store.
     */
    private static final String ID_RESET_EXTEND_KEY = "ID_RESET_EXTEND_KEY";

    public enum Id {
        ID_FIRST_LOGIN,
        ID_SET_AUTOLOCK,
        ID_SET_BGRUN,
        ID_SET_DISSET_1366,
        ID_SET_DISSET_1024,
        ID_SET_DISSET_TO_1366,
        ID_SET_DISSET_TO_1366_PCMODE,
        ID_SET_CLIENT_GESTURE,
        ID_GPS_DIALOG,
        ID_SHOW_GUIDEVIEW_KEY,
        ID_SHOW_PC_GUIDEVIEW_KEY,
        ID_SET_DISPLAY,
        ID_TOUCHPAD_MODE
    }

    /**
     * store the symbol-properties mapping
     */

    private static final Map<Sym, Prop> PROP = new ArrayMap<>();

    /**
     * Registers or replaces the setting for name: id picks the preference key
     * "UserIntSettings_<id>", and v is the default returned while nothing is stored. Until this
     * runs for a Sym, get returns -1 and set does nothing. Two Syms given the same id read and
     * write the same stored value.
     */
    public static void put(Sym name, int id, int v) {
        PROP.put(name, new Prop(name, id, v));
    }

    /**
     * Registration record held in PROP; get and set read only its id and val.
     */
    private static class Prop {
        Prop(Sym name, int id, int v) {
            this.name = name;
            this.id = id;
            val = v;
        }

        Sym name;
        int id;
        int val;
    }

    /**
     * Names for user settings; a value becomes readable only after put maps the Sym to an id and a
     * default.
     */
    public enum Sym {
        USER_SETTING_ENABLE_BG_RUN,
        USER_SETTING_ENABLE_SCREEN_LOCK,

        USER_SETTING_ALWAYS_SHOW_EXT_TOOLBAR,

        USER_SETTING_RES_W,
        USER_SETTING_RES_H,
        USER_SETTING_RESOLUTON_TYPE,
        USER_SETTING_ENABLE_USB,

        USER_SETTING_GESTURE,

        USER_SETTING_AUTOLOCK,
        USER_SETTING_UNICODEKB,
        USER_SETTING_CURSOR_A,
        USER_SETTING_ENABLE_SERVER_CURSOR,
        USER_SETTING_ENABLE_SERVER_GESTURE,
        USER_SETTING_ENABLE_SSL,
        USER_SETTING_MOBILE_TOAST,

        USER_SETTING_FPS_VIEW,
        USER_SETTING_GES_OPTIMIZE,
        USER_SETTING_SHOW_GUIDEVIEW_NEXT_ACCESS,
        USER_SETTING_RESOLUTON_PCMODE_TYPE,
        USER_SETTING_CIRCLE_MARGIN,
        USER_SETTING_QWERT_KEYBOARD,
        USER_SETTING_ENABLE_LANDSCAPE,
        USER_SETTING_ENABLE_BS,

        USER_SETTING_CANMODIFY_WIADDR,
        USER_SETTING_USB_PLUG,
        USER_SETTING_SHOW_DELAY,
        USER_SETTING_IGNORE_CERTIFICATE,
        USER_SETTING_SHOW_TACKER_DECODER,
        USER_SETTING_ENABLE_HEI_SHEN_HUA_WU_KONG_KEYBOARD
    }

    /**
     * screen resolution settings
     */

    public static class ScreenResolutionConfigs {
        public static final int FIT_SCREEN = 0;
        public static final int FIX_VALUE_1080 = 1;
        public static final int FIX_VALUE_720 = 2;
        public static final int OPTIMIZE_FOR_HIGH_RESOLUTION = 3;
    }

    /**
     * Logs each registered setting with its id and its current value as read by get. On API levels
     * below 24, where Map.forEach is unavailable, only the opening and closing lines are logged.
     */
    public static void dump(final Context ctx) {
        Log.v(TAG, "dump: PROP: {");
        if (Build.VERSION.SDK_INT >= 24) {
            PROP.forEach(new BiConsumer<Sym, Prop>() {
                @Override
                public void accept(Sym k, Prop v) {
                    Log.v(TAG, "dump: sym: " + k.name() + ", id: " + v.id + ", v: " + get(ctx, k));
                }
            });
        }
        Log.v(TAG, "dump: PROP: }");
    }

    /**
     * Returns -1 for an unregistered name or when no preference store is available, otherwise the
     * stored int or the registered default. Example: after put(USER_SETTING_GESTURE, 7, 1) with
     * nothing saved, the key "UserIntSettings_7" is absent and 1 is returned. Because -1 can also
     * be stored, a caller cannot tell that case from a failure.
     */
    public static int get(Context context, final Sym name) {
        if (!PROP.containsKey(name)) {
            return -1;
        }
        SharedPreferences sp = PreferenceUtil.getSharedPreference(context, TAG);
        if (sp == null) {
            return -1;
        }
        Prop p = PROP.get(name);
        return sp.getInt("UserIntSettings_" + p.id, p.val);
    }

    /**
     * Writes through apply(), so get sees the new value at once in this process while the disk
     * write finishes later. Unregistered names are ignored without any log.
     */
    public static void set(Context context, Sym name, int v) {
        if (!PROP.containsKey(name)) {
            return;
        }
        SharedPreferences sp = PreferenceUtil.getSharedPreference(context, TAG);
        if (sp == null) {
            return;
        }
        Prop prop = PROP.get(name);
        sp.edit().putInt("UserIntSettings_" + prop.id, v).apply();
    }

    /**
     * ASSETS
     */

    public static class Assets {
        /**
         * Marks a file name as attempted. The mark is set even when loading failed, so a missing
         * or unreadable asset is never retried for the life of the process.
         */
        private static Map<String, Boolean> state = new ArrayMap<>();
        /**
         * Parsed key/value pairs per asset file name; a name gets an entry only once parseKvs has
         * run for it.
         */
        private static Map<String, Map<String, String>> kvMap = new ArrayMap<>();

        /**
         * Logs the cached pairs of one asset file without loading it, so it reports "!KV" until a
         * getter has triggered loading. The finally block logs the closing brace on the early
         * return too.
         */
        public static void dump(Context context, final String fileName) {
            Log.v(TAG, "dump: ASSETS: " + fileName + " {");
            try {
                if (!kvMap.containsKey(fileName)) {
                    Log.v(TAG, "dump: " + fileName + ": !KV");
                    return;
                }
                Map<String, String> m = kvMap.get(fileName);
                if (Build.VERSION.SDK_INT >= 24) {
                    m.forEach(new BiConsumer<String, String>() {
                        @Override
                        public void accept(String k, String v) {
                            Log.v(TAG, "dump: " + fileName + ", k: " + k + ", v: " + v);
                        }
                    });
                }
            } finally {
                Log.v(TAG, "dump: ASSETS: " + fileName + " }");
            }
        }

        @SuppressWarnings("SameParameterValue")
        public static int getInt(Context context, String fileName, String key) {
            String val = getString(context, fileName, key);
            switch (val) {
                case "Yes":
                    return 1;
                case "No":
                    return 0;
                case "":
                    return -1;
                default:
                    try {
                        return Integer.parseInt(val);
                    } catch (Exception e) {
                        return -1;
                    }
            }
        }

        @SuppressWarnings("SameParameterValue")
        public static String getString(Context context, String fileName, String key) {
            String val = getValueString(context, fileName, key);
            return val == null ? "" : val;
        }

        /**
         * Holding the class lock keeps state and kvMap consistent when several threads ask at
         * once; the first call for a file name does the asset read while holding the lock.
         */
        private static String getValueString(Context context, String fileName, String key) {
            synchronized (Assets.class) {
                if (!state.containsKey(fileName)) {
                    init(context, fileName);
                    state.put(fileName, true);
                }
                if (!kvMap.containsKey(fileName)) {
                    return null;
                }
                Map<String, String> m = kvMap.get(fileName);
                if (!m.containsKey(key)) {
                    return null;
                }
                return m.get(key);
            }
        }

        /**
         * Allocates a buffer of the size reported by available(), fills it with one read, decodes
         * it as UTF-8 and hands the text to parseKvs. A missing asset is logged only at verbose
         * level, and any failure before parsing leaves kvMap without an entry for the name.
         */
        private static void init(Context context, String fileName) {

            InputStream is = null;

            try {
                is = context.getAssets().open(fileName);
                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                String contents = new String(buffer, StandardCharsets.UTF_8.name());
                parseKvs(fileName, contents);

            } catch (FileNotFoundException e) {
                Log.v(TAG, "Hdp settings: Asset config: File not found: " + fileName);
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        Log.e(TAG, "Exception: " + e.getMessage());
                    }
                }
            }
        }

        /**
         * Keeps only lines of the form key=value with exactly one '='; blank lines, lines starting
         * with '#' and all other lines are skipped, and the first occurrence of a key wins. Keys
         * and values are not trimmed. Example: the lines "a=1", "a=2", "b=x=y" and "c=" yield only
         * a→1, since "b=x=y" splits into three parts and "c=" into one, because split drops
         * trailing empty strings.
         */
        private static void parseKvs(String fileName, String contents) throws IOException {
            SimpleArrayMap<String, String> m = new ArrayMap<>();

            if (contents != null) {
                StringReader sr = new StringReader(contents);
                BufferedReader br = new BufferedReader(sr);

                try {
                    String line;
                    while ((line = br.readLine()) != null) {
                        if (TextUtils.isEmpty(line) || line.startsWith("#")) {
                            continue;
                        }
                        String[] kv = line.split("=");
                        if (kv.length == 2) {
                            if (!m.containsKey(kv[0])) {
                                m.put(kv[0], kv[1]);
                            }
                        }
                    }
                } catch (IOException e) {
                    com.huawei.ahdp.utils.Log.e(TAG, "Exception: " + e.getMessage());
                } finally {
                    try {
                        br.close();
                    } catch (IOException e) {
                        com.huawei.ahdp.utils.Log.e(TAG, "Exception: " + e.getMessage());
                    }
                    sr.close();
                }
            }
            // The map is stored even when no line qualified, so later lookups find the file and
            // report only the key as missing.
            kvMap.put(fileName, (Map<String, String>) m);
        }

        @SuppressWarnings({"SameParameterValue", "UnusedReturnValue"})
        public static boolean setValueString(Context context, String fileName,
                                             String key, String value) {
            OutputStreamWriter osw = null;
            BufferedWriter bw = null;
            FileOutputStream fos = null;
            if (null != context && !fileName.equals("") && !key.equals("") && !value.equals("")){

                try {
                    fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                    osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
                    bw = new BufferedWriter(osw);
                    bw.write("[os]");
                    bw.write("\n");
                    bw.write(key + "="+value);
                    // the file stream is closed first below, so push the buffered text out now
                    bw.flush();
                    Log.i(TAG, "set value string success.");
                } catch(FileNotFoundException e) {
                    Log.v(TAG, "Hdp settings: Asset config: File not found: " + fileName);
                } catch (Exception e) {
                    Log.i(TAG,"set value string failed. " + e.getMessage());
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception e) {
                            Log.e(TAG, "Exception: " + e.getMessage());
                        }
                    }
                    if (bw != null) {
                        try {
                            bw.close();
                        } catch (IOException e) {
                            Log.e(TAG, "Exception: " + e.getMessage());
                        }
                    }
                    if (osw != null) {
                        try {
                            osw.close();
                        } catch (IOException e) {
                            Log.e(TAG, "Exception: " + e.getMessage());
                        }
                    }
                }

                // True means only that the arguments passed the check; I/O errors during the write
                // are logged and still end here.
                return true;
            }

            Log.i(TAG,"set values string failed, argument is not right.");
            return false;
        }


    }

    /**
     * Integer switches read once from "WorkSpace/configs.ini" under the external storage
     * directory.
     */
    public static class Configs {

        public interface ConfigKey {
            String ENABLE_MODIFY_WI_ADDRESS = "enable_modify_wi_address";
        }

        private static final String CONFIG_PATH = "/WorkSpace/configs.ini";

        /**
         * Double-checked lazy creation: the volatile field lets other threads see a fully built
         * instance, and the lock keeps concurrent first calls from creating two. The file is never
         * reread, so edits take effect only in a new process.
         */
        public static Configs getInstance() {
            if (instance == null) {
                synchronized (Configs.class) {
                    if (instance == null) {
                        instance = new Configs();
                    }
                }
            }
            return instance;
        }

        public static volatile Configs instance;

        private Configs() {
            init();
        }

        private final Map<String, Integer> configMap = new HashMap<>();

        /**
         * A missing file leaves configMap empty, so every getConfig returns 0. Keys and values are
         * not trimmed, so the line "key = 1" yields key "key " and value " 1", which
         * Integer.valueOf rejects, and the line is skipped.
         */
        private void init() {
            String configPath = Environment.getExternalStorageDirectory() + CONFIG_PATH;
            Log.d(TAG, "init: configPath:" + configPath);
            File file = new File(configPath);
            if (!file.exists()) {
                Log.e(TAG, "file not exists");
                return;
            }
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));

                String line;
                while ((line = reader.readLine()) != null) {
                    Log.d(TAG, "read line:" + line);
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    String[] kv = line.split("=");
                    if (kv.length != 2) {
                        continue;
                    }
                    Log.d(TAG, "config put key:" + kv[0] + ", value:"+kv[1]);
                    // Lines whose value is not a decimal integer are skipped. A later duplicate key
                    // overwrites an earlier one, unlike the asset files, where the first one wins.
                    try {
                        configMap.put(kv[0], Integer.valueOf(kv[1]));
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "invalid config value:" + e);
                    }
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "not found config file:" + e);
            } catch (IOException e) {
                Log.e(TAG, "read config file error:" + e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e(TAG, "reader close error:" + e);
                    }
                }
            }
        }

        /**
         * True only for a stored value of exactly 1; 0, 2 or an absent key all give false.
         */
        public boolean enableModifyWiAddress() {
            return getConfig(Configs.ConfigKey.ENABLE_MODIFY_WI_ADDRESS) == 1;
        }

        /**
         * An absent key reads as 0, the same as an explicit 0.
         */
        public int getConfig(String key) {
            if (configMap.containsKey(key)) {
                int value = configMap.get(key);
                Log.d(TAG, "getConfig key:" + key + ", value:" + value);
                return value;
            }
            return 0;
        }
    }

    public static class ExtendKey {
        public final static int EXT_ALT = 0;
        public final static int EXT_WIN = 1;
        public final static int EXT_SHIFT = 2;
        public static final int EXT_CTRL = 3;
        public static final int EXT_CTRL_C = 4;
        public static final int EXT_CTRL_V = 5;
        public static final int EXT_CTRL_Z = 6;
        public static final int EXT_CTRL_S = 7;
        public static final int EXT_CTRL_ALT_DEL = 8;
        public static final int EXT_CTRL_ESC = 9;
        public static final int EXT_ESC = 10;
        public static final int EXT_F1 = 11;
        public static final int EXT_F2 = 12;
        public static final int EXT_F3 = 13;
        public static final int EXT_F4 = 14;
        public static final int EXT_F5 = 15;
        public static final int EXT_F6 = 16;
        public static final int EXT_F7 = 17;
        public static final int EXT_F8 = 18;
        public static final int EXT_F9 = 19;
        public static final int EXT_F10 = 20;
        public static final int EXT_F11 = 21;
        public static final int EXT_F12 = 22;
        public static final int EXT_TAB = 23;
        public static final int EXT_ALT_TAB = 24;
        public static final int EXT_HOME = 25;
        public static final int EXT_PAGE_DOWN = 26;
        public static final int EXT_PAGE_UP = 27;
        public static final int EXT_BTN_UP = 28;
        public static final int EXT_BTN_DOWN = 29;
        public static final int EXT_BTN_LEFT = 30;
        public static final int EXT_BTN_RIGHT = 31;
        public static final int EXT_CTRL_SPACE = 32;
        public static final int EXT_CTRL_SHIFT = 33;
        public static final int EXT_CTRL_SHIFT_ESC = 34;
        //Count of buttons
        public static final int EXT_BTN_COUNT = 35;
        /**
         * Has no NAME entry, so getName returns null for it.
         */
        public static final int EXT_WIN_EXTRA = 36;

        /**
         * Display labels per key id; ids 28 to 31 are labelled with Unicode arrow characters.
         */
        public final static Map<Integer,String> NAME = new ArrayMap<>();

        static {
            NAME.put(EXT_ALT, "Alt");
            NAME.put(EXT_WIN, "Win");
            NAME.put(EXT_SHIFT, "Shift");
            NAME.put(EXT_CTRL, "Ctrl");
            NAME.put(EXT_CTRL_C, "Ctrl+C");
            NAME.put(EXT_CTRL_V, "Ctrl+V");
            NAME.put(EXT_CTRL_Z, "Ctrl+Z");
            NAME.put(EXT_CTRL_S, "Ctrl+S");
            NAME.put(EXT_CTRL_ALT_DEL, "Ctrl+Alt+Del");
            NAME.put(EXT_CTRL_ESC, "Ctrl+Esc");
            NAME.put(EXT_ESC, "Esc");
            NAME.put(EXT_F1, "F1");
            NAME.put(EXT_F2, "F2");
            NAME.put(EXT_F3, "F3");
            NAME.put(EXT_F4, "F4");
            NAME.put(EXT_F5, "F5");
            NAME.put(EXT_F6, "F6");
            NAME.put(EXT_F7, "F7");
            NAME.put(EXT_F8, "F8");
            NAME.put(EXT_F9, "F9");
            NAME.put(EXT_F10, "F10");
            NAME.put(EXT_F11, "F11");
            NAME.put(EXT_F12, "F12");
            NAME.put(EXT_TAB, "Tab");
            NAME.put(EXT_ALT_TAB, "Alt+Tab");
            NAME.put(EXT_HOME, "Home");
            NAME.put(EXT_PAGE_DOWN, "Page Down");
            NAME.put(EXT_PAGE_UP, "Page Up");
            NAME.put(EXT_BTN_UP, "\u2191");
            NAME.put(EXT_BTN_DOWN, "\u2193");
            NAME.put(EXT_BTN_LEFT, "\u2190");
            NAME.put(EXT_BTN_RIGHT, "\u2192");
            NAME.put(EXT_CTRL_SPACE, "Ctrl+Space");
            NAME.put(EXT_CTRL_SHIFT, "Ctrl+Shift");
            NAME.put(EXT_CTRL_SHIFT_ESC, "Ctrl+Shift+Esc");
        }

        /**
         * Set once keyVector has been loaded from preferences. addExtendKey, get and put load on
         * first use, while save instead does nothing until then.
         */
        private static boolean sReady;
        /**
         * The shared, ordered list of key ids; get hands out this same object, so callers' changes
         * to it are seen here and written by save.
         */
        private static Vector<Integer> keyVector = new Vector<>();

        /**
         * Appends Ctrl+Space and Ctrl+Shift+Esc to the saved list once. It stops if the flag is
         * already set; if either key is already present it also returns without setting the flag,
         * so the check repeats on later calls. On a fresh store, init's default list already holds
         * both keys, so the method returns early.
         */
        public static synchronized void addExtendKey(Context context) {
            if (!sReady) {
                init(context);
                sReady = true;
            }

            SharedPreferences pref =
                    PreferenceUtil.getSharedPreference(context, TAG);

            if (0 != pref.getInt(ID_RESET_EXTEND_KEY, 0)) {
                return;
            }

            for (int e: keyVector) {
                if (e == EXT_CTRL_SPACE || e == EXT_CTRL_SHIFT_ESC) {
                    return;
                }
            }

            keyVector.add(EXT_CTRL_SPACE);
            keyVector.add(EXT_CTRL_SHIFT_ESC);
            save(context);

            pref.edit().putInt(ID_RESET_EXTEND_KEY, 1).apply();
        }

        public static synchronized Vector<Integer> get(Context context) {
            if (!sReady) {
                init(context);
                sReady = true;
            }
            return keyVector;
        }

        /**
         * Returns null for any id without a label, such as EXT_WIN_EXTRA or a negative number.
         */
        public static String getName(int key) {
            if (NAME.containsKey(key)) {
                return NAME.get(key);
            } else {
                return null;
            }
        }

        /**
         * Appends the stored ids to keyVector; an absent "ExtendKeys_<i>" entry reads as 0, which
         * is EXT_ALT. Callers run it only while sReady is false, so the list is not loaded twice.
         */
        private static void init(Context context) {

            SharedPreferences pref =
                    PreferenceUtil.getSharedPreference(context, TAG);

            // Only the first size entries are read, so entries left over from an earlier, longer
            // save are ignored.
            int size = pref.getInt("ExtendKeys_size", 0);
            for (int i = 0; i < size; ++i) {
                int key = pref.getInt("ExtendKeys_" + i, 0);
                keyVector.add(key);
            }

            // remove duplicated items, keeping the first occurrence of each key
            Vector<Integer> cloneKeyVector = (Vector<Integer>)keyVector.clone();
            // The loop walks from the end, and last always equals ii: if an equal value sits
            // earlier in keyVector, position ii is removed. Removing only at the scan point leaves
            // the earlier indices and the clone in step. Example: [1,3,1] → position 2 matches
            // position 0 and is dropped → [1,3].
            int last = cloneKeyVector.size()-1;
            for (int ii = (cloneKeyVector.size()-1); ii >= 0; --ii) {
                for (int iii = 0; iii < last; ++iii) {
                    if (keyVector.get(iii).intValue() == cloneKeyVector.get(ii).intValue()) {
                        // remove the item specified by the index last
                        keyVector.remove(last);
                        break;
                    }
                }
                --last;
            }

            // An empty stored list, as on first run, falls back to these six default keys in this
            // order.
            if (keyVector.isEmpty()) {
                keyVector.add(EXT_WIN);
                keyVector.add(EXT_CTRL);
                keyVector.add(EXT_ALT);
                keyVector.add(EXT_SHIFT);
                keyVector.add(EXT_CTRL_SPACE);
                keyVector.add(EXT_CTRL_SHIFT_ESC);
            }
        }

        /**
         * With bAdd true the key is appended at the end unless already present; with false its
         * first occurrence is removed. Changes stay in memory until save runs. Example: from
         * [1,3], put(ctx, 9, true) gives [1,3,9], then put(ctx, 3, false) gives [1,9].
         */
        public static synchronized void put(Context context, int key, boolean bAdd) {
            if (!sReady) {
                init(context);
                sReady = true;
            }

            if (bAdd) {
                for (int i = 0; i < keyVector.size(); ++i) {
                    if (keyVector.get(i) == key) {
                        return;
                    }
                }
                keyVector.add(key);
            } else {
                for (int i = 0; i < keyVector.size(); ++i) {
                    Integer elem = keyVector.get(i);
                    if (elem == key) {
                        // Passing the Integer object calls remove(Object), so the element equal to
                        // key is removed, not the element at index key.
                        keyVector.remove(elem);
                        return;
                    }
                }
            }
        }

        /**
         * Returning before the list has been loaded keeps an empty, unloaded vector from
         * overwriting the stored list.
         */
        public static synchronized void save(Context context) {
            if (!sReady) {
                return;
            }

            SharedPreferences.Editor editor =
                    PreferenceUtil.getSharedPreference(context, TAG).edit();
            int size = keyVector.size();
            // Entries at indices at or beyond the new size stay in the store but are ignored,
            // since init reads only up to "ExtendKeys_size".
            editor.putInt("ExtendKeys_size", size);
            for (int i = 0; i < size; ++i) {
                editor.putInt("ExtendKeys_" + i, keyVector.get(i));
            }
            editor.apply();
        }
    }
}

/*
 * Wraps one private SharedPreferences file for the virtual keyboard, with plain int and string
 * access and a most-recent-first list of game keyboards. The list is stored under one key as a
 * JSON array of GameKeyboard.toJson objects. saveLruKeyboard reads it through getLruKeyboards,
 * rebuilds it with the given keyboard first, and writes it back. Writes use apply, so they reach
 * storage asynchronously.
 */
package com.huawei.ahdp.virtualkeyboard.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.ahdp.virtualkeyboard.data.po.GameKeyboard;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Virtual keyboard preferences, including the recently used game keyboards (most recent first,
 * kept as JSON).
 */
public class SharedPreferencesUtil {
    private static final String TAG = "SharedPreferencesUtil";
    private static final String PREF_NAME = "virtual_keyboard";
    private static final String KEY_LRU = "lru_keyboards";

    /**
     * Looked up on each call; MODE_PRIVATE limits the file to this app.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static int getIntValue(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static String getStringValue(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putStringValue(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * Moves the keyboard to the front of the list, matched by name, and keeps at most max entries.
     * A keyboard that was never saved (null) leaves the list as it is.
     */
    public static void saveLruKeyboard(Context context, int max, GameKeyboard keyboard) {
        if (keyboard == null) {
            return;
        }
        List<GameKeyboard> keyboards = getLruKeyboards(context);
        JSONArray array = new JSONArray();
        try {
            // The given keyboard always goes first, so even with max 0 the stored list holds it.
            array.put(keyboard.toJson());
            for (GameKeyboard kb : keyboards) {
                // Older entries follow in stored order, skipping any entry with the same name as
                // the new one. For example, with max 3, stored B, A, C, D and saving A gives A, B,
                // C.
                if (array.length() < max && !kb.getName().equals(keyboard.getName())) {
                    array.put(kb.toJson());
                }
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "cannot save recent keyboards: " + e.getMessage());
            // On failure the stored list is left as it was.
            return;
        }
        prefs(context).edit().putString(KEY_LRU, array.toString()).apply();
    }

    public static List<GameKeyboard> getLruKeyboards(Context context) {
        ArrayList<GameKeyboard> keyboards = new ArrayList<>();
        try {
            // A list that was never stored reads as "[]", which gives an empty result.
            JSONArray array = new JSONArray(prefs(context).getString(KEY_LRU, "[]"));
            for (int i = 0; i < array.length(); i++) {
                keyboards.add(GameKeyboard.fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // Entries read before a bad one are kept and returned; the bad entry and everything
            // after it are dropped.
            LogUtil.e(TAG, "cannot read recent keyboards: " + e.getMessage());
        }
        return keyboards;
    }
}

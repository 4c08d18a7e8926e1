/*
 * Maps a VirtualKeyBoard to a JSON object and back with org.json. The object holds the screen
 * size, the three key sizes, the scale range, and a "keys" array whose items carry each key's
 * name, value, position, size and mode. Reading is lenient: missing numbers become 0, a missing
 * name becomes "", and a missing mode becomes 1. A key's latched "on" state is neither written nor
 * read. Both directions catch and log a JSONException and return a fallback value instead of
 * throwing.
 */
package com.huawei.ahdp.virtualkeyboard.utils;

import com.huawei.ahdp.virtualkeyboard.game.model.VirtualKey;
import com.huawei.ahdp.virtualkeyboard.game.model.VirtualKeyBoard;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts game keyboard layouts to and from the JSON text they are saved as.
 */
public class JsonUtil {
    private static final String TAG = "JsonUtil";

    /**
     * Text that is not a saved layout gives an empty layout of size 0 x 0, which the keyboard
     * rescales to the screen.
     */
    public static VirtualKeyBoard json2VirtualKeyBoard(String json) {
        try {
            // Text that is not a JSON object throws JSONException here, which leads to the
            // fallback below.
            JSONObject object = new JSONObject(json);
            VirtualKeyBoard keyBoard = new VirtualKeyBoard(object.optInt("maxWidth"), object.optInt("maxHeight"));
            keyBoard.setNormalKeySize(object.optInt("normalKeySize"));
            keyBoard.setRockerKeySize(object.optInt("rockerKeySize"));
            keyBoard.setLineKeySize(object.optInt("lineKeySize"));
            keyBoard.setScaleRange(object.optInt("scaleRange"));
            // optJSONArray gives null when "keys" is absent or not an array, so such a layout
            // loads with no keys.
            JSONArray keys = object.optJSONArray("keys");
            for (int i = 0; keys != null && i < keys.length(); i++) {
                // An item that is not an object throws here and discards the whole layout, not
                // just that one key.
                JSONObject item = keys.getJSONObject(i);
                VirtualKey key = new VirtualKey(item.optString("name"), item.optInt("value"),
                        item.optInt("x"), item.optInt("y"), item.optInt("size"));
                // Mode defaults to 1 (immediate) when absent, whereas optInt gives 0 for every
                // other missing number.
                key.setMode(item.optInt("mode", 1));
                keyBoard.getKeys().add(key);
            }
            return keyBoard;
        } catch (JSONException e) {
            LogUtil.e(TAG, "invalid keyboard data: " + e.getMessage());
            return new VirtualKeyBoard(0, 0);
        }
    }

    public static String virtualKeyBoard2Json(VirtualKeyBoard keyBoard) {
        try {
            JSONObject object = new JSONObject();
            // These key names must match the ones json2VirtualKeyBoard reads; renaming one on
            // either side stops saved layouts from loading that field.
            object.put("maxWidth", keyBoard.getMaxWidth());
            object.put("maxHeight", keyBoard.getMaxHeight());
            object.put("normalKeySize", keyBoard.getNormalKeySize());
            object.put("rockerKeySize", keyBoard.getRockerKeySize());
            object.put("lineKeySize", keyBoard.getLineKeySize());
            object.put("scaleRange", keyBoard.getScaleRange());
            JSONArray keys = new JSONArray();
            for (VirtualKey key : keyBoard.getKeys()) {
                JSONObject item = new JSONObject();
                item.put("name", key.getName());
                item.put("value", key.getValue());
                item.put("x", key.getX());
                item.put("y", key.getY());
                item.put("size", key.getSize());
                item.put("mode", key.getMode());
                keys.put(item);
            }
            object.put("keys", keys);
            return object.toString();
        } catch (JSONException e) {
            LogUtil.e(TAG, "cannot write keyboard data: " + e.getMessage());
            // On failure the caller gets "", which json2VirtualKeyBoard cannot parse and turns
            // into an empty 0 x 0 layout.
            return "";
        }
    }
}

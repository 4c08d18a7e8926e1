package com.huawei.ahdp.virtualkeyboard.data.po;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A saved game keyboard: its id in the local store, name, layout JSON, category and whether it
 * opens in the secondary (final) use mode.
 */
public class GameKeyboard {
    private long id;
    private String name;
    private String data;
    private long category;
    private boolean secondaryMode;

    public GameKeyboard(long id, String name, String data, long category, boolean secondaryMode) {
        this.id = id;
        this.name = name;
        this.data = data;
        this.category = category;
        this.secondaryMode = secondaryMode;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    public long getCategory() {
        return category;
    }

    public boolean isSecondaryMode() {
        return secondaryMode;
    }

    /**
     * The name shown to the user; keyboards carry no localized names, so it is the name itself.
     */
    public String getDisplayName(Context context) {
        return name;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("id", id);
        object.put("name", name);
        object.put("data", data);
        object.put("category", category);
        object.put("secondaryMode", secondaryMode);
        return object;
    }

    public static GameKeyboard fromJson(JSONObject object) {
        return new GameKeyboard(object.optLong("id"), object.optString("name"), object.optString("data"),
                object.optLong("category"), object.optBoolean("secondaryMode"));
    }
}

/*
 * Stores game keyboards in a SQLite table through a private SQLiteOpenHelper. Every query filters
 * on the user id that HwVirtualKeyBoardManager currently reports, with null mapped to an empty
 * string, so users see only their own rows. saveKeyboard looks the name up first and either
 * inserts a new row or updates the first match, then writes the row id back into the keyboard. All
 * reads share one query method that maps the projected columns back into GameKeyboard objects.
 */
package com.huawei.ahdp.virtualkeyboard.data.source.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.huawei.ahdp.virtualkeyboard.HwVirtualKeyBoardManager;
import com.huawei.ahdp.virtualkeyboard.data.po.GameKeyboard;
import com.huawei.ahdp.virtualkeyboard.data.source.KeyboardsDataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Game keyboards kept in a local database, one set per user id of the keyboard manager. A saved
 * keyboard belongs to category 1, the user's own keyboards; saving a name again replaces it.
 */
public class KeyboardsLocalDataSource implements KeyboardsDataSource {
    public static final long CATEGORY_MINE = 1L;

    private static final String TABLE = "tbl_game_keyboard";

    private final DatabaseHelper helper;

    public KeyboardsLocalDataSource(Context context) {
        helper = new DatabaseHelper(context.getApplicationContext());
    }

    /**
     * Opens the store, creating it on first use.
     */
    public void init() {
        // Opening a writable database runs DatabaseHelper.onCreate on first use, so the table
        // exists before any read.
        helper.getWritableDatabase();
    }

    private static String userId() {
        String userId = HwVirtualKeyBoardManager.getInstance().getUserId();
        // An empty string stands in for a null user id, so the query arguments never hold null.
        return userId == null ? "" : userId;
    }

    @Override
    public int saveKeyboard(final GameKeyboard keyboard) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("user", userId());
        values.put("name", keyboard.getName());
        values.put("data", keyboard.getData());
        // The category is always stored as CATEGORY_MINE, whatever category the keyboard carries.
        values.put("category", CATEGORY_MINE);
        values.put("secondary", keyboard.isSecondaryMode() ? 1 : 0);
        // Looked up before writing. When a name matches more than once, the row with the lowest
        // _id is the one updated.
        ArrayList<GameKeyboard> same = findKeyboards(keyboard.getName());
        if (same.isEmpty()) {
            // insert returns the new row id, or -1 when the insert fails, and that value becomes
            // the keyboard's id.
            keyboard.setId(db.insert(TABLE, null, values));
        } else {
            keyboard.setId(same.get(0).getId());
            db.update(TABLE, values, "_id = ?", new String[] {String.valueOf(keyboard.getId())});
        }
        // The long row id is narrowed to int for the interface's return type.
        return (int) keyboard.getId();
    }

    @Override
    public ArrayList<GameKeyboard> findKeyboards(final String name) {
        return query("user = ? AND name = ?", new String[] {userId(), name}, "_id");
    }

    @Override
    public ArrayList<GameKeyboard> getAllKeyboards() {
        return query("user = ?", new String[] {userId()}, "_id");
    }

    /**
     * newestFirst lists the most recently added keyboard first.
     */
    public List<GameKeyboard> getKeyboardsByCategory(long category, boolean newestFirst) {
        // Ordering by _id follows insertion order, because the ids autoincrement.
        return query("user = ? AND category = ?", new String[] {userId(), String.valueOf(category)},
                newestFirst ? "_id DESC" : "_id");
    }

    private ArrayList<GameKeyboard> query(String selection, String[] args, String order) {
        ArrayList<GameKeyboard> result = new ArrayList<>();
        // try-with-resources closes the cursor even when mapping a row throws. The column indexes
        // below follow the projection order.
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE,
                new String[] {"_id", "name", "data", "category", "secondary"}, selection, args, null, null, order)) {
            while (cursor.moveToNext()) {
                // secondary is stored as 1 or 0, and only 1 reads back as true.
                result.add(new GameKeyboard(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                        cursor.getLong(3), cursor.getInt(4) == 1));
            }
        }
        return result;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Schema version 1, so onUpgrade has nothing to migrate.
            super(context, "game_keyboards.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, user TEXT, name TEXT, "
                    + "data TEXT, category INTEGER, secondary INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}

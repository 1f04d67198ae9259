package com.meta.mm.utils;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Shared column names and cursor-to-ContentValues helpers for the provider's entity iterators. Each
 * helper copies a column only when it is in the cursor and not NULL.
 */
public class DatabaseUtils {

    /**
     * Creation and update timestamps (epoch ms) kept by several tables.
     */
    public interface TimestampsColumns {
        String CREATED_AT = "created_at";
        String UPDATED_AT = "updated_at";
    }

    private DatabaseUtils() {
    }

    public static void cursorStringToContentValuesIfPresent(Cursor cursor, ContentValues values, String column) {
        android.database.DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, column);
    }

    public static void cursorIntToContentValuesIfPresent(Cursor cursor, ContentValues values, String column) {
        android.database.DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, column);
    }

    public static void cursorLongToContentValuesIfPresent(Cursor cursor, ContentValues values, String column) {
        android.database.DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, column);
    }

    public static void cursorBlobToContentValuesIfPresent(Cursor cursor, ContentValues values, String column) {
        final int index = cursor.getColumnIndex(column);
        if (index != -1 && !cursor.isNull(index)) {
            values.put(column, cursor.getBlob(index));
        }
    }
}

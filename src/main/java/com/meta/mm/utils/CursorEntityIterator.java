package com.meta.mm.utils;

import android.database.Cursor;

/**
 * Iterates over the rows of a cursor, turning each into an Entity through
 * getEntityAndIncrementCursor, which must leave the cursor on the next row.
 */
public abstract class CursorEntityIterator extends android.content.CursorEntityIterator {

    public CursorEntityIterator(Cursor cursor) {
        super(cursor);
    }
}

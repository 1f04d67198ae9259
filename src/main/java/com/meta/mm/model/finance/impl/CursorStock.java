/*
 * Builds a stock from the current row of a database cursor, reading the id, symbol, name, exchange
 * and type columns by name. The price and change fields stay null.
 */
package com.meta.mm.model.finance.impl;

import android.database.Cursor;

public class CursorStock extends AbstractStock {

    public CursorStock(Cursor cursor) {
        // The id column is read with getInt and widened to long.
        mId = cursor.getInt(cursor.getColumnIndex("_id"));
        mSymbol = cursor.getString(cursor.getColumnIndex("symbol"));
        mName = cursor.getString(cursor.getColumnIndex("name"));
        mStockExchange = cursor.getString(cursor.getColumnIndex("exchange"));
        mStockExchangeName = cursor.getString(cursor.getColumnIndex("exchange_name"));
        mType = cursor.getString(cursor.getColumnIndex("type"));
        mTypeName = cursor.getString(cursor.getColumnIndex("type_name"));
    }

    @Override
    public long getId() {
        return mId;
    }
}

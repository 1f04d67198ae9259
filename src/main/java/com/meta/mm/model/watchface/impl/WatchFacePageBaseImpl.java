/*
 * Maps a watch face page, identified by its page id and the id of the watch face it belongs to,
 * onto string and drawable resources, and holds the page's changeable position and enabled flag. A
 * page is built either from explicit values or from the current row of a database cursor. Lookups
 * go through static two-level tables: the outer table is keyed by watch face id and gives an inner
 * table keyed by page id. The name and preview getters read these tables with mWatchFaceId first
 * and then mId, so both ids must have an entry for the lookup to return a real resource.
 */
package com.meta.mm.model.watchface.impl;

import android.database.Cursor;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.meta.mm.R;
import com.meta.mm.model.watchface.WatchFace;
import com.meta.mm.model.watchface.WatchFacePage;

public class WatchFacePageBaseImpl implements WatchFacePage {

    /**
     * Page id to name string resource for the clock watch face, which has pages 0 through 7.
     */
    private static final SparseIntArray sClockWatchFacePageNameResourceArray = new SparseIntArray() {{
        put(0, R.string.clock_watchfacepage_name_0);
        put(1, R.string.clock_watchfacepage_name_1);
        put(2, R.string.clock_watchfacepage_name_2);
        put(3, R.string.clock_watchfacepage_name_3);
        put(4, R.string.clock_watchfacepage_name_4);
        put(5, R.string.clock_watchfacepage_name_5);
        put(6, R.string.clock_watchfacepage_name_6);
        put(7, R.string.clock_watchfacepage_name_7);
    }};
    /**
     * Page id to name string resource for the weather watch face, which has pages 0 through 3.
     */
    private static final SparseIntArray sWeatherWatchFacePageNameResourceArray = new SparseIntArray() {{
        put(0, R.string.weather_watchfacepage_name_0);
        put(1, R.string.weather_watchfacepage_name_1);
        put(2, R.string.weather_watchfacepage_name_2);
        put(3, R.string.weather_watchfacepage_name_3);
    }};
    // Keyed by watch face id: 0 is the clock watch face, 2 the weather watch face.
    private static final SparseArray sWatchFacePageNameResourceArray = new SparseArray() {{
        put(0, sClockWatchFacePageNameResourceArray);
        put(2, sWeatherWatchFacePageNameResourceArray);
    }};
    /**
     * Page id to the preview drawable shown in 24h format for the clock watch face.
     */
    private static final SparseIntArray sClockWatchFacePagePreview24HResourceArray = new SparseIntArray() {{
        put(0, R.drawable.image_watchfacepage_clock_0_24h);
        put(1, R.drawable.image_watchfacepage_clock_1_24h);
        put(2, R.drawable.image_watchfacepage_clock_2_24h);
        put(3, R.drawable.image_watchfacepage_clock_3_24h);
        put(4, R.drawable.image_watchfacepage_clock_4_24h);
        put(5, R.drawable.image_watchfacepage_clock_5_24h);
        put(6, R.drawable.image_watchfacepage_clock_6_ampm);
        put(7, R.drawable.image_watchfacepage_clock_7_ampm);
    }};
    private static final SparseIntArray sWeatherWatchFacePagePreview24HResourceArray = new SparseIntArray() {{
        put(0, R.drawable.image_watchfacepage_weather_0_24h);
        put(1, R.drawable.image_watchfacepage_weather_1_24h);
        put(2, R.drawable.image_watchfacepage_weather_2_24h);
        put(3, R.drawable.image_watchfacepage_weather_3_24h);
    }};
    /**
     * Outer table for 24h previews, keyed by watch face id in the same way as the name table.
     */
    private static final SparseArray sWatchFacePagePreview24HResourceArray = new SparseArray() {{
        put(0, sClockWatchFacePagePreview24HResourceArray);
        put(2, sWeatherWatchFacePagePreview24HResourceArray);
    }};
    private static final SparseIntArray sClockWatchFacePagePreviewAMPMResourceArray = new SparseIntArray() {{
        put(0, R.drawable.image_watchfacepage_clock_0_ampm);
        put(1, R.drawable.image_watchfacepage_clock_1_ampm);
        put(2, R.drawable.image_watchfacepage_clock_2_ampm);
        put(3, R.drawable.image_watchfacepage_clock_3_ampm);
        put(4, R.drawable.image_watchfacepage_clock_4_ampm);
        put(5, R.drawable.image_watchfacepage_clock_5_ampm);
        put(6, R.drawable.image_watchfacepage_clock_6_ampm);
        put(7, R.drawable.image_watchfacepage_clock_7_ampm);
    }};
    private static final SparseIntArray sWeatherWatchFacePagePreviewAMPMResourceArray = new SparseIntArray() {{
        put(0, R.drawable.image_watchfacepage_weather_0_ampm);
        put(1, R.drawable.image_watchfacepage_weather_1_ampm);
        put(2, R.drawable.image_watchfacepage_weather_2_ampm);
        put(3, R.drawable.image_watchfacepage_weather_3_ampm);
    }};
    /**
     * AM/PM counterpart of the 24h preview tables, with the same keys, so every page listed there
     * also has a preview in this format.
     */
    private static final SparseArray sWatchFacePagePreviewAMPMResourceArray = new SparseArray() {{
        put(0, sClockWatchFacePagePreviewAMPMResourceArray);
        put(2, sWeatherWatchFacePagePreviewAMPMResourceArray);
    }};
    /**
     * Page id, used as the inner key into every resource table.
     */
    private int mId;
    /**
     * Watch face id, used as the outer key into every resource table.
     */
    private int mWatchFaceId;
    private int mPosition;
    private boolean mIsEnabled;

    public WatchFacePageBaseImpl(int id, int watchFaceId, int position, boolean isEnabled) {
        mId = id;
        mWatchFaceId = watchFaceId;
        mPosition = position;
        mIsEnabled = isEnabled;
    }

    /**
     * Reads the row the cursor currently points at, so the caller must move the cursor to a valid
     * row first. The columns watchface_page_id, watchface_id, position and is_enabled must be
     * present. is_enabled counts as true only when it holds exactly 1, so a stored 2 gives false.
     */
    public WatchFacePageBaseImpl(Cursor cursor) {
        mId = cursor.getInt(cursor.getColumnIndex("watchface_page_id"));
        mWatchFaceId = cursor.getInt(cursor.getColumnIndex("watchface_id"));
        mPosition = cursor.getInt(cursor.getColumnIndex("position"));
        mIsEnabled = cursor.getInt(cursor.getColumnIndex("is_enabled")) == 1;
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public int getWatchFaceId() {
        return mWatchFaceId;
    }

    @Override
    public int getNameResource() {
        // If the watch face id has no entry, the outer get returns null and this line throws
        // NullPointerException. If the page id is missing, SparseIntArray.get returns 0, which is
        // not a resource id. Example: watch face 2 with page 3 gives
        // R.string.weather_watchfacepage_name_3.
        return ((SparseIntArray) sWatchFacePageNameResourceArray.get(mWatchFaceId)).get(mId);
    }

    @Override
    public int getPreviewResource(int watchFaceFormatType) {
        int previewResource;
        // FORMAT_24H is the 24h format, FORMAT_AMPM the AM/PM format
        switch (watchFaceFormatType) {
            case WatchFace.WatchFaceFormat.FORMAT_24H:
                previewResource = ((SparseIntArray) sWatchFacePagePreview24HResourceArray.get(mWatchFaceId)).get(mId);
                break;
            case WatchFace.WatchFaceFormat.FORMAT_AMPM:
                previewResource = ((SparseIntArray) sWatchFacePagePreviewAMPMResourceArray.get(mWatchFaceId)).get(mId);
                break;
            default:
                throw new IllegalArgumentException("WatchFaceFormatType not supported");
        }
        return previewResource;
    }

    @Override
    public int getPosition() {
        return mPosition;
    }

    /**
     * Changes only this object; nothing here writes the new value back to the row it came from.
     */
    @Override
    public void setPosition(int newPosition) {
        mPosition = newPosition;
    }

    @Override
    public boolean isEnabled() {
        return mIsEnabled;
    }

    /**
     * Like setPosition, this changes only the in-memory flag.
     */
    @Override
    public void setEnabled(boolean newEnabledStatus) {
        mIsEnabled = newEnabledStatus;
    }
}

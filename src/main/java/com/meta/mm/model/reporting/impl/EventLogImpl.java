/*
 * Keeps one event in two forms: a map that is serialized and a one-record CSV string read back
 * from an event_data column. New events start PENDING with id 0 and the current time, and their
 * data is written into both forms. Events loaded from a cursor rebuild the map by parsing the
 * stored CSV into typed values. They become INVALID if parsing fails or the stored state is
 * unknown. Every map first gets type, timestamp and timezone entries, and event data is added
 * after them.
 */
package com.meta.mm.model.reporting.impl;

import android.database.Cursor;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Splitter;
import com.meta.mm.model.reporting.EventLog;
import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.TextUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EventLogImpl implements EventLog {

    /**
     * Keys added to every map; an event data key that lower-cases to one of these replaces that
     * entry.
     */
    private static final String TYPE_PARAMETER = "type";
    private static final String TIMESTAMP_PARAMETER = "timestamp";
    private static final String TIMEZONE_PARAMETER = "timezone";
    /**
     * Used both when writing and when reading the CSV, so both directions change together.
     */
    private static final char CSV_SEPARATOR = ';';
    /**
     * Joins each key to its value in the CSV, e.g. lat==1.5.
     */
    private static final String KEY_VALUE_SEPARATOR = "==";
    private static final String TAG = LogUtils.makeLogTag(EventLogImpl.class);

    private final String mName;
    private final long mId;
    private final long mTimestamp;
    private final String mTimezone;
    private final String mState;

    /**
     * Created by initializeMapWithLocalValues in both constructors and handed out as is by
     * getEventMap.
     */
    private Map<String, Object> mEventLogMap;
    /**
     * Stays the empty string when the event data has no keys.
     */
    private String mEventLogCSV;

    public EventLogImpl(String eventName, Map<String, ?> eventData) {

        mId = 0;
        // Whole seconds, since the division drops the milliseconds, e.g. 12345678 ms gives 12345.
        mTimestamp = Calendar.getInstance().getTimeInMillis() / 1000;
        mTimezone = Calendar.getInstance().getTimeZone().getID();
        mName = eventName;
        mState = EventLogState.PENDING;
        // The map must exist and the name, timestamp and timezone must be set before the data is
        // added; data goes in last, so it overrides a clashing key.
        initializeMapWithLocalValues();
        initializeCSVWithMapValues(eventData);
    }

    public EventLogImpl(Cursor eventLogCursor) {
        mId = eventLogCursor.getLong(eventLogCursor.getColumnIndex("_id"));
        mName = eventLogCursor.getString(eventLogCursor.getColumnIndex("event_name"));
        mTimestamp = eventLogCursor.getLong(eventLogCursor.getColumnIndex("event_timestamp"));
        mTimezone = eventLogCursor.getString(eventLogCursor.getColumnIndex("event_timezone"));
        mEventLogCSV = eventLogCursor.getString(eventLogCursor.getColumnIndex("event_data"));
        // Must run before the CSV parse, which puts its entries into this map.
        initializeMapWithLocalValues();

        if (initializeMapWithCSVValues(mEventLogCSV)) {
            String stateFromDB = eventLogCursor.getString(eventLogCursor.getColumnIndex("event_state"));
            switch (stateFromDB) {
                case EventLogState.SUCCEED:
                case EventLogState.PENDING:
                case EventLogState.INVALID:
                    mState = stateFromDB;
                    break;
                // Any other stored value, e.g. _FAILED, is replaced by INVALID.
                default:
                    mState = EventLogState.INVALID;
                    break;
            }
        } else {
            // A CSV parse failure marks the log INVALID whatever state was stored.
            mState = EventLogState.INVALID;
        }
    }

    private void initializeMapWithLocalValues() {
        mEventLogMap = new HashMap<>();
        mEventLogMap.put(TYPE_PARAMETER, getName().toUpperCase());
        mEventLogMap.put(TIMESTAMP_PARAMETER, getTimestamp());
        mEventLogMap.put(TIMEZONE_PARAMETER, getTimezone());
    }

    /**
     * Only the first CSV record is read. An item is kept only if splitting on "==" gives exactly
     * two parts, so "a==" and "a==b==c" are dropped. An empty CSV adds no items; a null CSV ends
     * in the catch and returns false.
     */
    private boolean initializeMapWithCSVValues(String csv) {
        try {
            CSVReader csvReader = new CSVReader(new StringReader(csv), CSV_SEPARATOR);

            String[] record = csvReader.readNext();
            for (String item : record != null ? record : new String[0]) {

                String[] keyValueArray = item.split(KEY_VALUE_SEPARATOR);

                if (keyValueArray.length == 2) {
                    // Values are typed by getItemFromString, e.g. on==true gives Boolean.TRUE, and
                    // order==[3, 5] gives a list whose elements are typed by the same rules.
                    mEventLogMap.put(keyValueArray[0], getItemFromString(keyValueArray[1]));
                }
            }
            csvReader.close();
            // True tells the cursor constructor to keep the stored state.
            return true;
        } catch (Exception ex) {
            LogUtils.LOGE(TAG, "EventLogImpl constructor exception", ex);
        }

        return false;
    }

    private void initializeCSVWithMapValues(Map<String, ?> eventData) {
        StringWriter csvStringWriter = new StringWriter();
        Set<String> keySet = eventData.keySet();

        // With no keys, no writer is made and the CSV stays empty.
        if (!keySet.isEmpty()) {

            try {
                Iterator<String> keyIterator = eventData.keySet().iterator();
                String[] datavalues = new String[keySet.size()];

                CSVWriter csvWriter = new CSVWriter(csvStringWriter, CSV_SEPARATOR);
                int i = 0;
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    // Keys are lower-cased, and values become text through string concatenation,
                    // so a List prints as [3, 5], the form getItemFromString splits on ", " when
                    // reading back; a null value becomes the text null.
                    datavalues[i] = key.toLowerCase() + KEY_VALUE_SEPARATOR + eventData.get(key);

                    // The map keeps the original value object; two keys differing only in case
                    // both reach the CSV, but only the later one stays in the map.
                    mEventLogMap.put(key.toLowerCase(), eventData.get(key));
                    i++;
                }
                // All entries form a single record, which is why the reader takes only the first
                // record.
                csvWriter.writeNext(datavalues);
                csvWriter.close();

            } catch (IOException e) {
            }
        }

        mEventLogCSV = csvStringWriter.toString();
    }

    /**
     * Turns stored text back into a typed value, trying number, then list, then boolean, and
     * otherwise returning the string itself.
     */
    private Object getItemFromString(String item) {

        if (TextUtils.isNumeric(item)) {
            // When TextUtils.isNumeric accepts the item, the narrowest type wins: 5000000000 fails
            // Integer and becomes Long, a fraction falls to Double, and if all three fail the item
            // goes on to the checks below.
            try {
                return Integer.valueOf(item);
            } catch (NumberFormatException nfeInt) {
                try {
                    return Long.valueOf(item);
                } catch (NumberFormatException nfeLong) {
                    try {
                        return Double.valueOf(item);
                    } catch (NumberFormatException nfeDouble) {
                        LogUtils.LOGE(TAG, "NumberFormatException converting to double, skipping item");
                    }
                }
            }
        }

        // The length check keeps [] from becoming an empty list; it is returned as text unless
        // isBoolean accepts it.
        if (!TextUtils.isEmpty(item) && item.startsWith("[") && item.endsWith("]") &&
                item.length() > 2) {

            List<Object> itemList = new ArrayList<>();
            // Strips the brackets and splits on comma plus space, the separator List.toString
            // writes.
            Iterable<String> array = Splitter.on(", ").split(item.subSequence(1, item.length() - 1));
            for (String value : array) {
                itemList.add(getItemFromString(value.trim()));
            }
            return itemList;
        } else if (TextUtils.isBoolean(item)) {
            return Boolean.valueOf(item);
        }

        return item;
    }

    /**
     * Id, name, timestamp, timezone and state are excluded from Jackson output; type, timestamp
     * and timezone appear through the event map instead.
     */
    @JsonIgnore
    @Override
    public long getId() {
        return mId;
    }

    @JsonIgnore
    @Override
    public String getName() {
        return mName;
    }

    @JsonIgnore
    @Override
    public long getTimestamp() {
        return mTimestamp;
    }

    @JsonIgnore
    @Override
    public String getTimezone() {
        return mTimezone;
    }

    @JsonIgnore
    @Override
    public String getState() {
        return mState;
    }

    @Override
    public Map<String, ?> getEventMap() {
        return mEventLogMap;
    }

    @Override
    public String getMapCSV() {
        return mEventLogCSV;
    }

    @Override
    public boolean containsInvalidData() {
        // Only INVALID counts; PENDING and SUCCEED logs both count as valid.
        return mState.equalsIgnoreCase(EventLogState.INVALID);
    }
}

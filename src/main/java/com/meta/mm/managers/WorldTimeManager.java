/*
 * Builds one characteristic payload from up to four saved world clocks and hands it to the
 * listener that forwards data to the meta service, and keeps daily alarms that resend it. Each
 * clock takes a name, its timezone offset as hours and minutes, and today's sunrise and sunset
 * times. onStart sends the data once, then registers the broadcast receiver and arms one alarm per
 * saved clock. onStop unregisters the receiver and cancels the alarms. The enabled flag and the
 * mOperations array are shared by the three synchronized scheduling methods, and every alarm
 * change is gated on that flag.
 */
package com.meta.mm.managers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;
import com.meta.mm.MetaConstants;
import com.meta.mm.R;
import com.meta.mm.controller.impl.WorldtimeControllerImpl;
import com.meta.mm.core.FeatureRegistry;
import com.meta.mm.model.worldtime.Worldtime;
import com.meta.mm.protocol.ServiceDescriptor;
import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.Utils;
import com.meta.mm.utils.WorldtimeUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class WorldTimeManager extends BaseManager implements ServiceDescriptor.CharacteristicsAttrKeys, ServiceDescriptor.ServiceUUIDList {

    /**
     * Log tag.
     */
    private static final String TAG = LogUtils.makeLogTag(WorldTimeManager.class);

    /**
     * The number of keys for the world time characteristics.
     */
    private static final int NUM_OF_WORLD_TIME_KEYS = 5;

    /**
     * The maximum number of world times.
     */
    private static final int MAXIMUM_WORLD_TIME_NUM = 4;

    /**
     * The WorldTimeManager singleton.
     */
    private static WorldTimeManager sInstance;

    /**
     * If there are periodic updates enabled, if true, AlarmManager is set to send periodic updates. Receiver is registered.
     */
    private boolean mPeriodicUpdatesIsEnabled = false;

    /**
     * Operations for executing periodic updates.
     */
    private PendingIntent mOperations[] = new PendingIntent[MAXIMUM_WORLD_TIME_NUM];

    /**
     * The receiver for updating world time service characteristics every 24h.
     */
    private BroadcastReceiver mAtMidnightAlarmUpdateReceiver = new BroadcastReceiver() {

        // Every alarm broadcasts the same action. The item index and timezone extras are only
        // logged here, and each firing resends all clocks, not just that item.
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked for null first, so intents without an action are ignored
            // instead of throwing.
            if ( intent.getAction() != null &&
                 intent.getAction().equals("com.meta.mm.action.WORLDTIME_PERIODIC_UPDATE") ) {

                LogUtils.LOGD(TAG, "AtMidnightAlarmUpdateReceiver updating for worldtime item: " + intent.getIntExtra("com.meta.mm.extra.WORLDTIME_ITEM", -1) + " " + intent.getStringExtra("com.meta.mm.extra.WORLDTIME_ITEM_TIMEZONE"));
                // updateOnce is called rather than updateAll, so a firing alarm resends data
                // without cancelling and recreating the alarms.
                WorldTimeManager.getInstance(context).updateOnce();
            }
        }
    };

    /**
     *
     * Constructor for singleton.
     */
    protected WorldTimeManager(Context appContext) {
        super(appContext);
        mId = Long.valueOf(ManagersRegistry.ID_WORLD_TIME);
        mDatasourceName = mContext.getString(R.string.world_time_datasource);
        mName = mContext.getString(R.string.world_time_name);
        mDescription= mContext.getString(R.string.world_time_desc);
        // Marked unsupported when FeatureRegistry.WORLDTIME appears in
        // MetaConstants.unsupportedFeatures.
        mIsSupported = !MetaConstants.unsupportedFeatures.contains(FeatureRegistry.WORLDTIME);
    }

    /**
     * Lazily creates the singleton. Once it exists, the context passed to later calls is ignored.
     */
    public static WorldTimeManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WorldTimeManager(context);
        }

        return sInstance;
    }

    @Override
    protected void onStart() {
        // Data is sent before startPeriodicUpdates. At that moment the resetPeriodicUpdates call
        // inside updateAll does nothing because the enabled flag is still false, so
        // startPeriodicUpdates arms the alarms.
        updateAll(UpdateFlag.ALWAYS_UPDATE);
        startPeriodicUpdates();
    }

    @Override
    protected void onStop() {
        // Stop listening for updates.
        stopPeriodicUpdates();
    }

    @Override
    public void updateAll(UpdateFlag flag) {
        sendLocalDataToMetaService(flag);
        // Rebuilds the alarms from the current saved list so they follow added or removed clocks.
        // This does nothing while periodic updates are stopped.
        resetPeriodicUpdates();
    }

    /**
     * Sends only and leaves the alarms untouched, which is why the alarm receiver uses it.
     */
    public void updateOnce() {
        // Read world time data.
        sendLocalDataToMetaService(UpdateFlag.ALWAYS_UPDATE);
    }

    /**
     * Each slot i of four fills format entries i*5 to i*5+4 as name, hours, minutes, sunrise and
     * sunset. For example, slot 2 uses indices 10 to 14, so the format array needs at least 20
     * entries. The UUID selects both the format and the target characteristic in the envelope.
     */
    public void sendLocalDataToMetaService(UpdateFlag flag) {

        // With UPDATE_NEVER nothing is built or sent.
        if ( flag == UpdateFlag.UPDATE_NEVER ) {
            LogUtils.LOGW(TAG, "Update never flag is set.");
            return;
        }

        // Dictionary of service characteristic dataArray
        Map<String, Object> worldClockInfoDataArray = new HashMap<String, Object>();

        // Add 5 array items for each worldtime data
        String[] characteristicsFormat = ServiceDescriptor.ServiceDescriptorDictionary.get("D78F467F-FEF3-4C18-8033-CD01A7EE87EA").mFormat;
        // Only the first four saved clocks are sent. A shorter list leaves the remaining slots
        // empty.
        List<Worldtime> worldTimes =  WorldtimeControllerImpl.getInstance(mContext).getSavedWorldTimes();

        if (worldTimes.size() < 0) {
            // There is no world time set!
            LogUtils.LOGW(TAG, "There is no configured world time.");
            for (int i = 0 ; i < MAXIMUM_WORLD_TIME_NUM ; i++) {
                worldClockInfoDataArray.put(characteristicsFormat[i * NUM_OF_WORLD_TIME_KEYS + 0], null);
                worldClockInfoDataArray.put(characteristicsFormat[i * NUM_OF_WORLD_TIME_KEYS + 1], null);
                worldClockInfoDataArray.put(characteristicsFormat[i * NUM_OF_WORLD_TIME_KEYS + 2], null);
                worldClockInfoDataArray.put(characteristicsFormat[i * NUM_OF_WORLD_TIME_KEYS + 3], null);
                worldClockInfoDataArray.put(characteristicsFormat[i * NUM_OF_WORLD_TIME_KEYS + 4], null);
            }
        } else {
            for (int i = 0 ; i < MAXIMUM_WORLD_TIME_NUM ; i++) {
                if (i < worldTimes.size()) {
                    Worldtime item = worldTimes.get(i);
                    // A null item puts none of its five keys into the map, whereas slots past the
                    // list end get explicit null values.
                    if (item != null) {
                        worldClockInfoDataArray.put(characteristicsFormat[i * NUM_OF_WORLD_TIME_KEYS + 0], (item.getName() != null) ? item.getName() : null);
                        // The hour and minute offsets are both derived from the timezone id by
                        // WorldtimeUtils, and are null when the item has no timezone.
                        worldClockInfoDataArray.put(characteristicsFormat[i * NUM_OF_WORLD_TIME_KEYS + 1], (item.getTimezoneId() != null) ? WorldtimeUtils.getTimezoneHours(item.getTimezoneId()) : null);
                        worldClockInfoDataArray.put(characteristicsFormat[i * NUM_OF_WORLD_TIME_KEYS + 2], (item.getTimezoneId() != null) ? WorldtimeUtils.getTimezoneMinutes(item.getTimezoneId()) : null);
                        // Sunrise is computed for the current date at the item's coordinates, then
                        // converted by Utils.getShortTimeInByteArray using the item's timezone id.
                        // It needs both timezone and coordinates, otherwise the value is null.
                        worldClockInfoDataArray.put(characteristicsFormat[i * NUM_OF_WORLD_TIME_KEYS + 3], (item.getTimezoneId() != null && item.getCoordinates() != null) ?
                                                                                                        Utils.getShortTimeInByteArray(new SunriseSunsetCalculator(new Location(item.getCoordinates().latitude, item.getCoordinates().longitude), TimeZone.getTimeZone("UTC/GMT"))
                                                                                                        .getOfficialSunriseCalendarForDate(Calendar.getInstance()).getTime(), item.getTimezoneId()) : null );
                        // Same calculation as sunrise, using the official sunset for the current
                        // date.
                        worldClockInfoDataArray.put(characteristicsFormat[i * NUM_OF_WORLD_TIME_KEYS + 4], (item.getTimezoneId() != null && item.getCoordinates() != null) ?
                                                                                                        Utils.getShortTimeInByteArray(new SunriseSunsetCalculator(new Location(item.getCoordinates().latitude, item.getCoordinates().longitude), TimeZone.getTimeZone("UTC/GMT"))
                                                                                                        .getOfficialSunsetCalendarForDate(Calendar.getInstance()).getTime(), item.getTimezoneId()) : null );
                    }
                } else {
                    // Slots beyond the saved list are sent as null so the payload still carries
                    // all twenty keys.
                    worldClockInfoDataArray.put(characteristicsFormat[i * NUM_OF_WORLD_TIME_KEYS + 0], null);
                    worldClockInfoDataArray.put(characteristicsFormat[i * NUM_OF_WORLD_TIME_KEYS + 1], null);
                    worldClockInfoDataArray.put(characteristicsFormat[i * NUM_OF_WORLD_TIME_KEYS + 2], null);
                    worldClockInfoDataArray.put(characteristicsFormat[i * NUM_OF_WORLD_TIME_KEYS + 3], null);
                    worldClockInfoDataArray.put(characteristicsFormat[i * NUM_OF_WORLD_TIME_KEYS + 4], null);
                }
            }
        }

        // The envelope holds a type marker, the characteristic UUID, the data map, and a boolean
        // that is true only for ALWAYS_UPDATE.
        HashMap<String, Object> sendingData = new HashMap<String, Object>();
        sendingData.put("metaservice_charact_data_type_key", "metaservice_charact_data_type_charact_data");
        sendingData.put("metaservice_charact_data_uuid_key", "D78F467F-FEF3-4C18-8033-CD01A7EE87EA");
        sendingData.put("metaservice_charact_data_key", worldClockInfoDataArray);
        sendingData.put("metaservice_charact_data_update_flag_key", flag == UpdateFlag.ALWAYS_UPDATE);

        // Without a registered listener the built payload is dropped after logging.
        if ( mOnDataAvailableForMetaServiceListener != null ) {
            mOnDataAvailableForMetaServiceListener.sendDataToMetaService(sendingData);
        } else {
            LogUtils.LOGE(TAG, "OnDataAvailableForMetaServiceListener is not initialized!");
        }
    }

    /**
     * Runs updateAll on a new thread each call, so the controller read and the sun calculations
     * happen off the caller's thread.
     */
    public void updateAllWorldtimeData() {
        UpdateWorldtimeTask mUpdateWorldtimeTask = new UpdateWorldtimeTask();
        new Thread(mUpdateWorldtimeTask).start();
    }

    public class UpdateWorldtimeTask implements Runnable {
        @Override
        public void run() {
            updateAll(UpdateFlag.ALWAYS_UPDATE);
        }
    }

    /**
     * Starts updating data on the watch.
     */
    private synchronized void startPeriodicUpdates() {
        // Activate only once!
        if ( !mPeriodicUpdatesIsEnabled ) {

            // The receiver is registered before alarms exist, so no broadcast is missed. The flag
            // must be set before resetPeriodicUpdates, which otherwise does nothing.
            mContext.registerReceiver(mAtMidnightAlarmUpdateReceiver, new IntentFilter("com.meta.mm.action.WORLDTIME_PERIODIC_UPDATE"));
            mPeriodicUpdatesIsEnabled = true;
            resetPeriodicUpdates();
        }
    }

    /**
     * Stops updating data on the watch.
     */
    private synchronized void stopPeriodicUpdates() {
        // Deactivate only once!
        if ( mPeriodicUpdatesIsEnabled ) {
            // After this, resetPeriodicUpdates stays a no-op until startPeriodicUpdates runs
            // again.
            mContext.unregisterReceiver(mAtMidnightAlarmUpdateReceiver);
            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            // Stop all updates.
            for ( int i = 0 ; i < MAXIMUM_WORLD_TIME_NUM ; i++ ) {
                if ( mOperations[i] != null ) {
                    am.cancel(mOperations[i]);
                    mOperations[i] = null;
                }
            }
            mPeriodicUpdatesIsEnabled = false;
        }
    }

    /**
     * Updates data every 24h.
     * Schedules a repeating alarm at the next midnight in the timezone of each saved world time.
     */
    private synchronized void resetPeriodicUpdates() {

        // Only while periodic updates are enabled.
        if ( mPeriodicUpdatesIsEnabled ) {
            // Set alarm manager to do daily updates
            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

            // Stop all updates.
            for ( int i = 0 ; i < MAXIMUM_WORLD_TIME_NUM ; i++ ) {
                // Existing alarms are cancelled first so that clocks removed from the saved list
                // stop firing.
                if ( mOperations[i] != null ) {
                    am.cancel(mOperations[i]);
                    mOperations[i] = null;
                }
            }

            // Create new updates.
            List<Worldtime> times = WorldtimeControllerImpl.getInstance(mContext).getSavedWorldTimes();

            if ( times.size() > 0 ) {
                for (int i = 0 ; i < times.size() ; i++) {

                    // All intents share one action. Request code i+1 keeps the PendingIntents
                    // distinct, since extras alone do not make Android treat two PendingIntents as
                    // different.
                    Intent intent = new Intent("com.meta.mm.action.WORLDTIME_PERIODIC_UPDATE");
                    intent.putExtra("com.meta.mm.extra.WORLDTIME_ITEM", i);
                    Worldtime worldtime = times.get(i);
                    intent.putExtra("com.meta.mm.extra.WORLDTIME_ITEM_TIMEZONE", worldtime.getTimezoneId());
                    mOperations[i] = PendingIntent.getBroadcast(mContext, i + 1, intent, 0);

                    // The time is moved to the next midnight in the item's timezone. Milliseconds,
                    // seconds and minutes are zeroed, HOUR 0 with AM gives 00:00 of the current
                    // local day, and one day is added. For example, 15:30 on day 5 in that zone
                    // becomes 00:00 on day 6.
                    Calendar midnight = Calendar.getInstance();
                    midnight.setTimeZone(TimeZone.getTimeZone(worldtime.getTimezoneId()));
                    midnight.set(Calendar.MILLISECOND, 0);
                    midnight.set(Calendar.SECOND, 0);
                    midnight.set(Calendar.MINUTE, 0);
                    midnight.set(Calendar.HOUR, 0);
                    midnight.set(Calendar.AM_PM, Calendar.AM);
                    midnight.add(Calendar.DATE, 1);
                    long millis = midnight.getTimeInMillis();

                    AlarmManager mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                    // The alarm is inexact, so the system may shift delivery away from midnight.
                    // It repeats every day and wakes the device (RTC_WAKEUP).
                    mAlarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, millis, AlarmManager.INTERVAL_DAY, mOperations[i]);

                    LogUtils.LOGD(TAG, "Set repeating alarm for worldtime item:" + i + " at:" + millis + " timezone:" + worldtime.getTimezoneId() );
                }
            } else {
                LogUtils.LOGI(TAG, "No worldtime items set.");
            }
        }
    }
}

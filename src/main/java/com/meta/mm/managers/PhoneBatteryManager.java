package com.meta.mm.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.meta.mm.MetaConstants;
import com.meta.mm.R;
import com.meta.mm.core.FeatureRegistry;
import com.meta.mm.logger.impl.EventLoggerImpl;
import com.meta.mm.model.battery.BatteryStatus;
import com.meta.mm.model.battery.impl.PhoneBatteryStatusBaseImpl;
import com.meta.mm.protocol.PacketBuilder;
import com.meta.mm.utils.LogUtils;

import java.util.HashMap;

import static com.meta.mm.utils.LogUtils.LOGD;
import static com.meta.mm.utils.LogUtils.LOGE;

/**
 * <p>
 * The Phone battery manager is to control the data flow of the Phone battery charging and battery
 * level to the {@link com.meta.mm.service.MetaService}. Once this class is constructed, the class
 * will start registering for receiving phone battery charging/battery level change broadcast {@link
 * Intent#ACTION_BATTERY_CHANGED} from the system. When the change happens, this class will forward
 * the information to {@link com.meta.mm.service.MetaService} in time.
 * <p/>
 * To enable the Phone battery monitoring, the application calls the function {@link #start()}. The
 * manager will automatically start forwarding the phone battery level/charging data to the
 * Metaservice. To disable the manager, the application calls the function {@link #stop()}.
 * <p/>
 * This class uses signleton pattern. When this class is used by different applications or
 * activities, all them should use same value of applicationContext as the method argument in order
 * not to create multiple instances of this object.
 */
public class PhoneBatteryManager extends BaseManager {

    private static final String TAG = LogUtils.makeLogTag(PhoneBatteryManager.class);

    // Singleton pattern instance
    private static PhoneBatteryManager sInstance = null;

    // phone battery status and level
    public int mLevel = 0;
    /**
     * Together with mLevel, this is the last reported state. A broadcast matching both is ignored.
     */
    public boolean mPlugged = false;
    public int mStatus = 0;

    /**
     * Resource strings are read from the given context. getInstance keeps whichever context
     * arrives first.
     */
    public PhoneBatteryManager(Context context) {
        super(context);

        mId = Long.valueOf(ManagersRegistry.ID_PHONE_BATTERY);
        mDatasourceName = mContext.getString(R.string.phone_battery_manager_datasource);
        mName = mContext.getString(R.string.phone_battery_manager_name);
        mDescription = mContext.getString(R.string.phone_battery_manager_desc);

        mIsSupported = !MetaConstants.unsupportedFeatures.contains(FeatureRegistry.PHONEBATTERY);
    }

    /**
     * The first caller's context is kept. Later contexts have no effect on the shared instance.
     */
    public static PhoneBatteryManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PhoneBatteryManager(context);
        }
        return sInstance;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void updateAll(UpdateFlag updateFlag) {
    }

    @Override
    protected void onStart() {
        // register for battery level change
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state
        // right after registering. Starting the manager therefore usually reports at once.
        mContext.registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onStop() {
        // stop receiving the message:
        mContext.unregisterReceiver(mReceiver);
    }

    /**
     * Returns the last reported level. It stays 0 until a broadcast differing from the initial
     * state arrives.
     */
    public int getPhoneBatteryLevel() {
        return mLevel;
    }

    public int getPhoneBatteryStatus() {
        return mStatus;
    }

    /**
     * Send the phone battery information to the {@link com.meta.mm.service.MetaService}.
     *
     * @param phoneBatteryLevel  the phone battery level, an integer value between 0 and 100
     * @param phoneBatteryStatus the status of the phone battery: 0 unknown, 1 not charging,
     *                           2 charging or 3 full.
     */
    public void sendPhoneBatteryInfoToService(int phoneBatteryLevel, int phoneBatteryStatus) {
        HashMap<String, Object> sendingData = new HashMap<>();

        sendingData.put("metaservice_charact_data_type_key",
                "metaservice_charact_data_type_charact_command");

        sendingData.put("metaservice_charact_data_key",
                PacketBuilder.buildPhoneBatteryInfo(phoneBatteryLevel, phoneBatteryStatus));

        if (mOnDataAvailableForMetaServiceListener != null) {
            mOnDataAvailableForMetaServiceListener.sendDataToMetaService(sendingData);
        } else {
            LOGE(TAG, "OnDataAvailableForMetaServiceListener is not initialized!");
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra("level", 0);
            // A missing "plugged" extra defaults to -1, which counts as plugged. Only an explicit
            // 0 means unplugged.
            boolean plugged = intent.getIntExtra("plugged", -1) != 0;
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);

            // Only level or plugged changes cause a report. A status change alone, such as
            // charging to full at the same level, is not sent. Because the initial state is level
            // 0 and unplugged, a first broadcast with exactly those values is not reported.
            boolean changed = mLevel != level || mPlugged != plugged;

            if (changed) {
                LOGD(TAG, "Phone Battery Change received...");

                mLevel = level;
                mPlugged = plugged;
                // Maps platform status to the wire code: 2 charging, 1 for both discharging and
                // not charging, 3 full, 0 anything else.
                switch (status) {
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        mStatus = BatteryStatus.BatteryStatusValues.CHARGING;
                        break;
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                        mStatus = BatteryStatus.BatteryStatusValues.UNPLUGGED;
                        break;
                    case BatteryManager.BATTERY_STATUS_FULL:
                        mStatus = BatteryStatus.BatteryStatusValues.FULL;
                        break;
                    default:
                        mStatus = BatteryStatus.BatteryStatusValues.UNKNOWN;
                        break;
                }

                LOGD(TAG, "Phone Battery status/level: " + mStatus + "/" + level);
                // Sent before the event is tracked, so the service gets the state even if event
                // logging fails.
                sendPhoneBatteryInfoToService(mLevel, mStatus);
                PhoneBatteryStatusBaseImpl batteryStatus = new PhoneBatteryStatusBaseImpl
                        (mStatus, mLevel);
                EventLoggerImpl.getInstance(context.getApplicationContext()).track
                        (batteryStatus);
            }
        }
    };
}

package com.meta.mm.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.meta.mm.MetaConstants;
import com.meta.mm.R;
import com.meta.mm.core.FeatureRegistry;
import com.meta.mm.logger.impl.EventLoggerImpl;
import com.meta.mm.protocol.PacketBuilder;
import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import static com.meta.mm.utils.LogUtils.LOGD;
import static com.meta.mm.utils.LogUtils.LOGE;
import static com.meta.mm.utils.LogUtils.LOGV;

/**
 * <p>
 * The NetworkStateManager manages the information of network connectivity. This class has used
 * singleton pattern. Once started it will keep watch on the network connectivity and will notify
 * metaservice if by any means network state gets changed from connected to disconnected or vice
 * verse.
 * Keeps in track the disconnection and connection of the devices and reports back to the {@link
 * com.meta.mm.service.MetaService}, making it aware for changes.
 * <p/>
 * This class automatically registers receivers for network connectivity change broadcast from the
 * system while it's started.
 */

public class NetworkStateManager extends BaseManager {

    private static final String TAG = LogUtils.makeLogTag(NetworkStateManager.class);

    private static NetworkStateManager sInstance = null;

    /**
     * Runs on every connectivity broadcast, whether or not the state actually changed. Each one is
     * forwarded to the service and tracked as an "Internet" event.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            boolean isInternetAvailable = Utils.isNetworkConnectionAvailable(context);

            LOGD(TAG, "Internet available broadcast is available: " + isInternetAvailable);

            // The service is notified before the event is logged. A failure in the event logger
            // cannot stop the state report.
            sendNetworkStateInfoToService(isInternetAvailable);
            Map<String, Object> eventParameterMap = new HashMap<>();
            eventParameterMap.put("Available", isInternetAvailable);
            EventLoggerImpl.getInstance(context.getApplicationContext()).track("Internet",
                    eventParameterMap);
        }
    };

    public NetworkStateManager(Context context) {
        super(context);
        mId = Long.valueOf(ManagersRegistry.ID_NETWORK_STATE);
        mDatasourceName = mContext.getString(R.string.network_state_manager_datasource);
        mName = mContext.getString(R.string.network_state_manager_name);
        mDescription = mContext.getString(R.string.network_state_manager_desc);

        mIsSupported = !MetaConstants.unsupportedFeatures.contains(FeatureRegistry.NETWORKSTATE);
    }

    /**
     * The first caller's context is kept for the life of the process. Contexts passed later are
     * ignored.
     */
    public static NetworkStateManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NetworkStateManager(context);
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
        LOGV(TAG, "NetworkStateManager is started...");

        // A broadcast receiver that listens only for this action. It is registered while the
        // manager is started.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onStop() {
        // Android throws IllegalArgumentException if the receiver is not registered. This must
        // pair with onStart.
        mContext.unregisterReceiver(mReceiver);
    }

    /**
     * Send the network state to the metaservice.
     *
     * @param isNetworkConnected is true if network is available
     */
    private void sendNetworkStateInfoToService(boolean isNetworkConnected) {
        HashMap<String, Object> sendingData = new HashMap<>();
        sendingData.put("metaservice_charact_data_type_key",
                "metaservice_charact_data_type_charact_command");
        // The packet flag is inverted: connected sends 0 and disconnected sends 1.
        sendingData.put("metaservice_charact_data_key",
                PacketBuilder.buildNetworkStateInfo(isNetworkConnected ? 0 : 1));
        // With no listener attached, the state is dropped and only logged. It is not queued for
        // later delivery.
        if (mOnDataAvailableForMetaServiceListener != null) {
            mOnDataAvailableForMetaServiceListener.sendDataToMetaService(sendingData);
        } else {
            LOGE(TAG, "OnDataAvailableForMetaServiceListener is not initialized!");
        }
    }
}

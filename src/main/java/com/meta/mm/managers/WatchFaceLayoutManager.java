/*
 * Keeps the watch-face layout that is sent to the meta service in step with the stored watch
 * faces. On start it registers one content observer on both the watch faces and the watch face
 * pages URIs, and then pushes the layout once. Any later change under those URIs rebuilds the
 * layout. Each update reads the current list from WatchFaceControllerImpl, has PacketBuilder turn
 * it into a command packet, passes the packet to the listener inherited from BaseManager and
 * tracks a WatchFaceEvent. The UpdateFlag decides whether anything is sent and which boolean the
 * packet builder receives.
 */
package com.meta.mm.managers;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.meta.mm.MetaConstants;
import com.meta.mm.R;
import com.meta.mm.controller.impl.WatchFaceControllerImpl;
import com.meta.mm.core.FeatureRegistry;
import com.meta.mm.core.MetaContract;
import com.meta.mm.logger.impl.EventLoggerImpl;
import com.meta.mm.model.reporting.eventtypes.WatchFaceEvent;
import com.meta.mm.model.watchface.WatchFaceList;
import com.meta.mm.protocol.PacketBuilder;
import com.meta.mm.utils.LogUtils;

import java.util.HashMap;

public class WatchFaceLayoutManager extends BaseManager {
    private static final String TAG = LogUtils.makeLogTag(WatchFaceLayoutManager.class);
    /**
     * Shared instance, created on the first getInstance call and kept for the life of the process.
     */
    private static WatchFaceLayoutManager sInstance;

    //this is a flag to prevent registering the observer more than once
    private boolean mIsWatchFacesObserverRegistered = false;
    /**
     * new Handler() binds to the Looper of the thread that builds the manager, so construction
     * needs a thread with a Looper, and onChange callbacks run on that thread.
     */
    private ContentObserver mWatchFacesSetupContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Routes the older callback into the two-argument form with a null URI, so both
            // platform variants trigger the same update.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            LogUtils.LOGD(TAG, "onChange: " + uri);
            // Updates caused by a change use UPDATE_ON_SUCCESS, so the packet is built with false
            // rather than the forced true.
            updateWatchFaceLayout(UpdateFlag.UPDATE_ON_SUCCESS);
        }
    };


    protected WatchFaceLayoutManager(Context context) {
        super(context);
        mId = Long.valueOf(ManagersRegistry.ID_WATCHFACE_LAYOUT);
        mDatasourceName = mContext.getString(R.string.watchface_layout_manager_datasource);
        mName = mContext.getString(R.string.watchface_layout_manager_name);
        mDescription = mContext.getString(R.string.watchface_layout_manager_desc);
        // Support is decided once, at construction, from the unsupported feature list.
        mIsSupported = !MetaConstants.unsupportedFeatures.contains(FeatureRegistry.WATCHLAYOUT);
    }

    /**
     * Only the first caller's context is stored; contexts passed on later calls are ignored.
     */
    public static WatchFaceLayoutManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WatchFaceLayoutManager(context);
        }
        return sInstance;
    }

    @Override
    public void updateAll(UpdateFlag flag) {
        updateWatchFaceLayout(flag);
    }

    @Override
    protected void onStart() {
        LogUtils.LOGD(TAG, "onStart: ");
        // Without this guard a second onStart would register the same observer again and each
        // change would trigger the update twice.
        if (!mIsWatchFacesObserverRegistered) {
            mContext.getContentResolver().registerContentObserver(MetaContract.WatchFaces.CONTENT_URI, true,
                    mWatchFacesSetupContentObserver);
            mContext.getContentResolver().registerContentObserver(MetaContract.WatchFacePages.CONTENT_URI, true,
                    mWatchFacesSetupContentObserver);
            mIsWatchFacesObserverRegistered = true;
        }
        // Runs on every start, even when the observer was already registered, so the service
        // always gets a fresh full layout.
        updateWatchFaceLayout(UpdateFlag.ALWAYS_UPDATE);
    }

    @Override
    protected void onStop() {
        LogUtils.LOGD(TAG, "onStop: ");
        if (mIsWatchFacesObserverRegistered) {
            // A single unregister removes the observer from both URIs, because the same instance
            // was registered for each.
            mContext.getContentResolver().unregisterContentObserver(mWatchFacesSetupContentObserver);
            mIsWatchFacesObserverRegistered = false;
        }
    }

    public void updateWatchFaceLayout(UpdateFlag flag) {
        WatchFaceList watchFacesList = WatchFaceControllerImpl.getInstance(mContext.getApplicationContext()).getWatchFaces(true);
        sendWatchFaceLayoutCharacteristicCommandToService(watchFacesList, flag);
    }


    public void updateWatchFaceLayout() {
        updateWatchFaceLayout(UpdateFlag.UPDATE_ON_SUCCESS);
    }


    private void sendWatchFaceLayoutCharacteristicCommandToService(WatchFaceList watchfaces, UpdateFlag flag) {
        // UPDATE_NEVER returns before a packet is built, so nothing is sent and no WatchFaceEvent
        // is tracked.
        if (flag == UpdateFlag.UPDATE_NEVER) {
            LogUtils.LOGW(TAG, "Update never flag is set.");
            return;
        }

        HashMap<String, Object> sendingData = new HashMap<>();
        // we don't use UUID as data type for a command
        sendingData.put("metaservice_charact_data_type_key", "metaservice_charact_data_type_charact_command");
        // Only ALWAYS_UPDATE builds the packet with true; UPDATE_ON_SUCCESS and any other flag
        // that gets this far build it with false.
        if (flag == UpdateFlag.ALWAYS_UPDATE) {
            sendingData.put("metaservice_charact_data_key", PacketBuilder.BuildWatchFacesLayoutCommandPacket(watchfaces, true));
        } else {
            sendingData.put("metaservice_charact_data_key", PacketBuilder.BuildWatchFacesLayoutCommandPacket(watchfaces, false));
        }

        // With no listener the packet is dropped, but the event below is still tracked.
        if (mOnDataAvailableForMetaServiceListener != null) {
            mOnDataAvailableForMetaServiceListener.sendDataToMetaService(sendingData);
        } else {
            LogUtils.LOGE(TAG, "OnDataAvailableForMetaServiceListener is not initialized!");
        }
        EventLoggerImpl.getInstance(mContext.getApplicationContext()).track(new WatchFaceEvent(watchfaces));
    }
}

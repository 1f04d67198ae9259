package com.meta.mm.sync;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.AbstractThreadedSyncAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Build;
import android.os.Bundle;

import com.meta.mm.sync.model.SyncOperation;
import com.meta.mm.sync.util.SyncUtils;
import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * SyncAdapter implementation that executes the synchronization operations of the registered syncables
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Constructor
     * 
     * @param context
     *            application context
     * @param autoInitialize
     *            if this sync adapter should auto initialize
     */
    public SyncAdapter(final Context context, final boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * Constructor
     * 
     * @param context
     *            application context
     * @param autoInitialize
     *            if this sync adapter should auto initialize
     * @param allowParallelSyncs
     *            if this sync adapter allows parallel synchronizations
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SyncAdapter(final Context context, final boolean autoInitialize,
            final boolean allowParallelSyncs) {

        super(context, autoInitialize, allowParallelSyncs);
    }

    /**
     * Tag used for logging
     */
    private static final String TAG = LogUtils.makeLogTag(SyncAdapter.class);

    /**
     * Gathers the operations of every registered syncable first and only then runs them. A
     * syncable that returns null simply adds nothing.
     */
    @Override
    public void onPerformSync(final Account account, final Bundle extras, final String authority,
            final ContentProviderClient provider, final SyncResult syncResult) {

        LogUtils.LOGD(TAG, "Beginning synchronization");
        List<SyncOperation> operationsList = new ArrayList<SyncOperation>();

        // The registry is read on every sync, so controllers added there are picked up without
        // changes here.
        for (Syncable syncable : SyncableRegistry.getSyncableControllers(
                (Application) this.getContext().getApplicationContext())) {
            List<SyncOperation> operations = syncable.getSyncOperations();

            if (operations != null) {
                operationsList.addAll(operations);
            }
        }

        this.executeSyncOperations(operationsList);
        // The count includes operations that declined execution.
        LogUtils.LOGD(TAG, "Synchronization completed " + operationsList.size() + " operations");
    }

    /**
     * Function that executes the list of synchronization operations
     * 
     * @param syncOperations
     *            the list of synchronization operations to execute
     */
    private void executeSyncOperations(final List<SyncOperation> syncOperations) {

        // Operations run one at a time in list order. Each is wrapped on its own, so an exception
        // from one is logged and the rest still run. A failed operation is not retried within this
        // sync.
        if (syncOperations != null) {
            LogUtils.LOGD(TAG, "executeSyncOperations " + syncOperations.size() + " operations");

            for (int i = 0; i < syncOperations.size(); i++) {

                try {

                    if (syncOperations.get(i).needsExecution()) {
                        LogUtils.LOGD(TAG, "executing " + i + " operation number");
                        syncOperations.get(i).execute();
                    } else {
                        LogUtils.LOGD(TAG, i + " operation number does not require execution");
                    }

                } catch (Exception e) {
                    LogUtils.LOGE(TAG, "executeSyncOperations exception. Performing next operation", e);
                }
            }
        }
    }

    /**
     * Broadcast receiver that retries the synchronization when received
     */

    public static class RunSyncAdapterBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            LogUtils.LOGD(TAG, "RunSyncAdapterBroadcastReceiver retrying");
            // Requests a manual, expedited sync, which skips backoff and the user's sync settings.
            SyncUtils.triggerRefresh();
        }
    }

    /**
     * Broadcast receiver that listens for connection status changes of the charger
     */

    public static class PowerConnectionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            // Only reacts while the phone is charging; the other power broadcasts are ignored.
            if (PhoneUtils.isChargingBattery(context)) {
                LogUtils.LOGD(TAG, "Phone is charging, trigger synchronization");
                SyncUtils.triggerRefresh();
            }
        }
    }
}

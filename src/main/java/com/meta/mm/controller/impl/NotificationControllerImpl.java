/*
 * Keeps a per-application on/off flag in a persistent key-value table, reads a missing entry as
 * enabled, and checks whether this app appears among the notification listeners in secure
 * settings. A nested loader builds the list of installed packages that either pass the
 * "C2D_MESSAGE" permission check or already have an entry in that table. The loader is static and
 * reads the static table directly, so a controller must be constructed before any loader runs.
 */
package com.meta.mm.controller.impl;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.meta.mm.controller.NotificationController;
import com.meta.mm.provider.ApplicationProvider;
import com.meta.mm.utils.AndroidPersistentHashTable;
import com.meta.mm.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class NotificationControllerImpl extends BaseControllerImpl
        implements NotificationController {

    /**
     * Besides tagging logs, this value names the persistent table created in the constructor.
     */
    private static String TAG = LogUtils.makeLogTag(NotificationControllerImpl.class);

    /**
     * Static and shared with the static loader class; each new controller replaces it with a fresh
     * table of the same name.
     */
    private static AndroidPersistentHashTable sStoragePersistentHashTable;

    /**
     * Returned for applications that have never been stored, so unknown apps count as enabled.
     */
    private static final boolean DEFAULT_NOTIFICATION_ENABLED_STATUS = true;

    public NotificationControllerImpl(Context context) {
        super(context);
        sStoragePersistentHashTable = new AndroidPersistentHashTable(mContext, TAG);
    }


    @Override
    public boolean isSupported() {
        return true;
    }


    @Override
    public boolean getMetaFilterStatusForApplication(PackageInfo applicationPackageInfo) {
        // Delegates by package name; a null PackageInfo throws NullPointerException here.
        return getMetaFilterStatusForApplication(applicationPackageInfo.packageName);
    }


    @Override
    public boolean getMetaFilterStatusForApplication(String applicationId) {
        // Example: an app never written returns true; after setMetaFilterStatusForApplication(id,
        // false) it returns false.
        return sStoragePersistentHashTable.get(applicationId, DEFAULT_NOTIFICATION_ENABLED_STATUS);
    }


    @Override
    public Loader<List<PackageInfo>> getNotificationEnabledFeatureApplicationsLoader() {
        return new NotificationsEnabledApplicationLoader(mContext);
    }



    @Override
    public boolean isNotificationAccessEnabled() {
        // The setting is one string listing the enabled listener components; a null value means
        // none are enabled and gives false.
        String enabledNotificationListeners = Settings.Secure.getString(
                mContext.getContentResolver(), "enabled_notification_listeners");
        String packageName = mContext.getPackageName();
        return enabledNotificationListeners != null &&
                enabledNotificationListeners.contains(packageName);
    }


    @Override
    public void setMetaFilterStatusForApplication(
            PackageInfo applicationPackageInfo, boolean status) {
        setMetaFilterStatusForApplication(applicationPackageInfo.packageName, status);
    }


    @Override
    public void setMetaFilterStatusForApplication(String applicationId, boolean status) {
        sStoragePersistentHashTable.put(applicationId, status);
    }


    @Override
    public void setApplicationAsNotificationEnabled(String applicationId) {
        // Same effect as setMetaFilterStatusForApplication(applicationId, true).
        sStoragePersistentHashTable.put(applicationId, true);
    }


    @Override
    public void setApplicationAsNotificationEnabled(PackageInfo applicationPackageInfo) {
        setApplicationAsNotificationEnabled(applicationPackageInfo.packageName);
    }


    private static class NotificationsEnabledApplicationLoader
            extends AsyncTaskLoader<List<PackageInfo>> {

        public NotificationsEnabledApplicationLoader(Context context) {
            super(context);
        }

        @Override
        public void deliverResult(List<PackageInfo> data) {
            // Drops results that arrive after the loader was reset or stopped, so callers never
            // see stale data.
            if (isReset() || !isStarted()) {
                return;
            }
            super.deliverResult(data);
        }

        @Override
        protected void onStartLoading() {
            // The Loader starts in a stopped state for each new instance.
            // We need to call forceLoad() in order to get the initial load.
            forceLoad();
        }

        @Override
        public List<PackageInfo> loadInBackground() {
            List<PackageInfo> allApplications = ApplicationProvider.getAllApplications(
                    getContext(), true);
            List<PackageInfo> result = new ArrayList<PackageInfo>();

            for (PackageInfo packageInfo : allApplications) {
                // contains() checks only that a key is present, so apps stored with false are
                // still listed; the list covers every app with a saved choice.
                if (ApplicationProvider.hasPermission(packageInfo, "C2D_MESSAGE") ||
                        sStoragePersistentHashTable.contains(packageInfo.packageName)) {
                    result.add(packageInfo);
                }
            }

            return result;
        }
    }
}

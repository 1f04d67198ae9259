package com.meta.mm.sync;

import android.app.Application;

import com.google.common.collect.ImmutableList;
import com.meta.mm.controller.impl.MetawatchBluetoothControllerImpl;
import com.meta.mm.controller.impl.ReportControllerImpl;
import com.meta.mm.controller.impl.UserProfileControllerImpl;
import com.meta.mm.logger.impl.EventLoggerImpl;

import java.util.List;

/**
 * Object that keeps the list of objects that are synchronized
 */
public class SyncableRegistry {

    /**
     * Get the list of syncable objects
     * 
     * @param context
     *            the application context
     * 
     * @return the list of syncable objects
     */
    public static List<? extends Syncable> getSyncableControllers(final Application context) {
        // Rebuilt on each sync. ReportControllerImpl is constructed anew on every call, unlike the
        // others obtained through getInstance. The list order is the order their operations
        // execute in.
        return ImmutableList.of(
                UserProfileControllerImpl.getInstance(context),
                MetawatchBluetoothControllerImpl.getInstance(context),
                new ReportControllerImpl(context),
                EventLoggerImpl.getInstance(context));
    }
}

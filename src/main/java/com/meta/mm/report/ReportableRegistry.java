package com.meta.mm.report;

import android.app.Application;

import com.google.common.collect.ImmutableList;
import com.meta.mm.controller.impl.MetawatchBluetoothControllerImpl;
import com.meta.mm.controller.impl.SportControllerImpl;
import com.meta.mm.controller.impl.StockControllerImpl;
import com.meta.mm.controller.impl.UserProfileControllerImpl;
import com.meta.mm.controller.impl.WatchFaceControllerImpl;
import com.meta.mm.controller.impl.WeatherControllerImpl;
import com.meta.mm.controller.impl.WorldtimeControllerImpl;

import java.util.List;

/**
 * Object in charge of return the list of elements that are to be report
 * 
 * Add them to getReportableControllers if you need
 */
public class ReportableRegistry {

    /**
     * Get the list of reportable objects
     * 
     * @param context
     *            the application context
     * 
     * @return the list of reportables
     */
    public static List<? extends Reportable> getReportableControllers(final Application context) {
        // The list is rebuilt on every call and cannot be modified by callers. Guava's
        // ImmutableList rejects null elements, so every getInstance here must return an object.
        // Reporting follows the order written here.
        return ImmutableList.of(
                UserProfileControllerImpl.getInstance(context),
                MetawatchBluetoothControllerImpl.getInstance(context),
                WeatherControllerImpl.getInstance(context),
                StockControllerImpl.getInstance(context),
                WorldtimeControllerImpl.getInstance(context),
                WatchFaceControllerImpl.getInstance(context),
                SportControllerImpl.getInstance(context));
    }
}

/*
 * Supplies a single sync operation that builds a configuration report holding the client id and
 * device platform id. It adds every key-value pair from the reportable controllers in the registry
 * and sends the report through the reporting REST API. The operation asks to run once a day; when
 * it actually runs is decided by the sync code that consumes getSyncOperations.
 */
package com.meta.mm.controller.impl;

import android.app.Application;
import android.content.Context;
import android.util.Pair;

import com.meta.mm.controller.ReportableController;
import com.meta.mm.model.reporting.ConfigurationReport;
import com.meta.mm.model.reporting.impl.ConfigurationReportImpl;
import com.meta.mm.network.rest.ReportingRestApi;
import com.meta.mm.report.Reportable;
import com.meta.mm.report.ReportableRegistry;
import com.meta.mm.sync.Syncable;
import com.meta.mm.sync.model.SyncOperation;
import com.meta.mm.sync.model.impl.AbstractRestrictedSyncOperation;

import java.util.ArrayList;
import java.util.List;

public class ReportControllerImpl extends BaseControllerImpl
        implements ReportableController, Syncable {

    /**
     * Field initializers run after super(context) returns, so mContext is already set here.
     */
    private ReportingRestApi mReportingRestApi = new ReportingRestApi(mContext);
    /**
     * 60 * 60 * 24 = 86400 seconds, one day.
     */
    private final static long SEND_CONFIGURATION_REPORT_FREQUENCY_IN_SECONDS = 60 * 60 * 24;

    public ReportControllerImpl(Context context) {
        super(context);
    }


    @Override
    public boolean isSupported() {
        return true;
    }


    @Override
    public List<SyncOperation> getSyncOperations() {
        // Each call builds a new list and a new operation instance.
        List<SyncOperation> reportSyncOperations = new ArrayList<SyncOperation>();

        AbstractRestrictedSyncOperation syncOperation = new AbstractRestrictedSyncOperation(
                mContext, ReportControllerImpl.class.getName()) {
            @Override
            public void performExecution() {
                ConfigurationReport reportToSend = new ConfigurationReportImpl(
                        UserProfileControllerImpl.getInstance(ReportControllerImpl.this.mContext).getClientId(),
                        UserProfileControllerImpl.getInstance(ReportControllerImpl.this.mContext).getDevicePlatformId());

                // The cast relies on the application context being the Application object, which
                // holds on Android.
                for (Reportable controller : ReportableRegistry
                        .getReportableControllers((Application) ReportControllerImpl.this.mContext.getApplicationContext())) {
                    // Pairs are appended in registry order, then in each controller's own order.
                    for (Pair<String, ?> reportKeyValue : controller.getKeyValueForReporting()) {
                        reportToSend.addKeyValueToReport(reportKeyValue.first, reportKeyValue.second);
                    }
                }

                // Runs inside performExecution, on whichever thread the sync code executes the
                // operation.
                mReportingRestApi.sendReportToCloud(reportToSend);
            }
        };
        syncOperation.setExecutionFrequency(SEND_CONFIGURATION_REPORT_FREQUENCY_IN_SECONDS);
        reportSyncOperations.add(syncOperation);

        return reportSyncOperations;
    }

}

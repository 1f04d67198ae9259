/*
 * Stores the client id and device platform for the report classes that extend it; Jackson's
 * default naming turns the underscored getters into client_id and device_platform.
 */
package com.meta.mm.model.reporting.impl;

import com.meta.mm.model.reporting.AbstractReport;

public class AbstractReportImpl implements AbstractReport {

    private String mClientId;
    private String mDevicePlatform;

    public AbstractReportImpl(String client_id, String device_platform) {
        mClientId = client_id;
        mDevicePlatform = device_platform;
    }

    @Override
    public String getClient_id() {
        return mClientId;
    }

    @Override
    public String getDevice_platform() {
        return mDevicePlatform;
    }
}

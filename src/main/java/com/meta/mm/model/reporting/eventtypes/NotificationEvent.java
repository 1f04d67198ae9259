/*
 * Holds one app's id, display label and enabled flag, set once, and reports them as the Filter
 * event with properties id, label and enabled.
 */
package com.meta.mm.model.reporting.eventtypes;

import com.meta.mm.model.reporting.annotations.MetaEventProperty;
import com.meta.mm.model.reporting.annotations.MetaEventTypeName;

/**
 * Reports whether notifications of a single app are enabled.
 */

@MetaEventTypeName("Filter")
public class NotificationEvent {

    private final String mAppId;
    private final boolean mIsEnabled;
    private final String mAppLabel;

    /**
     * Parameter order is id, label, flag, unlike the field order; values are stored unchecked,
     * nulls included.
     */
    public NotificationEvent(String appId, String appLabel, boolean enabled) {
        this.mAppId = appId;
        mAppLabel = appLabel;
        this.mIsEnabled = enabled;
    }

    @MetaEventProperty("id")
    public String getAppId() {
        return mAppId;
    }

    @MetaEventProperty("label")
    public String getAppLabel() {
        return mAppLabel;
    }

    @MetaEventProperty("enabled")
    public boolean isEnabled() {
        return mIsEnabled;
    }
}

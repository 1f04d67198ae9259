/*
 * Fixed snapshot of one OTA update, built once with all three values and reported as the OtaUpdate
 * event type with properties prevbuildnum, targbuildnum and otastate.
 */
package com.meta.mm.model.otastatus.impl;

import com.meta.mm.model.otastatus.OtaUpdateStatus;
import com.meta.mm.model.reporting.annotations.MetaEventProperty;
import com.meta.mm.model.reporting.annotations.MetaEventTypeName;

@MetaEventTypeName("OtaUpdate")
public class OtaUpdateStatusImpl implements OtaUpdateStatus {

    private final int mWatchOTAUpdateState;
    private final long mWatchPreviousBuildNumber;
    private final long mWatchTargetBuildNumber;

    /**
     * Argument order is previous build, target build, then state; each is stored as given, with no
     * range check on the state and no comparison of the two build numbers.
     */
    public OtaUpdateStatusImpl(long previousWatchBuildNumber, long targetWatchBuildNumber, int OTAUpdateState) {
        mWatchPreviousBuildNumber = previousWatchBuildNumber;
        mWatchTargetBuildNumber = targetWatchBuildNumber;
        mWatchOTAUpdateState = OTAUpdateState;
    }

    @Override
    @MetaEventProperty("prevbuildnum")
    public long getPreviousWatchBuildNumber() {
        return mWatchPreviousBuildNumber;
    }

    @Override
    @MetaEventProperty("targbuildnum")
    public long getTargetWatchBuildNumber() {
        return mWatchTargetBuildNumber;
    }

    @Override
    @MetaEventProperty("otastate")
    public int getOTAUpdateState() {
        return mWatchOTAUpdateState;
    }
}

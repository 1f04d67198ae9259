/*
 * Contract for an OTA update's previous and target watch build numbers and its state.
 */
package com.meta.mm.model.otastatus;

public interface OtaUpdateStatus {

    long getPreviousWatchBuildNumber();

    long getTargetWatchBuildNumber();

    int getOTAUpdateState();

}

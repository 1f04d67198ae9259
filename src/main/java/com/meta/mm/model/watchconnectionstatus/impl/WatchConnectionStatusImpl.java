/*
 * Holds one snapshot of a watch's connection: each field is set once in the constructor and only
 * read back through getters. The class is tagged "WatchConnection" and four getters carry short
 * property names, while the update timestamp getter has no such tag.
 */
package com.meta.mm.model.watchconnectionstatus.impl;

import com.meta.mm.model.reporting.annotations.MetaEventProperty;
import com.meta.mm.model.reporting.annotations.MetaEventTypeName;
import com.meta.mm.model.watchconnectionstatus.WatchConnectionStatus;

import java.util.Date;

/**
 * This class specified the watch's connection info.
 * 
 */
@MetaEventTypeName("WatchConnection")
public class WatchConnectionStatusImpl implements WatchConnectionStatus {

  private final String mWatchSerialNumber;
  private final Date mUpdateTimestamp;
  private final long mWatchBuildNumber;
  private final String mWatchType;
  private final int mWatchConnectionState;

  /**
   * The timestamp arrives as epoch milliseconds and is wrapped in a new Date; the connection state
   * comes before the build number in the argument order.
   */
  public WatchConnectionStatusImpl(String watchSerial, long updateTimeStamp, int connectionStatus, long buildNumber, String watchType) {
    mWatchSerialNumber = watchSerial;
    mUpdateTimestamp = new Date(updateTimeStamp);
    mWatchConnectionState = connectionStatus;
    mWatchBuildNumber = buildNumber;
    mWatchType = watchType;
  }

  @Override
  @MetaEventProperty("serialnum")
  public String getWatchSerialNumber() {
    return mWatchSerialNumber;
  }

  @Override
  public Date getUpdateTimestamp() {
    // Returns the stored Date itself, so a caller that changes it alters this snapshot.
    return mUpdateTimestamp;
  }

  @Override
  @MetaEventProperty("buildnum")
  public long getWatchBuildNumber() {
    return mWatchBuildNumber;
  }

  @Override
  @MetaEventProperty("watchtype")
  public String getWatchType() {
    return mWatchType;
  }

  @Override
  @MetaEventProperty("state")
  public int getWatchConnectionState() {
    return mWatchConnectionState;
  }

}

package com.meta.mm.model.watchconnectionstatus;

import java.util.Date;

/**
 * This interface is for getting watch connection-related info.
 * 
 */
public interface WatchConnectionStatus {

  /**
   * The watch connection's state value.
   */
  public interface WatchConnectionStateValue {
    /**
     * Values for getWatchConnectionState. WatchConnectionStatusImpl stores whatever int it is
     * given and does not check the range.
     */
    int CONNECTED = 0;
    int DISCONNECTED = 1;
  }

  /**
   * Get Watch's serial number.
   * 
   * @return Watch's serial number
   */
  public String getWatchSerialNumber();

  /**
   * Get Watch's connection's last update timestamp.
   * 
   * @return Watch's connection's last update timestamp
   */
  public Date getUpdateTimestamp();

  /**
   * Get Watch's build number.
   * 
   * @return Watch's build number
   */
  long getWatchBuildNumber();

  /**
   * Get Watch's model name/number.
   * 
   * @return Watch's model name/number
   */
  String getWatchType();

  /**
   * Get the watch's connection state.
   * 
   * @see WatchConnectionStateValue
   * @return The connection state value (WatchConnectionStateValue)
   */
  int getWatchConnectionState();

}

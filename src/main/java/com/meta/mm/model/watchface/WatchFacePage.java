package com.meta.mm.model.watchface;

import java.io.Serializable;

/**
 * A page of a watch face, linked to that face through getWatchFaceId. Position and enabled state
 * can change. getPreviewResource takes a WatchFace.WatchFaceFormat value.
 */
public interface WatchFacePage extends Serializable {

  /**
   * Getter of id.
   * 
   * @return id
   */
  int getId();

  /**
   * Getter of name.
   * 
   * @return name
   */
  int getNameResource();

  /**
   * Getter of position.
   * 
   * @return position
   */
  int getPosition();
  
  /**
   * Setter of position.
   * 
   * @param position
   *          Position to set page
   */
  void setPosition(int position);

  /**
   * Getter of preview resource.
   * 
   * @return preview resource
   */
  int getPreviewResource(int watchFaceFormatType);

  /**
   * Getter of watch face id.
   * 
   * @return watch face id
   */
  int getWatchFaceId();

  /**
   * Return whether or not page is enabled.
   * 
   * @return true if the watch face page is enabled and false otherwise
   */
  boolean isEnabled();

  /**
   * Set whether or not the page is enabled.
   * 
   * @param enabledStatus
   *          true if ennabled and false otherwise.
   */
  void setEnabled(boolean enabledStatus);
}

package com.meta.mm.model.watchface;

import java.io.Serializable;
import java.util.List;

/**
 * A serializable watch face. The resource getters return Android resource ids, looked up from the
 * logo and preview position ids. In this interface only the pages, the selected flag and the
 * enabled flag have setters. equalsMoreThanCurrentlySelected compares everything except the
 * selected flag.
 */
public interface WatchFace extends Serializable {

  /**
   * Format values for getPreviewResource on faces and pages. WatchFaceBaseImpl throws
   * IllegalArgumentException for any other value.
   */
  public interface WatchFaceFormat {
    int FORMAT_24H = 0;
    int FORMAT_AMPM = 1;
  }

  /**
   * Getter of id of watch face.
   * 
   * @return ID
   */
  int getId();
  
  /**
   * Getter of description resource.
   * 
   * @return description resource
   */
  int getDescriptionResource();

  /**
   * Getter of logo resource.
   * 
   * @return logo resource
   */
  int getLogoResource();

  /**
   * Getter of not-selected logo resource.
   * 
   * @return not-selected logo resource
   */
  int getLogoNotSelectedResource();
  
  /**
   * Getter of logo outline.
   * 
   * @return logo outline resource
   */
  int getLogoOutlineResource();
  
  /**
   * Getter of logo ID.
   * 
   * @return logo ID
   */
  int getLogoResourceId();

  /**
   * Getter of name.
   * 
   * @return name
   */
  String getName();

  /**
   * Getter of pages.
   * 
   * @return list of pages
   */
  List<? extends WatchFacePage> getPages();

  /**
   * Setter of pages of a watch face.
   * 
   * @param pages
   *          List of the new pages
   */
  void setPages(List<? extends WatchFacePage> pages);

  /**
   * Getter of position.
   * 
   * @return position
   */
  int getPosition();

  /**
   * Getter of preview resource.
   * 
   * @return preview resource
   */
  int getPreviewResource(int watchFaceFormatType);

  /**
   * Getter of preiew resource ID.
   * 
   * @return preview resource ID
   */
  int getPreviewResourceId();

  /**
   * Getter of short name.
   * 
   * @return short name
   */
  String getShortName();

  /**
   * Check whether watch face has the page(s).
   * 
   * @return true if there is page(s) for the watch face and false otherwise
   */
  boolean hasPages();

  /**
   * Check whether watch face has settings, return true if only has settings; false otherwise.
   * 
   * @return true if watch face has settings
   */
  boolean hasSettings();

  /**
   * Check watch face is clock, return true if the watch face is clock; false otherwise.
   * 
   * @return true if watch face is clock
   */
  boolean isClock();

  /**
   * Check the watch face is the current selected watch face, return true if the watch face is current selected watch face; false otherwise.
   * 
   * @return true if watch face is current selected watch face
   */
  boolean isCurrentlySelected();

  /**
   * Set currently selected.
   * 
   * @param newCurrentlySelectedStatus
   */
  void setCurrentlySelected(boolean newCurrentlySelectedStatus);

  /**
   * Check the watch face is enabled, return true if the watch face is enabled; false otherwise.
   * 
   * @return true if watch face is enabled
   */
  boolean isEnabled();

  /**
   * Set enabled.
   * 
   * @param newEnabledStatus
   */
  void setEnabled(boolean newEnabledStatus);

  /**
   * Equals comparable implementation that returns true if equal with exclusion of the currentlySelected boolean.
   * 
   * @param anotherWatchFace
   *          WatchFace to be compared to
   * @return true if watchface being compared with is equal, excluding any currently selected boolean.
   */
  boolean equalsMoreThanCurrentlySelected(WatchFace anotherWatchFace);
}

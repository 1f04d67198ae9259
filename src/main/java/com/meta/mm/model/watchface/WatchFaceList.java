package com.meta.mm.model.watchface;

import java.util.List;

/**
 * An ordered list of watch faces addressed by position. The selected face is the one whose
 * isCurrentlySelected is true. In WatchFaceListBaseImpl the first such face wins, and 0 comes back
 * when none is selected. contains matches faces by id only.
 */
public interface WatchFaceList {

  /**
   * Get Index of the currently selected watchface.
   * 
   * @return Index of the currently selected watchface
   */
  public int getCurrentlySelectedWatchface();

  /**
   * Get watchfaces in the watchface list.
   * 
   * @return list of watchfaces
   */
  public List<WatchFace> getWatchfaces();

  /**
   * Get enabled watchFaces on watchface list.
   * 
   * @return list of watchfaces that are enabled
   */
  public List<WatchFace> getEnabledWatchfaces();

  /**
   * Get disabled watchFaces on watchface list.
   * 
   * @return list of watchfaces that are disabled
   */
  public List<WatchFace> getDisabledWatchfaces();

  /**
   * Size of watchface list object.
   * 
   * @return size of watchface list
   */
  public int size();

  /**
   * Remove all disabled watchfaces from the watchface list.
   */
  public void removeDisabled();

  /**
   * Remove all enabled watchfaces from the watchface list.
   */
  public void removeEnabled();

  /**
   * Get method for a specific watchface given its position in the watchface list.
   * 
   * @param position
   *          Position of watchface in the list
   * @return WatchFace object from that position
   */
  public WatchFace get(int position);

  /**
   * Add a watchface to the watchface list.
   * 
   * @param watchFaceToAdd
   *          Watchface to add
   */
  public void addWatchFace(WatchFace watchFaceToAdd);

  /**
   * Contains method checking if the provided anotherWatchface is in the WatchFaceList.
   * 
   * @param anotherWatchface
   *          WatchFace object being compared
   * @return true if a WatchFace is contained in the WatchFaceList
   */
  public boolean contains(WatchFace anotherWatchface);

}

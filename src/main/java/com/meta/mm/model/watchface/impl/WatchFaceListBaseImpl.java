package com.meta.mm.model.watchface.impl;

import com.meta.mm.model.watchface.WatchFace;
import com.meta.mm.model.watchface.WatchFaceList;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of WatchFaceList. Verifies that it is a valid WatchFaceList before construction.
 */
public class WatchFaceListBaseImpl implements WatchFaceList {

  /**
   * List of watch face in the watch face list.
   */
  private List<WatchFace> mWatchFaces;

  /**
   * WatchFaceList constructor this case just does plain new ArrayList.
   */
  public WatchFaceListBaseImpl() {
    mWatchFaces = new ArrayList<WatchFace>();
  }

  /**
   * WatchFaceList constructor from internal caches.
   * 
   * @param watchFaces
   *          List of the WatchFaces
   * @param currentWatchFace
   *          Index of the watchface that is currently selected
   */
  public WatchFaceListBaseImpl(List<WatchFace> watchFaces, int currentWatchFace) {
    // The list is kept as given, not copied. currentWatchFace must be a valid index, or get throws
    // IndexOutOfBoundsException, and that face must already report itself selected.
    if (watchFaces == null) {
      throw new IllegalArgumentException("watchFaces cannot be null");
    }
    if (watchFaces.get(currentWatchFace) == null || !watchFaces.get(currentWatchFace).isCurrentlySelected()) {
      throw new IllegalArgumentException("Provided selected item is not currently selected");
    }
    this.mWatchFaces = watchFaces;
  }

  /**
   * Get the Index of the currently selected watchface in the watchface list.
   * 
   * @return Index of the currently selected watchface
   */
  @Override
  public int getCurrentlySelectedWatchface() {
    // The first selected face wins. With none selected, 0 is returned, the same as when the first
    // face is selected.
    for (int i = 0; i < mWatchFaces.size(); i++) {
      if (mWatchFaces.get(i).isCurrentlySelected()) {
        return i;
      }
    }
    return 0;
  }

  /**
   * Get the watchfaces in the watchface list.
   * 
   * @return list of watchfaces
   */
  @Override
  public List<WatchFace> getWatchfaces() {
    return mWatchFaces;
  }

  @Override
  public List<WatchFace> getEnabledWatchfaces() {
    // Returns a new list, but the faces in it are shared with this list.
    List<WatchFace> enabledWatchFacesList = new ArrayList<WatchFace>();
    if (mWatchFaces != null) {
      for (WatchFace w : mWatchFaces) {
        if (w.isEnabled()) {
          enabledWatchFacesList.add(w);
        }
      }
    }
    return enabledWatchFacesList;
  }

  @Override
  public List<WatchFace> getDisabledWatchfaces() {
    List<WatchFace> disabledWatchFacesList = new ArrayList<WatchFace>();
    if (mWatchFaces != null) {
      for (WatchFace w : mWatchFaces) {
        if (!w.isEnabled()) {
          disabledWatchFacesList.add(w);
        }
      }
    }
    return disabledWatchFacesList;
  }

  @Override
  public int size() {
    return mWatchFaces.size();
  }

  @Override
  public void removeDisabled() {
    // Replaces the backing list with a new filtered one. A list passed to the constructor then
    // stops receiving later adds.
    mWatchFaces = this.getEnabledWatchfaces();
  }

  @Override
  public void removeEnabled() {
    mWatchFaces = this.getDisabledWatchfaces();
  }

  @Override
  public WatchFace get(int position) {
    return mWatchFaces.get(position);
  }

  @Override
  public void addWatchFace(WatchFace watchFaceToAdd) {
    mWatchFaces.add(watchFaceToAdd);
  }

  @Override
  public boolean contains(WatchFace anotherWatchface) {
    int size = mWatchFaces.size();
    // Works on an array snapshot. A non-null face matches any entry with the same id, whatever its
    // other fields.
    WatchFace[] array = new WatchFace[size];
    WatchFace[] watchFaceArray = mWatchFaces.toArray(array);
    if (anotherWatchface != null) { // If anotherWatchface is not null, compare by id
      for (int i = 0; i < size; i++) {
        if (anotherWatchface.getId() == watchFaceArray[i].getId()) {
          return true;
        }
      }
    } else { // Else if anotherWatchface is null, look for a null entry
      // A null argument matches only a null entry.
      for (int i = 0; i < size; i++) {
        if (watchFaceArray[i] == null) {
          return true;
        }
      }
    }
    return false;
  }
}

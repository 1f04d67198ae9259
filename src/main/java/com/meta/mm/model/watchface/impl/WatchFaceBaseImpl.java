package com.meta.mm.model.watchface.impl;

import android.database.Cursor;
import android.util.SparseIntArray;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.meta.mm.MetaConstants;
import com.meta.mm.R;
import com.meta.mm.core.FeatureRegistry;
import com.meta.mm.model.watchface.WatchFace;
import com.meta.mm.model.watchface.WatchFacePage;

import java.util.ArrayList;
import java.util.List;

/**
 * A watch face whose drawables and description come from static SparseIntArray tables keyed by
 * position id. A position id with no entry yields 0. Name, ids and the settings and clock flags
 * are final; pages, selected and enabled can change.
 */
public class WatchFaceBaseImpl implements WatchFace {
  private final String mName;
  private final String mShortName;
  private final int mPosition;
  private final int mId;
  private final int mLogoResourcePositionId;
  private final int mPreviewResourcePositionId;
  private final boolean mHasSettings;
  private final boolean mIsClock;
  private List<? extends WatchFacePage> mPages;
  private boolean mIsCurrentlySelected;
  private boolean mIsEnabled;

  // position id -1 is the email watch face, only present when feature FeatureRegistry.EMAIL is supported
  @SuppressWarnings("serial")
  private static final SparseIntArray sWatchFaceLogoResourceArray = new SparseIntArray() {
    {
      // The keys must match across all six tables. A position id missing from one table makes only
      // that table's getter return 0.
      put(0, R.drawable.image_grid_watchface_clock_selector);
      put(1, R.drawable.image_grid_watchface_calendar_selector);
      put(2, R.drawable.image_grid_watchface_weather_selector);
      put(3, R.drawable.image_grid_watchface_music_selector);
      put(4, R.drawable.image_grid_watchface_notifications_selector);
      put(5, R.drawable.image_grid_watchface_timer_selector);
      put(6, R.drawable.image_grid_watchface_stock_selector);
      put(7, R.drawable.image_grid_watchface_sport_selector);
      put(8, R.drawable.image_grid_watchface_worldtime_selector);
      // This runs once, when the class loads. Later changes to unsupportedFeatures do not add or
      // remove the -1 entry.
      if (!MetaConstants.unsupportedFeatures.contains(FeatureRegistry.EMAIL)) {
        put(-1, R.drawable.image_grid_watchface_notifications_selector);
      }
    };
  };

  /**
   * Same keys as the logo table, holding the not-selected variants used by
   * getLogoNotSelectedResource.
   */
  @SuppressWarnings("serial")
  private static final SparseIntArray sWatchFaceNotSelectedLogoResourceArray = new SparseIntArray() {
    {
      put(0, R.drawable.image_grid_watchface_clock_notselected);
      put(1, R.drawable.image_grid_watchface_calendar_notselected);
      put(2, R.drawable.image_grid_watchface_weather_notselected);
      put(3, R.drawable.image_grid_watchface_music_notselected);
      put(4, R.drawable.image_grid_watchface_notifications_notselected);
      put(5, R.drawable.image_grid_watchface_timer_notselected);
      put(6, R.drawable.image_grid_watchface_stock_notselected);
      put(7, R.drawable.image_grid_watchface_sport_notselected);
      put(8, R.drawable.image_grid_watchface_worldtime_notselected);
      if (!MetaConstants.unsupportedFeatures.contains(FeatureRegistry.EMAIL)) {
        put(-1, R.drawable.image_grid_watchface_notifications_notselected);
      }
    };
  };

  /**
   * The preview tables are keyed by the preview position id, not the logo id. The two differ only
   * for faces built from a cursor.
   */
  @SuppressWarnings("serial")
  private static final SparseIntArray sWatchFace24HPreviewResourceArray = new SparseIntArray() {
    {
      put(0, R.drawable.image_gallery_clock_24h);
      put(1, R.drawable.image_gallery_calendar_24h);
      put(2, R.drawable.image_gallery_weather_24h);
      put(3, R.drawable.image_gallery_music_24h);
      put(4, R.drawable.image_gallery_notifications_24h);
      put(5, R.drawable.image_gallery_timer_24h);
      put(6, R.drawable.image_gallery_stock_24h);
      put(7, R.drawable.image_gallery_sport_24h);
      put(8, R.drawable.image_gallery_worldtime_24h);
      if (!MetaConstants.unsupportedFeatures.contains(FeatureRegistry.EMAIL)) {
        put(-1, R.drawable.image_gallery_notifications_24h);
      }
    };
  };

  /**
   * The AM/PM counterpart of the 24h table; getPreviewResource picks between the two by format.
   */
  @SuppressWarnings("serial")
  private static final SparseIntArray sWatchFaceAMPMPreviewResourceArray = new SparseIntArray() {
    {
      put(0, R.drawable.image_gallery_clock_ampm);
      put(1, R.drawable.image_gallery_calendar_ampm);
      put(2, R.drawable.image_gallery_weather_ampm);
      put(3, R.drawable.image_gallery_music_ampm);
      put(4, R.drawable.image_gallery_notifications_ampm);
      put(5, R.drawable.image_gallery_timer_ampm);
      put(6, R.drawable.image_gallery_stock_ampm);
      put(7, R.drawable.image_gallery_sport_ampm);
      put(8, R.drawable.image_gallery_worldtime_ampm);
      if (!MetaConstants.unsupportedFeatures.contains(FeatureRegistry.EMAIL)) {
        put(-1, R.drawable.image_gallery_notifications_ampm);
      }
    };
  };

  /**
   * Used by getLogoOutlineResource and keyed by the logo position id.
   */
  @SuppressWarnings("serial")
  private static final SparseIntArray sWatchFaceOutlineResourceArray = new SparseIntArray() {
    {
      put(0, R.drawable.image_clock_outline);
      put(1, R.drawable.image_calendar_outline);
      put(2, R.drawable.image_weather_outline);
      put(3, R.drawable.image_music_outline);
      put(4, R.drawable.image_notifications_outline);
      put(5, R.drawable.image_timer_outline);
      put(6, R.drawable.image_stocks_outline);
      put(7, R.drawable.image_sports_outline);
      put(8, R.drawable.image_worldtime_outline);
      if (!MetaConstants.unsupportedFeatures.contains(FeatureRegistry.EMAIL)) {
        put(-1, R.drawable.image_notifications_outline);
      }
    };
  };
  
  /**
   * Holds string resources, not drawables. getDescriptionResource looks it up by the logo position
   * id.
   */
  @SuppressWarnings("serial")
  private static final SparseIntArray sWatchFaceDescriptionResourceArray = new SparseIntArray() {
    {
      put(0, R.string.watchface_clock_description);
      put(1, R.string.watchface_calendar_description);
      put(2, R.string.watchface_weather_description);
      put(3, R.string.watchface_music_description);
      put(4, R.string.watchface_notifications_description);
      put(5, R.string.watchface_timer_description);
      put(6, R.string.watchface_stock_description);
      put(7, R.string.watchface_sport_description);
      put(8, R.string.watchface_worldtime_description);
      if (!MetaConstants.unsupportedFeatures.contains(FeatureRegistry.EMAIL)) {
        put(-1, R.string.watchface_email_description);
      }
    };
  };

  /**
   * Constructor of WatchFaceImpl by cursor.
   * 
   * @param cursor
   *          Watch face cursor
   */
  public WatchFaceBaseImpl(Cursor cursor) {
    // Reads the row at the cursor's current position. Each flag is true only when its stored value
    // is exactly 1; any other value gives false. Pages are not read from the row and start as
    // null.
    this.mName = cursor.getString(cursor.getColumnIndex("name"));
    this.mId = cursor.getInt(cursor.getColumnIndex("_id"));
    this.mShortName = cursor.getString(cursor.getColumnIndex("short_name"));
    this.mLogoResourcePositionId = cursor.getInt(cursor.getColumnIndex("logo_resource"));
    this.mPreviewResourcePositionId = cursor.getInt(cursor.getColumnIndex("preview_resource"));
    this.mHasSettings = cursor.getInt(cursor.getColumnIndex("has_settings")) == 1;
    this.mIsClock = cursor.getInt(cursor.getColumnIndex("is_clock")) == 1;
    this.mPosition = cursor.getInt(cursor.getColumnIndex("position"));
    this.mIsCurrentlySelected = cursor.getInt(((cursor.getColumnIndex("is_selected")))) == 1;
    this.mIsEnabled = cursor.getInt(cursor.getColumnIndex("is_enabled")) == 1;
    this.mPages = null;
  }

  /**
   * Constructor of watch face.
   * 
   * @param name
   * @param id
   * @param shortName
   * @param hasSettings
   * @param isClock
   * @param position
   * @param isCurrentlySelected
   * @param isEnabled
   * @param pages
   */
  public WatchFaceBaseImpl(String name, int id, String shortName, boolean hasSettings, boolean isClock, int position, boolean isCurrentlySelected, boolean isEnabled,
      List<? extends WatchFacePage> pages) {
    this.mName = name;
    this.mId = id;
    this.mShortName = shortName;
    // Both position ids take the face id here, so a face built this way finds its resources by id.
    // For example, id 2 gives the weather drawables and id 8 the world time ones.
    this.mLogoResourcePositionId = id;
    this.mPreviewResourcePositionId = id;
    this.mHasSettings = hasSettings;
    this.mIsClock = isClock;
    this.mPosition = position;
    this.mIsCurrentlySelected = isCurrentlySelected;
    // The list is kept by reference, not copied.
    this.mPages = pages;
    this.mIsEnabled = isEnabled;
  }

  /**
   * Getter of id.
   * 
   * @return id
   */
  @Override
  public int getId() {
    return mId;
  }

  /**
   * Getter of description resource.
   * 
   * @return description resource
   */
  @Override
  public int getDescriptionResource() {
	  // Keyed by the logo position id; 0 when no description exists for it.
	  return sWatchFaceDescriptionResourceArray.get(this.mLogoResourcePositionId);
  }

  /**
   * Getter of logo resource.
   * 
   * @return logo resource
   */
  @JsonIgnore
  @Override
  public int getLogoResource() {
    // SparseIntArray.get returns 0 for a missing key, so an unknown logo id gives 0 rather than an
    // exception.
    return sWatchFaceLogoResourceArray.get(this.mLogoResourcePositionId);
  }

  /**
   * Getter of not-selected logo resource.
   * 
   * @return logo resource
   */
  @JsonIgnore
  @Override
  public int getLogoNotSelectedResource() {
    return sWatchFaceNotSelectedLogoResourceArray.get(this.mLogoResourcePositionId);
  }

  /**
   * Getter of logo outline.
   * 
   * @return logo outline resource
   */
  @JsonIgnore
  @Override
  public int getLogoOutlineResource() {
    return sWatchFaceOutlineResourceArray.get(this.mLogoResourcePositionId);
  }
  
  /**
   * Getter of logo ID.
   * 
   * @return logo ID
   */
  @JsonIgnore
  @Override
  public int getLogoResourceId() {
    return this.mLogoResourcePositionId;
  }

  /**
   * Getter of name.
   * 
   * @return name
   */
  @Override
  public String getName() {
    return this.mName;
  }

  /**
   * Getter of pages.
   * 
   * @return list of pages
   */
  @JsonIgnore
  @Override
  public List<? extends WatchFacePage> getPages() {
    // A null page list comes back as a new empty list on every call. Adding to that list does not
    // store pages on this face.
    return (this.mPages == null) ? new ArrayList<WatchFacePage>() : this.mPages;
  }

  /**
   * Setter of pages of a watch face.
   * 
   * @param pages
   *          List of the new pages
   */
  @Override
  public void setPages(List<? extends WatchFacePage> pages) {
    // Null is accepted; hasPages then returns false and getPages returns an empty list.
    this.mPages = pages;
  }

  /**
   * Getter of position.
   * 
   * @return position
   */
  @Override
  public int getPosition() {
    return this.mPosition;
  }

  /**
   * getPreviewResource.
   * 
   * @return page preview resource
   */
  @JsonIgnore
  @Override
  public int getPreviewResource(int watchFaceFormatType) {
    // Only FORMAT_24H and FORMAT_AMPM are accepted; any other value reaches the throw below.
    switch (watchFaceFormatType) {
      case WatchFaceFormat.FORMAT_24H:
        return sWatchFace24HPreviewResourceArray.get(this.mPreviewResourcePositionId);
      case WatchFaceFormat.FORMAT_AMPM:
        return sWatchFaceAMPMPreviewResourceArray.get(this.mPreviewResourcePositionId);
    }
    throw new IllegalArgumentException("WatchFaceFormatType not supported");
  }

  /**
   * getPreviewResourceId.
   * 
   * @return page preview resource id
   */
  @JsonIgnore
  @Override
  public int getPreviewResourceId() {
    return this.mPreviewResourcePositionId;
  }

  /**
   * getShortName.
   * 
   * @return Page short name
   */
  @JsonIgnore
  @Override
  public String getShortName() {
    return this.mShortName;
  }

  /**
   * Whether or not a watch face has pages, return true if the watch face has pages; false otherwise.
   * 
   * @return true if watch face has pages
   */
  @JsonIgnore
  @Override
  public boolean hasPages() {
    // A null list and an empty list both count as having no pages.
    return (this.mPages != null) && (this.mPages.size() > 0);
  }

  /**
   * Whether or not a watch face has settings, return true if the watch face has settings; false otherwise.
   * 
   * @return true if watch face has settings
   */
  @JsonIgnore
  @Override
  public boolean hasSettings() {
    return this.mHasSettings;
  }

  /**
   * Whether or not a watch face is a clock, return true if the watch face is clock; false otherwise.
   * 
   * @return true if watch face is clock
   */
  @JsonIgnore
  @Override
  public boolean isClock() {
    return this.mIsClock;
  }

  /**
   * Whether or not a watch face is that current selected watch face, return true if the watch face is current selected watch face; false otherwise.
   * 
   * @return true if watch face is current selected watch face
   */
  @Override
  public boolean isCurrentlySelected() {
    return this.mIsCurrentlySelected;
  }

  /**
   * Set currently selected.
   * 
   * @param newCurrentlySelectedStatus
   */
  @Override
  public void setCurrentlySelected(boolean newCurrentlySelectedStatus) {
    // Only this face changes. If another face in a list is still selected,
    // getCurrentlySelectedWatchface returns whichever comes first.
    this.mIsCurrentlySelected = newCurrentlySelectedStatus;
  }

  /**
   * Whether or not a watch face is enabled, return true if the watch face is enabled; false otherwise.
   * 
   * @return true if watch face is enabled
   */
  @Override
  public boolean isEnabled() {
    return this.mIsEnabled;
  }

  /**
   * Set enabled.
   * 
   * @param newEnabledStatus
   */
  @Override
  public void setEnabled(boolean newEnabledStatus) {
    // The enabled flag is part of equalsMoreThanCurrentlySelected, so changing it changes
    // equality.
    this.mIsEnabled = newEnabledStatus;
  }

  /**
   * Equals method for this class, which compares for the WatchFace having similar data or not.
   * 
   * @param anotherWatchFaceObject
   *          Object which contains WatchFace to be compared
   * @return true if the object is a WatchFace which has the same data as the current WatchFace.
   */
  @Override
  public boolean equals(Object anotherWatchFaceObject) {
    // Any WatchFace implementation can compare equal; null and other types never do.
    if (anotherWatchFaceObject == null || !(anotherWatchFaceObject instanceof WatchFace)) {
      return false;
    }
    if (this == anotherWatchFaceObject) {
      return true;
    }
    // the object's type has been validated. so the casting is safe. (null would return
    // false above)
    WatchFace anotherWatchFace = (WatchFace) anotherWatchFaceObject;
    // Adds page list equality and the selected flag on top of equalsMoreThanCurrentlySelected.
    // Through getPages, a null page list on this face compares as an empty one.
    if (equalsMoreThanCurrentlySelected(anotherWatchFace) && (getPages().equals(anotherWatchFace.getPages())) && (this.isCurrentlySelected() == anotherWatchFace.isCurrentlySelected())) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Hash code built only from final fields that equals also compares.
   */
  @Override
  public int hashCode() {
    int result = getId();
    result = 31 * result + getLogoResourceId();
    result = 31 * result + getPreviewResourceId();
    result = 31 * result + (getName() == null ? 0 : getName().hashCode());
    result = 31 * result + getPosition();
    return result;
  }

  /**
   * Equal comparison, except for checking whether watchface is currently selected.
   */
  @Override
  public boolean equalsMoreThanCurrentlySelected(WatchFace anotherWatchFace) {
    // Compares whether pages exist, not what they contain. anotherWatchFace, and this face's name
    // and short name, must be non-null, or a NullPointerException is thrown.
    if (getId() != anotherWatchFace.getId()) return false;
    if (getLogoResourceId() != anotherWatchFace.getLogoResourceId()) return false;
    if (!getName().equals(anotherWatchFace.getName())) return false;
    if (getPreviewResourceId() != anotherWatchFace.getPreviewResourceId()) return false;
    if (!getShortName().equals(anotherWatchFace.getShortName())) return false;
    if (hasPages() != anotherWatchFace.hasPages()) return false;
    if (hasSettings() != anotherWatchFace.hasSettings()) return false;
    if (isClock() != anotherWatchFace.isClock()) return false;
    if (isEnabled() != anotherWatchFace.isEnabled()) return false;
    return (getPosition() == anotherWatchFace.getPosition());
  }

}

/*
 * Manages the WatchFace list. The list is read whole or filtered to enabled faces, and both the
 * enabled and the supported lists are also exposed as Loaders. A per-face new flag is tracked.
 * Single faces are enabled or disabled with completion reported through
 * OnEnableDisableOperationCompletedListener.
 */
package com.meta.mm.controller;

import android.content.Loader;

import com.meta.mm.model.watchface.WatchFace;
import com.meta.mm.model.watchface.WatchFaceList;

import java.util.List;

/**
 * Watch faces, their order, pages and "new" state.
 */
public interface WatchFaceController extends BaseController {

    WatchFaceList getWatchFaces(boolean onlyEnabled);

    void overrideWatchFacePageSettings(WatchFace watchFace);

    boolean isNewWatchFace(WatchFace watchFace);

    void setNewWatchFaceAsSeen(WatchFace watchFace);

    void disableWatchFace(WatchFace watchFace, OnEnableDisableOperationCompletedListener callback);

    void enableWatchface(WatchFace watchFace, OnEnableDisableOperationCompletedListener callback);

    Loader<WatchFaceList> getEnabledWatchFacesLoader();

    Loader<WatchFaceList> getSupportedWatchFacesLoader();

    void markWatchFacesAsSeen(List<WatchFace> watchFacesToMarkAsSeen);

    void markNewWatchFacesAsNew();

    /**
     * Saving comes in two forms: a plain list with an int current position, or a ready
     * WatchFaceList.
     */
    void saveWatchFaces(List<WatchFace> newWatchFaceSetUp, int currentPosition);

    void saveWatchFaces(WatchFaceList newWatchFaceSetUp);

    interface OnEnableDisableOperationCompletedListener {
        void onOperationCompleted();
    }
}

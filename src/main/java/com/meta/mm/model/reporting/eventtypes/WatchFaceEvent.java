/*
 * Reports the watch face setup as the Watchface event, reading the wrapped list on every getter
 * call, so each value reflects the list's state at that moment.
 */
package com.meta.mm.model.reporting.eventtypes;

import com.meta.mm.model.reporting.annotations.MetaEventProperty;
import com.meta.mm.model.reporting.annotations.MetaEventTypeName;
import com.meta.mm.model.watchface.WatchFace;
import com.meta.mm.model.watchface.WatchFaceList;

import java.util.ArrayList;
import java.util.List;

@MetaEventTypeName("Watchface")
public class WatchFaceEvent {

    private WatchFaceList mWatchFaceList;

    public WatchFaceEvent(WatchFaceList watchFaceList) {
        mWatchFaceList = watchFaceList;
    }

    @MetaEventProperty("position")
    public int getSelectedPosition() {
        // Returns the position of the first enabled face marked selected, or 0 if none is selected
        // or no face is enabled.
        List<WatchFace> watchFacesInUse = mWatchFaceList.getEnabledWatchfaces();

        for (WatchFace watchface : watchFacesInUse) {
            if (watchface.isCurrentlySelected()) {
                return watchface.getPosition();
            }
        }
        return 0;
    }

    @MetaEventProperty("order")
    public List<Integer> getWatchFaceOrder() {

        List<WatchFace> watchFacesInUse = mWatchFaceList.getEnabledWatchfaces();
        // Ids follow the order in which the enabled list returns the faces.
        List<Integer> watchFacesOrder = new ArrayList<>();
        for (WatchFace watchface : watchFacesInUse) {
            watchFacesOrder.add(Integer.valueOf(watchface.getId()));
        }

        return watchFacesOrder;
    }
}

/*
 * Search screen for world-time locations. It supplies the title, hint and result adapter to the
 * shared search base class. performSearch forwards each query and the inherited
 * mOnSearchLoadedCallback to a WorldtimeControllerImpl created in onCreate.
 */
package com.meta.mm.ui;

import android.os.Bundle;

import com.meta.mm.R;
import com.meta.mm.controller.WorldTimeController;
import com.meta.mm.controller.impl.WorldtimeControllerImpl;
import com.meta.mm.ui.adapter.AbstractSearchableListAdapter;
import com.meta.mm.ui.adapter.WorldtimeSearchListAdapter;
import com.meta.mm.utils.LogUtils;

public class WorldtimeSearchActivity extends AbstractSearchableSearchActivity {

    private static final String TAG = LogUtils.makeLogTag(WorldtimeSearchActivity.class);

    private WorldTimeController mWorldtimeController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds its own controller instance rather than calling getInstance as the settings
        // screens do. performSearch dereferences it, so searches must not run before onCreate.
        mWorldtimeController = new WorldtimeControllerImpl(getApplicationContext());
    }

    @Override
    protected int getStringResourceIdForActivityTitle() {
        return R.string.activity_label_worldtime_search;
    }

    @Override
    protected int getStringResourceIdForHint() {
        return R.string.worldtime_search_location_hint;
    }

    @Override
    protected void performSearch(String searchString) {
        mWorldtimeController.loadSearchForWorldTime(searchString, mOnSearchLoadedCallback);
    }

    @Override
    protected AbstractSearchableListAdapter buildAdapterForSearchResults() {
        return new WorldtimeSearchListAdapter(this);
    }

}

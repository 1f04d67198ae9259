/*
 * Provides the sport team search screen by filling in the hooks of the searchable base activity:
 * the title and hint strings, the adapter for the results, and the search action. The base class
 * drives the screen and calls performSearch with the typed text. The results come back through its
 * mOnSearchLoadedCallback into the adapter built here.
 */
package com.meta.mm.ui;

import android.os.Bundle;

import com.meta.mm.R;
import com.meta.mm.controller.SportController;
import com.meta.mm.controller.impl.SportControllerImpl;
import com.meta.mm.ui.adapter.AbstractSearchableListAdapter;
import com.meta.mm.ui.adapter.SportTeamSearchListAdapter;
import com.meta.mm.utils.LogUtils;

/**
 * An {@link com.meta.mm.ui.AbstractSearchableSearchActivity} that shows the a list of choices
 * to select a sport team after doing a search for the sport team name
 */
public class SportTeamSearchActivity extends AbstractSearchableSearchActivity {

    private static final String TAG = LogUtils.makeLogTag(SportTeamSearchActivity.class);

    private SportController mSportController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // performSearch uses this controller, so it is set right after the base class is created.
        mSportController = SportControllerImpl.getInstance(getApplicationContext());
    }

    @Override
    protected int getStringResourceIdForActivityTitle() {
        return R.string.activity_label_sportsearch;
    }

    @Override
    protected int getStringResourceIdForHint() {
        return R.string.sport_search_location_hint;
    }

    @Override
    protected void performSearch(String searchText) {
        // The search text goes to the controller unchanged, and the teams arrive later through the
        // inherited callback rather than as a return value.
        mSportController.loadTeamsForSport(searchText, mOnSearchLoadedCallback);
    }

    @Override
    protected AbstractSearchableListAdapter buildAdapterForSearchResults() {
        return new SportTeamSearchListAdapter(this);
    }
}

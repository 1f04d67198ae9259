/*
 * Supplies the sport-team version of the generic searchable settings screen by filling in its
 * hooks. The saved teams are read through a loader from the sport controller singleton, and each
 * add, delete and reorder is sent to that same controller. The add button opens
 * SportTeamSearchActivity, and the cap on the number of teams also comes from the controller. No
 * extra header view is supplied.
 */
package com.meta.mm.ui;

import android.content.Loader;
import android.support.annotation.Nullable;
import android.view.View;

import com.meta.mm.R;
import com.meta.mm.controller.impl.SportControllerImpl;
import com.meta.mm.model.search.SearchableCollection;
import com.meta.mm.model.sport.SportTeam;
import com.meta.mm.ui.adapter.AbstractSearchableSettingsListAdapter;
import com.meta.mm.ui.adapter.SportTeamSettingsListAdapter;

import java.util.List;

/**
 * The overrides use raw types such as Class, the adapter base class and
 * Loader<SearchableCollection>, which is why unchecked warnings are silenced for the whole class.
 */
@SuppressWarnings("unchecked")
public class SportTeamSettingsActivity extends AbstractSearchableSettingsActivity<SportTeam> {

    @Override
    protected Class getActivityClassToLaunchOnButtonClick() {
        return SportTeamSearchActivity.class;
    }

    @Override
    protected int getStringResourceIdForAddNewButton() {
        return R.string.sport_settings_add_new_sport_button;
    }

    @Override
    protected AbstractSearchableSettingsListAdapter buildAdapterForSearchResults() {
        return new SportTeamSettingsListAdapter(this);
    }

    @Override
    protected int getMaximumAllowedItemsInList() {
        // The maximum is asked of the controller each time rather than fixed here, and the lookup
        // uses the application context, which outlives this activity.
        return SportControllerImpl.getInstance(getApplicationContext()).getMaxAmountOfSupportedSportTeams();
    }

    @Override
    protected int getStringResourceIdForMaximumAmountReachedText() {
        return R.string.sport_settings_maximum_explanation_text;
    }

    @Override
    protected int getStringResourceIdForHeaderText() {
        // Returns 0, which is not a valid resource id, so no header text resource is given.
        return 0;
    }

    @Override
    protected int getStringResourceIdForSearchableItemsExplanationText() {
        return 0;
    }

    @Override
    protected Loader<SearchableCollection> getSearchableCollectionLoader() {
        // The loader comes from the controller, so the list shows what the controller has saved,
        // not a copy held by this activity.
        return SportControllerImpl.getInstance(getApplicationContext()).getSavedSportTeamsLoader();
    }

    /**
     * There is nothing to refresh because getExtraHeaderView returns null.
     */
    @Override
    protected void refreshExtraHeaderView() {
        //do nothing
    }

    @Override
    protected int getStringResourceIdForActivityTitle() {
        return R.string.activity_label_sportsettings;
    }

    @Override
    protected void deleteSearchableFromController(SportTeam toBeDeletedSearchable) {
        SportControllerImpl.getInstance(getApplicationContext()).deleteSportTeam(toBeDeletedSearchable);
    }

    @Override
    protected void addSearchableToController(SportTeam toBeAddedSearchable) {
        SportControllerImpl.getInstance(getApplicationContext()).addNewSportTeam(toBeAddedSearchable);
    }

    @Override
    protected void saveNewSearchableOrderInController(List<SportTeam> newOrderedList) {
        // The whole reordered list is handed over in one call, not a single move.
        SportControllerImpl.getInstance(getApplicationContext()).overrideSportTeams(newOrderedList);
    }

    @Nullable
    @Override
    protected View getExtraHeaderView() {
        return null;
    }
}

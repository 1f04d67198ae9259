/*
 * Settings screen for the saved world-time list, built entirely on the shared searchable-settings
 * base class. It names the search screen to open, the strings and the item limit, supplies the
 * saved-items loader, and routes add, delete and reorder to the WorldtimeControllerImpl singleton.
 * Unlike the weather screen, it has no header and no selected-item state.
 */
package com.meta.mm.ui;

import android.content.Loader;
import android.support.annotation.Nullable;
import android.view.View;

import com.meta.mm.R;
import com.meta.mm.controller.impl.WorldtimeControllerImpl;
import com.meta.mm.model.search.SearchableCollection;
import com.meta.mm.model.worldtime.Worldtime;
import com.meta.mm.ui.adapter.AbstractSearchableSettingsListAdapter;
import com.meta.mm.ui.adapter.WorldtimeSettingsListAdapter;
import com.meta.mm.utils.LogUtils;

import java.util.List;

public class WorldtimeSettingsActivity extends AbstractSearchableSettingsActivity<Worldtime> {

    private static final String TAG = LogUtils.makeLogTag(WorldtimeSettingsActivity.class);

    @Override
    protected Class getActivityClassToLaunchOnButtonClick() {
        return WorldtimeSearchActivity.class;
    }

    @Override
    protected int getStringResourceIdForAddNewButton() {
        // The add button reuses the search hint string rather than a label of its own.
        return R.string.worldtime_search_location_hint;
    }

    @Override
    protected AbstractSearchableSettingsListAdapter buildAdapterForSearchResults() {
        // Returns a new adapter on each call, unlike the weather screen, which builds its adapter
        // once.
        return new WorldtimeSettingsListAdapter(this);
    }

    @Override
    protected int getMaximumAllowedItemsInList() {
        return WorldtimeControllerImpl.getInstance(getApplicationContext()).getMaxAmountOfSupportedWorldTimesItems();
    }

    @Override
    protected int getStringResourceIdForMaximumAmountReachedText() {
        return R.string.worldtime_settings_maximum_explanation_text;
    }

    @Override
    protected int getStringResourceIdForHeaderText() {
        // Returns 0 here and in the next method. 0 is never a valid resource id, so these texts
        // have no world-time version, whereas the weather screen returns real ids.
        return 0;
    }

    @Override
    protected int getStringResourceIdForSearchableItemsExplanationText() {
        return 0;
    }

    @Override
    protected Loader<SearchableCollection> getSearchableCollectionLoader() {
        return WorldtimeControllerImpl.getInstance(getApplicationContext()).getSavedWorldTimesLoader();
    }

    @Override
    protected int getStringResourceIdForActivityTitle() {
        return R.string.activity_label_worldtime_settings;
    }

    @Override
    protected void deleteSearchableFromController(Worldtime toBeDeletedSearchable) {
        WorldtimeControllerImpl.getInstance(getApplicationContext()).deleteWorldTime(toBeDeletedSearchable);
    }

    @Override
    protected void addSearchableToController(Worldtime toBeAddedSearchable) {
        WorldtimeControllerImpl.getInstance(getApplicationContext()).addNewWorldTime(toBeAddedSearchable);
    }

    @Override
    protected void saveNewSearchableOrderInController(List<Worldtime> newOrderedList) {
        // Saves the whole reordered list. There is no separate selected item to pass, as the
        // weather screen does.
        WorldtimeControllerImpl.getInstance(getApplicationContext()).overrideWorldTimeItems(newOrderedList);
    }

    @Nullable
    @Override
    protected View getExtraHeaderView() {
        // There is no extra header, so refreshExtraHeaderView below has nothing to update.
        return null;
    }

    @Override
    protected void refreshExtraHeaderView() {
        // no op
    }

}

/*
 * Supplies the stock version of the generic searchable settings screen by filling in its hooks.
 * Saved stocks are read through a loader from the stock controller singleton, and each add, delete
 * and reorder is sent to that same controller. The add button opens StockSymbolSearchActivity, and
 * the controller also sets the cap on how many stocks the list may hold. No extra header view or
 * header text is supplied.
 */
package com.meta.mm.ui;

import android.content.Loader;
import android.support.annotation.Nullable;
import android.view.View;

import com.meta.mm.R;
import com.meta.mm.controller.impl.StockControllerImpl;
import com.meta.mm.model.finance.Stock;
import com.meta.mm.model.search.SearchableCollection;
import com.meta.mm.ui.adapter.AbstractSearchableSettingsListAdapter;
import com.meta.mm.ui.adapter.StockSettingsListAdapter;
import com.meta.mm.utils.LogUtils;

import java.util.List;

/**
 * The overrides use raw types such as Class and Loader<SearchableCollection>, so unchecked
 * warnings are silenced for the class.
 */
@SuppressWarnings("unchecked")
public class StockSettingsActivity extends AbstractSearchableSettingsActivity<Stock> {
    private static final String TAG = LogUtils.makeLogTag(StockSettingsActivity.class);

    @Override
    protected Class getActivityClassToLaunchOnButtonClick() {
        return StockSymbolSearchActivity.class;
    }

    @Override
    protected int getStringResourceIdForAddNewButton() {
        return R.string.stock_settings_add_new_item_button;
    }

    @Override
    protected AbstractSearchableSettingsListAdapter buildAdapterForSearchResults() {
        return new StockSettingsListAdapter(this);
    }

    @Override
    protected int getMaximumAllowedItemsInList() {
        // The cap is read from the controller on every call, and the lookup uses the application
        // context so the singleton is not tied to this activity.
        return StockControllerImpl.getInstance(getApplicationContext()).getMaxAmountOfSupportedStockItems();
    }

    @Override
    protected int getStringResourceIdForMaximumAmountReachedText() {
        return R.string.stock_settings_maximum_explanation_text;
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
        // The list content is whatever the controller's saved-stocks loader delivers.
        return StockControllerImpl.getInstance(getApplicationContext()).getSavedStocksLoader();
    }

    /**
     * Left empty because getExtraHeaderView returns null, so there is no header to update.
     */
    @Override
    protected void refreshExtraHeaderView() {
        //Do nothing
    }

    @Override
    protected int getStringResourceIdForActivityTitle() {
        return R.string.activity_label_stocksettings;
    }

    @Override
    protected void deleteSearchableFromController(Stock toBeDeletedSearchable) {
        StockControllerImpl.getInstance(getApplicationContext()).deleteStock(toBeDeletedSearchable);
    }

    @Override
    protected void addSearchableToController(Stock toBeAddedSearchable) {
        StockControllerImpl.getInstance(getApplicationContext()).addNewStock(toBeAddedSearchable);
    }

    @Override
    protected void saveNewSearchableOrderInController(List<Stock> newOrderedList) {
        // The full list in its new order replaces the controller's stock list in one call.
        StockControllerImpl.getInstance(getApplicationContext()).overrideStockItems(newOrderedList);
    }

    @Nullable
    @Override
    protected View getExtraHeaderView() {
        return null;
    }
}

/*
 * Search screen for stock symbols. The base activity collects the search text and calls
 * performSearch, which hands the text to the stock controller together with the inherited
 * mOnSearchLoadedCallback. Results are shown through a StockSymbolSearchListAdapter.
 */
package com.meta.mm.ui;

import android.os.Bundle;

import com.meta.mm.R;
import com.meta.mm.controller.StockController;
import com.meta.mm.controller.impl.StockControllerImpl;
import com.meta.mm.ui.adapter.AbstractSearchableListAdapter;
import com.meta.mm.ui.adapter.StockSymbolSearchListAdapter;
import com.meta.mm.utils.LogUtils;

public class StockSymbolSearchActivity extends AbstractSearchableSearchActivity {
    private static final String TAG = LogUtils.makeLogTag(StockSymbolSearchActivity.class);
    /**
     * Set in onCreate and read by performSearch, so it must be assigned before any search runs.
     */
    private StockController mStockController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the application context so the controller singleton does not keep this activity.
        mStockController = StockControllerImpl.getInstance(getApplicationContext());
    }

    @Override
    protected int getStringResourceIdForActivityTitle() {
        return R.string.activity_label_stocksearch;
    }

    @Override
    protected int getStringResourceIdForHint() {
        return R.string.stock_search_location_hint;
    }

    @Override
    protected void performSearch(String currentSearchText) {
        // The controller loads the symbols and reports them through the callback supplied by the
        // base class.
        mStockController.loadSymbolsForStocks(currentSearchText, mOnSearchLoadedCallback);
    }

    @Override
    protected AbstractSearchableListAdapter buildAdapterForSearchResults() {
        return new StockSymbolSearchListAdapter(this);
    }
}

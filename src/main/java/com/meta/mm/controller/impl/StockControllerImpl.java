/*
 * Manages the user's saved stock symbols, which are stored through the MetaContract.StockSettings
 * content provider. Reads go through a cursor on the calling thread. Add, delete and replace each
 * run on a new thread and send a settings-changed broadcast with the stock category when they
 * change data. Symbol searches go to the stock REST API, and the response is handed to the
 * callback unchanged. One lazily created instance is shared by callers, the loader and reporting.
 */
package com.meta.mm.controller.impl;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.util.Pair;

import com.android.volley.VolleyError;
import com.meta.mm.MetaConstants;
import com.meta.mm.controller.BaseController;
import com.meta.mm.controller.StockController;
import com.meta.mm.core.FeatureRegistry;
import com.meta.mm.core.MetaContract;
import com.meta.mm.model.finance.Stock;
import com.meta.mm.model.finance.impl.CursorStock;
import com.meta.mm.model.finance.impl.StockCollectionBaseImpl;
import com.meta.mm.model.search.SearchableCollection;
import com.meta.mm.network.rest.StockRestApi;
import com.meta.mm.network.rest.request.JsonRequest;
import com.meta.mm.report.Reportable;
import com.meta.mm.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class StockControllerImpl extends BaseControllerImpl implements StockController, Reportable {

    /**
     * Enforced only by addNewStock; overrideStockItems stores whatever list it is given.
     */
    private final static int MAXIMUM_STOCK_NUM = 4;

    private static final String STOCKS_SETTINGS_PREFERENCE_KEY = "pref_stock_settings";

    private StockRestApi mStockRestApi = new StockRestApi(mContext);

    private static final String TAG = LogUtils.makeLogTag(StockControllerImpl.class);
    /**
     * Created on the first getInstance call and kept after that; later contexts are ignored.
     */
    private static StockControllerImpl sInstance;

    private StockControllerImpl(Context context) {
        super(context);
    }


    public static StockControllerImpl getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new StockControllerImpl(context);
        }
        return sInstance;
    }


    @Override
    public boolean isSupported() {
        // Supported unless FeatureRegistry.STOCK is listed in MetaConstants.unsupportedFeatures.
        return !MetaConstants.unsupportedFeatures.contains(FeatureRegistry.STOCK);
    }


    @Override
    public void addNewStock(final Stock symbolToAdd) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Locking the controller keeps concurrent adds from both passing the count and
                // duplicate checks; delete and override do not take this lock.
                synchronized (StockControllerImpl.this) {
                List<Stock> results = getSavedStocks();
                // Example: with four stocks already saved, the new symbol is dropped without any
                // feedback.
                if (getSavedStocks().size() < getMaxAmountOfSupportedStockItems()) {
                    boolean shouldSave = true;
                    for (Stock savedStock : results) {
                        // Duplicates are matched by string id without regard to case, so "aapl"
                        // matches "AAPL".
                        if (savedStock.getStringId().equalsIgnoreCase(symbolToAdd.getStringId())) {
                            shouldSave = false;
                            break;
                        }
                    }

                    if (shouldSave) {
                        // The broadcast that follows is sent only after a real insert.
                        MetaContract.StockSettings.insert(mContext.getContentResolver(), symbolToAdd);

                        sendStockChangedBroadcast();
                    }
                }
                }
            }
        }).start();
    }


    @Override
    public void deleteStock(final Stock symbolToDelete) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int deletedAmount = MetaContract.StockSettings.delete(
                        mContext.getContentResolver(), symbolToDelete);
                // No broadcast when nothing was deleted.
                if (deletedAmount > 0) {
                    sendStockChangedBroadcast();
                }
            }
        }).start();
    }


    @Override
    public List<Pair<String, ?>> getKeyValueForReporting() {
        List<Pair<String, ?>> toReportValues = new ArrayList<>();

        if (isSupported()) {
            // The value is the stock list read from the provider when reporting asks for it.
            toReportValues.add(new Pair<>(STOCKS_SETTINGS_PREFERENCE_KEY, getSavedStocks()));
        }

        return toReportValues;
    }


    @Override
    public int getMaxAmountOfSupportedStockItems() {
        return MAXIMUM_STOCK_NUM;
    }


    @Override
    public List<Stock> getSavedStocks() {
        List<Stock> result = new ArrayList<Stock>();
        Cursor stockCursor = MetaContract.StockSettings.query(mContext.getContentResolver());
        // A null cursor yields an empty list; the cursor is closed once every row has been read.
        while (stockCursor != null && stockCursor.moveToNext()) {
            Stock savedStock = new CursorStock(stockCursor);
            result.add(savedStock);
        }

        if (stockCursor != null) {
            stockCursor.close();
        }

        return result;
    }


    @Override
    public Loader<SearchableCollection> getSavedStocksLoader() {
        return new StockLoader(mContext);
    }


    @Override
    public void loadSymbolsForStocks(
            final String queryString, final BaseController.OnSearchLoadedCallback callback) {
        // The callback is a raw type, so the response collection reaches it without a type check.
        mStockRestApi.requestStockSymbols(queryString, new JsonRequest.RequestResponseListener<SearchableCollection>() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The error is logged here, but the callback gets only the query.
                LogUtils.LOGW(TAG, "loadSymbolsForStocks error " + volleyError);

                callback.onSearchFailed(queryString);
            }


            @Override
            public void onResponse(SearchableCollection response) {
                // Unlike the sport search, results are passed on unsorted.
                callback.onSearchLoaded(queryString, response);

            }
        });
    }


    @Override
    public void overrideStockItems(final List<Stock> newStockList) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Clearing and inserting are separate provider calls, so a reader running between
                // them can see no stocks.
                MetaContract.StockSettings.clear(mContext.getContentResolver(), false);
                MetaContract.StockSettings.bulkInsert(mContext.getContentResolver(), newStockList);

                // Sent even when the new list is empty, since clearing alone changes the settings.
                sendStockChangedBroadcast();
            }
        }).start();
    }


    /**
     * Receivers tell stock changes from sport-team changes by the category extra on the shared
     * action.
     */
    private void sendStockChangedBroadcast() {
        LogUtils.LOGD(TAG, "sendStockChangedBroadcast");
        Intent intent = new Intent("com.meta.mm.action.SETTINGS_CHANGED");
        intent.putExtra("com.meta.mm.extra.SETTINGS_CATEGORY", "com.meta.mm.extra.SETTINGS_STOCK");
        mContext.sendBroadcast(intent);
    }


    private static class StockLoader extends AsyncTaskLoader<SearchableCollection> {

        public StockLoader(Context context) {
            super(context);
        }


        @Override
        public void deliverResult(SearchableCollection data) {
            // Drops results that arrive after the loader was reset or stopped.
            if (isReset() || !isStarted()) {
                return;
            }
            super.deliverResult(data);
        }


        @Override
        protected void onStartLoading() {
            // The Loader starts in a stopped state for each new instance.
            // We need to call forceLoad() in order to get the initial load.
            forceLoad();
        }


        @Override
        public SearchableCollection loadInBackground() {
            // Goes through the singleton, creating it with the loader's context if no instance
            // exists yet.
            return new StockCollectionBaseImpl(
                    StockControllerImpl.getInstance(getContext()).getSavedStocks());
        }

    }
}

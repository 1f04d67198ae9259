/*
 * Mirrors the sport team contract for Stock items: a query string search with its result in a
 * callback, single add and delete, wholesale replacement by list, direct and Loader reads, and a
 * maximum count getter.
 */
package com.meta.mm.controller;

import android.content.Loader;

import com.meta.mm.model.finance.Stock;
import com.meta.mm.model.search.SearchableCollection;

import java.util.List;

/**
 * Search and saved list of the stocks shown on the watch.
 */
public interface StockController extends BaseController {

    void addNewStock(Stock symbolToAdd);

    void deleteStock(Stock symbolToDelete);

    int getMaxAmountOfSupportedStockItems();

    List<Stock> getSavedStocks();

    Loader<SearchableCollection> getSavedStocksLoader();

    void loadSymbolsForStocks(String queryString, OnSearchLoadedCallback<SearchableCollection> callback);

    void overrideStockItems(List<Stock> newStockList);
}

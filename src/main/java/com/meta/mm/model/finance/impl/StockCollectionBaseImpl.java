/*
 * Keeps the given stock list by reference and returns that same list both as stocks and as search
 * results. An edit made through one view therefore shows in the other.
 */
package com.meta.mm.model.finance.impl;

import com.meta.mm.model.finance.Stock;
import com.meta.mm.model.finance.StockCollection;
import com.meta.mm.model.search.Searchable;

import java.util.List;

/**
 * Stock collection implementation
 */
public class StockCollectionBaseImpl implements StockCollection {

    private List<Stock> mStockList;

    public StockCollectionBaseImpl(List<Stock> stockList) {
        mStockList = stockList;
    }

    @Override
    public List<Stock> getStocks() {
        return mStockList;
    }

    @Override
    public List<? extends Searchable> getSearchedItems() {
        return mStockList;
    }
}

/*
 * Unwraps a JSON response shaped ResultSet, then Result into symbol results. It keeps the
 * result-set wrapper and copies its list on each request.
 */
package com.meta.mm.model.finance.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.meta.mm.model.finance.Stock;
import com.meta.mm.model.finance.StockCollection;

import java.util.ArrayList;
import java.util.List;

/**
 * Yahoo stock symbol collection implementation that wraps the inner object
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class YahooStockSymbolCollection implements StockCollection {

    private YahooResultSetWrapper mResultSet;

    public YahooStockSymbolCollection(@JsonProperty("ResultSet") YahooResultSetWrapper resultSet) {
        mResultSet = resultSet;
    }

    @Override
    public List<? extends Stock> getStocks() {
        // Copies into a fresh list on each call, so callers can change the returned list without
        // touching the parsed results. The Result list must be present for addAll to succeed.
        List<YahooStockSymbol> listStock = new ArrayList<YahooStockSymbol>();
        listStock.addAll(mResultSet.symbols);
        return listStock;
    }

    @Override
    public List<? extends Stock> getSearchedItems() {
        // Search results are that same kind of fresh copy, so two calls give two separate lists.
        return getStocks();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    static class YahooResultSetWrapper {

        public List<YahooStockSymbol> symbols;

        /**
         * The list is kept exactly as parsed, with no copy and no null check.
         */
        public YahooResultSetWrapper(@JsonProperty("Result") List<YahooStockSymbol> resultSet) {
            symbols = resultSet;
        }
    }
}

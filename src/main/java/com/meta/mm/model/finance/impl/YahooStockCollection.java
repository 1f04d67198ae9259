/*
 * Unwraps a nested JSON response shaped query, then results, then quote into a list of quotes.
 * Jackson builds the inner wrappers bottom-up through their constructors. The query wrapper lifts
 * the quote list up, so getStocks and getSearchedItems return it directly. A response without
 * results yields an empty list.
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
 * Yahoo Stock collection implementation
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class YahooStockCollection implements StockCollection {

    /**
     * Holds only the lifted quote list; the results wrapper is dropped after construction.
     */
    private YahooQueryWrapper mQuery;

    @Override
    public List<? extends Stock> getSearchedItems() {
        return getStocks();
    }

    @Override
    public List<? extends Stock> getStocks() {
        // Returns the parsed list itself rather than a copy.
        return mQuery.mQuotes;
    }

    public YahooStockCollection(@JsonProperty("query") YahooQueryWrapper query) {
        mQuery = query;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    static class YahooQuotesWrapper {

        public List<YahooStock> mQuotes;

        public YahooQuotesWrapper(@JsonProperty("quote") List<YahooStock> quotes) {
            mQuotes = quotes;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    static class YahooQueryWrapper {

        public List<YahooStock> mQuotes;

        public YahooQueryWrapper(@JsonProperty("results") YahooQuotesWrapper quotes) {
            if (quotes == null) {
                // empty list if we do not have results
                mQuotes = new ArrayList<YahooStock>();
            } else {
                // Hands over the quote list itself, which stays null when the results object has
                // no quote entry.
                mQuotes = quotes.mQuotes;
            }
        }
    }

}

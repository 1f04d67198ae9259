/*
 * Maps one quote object from a JSON response onto the stock fields through Jackson's creator
 * constructor. Unknown properties are skipped, and null values are left out when serialising. The
 * exchange name and type fields are never set here.
 */
package com.meta.mm.model.finance.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * Yahoo Stock implementation
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class YahooStock extends AbstractStock {

    public YahooStock(@JsonProperty("Name") String name,
                      @JsonProperty("LastTradePriceOnly") String price,
                      @JsonProperty("Symbol") String symbol,
                      @JsonProperty("PercentChange") String percentageChange,
                      @JsonProperty("StockExchange") String stockExchange,
                      @JsonProperty("Change") String priceChange) {

        // The numeric id is the symbol's hash code, so the symbol must be present and equal
        // symbols give equal ids.
        mId = symbol.hashCode();
        mPrice = price;
        mSymbol = symbol;
        mName = name;
        mPercentageChange = percentageChange;
        mStockExchange = stockExchange;
        mPriceChange = priceChange;
    }
}

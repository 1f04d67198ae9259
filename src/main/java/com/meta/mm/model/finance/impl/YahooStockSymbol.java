/*
 * Maps one symbol lookup result from JSON onto the stock fields: the name, the symbol, the
 * exchange code and display name, and the type code and display name. The price and change fields
 * stay null.
 */
package com.meta.mm.model.finance.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Random;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class YahooStockSymbol extends AbstractStock {

    /**
     * The id adds the symbol's hash, the current time in milliseconds and a random long, so
     * repeated parses of one symbol almost always get different ids. Equality still follows the
     * symbol alone.
     */
    public YahooStockSymbol(@JsonProperty("name") String name,
                            @JsonProperty("symbol") String symbol,
                            @JsonProperty("exch") String exchange,
                            @JsonProperty("exchDisp") String exchangeName,
                            @JsonProperty("type") String type,
                            @JsonProperty("typeDisp") String typeName) {
        // unique number
        mId = symbol.hashCode()
                + System.currentTimeMillis()
                + new Random().nextLong();
        mSymbol = symbol;
        mName = name;
        mStockExchange = exchange;
        mStockExchangeName = exchangeName;
        mType = type;
        mTypeName = typeName;
    }




}

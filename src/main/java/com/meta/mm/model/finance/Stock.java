/*
 * Describes a searchable stock whose values, price and change included, are all strings, plus a
 * display name built from several of them.
 */
package com.meta.mm.model.finance;

import com.meta.mm.model.search.Searchable;

public interface Stock extends Searchable {

    public String getName();
    
    public String getPercentageChange();

    public String getSymbol();

    public String getStockExchange();

    public String getStockExchangeName();
    
    public String getPrice();
    
    public String getPriceChange();
    
    public String getType();

    public String getTypeName();
    
    public String getFormattedName();
}

/*
 * Describes a searchable result set that also exposes its items as stocks.
 */
package com.meta.mm.model.finance;

import com.meta.mm.model.search.SearchableCollection;

import java.util.List;

public interface StockCollection extends SearchableCollection {

    public List<? extends Stock> getStocks();
}

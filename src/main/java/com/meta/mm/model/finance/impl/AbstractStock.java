/*
 * Stores the fields and provides the getters for each stock variant; subclasses fill the protected
 * fields in their constructors. Identity for equals and hashCode comes from getStringId, which is
 * the symbol compared without regard to case. getFormattedName joins the symbol, exchange name and
 * name for display. Jackson skips the getters marked JsonIgnore, leaving name, symbol, exchange
 * name and the selectable flag.
 */
package com.meta.mm.model.finance.impl;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.meta.mm.model.finance.Stock;
import com.meta.mm.utils.TextUtils;

public class AbstractStock implements Stock {

    protected long mId;
    protected String mName;
    protected String mPercentageChange;
    protected String mSymbol;
    protected String mStockExchange;
    protected String mPrice;
    protected String mPriceChange;
    protected String mStockExchangeName;
    protected String mTypeName;
    protected String mType;

    @JsonIgnore
    @Override
    public long getId() {
        return mId;
    }

    /**
     * The symbol doubles as the string id, so two stocks with the same symbol count as equal
     * whatever their numeric ids are.
     */
    @JsonIgnore
    @Override
    public String getStringId() {
        return getSymbol();
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }


    @JsonIgnore
    @Override
    public String getPercentageChange() {
        return mPercentageChange;
    }

    @Override
    public String getSymbol() {
        return mSymbol;
    }

    @JsonIgnore
    @Override
    public String getStockExchange() {
        return mStockExchange;
    }

    @Override
    public String getStockExchangeName() {
        return mStockExchangeName;
    }

    @JsonIgnore
    @Override
    public String getPrice() {
        return mPrice;
    }

    @JsonIgnore
    @Override
    public String getPriceChange() {
        return mPriceChange;
    }

    @JsonIgnore
    @Override
    public String getType() {
        return mType;
    }

    @JsonIgnore
    @Override
    public String getTypeName() {
        return mTypeName;
    }

    @JsonIgnore
    @Override
    public String getFormattedName() {
        // Each non-empty part before the name is followed by ", ". For example, symbol "AB",
        // exchange "XY" and name "Foo" give "AB, XY, Foo". An empty name leaves a trailing ", ".
        StringBuilder result = new StringBuilder();

        if (!TextUtils.isEmpty(getSymbol())) {
            result.append(getSymbol());
            result.append(", ");
        }

        if (!TextUtils.isEmpty(getStockExchangeName())) {
            result.append(getStockExchangeName());
            result.append(", ");
        }

        if (!TextUtils.isEmpty(getName())) {
            result.append(getName());
        }

        return result.toString();
    }

    @Override
    public boolean equals(Object anotherStockObject) {

        if (anotherStockObject == null) {
            return false;
        }

        // The check is against the Stock interface, so a YahooStock and a CursorStock with the
        // same symbol compare equal.
        if (!(anotherStockObject instanceof Stock)) {
            return false;
        }

        if (this == anotherStockObject) {
            return true;
        }
        
        // Case is ignored, so "abc" matches "ABC".
        return ((Stock) anotherStockObject).getStringId().equalsIgnoreCase(getStringId());
    }

    @Override
    public int hashCode() {
        // Paired with the case-insensitive equals above; the two must change together so equal
        // stocks hash alike.
        return TextUtils.hashCodeIgnoreCase(getStringId());
    }
}

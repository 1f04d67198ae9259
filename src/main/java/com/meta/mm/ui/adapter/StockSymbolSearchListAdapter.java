/*
 * Shows stock search results as read-only rows of symbol, company name and market, reusing
 * recycled row views through a holder stored in the tag. Unlike the settings lists, it has no
 * delete button and no row animation.
 */
package com.meta.mm.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meta.mm.R;
import com.meta.mm.model.finance.Stock;

/**
 * Stock symbol search results showing symbol, company name and market.
 */
public class StockSymbolSearchListAdapter extends AbstractSearchableListAdapter<Stock> {

    private LayoutInflater mInflater;

    public StockSymbolSearchListAdapter(Activity context) {
        super(context);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StockSearchViewHolder viewHolder;
        // A new row is inflated and its three text views looked up once; a recycled row only has
        // its holder read back from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listitem_searchstocksymbol, null);
            viewHolder = new StockSearchViewHolder();
            viewHolder.symbol = (TextView) convertView.findViewById(R.id.listitem_searchstocksymbol_name);
            viewHolder.companyFullName = (TextView) convertView.findViewById(R.id.listitem_searchstocksymbol_companyfullname);
            viewHolder.marketName = (TextView) convertView.findViewById(R.id.listitem_searchstocksymbol_marketname);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (StockSearchViewHolder) convertView.getTag();
        }

        // Every bind sets all three texts, so nothing from the row's previous stock is left.
        Stock stock = getItem(position);
        viewHolder.symbol.setText(stock.getSymbol());
        viewHolder.companyFullName.setText(stock.getName());
        viewHolder.marketName.setText(stock.getStockExchangeName());
        return convertView;
    }

    private class StockSearchViewHolder {
        TextView symbol;
        TextView companyFullName;
        TextView marketName;
    }
}

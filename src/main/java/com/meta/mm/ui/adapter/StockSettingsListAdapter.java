/*
 * Binds stocks to settings rows the same way as the sport team list: a view holder in the row tag,
 * with views looked up once per inflated row. The delete listener is set anew on each bind, so it
 * animates the removal of the stock now in that row. The symbol goes into the view whose id ends
 * in _name.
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
 * List adapter for stock settings rows: symbol, company name, market and a delete button that
 * starts the removal animation for that stock.
 */
public class StockSettingsListAdapter extends AbstractSearchableSettingsListAdapter<Stock> {

    private class StockViewHolder {
        TextView symbol;
        TextView companyFullName;
        TextView marketName;
        View deleteButton;
    }

    private LayoutInflater mInflater;

    public StockSettingsListAdapter(Activity context) {
        super(context);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StockViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listitem_stocksettings, null);
            viewHolder = new StockViewHolder();
            viewHolder.symbol = (TextView) convertView.findViewById(R.id.listitem_stocksettings_name);
            viewHolder.companyFullName = (TextView) convertView.findViewById(R.id.listitem_stocksettings_companyfullname);
            viewHolder.marketName = (TextView) convertView.findViewById(R.id.listitem_stocksettings_marketname);
            viewHolder.deleteButton = convertView.findViewById(R.id.listitem_stocksettings_deletebutton);
            convertView.setTag(viewHolder);
            // Only freshly inflated rows get the initializing animation; rebound rows skip it.
            animateInitializingView(convertView, position);
        } else {
            viewHolder = (StockViewHolder) convertView.getTag();
        }

        final Stock stock = getItem(position);
        viewHolder.symbol.setText(stock.getSymbol());
        viewHolder.companyFullName.setText(stock.getName());
        viewHolder.marketName.setText(stock.getStockExchangeName());

        // A final copy is needed because convertView is reassigned, and the anonymous listener
        // can't capture it otherwise.
        final View finalConvertView = convertView;
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                animateRemovingView(finalConvertView, stock);
            }
        });
        // Called for new and recycled rows alike, once the row shows its stock.
        initRemovedView(convertView);
        return convertView;
    }
}

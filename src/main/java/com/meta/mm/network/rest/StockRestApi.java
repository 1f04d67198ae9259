/*
 * Makes two finance calls. The symbol search is queued and answers on the main thread. The quote
 * call blocks the caller for up to 30 seconds and returns null on any failure. Both pass their
 * text through Uri.encode, so spaces and commas survive in the query string.
 */
package com.meta.mm.network.rest;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.meta.mm.model.finance.StockCollection;
import com.meta.mm.model.finance.impl.YahooStockCollection;
import com.meta.mm.model.finance.impl.YahooStockSymbolCollection;
import com.meta.mm.model.search.SearchableCollection;
import com.meta.mm.network.rest.request.JsonRequest;
import com.meta.mm.network.rest.util.URLBuilderHelper;
import com.meta.mm.utils.LogUtils;

import java.util.List;

/**
 * Finance service: stock symbol search and quotes of symbols.
 */
public class StockRestApi {

    private static final String TAG = LogUtils.makeLogTag(StockRestApi.class);

    private final Context mContext;

    public StockRestApi(Context context) {
        mContext = context;
    }

    /** Looks up stock symbols and names matching query; answers on the main thread. */
    public void requestStockSymbols(String query, JsonRequest.RequestResponseListener<SearchableCollection> listener) {
        // The query is percent-encoded, e.g. "bank of" becomes "bank%20of".
        String url = URLBuilderHelper.getUrl(mContext, "stocks/symbols") + "?query=" + Uri.encode(query);
        JsonRequest.send(new JsonRequest<SearchableCollection>(Request.Method.GET, url, null,
                YahooStockSymbolCollection.class, listener));
    }

    /** Quotes of the given symbols, waiting for the answer; null on failure. */
    public StockCollection getStockData(List<String> symbols) {
        // Symbols are joined with commas before encoding, e.g. [AAPL, MSFT] becomes "AAPL%2CMSFT";
        // an empty list sends an empty symbols value.
        String url = URLBuilderHelper.getUrl(mContext, "stocks/quotes") + "?symbols="
                + Uri.encode(TextUtils.join(",", symbols));
        try {
            return JsonRequest.execute(Request.Method.GET, url, null, YahooStockCollection.class);
        } catch (VolleyError e) {
            LogUtils.LOGW(TAG, "getStockData failed: " + e);
            return null;
        }
    }
}

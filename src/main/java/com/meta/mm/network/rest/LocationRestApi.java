package com.meta.mm.network.rest;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.meta.mm.model.location.impl.YahooLocationCollection;
import com.meta.mm.model.search.SearchableCollection;
import com.meta.mm.network.rest.request.JsonRequest;
import com.meta.mm.network.rest.util.URLBuilderHelper;

/**
 * Place search: places whose name matches a text, with their WOEID, region and country.
 */
public class LocationRestApi {

    private final Context mContext;

    public LocationRestApi(Context context) {
        mContext = context;
    }

    /** Looks up places matching query, from result number start on; answers on the main thread. */
    public void loadLocations(String query, int start,
                              JsonRequest.RequestResponseListener<SearchableCollection> listener) {
        String url = URLBuilderHelper.getUrl(mContext, "places/search") + "?query=" + Uri.encode(query)
                + "&start=" + start;
        JsonRequest.send(new JsonRequest<SearchableCollection>(Request.Method.GET, url, null,
                YahooLocationCollection.class, listener));
    }
}

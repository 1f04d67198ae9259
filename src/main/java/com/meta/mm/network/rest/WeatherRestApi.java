package com.meta.mm.network.rest;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.meta.mm.model.weather.WeatherInfoCollection;
import com.meta.mm.model.weather.WoeidInfo;
import com.meta.mm.model.weather.impl.WeatherInfoCollectionImpl;
import com.meta.mm.model.weather.impl.WoeidInfoImpl;
import com.meta.mm.network.rest.request.JsonRequest;
import com.meta.mm.network.rest.util.URLBuilderHelper;
import com.meta.mm.utils.LogUtils;

import java.util.List;

/**
 * Weather service: the WOEID of a position, and the conditions and forecast of WOEIDs. Both calls wait
 * for the answer and return null on failure.
 */
public class WeatherRestApi {

    private static final String TAG = LogUtils.makeLogTag(WeatherRestApi.class);

    private final Context mContext;

    public WeatherRestApi(Context context) {
        mContext = context;
    }

    public WoeidInfo getWoeidInfo(LatLng position) {
        String url = URLBuilderHelper.getUrl(mContext, "places/woeid") + "?lat=" + position.latitude
                + "&lng=" + position.longitude;
        try {
            return JsonRequest.execute(Request.Method.GET, url, null, WoeidInfoImpl.class);
        } catch (VolleyError e) {
            LogUtils.LOGW(TAG, "getWoeidInfo failed: " + e);
            return null;
        }
    }

    /** One weather entry per WOEID, in the same order; an unknown or null WOEID gets an empty entry. */
    public WeatherInfoCollection getWeatherInfoData(List<String> woeids) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < woeids.size(); i++) {
            ids.append(i > 0 ? "," : "").append(woeids.get(i) == null ? "" : woeids.get(i));
        }
        String url = URLBuilderHelper.getUrl(mContext, "weather") + "?woeids=" + Uri.encode(ids.toString());
        try {
            return JsonRequest.execute(Request.Method.GET, url, null, WeatherInfoCollectionImpl.class);
        } catch (VolleyError e) {
            LogUtils.LOGW(TAG, "getWeatherInfoData failed: " + e);
            return null;
        }
    }
}

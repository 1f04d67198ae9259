package com.meta.mm.network.rest.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.meta.mm.utils.LogUtils;

/**
 * Builds the URLs of the web services. The base URL is the production or the development one, as last
 * chosen and kept in preferences; the system property {@link #BASE_URL_PROPERTY}, or the preference
 * {@link #PREF_BASE_URL}, points every call at another server instead (for instance one on this machine).
 */
public class URLBuilderHelper {

    public static final String BASE_URL_PROPERTY = "com.meta.mm.baseUrl";
    public static final String PREF_BASE_URL = "base_url";
    public static final String PRODUCTION_URL = "https://cloud.invalid/v1/";
    public static final String DEVELOPMENT_URL = "https://cloud-dev.invalid/v1/";

    private static final String TAG = LogUtils.makeLogTag(URLBuilderHelper.class);

    public static void changeToDevelopmentUrl(Context context) {
        LogUtils.LOGI(TAG, "Switching to the development services");
        getPreferences(context).edit().putString(PREF_BASE_URL, DEVELOPMENT_URL).commit();
    }

    public static void changeToProductionURL(Context context) {
        LogUtils.LOGI(TAG, "Switching to the production services");
        getPreferences(context).edit().putString(PREF_BASE_URL, PRODUCTION_URL).commit();
    }

    public static String getBaseUrl(Context context) {
        String url = System.getProperty(BASE_URL_PROPERTY);
        if (url == null || url.isEmpty()) {
            url = getPreferences(context).getString(PREF_BASE_URL, PRODUCTION_URL);
        }
        return url.endsWith("/") ? url : url + "/";
    }

    /** The URL of a service path (no leading slash) under the current base URL. */
    public static String getUrl(Context context, String path) {
        return getBaseUrl(context) + path;
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }
}

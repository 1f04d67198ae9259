/*
 * Holds the process-wide list of datasources, created once on first request, and finds a
 * datasource by its id with a linear scan.
 */
package com.meta.mm.datasources;

import android.content.Context;

import com.meta.mm.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public final class DatasourcesRegistry {

    private static final String TAG = LogUtils.makeLogTag(DatasourcesRegistry.class);

    public static final int ID_SPORTS = 1;

    public static final int ID_GEO = 2;

    public static final int ID_WEATHER = 3;

    public static final int ID_STOCK = 4;

    // The list of supported datasources.
    private final List<AbstractDatasource> mDatasourcesRegistry;

    private static DatasourcesRegistry sInstance;

    private Context mContext;

    /**
     * Only the sports datasource is registered, so looking up ID_GEO, ID_WEATHER or ID_STOCK
     * returns null.
     */
    private DatasourcesRegistry(Context context) {
        mDatasourcesRegistry = new ArrayList<AbstractDatasource>();
        mContext = context;
        mDatasourcesRegistry.add(SportsDatasource.getInstance(mContext));
    }

    /**
     * The context passed on the first call is the one kept; later calls return the same instance
     * and ignore their context.
     */
    public static DatasourcesRegistry getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DatasourcesRegistry(context);
        }

        return sInstance;
    }

    public List<AbstractDatasource> getDatasources() {
        // Returns the live internal list, not a copy, so changes made by callers affect the
        // registry.
        return mDatasourcesRegistry;
    }

    public AbstractDatasource getDatasourceById(long id) {
        for (AbstractDatasource datasource : mDatasourcesRegistry) {
            if (datasource.getId() == id) {
                return datasource;
            }
        }
        return null;
    }
}

/*
 * Builds one fixed list of the manager singletons and finds a manager by its numeric ID. The IDs
 * are constants here, and each manager sets its own ID from them, as LocationManager does with
 * ID_LOCATION. The list order does not follow ID order: network state (10) comes before stock (7).
 * Lookup is a linear scan over the list.
 */
package com.meta.mm.managers;

import android.content.Context;

import com.google.common.collect.ImmutableList;
import com.meta.mm.utils.LogUtils;

import java.util.List;

/**
 * A registry for all the managers we care about. Provides helper function to
 * retrieve the managers per ID.
 *
 */
public final class ManagersRegistry {
    private static final String TAG = LogUtils.makeLogTag(ManagersRegistry.class);

    /**
     * These values are compared with each manager's getId(), so they must stay distinct: a lookup
     * returns the first match.
     */
    public static final int ID_CALENDAR = 1;

    public static final int ID_WEATHER = 2;

    public static final int ID_LOCATION = 3;

    public static final int ID_MEDIA_CONTROL = 4;

    public static final int ID_WATCHFACE_LAYOUT = 5;

    public static final int ID_PHONE_BATTERY = 6;

    public static final int ID_STOCK = 7;

    public static final int ID_META_CLOUD = 8;

    public static final int ID_WORLD_TIME = 9;

    public static final int ID_NETWORK_STATE = 10;

    /**
     * Built once in the constructor. getManagers returns it directly, and being immutable it
     * cannot be changed by callers.
     */
    private ImmutableList<BaseManager> mManagersRegistry;

    private static ManagersRegistry sInstance;

    private Context mContext;

    /**
     * Calls each manager's getInstance, so every manager is built here with this context unless it
     * already exists.
     */
    private ManagersRegistry(Context applicationContext) {
        mContext = applicationContext;
        mManagersRegistry = ImmutableList.of(CalendarManager
                        .getInstance(mContext),
                WeatherManager.getInstance(mContext), LocationManager
                        .getInstance(mContext), MediaControlManager
                        .getInstance(mContext), WatchFaceLayoutManager
                        .getInstance(mContext), PhoneBatteryManager
                        .getInstance(mContext), NetworkStateManager
                        .getInstance(mContext), StockManager
                        .getInstance(mContext), MetaCloudManager
                        .getInstance(mContext), WorldTimeManager
                        .getInstance(mContext)
        );
    }

    /**
     * Created lazily, and the context from the first call is the one the managers receive.
     */
    public static ManagersRegistry getInstance(Context applicationContext) {
        if (sInstance == null) {
            sInstance = new ManagersRegistry(applicationContext);
        }
        return sInstance;
    }

    public List<BaseManager> getManagers() {
        return mManagersRegistry;
    }

    /**
     * Returns null when no manager has the ID. The comparison unboxes getId(), so a manager
     * returning a null ID throws.
     */
    public BaseManager getManagerById(long id) {
        BaseManager foundManager = null;
        for (BaseManager manager : mManagersRegistry) {
            if (manager.getId() == id) {
                foundManager = manager;
                break;
            }
        }
        return foundManager;
    }
}

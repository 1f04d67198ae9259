/*
 * Stores the watch face layout and its pages through MetaContract, seeds defaults on first read
 * and keeps the saved faces in line with the faces that MetaConstants.unsupportedFeatures still
 * allows. getWatchFaces is the central read path: it reads faces and pages from two cursors,
 * attaches pages by face id, inserts missing supported faces or deletes unsupported ones, then
 * calls itself again until a pass finds nothing to change. Writes (saving a layout, enabling or
 * disabling a face, renumbering pages) run off the calling thread and go back through the same
 * contract. A separate AndroidPersistentHashTable keeps an int flag per face name for the "new"
 * marker. One shared instance serves callers, including the nested loader.
 */
package com.meta.mm.controller.impl;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Pair;
import android.util.SparseArray;

import com.meta.mm.MetaConstants;
import com.meta.mm.R;
import com.meta.mm.controller.WatchFaceController;
import com.meta.mm.core.FeatureRegistry;
import com.meta.mm.core.MetaContract;
import com.meta.mm.model.watchface.WatchFace;
import com.meta.mm.model.watchface.WatchFaceList;
import com.meta.mm.model.watchface.WatchFacePage;
import com.meta.mm.model.watchface.impl.WatchFaceBaseImpl;
import com.meta.mm.model.watchface.impl.WatchFaceListBaseImpl;
import com.meta.mm.model.watchface.impl.WatchFacePageBaseImpl;
import com.meta.mm.report.Reportable;
import com.meta.mm.utils.AndroidPersistentHashTable;
import com.meta.mm.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class WatchFaceControllerImpl extends BaseControllerImpl
        implements WatchFaceController, Reportable {

    /**
     * Also names the persistent hash table built in the constructor, so the "new" flags are stored
     * under this class's log tag.
     */
    private static String TAG = LogUtils.makeLogTag(WatchFaceControllerImpl.class);

    /**
     * Maps a face name to 1 when it is marked new and 0 once seen; names never written read back
     * as 0.
     */
    private AndroidPersistentHashTable mStoragePersistentHashTable;
    private static WatchFaceControllerImpl sInstance;

    private static final String WATCHFACES_SETTINGS_PREFERENCE_KEY = "pref_watchface_layout_settings";


    /**
     * Synchronized so concurrent first calls create a single instance; only the context from the
     * first call is kept and later contexts are ignored.
     */
    public static synchronized WatchFaceControllerImpl getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WatchFaceControllerImpl(context);
        }

        return sInstance;
    }

    protected WatchFaceControllerImpl(Context context) {
        super(context);

        this.mStoragePersistentHashTable = new AndroidPersistentHashTable(mContext, TAG);
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    /**
     * Defines the full set of supported faces, which getWatchFaces also treats as the reference
     * for adding and deleting saved faces. Positions come from resultList.size() at each add, so
     * they stay contiguous when gated faces are skipped: with CALENDAR unsupported, weather keeps
     * id 2 but gets position 1.
     */
    private WatchFaceList createInitialWatchFaces() {
        WatchFaceList resultList = new WatchFaceListBaseImpl();

        // The clock is the only face built with the clock flag and as the selected one, and it is
        // added whatever features are unsupported.
        resultList.addWatchFace(new WatchFaceBaseImpl(mContext.getString(R.string.watchface_clock_name), 0, mContext.getString(R.string.watchface_clock_name), true, true, resultList.size(), true, true, null));

        if (!MetaConstants.unsupportedFeatures.contains(FeatureRegistry.CALENDAR)) {
            resultList.addWatchFace(
                    new WatchFaceBaseImpl(mContext.getString(R.string.watchface_calendar_name),
                            1, mContext.getString(R.string.watchface_calendar_name),
                            false, false, resultList.size(), false, true, null));
        }

        if (!MetaConstants.unsupportedFeatures.contains(FeatureRegistry.WEATHER)) {
            resultList.addWatchFace(
                    new WatchFaceBaseImpl(mContext.getString(R.string.watchface_weather_name),
                            2, mContext.getString(R.string.watchface_weather_name), true,
                            false, resultList.size(), false, true, null));
        }
        // Music, notifications and timer have no feature gate and are always part of the supported
        // set.
        resultList.addWatchFace(new WatchFaceBaseImpl(mContext.getString(R.string.watchface_music_name), 3, mContext.getString(R.string.watchface_music_name), false, false, resultList.size(), false, true, null));
        resultList.addWatchFace(new WatchFaceBaseImpl(mContext.getString(R.string.watchface_notifications_name), 4, mContext.getString(R.string.watchface_notifications_name), false, false, resultList.size(), false, true, null));
        resultList.addWatchFace(new WatchFaceBaseImpl(mContext.getString(R.string.watchface_timer_name), 5, mContext.getString(R.string.watchface_timer_name), false, false, resultList.size(), false, true, null));

        if (!MetaConstants.unsupportedFeatures.contains(FeatureRegistry.STOCK)) {
            // Stock, sport and world time are created with the enabled argument false, so they
            // start hidden from the enabled-only list.
            resultList.addWatchFace(new WatchFaceBaseImpl(mContext.getString(R.string.watchface_stock_name), 6, mContext.getString(R.string.watchface_stock_name), false, false, resultList.size(), false, false, null));
        }

        if (!MetaConstants.unsupportedFeatures.contains(FeatureRegistry.SPORT)) {
            resultList.addWatchFace(new WatchFaceBaseImpl(mContext.getString(R.string.watchface_sport_name), 7, mContext.getString(R.string.watchface_sport_name), false, false, resultList.size(), false, false, null));
        }

        if (!MetaConstants.unsupportedFeatures.contains(FeatureRegistry.WORLDTIME)) {
            resultList.addWatchFace(new WatchFaceBaseImpl(mContext.getString(R.string.watchface_worldtime_name), 8, mContext.getString(R.string.watchface_worldtime_name), false, false, resultList.size(), false, false, null));
        }

        if (!MetaConstants.unsupportedFeatures.contains(FeatureRegistry.EMAIL)) {
            // Email is gated by feature FeatureRegistry.EMAIL but stored with id -1.
            resultList.addWatchFace(new WatchFaceBaseImpl(mContext.getString(R.string.watchface_email_name), -1, mContext.getString(R.string.watchface_email_name), false, false, resultList.size(), false, true, null));
        }

        return resultList;
    }

    /**
     * Twelve default page rows, written in bulk only when the pages table is empty; getWatchFaces
     * groups rows by getWatchFaceId, so a row is attached only if that id matches a saved face.
     */
    private List<WatchFacePage> createInitialWatchFacePages() {
        List<WatchFacePage> watchFacePageList = new ArrayList<>();
        watchFacePageList.add(new WatchFacePageBaseImpl(0, 0, 0, true));
        watchFacePageList.add(new WatchFacePageBaseImpl(1, 0, 1, true));
        watchFacePageList.add(new WatchFacePageBaseImpl(2, 0, 2, true));
        watchFacePageList.add(new WatchFacePageBaseImpl(3, 0, 3, true));
        watchFacePageList.add(new WatchFacePageBaseImpl(4, 0, 4, true));
        watchFacePageList.add(new WatchFacePageBaseImpl(5, 0, 5, true));
        watchFacePageList.add(new WatchFacePageBaseImpl(6, 0, 6, true));
        watchFacePageList.add(new WatchFacePageBaseImpl(7, 0, 7, true));
        watchFacePageList.add(new WatchFacePageBaseImpl(0, 2, 0, true));
        watchFacePageList.add(new WatchFacePageBaseImpl(1, 2, 1, true));
        watchFacePageList.add(new WatchFacePageBaseImpl(2, 2, 2, true));
        watchFacePageList.add(new WatchFacePageBaseImpl(3, 2, 3, true));
        return watchFacePageList;
    }

    /**
     * isSupported always returns true, so the result always holds one pair: the preference key and
     * every saved face, disabled ones included. Reading through getWatchFaces can write defaults
     * to storage as a side effect.
     */
    @Override
    public List<Pair<String, ?>> getKeyValueForReporting() {
        List<Pair<String, ?>> toReportValues = new ArrayList<>();
        if (isSupported()) {
            toReportValues.add(new Pair<>(WATCHFACES_SETTINGS_PREFERENCE_KEY, getWatchFaces(false).getWatchfaces()));
        }
        return toReportValues;
    }

    /**
     * The lock is held across the recursive calls, which is allowed because Java monitors are
     * reentrant. Each level keeps its two cursors open until the nested call returns and its own
     * finally block runs.
     */
    @Override
    public synchronized WatchFaceList getWatchFaces(boolean onlyEnabled) {
        WatchFaceList resultList;
        Cursor watchFacePageCursor = MetaContract.WatchFacePages.query(mContext.getContentResolver());
        // Disabled faces are removed below with removeDisabled, after reconciliation, so that
        // filtering does not make enabled-only reads treat disabled faces as missing.
        Cursor watchFaceCursor = MetaContract.WatchFaces.query(mContext.getContentResolver(), !onlyEnabled);
        try {
            if (watchFaceCursor.moveToFirst()) {
                //If moved to a first element it means that we have local configuration saved
                resultList = new WatchFaceListBaseImpl();
                do {
                    WatchFace watchFace = new WatchFaceBaseImpl(watchFaceCursor);
                    resultList.addWatchFace(watchFace);
                } while (watchFaceCursor.moveToNext());

                SparseArray<List<WatchFacePage>> watchFacePageSparseArray = new SparseArray<>();
                if (watchFacePageCursor.moveToFirst()) {
                    do {
                        WatchFacePage watchFacePage = new WatchFacePageBaseImpl(watchFacePageCursor);
                        // The default list is used only for the first page of each face id and is
                        // then stored by put; for example two rows with face id 3 end up in one
                        // list under key 3.
                        List<WatchFacePage> watchFacePages = watchFacePageSparseArray.get(watchFacePage.getWatchFaceId(), new ArrayList<WatchFacePage>());
                        watchFacePages.add(watchFacePage);
                        watchFacePageSparseArray.put(watchFacePage.getWatchFaceId(), watchFacePages);
                    } while (watchFacePageCursor.moveToNext());

                    for (WatchFace watchFace : resultList.getWatchfaces()) {
                        // SparseArray.get returns null for an id with no page rows, so such a face
                        // gets null pages.
                        watchFace.setPages(watchFacePageSparseArray.get(watchFace.getId()));
                    }
                } else {
                    // With no page rows at all, the defaults are inserted and the whole read
                    // restarts; the faces loaded on this pass are discarded.
                    MetaContract.WatchFacePages.bulkInsert(mContext.getContentResolver(), createInitialWatchFacePages());
                    return getWatchFaces(onlyEnabled);

                }

                // Collects supported faces that the saved set lacks; matching relies on WatchFace
                // equality through contains.
                WatchFaceList toAddAgainWatchFacesList = new WatchFaceListBaseImpl();
                WatchFaceList supportedWatchfaces = createInitialWatchFaces();
                for (WatchFace supportedWatchface: supportedWatchfaces.getWatchfaces()) {
                    if (!resultList.contains(supportedWatchface)) {
                        toAddAgainWatchFacesList.addWatchFace(supportedWatchface);
                    }
                }
                boolean recursiveCallIsNeeded = false;
                // Deletes saved faces that are no longer supported; for example, if WEATHER
                // becomes unsupported, its saved row is removed here and the read is repeated.
                for (WatchFace previouslySavedWatchface: resultList.getWatchfaces()) {
                    if (!supportedWatchfaces.contains(previouslySavedWatchface)) {
                        MetaContract.WatchFaces.delete(mContext.getContentResolver(),
                                previouslySavedWatchface);
                        recursiveCallIsNeeded = true;
                    }
                }

                if (toAddAgainWatchFacesList.size() > 0) {
                    //Store again the supported watch faces missing from the saved configuration
                    MetaContract.WatchFaces.bulkInsert(mContext.getContentResolver(),
                            toAddAgainWatchFacesList);
                    recursiveCallIsNeeded = true;
                }

                // Re-reading after any insert or delete makes the returned list come from stored
                // rows, with their pages attached, rather than from the in-memory defaults.
                if (recursiveCallIsNeeded) {
                    return getWatchFaces(onlyEnabled);
                }

                if (onlyEnabled) {
                    resultList.removeDisabled();
                }


            } else {

                // No local configuration saved yet: store the default watch faces and load them again.
                resultList = createInitialWatchFaces();
                // First run: the defaults go into storage and the recursive read then loads them
                // together with pages, seeding pages too if needed.
                MetaContract.WatchFaces.bulkInsert(mContext.getContentResolver(), resultList);
                return getWatchFaces(onlyEnabled);
            }

            return resultList;
        } finally {
            // Runs on every return path, including after recursive calls, so each level closes the
            // cursors it opened.
            watchFacePageCursor.close();
            watchFaceCursor.close();
        }
    }

    @Override
    public void overrideWatchFacePageSettings(final WatchFace watchFace) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < watchFace.getPages().size(); i++) {
                    WatchFacePage watchFacePage = watchFace.getPages().get(i);
                    watchFacePage.setPosition(i);
                    MetaContract.WatchFacePages.update(mContext.getContentResolver(),
                            watchFacePage, i == (watchFace.getPages().size() - 1));
                }
            }
        }).start();

    }

    @Override
    public boolean isNewWatchFace(WatchFace watchFace) {
        // A stored value above 0 means new; absent names read as 0, so faces never marked are not
        // new. Keys are display names, so faces sharing a name share a flag.
        int newStatus = mStoragePersistentHashTable.get(watchFace.getName(), 0);
        if (newStatus > 0) {
            return true;
        }

        return false;
    }

    @Override
    public void setNewWatchFaceAsSeen(WatchFace watchFace) {
        // Writes 0 rather than removing the entry, which isNewWatchFace reads the same as absent.
        mStoragePersistentHashTable.put(watchFace.getName(), 0);
    }

    private void setNewWatchFaceAsNew(WatchFace watchFace) {
        mStoragePersistentHashTable.put(watchFace.getName(), 1);
    }

    @Override
    public void disableWatchFace(final WatchFace watchFace, final OnEnableDisableOperationCompletedListener callback) {
        AsyncTask<Void, Void, Void> disableWatchFaceTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                watchFace.setEnabled(false);
                MetaContract.WatchFaces.update(mContext.getContentResolver(),
                        watchFace, true);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (callback != null) {
                    callback.onOperationCompleted();
                }
            }
        };
        // The thread pool executor lets this task run in parallel with other AsyncTasks instead of
        // queuing behind them.
        disableWatchFaceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void enableWatchface(final WatchFace watchFace, final OnEnableDisableOperationCompletedListener callback) {
        AsyncTask<Void, Void, Void> enableWatchFaceTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                watchFace.setEnabled(true);
                MetaContract.WatchFaces.update(mContext.getContentResolver(),
                        watchFace, true);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (callback != null) {
                    callback.onOperationCompleted();
                }
            }
        };
        enableWatchFaceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loader for faces filtered to enabled ones.
     */
    @Override
    public Loader<WatchFaceList> getEnabledWatchFacesLoader() {
        return new WatchFacesLoader(mContext, true);
    }

    @Override
    public Loader<WatchFaceList> getSupportedWatchFacesLoader() {
        return new WatchFacesLoader(mContext, false);
    }

    @Override
    public void markWatchFacesAsSeen(List<WatchFace> watchFacesToMarkAsSeen) {
        for (WatchFace watchFaceToMarkAsSeen: watchFacesToMarkAsSeen) {
            setNewWatchFaceAsSeen(watchFaceToMarkAsSeen);
        }
    }

    @Override
    public void markNewWatchFacesAsNew() {
        setNewWatchFaceAsNew(new WatchFaceBaseImpl(mContext.getString(R.string.watchface_stock_name), 6, mContext.getString(R.string.watchface_stock_name), false, false, 0, false, false, null));
        setNewWatchFaceAsNew(new WatchFaceBaseImpl(mContext.getString(R.string.watchface_sport_name), 7, mContext.getString(R.string.watchface_sport_name), false, false, 0, false, false, null));
        setNewWatchFaceAsNew(new WatchFaceBaseImpl(mContext.getString(R.string.watchface_worldtime_name), 8, mContext.getString(R.string.watchface_worldtime_name), false, false, 0, false, false, null));
    }

    @Override
    public void saveWatchFaces(List<WatchFace> newWatchFaceSetUp, int currentPosition) {
        if (newWatchFaceSetUp != null) {
            WatchFaceList newWatchFaceOrderedConfiguration = new WatchFaceListBaseImpl();
            for (int i = 0; i < newWatchFaceSetUp.size(); i++) {
                WatchFace watchFace = newWatchFaceSetUp.get(i);
                newWatchFaceOrderedConfiguration.addWatchFace(new WatchFaceBaseImpl(watchFace.getName(), watchFace.getId(), watchFace.getShortName(), watchFace.hasSettings(), watchFace.isClock(), i, i == currentPosition, watchFace.isEnabled(), watchFace.getPages()));
            }
            saveWatchFacesInLocalStorage(newWatchFaceOrderedConfiguration, true, false);
        }

    }

    @Override
    public void saveWatchFaces(WatchFaceList newWatchFaceSetUp) {
        if (newWatchFaceSetUp != null) {
            saveWatchFacesInLocalStorage(newWatchFaceSetUp, true, false);
        }
    }

    /**
     * Diffs the new setup against the stored faces by id: unknown ids are inserted and changed
     * faces are updated, each paired with the negation of equalsMoreThanCurrentlySelected. Matched
     * ids are removed from the map, so what remains are stored faces absent from the setup,
     * deleted only when deleteNonExistentWatchfaces is true. Both callers pass true for
     * runAsynchronously and false for deletion.
     */
    private void saveWatchFacesInLocalStorage(final WatchFaceList newWatchFaceSetUp,
                                              boolean runAsynchronously, final boolean deleteNonExistentWatchfaces) {
        Runnable saveRunnable = new Runnable() {
            @Override
            public void run() {
                List<Pair<WatchFace, Boolean>> toUpdateWatchFaces = new ArrayList<>();
                List<WatchFace> toInsertWatchFaces = new ArrayList<>();
                // Reading through getWatchFaces can itself seed or reconcile storage before the
                // diff starts.
                WatchFaceList oldList = getWatchFaces(false);
                SparseArray<WatchFace> oldWatchFaceMap = new SparseArray<>();
                for (WatchFace oldWatchFace: oldList.getWatchfaces()) {
                    oldWatchFaceMap.put(oldWatchFace.getId(), oldWatchFace);
                }

                for (WatchFace newWatchFace: newWatchFaceSetUp.getWatchfaces()) {
                    WatchFace oldWatchFace = oldWatchFaceMap.get(newWatchFace.getId());
                    // Because matched ids are removed from the map, a second face with the same id
                    // in the setup finds no entry and is inserted.
                    if (oldWatchFaceMap.get(newWatchFace.getId()) == null) {
                        toInsertWatchFaces.add(newWatchFace);
                    } else {
                        if (!newWatchFace.equals(oldWatchFace)) {
                            //We could have many changes again. We are checking only if an
                            //important change has been applied to a watchface.
                            toUpdateWatchFaces.add(new Pair<>(newWatchFace,
                                    !newWatchFace.equalsMoreThanCurrentlySelected(
                                            oldWatchFace)));
                        }
                        oldWatchFaceMap.remove(newWatchFace.getId());
                    }
                }

                if (deleteNonExistentWatchfaces) {
                    for (int i = 0; i < oldWatchFaceMap.size(); i++) {
                        MetaContract.WatchFaces.delete(mContext.getContentResolver(), oldWatchFaceMap.valueAt(i));
                    }
                }

                boolean shouldNotify = false;
                // Stops one short so the last update is written separately; earlier updates pass
                // false and only accumulate their flags. With flags false, true, false, the first
                // two are written with false and the last with true.
                for (int i = 0; i < toUpdateWatchFaces.size()-1; i++) {
                    MetaContract.WatchFaces.update(mContext.getContentResolver(),
                            toUpdateWatchFaces.get(i).first, false);
                    shouldNotify |= toUpdateWatchFaces.get(i).second;
                }

                if (!toUpdateWatchFaces.isEmpty()) {
                    shouldNotify |= toUpdateWatchFaces.get(toUpdateWatchFaces.size()-1).second;
                    MetaContract.WatchFaces.update(mContext.getContentResolver(),
                            toUpdateWatchFaces.get(toUpdateWatchFaces.size()-1).first, shouldNotify);
                }

                // Inserts run after all updates and deletes.
                for (WatchFace toInsertWatchFace: toInsertWatchFaces) {
                    MetaContract.WatchFaces.insert(mContext.getContentResolver(),
                            toInsertWatchFace);
                }
            }
        };

        if (runAsynchronously) {
            Thread saveThread = new Thread(saveRunnable);
            saveThread.start();
        } else {
            saveRunnable.run();
        }
    }

    /**
     * Each load calls the shared controller, so the loader stores nothing but the enabled-only
     * choice.
     */
    private static class WatchFacesLoader extends AsyncTaskLoader<WatchFaceList> {

        private boolean mLoadOnlyEnabled;

        public WatchFacesLoader(Context context, boolean loadOnlyEnabled) {
            super(context);

            mLoadOnlyEnabled = loadOnlyEnabled;
        }

        @Override
        public void deliverResult(WatchFaceList data) {
            // A reset loader drops the result, and a stopped one keeps it undelivered; data
            // reaches listeners only while started.
            if (isReset()) {
                return;
            }

            if (isStarted()) {
                super.deliverResult(data);
            }
        }

        @Override
        protected void onStartLoading() {
            // No result is cached, so every start reloads from storage.
            forceLoad();
        }

        @Override
        public WatchFaceList loadInBackground() {
            // The loader's context is used only to reach the shared instance, whose own context is
            // fixed at first creation.
            return WatchFaceControllerImpl.getInstance(getContext()).getWatchFaces(mLoadOnlyEnabled);
        }
    }
}

/*
 * Lists the watch faces supplied by the watch face controller's loader in an expandable list and
 * lets the user toggle each one, keeping between one and six enabled. onCreate builds the list
 * view and adapter in initUI before starting the loader, so both exist when onLoadFinished fills
 * them. The loaded list is held in mCurrentWatchfaces: the check listener counts its enabled faces
 * to enforce the limits, and finish hands its faces to the controller to be marked as seen. A help
 * header stays at the top of the list until the user dismisses it, and losing the watch connection
 * closes the screen.
 */
package com.meta.mm.ui;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.meta.mm.R;
import com.meta.mm.controller.UserProfileController;
import com.meta.mm.controller.WatchFaceController;
import com.meta.mm.controller.impl.UserProfileControllerImpl;
import com.meta.mm.controller.impl.WatchFaceControllerImpl;
import com.meta.mm.model.watchface.WatchFace;
import com.meta.mm.model.watchface.WatchFaceList;
import com.meta.mm.ui.adapter.ExpandableWatchFacesListAdapter;
import com.meta.mm.ui.view.ListItemHelpView;
import com.meta.mm.utils.DialogUtils;
import com.meta.mm.utils.LogUtils;

/**
 * This activity shows all WatchFaces available for current Meta watch. The user can then
 * choose the ones he wants to activate
 *
 *
 */
public class AddWatchFacesActivity extends AbstractWatchConnectionCallbackActivity {

    /**
     * LOG_TAG
     */
    private static final String TAG = LogUtils.makeLogTag(AddWatchFacesActivity.class);
    /**
     * Loader manager ID
     */
    private static final int WATCHFACES_LOADER_MANAGER_ID = 1;

    /**
     * User profile controller
     */
    private UserProfileController mUserProfileController;

    /**
     * WatchFace controller
     */
    private WatchFaceController mWatchFaceController;
    /**
     * Expandable watch faces list view
     */
    private ExpandableListView mWatchFacesListView;
    /**
     * List adapter for the expandable list view
     */
    private ExpandableWatchFacesListAdapter mWatchFacesListAdapter;
    /**
     * Local list of watch faces fetched
     */
    private WatchFaceList mCurrentWatchfaces;
    /**
     * Add action clicked listener
     */
    private ExpandableWatchFacesListAdapter.OnWatchFaceCheckedListener mOnWatchFaceCheckedListener =
            new ExpandableWatchFacesListAdapter.OnWatchFaceCheckedListener() {

                // Returns whether the toggle was accepted; on false the face's enabled flag and
                // the controller are left untouched. Enabling is refused once six faces are
                // enabled, so with six on, a seventh shows a dialog and returns false. Disabling
                // is refused while one or fewer are enabled, so the last enabled face cannot be
                // turned off, and that refusal shows no dialog. This reads mCurrentWatchfaces,
                // which is only set in onLoadFinished.
                @Override
                public boolean onWatchFaceChecked(WatchFace watchface) {
                    if (!watchface.isEnabled()) {
                        // If the currently enabled ones reach the maximum allowed
                        // do not allow to enable any more
                        if (mCurrentWatchfaces.getEnabledWatchfaces().size() >= 6) {
                            // The dialog has no title and no actions; the same limit of six is
                            // passed as the format argument of the message string.
                            DialogUtils.createAcceptDialog(AddWatchFacesActivity.this, null, null,
                                    getString(R.string.editwatchfaces_maximum_watchfaces_reached,
                                            6), null
                                    , null);
                            return false;
                        }
                        // The local flag is set before the controller call so the model the
                        // adapter shows already holds the new state; no callback is passed to the
                        // controller.
                        watchface.setEnabled(true);
                        mWatchFaceController.enableWatchface(watchface, null);
                    } else {
                        if (mCurrentWatchfaces.getEnabledWatchfaces().size() <= 1) {
                            return false;
                        }
                        watchface.setEnabled(false);
                        mWatchFaceController.disableWatchFace(watchface, null);
                    }
                    return true;
                }
            };
    /**
     * Watch Faces loader manager
     */
    private LoaderManager.LoaderCallbacks<WatchFaceList> mWatchFacesLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<WatchFaceList>() {

                // Only WATCHFACES_LOADER_MANAGER_ID is mapped, to the controller's supported watch
                // faces loader; any other id yields a null loader.
                @Override
                public Loader<WatchFaceList> onCreateLoader(int i, Bundle bundle) {
                    Loader<WatchFaceList> loader = null;
                    switch (i) {
                        case WATCHFACES_LOADER_MANAGER_ID:
                            loader = mWatchFaceController.getSupportedWatchFacesLoader();
                            break;
                        default:
                            break;
                    }
                    return loader;
                }

                @Override
                public void onLoadFinished(Loader<WatchFaceList> loader,
                        WatchFaceList watchFaceList) {
                    switch (loader.getId()) {
                        case WATCHFACES_LOADER_MANAGER_ID:
                            // Stored before the adapter is filled so the check listener and finish
                            // work on the same list the rows show.
                            mCurrentWatchfaces = watchFaceList;
                            mWatchFacesListAdapter.setWatchFaces(watchFaceList.getWatchfaces());
                            mWatchFacesListAdapter.notifyDataSetChanged();
                            // Group 0 is expanded if at least one face is reported as new; the
                            // loop does not stop at the first match, so several new faces call
                            // expandGroup(0) several times.
                            for (int c = 0; c < mCurrentWatchfaces.getWatchfaces().size(); c++) {
                                WatchFace watchFace = mCurrentWatchfaces.getWatchfaces().get(c);
                                if (mWatchFaceController.isNewWatchFace(watchFace)) {
                                    mWatchFacesListView.expandGroup(0);
                                }
                            }
                            // The list starts fully transparent and fades to opaque over the
                            // inherited mMediumAnimationDuration once the data is in place.
                            mWatchFacesListView.setAlpha(0f);
                            mWatchFacesListView.setVisibility(View.VISIBLE);
                            mWatchFacesListView.animate().alpha(1f).setDuration(
                                    mMediumAnimationDuration).start();
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onLoaderReset(Loader<WatchFaceList> loader) {
                    LogUtils.LOGD(TAG, "onLoaderReset: " + loader.getId());
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitleToActionBar(R.string.activity_label_addwatchfaces);
        setContentView(R.layout.activity_addwatchfaces);
        mUserProfileController = UserProfileControllerImpl.getInstance(getApplicationContext());
        mWatchFaceController = WatchFaceControllerImpl.getInstance(getApplicationContext());
        initUI(savedInstanceState);
        // initLoader comes after initUI because the callbacks write into the adapter and list
        // view; it reuses an existing loader with this id, as after a configuration change,
        // instead of starting a new one.
        getLoaderManager().initLoader(WATCHFACES_LOADER_MANAGER_ID, null,
                mWatchFacesLoaderCallbacks);
    }

    @Override
    public void finish() {
        // Faces are only marked as seen when the loader delivered a list; closing before that
        // skips the controller call.
        super.finish();
        // The list is only there once the loader has finished
        if (mCurrentWatchfaces != null) {
            mWatchFaceController.markWatchFacesAsSeen(mCurrentWatchfaces.getWatchfaces());
        }
        overridePendingTransition(R.anim.activity_slidein_right, R.anim.activity_slideout_right);
    }

    @Override
    protected void onWatchConnected() {

    }

    /**
     * Closing through finish also marks the loaded faces as seen, the same as leaving by the back
     * or up action.
     */
    @Override
    protected void onWatchDisconnected() {
        finish();
    }

    @Override
    protected void onWatchConnecting() {

    }

    /**
     * Runs from onCreate after the content view is set, so the list view id resolves here.
     */
    @Override
    protected void initUI(Bundle savedInstanceState) {
        mWatchFacesListView = (ExpandableListView) findViewById(
                R.id.activity_addwatchfaces_watchface_list);
        // The help read flag is keyed by this class's log tag, so dismissing it here does not
        // affect help on other screens.
        if (!UserProfileControllerImpl.getInstance(getApplicationContext()).isHelpLayoutRead(TAG)) {
            final ListItemHelpView helpHeaderView = new ListItemHelpView(this);
            helpHeaderView.setOnHelpDismissedClickListener(
                    new ListItemHelpView.OnHelpDismissedActionListener() {
                        @Override
                        public void onDismiss() {
                            // Dismissing records the help as read first, so it is not shown on the
                            // next visit, then removes the header from the live list.
                            mUserProfileController.setHelpLayoutAsRead(TAG);
                            mWatchFacesListView.removeHeaderView(helpHeaderView);
                        }
                    });
            helpHeaderView.setText(getString(R.string.editwatchfaces_help_text));
            // The header is added before setAdapter is called, which older platform list views
            // require for headers.
            mWatchFacesListView.addHeaderView(helpHeaderView);
        }
        mWatchFacesListAdapter = new ExpandableWatchFacesListAdapter(this,
                mOnWatchFaceCheckedListener, mWatchFacesListView);
        mWatchFacesListView.setAdapter(mWatchFacesListAdapter);
        // Tapping a child row toggles its group's expansion instead of acting on the child;
        // returning true marks the click as handled.
        mWatchFacesListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view,
                    int groupPosition, int childPosition, long id) {
                if (mWatchFacesListView.isGroupExpanded(groupPosition)) {
                    mWatchFacesListView.collapseGroup(groupPosition);
                } else {
                    mWatchFacesListView.expandGroup(groupPosition, true);
                }
                return true;
            }
        });
        // Group taps toggle expansion here, animating only when expanding; returning true stops
        // the list view's own group click handling.
        mWatchFacesListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view,
                    int groupPosition, long id) {
                if (mWatchFacesListView.isGroupExpanded(groupPosition)) {
                    mWatchFacesListView.collapseGroup(groupPosition);
                } else {
                    mWatchFacesListView.expandGroup(groupPosition, true);
                }
                return true;
            }
        });
    }
}

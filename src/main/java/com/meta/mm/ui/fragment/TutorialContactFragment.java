/*
 * Tutorial step with contact options. Its button advances the tutorial, the web text opens the
 * support page, and the email text loads the paired watch's version info through a loader. When
 * the loader finishes, a build number parsed from that info decides whether the support email
 * opens at once or only after a dialog. A missing mail app is reported with an error dialog.
 */
package com.meta.mm.ui.fragment;

import android.app.ActionBar;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meta.mm.R;
import com.meta.mm.controller.MetawatchBluetoothController;
import com.meta.mm.controller.impl.MetawatchBluetoothControllerImpl;
import com.meta.mm.utils.ApplicationUtil;
import com.meta.mm.utils.DialogUtils;
import com.meta.mm.utils.TextUtils;
import com.meta.mm.utils.WatchUtils;

/**
 * Tutorial step where the user can see how to contact the support for
 * Metawatch
 */
public class TutorialContactFragment extends AbstractTutorialFragment {

    public static final String TAG = "TutorialContactFragment";

    /**
     * Loader id used both to start the loader and to recognise it in the callbacks.
     */
    private static final int WATCH_LOADER_MANAGER_ID = 0x01;

    private MetawatchBluetoothController mMetawatchBluetoothController;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.fragment_tutorialsupport_button:
                    mNextStepRequestedListener.onNextStepRequested(TAG);
                    break;

                case R.id.fragment_tutorialsupport_www_text:
                    startActivity(ApplicationUtil
                            .getOpenBrowserIntent(getString(R.string.support_url)));
                    break;

                case R.id.fragment_tutorialsupport_email_text:
                    // restartLoader discards any earlier loader with this id, so each tap starts a
                    // fresh load.
                    getLoaderManager().restartLoader(WATCH_LOADER_MANAGER_ID, null, mLoaderCallbacks);
                    break;
            }
        }

    };

    private LoaderManager.LoaderCallbacks<byte[]> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<byte[]>() {
        @Override
        public Loader<byte[]> onCreateLoader(int id, Bundle args) {
            // An unknown id returns null.
            Loader<byte[]> loader = null;
            switch (id) {
                case WATCH_LOADER_MANAGER_ID:
                    loader = mMetawatchBluetoothController.getPairedWatchVersionInfoLoader();
                    break;
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<byte[]> loader, final byte[] versionInfo) {
            switch (loader.getId()) {
                case WATCH_LOADER_MANAGER_ID:


                    // Wrapped in a Runnable so that it can run at once or be handed to the dialog.
                    Runnable sendingEmailAction = new Runnable() {

                        @Override
                        public void run() {
                            try {
                                startActivity(ApplicationUtil.getContactSupportIntent(getApplicationContext(),
                                        WatchUtils.parseWatchBuildNumber(versionInfo)));
                            } catch (ActivityNotFoundException e) {
                                DialogUtils.createAcceptDialog(getActivity(),
                                        getString(R.string.dialog_error), null,
                                        getString(R.string.activity_not_found_error_text), null, null);
                            }
                        }
                    };
                    // When version info is present and yields a non-empty build number, the email
                    // opens at once. Otherwise a dialog about the required watch version is shown
                    // with sendingEmailAction as its last argument.
                    if (versionInfo != null && !TextUtils.isEmpty(WatchUtils.parseWatchBuildNumber(versionInfo))) {
                        sendingEmailAction.run();
                    } else {
                        DialogUtils.createAcceptDialog(getActivity(),
                                null, null,
                                getString(R.string.contact_support_require_watch_version), null, sendingEmailAction);
                    }

                    // The loader is removed once its result has been handled, and the next tap
                    // creates a new one.
                    getLoaderManager().destroyLoader(WATCH_LOADER_MANAGER_ID);
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<byte[]> loader) {
        }
    };

    public static TutorialContactFragment newInstance() {
        return new TutorialContactFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorialcontact,
                container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mMetawatchBluetoothController = MetawatchBluetoothControllerImpl
                .getInstance(getApplicationContext());
        initUI(savedInstanceState);
    }

    @Override
    protected void setupActionBar(ActionBar actionBar) {

    }

    @Override
    protected void initUI(Bundle savedInstanceState) {
        findViewById(R.id.fragment_tutorialsupport_button).setOnClickListener(
                mOnClickListener);
        // The web and email texts act as buttons through the same listener.
        findViewById(R.id.fragment_tutorialsupport_www_text).setOnClickListener(mOnClickListener);
        findViewById(R.id.fragment_tutorialsupport_email_text).setOnClickListener(mOnClickListener);
    }
}

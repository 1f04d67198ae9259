/*
 * Handles one support request chosen by an intent extra: either help or contacting support. Help
 * swaps in a WebFragment that shows the help URL. Contact restarts a loader that fetches the
 * paired watch's version info. When it finishes, the loader builds a contact intent carrying the
 * parsed watch build number. If the version is missing or has no build number, a dialog is shown
 * first and the email action is passed to it. The loader is destroyed after its first result, so
 * each contact request loads once.
 */
package com.meta.mm.ui;

import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Loader;
import android.os.Bundle;
import android.view.Window;

import com.meta.mm.R;
import com.meta.mm.controller.MetawatchBluetoothController;
import com.meta.mm.controller.impl.MetawatchBluetoothControllerImpl;
import com.meta.mm.ui.fragment.NotConnectedFragment;
import com.meta.mm.ui.fragment.WebFragment;
import com.meta.mm.utils.ApplicationUtil;
import com.meta.mm.utils.DialogUtils;
import com.meta.mm.utils.TextUtils;
import com.meta.mm.utils.WatchUtils;

/**
 * This activity represents a different aspect/request from the user. It can either be a request for showing a help
 * screen (i.e. a webview in fragment) or a request for opening the contact email window.
 *
 */
public class SupportActivity extends AbstractFragmentActivity
        implements NotConnectedFragment.OnNotConnectedActivityActionListener {
    /**
     * Value expected in the SETTINGS_SUPPORT_TYPE extra to open the help web view.
     */
    public static final String SUPPORT_TYPE_HELP_WEBVIEW = "helpWebView";
    /**
     * Value expected in the SETTINGS_SUPPORT_TYPE extra to start the contact-support flow.
     */
    public static final String SUPPORT_TYPE_CONTACT_EMAIL = "contactEmail";

    /**
     * Id under which the watch version loader is registered. onCreateLoader and onLoadFinished
     * both switch on this id.
     */
    private static final int WATCH_LOADER_MANAGER_ID = 1;

    private String mSupportType;
    private MetawatchBluetoothController mMetawatchBluetoothController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra must be present, because a null value makes the equals call below throw. A
        // value matching neither constant leaves the screen with just the empty layout.
        mSupportType = getIntent().getStringExtra("com.meta.mm.extra.SETTINGS_SUPPORT_TYPE");

        // The window feature must be requested before setContentView, and the action bar is then
        // hidden straight away.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().hide();
        setContentView(R.layout.activity_fragment);

        mMetawatchBluetoothController = MetawatchBluetoothControllerImpl.getInstance(getApplicationContext());

        initUI(savedInstanceState);

        if (mSupportType.equals(SUPPORT_TYPE_HELP_WEBVIEW)) {
            onHelpNeeded();
        } else if (mSupportType.equals(SUPPORT_TYPE_CONTACT_EMAIL)) {
            onContactSupportNeeded();
        }
    }

    @Override
    protected void initUI(Bundle savedInstanceState) {
        //Do nothing

    }

    @Override
    public void onHelpNeeded() {
        switchFragment(WebFragment.newInstance(getString(R.string.notconnected_help_and_troubleshooting_text),
                getString(R.string.help_url)), false);

    }

    @Override
    public void onContactSupportNeeded() {
        //Start watch version check so that we have the needed data to submit email
        getLoaderManager().restartLoader(WATCH_LOADER_MANAGER_ID, null, mLoaderCallbacks);
    }

    @Override
    public void onAboutInformationNeeded() {
        //Do nothing
    }

    /**
     * Created in a field initializer, so the callbacks exist before onCreate can trigger
     * onContactSupportNeeded.
     */
    private LoaderManager.LoaderCallbacks<byte[]> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<byte[]>() {

        @Override
        public Loader<byte[]> onCreateLoader(int loaderId, Bundle bundle) {
            Loader<byte[]> currentLoader = null;

            // Any id other than WATCH_LOADER_MANAGER_ID leaves the loader null.
            switch (loaderId) {
                case WATCH_LOADER_MANAGER_ID:
                    currentLoader = mMetawatchBluetoothController.getPairedWatchVersionInfoLoader();
                    break;
            }

            return currentLoader;
        }

        @Override
        public void onLoadFinished(Loader<byte[]> loader, final byte[] versionInfo) {
            switch (loader.getId()) {
                case WATCH_LOADER_MANAGER_ID:
                    // Built once so both branches below share the same email-sending step.
                    Runnable sendingEmailAction = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                startActivity(ApplicationUtil.getContactSupportIntent(getApplicationContext(),
                                        WatchUtils.parseWatchBuildNumber(versionInfo)));
                            } catch (ActivityNotFoundException e) {
                                // Reached when no installed activity can handle the contact
                                // intent. The user gets an error dialog instead of a crash.
                                DialogUtils
                                        .createAcceptDialog(SupportActivity.this, getString(R.string.dialog_error), null,
                                                getString(R.string.activity_not_found_error_text), null, null);
                            }
                        }
                    };
                    // The null test comes first, so parseWatchBuildNumber is not called here with
                    // a null array. Either a null array or an empty build number leads to the
                    // prompt.
                    if (versionInfo == null || TextUtils.isEmpty(WatchUtils.parseWatchBuildNumber(versionInfo))) {
                        //Prompt user that watch version info is needed
                        DialogUtils.createAcceptDialog(SupportActivity.this, null, null,
                                getString(R.string.contact_support_require_watch_version), null, sendingEmailAction);
                    } else {
                        //Version is ok directly run the sendingEmailAction
                        sendingEmailAction.run();
                    }

                    //No more needed destroy loader
                    getLoaderManager().destroyLoader(WATCH_LOADER_MANAGER_ID);
                    break;
            }

        }

        @Override
        public void onLoaderReset(Loader<byte[]> loader) {
            //Do nothing
        }
    };
}

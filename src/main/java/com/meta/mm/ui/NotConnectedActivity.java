package com.meta.mm.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.Window;

import com.meta.mm.R;
import com.meta.mm.controller.MetawatchBluetoothController;
import com.meta.mm.controller.impl.MetawatchBluetoothControllerImpl;
import com.meta.mm.ui.fragment.AboutMetaFragment;
import com.meta.mm.ui.fragment.LongTextFragment;
import com.meta.mm.ui.fragment.NotConnectedFragment;
import com.meta.mm.ui.fragment.WebFragment;
import com.meta.mm.utils.ApplicationUtil;
import com.meta.mm.utils.DialogUtils;
import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.TextUtils;
import com.meta.mm.utils.WatchUtils;

/**
 * An {@link com.meta.mm.ui.AbstractActivity} that shows a simple image of an activity that the watch is not connected
 */
public class NotConnectedActivity extends AbstractWatchConnectionCallbackActivity implements
        AboutMetaFragment.OnInfoActivityActionListener, NotConnectedFragment.OnNotConnectedActivityActionListener {

    /**
     * The only loader id handled. onCreateLoader returns null for any other id.
     */
    private static final int WATCH_LOADER_MANAGER_ID = 1;

    private MetawatchBluetoothController mMetawatchBluetoothController;

    /**
     * The {@link android.app.LoaderManager.LoaderCallbacks} to get the version information from the watch
     */
    private LoaderManager.LoaderCallbacks<byte[]> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<byte[]>() {
        @Override
        public Loader<byte[]> onCreateLoader(int i, Bundle bundle) {
            switch (i) {
                case WATCH_LOADER_MANAGER_ID: {
                    return mMetawatchBluetoothController.getPairedWatchVersionInfoLoader();
                }
                default: {
                    return null;
                }
            }
        }

        @Override
        public void onLoadFinished(Loader<byte[]> loader, final byte[] versionInfo) {
            switch (loader.getId()) {
                case WATCH_LOADER_MANAGER_ID: {
                    final Runnable sendingEmailAction = new Runnable() {
                        @Override
                        public void run() {

                            try {
                                // The build number is parsed again here. It may be empty when this
                                // runs after the user accepts the warning dialog.
                                startActivity(ApplicationUtil.getContactSupportIntent(getApplicationContext(), WatchUtils.parseWatchBuildNumber(versionInfo)));
                            } catch (ActivityNotFoundException e) {
                                DialogUtils.createAcceptDialog(NotConnectedActivity.this,getString(R.string.dialog_error),
                                                                null,getString(R.string.activity_not_found_error_text), null, null);
                            }
                        }
                    };

                    // With no version info, or no build number in it, the user is warned first.
                    // The support email is only started by the runnable passed to the dialog.
                    if (versionInfo == null || TextUtils.isEmpty(WatchUtils.parseWatchBuildNumber(versionInfo))) {
                        DialogUtils.createAcceptDialog(NotConnectedActivity.this, null, null, getString(R.string.contact_support_require_watch_version), null, sendingEmailAction);
                    } else {
                        sendingEmailAction.run();
                    }
                    // Destroying the loader keeps the loader manager from delivering the same
                    // result again, for example after a configuration change, which would open the
                    // support email a second time.
                    getLoaderManager().destroyLoader(WATCH_LOADER_MANAGER_ID);
                    break;
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<byte[]> loader) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.LOGD("NotConnectedActivity", "created not connectivity activity");

        // A window feature has to be requested before setContentView below, or the platform
        // throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().hide();

        setContentView(R.layout.activity_fragment);
        mMetawatchBluetoothController = MetawatchBluetoothControllerImpl.getInstance(getApplicationContext());

        initUI(savedInstanceState);
    }

    /**
     * This redirects the {@link com.meta.mm.ui.fragment.AboutMetaFragment}
     * to the help and troubleshooting link
     */
    @Override
    public void onHelpNeeded() {
        switchFragment(WebFragment.newInstance(getString(R.string.notconnected_help_and_troubleshooting_text),
                getString(R.string.help_url)), true);
    }

    /**
     * This restarts the metawatch version loader
     */
    @Override
    public void onContactSupportNeeded() {
        // restartLoader rather than initLoader, so each support request reads the version from the
        // watch again instead of reusing an earlier result.
        getLoaderManager().restartLoader(WATCH_LOADER_MANAGER_ID, null, mLoaderCallbacks);
    }

    /**
     * This redirects the {@link com.meta.mm.ui.fragment.NotConnectedFragment} to the aboutMetaFragment
     */
    @Override
    public void onAboutInformationNeeded() {
        switchFragment(AboutMetaFragment.newInstance(), true);
    }

    /**
     * This redirects the {@link com.meta.mm.ui.fragment.AboutMetaFragment} to the terms and conditions link
     */
    @Override
    public void onTermsOfUseNeeded() {
        switchFragment(WebFragment.newInstance(getString(R.string.aboutmeta_termsofuse_text), getString(R.string.terms_url)), true);
    }

    /**
     * This redirects the {@link com.meta.mm.ui.fragment.AboutMetaFragment} to the privacy policy link
     */
    @Override
    public void onPrivacyPolicyNeeded() {
        switchFragment(WebFragment.newInstance(getString(R.string.aboutmeta_privacypolicy_text), getString(R.string.privacy_url)), true);
    }

    /**
     * This redirects the {@link com.meta.mm.ui.fragment.AboutMetaFragment} to the licence file
     */
    @Override
    public void onLicenceNeeded() {
        switchFragment(LongTextFragment.newInstance(getString(R.string.aboutmeta_license_text), getString(R.string.license_text)), true);
    }

    /**
     * This redirects the activity to the main activity once the watch connects
     */
    @Override
    protected void onWatchConnected() {
        // Once connected, the user is moved to the main screen and this screen is removed from the
        // stack.
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
    }

    /**
     * This redirects the current activity to the {@link com.meta.mm.ui.OTAUpdateActivity} if the watch is not still paired
     */
    @Override
    protected void onWatchDisconnected() {
        // Only acts when the watch is no longer paired. Clearing the OTA-done flag makes
        // OTAUpdateActivity skip its success screen and check the OTA status again.
        if (!getIsMetawatchPaired()) {
            mMetawatchBluetoothController.setOTAWasDone(false);
            startActivity(new Intent(getApplicationContext(), OTAUpdateActivity.class));
            finish();
        }
    }

    @Override
    protected void onWatchConnecting() {
    }

    /**
     * Sets the {@link com.meta.mm.ui.fragment.NotConnectedFragment} to the fragment container
     * @param savedInstanceState the instance state if there is any
     */
    @Override
    protected void initUI(Bundle savedInstanceState) {
        // Only on first creation. After recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            final Fragment firstFragment = NotConnectedFragment.newInstance();
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.add(R.id.activity_fragment_fragmentcontainer, firstFragment);
            ft.commit();
        }
    }
}

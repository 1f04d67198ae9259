/*
 * Hosts three pages, the watch page, supported applications and preferences, in a ViewPager whose
 * pages are kept in step with action bar tabs in both directions. When the watch connects it first
 * checks for an app update and only otherwise for a watch firmware update, offering the store
 * listing or the OTA update screen. When the watch disconnects, or is reported as connecting, it
 * switches to the not-connected screen. It also performs unpairing for the preferences page and,
 * in debuggable builds, offers menu items that unregister the user profile and restart the app
 * against another server URL. The selected page is saved and restored across configuration
 * changes.
 */
package com.meta.mm.ui;

import android.app.ActionBar;
import android.app.ActivityOptions;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.meta.mm.R;
import com.meta.mm.controller.MetawatchBluetoothController;
import com.meta.mm.controller.UserProfileController;
import com.meta.mm.controller.impl.UserProfileControllerImpl;
import com.meta.mm.core.MetaService;
import com.meta.mm.network.rest.util.URLBuilderHelper;
import com.meta.mm.ui.fragment.MetaFilterFragment;
import com.meta.mm.ui.fragment.PreferenceFragment;
import com.meta.mm.ui.fragment.WatchFragment;
import com.meta.mm.ui.view.GeogrotesqueTextView;
import com.meta.mm.utils.ApplicationUtil;
import com.meta.mm.utils.DialogUtils;
import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.UIUtils;

/**
 * Main application activity, this is the activity where all watchfaces are shown. Also
 * this activity shows the supported applications tab and the preferences tab
 *
 *
 */
public class MainActivity extends AbstractWatchConnectionCallbackActivity implements
        PreferenceFragment.OnUnpairRequestedListener {

    /**
     * LOG_TAG
     */
    private static final String TAG = LogUtils.makeLogTag(MainActivity.class);
    /**
     * Saved instance key for the current page
     */
    private static final String CURRENT_PAGE_PARAMETER = "MainActivity:currentPage";
    /**
     * User profile controller
     */
    private UserProfileController mUserProfileController;
    /**
     * View pager
     */
    private ViewPager mViewPager;
    /**
     * Watch fragment.
     */
    private Fragment mWatchFragment;
    /**
     * Supported applications fragment.
     */
    private Fragment mMetaFilterFragment;
    /**
     * Application preferences fragment
     */
    private Fragment mPreferenceFragment;
    /**
     * Callback for the tab pressed
     */
    private ActionBar.TabListener mOnTabPressedListener = new ActionBar.TabListener() {
        // Selecting a tab moves the pager, and swiping the pager selects the tab in initUI's page
        // listener, so tabs and pages stay matched.
        @Override
        public void onTabSelected(ActionBar.Tab tab,
                FragmentTransaction fragmentTransaction) {
            // Tab 0 refreshes the watch page by calling its onResume directly; mWatchFragment
            // stays null until getItem has created it, for example when the pager restored the
            // fragment on its own.
            if (tab.getPosition() == 0 && mWatchFragment != null) {
                // Refresh the watch fragment when its tab is selected again
                mWatchFragment.onResume();
            }
            mViewPager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab,
                FragmentTransaction fragmentTransaction) {

        }

        @Override
        public void onTabReselected(ActionBar.Tab tab,
                FragmentTransaction fragmentTransaction) {

        }
    };
    /**
     * View pager adapter
     */
    private FragmentPagerAdapter mFragmentPagerAdapter = new FragmentPagerAdapter(
            getFragmentManager()) {
        // Fragments are created lazily and cached in the fields; positions 0 to 2 map to watch,
        // supported applications and preferences, and any other position returns null.
        // FragmentPagerAdapter only calls this when its fragment manager holds no fragment for the
        // position.
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    if (mWatchFragment == null) {
                        mWatchFragment = new WatchFragment();
                    }
                    fragment = mWatchFragment;
                    break;
                case 1:
                    if (mMetaFilterFragment == null) {
                        mMetaFilterFragment = new MetaFilterFragment();
                    }
                    fragment = mMetaFilterFragment;
                    break;
                case 2:
                    if (mPreferenceFragment == null) {
                        mPreferenceFragment = new PreferenceFragment();
                    }
                    fragment = mPreferenceFragment;
                    break;
                default:
                    break;
            }
            return fragment;
        }

        // Fixed at three; initUI adds one tab per entry of a string array, so that array needs
        // three entries for tabs and pages to line up.
        @Override
        public int getCount() {
            return 3;
        }
    };
    /**
     * Callback for watch update available
     */
    private MetawatchBluetoothController.IsWatchFirmwareAvailableCallback
            mIsWatchFirmwareAvailableCallback =
            new MetawatchBluetoothController.IsWatchFirmwareAvailableCallback() {
                // Both outcomes show an accept dialog whose action opens OTAUpdateActivity and
                // finishes this activity; only the message differs.
                @Override
                public void onWatchFirmwareAvailable() {
                    DialogUtils.createAcceptDialog(MainActivity.this, null, null,
                            getString(R.string.main_new_watch_update_available_text), null,
                            new Runnable() {
                                @Override
                                public void run() {
                                    Intent otaUpdateIntent = new Intent(getApplicationContext(),
                            OTAUpdateActivity.class);
                                    startActivity(otaUpdateIntent);
                                    finish();
                                }
                            });
                }

                @Override
                public void onWatchIsInRecoveryMode() {
                    DialogUtils.createAcceptDialog(MainActivity.this, null, null,
                            getString(R.string.main_recovery_mode_watch_update_text), null,
                            new Runnable() {
                                @Override
                                public void run() {
                                    Intent otaUpdateIntent = new Intent(getApplicationContext(),
                            OTAUpdateActivity.class);
                                    startActivity(otaUpdateIntent);
                                    finish();
                                }
                            });
                }
            };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mUserProfileController = UserProfileControllerImpl.getInstance(getApplicationContext());
        initUI(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_activity_main, menu);
        // The debug menu items are only added when the installed app carries the debuggable flag.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            inflater.inflate(R.menu.menu_activity_main_debug, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns true for the items handled here and false for any other item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean executed = true;
        switch (item.getItemId()) {
            case R.id.menu_activity_main_info:
                startActivity(new Intent(getApplicationContext(), AboutActivity.class),
                        R.anim.activity_slidein_left, R.anim.activity_slideout_left);
                break;
            case R.id.menu_activity_main_change_to_debug:
                // The profile is unregistered before the server URL is switched. On success the
                // URL is changed, MetaService is started and the app restarted; on failure a toast
                // asks the user to retry and nothing else changes.
                mUserProfileController.unregisterUserProfile(
                        new UserProfileController.OnUserProfileUnregisteredCallback() {
                            @Override
                            public void onUserProfileUnregisteredCallback(boolean succeeded) {
                                if (succeeded) {
                                    URLBuilderHelper.changeToDevelopmentUrl(
                                            getApplicationContext());
                                    startService(new Intent(getApplicationContext(),
                                            MetaService.class));
                                    ApplicationUtil.restartApplication(getApplicationContext());
                                } else {
                                    showBasicToast("UnRegistration failed, please try again");
                                }
                            }
                        });
                break;
            case R.id.menu_activity_main_change_to_release:
                // Same flow as the debug item, but switches to the production URL.
                mUserProfileController.unregisterUserProfile(
                        new UserProfileController.OnUserProfileUnregisteredCallback() {
                            @Override
                            public void onUserProfileUnregisteredCallback(boolean succeeded) {
                                if (succeeded) {
                                    URLBuilderHelper.changeToProductionURL(
                                            getApplicationContext());
                                    startService(new Intent(getApplicationContext(),
                                            MetaService.class));
                                    ApplicationUtil.restartApplication(getApplicationContext());
                                } else {
                                    showBasicToast("UnRegistration failed, please try again");
                                }
                            }
                        });

                break;
            default:
                executed = false;
                break;
        }
        return executed;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current pager position is saved so initUI can select the same tab after a
        // configuration change.
        outState.putInt(CURRENT_PAGE_PARAMETER, mViewPager.getCurrentItem());
    }

    @Override
    protected void initUI(Bundle savedInstanceState) {
        final ActionBar mActionBar = getActionBar();
        mViewPager = (ViewPager) findViewById(R.id.activity_main_viewpager);

        assert mActionBar != null;
        mActionBar.setHomeButtonEnabled(false);
        // Tab navigation must be set before tabs are added below.
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        mViewPager.setAdapter(mFragmentPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mActionBar.setSelectedNavigationItem(position);
            }
        });
        // The offscreen limit equals the page count, so all three fragments stay created when the
        // user switches pages.
        mViewPager.setOffscreenPageLimit(mFragmentPagerAdapter.getCount());

        // One tab is built per array entry, each with a custom text view that uses the asset font
        // and is centred in the full tab area.
        for (String tab_name : getResources().getStringArray(R.array.activity_main_tab_names_text)) {
            TextView tabTextView = new GeogrotesqueTextView(this);
            tabTextView.setText(tab_name);
            tabTextView.setTypeface(Typeface.createFromAsset(getApplicationContext().getAssets(),
                    "fonts/Geogtq-Md.otf"));
            tabTextView.setLayoutParams(
                    new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                            ActionBar.LayoutParams.MATCH_PARENT));
            tabTextView.setGravity(Gravity.CENTER);
            // The dimension resource is in pixels and setTextSize(float) takes sp, so it is
            // converted first.
            tabTextView.setTextSize(UIUtils.pixelToSp(
                    getResources().getDimension(R.dimen.text_big),
                    getApplicationContext()));
            tabTextView.setSingleLine();
            final ActionBar.Tab tab = mActionBar.newTab();
            tab.setCustomView(tabTextView);
            tab.setTabListener(mOnTabPressedListener);
            mActionBar.addTab(tab);
        }

        // If there was a fragment position restore it so it's restored on Config change
        if (savedInstanceState != null) {
            // Selecting the saved tab fires the tab listener, which moves the pager to the same
            // page; position 0 is the default when no page was stored.
            mActionBar.setSelectedNavigationItem(savedInstanceState.getInt(CURRENT_PAGE_PARAMETER,
                    0));
        }
    }

    /**
     * Requested by the preferences page. On success it opens SplashActivity with a fade animation
     * and finishes; on failure it shows an error dialog and stays here.
     */
    @Override
    public void onUnpairRequested() {
        mMetawatchBluetoothController.unpairPairedMetawatch(new MetawatchBluetoothController
                .OnMetawatchUnpairedCallback() {
            @Override
            public void onMetawatchIsUnpaired(boolean isUnpaired) {
                if (isUnpaired) {
                    startActivity(new Intent(getApplicationContext(),
                            SplashActivity.class),
                            ActivityOptions.makeCustomAnimation(getApplicationContext(),
                                    R.anim.activity_alphain,
                                    R.anim.activity_alphaout).toBundle());
                    finish();
                } else {
                    DialogUtils.createAcceptDialog(MainActivity.this,
                            getString(R.string.dialog_error),
                            null,
                            getString(R.string.notconnected_unpairing_failed_text),
                            null,
                            null);
                }
            }
        });
    }

    @Override
    protected void onWatchConnected() {
        // Each connection runs the update checks again.
        checkIfUpdatesAreAvailable();
    }

    @Override
    protected void onWatchDisconnected() {
        // Only acts while isVisible() holds and the activity is not already finishing, so a hidden
        // or closing instance does not start NotConnectedActivity or finish a second time.
        if (isVisible() && !isFinishing()) {
            startActivity(new Intent(getApplicationContext(), NotConnectedActivity.class));
            finish();
        }
    }

    @Override
    protected void onWatchConnecting() {
        LogUtils.LOGD(TAG, "onWatch Connecting");
        // A connecting watch is handled exactly like a disconnected one.
        onWatchDisconnected();
    }

    /**
     * Shows a dialog if a MetaManager update is available, otherwise checks whether
     * the watch firmware needs an update.
     */
    private void checkIfUpdatesAreAvailable() {
        // An app update takes precedence: while its dialog is shown, the firmware check is skipped
        // for this connection. The last runnable clears the update-available flag before opening
        // the store listing.
        if (mMetawatchBluetoothController.isMetaManagerUpdateAvailable()) {
            DialogUtils.createAcceptCancelDialog(this, null, null,
                    getString(R.string.main_new_metamanager_update_available_text),
                    getString(R.string.dialog_do_it_later), null,
                    null,
                    new Runnable() {
                        @Override
                        public void run() {
                            mMetawatchBluetoothController.setMetaManagerUpdateAvailable(false);
                            startActivity(ApplicationUtil.getGooglePlayIntent(
                                    getApplicationContext()));
                        }
                    });
        } else {
            // Results arrive through mIsWatchFirmwareAvailableCallback, which shows the firmware
            // or recovery mode dialog.
            mMetawatchBluetoothController.isWatchUpdateNeeded(mIsWatchFirmwareAvailableCallback);
        }
    }
}

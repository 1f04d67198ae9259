/*
 * Runs the firmware update flow as a chain of fragments in a single container: terms of use, setup
 * instructions, the firmware upload, success, and the email subscription offer. At the end it
 * hands off to the main or tutorial activity. On a fresh start initUI picks the first fragment.
 * When the terms are accepted and no update has been done, it asks the controller for the OTA
 * status, and the callback adds the setup or upload fragment. Each fragment then reports back
 * through onNextStepRequested with a class name string, which picks the next step.
 * mIsOTAFragmentAlive marks that the upload screen is showing and blocks the back button.
 */
package com.meta.mm.ui;

import android.app.ActivityOptions;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.meta.mm.R;
import com.meta.mm.controller.MetawatchBluetoothController;
import com.meta.mm.controller.UserProfileController;
import com.meta.mm.controller.impl.MetawatchBluetoothControllerImpl;
import com.meta.mm.controller.impl.UserProfileControllerImpl;
import com.meta.mm.core.MetaService;
import com.meta.mm.ui.fragment.AbstractOTAFragment;
import com.meta.mm.ui.fragment.OTASetupFragment;
import com.meta.mm.ui.fragment.OTASuccessFragment;
import com.meta.mm.ui.fragment.OTAUpdateFragment;
import com.meta.mm.ui.fragment.SubscribeEmailFragment;
import com.meta.mm.ui.fragment.TermsAndConditionsFragment;
import com.meta.mm.utils.DialogUtils;

/**
 * The activity that launches the OTA fragments for the ota update
 */
public class OTAUpdateActivity extends AbstractFragmentActivity implements AbstractOTAFragment.OnNextStepRequestedListener {

    private UserProfileController mUserProfileController;
    private MetawatchBluetoothController mMetawatchBluetoothController;
    /**
     * True from the moment the upload fragment is put on screen until it reports success or
     * failure. onBackPressed reads it, and it is saved under STATE_OTA_FRAGMENT_ALIVE so a
     * recreated activity keeps blocking back.
     */
    private boolean mIsOTAFragmentAlive;
    private static final String STATE_OTA_FRAGMENT_ALIVE = "state_ota_fragment_alive";

    /**
     * The {@link com.meta.mm.controller.MetawatchBluetoothController.OnOTAStatusLoadedCallback} used to get
     * the information about the current OTA status to decide if connect directly to the FW upload or show
     * first the instructions
     */
    private MetawatchBluetoothController.OnOTAStatusLoadedCallback mOnOTAStatusLoadedCallback = new MetawatchBluetoothController.OnOTAStatusLoadedCallback() {
        // initUI passes this callback on a fresh start with no fragment added yet, so the chosen
        // fragment is added to the empty container rather than switched in.
        @Override
        public void onOTAStatus(int currentStatus) {

            final AbstractOTAFragment fragment;
            // Status OTA_STATE_IDLE leads to the setup instructions. Any other value, including unexpected
            // ones, goes straight to the firmware upload.
            if (currentStatus != MetaService.OTA_STATES.OTA_STATE_IDLE) {
                //any status other than OTA_STATE_IDLE goes directly to the firmware upload
                mIsOTAFragmentAlive = true;
                fragment = OTAUpdateFragment.newInstance();
            } else {
                //status OTA_STATE_IDLE shows the setup instructions first
                fragment = OTASetupFragment.newInstance();
            }
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.add(R.id.activity_fragment_fragmentcontainer, fragment);
            ft.commit();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        mUserProfileController = UserProfileControllerImpl.getInstance(getApplicationContext());
        mMetawatchBluetoothController = MetawatchBluetoothControllerImpl.getInstance(getApplicationContext());

        // The flag is restored before initUI runs. On recreation initUI adds nothing, because the
        // fragment manager brings the earlier fragments back by itself.
        if (savedInstanceState != null) {
            mIsOTAFragmentAlive = savedInstanceState.getBoolean(STATE_OTA_FRAGMENT_ALIVE, false);
        }
        initUI(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_OTA_FRAGMENT_ALIVE, mIsOTAFragmentAlive);
    }

    @Override
    public void onBackPressed() {
        // While the upload runs, back only shows a warning dialog and the activity stays open.
        if (mIsOTAFragmentAlive) {
            DialogUtils.createAcceptDialog(this, null, null, getString(R.string.ota_update_do_not_close_app_text), null, null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void initUI(Bundle savedInstanceState) {
        // Skipped on recreation, since the restored fragments are already in the container and
        // adding another would stack a duplicate.
        if (savedInstanceState == null) {
            final Fragment fragmentToLoad;
            // The checks run in order: terms first, then a finished update, and only then the
            // asynchronous status query.
            if (!mUserProfileController.isEULAAccepted()) {
                //if the TnC are not accepted we need to start the TnC fragment
                fragmentToLoad = TermsAndConditionsFragment.newInstance();
            } else {
                if (mMetawatchBluetoothController.wasOTAUpdateDone()) {
                    //if the OTA update was done we just need to load the OTASuccess fragment
                    fragmentToLoad = OTASuccessFragment.newInstance();
                } else {
                    //the OTA was not done, so the fragment to show is decided once the OTA status is loaded
                    mMetawatchBluetoothController.getOTAStatus(mOnOTAStatusLoadedCallback);
                    // Null here means the status callback will add the fragment later.
                    fragmentToLoad = null;
                }
            }

            if (fragmentToLoad != null) {
                FragmentTransaction ft = mFragmentManager.beginTransaction();
                ft.add(R.id.activity_fragment_fragmentcontainer, fragmentToLoad);
                ft.commit();
            }
        }
    }

    @Override
    public void onNextStepRequested(String className, boolean actionWorked, String actionWorkedDescription) {
        // When isVisible() is false, no fragment is switched and the activity just finishes.
        if (isVisible()) {
            Fragment fragmentToLoad;
            // The cases match the exact strings the fragments pass as className. Any other string
            // matches no case and does nothing.
            switch (className) {
                case "TermsAndConditionsFragment":
                    fragmentToLoad = OTASetupFragment.newInstance();
                    switchFragment(fragmentToLoad, false);
                    break;
                case "SetupOTAFragment":
                    // Setup reporting success skips the upload and goes straight to the success
                    // screen. Failure starts the upload and sets the flag so back is blocked.
                    if (actionWorked) {
                        fragmentToLoad = OTASuccessFragment.newInstance();
                        switchFragment(fragmentToLoad, false);
                    } else {
                        mIsOTAFragmentAlive = true;
                        fragmentToLoad = OTAUpdateFragment.newInstance();
                        switchFragment(fragmentToLoad, true);
                    }
                    break;
                case "OTAUpdateFragment":
                    if (actionWorked) {
                        fragmentToLoad = OTASuccessFragment.newInstance();
                        switchFragment(fragmentToLoad, false);
                        // Clearing the flag lets the back button work normally on the success
                        // screen.
                        mIsOTAFragmentAlive = false;
                    } else {
                        // A back stack entry means an earlier screen can be restored, so after the
                        // error dialog popBackStack returns to it. With an empty back stack, the
                        // dialog's runnable closes the whole activity instead.
                        if (mFragmentManager.getBackStackEntryCount() > 0) {
                            DialogUtils.createAcceptDialog(this, null, null, actionWorkedDescription, null, null);
                            mFragmentManager.popBackStack();
                            mIsOTAFragmentAlive = false;
                        } else {
                            // The runnable given to the dialog clears the flag, then finishes with
                            // a zoom-out transition.
                            DialogUtils.createAcceptDialog(this, null, null, actionWorkedDescription, null, new Runnable() {
                                @Override
                                public void run() {
                                    mIsOTAFragmentAlive = false;
                                    finish();
                                    overridePendingTransition(0, R.anim.activity_zoomout);
                                }
                            });
                        }
                    }
                    break;
                case "OTASuccessFragment":
                    // Routing example: a user already on the newsletter goes to the main activity.
                    // A user who skipped the form before goes to the main activity, or to the
                    // tutorial if they have not seen it. Otherwise the subscribe fragment is
                    // shown.
                    if (mUserProfileController.isRegisteredToNewsletter()) {
                        startActivity(new Intent(getApplicationContext(), MainActivity.class), ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.activity_zoomin, R.anim.activity_zoomout).toBundle());
                        finish();
                    } else {
                        if (mUserProfileController.hasUserViewedEmailForm()) {
                            startActivity(new Intent(getApplicationContext(), mUserProfileController.hasUserSeenTutorial() ? MainActivity.class : TutorialActivity.class), ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.activity_zoomin, R.anim.activity_zoomout).toBundle());
                            finish();
                        } else {
                            fragmentToLoad = SubscribeEmailFragment.newInstance();
                            switchFragment(fragmentToLoad, false);
                        }
                    }
                    break;
                case "SubscribeEmailFragment":
                    // After the subscription step, the tutorial is shown only if the user has not
                    // seen it yet. Otherwise they go to the main activity.
                    startActivity(new Intent(getApplicationContext(), mUserProfileController.hasUserSeenTutorial() ? MainActivity.class : TutorialActivity.class), ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.activity_zoomin, R.anim.activity_zoomout).toBundle());
                    finish();
                    break;
            }
        } else {
            finish();
        }
    }
}

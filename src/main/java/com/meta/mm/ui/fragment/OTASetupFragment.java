/*
 * Runs a setup screen as a chain of integer states: check whether this app needs updating, check
 * that Bluetooth is on, connect to a bonded watch, then check whether its firmware needs updating.
 * mCurrentStatus holds the one shared state. Controller callbacks, the list and the single button
 * write it, then call performActionBasedOnCurrentState. That method starts whatever work the state
 * needs and always ends with changeUIAccordingToCurrentStatus, which lays out the views for the
 * resulting state. onActivityCreated must run first to set the initial state, get the controllers
 * and bind the views. onResume then re-runs the current state, so results stored while hidden are
 * acted on there.
 */
package com.meta.mm.ui.fragment;

import android.app.ActionBar;
import android.app.ActivityOptions;
import android.bluetooth.BluetoothDevice;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.meta.mm.R;
import com.meta.mm.controller.BluetoothController;
import com.meta.mm.controller.MetaManagerController;
import com.meta.mm.controller.MetawatchBluetoothController;
import com.meta.mm.controller.impl.MetawatchBluetoothControllerImpl;
import com.meta.mm.ui.adapter.DeviceDiscoveryListAdapter;
import com.meta.mm.ui.view.AnimatedButton;
import com.meta.mm.ui.view.GeogrotesqueTextView;
import com.meta.mm.utils.ApplicationUtil;
import com.meta.mm.utils.DialogUtils;
import com.meta.mm.utils.PhoneUtils;
import com.meta.mm.utils.UIUtils;

import java.util.Set;

/**
 * Fragment used for checking if the application needs to be updated, checking bluetooth status,
 * connecting with a Metawatch and checking if its firmware needs to be updated.
 */
public class OTASetupFragment extends AbstractOTAFragment {

    /**
     * Fourteen distinct int states, chained with +1 from INITIAL_STATE = 0 up to
     * FIRMWARE_IS_UP_TO_DATE_STATE = 13. Only the switches compare them, by equality, so the order
     * matters only in keeping each value unique. A new state inserted in the middle must also
     * become the base of the constant that follows it.
     */
    private interface SetupOTAFragmentStates {
        int INITIAL_STATE = 0;
        int LOADING_STATE = SetupOTAFragmentStates.INITIAL_STATE + 1;
        int METAMANAGER_UPDATE_REQUIRED_STATE = SetupOTAFragmentStates.LOADING_STATE + 1;
        int METAMANAGER_UPTODATE_STATE = SetupOTAFragmentStates.METAMANAGER_UPDATE_REQUIRED_STATE +
                1;
        int METAMANAGER_UPDATE_REQUIRED_CHECK_FAILED_STATE =
                SetupOTAFragmentStates.METAMANAGER_UPTODATE_STATE + 1;
        int BLUETOOTH_IS_OFF_STATE = SetupOTAFragmentStates
                .METAMANAGER_UPDATE_REQUIRED_CHECK_FAILED_STATE + 1;
        int BLUETOOTH_IS_ON_STATE = SetupOTAFragmentStates.BLUETOOTH_IS_OFF_STATE + 1;
        int CONNECTING_WITH_METAWATCH_STATE = SetupOTAFragmentStates.BLUETOOTH_IS_ON_STATE + 1;
        int CONNECTING_WITH_METAWATCH_FAILED_STATE = SetupOTAFragmentStates
                .CONNECTING_WITH_METAWATCH_STATE + 1;
        int CONNECTING_WITH_METAWATCH_SUCCESS_STATE =
                SetupOTAFragmentStates.CONNECTING_WITH_METAWATCH_FAILED_STATE + 1;
        int CHECKING_IF_FIRMWARE_UPDATE_IS_NEEDED_STATE = SetupOTAFragmentStates
                .CONNECTING_WITH_METAWATCH_SUCCESS_STATE + 1;
        int CHECKING_IF_FIRMWARE_UPDATE_IS_NEEDED_FAILED_STATE = SetupOTAFragmentStates
                .CHECKING_IF_FIRMWARE_UPDATE_IS_NEEDED_STATE + 1;
        int FIRMWARE_UPDATE_IS_NEEDED_STATE = SetupOTAFragmentStates
                .CHECKING_IF_FIRMWARE_UPDATE_IS_NEEDED_FAILED_STATE + 1;
        int FIRMWARE_IS_UP_TO_DATE_STATE =
                SetupOTAFragmentStates.FIRMWARE_UPDATE_IS_NEEDED_STATE + 1;
    }

    /**
     * Passed as the first argument of every onNextStepRequested call, so the receiver can tell
     * which step is asking.
     */
    public static final String TAG = "SetupOTAFragment";

    /**
     * Both controller fields are set in onActivityCreated from the same
     * MetawatchBluetoothControllerImpl.getInstance call, seen through two different interfaces.
     * They stay null until then.
     */
    private MetaManagerController mMetaManagerController;

    private MetawatchBluetoothController mMetawatchBluetoothController;

    /**
     * Written by every callback and by the button before it calls
     * performActionBasedOnCurrentState. Both switches read it, so it decides the next action and
     * the layout alike.
     */
    private int mCurrentStatus;

    private GeogrotesqueTextView mConnectionStatusText;

    private AnimatedButton mContinueButton;

    private ListView mPairedWatchList;

    private View mPairedWatchText;

    private View mProgressView;

    public static OTASetupFragment newInstance() {
        return new OTASetupFragment();
    }

    /**
     * The single button is dispatched by mCurrentStatus, not by view id, so its meaning changes
     * with the state. In any state without a case here, a click does nothing.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (mCurrentStatus) {
                case SetupOTAFragmentStates.BLUETOOTH_IS_OFF_STATE:
                    // The result comes back through mOnBluetoothStatusChangedListener, which moves
                    // the state to on or off and redraws.
                    mMetawatchBluetoothController.changeBluetoothStatus(true,
                            mOnBluetoothStatusChangedListener);
                    break;
                case SetupOTAFragmentStates.METAMANAGER_UPDATE_REQUIRED_STATE:
                    // Opens the intent from ApplicationUtil.getGooglePlayIntent with a fade
                    // animation, then finishes the hosting activity. The setup flow does not
                    // continue past this point.
                    startActivity(ApplicationUtil.getGooglePlayIntent(getApplicationContext()),
                            ActivityOptions.makeCustomAnimation(getApplicationContext(),
                                    R.anim.activity_alphain, R.anim.activity_alphaout).toBundle());
                    getActivity().finish();
                    break;
                case SetupOTAFragmentStates.BLUETOOTH_IS_ON_STATE:
                case SetupOTAFragmentStates.CONNECTING_WITH_METAWATCH_FAILED_STATE:
                    // Opens the system Bluetooth settings so the user can pair a watch. On return,
                    // onResume re-runs BLUETOOTH_IS_ON_STATE, which reads the bonded devices again
                    // and connects to one if any now exist. From the failed state it only redraws
                    // the device list.
                    startActivity(ApplicationUtil.getBluetoothSettingsIntent(),
                            ActivityOptions.makeCustomAnimation(getApplicationContext(),
                                    R.anim.activity_alphain, R.anim.activity_alphaout).toBundle());
                    break;
                case SetupOTAFragmentStates.FIRMWARE_UPDATE_IS_NEEDED_STATE:
                    // Hands off with false, while the automatic up-to-date path in
                    // performActionBasedOnCurrentState passes true.
                    mNextStepRequestedListener.onNextStepRequested(TAG, false, null);
                    break;
                case SetupOTAFragmentStates.CHECKING_IF_FIRMWARE_UPDATE_IS_NEEDED_FAILED_STATE:
                    // Retry goes back to the post-connection state, so
                    // performActionBasedOnCurrentState starts the firmware check again without
                    // reconnecting the watch.
                    mCurrentStatus = SetupOTAFragmentStates.CONNECTING_WITH_METAWATCH_SUCCESS_STATE;
                    performActionBasedOnCurrentState();
                    break;
                case SetupOTAFragmentStates.METAMANAGER_UPDATE_REQUIRED_CHECK_FAILED_STATE:
                    // Retry resets to INITIAL_STATE, which starts the app update check again from
                    // the beginning.
                    mCurrentStatus = SetupOTAFragmentStates.INITIAL_STATE;
                    performActionBasedOnCurrentState();
                default:
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener mOnItemClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list's adapter is the DeviceDiscoveryListAdapter filled with the bonded devices
            // in changeUIAccordingToCurrentStatus. The cast therefore expects getItem to return
            // the BluetoothDevice at that row.
            BluetoothDevice metawatchDevice = (BluetoothDevice) mPairedWatchList.getAdapter()
                    .getItem(position);
            connectWithDevice(metawatchDevice);
        }
    };

    private MetaManagerController.OnMetamanagerUpdateRequiredCallback
            mOnMetamanagerUpdateRequiredCallback =
            new MetaManagerController.OnMetamanagerUpdateRequiredCallback() {
                @Override
                public void isUpdateRequired(boolean isRequired) {
                    // The state is always stored, but it is only acted on while
                    // isFragmentVisible() is true. Otherwise the next onResume picks it up. For
                    // example, false stores METAMANAGER_UPTODATE_STATE, whose action then goes on
                    // to the Bluetooth check.
                    mCurrentStatus = (isRequired ? SetupOTAFragmentStates.METAMANAGER_UPDATE_REQUIRED_STATE
                            : SetupOTAFragmentStates.METAMANAGER_UPTODATE_STATE);
                    if (isFragmentVisible()) {
                        performActionBasedOnCurrentState();
                    }
                }

                @Override
                public void onUpdateRequiredCheckFailed() {
                    // A failed check leaves the screen showing a retry button that leads back to
                    // INITIAL_STATE.
                    mCurrentStatus = SetupOTAFragmentStates.METAMANAGER_UPDATE_REQUIRED_CHECK_FAILED_STATE;
                    if (isFragmentVisible()) {
                        performActionBasedOnCurrentState();
                    }
                }
            };

    private BluetoothController.OnBluetoothStatusChangedListener mOnBluetoothStatusChangedListener
            =
            new BluetoothController.OnBluetoothStatusChangedListener() {
                // Any value other than 1 counts as off. Unlike the other callbacks, this one calls
                // performActionBasedOnCurrentState with no visibility check. The controller calls
                // it, and so does the METAMANAGER_UPTODATE_STATE action directly.
                @Override
                public void onBluetoothStatusChanged(int newStatus) {
                    // 1 means bluetooth is on
                    if (newStatus == 1) {
                        mCurrentStatus = SetupOTAFragmentStates.BLUETOOTH_IS_ON_STATE;
                    } else {
                        mCurrentStatus = SetupOTAFragmentStates.BLUETOOTH_IS_OFF_STATE;
                    }
                    performActionBasedOnCurrentState();
                }
            };

    private MetawatchBluetoothController.OnFirmwareAvailabilityCallback
            mOnFirmwareAvailabilityCallback =
            new MetawatchBluetoothController.OnFirmwareAvailabilityCallback() {
                @Override
                public void onFirmwareAvailable(boolean isAvailable) {
                    // A true result stops on a button that hands off with false. A false result
                    // goes through FIRMWARE_IS_UP_TO_DATE_STATE, which hands off on its own with
                    // true.
                    mCurrentStatus = (isAvailable ? SetupOTAFragmentStates.FIRMWARE_UPDATE_IS_NEEDED_STATE
                            : SetupOTAFragmentStates.FIRMWARE_IS_UP_TO_DATE_STATE);
                    if (isFragmentVisible()) {
                        performActionBasedOnCurrentState();
                    }
                }

                @Override
                public void onCheckFailed() {
                    // Leads to a retry button that restarts only the firmware check.
                    mCurrentStatus = SetupOTAFragmentStates.CHECKING_IF_FIRMWARE_UPDATE_IS_NEEDED_FAILED_STATE;
                    if (isFragmentVisible()) {
                        performActionBasedOnCurrentState();
                    }
                }
            };

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_otasetup, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The state is reset here, so each time the activity is created the flow restarts from the
        // app update check. initUI binds the views now, before onResume first calls
        // performActionBasedOnCurrentState, which touches them.
        mCurrentStatus = SetupOTAFragmentStates.INITIAL_STATE;
        mMetaManagerController = MetawatchBluetoothControllerImpl.getInstance(
                getApplicationContext());
        mMetawatchBluetoothController = MetawatchBluetoothControllerImpl.getInstance(
                getApplicationContext());
        initUI(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-runs the stored state on every resume. INITIAL_STATE starts the first check here.
        // States stored by callbacks while the fragment was hidden are acted on here. States with
        // no action, such as LOADING_STATE, are only redrawn.
        performActionBasedOnCurrentState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listener registered in the METAMANAGER_UPTODATE_STATE action. The null check
        // covers a fragment destroyed before onActivityCreated assigned the controller.
        if (mMetawatchBluetoothController != null) {
            mMetawatchBluetoothController.removeOnBluetoothStatusChangedListener(
                    mOnBluetoothStatusChangedListener);
        }
    }

    @Override
    protected void setupActionBar(ActionBar actionBar) {

    }

    @Override
    protected void initUI(Bundle savedInstanceState) {
        /** get UI views **/
        mContinueButton = (AnimatedButton) findViewById(R.id.fragment_otasetup_button);
        mProgressView = findViewById(R.id.fragment_otasetup_progressview);
        mConnectionStatusText = (GeogrotesqueTextView) findViewById(R.id.fragment_otasetup_statustext);
        mPairedWatchList = (ListView) findViewById(R.id.fragment_otasetup_devicelist);
        mPairedWatchText = findViewById(R.id.fragment_otasetup_chooseyourdevicetext);

        /** setup listeners **/
        mContinueButton.setOnClickListener(mOnClickListener);
        mPairedWatchList.setOnItemClickListener(mOnItemClickListener);

        /** perform animations **/
        animateInitialViews();
    }

    private void animateInitialViews() {

    }

    /**
     * Starts the work for states that have one, and may move the state as it does so. It can
     * recurse through the listeners: in the up-to-date state, the Bluetooth listener calls back
     * in, and can reach connectWithDevice, which calls in again. Each call ends by redrawing for
     * whatever state is current at that point.
     */
    private void performActionBasedOnCurrentState() {
        switch (mCurrentStatus) {
            case SetupOTAFragmentStates.INITIAL_STATE:
                // Moving to LOADING_STATE means later resumes only redraw the loading layout and
                // do not start a second check.
                mMetaManagerController.getIsMetaManagerUpdateRequired(
                        mOnMetamanagerUpdateRequiredCallback);
                mCurrentStatus = SetupOTAFragmentStates.LOADING_STATE;
                break;
            case SetupOTAFragmentStates.METAMANAGER_UPTODATE_STATE:
                // Registers for later Bluetooth changes, then feeds the current status straight to
                // the same listener as 1 (on) or 2 (off). The state becomes BLUETOOTH_IS_ON_STATE
                // or BLUETOOTH_IS_OFF_STATE, and that state's action runs at once, nested in this
                // call.
                mMetawatchBluetoothController.addOnBluetoothStatusChangedListener(
                        mOnBluetoothStatusChangedListener);
                // 1 means bluetooth is on, 2 that it is off
                mOnBluetoothStatusChangedListener.onBluetoothStatusChanged(
                        (mMetawatchBluetoothController.isBluetoothActivated()
                                ? 1
                                : 2));
                break;
            case SetupOTAFragmentStates.BLUETOOTH_IS_ON_STATE:
                // With at least one bonded watch, it connects to whichever device the set's
                // iterator returns first, without asking the user. With none, the state stays
                // BLUETOOTH_IS_ON_STATE, and the layout shows the "pair first watch" button.
                Set<BluetoothDevice> bondedMetawatchDevices
                        = mMetawatchBluetoothController.getBoundedMetawatchDevices();
                if (!bondedMetawatchDevices.isEmpty()) {
                    connectWithDevice(bondedMetawatchDevices.iterator().next());
                }
                break;
            case SetupOTAFragmentStates.CONNECTING_WITH_METAWATCH_SUCCESS_STATE:
                // The state moves to the checking state before the request is issued. The layout
                // then shows the checking text, and a result that arrives during the call is not
                // overwritten afterwards.
                mCurrentStatus =
                        SetupOTAFragmentStates.CHECKING_IF_FIRMWARE_UPDATE_IS_NEEDED_STATE;
                mMetawatchBluetoothController.loadUpdateFirmwareIsAvailable(
                        mOnFirmwareAvailabilityCallback);
                break;
            case SetupOTAFragmentStates.FIRMWARE_IS_UP_TO_DATE_STATE:
                // Ends this fragment's flow without user input. There is no matching layout case,
                // so the views stay as they were.
                PhoneUtils.vibrateShort(getApplicationContext());
                mNextStepRequestedListener.onNextStepRequested(TAG, true, null);
                break;
            default:
                break;
        }
        changeUIAccordingToCurrentStatus();
    }

    /**
     * Lays out the status text, progress view, button, list and list label for each state.
     * CONNECTING_WITH_METAWATCH_SUCCESS_STATE and FIRMWARE_IS_UP_TO_DATE_STATE have no case and
     * leave the views unchanged. The same button is reused across states, so every branch that
     * shows it sets background, colour, size, typeface and pulse again; otherwise the previous
     * state's look would carry over.
     */
    private void changeUIAccordingToCurrentStatus() {
        switch (mCurrentStatus) {
            case SetupOTAFragmentStates.INITIAL_STATE:
            case SetupOTAFragmentStates.LOADING_STATE:
            case SetupOTAFragmentStates.METAMANAGER_UPTODATE_STATE:
                mConnectionStatusText.setVisibility(View.VISIBLE);
                mConnectionStatusText
                        .setText(R.string.setup_ota_preparing_watch_text, true);
                mProgressView.setVisibility(View.VISIBLE);
                mContinueButton.setVisibility(View.GONE);
                mPairedWatchList.setVisibility(View.GONE);
                mPairedWatchText.setVisibility(View.GONE);
                break;
            case SetupOTAFragmentStates.METAMANAGER_UPDATE_REQUIRED_STATE:
                mConnectionStatusText.setVisibility(View.VISIBLE);
                mConnectionStatusText
                        .setText(R.string.setup_ota_update_required_text, true);
                mProgressView.setVisibility(View.GONE);
                mContinueButton.setText(R.string.setup_ota_update_button);
                mContinueButton.setVisibility(View.VISIBLE);
                // Restores the filled blue look, which the "pair another device" branch replaces
                // with a transparent background.
                mContinueButton.setBackground(
                        getResources().
                                getDrawable(R.drawable.background_button_blue));
                mContinueButton.setTextColor(getResources().
                        getColor(android.R.color.white));
                // getDimension returns pixels, and pixelToSp converts them before they are passed
                // to setTextSize.
                mContinueButton.setTextSize(UIUtils.pixelToSp(
                        getResources().
                                getDimension(R.dimen.text_big), getApplicationContext()));
                mContinueButton.setTypeface(null, Typeface.BOLD);
                mContinueButton.startPulse();
                mPairedWatchList.setVisibility(View.GONE);
                mPairedWatchText.setVisibility(View.GONE);
                // The vibration fires on every redraw of this state, including the one each
                // onResume does.
                PhoneUtils.vibrateShort(getApplicationContext());
                break;
            case SetupOTAFragmentStates.METAMANAGER_UPDATE_REQUIRED_CHECK_FAILED_STATE:
                mConnectionStatusText.setVisibility(View.VISIBLE);
                mConnectionStatusText
                        .setText(R.string.setup_ota_initialization_failed_text, true);
                mProgressView.setVisibility(View.GONE);
                mContinueButton.setText(R.string.setup_ota_retry_button);
                mContinueButton.setVisibility(View.VISIBLE);
                mContinueButton.setBackground(
                        getResources().
                                getDrawable(R.drawable.background_button_blue));
                mContinueButton.setTextColor(getResources().
                        getColor(android.R.color.white));
                mContinueButton.setTextSize(UIUtils.pixelToSp(
                        getResources().
                                getDimension(R.dimen.text_big), getApplicationContext()));
                mContinueButton.setTypeface(null, Typeface.BOLD);
                mContinueButton.startPulse();
                mPairedWatchList.setVisibility(View.GONE);
                mPairedWatchText.setVisibility(View.GONE);
                PhoneUtils.vibrateShort(getApplicationContext());
                break;
            case SetupOTAFragmentStates.BLUETOOTH_IS_OFF_STATE:
                mConnectionStatusText.setVisibility(View.VISIBLE);
                mConnectionStatusText
                        .setText(R.string.setup_ota_bluetooth_needed_text, true);
                mProgressView.setVisibility(View.GONE);
                mContinueButton.setText(R.string.setup_ota_enable_bluetooth_button);
                mContinueButton.setVisibility(View.VISIBLE);
                mContinueButton.setBackground(
                        getResources().
                                getDrawable(R.drawable.background_button_blue));
                mContinueButton.setTextColor(getResources().
                        getColor(android.R.color.white));
                mContinueButton.setTextSize(UIUtils.pixelToSp(
                        getResources().
                                getDimension(R.dimen.text_big), getApplicationContext()));
                mContinueButton.setTypeface(null, Typeface.BOLD);
                mContinueButton.startPulse();
                mPairedWatchList.setVisibility(View.GONE);
                mPairedWatchText.setVisibility(View.GONE);
                break;
            case SetupOTAFragmentStates.BLUETOOTH_IS_ON_STATE:
            case SetupOTAFragmentStates.CONNECTING_WITH_METAWATCH_FAILED_STATE:
                // A new adapter is built from the current bonded devices on each redraw, so the
                // list reflects pairings made in the settings screen.
                DeviceDiscoveryListAdapter pairedDeviceAdapter =
                        new DeviceDiscoveryListAdapter(getActivity());
                pairedDeviceAdapter.setDevices(
                        mMetawatchBluetoothController.getBoundedMetawatchDevices());
                mPairedWatchList.setAdapter(pairedDeviceAdapter);
                mProgressView.setVisibility(View.GONE);
                mContinueButton.setVisibility(View.VISIBLE);
                // With devices, the list is shown and the button becomes a plain, non-pulsing
                // "pair another device" link. With none, the status text and a pulsing primary
                // button are shown instead.
                if (mPairedWatchList.getAdapter().getCount() > 0) {
                    mConnectionStatusText.setVisibility(View.GONE);
                    mContinueButton.setText(R.string.setup_ota_pair_another_device_button);
                    mContinueButton.setBackgroundColor(
                            getResources().getColor(android.R.color.transparent));
                    mContinueButton.setTextColor(getResources().getColor(R.color.blue));
                    mContinueButton.setTextSize(UIUtils.pixelToSp(
                            getResources().getDimension(R.dimen.text_normal),
                            getApplicationContext()));
                    mContinueButton.setTypeface(null, Typeface.NORMAL);
                    mContinueButton.disablePulse();
                    mPairedWatchList.setVisibility(View.VISIBLE);
                    mPairedWatchText.setVisibility(View.VISIBLE);
                } else {
                    mConnectionStatusText.setVisibility(View.VISIBLE);
                    mConnectionStatusText
                            .setText(R.string.setup_ota_no_device_paired_text, true);
                    mContinueButton.setText(R.string.setup_ota_pair_first_watch_button);
                    mContinueButton.setBackground(
                            getResources().
                                    getDrawable(R.drawable.background_button_blue));
                    mContinueButton.setTextColor(getResources().
                            getColor(android.R.color.white));
                    mContinueButton.setTextSize(UIUtils.pixelToSp(
                            getResources().
                                    getDimension(R.dimen.text_big), getApplicationContext()));
                    mContinueButton.setTypeface(null, Typeface.BOLD);
                    mContinueButton.startPulse();
                    mPairedWatchList.setVisibility(View.GONE);
                    mPairedWatchText.setVisibility(View.GONE);
                }
                break;
            case SetupOTAFragmentStates.CONNECTING_WITH_METAWATCH_STATE:
                mConnectionStatusText.setVisibility(View.VISIBLE);
                mConnectionStatusText
                        .setText(R.string.setup_ota_connecting_with_watch_text, true);
                mProgressView.setVisibility(View.VISIBLE);
                mContinueButton.setVisibility(View.GONE);
                mPairedWatchList.setVisibility(View.GONE);
                mPairedWatchText.setVisibility(View.GONE);
                break;
            case SetupOTAFragmentStates.CHECKING_IF_FIRMWARE_UPDATE_IS_NEEDED_STATE:
                mConnectionStatusText.setVisibility(View.VISIBLE);
                mConnectionStatusText
                        .setText(R.string.setup_ota_checking_firmware_text, true);
                mProgressView.setVisibility(View.VISIBLE);
                mContinueButton.setVisibility(View.GONE);
                mPairedWatchList.setVisibility(View.GONE);
                mPairedWatchText.setVisibility(View.GONE);
                break;
            case SetupOTAFragmentStates.CHECKING_IF_FIRMWARE_UPDATE_IS_NEEDED_FAILED_STATE:
                mConnectionStatusText.setVisibility(View.VISIBLE);
                mConnectionStatusText
                        .setText(R.string.setup_ota_checking_firmware_failed_text, true);
                mProgressView.setVisibility(View.GONE);
                mContinueButton.setText(R.string.setup_ota_retry_button);
                mContinueButton.setVisibility(View.VISIBLE);
                mContinueButton.setBackground(
                        getResources().
                                getDrawable(R.drawable.background_button_blue));
                mContinueButton.setTextColor(getResources().
                        getColor(android.R.color.white));
                mContinueButton.setTextSize(UIUtils.pixelToSp(
                        getResources().
                                getDimension(R.dimen.text_big), getApplicationContext()));
                mContinueButton.setTypeface(null, Typeface.BOLD);
                mContinueButton.startPulse();
                mPairedWatchList.setVisibility(View.GONE);
                mPairedWatchText.setVisibility(View.GONE);
                PhoneUtils.vibrateShort(getApplicationContext());
                break;
            case SetupOTAFragmentStates.FIRMWARE_UPDATE_IS_NEEDED_STATE:
                mConnectionStatusText.setVisibility(View.VISIBLE);
                mConnectionStatusText
                        .setText(R.string.setup_ota_checking_firmware_ready_to_update_text, true);
                mProgressView.setVisibility(View.GONE);
                mContinueButton.setText(R.string.setup_ota_update_button);
                mContinueButton.setVisibility(View.VISIBLE);
                mContinueButton.setBackground(
                        getResources().
                                getDrawable(R.drawable.background_button_blue));
                mContinueButton.setTextColor(getResources().
                        getColor(android.R.color.white));
                mContinueButton.setTextSize(UIUtils.pixelToSp(
                        getResources().
                                getDimension(R.dimen.text_big), getApplicationContext()));
                mContinueButton.setTypeface(null, Typeface.BOLD);
                mContinueButton.startPulse();
                mPairedWatchList.setVisibility(View.GONE);
                mPairedWatchText.setVisibility(View.GONE);
                PhoneUtils.vibrateShort(getApplicationContext());
                break;
            default:
                break;
        }
    }

    /**
     * Moves to CONNECTING_WITH_METAWATCH_STATE before pairMetawatch is called, so the connecting
     * layout is up while pairing runs. The listener stores success or failure the same way the
     * other callbacks do. Success leads to the firmware check. Failure redraws the device list and
     * shows a dialog.
     */
    private void connectWithDevice(BluetoothDevice device) {
        mCurrentStatus = SetupOTAFragmentStates.CONNECTING_WITH_METAWATCH_STATE;
        mMetawatchBluetoothController.pairMetawatch(device,
                new MetawatchBluetoothController.OnMetawatchPairedListener() {
                    @Override
                    public void onMetawatchConnected() {
                        // runOnUiThread keeps view changes on the UI thread, whichever thread
                        // reports the result. If the fragment is not visible, only the state is
                        // stored and the next onResume() acts on it.
                        if (isFragmentVisible()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mCurrentStatus = SetupOTAFragmentStates.CONNECTING_WITH_METAWATCH_SUCCESS_STATE;
                                    performActionBasedOnCurrentState();
                                }
                            });
                        } else {
                            mCurrentStatus = SetupOTAFragmentStates.CONNECTING_WITH_METAWATCH_SUCCESS_STATE;
                        }
                    }

                    @Override
                    public void onMetawatchConnectionFailed() {
                        if (isFragmentVisible()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mCurrentStatus = SetupOTAFragmentStates.CONNECTING_WITH_METAWATCH_FAILED_STATE;
                                    performActionBasedOnCurrentState();
                                    // The dialog is shown after the redraw, so it appears over the
                                    // device list that lets the user pick again.
                                    DialogUtils.createAcceptDialog(getActivity(),
                                            getString(R.string.dialog_error), null,
                                            getString(R.string.setup_ota_pairing_failed_text),
                                            null, null);
                                }
                            });
                        } else {
                            mCurrentStatus = SetupOTAFragmentStates.CONNECTING_WITH_METAWATCH_FAILED_STATE;
                        }
                    }
                });
        // CONNECTING_WITH_METAWATCH_STATE has no action, so this call only redraws the connecting
        // layout.
        performActionBasedOnCurrentState();
    }

}

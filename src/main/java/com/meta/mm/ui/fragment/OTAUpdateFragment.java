/*
 * Runs a firmware update on the paired watch through the Bluetooth controller singleton and shows
 * its progress in three screen states. On first creation it starts the update. After recreation it
 * reads the saved state from the bundle and calls the controller's restore method with the same
 * callback. Progress callbacks move the state from preparing to updating, then to waiting once
 * progress reaches 100. The final result callback reports success, or a formatted error message,
 * to mNextStepRequestedListener. onResume redraws the views from mCurrentStatus, so the saved
 * state decides what reappears after recreation.
 */
package com.meta.mm.ui.fragment;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.meta.mm.R;
import com.meta.mm.controller.MetawatchBluetoothController;
import com.meta.mm.controller.impl.MetawatchBluetoothControllerImpl;
import com.meta.mm.downloader.WirelessDownloader;
import com.meta.mm.ui.view.GeogrotesqueTextView;
import com.meta.mm.utils.LogUtils;

/**
 * Fragment used to update the watch to the latest firmware.
 */
public class OTAUpdateFragment extends AbstractOTAFragment {

    public static final String TAG = "OTAUpdateFragment";

    /**
     * Bundle key used by onSaveInstanceState to store mCurrentStatus and by onActivityCreated to
     * read it back.
     */
    private static final String CURRENT_STATUS_PARAMETER = "UpdateUpdateFragment:Current_status";

    private View mProgressView;
    private ProgressBar mProgressBar;
    private GeogrotesqueTextView mStatusText;

    /**
     * Holds one of the OTAUpdateFragmentStates values, which selects the views shown by
     * changeUIAccordingToCurrentStatus.
     */
    private int mCurrentStatus;

    /**
     * Passed to the controller on both the start path and the restore path, so progress and
     * results reach this fragment either way.
     */
    private MetawatchBluetoothController.OnFirmwareUpdateCallback mOnFirmwareUpdateCallback = new MetawatchBluetoothController.OnFirmwareUpdateCallback() {

        @Override
        public void onFirmwareUpdated(int errorCode) {
            // INSTALL_SUCCESSFUL means success; the other codes select the error message
            if (errorCode == WirelessDownloader.INSTALL_SUCCESSFUL) {
                // Success is reported with a null message.
                mNextStepRequestedListener.onNextStepRequested(TAG, true, null);
            } else {
                String errorMessage = "";
                if (errorCode == WirelessDownloader.INSTALL_FAILED_ACK_TIMEOUT) {
                    // For each known failure code, the code itself is passed as the argument of
                    // that message's format string.
                    errorMessage = String.format(getString(R.string.ota_update_failed_ack_timeout_text), errorCode);
                } else if (errorCode == WirelessDownloader.INSTALL_FAILED_REBOOT_TIMEOUT) {
                    errorMessage = String.format(getString(R.string.ota_update_failed_reboot_timeout_text), errorCode);
                } else if (errorCode == WirelessDownloader.INSTALL_FAILED_DISCONNECTED) {
                    errorMessage = String.format(getString(R.string.ota_update_failed_disconnected_text), errorCode);
                } else if (errorCode == WirelessDownloader.INSTALL_FAILED_ERROR_VERSION) {
                    errorMessage = String.format(getString(R.string.ota_update_failed_version_error_text), errorCode);
                } else if (errorCode == WirelessDownloader.DOWNLOAD_FAILED) {
                    errorMessage = String.format(getString(R.string.ota_update_failed_download_error_text), errorCode);
                } else {
                    // Codes not matched above are formatted as hexadecimal text, for example 255
                    // becomes "ff".
                    errorMessage = String.format(getString(R.string.ota_update_failed_please_try_it_again_text),
                            Integer.toHexString(errorCode));
                }
                // Every failure code, known or not, is reported with false and the built message.
                mNextStepRequestedListener.onNextStepRequested(TAG, false, errorMessage);
            }
        }

        @Override
        public void onFirmwareUpdatedProgress(int progress) {
            // Progress is applied only while isFragmentVisible returns true; otherwise neither the
            // state nor the bar changes.
            if (isFragmentVisible()) {
                LogUtils.LOGD(TAG, "onFirmwareUpdatedProgress " + progress);
                // The first visible progress event switches the screen from the spinner view to
                // the progress bar, and does so only once.
                if (mCurrentStatus != OTAUpdateFragmentStates.UPDATING_STATE) {
                    mCurrentStatus = OTAUpdateFragmentStates.UPDATING_STATE;
                    changeUIAccordingToCurrentStatus();
                }
                mProgressBar.setProgress(progress);
                // Only an exact value of 100 moves the state to waiting, which swaps the bar back
                // to the spinner view with the "almost done" text.
                if (progress == 100) {
                    mCurrentStatus = OTAUpdateFragmentStates.WAITING_FOR_SUCCESS_STATE;
                    changeUIAccordingToCurrentStatus();
                }
            }
        }
    };

    /**
     * These are plain ints so that they can be stored in and read from the Bundle.
     */
    private interface OTAUpdateFragmentStates {
        public static final int PREPARING_UPDATE_STATE = 0;
        public static final int UPDATING_STATE = 1;
        public static final int WAITING_FOR_SUCCESS_STATE = 2;
    }

    public static OTAUpdateFragment newInstance() {
        return new OTAUpdateFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_otaupdate, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initUI runs before any state is set, so the views exist before onResume redraws them.
        initUI(savedInstanceState);
        // A null bundle means a fresh start, so the update is started. Otherwise the saved state
        // is restored and the restore method is called instead of starting the update again.
        if (savedInstanceState == null) {
            mCurrentStatus = OTAUpdateFragmentStates.PREPARING_UPDATE_STATE;
            MetawatchBluetoothControllerImpl.getInstance(getApplicationContext())
                    .updateMetawatchToLatestFirmware(mOnFirmwareUpdateCallback);
        } else {
            mCurrentStatus = savedInstanceState.getInt(CURRENT_STATUS_PARAMETER);
            MetawatchBluetoothControllerImpl.getInstance(getApplicationContext())
                    .restoreUpdateMetawatchToLatestFirmware(mOnFirmwareUpdateCallback);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on every resume, which is how a restored state appears on screen.
        changeUIAccordingToCurrentStatus();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    protected void setupActionBar(ActionBar actionBar) {

    }

    @Override
    protected void initUI(Bundle savedInstanceState) {
        mProgressView = findViewById(R.id.fragment_otaupdate_progressview);
        mProgressBar = (ProgressBar)findViewById(R.id.fragment_otaupdate_progressbar);
        mStatusText = (GeogrotesqueTextView)findViewById(R.id.fragment_otaupdate_statustext);

        animateInitialViews();
    }

    private void animateInitialViews() {
    }

    /**
     * There is no default branch, so a value outside the three states leaves the views unchanged.
     */
    private void changeUIAccordingToCurrentStatus() {
        switch (mCurrentStatus) {
            case OTAUpdateFragmentStates.PREPARING_UPDATE_STATE:
                mProgressView.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                mStatusText.setVisibility(View.VISIBLE);
                mStatusText.setText(R.string.ota_update_preparing_update_text, true);
                break;

            case OTAUpdateFragmentStates.UPDATING_STATE:
                mProgressView.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                mStatusText.setVisibility(View.VISIBLE);
                mStatusText.setText(R.string.ota_update_updating_firmware_text, true);
                break;

            case OTAUpdateFragmentStates.WAITING_FOR_SUCCESS_STATE:
                mProgressView.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                mStatusText.setVisibility(View.VISIBLE);
                mStatusText.setText(R.string.ota_update_almost_done_text, true);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the current state so that onActivityCreated can restore it after recreation.
        outState.putInt(CURRENT_STATUS_PARAMETER, mCurrentStatus);
    }
}

/*
 * Shows a screen whose single button calls mNextStepRequestedListener.onNextStepRequested with
 * this class's TAG and true. Views are bound in initUI, which onActivityCreated calls once the
 * layout from onCreateView exists.
 */
package com.meta.mm.ui.fragment;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meta.mm.R;
import com.meta.mm.controller.MetawatchBluetoothController;
import com.meta.mm.controller.impl.MetawatchBluetoothControllerImpl;

/**
 * Fragment shown as a step of the OTA firmware update process; its button requests the next step.
 */
public class OTASuccessFragment extends AbstractOTAFragment {

    public static final String TAG = "OTASuccessFragment";

    private MetawatchBluetoothController mMetawatchBluetoothController;

    public static OTASuccessFragment newInstance() {
        return new OTASuccessFragment();
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dispatches on the view id. Only the one button registers this listener, so any other
            // id falls through and does nothing.
            switch (v.getId()) {
                case R.id.fragment_otasuccess_button:
                    mNextStepRequestedListener.onNextStepRequested(TAG, true, null);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_otasuccess, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mMetawatchBluetoothController = MetawatchBluetoothControllerImpl.getInstance(
                getApplicationContext());
        initUI(savedInstanceState);
    }

    @Override
    protected void setupActionBar(ActionBar actionBar) {

    }

    @Override
    protected void initUI(Bundle savedInstanceState) {
        findViewById(R.id.fragment_otasuccess_button).setOnClickListener(mOnClickListener);
        animateInitialViews();
    }

    private void animateInitialViews() {

    }

}

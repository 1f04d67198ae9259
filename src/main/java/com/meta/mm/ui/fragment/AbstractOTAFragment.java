/*
 * Base for fragments in the OTA step sequence: the host activity must implement the step listener,
 * the reference is held only while attached, and the instance is retained across activity
 * recreation. Subclasses report each step's name, success and result through the listener.
 */
package com.meta.mm.ui.fragment;

import android.app.Activity;
import android.os.Bundle;

public abstract class AbstractOTAFragment extends AbstractFragment {

    public interface OnNextStepRequestedListener {
        public void onNextStepRequested(String currentStep, boolean isStepSuccessful, String stepResult);
    }

    protected OnNextStepRequestedListener mNextStepRequestedListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mNextStepRequestedListener = (OnNextStepRequestedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnNextStepRequestedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A retained instance outlives its activity, so onAttach assigns the listener again for
        // each new host.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mNextStepRequestedListener = null;
    }

}

/*
 * Base for tutorial step fragments; the host activity must implement the listener, which
 * subclasses call with the finished step's name. The reference is cleared on detach so the old
 * activity is not held.
 */
package com.meta.mm.ui.fragment;

import android.app.Activity;

public abstract class AbstractTutorialFragment extends AbstractFragment {

    public interface OnNextStepRequestedListener {
        public void onNextStepRequested(String currentStep);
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
    public void onDetach() {
        super.onDetach();
        mNextStepRequestedListener = null;
    }
}

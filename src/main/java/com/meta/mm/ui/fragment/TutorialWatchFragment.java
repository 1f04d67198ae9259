/*
 * Shows the first tutorial screen from a static layout, then fills its image and two labels in
 * initUI once the activity exists. Tapping the step's button reports TAG to the next-step listener
 * inherited from AbstractTutorialFragment.
 */
package com.meta.mm.ui.fragment;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meta.mm.R;

/**
 * First tutorial step: the watch with the labels of its buttons.
 */
public class TutorialWatchFragment extends AbstractTutorialFragment {

    /**
     * Also serves as the step id passed to the next-step listener.
     */
    public static final String TAG = "TutorialWatchFragment";

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Only the next button is wired to this listener; any other id falls through with no
            // effect.
            switch (view.getId()) {
                case R.id.fragment_tutorialwatch_button:
                    // The listener field comes from the base class and is not null-checked here,
                    // so it must be set before the button can be tapped.
                    mNextStepRequestedListener.onNextStepRequested(TAG);
                    break;
            }
        }

    };

    public static TutorialWatchFragment newInstance() {
        return new TutorialWatchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorialwatch, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initUI runs after onCreateView has returned the inflated layout, so the views it looks
        // up already exist.
        initUI(savedInstanceState);
    }

    /**
     * Left empty: this step makes no action bar changes.
     */
    @Override
    protected void setupActionBar(ActionBar actionBar) {

    }

    @Override
    protected void initUI(Bundle savedInstanceState) {
        findViewById(R.id.fragment_tutorialwatch_button).setOnClickListener(mOnClickListener);
        ((ImageView) findViewById(R.id.fragment_tutorialwatch_watchimage))
                .setImageResource(R.drawable.image_tutorial_white_watch);
        ((TextView) findViewById(R.id.fragment_tutorialwatch_backexit_text))
                .setText(R.string.tutorial_backexit_text);
        ((TextView) findViewById(R.id.fragment_tutorialwatch_nextenter_text))
                .setText(R.string.tutorial_nextenter_text);
    }
}

/*
 * Tutorial step that fills the shared image layout with the back/next picture and text. Its button
 * reports this step's TAG to mNextStepRequestedListener.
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
 * Tutorial step where the user is shown what the 'back' and 'next' buttons
 * are for on the watch
 */
public class TutorialBackNextFragment extends AbstractTutorialFragment {

    public static final String TAG = "TutorialBackNextFragment";

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // The button id belongs to the shared image layout, so TutorialDownUpFragment
                // matches the same id.
                case R.id.fragment_tutorialimage_button:
                    mNextStepRequestedListener.onNextStepRequested(TAG);
                    break;
            }
        }

    };

    public static TutorialBackNextFragment newInstance() {
        return new TutorialBackNextFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // TutorialDownUpFragment inflates the same layout; only the image and text set in initUI
        // differ.
        return inflater.inflate(R.layout.fragment_tutorialimage,
                container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initUI(savedInstanceState);
    }

    @Override
    protected void setupActionBar(ActionBar actionBar) {

    }

    @Override
    protected void initUI(Bundle savedInstanceState) {
        // Content is set in code here because the layout is shared between steps.
        findViewById(R.id.fragment_tutorialimage_button).setOnClickListener(
                mOnClickListener);
        ((ImageView) findViewById(R.id.fragment_tutorialimage_image))
                .setImageResource(R.drawable.image_tutorial_back_next);
        ((TextView) findViewById(R.id.fragment_tutorialimage_text))
                .setText(R.string.tutorial_backnext_explanation_text);
    }
}

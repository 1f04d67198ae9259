/*
 * Tutorial step that fills the shared image layout with the down/up picture and text. Its button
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
 * Tutorial step where the user is shown what the 'down' and 'up' buttons
 * are for on the watch
 */
public class TutorialDownUpFragment extends AbstractTutorialFragment {

    public static final String TAG = "TutorialDownUpFragment";

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // Same button id as in TutorialBackNextFragment, because both steps inflate the
                // same layout.
                case R.id.fragment_tutorialimage_button:
                    mNextStepRequestedListener.onNextStepRequested(TAG);
                    break;
            }
        }

    };

    public static TutorialDownUpFragment newInstance() {
        return new TutorialDownUpFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Shares this layout with TutorialBackNextFragment; the step-specific image and text are
        // set in initUI.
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
        // Image and text are set in code because the layout itself carries no step-specific
        // content.
        findViewById(R.id.fragment_tutorialimage_button).setOnClickListener(
                mOnClickListener);
        ((ImageView) findViewById(R.id.fragment_tutorialimage_image))
                .setImageResource(R.drawable.image_tutorial_up_down);
        ((TextView) findViewById(R.id.fragment_tutorialimage_text))
                .setText(R.string.tutorial_downup_explanation_text);
    }
}

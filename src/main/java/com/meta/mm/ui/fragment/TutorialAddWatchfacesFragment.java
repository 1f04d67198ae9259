/*
 * Tutorial step that shows a fixed image and explanation about adding watchfaces. Its only button
 * reports this step's TAG to mNextStepRequestedListener so that the next step can be shown.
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
 * Tutorial step that explains to the user how to add watchfaces.
 */
public class TutorialAddWatchfacesFragment extends AbstractTutorialFragment {

    public static final String TAG = "TutorialAddWatchfacesFragment";

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Only the tutorial button is registered with this listener, so other ids never reach
            // it.
            switch (view.getId()) {
                case R.id.fragment_tutorialaddwatchface_button:
                    mNextStepRequestedListener.onNextStepRequested(TAG);
                    break;
            }
        }

    };

    public static TutorialAddWatchfacesFragment newInstance() {
        return new TutorialAddWatchfacesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Uses its own layout, unlike the back/next and down/up steps, which share the image
        // layout.
        return inflater.inflate(
                R.layout.fragment_tutorialdaddwatchface, container, false);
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
        // The button, image and text are all wired here after the view exists, because
        // onActivityCreated calls initUI.
        findViewById(R.id.fragment_tutorialaddwatchface_button)
                .setOnClickListener(mOnClickListener);
        ((ImageView) findViewById(R.id.fragment_tutorialaddwatchface_image))
                .setImageResource(R.drawable.image_tutorial_add_watchfaces);
        ((TextView) findViewById(R.id.fragment_tutorialaddwatchface_text))
                .setText(R.string.tutorial_addwatchfaces_explanation_text);
    }
}

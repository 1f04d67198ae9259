/*
 * Terms step that shows the agreement text with a clickable link to the terms address. Pressing
 * the start button records EULA acceptance through the user profile controller and advances with
 * true. This screen has no decline path.
 */
package com.meta.mm.ui.fragment;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.meta.mm.R;
import com.meta.mm.controller.UserProfileController;
import com.meta.mm.controller.impl.UserProfileControllerImpl;

public class TermsAndConditionsFragment extends AbstractOTAFragment {

    public static final String TAG = "TermsAndConditionsFragment";

    private Button mStartButton;

    /**
     * Assigned in onActivityCreated before initUI, so it is available before the button can be
     * clicked.
     */
    private UserProfileController mUserProfileController;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Acceptance is stored before the next step is requested.
            mUserProfileController.setEULAAcceptance(true);
            mNextStepRequestedListener.onNextStepRequested(TAG, true, null);
        }
    };

    public static TermsAndConditionsFragment newInstance() {
        return new TermsAndConditionsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_termsandconditions, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mUserProfileController = UserProfileControllerImpl.getInstance(getApplicationContext());
        initUI(savedInstanceState);
    }

    @Override
    protected void setupActionBar(ActionBar actionBar) {
    }

    @Override
    protected void initUI(Bundle savedInstanceState) {
        mStartButton = (Button)findViewById(R.id.fragment_termsandconditions_button);
        mStartButton.setOnClickListener(mOnClickListener);

        TextView termsTextView = (TextView) findViewById(R.id.fragment_termsandconditions_agree);
        // The terms address is inserted into the agreement string, and the result is rendered as
        // HTML so that it can hold a link.
        termsTextView.setText(Html.fromHtml(getString(
                R.string.terms_and_conditions_agree_terms, getString(R.string.terms_url))));
        // Without LinkMovementMethod the link would be shown but taps on it would do nothing.
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}

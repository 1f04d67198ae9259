/*
 * Email sign-up step that prefills the stored email and asks the user to confirm it. "Yes"
 * validates both fields, saves the first one, advances with true and marks the form as seen. "No"
 * advances with false and marks the form as seen without saving anything. Validation errors appear
 * as boxes under the field that failed.
 */
package com.meta.mm.ui.fragment;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.meta.mm.R;
import com.meta.mm.controller.UserProfileController;
import com.meta.mm.controller.impl.UserProfileControllerImpl;
import com.meta.mm.utils.DialogUtils;
import com.meta.mm.utils.TextUtils;

public class SubscribeEmailFragment extends AbstractOTAFragment {

    public static final String TAG = "SubscribeEmailFragment";


    /**
     * Set in onActivityCreated before initUI, which reads the stored email from it.
     */
    private UserProfileController mUserProfileController;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.fragment_emailsignup_yes_button:
                    // If validation fails, the click does nothing further. areEmailFieldsValid has
                    // already shown the error box.
                    if (areEmailFieldsValid()) {
                        // Only the first field is saved; the confirmation field is used only for
                        // validation.
                        mUserProfileController.saveUserEmail(
                                ((EditText)findViewById(R.id.fragment_emailsignup_email_edittext))
                                .getText().toString());
                        // The step is reported before the form is marked as seen.
                        mNextStepRequestedListener.onNextStepRequested(TAG, true, null);
                        mUserProfileController.setEmailFormAsSeen();
                    }
                    break;

                case R.id.fragment_emailsignup_no_button:
                    // Declining saves nothing and reports false.
                    mNextStepRequestedListener.onNextStepRequested(TAG, false, null);
                    mUserProfileController.setEmailFormAsSeen();
                    break;
            }
        }

    };

    public static SubscribeEmailFragment newInstance() {
        return new SubscribeEmailFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_emailsignup, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be assigned before initUI, because initUI calls getUserEmail on it.
        mUserProfileController = UserProfileControllerImpl.getInstance(getApplicationContext());
        initUI(savedInstanceState);
    }

    @Override
    protected void setupActionBar(ActionBar actionBar) {

    }

    @Override
    protected void initUI(Bundle savedInstanceState) {
        findViewById(R.id.fragment_emailsignup_no_button).setOnClickListener(mOnClickListener);
        // Only the first field is prefilled, so the confirmation field starts empty and has to be
        // typed.
        findViewById(R.id.fragment_emailsignup_yes_button).setOnClickListener(mOnClickListener);
        ((EditText)findViewById(R.id.fragment_emailsignup_email_edittext)).setText(mUserProfileController.getUserEmail());
    }

    private boolean areEmailFieldsValid() {
        String email = ((EditText)findViewById(R.id.fragment_emailsignup_email_edittext)).getText().toString();
        String confirmEmail = ((EditText)findViewById(R.id.fragment_emailsignup_confirmemail_edittext)).getText().toString();
        boolean isValid = true;
        if (!TextUtils.isValidEmail(email)) {
            DialogUtils.showErrorBoxBelowView(getString(R.string.signup_invalid_email_error_text), findViewById(R.id.fragment_emailsignup_email_edittext));
            isValid = false;
        } else if (!TextUtils.isValidEmail(confirmEmail)) {
            DialogUtils.showErrorBoxBelowView(getString(R.string.signup_invalid_email_error_text), findViewById(R.id.fragment_emailsignup_confirmemail_edittext));
            isValid = false;
        } else if (!email.equalsIgnoreCase(confirmEmail)) {
            DialogUtils.showErrorBoxBelowView(getString(R.string.signup_email_not_matching_error_text), findViewById(R.id.fragment_emailsignup_confirmemail_edittext));
            isValid = false;
        }
        return isValid;

    }

}

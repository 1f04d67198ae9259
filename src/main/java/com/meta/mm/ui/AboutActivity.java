/*
 * Shows the app's about screen inside the shared single-container fragment layout.
 * AboutMetaFragment is the first page, and its three callbacks open the terms of use, privacy
 * policy or license text as new pages on the back stack. Back steps through those pages before the
 * activity closes, and closing slides the screen out to the right.
 */
package com.meta.mm.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Window;

import com.meta.mm.R;
import com.meta.mm.ui.fragment.AboutMetaFragment;
import com.meta.mm.ui.fragment.LongTextFragment;
import com.meta.mm.ui.fragment.WebFragment;

/**
 * Activity with information about the app
 * 
 * @see android.app.Activity
 */
public class AboutActivity extends AbstractFragmentActivity implements
		AboutMetaFragment.OnInfoActivityActionListener {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this stays ahead of the
		// layout inflation below.
		this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

		if (this.getActionBar() != null) {
			getActionBar().show();
		}

		setContentView(R.layout.activity_fragment);
		// initUI relies on mFragmentManager, which the superclass onCreate has already set.
		initUI(savedInstanceState);
	}

	@Override
	public void finish() {
		super.finish();
		// Called after super.finish so the slide-right exit animation replaces the default
		// transition.
		overridePendingTransition(R.anim.activity_slidein_right, R.anim.activity_slideout_right);
	}

	@Override
	protected void initUI(final Bundle savedInstanceState) {
		// After recreation the fragment manager restores the earlier fragments itself, so adding
		// here too would stack a second about page in the container.
		if (savedInstanceState == null) {
            Fragment firstFragment = AboutMetaFragment.newInstance();
			FragmentTransaction ft = mFragmentManager
					.beginTransaction();
			ft.add(R.id.activity_fragment_fragmentcontainer,
					firstFragment);
			ft.commit();
		}
	}

	@Override
    public void onTermsOfUseNeeded() {

        // Passing true keeps the about page on the back stack, so Back returns to it instead of
        // leaving the activity.
        switchFragment(WebFragment.newInstance(getString(R.string.aboutmeta_termsofuse_text),
                this.getString(R.string.terms_url)), true);
	}

	@Override
    public void onPrivacyPolicyNeeded() {
        switchFragment(WebFragment.newInstance(getString(R.string.aboutmeta_privacypolicy_text),
                this.getString(R.string.privacy_url)), true);
	}

	@Override
    public void onLicenceNeeded() {
        switchFragment(LongTextFragment.newInstance(
                getString(R.string.aboutmeta_license_text), getString(R.string.license_text)), true);
	}
}

/*
 * Base for activities that swap fragments in the container activity_fragment_fragmentcontainer.
 * switchFragment replaces the shown fragment with slide animations and either pushes it on the
 * back stack or records the current stack depth as a floor. onBackPressed pops entries above that
 * floor and otherwise lets the activity handle Back as usual. It also carries the visibility flag,
 * default fade transitions and custom-font action bar titles of the plain activity base.
 */
package com.meta.mm.ui;

import android.app.ActionBar;
import android.app.ActivityOptions;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.widget.Toast;

import com.meta.mm.R;
import com.meta.mm.ui.view.TypefaceSpan;

public abstract class AbstractFragmentActivity extends FragmentActivity {

	/**
	 * The platform fragment manager, set in onCreate, so subclasses may use it only from onCreate
	 * onward.
	 */
	protected FragmentManager mFragmentManager;
	/**
	 * Back stack depth recorded by the last switchFragment call without back stack; Back never
	 * pops below it.
	 */
	private int mBaseBackStackDepth;
	private boolean mIsVisible;
	protected int mShortAnimationDuration;
    protected int mMediumAnimationDuration;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        mMediumAnimationDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);

		mFragmentManager = getFragmentManager();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsVisible = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mIsVisible = false;
	}

	protected abstract void initUI(Bundle savedInstanceState);

	@Override
	public void onBackPressed() {
		// Example: with two entries on the stack and a floor of 2, Back skips popping and falls
		// through to the activity's default Back handling.
		if (getFragmentManager().getBackStackEntryCount() > mBaseBackStackDepth) {
			mFragmentManager.popBackStack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean isHandled;

		switch (item.getItemId()) {

		// Home goes through onBackPressed, so it obeys the same back stack floor.
		case android.R.id.home:
			onBackPressed();
			isHandled = true;
			break;

		default:
			isHandled = super.onOptionsItemSelected(item);
		}

		return isHandled;
	}

	protected void clearBackStack() {
		// the entry count shrinks while popping, so read it once
		int entryCount = mFragmentManager.getBackStackEntryCount();
		for (int i = 0; i < entryCount; i++) {
			// The immediate pop runs each removal synchronously, so the stack is really empty when
			// the loop ends.
			mFragmentManager.popBackStackImmediate();
		}
	}

	/**
	 * @return if this activity is currently visible
	 */
	protected boolean isVisible() {
		return mIsVisible;
	}

	/**
	 * Shows a basic toast
	 * 
	 * @param message
	 *            the string to display in the toast
	 */
	protected void showBasicToast(final String message) {
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}

    @Override
    public void startActivity(Intent intent) throws ActivityNotFoundException {
        startActivity(intent, ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.activity_alphain, R.anim.activity_alphaout).toBundle());
    }

    public void startActivity(Intent intent, int enterAnimation, int exitAnimation) throws ActivityNotFoundException {
        startActivity(intent, ActivityOptions.makeCustomAnimation(getApplicationContext(), enterAnimation, exitAnimation).toBundle());
    }

    public void startActivityForResult(Intent intent, int requestCode, int enterAnimation, int exitAnimation) throws ActivityNotFoundException {
        startActivityForResult(intent, requestCode);
        overridePendingTransition(enterAnimation, exitAnimation);
    }

    /**
     * Switching without the back stack makes the new fragment a root: the depth at that moment
     * becomes the floor Back stops at.
     */
    protected void switchFragment(Fragment newFragment,
			boolean addToBackstack) {

		if (!addToBackstack) {
			mBaseBackStackDepth = mFragmentManager
					.getBackStackEntryCount();
		}

		FragmentTransaction ft = mFragmentManager
				.beginTransaction();

		// The first two animations play when this switch is made, the last two when it is popped
		// from the back stack.
		ft.setCustomAnimations(R.anim.fragment_slidein_left, R.anim.fragment_slideout_left, R.anim.fragment_slidein_right, R.anim.fragment_slideout_right);
		// The tag and back stack name are the fragment's simple class name, so the fragment can be
		// found later by that name.
		ft.replace(R.id.activity_fragment_fragmentcontainer, newFragment,
				newFragment.getClass().getSimpleName());
		if (addToBackstack) {
			ft.addToBackStack(newFragment.getClass().getSimpleName());
		}
		// Unlike commit, this does not throw after the activity has saved its state, though the
		// change can then be lost if the activity is recreated.
		ft.commitAllowingStateLoss();
	}

    protected final void setTitleToActionBar(int stringResourceId) {
        setTitleToActionBar(getString(stringResourceId));
    }

    protected final void setTitleToActionBar(String title) {

        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            SpannableString s = new SpannableString(title);
            // The span covers the whole title; when there is no action bar the title is left
            // unchanged.
            s.setSpan(new TypefaceSpan(getApplicationContext(), "Geogtq-Rg.otf"), 0, s.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Update the action bar title with the TypefaceSpan instance
            actionBar.setTitle(s);
        }
    }
}

/*
 * Base for plain activities: it tracks whether the screen is in the foreground, makes the action
 * bar's home button act like Back, fades between activities by default and draws action bar titles
 * in a bundled font. Subclasses must supply initUI.
 */
package com.meta.mm.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.widget.Toast;

import com.meta.mm.R;
import com.meta.mm.ui.view.TypefaceSpan;

public abstract class AbstractActivity extends Activity {

    /**
     * True only between onResume and onPause, when the activity is in the foreground.
     */
    private boolean mIsVisible;
    /**
     * Animation lengths in milliseconds read from the platform's short and medium animation
     * settings, so subclass animations can match system timing.
     */
    protected int mShortAnimationDuration;
    protected int mMediumAnimationDuration;

    /**
     * @return if this activity is currently visible
     */
    protected boolean isVisible() {
        return mIsVisible;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read after super.onCreate, when resources are available.
        mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        mMediumAnimationDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);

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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean isHandled;

        switch (item.getItemId()) {

            // The action bar's home or up button is treated exactly like the hardware Back key.
            case android.R.id.home:
                onBackPressed();
                isHandled = true;
                break;

            default:
                isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }

    @Override
    public void startActivity(Intent intent) throws ActivityNotFoundException {
        // Every plain startActivity call gets the fade-in and fade-out animation; this calls the
        // Intent-plus-Bundle overload, so it does not recurse into itself.
        startActivity(intent, ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.activity_alphain, R.anim.activity_alphaout).toBundle());
    }

    public void startActivity(Intent intent, int enterAnimation, int exitAnimation) throws ActivityNotFoundException {
        startActivity(intent, ActivityOptions.makeCustomAnimation(getApplicationContext(), enterAnimation, exitAnimation).toBundle());
    }

    public void startActivityForResult(Intent intent, int requestCode, int enterAnimation, int exitAnimation) throws ActivityNotFoundException {
        // overridePendingTransition must run right after the start call to replace that
        // transition's animation.
        startActivityForResult(intent, requestCode);
        overridePendingTransition(enterAnimation, exitAnimation);
    }

    protected void showBasicToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    protected abstract void initUI(Bundle savedInstanceState);


    protected final void setTitleToActionBar(int stringResourceId) {
        setTitleToActionBar(getString(stringResourceId));
    }

    protected final void setTitleToActionBar(String title) {

        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            SpannableString s = new SpannableString(title);
            // The span covers the whole title, from index 0 to its length; when there is no action
            // bar the title is left unchanged.
            s.setSpan(new TypefaceSpan(getApplicationContext(), "Geogtq-Rg.otf"), 0, s.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Update the action bar title with the TypefaceSpan instance
            actionBar.setTitle(s);
        }
    }
}

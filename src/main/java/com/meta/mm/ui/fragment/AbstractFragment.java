/*
 * Base for the app's fragments: reads the platform's short, medium and long animation durations,
 * calls a subclass hook to set up the action bar on start, and offers helpers for view lookup,
 * toasts, action bar titles in a custom typeface and starting activities through the host.
 * Subclasses implement setupActionBar and initUI, and each subclass calls initUI itself.
 */
package com.meta.mm.ui.fragment;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.Toast;

import com.meta.mm.ui.AbstractFragmentActivity;
import com.meta.mm.ui.view.TypefaceSpan;
import com.meta.mm.utils.LogUtils;

public abstract class AbstractFragment extends Fragment {

    private boolean mIsVisible;

    protected int mShortAnimationDuration;
    protected int mMediumAnimationDuration;
    protected int mLongAnimationDuration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate so the durations, in milliseconds, are ready before any view work in
        // subclasses.
        mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        mMediumAnimationDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        mLongAnimationDuration = getResources().getInteger(android.R.integer.config_longAnimTime);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() instanceof FragmentActivity) {
            setupActionBar(((AbstractFragmentActivity) getActivity()).getActionBar());
        }
    }

    protected abstract void setupActionBar(ActionBar actionBar);

    protected abstract void initUI(Bundle savedInstanceState);

    /**
     * Returns null and logs instead of throwing when the fragment has no view yet; an id not in
     * the layout also yields null.
     */
    protected final View findViewById(int id) {
        View view = null;
        try {
            view = getView().findViewById(id);
        } catch (NullPointerException e) {
            LogUtils.LOGE(LogUtils.makeLogTag(getClass()), "findViewById exception: " + e);
        }
        return view;
    }

    /**
     * Delegates to Fragment.isVisible: added, not hidden, and with a view attached to a window.
     */
    protected boolean isFragmentVisible() {
        return isVisible();
    }

    /**
     * Needs an attached activity; getActivity is null before attach and after detach.
     */
    protected Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    protected void showBasicToast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    protected final void setTitleToActionBar(int stringResourceId) {
        setTitleToActionBar(getString(stringResourceId));
    }

    /**
     * The title is skipped when the activity has no action bar; the span applies the named font
     * asset to the whole string.
     */
    protected final void setTitleToActionBar(String title) {
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            SpannableString s = new SpannableString(title);
            s.setSpan(new TypefaceSpan(getApplicationContext(), "Geogtq-Rg.otf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);
        }
    }

    @Override
    public void startActivity(Intent intent) throws ActivityNotFoundException{
        // Routes the launch through the host activity instead of the fragment.
        getActivity().startActivity(intent);
    }

    /**
     * The host must be an AbstractFragmentActivity, or the cast fails.
     */
    public void startActivity(Intent intent, int enterAnimationId, int exitAnimationId) throws ActivityNotFoundException{
        ((AbstractFragmentActivity)getActivity()).startActivity(intent, enterAnimationId, exitAnimationId);
    }
}

/*
 * Shows the about screen: three links forwarded to the host activity, and a divider that grows
 * beneath the logo before the tagline and the app and watch version texts appear. On first
 * creation a loader fetches the paired watch's version info; when it finishes, the firmware
 * version is parsed, the expand runnable built by initUI is posted after the long animation delay,
 * the animation is flagged as run, and the loader is destroyed. When initUI runs again after that
 * flag is set, the divider and texts are shown directly without animation.
 */
package com.meta.mm.ui.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.meta.mm.R;
import com.meta.mm.controller.MetawatchBluetoothController;
import com.meta.mm.controller.impl.MetawatchBluetoothControllerImpl;
import com.meta.mm.ui.adapter.AnimationListenerAdapter;
import com.meta.mm.ui.animation.HorizontallyExpandCollapseAnimation;
import com.meta.mm.ui.view.GeogrotesqueTextView;
import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.TextUtils;
import com.meta.mm.utils.WatchUtils;

public class AboutMetaFragment extends AbstractFragment {

    /**
     * The host activity must implement this; onAttach enforces it, and each link click is
     * forwarded here.
     */
    public interface OnInfoActivityActionListener {
        public void onTermsOfUseNeeded();
        public void onPrivacyPolicyNeeded();
        public void onLicenceNeeded();
    }

    /**
     * The only loader id this fragment uses; every callback switches on it.
     */
    private static final int WATCH_LOADER_MANAGER_ID = 1;

    public static final String TAG = LogUtils.makeLogTag(AboutMetaFragment.class);

    public static AboutMetaFragment newInstance() {
        return new AboutMetaFragment();
    }

    private OnInfoActivityActionListener mOnInfoActivityActionListener;
    private MetawatchBluetoothController mMetawatchBluetoothController;

    /**
     * Built by initUI only while the animation has not run, then posted from onLoadFinished.
     */
    private Runnable mExpandAnimationRunnable;
    /**
     * Set once the loader delivers; after that, initUI shows the final state instead of building
     * the animation.
     */
    private boolean mAnimationHasRun;

    /**
     * Parsed firmware version, null until a result arrives or after a reset; an empty or null
     * value leaves the watch version text unset.
     */
    private String mWatchVersion;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Ids other than the three links are ignored.
            switch (v.getId()) {
                case R.id.fragment_aboutmeta_terms_of_use_text:
                    mOnInfoActivityActionListener.onTermsOfUseNeeded();
                    break;
                case R.id.fragment_aboutmeta_privacy_policy_text:
                    mOnInfoActivityActionListener.onPrivacyPolicyNeeded();
                    break;
                case R.id.fragment_aboutmeta_license_text:
                    mOnInfoActivityActionListener.onLicenceNeeded();
                    break;
            }
        }
    };

    private LoaderManager.LoaderCallbacks<byte[]> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<byte[]>() {

        @Override
        public Loader<byte[]> onCreateLoader(int id, Bundle args) {
            // Any id other than the watch loader yields null.
            Loader<byte[]> loader = null;
            switch (id) {
                case WATCH_LOADER_MANAGER_ID:
                    loader = mMetawatchBluetoothController.getPairedWatchVersionInfoLoader();
                    break;
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<byte[]> loader, byte[] versionInfo) {
            switch (loader.getId()) {
                case WATCH_LOADER_MANAGER_ID:
                    // A null result still lets the animation run; only the watch version text is
                    // left out.
                    if (versionInfo != null) {
                        AboutMetaFragment.this.mWatchVersion = WatchUtils.parseWatchFirmwareVersion(versionInfo);
                    }
                    // Created on the thread delivering this callback, so the posted runnable runs
                    // on that same thread's looper.
                    Handler handler = new Handler();
                    // Starts the expansion after the long platform animation duration read in
                    // AbstractFragment.
                    handler.postDelayed(AboutMetaFragment.this.mExpandAnimationRunnable, AboutMetaFragment.this.mLongAnimationDuration);
                    AboutMetaFragment.this.mAnimationHasRun = true;
                    getLoaderManager().destroyLoader(WATCH_LOADER_MANAGER_ID);
                    break;
            }

        }

        @Override
        public void onLoaderReset(Loader<byte[]> loader) {
            switch (loader.getId()) {
                case WATCH_LOADER_MANAGER_ID:
                    AboutMetaFragment.this.mWatchVersion = null;
                    break;
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time with a clear message if the host lacks the interface.
            mOnInfoActivityActionListener = (OnInfoActivityActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnInfoActivityActionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mOnInfoActivityActionListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_aboutmeta, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fetched before initLoader because onCreateLoader, called through it, uses this
        // controller.
        mMetawatchBluetoothController = MetawatchBluetoothControllerImpl.getInstance(getApplicationContext());

        // initLoader reuses a loader already registered under this id instead of creating a new
        // one.
        getLoaderManager().initLoader(WATCH_LOADER_MANAGER_ID, null, mLoaderCallbacks);

        initUI(savedInstanceState);
    }

    @Override
    protected void setupActionBar(ActionBar actionBar) {
        actionBar.show();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setLogo(R.drawable.icon_dialog);
        setTitleToActionBar(R.string.notconnected_about_meta_text);
    }

    @Override
    protected void initUI(Bundle savedInstanceState) {
        findViewById(R.id.fragment_aboutmeta_terms_of_use_text).setOnClickListener(mOnClickListener);
        findViewById(R.id.fragment_aboutmeta_privacy_policy_text).setOnClickListener(mOnClickListener);
        findViewById(R.id.fragment_aboutmeta_license_text).setOnClickListener(mOnClickListener);

        final View dividerView = findViewById(R.id.fragment_aboutmeta_dividerview);

        final GeogrotesqueTextView artOfTheGlanceText = (GeogrotesqueTextView)findViewById(R.id.fragment_aboutmeta_art_of_the_glance_text);
        final GeogrotesqueTextView appVersionText = (GeogrotesqueTextView)findViewById(R.id.fragment_aboutmeta_app_version_text);
        final GeogrotesqueTextView watchVersionText = (GeogrotesqueTextView)findViewById(R.id.fragment_aboutmeta_watch_version_text);

        // Animation already shown: set the final texts right away with the plain setText.
        if (mAnimationHasRun) {
            dividerView.setVisibility(View.VISIBLE);
            artOfTheGlanceText.setText(getString(R.string.aboutmeta_art_of_the_glance_text));
            String appVersionStr = getString(R.string.aboutmeta_app_version_text, 
                    MetawatchBluetoothControllerImpl.getInstance(getApplicationContext()).getMetaManagerVersionName());
            appVersionText.setText(appVersionStr);

            if (!TextUtils.isEmpty(mWatchVersion)) {
                watchVersionText.setText(getString(R.string.aboutmeta_watch_version_text, mWatchVersion));
            }
        } else {
            mExpandAnimationRunnable = new Runnable() {

                @Override
                public void run() {
                    // The runnable fires after a delay, so it first checks that the fragment is
                    // still visible before touching views.
                    if (isFragmentVisible()) {
                        // The logo's measured width becomes the divider's final width.
                        final int imageWidth = findViewById(R.id.fragment_aboutmeta_logoimage).getWidth();
                        // The divider gets fresh parameters: micropad height, centred below the
                        // logo with a triple_pad top margin; the animation overwrites the width
                        // from zero onward.
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                getResources().getDimensionPixelSize(R.dimen.micropad));
                        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        layoutParams.addRule(RelativeLayout.BELOW, R.id.fragment_aboutmeta_logoimage);
                        layoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.triple_pad), 0, 0);
                        dividerView.setLayoutParams(layoutParams);

                        // Expands from zero to the logo width over the medium platform duration.
                        Animation expandWidthAnimation = new HorizontallyExpandCollapseAnimation(dividerView, 0, imageWidth, 
                                mMediumAnimationDuration, new AccelerateDecelerateInterpolator());
                        expandWidthAnimation.setAnimationListener(new AnimationListenerAdapter() {

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Checked again because the fragment may have been hidden while
                                // the divider was expanding.
                                if (isFragmentVisible()) {
                                    // Uses the two-argument setText with true, unlike the
                                    // immediate path above.
                                    artOfTheGlanceText.setText(getString(R.string.aboutmeta_art_of_the_glance_text), true);
                                    String appVersionStr = getString(R.string.aboutmeta_app_version_text, 
                                            MetawatchBluetoothControllerImpl.getInstance(getApplicationContext()).getMetaManagerVersionName());
                                    appVersionText.setText(appVersionStr, true);

                                    if (!TextUtils.isEmpty(mWatchVersion)) {
                                        watchVersionText.setText(getString(R.string.aboutmeta_watch_version_text, mWatchVersion), true);
                                    }
                                }

                            }
                        });
                        // Made visible just before starting, so it first shows at zero width and
                        // then grows.
                        dividerView.setVisibility(View.VISIBLE);
                        dividerView.startAnimation(expandWidthAnimation);
                    }
                }
            };
        }
    }
}

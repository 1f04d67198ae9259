/*
 * Hosts a single WebFragment that shows a titled web page. The title and URL come from the
 * launching intent, or from the saved state after recreation, and onSaveInstanceState saves them
 * again so the pair survives configuration changes.
 */
package com.meta.mm.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.meta.mm.R;
import com.meta.mm.ui.fragment.WebFragment;
import com.meta.mm.utils.TextUtils;

/**
 * Wrapper for {@link WebFragment}.
 */
public class WebviewActivity extends AbstractFragmentActivity {

    /**
     * These keys serve both as intent extras and as saved-state keys.
     */
    public static final String WEBVIEW_TITLE_PARAMETER = "com.meta.mm.webview_title";
    public static final String WEBVIEW_URL_PARAMETER = "com.meta.mm.webview_url";

    private String mTitle;
    private String mUrl;

    /**
     * Does the inflating and sets up properties.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment);

        mTitle = savedInstanceState != null
                ? savedInstanceState.getString(WEBVIEW_TITLE_PARAMETER)
                : getIntent().getStringExtra(WEBVIEW_TITLE_PARAMETER);
        mUrl = savedInstanceState != null
                ? savedInstanceState.getString(WEBVIEW_URL_PARAMETER)
                : getIntent().getStringExtra(WEBVIEW_URL_PARAMETER);

        // Both values are required; a missing or empty title or URL stops creation with an
        // IllegalArgumentException.
        if (TextUtils.isEmpty(mTitle) || TextUtils.isEmpty(mUrl)) {
            throw new IllegalArgumentException("Title or url for Web View is needed");
        }

        initUI(savedInstanceState);
    }

    /**
     * The activity behaves different than the default one
     * (instead of sliding out from left side we slide it out from right side).
     * So we need to override the default behaviour.
     */
    @Override
    public void finish() {
        super.finish();

        overridePendingTransition(R.anim.activity_slidein_right, R.anim.activity_slideout_right);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(WEBVIEW_TITLE_PARAMETER, mTitle);
        outState.putString(WEBVIEW_URL_PARAMETER, mUrl);
    }

    @Override
    protected void initUI(final Bundle savedInstanceState) {
        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the existing fragment, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            final Fragment firstFragment = WebFragment.newInstance(mTitle, mUrl);
            final FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.add(R.id.activity_fragment_fragmentcontainer, firstFragment);
            ft.commit();
        }
    }

}

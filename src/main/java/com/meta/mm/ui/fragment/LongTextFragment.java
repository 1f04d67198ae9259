/*
 * Shows a titled page of HTML text. newInstance stores the title and body in the arguments;
 * onCreateView reads them and parses the body. The action bar then shows the title and the text
 * view shows the body.
 */
package com.meta.mm.ui.fragment;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.meta.mm.R;
import com.meta.mm.utils.LogUtils;

public class LongTextFragment extends AbstractFragment {

    public static final String TAG = LogUtils.makeLogTag(LongTextFragment.class);

    private static final String TITLE_PARAMETER = "com.meta.mm.ui.fragment.title";
    private static final String BODY_PARAMETER = "com.meta.mm.ui.fragment.body";

    public static LongTextFragment newInstance(String title, String body) {
        LongTextFragment fragment = new LongTextFragment();
        // Capacity two matches the two strings stored below.
        Bundle args = new Bundle(2);
        args.putString(TITLE_PARAMETER, title);
        args.putString(BODY_PARAMETER, body);
        fragment.setArguments(args);
        return fragment;
    }

    private Button mStartButton;

    private String mTitle;
    private Spanned mBody;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTitle = getArguments().getString(TITLE_PARAMETER);
        // Read from the arguments rather than from fields, so the values survive the fragment
        // being recreated.
        mBody = Html.fromHtml(getArguments().getString(BODY_PARAMETER));
        return inflater.inflate(R.layout.fragment_longtext, container, false);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
       super.onActivityCreated(savedInstanceState);
       initUI(savedInstanceState);
    }
    
    @Override
    protected void setupActionBar(ActionBar actionBar) {
        actionBar.show();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setLogo(R.drawable.icon_dialog);
        // mTitle is set in onCreateView, which runs before onStart calls this method.
        setTitleToActionBar(mTitle);
    }

    @Override
    protected void initUI(Bundle savedInstanceState) {
        TextView body = (TextView)findViewById(R.id.fragment_longtext_text);
        // The Spanned body keeps its HTML styling in the TextView.
        body.setText(mBody);
    }
}

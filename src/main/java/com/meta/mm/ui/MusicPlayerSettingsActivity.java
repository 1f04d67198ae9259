package com.meta.mm.ui;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.meta.mm.R;
import com.meta.mm.controller.ApplicationController;
import com.meta.mm.controller.impl.ApplicationControllerImpl;
import com.meta.mm.controller.impl.UserProfileControllerImpl;
import com.meta.mm.ui.adapter.ApplicationFilterListAdapter;
import com.meta.mm.ui.view.ListItemHelpView;
import com.meta.mm.utils.LogUtils;

import java.util.List;

/**
 * An {@link com.meta.mm.ui.AbstractWatchConnectionCallbackActivity} that shows the available music players installed on the phone, and lets the
 * user select a default one.
 */
public class MusicPlayerSettingsActivity extends AbstractWatchConnectionCallbackActivity {

    private static final String TAG = LogUtils.makeLogTag(MusicPlayerSettingsActivity.class);
    private ApplicationFilterListAdapter mListAdapter;
    private ListView mListView;
    private TextView mNoMusicAppsTextView;

    private ApplicationController mApplicationController;

    /**
     * The implementation of the {@link com.meta.mm.ui.adapter.ApplicationFilterListAdapter.ApplicationCheckboxEnabledChecker} that selects as enabled
     * the checkbox that is attached to the application that is starred as default for music player
     */
    private ApplicationFilterListAdapter.ApplicationCheckboxEnabledChecker mApplicationCheckboxEnabledChecker = new ApplicationFilterListAdapter.ApplicationCheckboxEnabledChecker() {
        @Override
        public boolean shouldBeChecked(PackageInfo packageInfo) {
            // The default is read on every call, so after a click stores a new default,
            // notifyDataSetChanged alone is enough to move the check mark to the new row.
            PackageInfo defaultPlayer = mApplicationController.getDefaultApplicationForType("MUSIC");
            // With no default stored, no row is checked. Package names are compared ignoring case.
            return defaultPlayer != null && packageInfo.packageName.equalsIgnoreCase(defaultPlayer.packageName);
        }
    };

    /**
     * The implementation of the {@link android.widget.AdapterView.OnItemClickListener}
     * that saves the clicked application as the default music player and refreshes the list
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // List positions count the help header when it is shown. For example, with one header,
            // position 1 maps to adapter item 0.
            PackageInfo packageInfo = mListAdapter.getItem(position - mListView.getHeaderViewsCount());
            mApplicationController.setApplicationAsDefaultForType("MUSIC", packageInfo);
            // Redraws the rows so only the newly stored default shows as checked.
            mListAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getActionBar()!=null){
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitleToActionBar(getString(R.string.activity_label_musicsettings));

        setContentView(R.layout.activity_list);
        mApplicationController = ApplicationControllerImpl.getInstance(getApplicationContext());

        initUI(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so players installed or removed while the screen was hidden
        // show up.
        updateUI();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_slidein_right, R.anim.activity_slideout_right);
    }

    @Override
    protected void onWatchConnected() {}

    @Override
    protected void onWatchDisconnected() {
        // This settings screen closes as soon as the watch disconnects.
        finish();
    }

    @Override
    protected void onWatchConnecting() {}

    /**
     * Inits the UI elements
     * @param savedInstanceState The saved instance state if there is one
     */
    @Override
    protected void initUI(Bundle savedInstanceState) {
        mListView = (ListView) findViewById(R.id.activity_list_list);
        mNoMusicAppsTextView = (TextView) findViewById(R.id.activity_list_noitems_text);
        mListAdapter = new ApplicationFilterListAdapter(this, mApplicationCheckboxEnabledChecker);

        // The help header is shown only until it has been dismissed once. Its read state is stored
        // under this activity's log tag.
        if(!UserProfileControllerImpl.getInstance(getApplicationContext()).isHelpLayoutRead(TAG)){
            ListItemHelpView helpHeaderView = new ListItemHelpView(this);
            helpHeaderView.setOnHelpDismissedClickListener(new ListItemHelpView.OnHelpDismissedActionListener() {
                @Override
                public void onDismiss() {
                    UserProfileControllerImpl.getInstance(getApplicationContext()).setHelpLayoutAsRead(TAG);
                    // The read flag is stored first, so the header stays hidden on later visits
                    // even though it is removed right away here.
                    mListView.removeHeaderView(helpHeaderView);
                }
            });
            helpHeaderView.setText(getString(R.string.musicplayer_settings_help_text));
            // Added before setAdapter below, because older platform versions only accept header
            // views added before the adapter is set.
            mListView.addHeaderView(helpHeaderView, null, false);
        }

        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);
        mNoMusicAppsTextView.setText(R.string.musicplayer_settings_no_apps_found);
    }

    /**
     * Sets the installed music applications to the adapter, and shows either the list or the no apps text depending on whether any were found
     */
    private void updateUI() {
        //load the music applications into the list of items
        List<PackageInfo> applicationList = mApplicationController.getApplicationsFilteredByType("MUSIC");
        mListAdapter.setApplicationList(applicationList);

        if (applicationList.isEmpty()) {
            mListView.setVisibility(View.GONE);
            mNoMusicAppsTextView.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mNoMusicAppsTextView.setVisibility(View.GONE);
        }
    }
}

/*
 * Lets the user choose, per installed application, whether its notifications pass the filter, but
 * only once the app has notification access. On every resume the fragment re-checks that access
 * and fades in either the application list or a prompt whose button opens the system notification
 * access settings. When access is granted it restarts a loader that the notification controller
 * supplies; the loaded packages go to the list adapter. The adapter asks the controller for each
 * row's checked state, and a row click flips that stored status and redraws the list.
 */
package com.meta.mm.ui.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.meta.mm.R;
import com.meta.mm.controller.NotificationController;
import com.meta.mm.controller.UserProfileController;
import com.meta.mm.controller.impl.NotificationControllerImpl;
import com.meta.mm.controller.impl.UserProfileControllerImpl;
import com.meta.mm.ui.adapter.ApplicationFilterListAdapter;
import com.meta.mm.ui.adapter.OnScrollListenerAdapter;
import com.meta.mm.ui.view.ListItemHelpView;
import com.meta.mm.utils.ApplicationUtil;
import com.meta.mm.utils.LogUtils;

import java.util.List;

/**
 * Fragment helping user/watch to choose wich notifications allow or not (MetaFilter).
 */
public class MetaFilterFragment extends AbstractFragment
{

	private static final String TAG = LogUtils.makeLogTag(MetaFilterFragment.class);

	/**
	 * Shared key for restartLoader, onCreateLoader and onLoadFinished; any other id makes
	 * onCreateLoader return null.
	 */
	private static final int APPLICATIONS_LOADER_MANAGER_ID = 1;

	/**
	 * UI
	 */

	private View mEnableNotificationAccessFromSettingsContainer;
	private Button mEnableNotificationAccessFromSettingsButton;
	private ListView mApplicationListView;
	private ApplicationFilterListAdapter mListAdapter;
	private View mProgressBar;

	/**
	 * Controllers
	 */

	private UserProfileController mUserProfileController;
	private NotificationController mNotificationController;

	/**
	 * Inner vars
	 */

	private boolean mHasNotificationAccess;


	/**
	 * Constructor
	 */
	public MetaFilterFragment()
	{

	}


	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_metafilter, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		/**
		 * Controllers
		 */

		mNotificationController = new NotificationControllerImpl(getApplicationContext());
		mUserProfileController = UserProfileControllerImpl.getInstance(getApplicationContext());

		/**
		 * UI
		 */

		initUI(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		// Access is checked on every resume, so returning from the settings screen opened by the
		// button shows the new state at once.
		super.onResume();

		/**
		 * Do we have access?
		 */

		mHasNotificationAccess = mNotificationController.isNotificationAccessEnabled();

		changeUIAccordingToNotificationAccess();

		/**
		 * Load list
		 */

		if (mHasNotificationAccess)
		{
			// restartLoader discards any earlier loader with this id, so each resume builds a
			// fresh list instead of reusing a cached result.
			getLoaderManager().restartLoader(
					APPLICATIONS_LOADER_MANAGER_ID,
					null,
					mLoaderCallbacks);
		}

	}

	/**
	 * Fragments method implementation
	 */

	@Override
	protected void setupActionBar(ActionBar actionBar)
	{

	}

	/**
	 * Adds the optional help header before setAdapter, which older ListView versions require.
	 * Every later row position is shifted by the header count.
	 */
	@Override
	protected void initUI(Bundle savedInstanceState)
	{
		/**
		 * Find views
		 */

		mEnableNotificationAccessFromSettingsContainer = findViewById(R.id.fragment_metafilter_enable_settings_notification_container);
		mEnableNotificationAccessFromSettingsButton = (Button) findViewById(R.id.fragment_metafilter_settings_button);
		mApplicationListView = (ListView) findViewById(R.id.fragment_metafilter_list);
		mProgressBar = findViewById(R.id.fragment_metafilter_progressBar);

		/**
		 * Set listeners
		 */

		mEnableNotificationAccessFromSettingsButton.setOnClickListener(mOnClickListener);
		mApplicationListView.setOnScrollListener(mOnScrollListener);

		/**
		 * Create adapter
		 */

		mListAdapter = new ApplicationFilterListAdapter(getActivity(), mApplicationCheckboxEnabledChecker);

		/**
		 * Adjust view, add help header if necessary
		 */

		if (!mUserProfileController.isHelpLayoutRead(TAG))
		{
			final ListItemHelpView helpHeaderView = new ListItemHelpView(getActivity());
			helpHeaderView.setOnHelpDismissedClickListener(new ListItemHelpView.OnHelpDismissedActionListener()
			{
				@Override
				public void onDismiss()
				{
					mUserProfileController.setHelpLayoutAsRead(TAG);
					mApplicationListView.removeHeaderView(helpHeaderView);
				}
			});

			helpHeaderView.setText(getString(R.string.metafilter_help_text));

			// isSelectable false keeps the header from reaching the item click listener as a row.
			mApplicationListView.addHeaderView(helpHeaderView, null, false);
		}

		/**
		 * To the end, remember to set list's methods
		 */

		mApplicationListView.setOnItemClickListener(mOnItemClickListener);
		mApplicationListView.setAdapter(mListAdapter);
	}

	/**
	 * Hides whichever view does not apply, then fades the other in from alpha 0 over
	 * mShortAnimationDuration. The list stays untouched while access is granted and only its
	 * visibility is reset.
	 */
	private void changeUIAccordingToNotificationAccess()
	{
		View toActivateView;

		if (mHasNotificationAccess)
		{
			/**
			 * Adjust UI
			 */

			mEnableNotificationAccessFromSettingsContainer.setVisibility(View.GONE);
			toActivateView = mApplicationListView;
		}
		else
		{
			/**
			 * Adjust UI
			 */

			mApplicationListView.setVisibility(View.GONE);
			mEnableNotificationAccessFromSettingsContainer.setVisibility(View.VISIBLE);
			toActivateView = mEnableNotificationAccessFromSettingsContainer;
		}

		if (toActivateView != null)
		{
			toActivateView.setAlpha(0);
			toActivateView.setVisibility(View.VISIBLE);
			toActivateView.animate()
					.alpha(1)
					.setDuration(mShortAnimationDuration)
					.start();
		}

	}

	private AbsListView.OnScrollListener mOnScrollListener = new OnScrollListenerAdapter()
	{

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			// Row animation is allowed only while the list is moving (touch scroll or fling) and
			// is turned off when it settles to idle.
			mListAdapter.setCanAnimate(scrollState != SCROLL_STATE_IDLE);
		}

	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{

			switch (v.getId())
			{

				case R.id.fragment_metafilter_settings_button:

					// Opens the system screen for granting notification access, with a fade
					// transition; onResume picks up the result on return.
					startActivity(new Intent(ApplicationUtil.getEnableNotificationAccessSettingsIntent()),
							ActivityOptions.makeCustomAnimation(getApplicationContext(),
									R.anim.activity_alphain,
									R.anim.activity_alphaout)
									.toBundle());
					break;

				default:
					break;
			}
		}
	};

	private ApplicationFilterListAdapter.ApplicationCheckboxEnabledChecker mApplicationCheckboxEnabledChecker = new ApplicationFilterListAdapter.ApplicationCheckboxEnabledChecker()
	{

		@Override
		public boolean shouldBeChecked(PackageInfo packageInfo)
		{
			// The adapter calls this for each package it binds, so the controller holds the
			// checked state and the adapter stores none.
			return mNotificationController.getMetaFilterStatusForApplication(packageInfo);
		}

	};

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Positions include header rows; with the help header shown, position 1 maps to
			// adapter item 0.
			PackageInfo clickedPackage = mListAdapter.getItem(position - mApplicationListView.getHeaderViewsCount());

			/**
			 * Do the magic here:
			 * - Set filter status for this app
			 * - Update view
			 */

			mNotificationController.setMetaFilterStatusForApplication(
					clickedPackage,
					!mNotificationController.getMetaFilterStatusForApplication(clickedPackage));
			// The new status is the inverse of the stored one. Redrawing makes each row ask the
			// checker again, so the checkbox follows the stored value.
			mListAdapter.notifyDataSetChanged();
		}
	};

	private LoaderManager.LoaderCallbacks<List<PackageInfo>> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<PackageInfo>>()
	{

		@Override
		public Loader<List<PackageInfo>> onCreateLoader(int id, Bundle args)
		{
			LogUtils.LOGD(TAG, "onCreateLoader: " + id);

			Loader<List<PackageInfo>> result = null;

			switch (id)
			{
				case APPLICATIONS_LOADER_MANAGER_ID:
				{
					// Shown when the loader is created and hidden only in onLoadFinished for the
					// same id.
					mProgressBar.setVisibility(View.VISIBLE);
					result = mNotificationController.getNotificationEnabledFeatureApplicationsLoader();
				}
			}

			return result;
		}

		@Override
		public void onLoadFinished(Loader<List<PackageInfo>> loader, List<PackageInfo> data)
		{
			LogUtils.LOGD(TAG, "onLoadFinished: " + loader.getId());

			switch (loader.getId())
			{
				case APPLICATIONS_LOADER_MANAGER_ID:
				{
					mProgressBar.setVisibility(View.GONE);
					// The loaded list goes straight to the adapter, replacing what it showed
					// before.
					mListAdapter.setApplicationList(data);
					break;
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<List<PackageInfo>> loader)
		{
			// Only logs; the adapter keeps the last list it was given.
			LogUtils.LOGD(TAG, "onLoaderReset: " + loader.getId());
		}

	};

}

/*
 * An Android search screen base that queries as the user types and returns the chosen item to its
 * caller. Each text change reschedules mSearchRunnable on mHandler 1000 ms later, and the editor
 * action runs it at once. The runnable calls the subclass's performSearch, whose replies arrive
 * through mOnSearchLoadedCallback and fill the adapter. A tap on a selectable row puts it in the
 * result intent and finishes. initUI creates the handler, adapter and views that every listener
 * and lifecycle method uses, so it must run before any of them.
 */
package com.meta.mm.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.meta.mm.R;
import com.meta.mm.controller.BaseController;
import com.meta.mm.model.search.Searchable;
import com.meta.mm.model.search.SearchableCollection;
import com.meta.mm.ui.adapter.AbstractSearchableListAdapter;
import com.meta.mm.ui.adapter.TextWatcherAdapter;
import com.meta.mm.ui.view.GeogrotesqueEditText;
import com.meta.mm.utils.DialogUtils;
import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.TextUtils;

public abstract class AbstractSearchableSearchActivity extends
		AbstractWatchConnectionCallbackActivity {

	public static final int SEARCH_REQUEST_CODE = 100;
	/**
	 * Key under which the picked Searchable is put in the result intent, so the calling activity
	 * reads it from there.
	 */
	public static final String SELECTED_SEARCH_PARAMETER = "com.meta.mm.searched_item";

	private static final String TAG = LogUtils
			.makeLogTag(AbstractSearchableSearchActivity.class);

	// Delay before a search starts after the text changes
	private static final long WAITING_TIME_BEFORE_SEARCHING = 1000;
	/**
	 * With a value of 1, the length check rejects only empty text, the same text the isEmpty test
	 * already catches.
	 */
	private static final int MINIMUM_TEXT_LENGTH_TO_START_SEARCHING = 1;

	private AbstractSearchableListAdapter mListAdapter;
	private Handler mHandler;
	private GeogrotesqueEditText mSearchEditText;
	private View mProgressBar;
	private TextView mNoResultsView;
	public ListView mListView;

	/**
	 * Handles the keyboard action. Too short a query gets a dialog; otherwise old results are
	 * cleared, the search is posted with no delay, and the keyboard is hidden. Returning true
	 * marks the action as consumed.
	 */
	private final TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			if (TextUtils.isEmpty(mSearchEditText.getText())
					|| mSearchEditText.getText().length() < MINIMUM_TEXT_LENGTH_TO_START_SEARCHING) {

				DialogUtils.createAcceptDialog(AbstractSearchableSearchActivity.this, null, null,
						getString(R.string.abstract_search_query_is_too_short), null, null);
			} else {
				clearListContainer();
				restartTimer(true);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
			}
			return true;
		}
	};

	/**
	 * Callback that shows the query results once loaded, if they still match
	 * the current search text
	 */
	protected BaseController.OnSearchLoadedCallback<SearchableCollection> mOnSearchLoadedCallback = new BaseController.OnSearchLoadedCallback<SearchableCollection>() {

		@Override
		public void onSearchFailed(String performedQuery) {

			LogUtils.LOGD(TAG, "OnSearchLoadedCallback onSearchFailed");

			// A reply is shown only if its query still equals the field text, ignoring case. If
			// the user typed "ab" and then "abc", the late reply for "ab" is dropped, while a
			// reply for "AB" would match "ab".
			if (isVisible() && !TextUtils.isEmpty(performedQuery)
					&& performedQuery.equalsIgnoreCase(mSearchEditText.getText().toString())) {

				hideProgressBar();
				clearListContainer();

				DialogUtils.createAcceptDialog(AbstractSearchableSearchActivity.this, null, null,
						getString(R.string.abstract_search_query_failed), null, null);
				showNoResultsView();
			}

		}

		@Override
		public void onSearchLoaded(String performedQuery, SearchableCollection results) {

			LogUtils.LOGD(TAG, "OnSearchLoadedCallback onSearchLoaded performedQuery: " + performedQuery);

			if (isVisible() && !TextUtils.isEmpty(performedQuery)
					&& performedQuery.equalsIgnoreCase(mSearchEditText.getText().toString())) {

				hideProgressBar();

				// The result list replaces what the adapter held; an empty result then shows the
				// no-results message instead of a blank list.
				mListAdapter.setListItems(results.getSearchedItems());

				if (mListAdapter.getCount() == 0) {
					showNoResultsView();
				}
			}
		}
	};

	/**
	 * Abstract implementation to get a display text for the activity
	 */
	protected abstract int getStringResourceIdForActivityTitle();

	/**
	 * Abstract implementation to get a display text for the search edit text
	 * hint
	 */
	protected abstract int getStringResourceIdForHint();

	/**
	 * Abstract implementation to build the adapter being able to display
	 * search/autocomplete results
	 */
	protected abstract AbstractSearchableListAdapter buildAdapterForSearchResults();

	/**
	 * Abstract implementation to perform a search async query
	 */
	protected abstract void performSearch(String query);

	/**
	 * Reads the field when it runs, not when it was posted, so a delayed run searches the latest
	 * text. Empty or too-short text starts nothing.
	 */
	private final Runnable mSearchRunnable = new Runnable() {
		public void run() {
			LogUtils.LOGD(TAG, "Restarting search");
			if (TextUtils.isEmpty(mSearchEditText.getText())
					|| mSearchEditText.getText().length() < MINIMUM_TEXT_LENGTH_TO_START_SEARCHING) {
				// Don't start a search
			} else {
				showProgressBar();
				// Perform autocompleted search
				performSearch(mSearchEditText.getText().toString());
			}
		}
	};

	private final GeogrotesqueEditText.OnDrawableClickListener mOnDrawableClickListener = new GeogrotesqueEditText.OnDrawableClickListener() {
		public void onClick() {
			// Setting empty text fires the text watcher, which clears the list and reschedules the
			// search; that run then finds no text and does nothing.
			mSearchEditText.setText("");
			mSearchEditText.requestFocus();
		}
	};

	/**
	 * Every edit pushes the search back by 1000 ms, so typing "abc" quickly gives one search
	 * rather than three. The right icon shows search when the field is empty and cancel otherwise,
	 * and results and the spinner are cleared so nothing from the previous text stays on screen.
	 */
	private final TextWatcherAdapter mTextWatcher = new TextWatcherAdapter() {
		public void afterTextChanged(Editable s) {
			LogUtils.LOGD(TAG, "Restart timer");
			restartTimer(false);
			if (TextUtils.isEmpty(mSearchEditText.getText())) {
				mSearchEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_search, 0);
			} else {
				mSearchEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_cancel, 0);
			}
			clearListContainer();
			hideProgressBar();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitleToActionBar(getStringResourceIdForActivityTitle());

		setContentView(R.layout.activity_abstractsearchablesearch);

		// Runs after setContentView because initUI looks its views up in that layout.
		initUI(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard up so the user can type at once on arrival or return.
		imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		// A search cancelled, or a reply dropped, while paused runs again for the text shown.
		if (mListAdapter.getCount() == 0) {
			restartTimer(true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imgr.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
		// Drops any pending search so none starts while paused. Replies to searches already sent
		// still reach the callback.
		mHandler.removeCallbacks(mSearchRunnable);
		hideProgressBar();
	}

	@Override
	public void finish() {
		super.finish();
		// Applies the slide-out animation on every exit, whether from item selection, watch
		// disconnect or back.
		overridePendingTransition(R.anim.activity_slidein_right, R.anim.activity_slideout_right);
	}

	private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

			Searchable selectedItem = mListAdapter.getItem(position);
			// Rows that are not selectable ignore the tap and leave the screen open.
			if (selectedItem.isSelectable()) {
				Intent resultIntentData = new Intent();
				resultIntentData.putExtra(SELECTED_SEARCH_PARAMETER, selectedItem);

				setResult(Activity.RESULT_OK, resultIntentData);
				finish();
			}
		}
	};

	@Override
	protected void onWatchConnected() {
		// Do nothing
	}

	@Override
	protected void onWatchConnecting() {
		// Do nothing
	}

	@Override
	protected void onWatchDisconnected() {
		// Losing the watch connection closes the search screen with no result set.
		finish();
	}

	@Override
	protected void initUI(Bundle savedInstanceState) {
		mHandler = new Handler();
		mListAdapter = buildAdapterForSearchResults();

		mSearchEditText = (GeogrotesqueEditText) findViewById(R.id.activity_abstractsearchablesearch_edittext);
		mProgressBar = findViewById(R.id.activity_abstractsearchablesearch_progress);
		mNoResultsView = (TextView) findViewById(R.id.activity_abstractsearchablesearch_noresult_text);
		mListView = (ListView) findViewById(R.id.activity_abstractsearchablesearch_list);

		// Add text changes listeners
		mSearchEditText.addTextChangedListener(mTextWatcher);
		mSearchEditText.setHint(getStringResourceIdForHint());
		mSearchEditText.setOnDrawableClickListener(mOnDrawableClickListener);
		mSearchEditText.setOnEditorActionListener(mOnEditorActionListener);

		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(mOnItemClickListener);
	}

	private void restartTimer(boolean runImmediately) {
		// Removing first keeps at most one pending run, so only the last restart counts.
		mHandler.removeCallbacks(mSearchRunnable);
		mHandler.postDelayed(mSearchRunnable, runImmediately ? 0 : WAITING_TIME_BEFORE_SEARCHING);
	}

	private void showProgressBar() {
		mProgressBar.setVisibility(View.VISIBLE);
	}

	private void hideProgressBar() {
		mProgressBar.setVisibility(View.GONE);
	}

	private void clearListContainer() {
		mListAdapter.clear();
		mNoResultsView.setVisibility(View.GONE);
	}

	private void showNoResultsView() {

		String text;

		// Non-empty text picks the message that includes the query; otherwise the generic message
		// is used.
		if (mSearchEditText.getText().length() > 0) {
			text = getString(R.string.abstract_search_no_results_with_text, mSearchEditText.getText());
		} else {
			text = getString(R.string.abstract_search_no_results, mSearchEditText.getText());
		}

		mNoResultsView.setText(text);
		// Starts fully transparent so the view fades in to alpha 1 instead of appearing at once.
		mNoResultsView.setAlpha(0f);
		mNoResultsView.setVisibility(View.VISIBLE);

		mNoResultsView.animate().alpha(1f).setDuration(mShortAnimationDuration).start();
	}
}

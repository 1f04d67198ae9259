/*
 * Shows a drag-reorderable, removable list of Searchable items, with a footer button that opens a
 * search screen to add more, up to a limit set by the subclass. On a fresh start the items come
 * from a loader; after recreation they come from the saved bundle instead. Additions return
 * through onActivityResult, removals through the adapter's remove listener, and reorders through
 * the drag listener. Each change is passed to a subclass controller hook. After an add, a remove
 * or a load, changeListUIStatusAccordingToListSize refreshes the header, footer, separators and
 * limit text. A watch disconnection closes the screen.
 */
package com.meta.mm.ui;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meta.mm.R;
import com.meta.mm.model.search.Searchable;
import com.meta.mm.model.search.SearchableCollection;
import com.meta.mm.ui.adapter.AbstractSearchableSettingsListAdapter;
import com.meta.mm.ui.view.GeogrotesqueTextView;
import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.UIUtils;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.OnItemMovedListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSearchableSettingsActivity<T extends Searchable> extends AbstractWatchConnectionCallbackActivity {

    /**
     * Bundle key for the adapter's item list, written in onSaveInstanceState and read back in
     * initUI when the activity is recreated.
     */
    private static final String SEARCHABLE_LIST_PARAMETER = "AbstractSearchableSettingsActivity:searchableListParameter";

    /**
     * Loader id checked by both loader callbacks; the loader is destroyed after its first result.
     */
    private static final int SEARCHABLE_LOADER_MANAGER_ID = 1;
    private static final String TAG = LogUtils.makeLogTag(AbstractSearchableSettingsActivity.class);

    /**
     * Built in initUI by the subclass; add and remove handlers change its item list in place and
     * then call notifyDataSetChanged.
     */
    private AbstractSearchableSettingsListAdapter mListAdapter;
    private DynamicListView mSearchableListView;
    private TextView mAddSearchableTextView;
    /**
     * Collects the hairline separators made by buildHeaderView and buildFooterView; they are shown
     * only while the list has items.
     */
    private List<View> mListSeparators;
    /**
     * Created in buildFooterView; it holds text only when the item count has reached the maximum,
     * otherwise an empty string.
     */
    private GeogrotesqueTextView mMaximumExplanationTextView;
    /**
     * Created only when the subclass gives a nonzero explanation string id, so it can be null;
     * every use checks for that.
     */
    private GeogrotesqueTextView mOtherSearchablesExplanationTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The parent onCreate registers the watch callbacks and starts the pairing query before
        // any UI is built.
        super.onCreate(savedInstanceState);

        if (null != getActionBar()) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitleToActionBar(getStringResourceIdForActivityTitle());

        // Must come before initUI, which looks up the list view by id in this layout.
        this.setContentView(R.layout.activity_abstractsearchablesettings);

        initUI(savedInstanceState);
    }

    @Override
    public void finish() {
        super.finish();

        /* Closing animation */
        this.overridePendingTransition(R.anim.activity_slidein_right, R.anim.activity_slideout_right);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list is stored as a Serializable and cast back to List<T> in initUI; a list type
        // that does not implement Serializable makes this cast throw ClassCastException.
        outState.putSerializable(SEARCHABLE_LIST_PARAMETER, (Serializable) this.mListAdapter
                .getListItems());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code SEARCH_REQUEST_CODE matches the one used by the add button. The launched activity must
        // return a T under the "com.meta.mm.searched_item" extra.
        if (resultCode == RESULT_OK) {
            // Only the search request code is handled; any other request code or a non-OK result
            // is ignored.
            switch (requestCode) {
                case AbstractSearchableSearchActivity.SEARCH_REQUEST_CODE: {
                    T selectedSearchable = (T) data.getSerializableExtra(
                            "com.meta.mm.searched_item");
                    if (null != selectedSearchable) {
                        // A candidate whose string id matches a listed item, ignoring case, is
                        // dropped silently.
                        if (this.shouldAddToTheList(selectedSearchable)) {
                            // The controller is told first, then the item is appended locally, so
                            // the new entry always appears last in the list.
                            this.addSearchableToController(selectedSearchable);
                            this.mListAdapter.getListItems().add(selectedSearchable);
                            // Animation of initialized views is switched off for this refresh, as
                            // in the removal path; only the loader result switches it on.
                            this.mListAdapter.setCanAnimateInitializedViews(false);
                            this.mListAdapter.notifyDataSetChanged();
                            // The count may now equal the maximum, which greys the add button and
                            // fills in the limit text.
                            this.changeListUIStatusAccordingToListSize();
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns true only for a non-null candidate whose string id differs, ignoring case, from
     * every listed item. An empty list gives true and a null candidate gives false. For example,
     * "abc" against a list holding "ABC" returns false at the first match.
     */
    protected boolean shouldAddToTheList(Searchable anotherCandidateItem) {
        boolean result = false;

        if (null != anotherCandidateItem) {
            List<? extends Searchable> itemsOnList = this.mListAdapter.getListItems();
            for (Searchable searchable : itemsOnList) {
                if (anotherCandidateItem.getStringId().equalsIgnoreCase(searchable.getStringId())) {
                    return result;
                }
            }
            result = true;
        }

        return result;
    }

    /**
     * Runs after every load, add and remove, and after a restore. Headers and footer are added
     * only on the first call, detected by zero counts. Separators, button colour and explanation
     * texts are updated on every call. Does nothing while the adapter is null.
     */
    private void changeListUIStatusAccordingToListSize() {
        if (null != this.mListAdapter) {

            // The optional extra header goes in first, so it sits above the built header. The
            // built header is always added, so the count is nonzero afterwards and neither header
            // is added twice.
            if (0 == this.mSearchableListView.getHeaderViewsCount()) {
                //Should be added at the first time...
                View extraHeaderView = this.getExtraHeaderView();
                if (null != extraHeaderView) {
                    this.mSearchableListView.addHeaderView(extraHeaderView, null, false);
                }

                this.mSearchableListView.addHeaderView(this.buildHeaderView(), null, false);

            }

            // May have changed, so it should be refreshed.
            this.refreshExtraHeaderView();

            if (0 == this.mSearchableListView.getFooterViewsCount()) {

                //Should be added at the first time...
                this.mSearchableListView.addFooterView(this.buildFooterView(), null, false);
            }

            // The initial 0 is never used; both branches overwrite it.
            int separatorVisibility = 0;
            if (this.mListAdapter.isEmpty()) {
                separatorVisibility = View.GONE;
                if (null != this.mOtherSearchablesExplanationTextView) {
                    this.mOtherSearchablesExplanationTextView.setVisibility(View.GONE);
                }
            } else {
                separatorVisibility = View.VISIBLE;
                if (null != this.mOtherSearchablesExplanationTextView) {
                    this.mOtherSearchablesExplanationTextView.setVisibility(View.VISIBLE);
                }
            }
            // One separator comes from the header and one from the footer's top; both hide
            // together when the list is empty.
            for (View separator : this.mListSeparators) {
                separator.setVisibility(separatorVisibility);
            }

            // With a limit of 5, a count of 4 keeps the button black and clears the limit text. A
            // count of 5 greys the button and formats the limit text. The footer click handler
            // uses the same comparison, so a greyed button does nothing.
            if (this.mListAdapter.getCount() < this.getMaximumAllowedItemsInList()) {
                this.mAddSearchableTextView.setTextColor(getResources().getColor(android.R.color.black));
                this.mMaximumExplanationTextView.setText("");
            } else {
                this.mAddSearchableTextView.setTextColor(getResources().getColor(R.color.transparent_grey));
                // The maximum and the boolean true are passed as format arguments to the
                // subclass's string resource.
                this.mMaximumExplanationTextView.setText(this.getString(this
                        .getStringResourceIdForMaximumAmountReachedText(), this
                        .getMaximumAllowedItemsInList(), true));
            }

            // The adapter is set after the header and footer are in place; on older platform
            // versions, header views could only be added before setAdapter.
            this.mSearchableListView.setAdapter(this.mListAdapter);

            this.updateFooterViewText();
        }
    }

    @Override
    protected void onWatchConnected() {

    }

    @Override
    protected void onWatchDisconnected() {
        // Every disconnect-type state, including a failed connection, closes this settings screen.
        finish();
    }

    @Override
    protected void onWatchConnecting() {

    }

    @Override
    protected void initUI(Bundle savedInstanceState) {
        findViewById(android.R.id.content).setBackgroundColor(getResources()
                .getColor(R.color.invisible_grey));

        this.mSearchableListView = (DynamicListView) findViewById(
                R.id.activity_abstractsearchablesettings_list);

        // Drag is not started by the list itself; the long-click listener below starts it.
        this.mSearchableListView.enableDragAndDrop();
        this.mSearchableListView.setOnItemMovedListener(this.mOnItemMovedListener);
        this.mSearchableListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // The long-click position counts header views, so the header count is subtracted
                // to get the adapter index. With an extra header and the built header present,
                // position 3 becomes item index 1.
                mSearchableListView.startDragging(position - mSearchableListView
                        .getHeaderViewsCount());

                return true;
            }
        });

        // Must exist before any header or footer is built, because those builders add their
        // separators to it.
        this.mListSeparators = new ArrayList<View>();

        this.mListAdapter = this.buildAdapterForSearchResults();
        // The remove listener is attached before any items arrive, so removals work from the first
        // display.
        this.mListAdapter.setOnSettingsItemRemoveClickListener(this.mOnSettingsItemRemoveClickListener);

        // On a fresh start the loader fills the list. On recreation the saved list is used and the
        // loader is not started.
        if (null == savedInstanceState) {
            this.getLoaderManager().initLoader(SEARCHABLE_LOADER_MANAGER_ID, null,
                    this.mSearchableLoaderCallbacks);
        } else {
            this.mListAdapter.setListItems((List<T>) savedInstanceState
                    .getSerializable(SEARCHABLE_LIST_PARAMETER));
            this.changeListUIStatusAccordingToListSize();
        }
    }

    /**
     * Builds a vertical container: an optional grey caption (only when the header string id is
     * nonzero), then a transparent spacer of triple_pad height, then a 1px grey separator. The
     * separator starts hidden and is registered for visibility toggling.
     */
    private View buildHeaderView() {
        LinearLayout headerContainer = new LinearLayout(this);
        headerContainer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        headerContainer.setOrientation(LinearLayout.VERTICAL);

        if (0 != this.getStringResourceIdForHeaderText()) {
            int defaultPadding = this.getResources().getDimensionPixelSize(
                    R.dimen.default_layout_padding);

            TextView textView = new GeogrotesqueTextView(this);

            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            textView.setPadding(defaultPadding, this.getResources().getDimensionPixelSize(R.dimen.double_pad), defaultPadding, 0);
            // The dimension is read in pixels and converted to sp, because setTextSize takes sp by
            // default.
            textView.setTextSize(UIUtils.pixelToSp(this.getResources()
                    .getDimensionPixelSize(R.dimen.text_micro), this.getApplicationContext()));
            textView.setText(this.getStringResourceIdForHeaderText());
            textView.setTextColor(this.getResources().getColor(R.color.grey));
            headerContainer.addView(textView);
        }

        View separator = new View(this);
        separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this
                .getResources().getDimensionPixelSize(R.dimen.triple_pad)));
        separator.setBackgroundColor(this.getResources().getColor(android.R.color.transparent));
        headerContainer.addView(separator);

        separator = new View(this);
        separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        separator.setBackgroundColor(this.getResources().getColor(
                R.color.transparent_grey));
        separator.setVisibility(View.GONE);
        this.mListSeparators.add(separator);
        headerContainer.addView(separator);

        return headerContainer;
    }

    /**
     * Builds, top to bottom: a hidden 1px separator (registered), an optional explanation text
     * (hidden), a micropad-thick divider, the 50dp add button, another divider, and the limit
     * explanation text. The button and the limit text are kept in fields for later refreshes.
     */
    private View buildFooterView() {
        int defaultPadding = this.getResources().getDimensionPixelSize(
                R.dimen.default_layout_padding);

        LinearLayout footerContainer = new LinearLayout(this);
        footerContainer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        footerContainer.setOrientation(LinearLayout.VERTICAL);

        View separator = new View(this);
        separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        separator.setBackgroundColor(this.getResources().getColor(R.color.transparent_grey));
        footerContainer.addView(separator);
        separator.setVisibility(View.GONE);
        this.mListSeparators.add(separator);

        // A zero id means the explanation view is never created and its field stays null.
        if (0 != this.getStringResourceIdForSearchableItemsExplanationText()) {
            this.mOtherSearchablesExplanationTextView = new GeogrotesqueTextView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, this.getResources()
                    .getDimensionPixelSize(R.dimen.double_pad), 0, 0);
            this.mOtherSearchablesExplanationTextView.setLayoutParams(layoutParams);
            this.mOtherSearchablesExplanationTextView
                    .setPadding(defaultPadding, 0, defaultPadding, 0);
            this.mOtherSearchablesExplanationTextView.setTextColor(this.getResources().getColor(
                    R.color.grey));
            this.mOtherSearchablesExplanationTextView.setTextSize(UIUtils
                    .pixelToSp(this.getResources().getDimensionPixelSize(R.dimen.text_micro),
                            this
                                    .getApplicationContext()));
            this.mOtherSearchablesExplanationTextView.setText(this
                    .getStringResourceIdForSearchableItemsExplanationText());
            // Starts hidden; changeListUIStatusAccordingToListSize shows it once the list has
            // items.
            this.mOtherSearchablesExplanationTextView.setVisibility(View.GONE);
            footerContainer.addView(this.mOtherSearchablesExplanationTextView);
        }

        separator = new View(this);
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this
                        .getResources().getDimensionPixelSize(R.dimen.micropad));
        layoutParams.setMargins(0, this.getResources().getDimensionPixelSize(R.dimen.triple_pad), 0, 0);
        separator.setLayoutParams(layoutParams);
        separator.setBackgroundColor(this.getResources().getColor(R.color.transparent_grey));
        footerContainer.addView(separator);

        this.mAddSearchableTextView = new GeogrotesqueTextView(this);
        this.mAddSearchableTextView
                .setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) UIUtils.dpToPixel(50.0F, this.getApplicationContext())));
        //Selectable background.
        this.mAddSearchableTextView
                .setBackgroundResource(R.drawable.selectable_whitebackground_metamanager);
        this.mAddSearchableTextView.setGravity(Gravity.CENTER_VERTICAL);
        this.mAddSearchableTextView.setPadding(defaultPadding, 0, defaultPadding, 0);
        this.mAddSearchableTextView.setTextSize(UIUtils.pixelToSp(getResources()
                .getDimensionPixelSize(R.dimen.text_big), this.getApplicationContext()));
        this.mAddSearchableTextView.setText(this.getString(this.getStringResourceIdForAddNewButton()));
        this.mAddSearchableTextView.setTextColor(this.getResources().getColor(android.R.color.black));
        this.mAddSearchableTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The launch is guarded by the same below-maximum check that colours the button,
                // so nothing starts at the limit. The result returns to onActivityResult under
                // SEARCH_REQUEST_CODE.
                if (null != mListAdapter && mListAdapter.getCount() < getMaximumAllowedItemsInList()) {
                    Intent intent = new Intent(getApplicationContext(),
                            getActivityClassToLaunchOnButtonClick());
                    startActivityForResult(intent,
                            AbstractSearchableSearchActivity.SEARCH_REQUEST_CODE, R.anim.activity_slidein_left, R.anim.activity_slideout_left);
                }
            }
        });
        footerContainer.addView(this.mAddSearchableTextView);

        separator = new View(this);
        separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this
                .getResources().getDimensionPixelSize(R.dimen.micropad)));
        separator.setBackgroundColor(this.getResources().getColor(R.color.transparent_grey));
        footerContainer.addView(separator);

        this.mMaximumExplanationTextView = new GeogrotesqueTextView(this);

        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, this.getResources()
                        .getDimensionPixelSize(R.dimen.pad), 0,
                this.getResources().getDimensionPixelSize(R.dimen.pad)
        );

        this.mMaximumExplanationTextView.setLayoutParams(layoutParams);
        this.mMaximumExplanationTextView.setPadding(defaultPadding, 0, defaultPadding, 0);
        this.mMaximumExplanationTextView.setTextColor(this.getResources().getColor(R.color.grey));
        this.mMaximumExplanationTextView.setTextSize(UIUtils
                .pixelToSp(this.getResources().getDimensionPixelSize(R.dimen.text_micro),
                        this.getApplicationContext()));
        footerContainer.addView(this.mMaximumExplanationTextView);

        return footerContainer;
    }

    /**
     * Re-applies the subclass's explanation string; it only has an effect when that view was
     * created.
     */
    private void updateFooterViewText() {
        if (null != this.mOtherSearchablesExplanationTextView) {
            this.mOtherSearchablesExplanationTextView.setText(this
                    .getStringResourceIdForSearchableItemsExplanationText());
        }
    }

    /**
     * Both positions are ignored; the adapter's whole current item list is sent to the controller
     * after each move.
     */
    private OnItemMovedListener mOnItemMovedListener = new OnItemMovedListener() {
        @Override
        public void onItemMoved(int originalPosition, int newPosition) {

            saveNewSearchableOrderInController(mListAdapter.getListItems());
        }
    };

    /**
     * The item is removed locally and the UI is refreshed before the controller is told. remove
     * matches by equals on the list.
     */
    private AbstractSearchableSettingsListAdapter.OnSettingsItemRemoveClickListener mOnSettingsItemRemoveClickListener = new
            AbstractSearchableSettingsListAdapter.OnSettingsItemRemoveClickListener() {
                @Override
                public void onSettingsItemRemoveClicked(Searchable toRemoveItem) {
                    mListAdapter.setCanAnimateInitializedViews(false);
                    mListAdapter.getListItems().remove(toRemoveItem);
                    mListAdapter.notifyDataSetChanged();
                    changeListUIStatusAccordingToListSize();
                    deleteSearchableFromController((T)toRemoveItem);
                }
            };

    private LoaderManager.LoaderCallbacks<SearchableCollection> mSearchableLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<SearchableCollection>() {

                @Override
                public Loader<SearchableCollection> onCreateLoader(int id, Bundle args) {
                    Loader<SearchableCollection> result = null;

                    switch (id) {
                        case SEARCHABLE_LOADER_MANAGER_ID:
                            // Any other id leaves the result null.
                            result = getSearchableCollectionLoader();
                            break;
                    }

                    return result;
                }

                @Override
                public void onLoadFinished(Loader<SearchableCollection> loader,
                        SearchableCollection data) {
                    switch (loader.getId()) {
                        case SEARCHABLE_LOADER_MANAGER_ID:
                            // Animation is enabled only for this initial population; later adds
                            // and removes turn it off.
                            mListAdapter.setCanAnimateInitializedViews(true);
                            mListAdapter.setListItems(data.getSearchedItems());
                            changeListUIStatusAccordingToListSize();
                            // Destroyed after the first result, so the loaded collection is
                            // applied once. Afterwards, the list changes only through local add,
                            // remove and move.
                            getLoaderManager().destroyLoader(SEARCHABLE_LOADER_MANAGER_ID);
                            break;
                    }
                }

                @Override
                public void onLoaderReset(Loader<SearchableCollection> loader) {
                    LogUtils.LOGD(TAG, "onLoaderReset: " + loader.getId());
                }
            };

    protected abstract AbstractSearchableSettingsListAdapter buildAdapterForSearchResults();

    protected abstract Loader<SearchableCollection> getSearchableCollectionLoader();

    protected abstract int getStringResourceIdForActivityTitle();

    /**
     * Formatted with the maximum count and a boolean as arguments when the limit is reached.
     */
    protected abstract int getStringResourceIdForMaximumAmountReachedText();

    /**
     * Compared against the adapter count, both for button colour and for the click guard.
     */
    protected abstract int getMaximumAllowedItemsInList();

    protected abstract int getStringResourceIdForAddNewButton();

    /**
     * Returning 0 means the footer explanation view is never created.
     */
    protected abstract int getStringResourceIdForSearchableItemsExplanationText();

    /**
     * Returning 0 leaves out the header caption; the spacer and separator are still added.
     */
    protected abstract int getStringResourceIdForHeaderText();

    /**
     * Receives the full list in its current order after each drag move.
     */
    protected abstract void saveNewSearchableOrderInController(List<T> listItems);

    protected abstract void deleteSearchableFromController(T searchableToRemove);

    /**
     * Called before the item is appended to the local list.
     */
    protected abstract void addSearchableToController(T addedSearchable);

    /**
     * The activity started here must return RESULT_OK with a T in the "com.meta.mm.searched_item"
     * extra, under request code AbstractSearchableSearchActivity.SEARCH_REQUEST_CODE.
     */
    protected abstract Class getActivityClassToLaunchOnButtonClick();

    /**
     * Null means no extra header. It is requested only once, when headers are first added.
     */
    @Nullable
    protected abstract View getExtraHeaderView();

    protected abstract void refreshExtraHeaderView();

}

/*
 * Edits the pages of one WatchFace passed in as a serializable intent extra. The pages appear in a
 * drag-and-drop list under a non-selectable explanation header. A tap toggles a page's enabled
 * state, always keeping at least one page enabled, and a long press starts a drag. After each
 * toggle or move, mWatchFaceToEdit, whose pages the adapter was built from, is given to the
 * controller to save.
 */
package com.meta.mm.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.meta.mm.R;
import com.meta.mm.controller.WatchFaceController;
import com.meta.mm.controller.impl.WatchFaceControllerImpl;
import com.meta.mm.model.watchface.WatchFace;
import com.meta.mm.model.watchface.WatchFacePage;
import com.meta.mm.ui.adapter.WatchFacePageSettingsListAdapter;
import com.meta.mm.ui.view.GeogrotesqueTextView;
import com.meta.mm.utils.UIUtils;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.OnItemMovedListener;

public class WatchFaceSettingsActivity extends AbstractFragmentActivity {
    /**
     * Intent extra key for the WatchFace to edit. The extra is required, and onCreate throws
     * without it.
     */
    public static final String WATCH_FACE_PARAMETER = "com.meta.mm.WATCH_FACE_PARAMETER";

    private DynamicListView mWatchFaceSettingsListView;
    private WatchFaceController mWatchFaceController;
    private WatchFace mWatchFaceToEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_watchfacesettings);

        mWatchFaceToEdit = (WatchFace) getIntent().getSerializableExtra(WATCH_FACE_PARAMETER);

        mWatchFaceController = WatchFaceControllerImpl.getInstance(getApplicationContext());

        // The check runs before initUI, which reads the watch face's name, description and pages.
        if (mWatchFaceToEdit == null) {
            throw new IllegalStateException(
                    "WatchFace to edit need to be passed as parameter to the activity");
        }

        initUI(savedInstanceState);
    }

    @Override
    public void finish() {
        super.finish();

        // Overriding finish gives every way this activity closes the slide-out-right animation. It
        // is called right after super.finish, as the platform expects.
        overridePendingTransition(R.anim.activity_slidein_right, R.anim.activity_slideout_right);
    }

    @Override
    protected void initUI(Bundle savedInstanceState) {
        // getActionBar returns null when the theme has no action bar.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //Set actionbar title to watchface name
        setTitleToActionBar(mWatchFaceToEdit.getName());

        mWatchFaceSettingsListView = (DynamicListView) findViewById(R.id.activity_watchfacesettings_list);

        //Add explanation header for list
        TextView explanationTextView = new GeogrotesqueTextView(this);
        // Children of a list view need AbsListView.LayoutParams, so the header gets them instead
        // of generic layout params.
        explanationTextView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        // Padding on the left, right and bottom, none on top.
        explanationTextView
                .setPadding(getResources().getDimensionPixelSize(R.dimen.default_layout_padding), 0, getResources()
                        .getDimensionPixelSize(R.dimen.default_layout_padding), getResources().getDimensionPixelSize(
                                R.dimen.default_layout_padding)
                );
        explanationTextView.setTextColor(getResources().getColor(R.color.grey));
        // setTextSize(float) reads its argument as sp, so the pixel dimension is converted to sp
        // to avoid scaling it a second time.
        explanationTextView.setTextSize(UIUtils.pixelToSp(getResources().getDimensionPixelSize(R.dimen.text_normal),
                getApplicationContext())
        );
        explanationTextView.setText(mWatchFaceToEdit.getDescriptionResource());

        final WatchFacePageSettingsListAdapter adapter =
                new WatchFacePageSettingsListAdapter(this, mWatchFaceToEdit.getPages());

        // The last argument false makes the header not selectable. It is added before setAdapter,
        // which older platform versions require.
        mWatchFaceSettingsListView.addHeaderView(explanationTextView, null, false);
        mWatchFaceSettingsListView.setAdapter(adapter);

        mWatchFaceSettingsListView.enableDragAndDrop();
        mWatchFaceSettingsListView.setOnItemMovedListener(mOnItemMovedListener);

        mWatchFaceSettingsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions count the header, so it is subtracted to get the adapter index.
                // With one header, list position 3 is adapter item 2. Returning true consumes the
                // long press, so no click follows.
                mWatchFaceSettingsListView.startDragging(position - mWatchFaceSettingsListView.getHeaderViewsCount());
                return true;
            }
        });

        mWatchFaceSettingsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //Retrieve selected page and change its isEnabled status
                WatchFacePage clickedPage = adapter
                        .getItem(position - mWatchFaceSettingsListView.getHeaderViewsCount());

                //Make sure that at least 1 item is always enabled
                if (adapter.getEnabledCount() > 1 || !clickedPage.isEnabled()) {
                    // With one page enabled and that page tapped, the count is 1 and the page is
                    // enabled, so the test fails and nothing changes. Tapping a disabled page
                    // always enables it.
                    clickedPage.setEnabled(!clickedPage.isEnabled());
                    // Refreshes the rows so the new enabled state is drawn.
                    adapter.notifyDataSetChanged();

                    // The whole watch face is saved, not just the page that changed.
                    mWatchFaceController.overrideWatchFacePageSettings(mWatchFaceToEdit);
                }
            }
        });
    }

    private OnItemMovedListener mOnItemMovedListener = new OnItemMovedListener() {
        @Override
        public void onItemMoved(int originalPosition, int newPosition) {
            // The positions are not used. The whole watch face is saved after the list has been
            // reordered.
            mWatchFaceController.overrideWatchFacePageSettings(mWatchFaceToEdit);
        }
    };
}

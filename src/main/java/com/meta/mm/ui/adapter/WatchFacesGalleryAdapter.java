/*
 * Binds each face of a WatchFaceList into a reusable gallery card and caches the card's four child
 * views in a GalleryViewHolder kept as the view's tag. Each bind picks the preview that matches
 * the system clock format and wires two click handlers. Configure opens WatchFaceSettingsActivity
 * with the face as an extra. Delete removes the face from the list returned by getWatchfaces(),
 * refreshes the adapter and then informs the listener. Count, items and ids all read the list on
 * every call, so a reorder made through WatchFacesGridAdapter shows up here after a refresh.
 */
package com.meta.mm.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meta.mm.R;
import com.meta.mm.model.watchface.WatchFace;
import com.meta.mm.model.watchface.WatchFaceList;
import com.meta.mm.ui.WatchFaceSettingsActivity;

/**
 * Gallery items with the preview and name of each enabled watch face, a configure button for
 * faces with settings and a delete button. Deleting removes the face from the list shared with
 * the grid; the last face cannot be deleted.
 */
public class WatchFacesGalleryAdapter extends BaseAdapter {

    /**
     * Callback for the host, fired once for each successful delete, after the adapter has already
     * refreshed.
     */
    public interface OnWatchFaceDeletedListener {
        void onWatchFaceDeleted(WatchFace removedWatchFace);
    }

    private final Activity mActivity;
    private final LayoutInflater mInflater;
    private final WatchFaceList mWatchFaces;
    /**
     * May be null; a delete then only updates the list and the gallery.
     */
    private final OnWatchFaceDeletedListener mOnWatchFaceDeletedListener;

    public WatchFacesGalleryAdapter(Activity activity, WatchFaceList watchFaces, OnWatchFaceDeletedListener listener) {
        mActivity = activity;
        mInflater = LayoutInflater.from(activity);
        mWatchFaces = watchFaces;
        mOnWatchFaceDeletedListener = listener;
    }

    @Override
    public int getCount() {
        return mWatchFaces.size();
    }

    @Override
    public WatchFace getItem(int position) {
        return mWatchFaces.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the face itself, not its position, and hasStableIds depends on this: a
        // face must keep the same id when the list is reordered.
        return getItem(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GalleryViewHolder viewHolder;
        // A null convertView means there is no card to recycle, so a new one is inflated and its
        // views are looked up once; a recycled card reuses the holder from its tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.galleryitem_watchfaces, parent, false);
            viewHolder = new GalleryViewHolder();
            viewHolder.previewImage = (ImageView) convertView.findViewById(R.id.galleryitem_watch_image);
            viewHolder.title = (TextView) convertView.findViewById(R.id.galleryitem_watch_title_text);
            viewHolder.configureButton = convertView.findViewById(R.id.galleryitem_watch_configure_button);
            viewHolder.deleteButton = convertView.findViewById(R.id.galleryitem_watch_delete_button);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GalleryViewHolder) convertView.getTag();
        }

        final WatchFace watchFace = getItem(position);
        // Uses the 24-hour preview when the device clock is set to 24-hour time, otherwise the
        // AM/PM one.
        viewHolder.previewImage.setImageResource(watchFace.getPreviewResource(DateFormat.is24HourFormat(mActivity)
                ? WatchFace.WatchFaceFormat.FORMAT_24H : WatchFace.WatchFaceFormat.FORMAT_AMPM));
        viewHolder.title.setText(watchFace.getName());

        // INVISIBLE rather than GONE keeps the button's space, so cards with and without settings
        // share the same layout.
        viewHolder.configureButton.setVisibility(watchFace.hasSettings() ? View.VISIBLE : View.INVISIBLE);
        viewHolder.configureButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mActivity.startActivity(new Intent(mActivity, WatchFaceSettingsActivity.class)
                        .putExtra(WatchFaceSettingsActivity.WATCH_FACE_PARAMETER, watchFace));
                mActivity.overridePendingTransition(R.anim.activity_slidein_left, R.anim.activity_slideout_left);
            }
        });

        // With one face left the delete button is hidden; when a delete brings the count down to
        // 1, notifyDataSetChanged rebinds the remaining card and hides its button.
        viewHolder.deleteButton.setVisibility(getCount() > 1 ? View.VISIBLE : View.INVISIBLE);
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The count is checked again at click time, because the card may have been bound
                // while more faces existed. If remove returns false, nothing is refreshed or
                // reported.
                if (getCount() > 1 && mWatchFaces.getWatchfaces().remove(watchFace)) {
                    notifyDataSetChanged();
                    if (mOnWatchFaceDeletedListener != null) {
                        mOnWatchFaceDeletedListener.onWatchFaceDeleted(watchFace);
                    }
                }
            }
        });
        return convertView;
    }

    private class GalleryViewHolder {
        ImageView previewImage;
        TextView title;
        View configureButton;
        View deleteButton;
    }
}

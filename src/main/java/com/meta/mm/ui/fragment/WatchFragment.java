/*
 * Displays the user's enabled watchfaces in a gallery and a drag-and-drop grid that share one
 * WatchFaceList. onResume starts a loader obtained from the controller. When it finishes, disabled
 * faces are removed, both adapters are built over the same list, the grid is sized, and the
 * gallery selection listener is attached. Gallery selections and grid drops are saved through the
 * controller, and gallery deletions disable the watchface. onPause destroys the loader, detaches
 * the listener and clears the list and selection, so each resume reloads everything. On first use
 * a what's-new dialog is shown, followed by a bubble over dimmed views.
 */
package com.meta.mm.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActionBar;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.meta.mm.R;
import com.meta.mm.controller.WatchFaceController;
import com.meta.mm.controller.impl.UserProfileControllerImpl;
import com.meta.mm.controller.impl.WatchFaceControllerImpl;
import com.meta.mm.model.watchface.WatchFace;
import com.meta.mm.model.watchface.WatchFaceList;
import com.meta.mm.ui.AddWatchFacesActivity;
import com.meta.mm.ui.adapter.WatchFacesGalleryAdapter;
import com.meta.mm.ui.adapter.WatchFacesGridAdapter;
import com.meta.mm.ui.view.DragAndDropGridView;
import com.meta.mm.ui.view.WatchFacesGallery;
import com.meta.mm.utils.DialogUtils;
import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.UIUtils;

/**
 * Shows the details of the different enabled watchfaces from the user.
 * It allows the user to select one of them, disable and sort them
 */
public class WatchFragment extends AbstractFragment
{
	/**
	 * Logging
	 */
	private static String TAG = LogUtils.makeLogTag( WatchFragment.class );

	/**
	 * To load and store the watchfaces enabled on the device
	 */
	private static final int WATCHFACES_LOADER_MANAGER_ID = 1;

	/**
	 * Set in onActivityCreated and used by the loader callbacks and by every listener that saves
	 * or disables watchfaces.
	 */
	private WatchFaceController mWatchFaceController;

	private WatchFacesGallery mWatchFacesGallery;

	private DragAndDropGridView mDragAndDropGridView;

	/**
	 * Hidden while the loader runs and faded in once data has arrived.
	 */
	private View mMainViewContainer;

	/**
	 * Enabled watchfaces currently shown in the gallery and the grid.
	 */
	private WatchFaceList mLocalWatchFaces;

	/**
	 * Gallery position last selected; reapplied to the grid after each list update and reset to 0
	 * on pause.
	 */
	private int mGallerySelectedItem;

	/**
	 * Fragment boot
	 *
	 * @return the view to draw
	 */
	@Override
	public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState )
	{
		return inflater.inflate( R.layout.fragment_watch, container, false );
	}

	/**
	 * Fragment boot
	 */
	@Override
	public void onActivityCreated( final Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );
		// The controller must exist before onResume, because onCreateLoader asks it for the
		// loader.
		mWatchFaceController = WatchFaceControllerImpl.getInstance( getApplicationContext() );
		initUI( savedInstanceState );

	}

	/**
	 * Fragment on resume - the loader is initiated there to retrieve the watchfaces from the watchface controller.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		// Paired with destroyLoader in onPause, so each resume creates a new loader and reloads
		// the watchfaces.
		getLoaderManager().initLoader( WATCHFACES_LOADER_MANAGER_ID, null, mLoaderCallbacks );
	}

	/**
	 * Fragment pause - the loader is destroyed here.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		getLoaderManager().destroyLoader( WATCHFACES_LOADER_MANAGER_ID );
		// Detached so selection events while paused are not saved; updateWatchFacesInLists
		// attaches it again after the next load.
		mWatchFacesGallery.setOnItemSelectedListener( null );
		// With the list null, the null checks in the selection and drop listeners skip saving
		// until new data loads.
		mLocalWatchFaces = null;
		mGallerySelectedItem = 0;
	}

	/**
	 * Prepares the action bar
	 *
	 * @param actionBar
	 */
	@Override
	protected void setupActionBar( final ActionBar actionBar )
	{
		// Do nothing
	}

	/**
	 * UI initialization
	 *
	 * @param savedInstanceState
	 */
	@Override
	protected void initUI( final Bundle savedInstanceState )
	{
		mWatchFacesGallery = (WatchFacesGallery) findViewById( R.id.fragment_watch_watchfaces_gallery );
		mDragAndDropGridView = (DragAndDropGridView) findViewById( R.id.fragment_watch_draganddrop_gridview );
		mMainViewContainer = findViewById( R.id.fragment_watch_watchfaces_container );
		final View editWatchFacesButton = findViewById( R.id.fragment_watch_edit_watchfaces_text );
		editWatchFacesButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( final View v )
			{
				startActivity( new Intent ( getApplicationContext(), AddWatchFacesActivity.class ),
					R.anim.activity_slidein_left, R.anim.activity_slideout_left );
			}
		} );
		mDragAndDropGridView.setOnDropListener( mOnDropListener );
		// Unselected gallery items are drawn fully opaque.
		mWatchFacesGallery.setUnselectedAlpha( 1.0f );

		// The flag is set only when the dialog's runnable runs, and that same runnable then shows
		// the explanation bubble.
		if ( !UserProfileControllerImpl.getInstance( getApplicationContext() ).hasWhatIsNewPopUpBeenShown() )
		{
			DialogUtils.showWhatIsNewPopUp( getActivity(), R.layout.dialog_whatisnewpopup_content_v1_1, new Runnable()
			{
				@Override
				public void run()
				{
					// The bubble is shown only after the flag is stored, so it appears at most
					// once per profile.
					UserProfileControllerImpl.getInstance( getApplicationContext() ).setWhatIsNewPopUpAsShown();
					showWhatIsNewPopUp();
				}
			} );
		}
	}

	private void updateWatchFacesInLists()
	{
		// One column per watchface keeps the grid to a single row; it requires mLocalWatchFaces
		// and the grid adapter to have been set by onLoadFinished.
		final int numColumns = mLocalWatchFaces.size();
				// The padding of the container has to be calculated according to the number of watchfaces and the size of them.
				final float sizePaddingForDragAndDropView = Math.max(
					( UIUtils.getScreenWidth( getApplicationContext() ) - numColumns *
						UIUtils.dpToPixel( 60.0f, getApplicationContext() ) ) / 2.0f,
					getResources().getDimensionPixelSize( R.dimen.double_pad ) );

				mDragAndDropGridView.setNumColumns( numColumns );
				mDragAndDropGridView.setPadding( ( int ) sizePaddingForDragAndDropView, mDragAndDropGridView.getPaddingTop(),
					( int ) sizePaddingForDragAndDropView, mDragAndDropGridView.getPaddingBottom() );

				// Update the watchfaces shown in the grid
				( ( WatchFacesGridAdapter ) mDragAndDropGridView.getAdapter() ).notifyDataSetChanged();
			// The selection is posted to the grid's message queue so it is applied after the
			// column and padding changes above are processed.
			mDragAndDropGridView.post( new Runnable()
			{
				@Override
				public void run()
				{
					mDragAndDropGridView.setSelectedItem( mGallerySelectedItem );
				}
			}
		);
		// Attached only once both adapters hold data, so gallery selections are saved only after a
		// load.
		mWatchFacesGallery.setOnItemSelectedListener( mOnItemSelectedListener );
	}

	private void showWhatIsNewPopUp()
	{
		// Dims the grid, gallery and background to 0.3 while the bubble is shown;
		// hideWhatIsNewPopUp restores them.
		mDragAndDropGridView.animate().alpha( 0.3f ).setDuration( mMediumAnimationDuration ).start();
		mWatchFacesGallery.animate().alpha( 0.3f ).setDuration( mMediumAnimationDuration ).start();
		findViewById( R.id.fragment_watch_background ).animate().alpha( 0.3f ).setDuration( mMediumAnimationDuration ).start();

		final Handler dismissBubbleHandler = new Handler();

		final View bubbleView = findViewById( R.id.fragment_watch_edit_watchfaces_explanation );
		bubbleView.setAlpha( 0 );
		// The bubble starts 20 px low and transparent, then slides up as it fades in.
		bubbleView.setTranslationY( 20 );
		bubbleView.setVisibility( View.VISIBLE );
		bubbleView.animate().alpha( 1 ).translationY( 0 ).setDuration( mMediumAnimationDuration ).start();
		final Runnable hideWhatIsNewPopUpRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				hideWhatIsNewPopUp();
			}
		};
		bubbleView.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( final View v )
			{
				// The pending delayed hide is cancelled before hiding directly, so a tap does not
				// trigger a second hide when the 3000 ms timeout fires.
				dismissBubbleHandler.removeCallbacks( hideWhatIsNewPopUpRunnable );
				hideWhatIsNewPopUpRunnable.run();
			}
		} );
		// Auto-dismiss after 3000 ms unless the bubble is tapped first.
		dismissBubbleHandler.postDelayed( hideWhatIsNewPopUpRunnable, 3000 );
	}

	private void hideWhatIsNewPopUp()
	{
		// The hide can run 3 seconds after the bubble appears, so the views are touched only while
		// the fragment is still visible.
		if ( isFragmentVisible() )
		{
			final View bubbleView = findViewById( R.id.fragment_watch_edit_watchfaces_explanation );
			// Reverses the entry animation; the bubble is set to GONE only when the fade-out ends,
			// so it stays visible while it fades.
			bubbleView.animate().alpha( 0 ).translationY( 20 ).setDuration( mShortAnimationDuration ).setListener( new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd( final Animator animation )
				{
					bubbleView.setVisibility( View.GONE );
				}
			} ).start();
			findViewById( R.id.fragment_watch_background ).animate().alpha( 1 ).setDuration( mShortAnimationDuration ).start();
			mDragAndDropGridView.animate().alpha( 1 ).setDuration( mShortAnimationDuration ).start();
			mWatchFacesGallery.animate().alpha( 1 ).setDuration( mShortAnimationDuration ).start();
		}
	}

	/**
	 * Loader used to retrieve the watchfaces enabled by the user.
	 */
	private LoaderManager.LoaderCallbacks<WatchFaceList> mLoaderCallbacks =
		new LoaderManager.LoaderCallbacks<WatchFaceList>()
	{
		@Override
		public Loader<WatchFaceList> onCreateLoader( final int id, final Bundle args )
		{
			// Unknown ids get a null loader.
			Loader<WatchFaceList> loader = null;
			// Depending on the identifier, the loader is obtained from the controller
			switch ( id )
			{
			case WATCHFACES_LOADER_MANAGER_ID:
				// The content is hidden during loading and revealed in onLoadFinished.
				mMainViewContainer.setVisibility( View.GONE );
				loader = mWatchFaceController.getEnabledWatchFacesLoader();
				break;
			default:
				break;
			}

			return loader;
		}

		@Override
		public void onLoadFinished( final Loader<WatchFaceList> loader, final WatchFaceList data )
		{
			switch ( loader.getId() )
			{
			case WATCHFACES_LOADER_MANAGER_ID:
				mLocalWatchFaces = data;
				// The loaded list is filtered in place, and the same instance is then given to
				// both adapters, so both show the same enabled faces.
				mLocalWatchFaces.removeDisabled();
				mDragAndDropGridView.setAdapter( new WatchFacesGridAdapter( getActivity(), mLocalWatchFaces ) );
				mWatchFacesGallery.setAdapter( new WatchFacesGalleryAdapter( getActivity(), mLocalWatchFaces, mOnWatchFaceDeletedListener ) );
				// Sizes the grid and attaches the gallery listener now that both adapters exist.
				updateWatchFacesInLists();
				// Starts from alpha 0 so the content fades in instead of popping in.
				mMainViewContainer.setAlpha( 0 );
				mMainViewContainer.setVisibility( View.VISIBLE );
				mMainViewContainer.animate().alpha( 1 ).setDuration( mMediumAnimationDuration ).start();
			default:
				break;
			}
		}

		@Override
		public void onLoaderReset( final Loader<WatchFaceList> loader )
		{
			// Only logged; the list reference is dropped in onPause.
			LogUtils.LOGD( TAG, "onLoaderReset: " + loader.getId() );
		}
	};

	private AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected( final AdapterView<?> parent, final View view, final int position, final long id )
		{
			// Stored so updateWatchFacesInLists can restore the same selection on the grid after
			// the list changes.
			mGallerySelectedItem = position;
			mDragAndDropGridView.setSelectedItem( mGallerySelectedItem );
			if ( mLocalWatchFaces != null )
			{
				// Saves the enabled faces together with the chosen position.
				mWatchFaceController.saveWatchFaces( mLocalWatchFaces.getEnabledWatchfaces(), position );
			}
		}

		@Override
		public void onNothingSelected( final AdapterView<?> adapterView )
		{
			// Nothing to do
		}
	};

	private DragAndDropGridView.OnDropListener mOnDropListener = new DragAndDropGridView.OnDropListener()
	{
		@Override
		public void onActionDrop( final int toPosition )
		{
			( ( WatchFacesGalleryAdapter ) mWatchFacesGallery.getAdapter() ).notifyDataSetChanged();
			// After a drop the gallery is refreshed and moved to the drop position, then the full
			// list is saved with that position.
			mWatchFacesGallery.setSelection( toPosition );
			if ( mLocalWatchFaces != null )
			{
				mWatchFaceController.saveWatchFaces( mLocalWatchFaces.getWatchfaces(), toPosition );
			}
		}
	};

	private WatchFacesGalleryAdapter.OnWatchFaceDeletedListener mOnWatchFaceDeletedListener =
		new WatchFacesGalleryAdapter.OnWatchFaceDeletedListener()
	{
		@Override
		public void onWatchFaceDeleted( final WatchFace removedWatchFace )
		{
			// Disables the face with a null second argument, then recalculates the grid columns
			// and padding for the shorter list.
			mWatchFaceController.disableWatchFace( removedWatchFace, null );
			updateWatchFacesInLists();
		}
	};
}

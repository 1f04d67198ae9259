/*
 * Shows one tutorial step, an image with explanatory text, plus a button that asks the inherited
 * mNextStepRequestedListener to advance, passing this step's TAG. The layout is inflated in
 * onCreateView, and the image, text and button listener are bound in initUI, which runs from
 * onActivityCreated after the base class has handled that callback.
 */
package com.meta.mm.ui.fragment;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meta.mm.R;

/**
 * Shows an explanation of the drag and drop of watchfaces
 */
public class TutorialDragAndDropFragment extends AbstractTutorialFragment
{
	/**
	 * Passed to onNextStepRequested so the listener can tell which tutorial step has finished.
	 */
	public static final String TAG = "TutorialDragAndDropFragment";

	public static TutorialDragAndDropFragment newInstance()
	{
		return new TutorialDragAndDropFragment();
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		return inflater.inflate( R.layout.fragment_tutorialdraganddrop, container, false );
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );
		// Views are bound only after the base class's onActivityCreated has run.
		initUI( savedInstanceState );
	}

	@Override
	protected void setupActionBar( ActionBar actionBar )
	{
		// Do nothing
	}

	@Override
	protected void initUI( Bundle savedInstanceState )
	{
		// The button shares mOnClickListener, which dispatches on the view id.
		findViewById( R.id.fragment_tutorialdragandrop_button ).setOnClickListener( mOnClickListener );
		ImageView image = (ImageView) findViewById( R.id.fragment_tutorialdragandrop_image );
		image.setImageResource( R.drawable.image_tutorial_drag_and_drop );
		final TextView text = (TextView) findViewById( R.id.fragment_tutorialdragandrop_text );
		text.setText( R.string.tutorial_draganddrop_explanation_text );

	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener ()
	{
		public void onClick(View view)
		{
			// Only the tutorial button's id is handled; a click from any other view does nothing.
			switch ( view.getId() )
			{
			case R.id.fragment_tutorialdragandrop_button:
				// The drag and drop explanation has been shown, request the next step
				mNextStepRequestedListener.onNextStepRequested( TutorialDragAndDropFragment.TAG );
				break;
			}
		}
	};
}

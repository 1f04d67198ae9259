/*
 * Shows a titled web page. newInstance stores the title and URL in the fragment arguments,
 * onCreateView reads them back, setupActionBar shows the title, and initUI loads the URL into a
 * WebView with JavaScript enabled. The private client hides the WebView and shows a progress view
 * while a page loads, and fades the page in when loading finishes. On an error it keeps the page
 * hidden and shows a dialog that can either go back or reload the failing URL.
 */
package com.meta.mm.ui.fragment;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meta.mm.R;
import com.meta.mm.utils.DialogUtils;
import com.meta.mm.utils.LogUtils;

/**
 * Fragment that shows the data on a webview
 *
 */
public class WebFragment extends AbstractFragment
{
	/**
	 * Logging
	 */
	public static final String TAG = LogUtils.makeLogTag( WebFragment.class );

	/**
	 * Argument keys; fragment arguments survive recreation, so title and URL are read back from
	 * them in onCreateView instead of being passed only to fields.
	 */
	private static final String TITLE_PARAMETER = "com.meta.mm.ui.fragment.title";
	private static final String URL_PARAMETER = "com.meta.mm.ui.fragment.url";
	private String mTitle;
	private String mUrl;

	private View mProgressView;

	public static WebFragment newInstance( final String title, final String url )
	{
		final WebFragment webFragment = new WebFragment();
		// Capacity 2 for the two entries stored here.
		final Bundle args = new Bundle( 2 );
		args.putString( TITLE_PARAMETER, title );
		args.putString( URL_PARAMETER, url );
		webFragment.setArguments( args );
		return webFragment;
	}

	@Override
	public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState )
	{
		mTitle = getArguments().getString( TITLE_PARAMETER );
		mUrl = getArguments().getString( URL_PARAMETER );
		return inflater.inflate( R.layout.fragment_web, container, false );
	}

	@Override
	public void onActivityCreated( final Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );
		initUI( savedInstanceState );
	}

	@Override
	protected void setupActionBar( final ActionBar actionBar )
	{
		actionBar.show();
		actionBar.setDisplayHomeAsUpEnabled( true );
		actionBar.setLogo( R.drawable.icon_dialog );
		setTitleToActionBar( mTitle );
	}

	@Override
	protected void initUI( final Bundle savedInstanceState )
	{
		mProgressView = findViewById( R.id.fragment_web_progress );
		final WebView webView = ( WebView ) findViewById( R.id.fragment_web_webview );
		webView.getSettings().setJavaScriptEnabled( true );
		webView.setWebViewClient( new CustomWebViewClient() );
		webView.loadUrl( mUrl );
	}

	private class CustomWebViewClient extends WebViewClient
	{
		/**
		 * Reset at every page start, set by onReceivedError, and checked in onPageFinished so a
		 * failed page stays hidden.
		 */
		private boolean mFailedToLoad;

		@Override
		public void onPageStarted( final WebView view, final String url, final Bitmap favicon )
		{
			mFailedToLoad = false;
			// The WebView stays hidden until the page finishes, with the progress view shown
			// meanwhile.
			view.setVisibility( View.GONE );
			mProgressView.setVisibility( View.VISIBLE );
			super.onPageStarted( view, url, favicon );
		}

		@Override
		public void onPageFinished( final WebView view, final String url )
		{
			if ( !mFailedToLoad )
			{
				view.setAlpha( 0 );
				view.setVisibility( View.VISIBLE );
				view.animate().alpha( 1 ).setDuration( mMediumAnimationDuration ).start();
			}

			// The progress view is hidden whether the load succeeded or failed.
			mProgressView.setVisibility( View.GONE );
			super.onPageFinished( view, url );
		}

		@Override
		public void onReceivedError( final WebView view, final int errorCode, final String description, final String failingUrl )
		{
			mFailedToLoad = true;
			// One action calls the activity's onBackPressed to leave the page; the other reloads
			// failingUrl, which starts the cycle again from onPageStarted.
			DialogUtils.createAcceptCancelDialog( getActivity(), null, null,
				getString( R.string.web_failed_to_load ), null,
				new Runnable()
				{
					@Override
					public void run()
					{
						getActivity().onBackPressed();
					}
				},
				null,
				new Runnable()
				{
					@Override
					public void run()
					{
						view.loadUrl( failingUrl );
					}
				}
			);
		}
	}
}

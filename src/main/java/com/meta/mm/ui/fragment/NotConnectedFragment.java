/*
 * Shown while the phone has no watch connection; it draws one of two animated scenes depending on
 * whether Bluetooth is on. Each resume reads the Bluetooth state into mBluetoothStatus, registers
 * a status listener and redraws without animation; pause unregisters it. Each redraw posts a chain
 * of view animations and then asks the controller to auto-reconnect or connect the paired watch.
 * Help, support and about clicks are passed to the host activity, which must implement
 * OnNotConnectedActivityActionListener. A successful unpair restarts the app from SplashActivity.
 */
package com.meta.mm.ui.fragment;

import android.animation.TimeInterpolator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;

import com.meta.mm.R;
import com.meta.mm.controller.BluetoothController;
import com.meta.mm.controller.MetawatchBluetoothController;
import com.meta.mm.controller.impl.MetawatchBluetoothControllerImpl;
import com.meta.mm.ui.SplashActivity;
import com.meta.mm.ui.view.GeogrotesqueTextView;
import com.meta.mm.utils.DialogUtils;
import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.UIUtils;

public class NotConnectedFragment extends AbstractFragment
{

	public static final String TAG = LogUtils.makeLogTag(NotConnectedFragment.class);

	/**
	 * UI
	 */
	private GeogrotesqueTextView mTitleText;
	private GeogrotesqueTextView mExplanationText;
	private View mTurnOnBTText;
	private View mPairAnotherDeviceText;
	private View mBluetoothImage;
	private View mPhoneImage;
	private View mWatchImage;
	private View mDisconnectedImage;


	// 1 = bluetooth on, 2 = bluetooth off
	private int mBluetoothStatus;
	private MetawatchBluetoothController mMetawatchBluetoothController;
	/**
	 * Set in onAttach and cleared in onDetach; it is only valid while the fragment is attached.
	 */
	protected OnNotConnectedActivityActionListener mOnNotConnectedActivityActionListener;


	/**
	 * Constructor
	 */
	public NotConnectedFragment()
	{

	}

	public static NotConnectedFragment newInstance()
	{
		return new NotConnectedFragment();
	}


	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// The host activity must implement the interface; otherwise attaching fails with a
			// message naming that activity.
			mOnNotConnectedActivityActionListener = (OnNotConnectedActivityActionListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() +
					" must implement OnNotConnectedActivityActionListener");
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		mOnNotConnectedActivityActionListener = null;
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_notconnected, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		/**
		 * Controllers
		 */
		mMetawatchBluetoothController = MetawatchBluetoothControllerImpl.getInstance(getApplicationContext());

		/**
		 * UI
		 */

		initUI(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Registered here and removed in onPause, so status changes only reach the fragment while
		// it is resumed.
		mMetawatchBluetoothController.addOnBluetoothStatusChangedListener(mOnBluetoothStatusChangedListener);

		/**
		 * Adjust device view
		 */

		if (mMetawatchBluetoothController.isBluetoothActivated())
		{
			// Read again on each resume because changes made while paused were not delivered.
			mBluetoothStatus = 1;
		}
		else
		{
			mBluetoothStatus = 2;
		}

		// Without animation every duration is 0, so the views jump straight to their final
		// positions.
		changeUIAccordingToConnectionStatus(false);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mMetawatchBluetoothController.removeOnBluetoothStatusChangedListener(mOnBluetoothStatusChangedListener);
	}

	/**
	 * Fragments method implementation
	 */

	protected void setupActionBar(ActionBar actionBar)
	{
		actionBar.hide();
	}

	protected void initUI(Bundle savedInstanceState)
	{
		/**
		 * Find views
		 */

		mTitleText = (GeogrotesqueTextView) findViewById(R.id.fragment_notconnected_title);
		mTurnOnBTText = findViewById(R.id.fragment_notconnected_turn_on_bluetooth_text);
		mPairAnotherDeviceText = findViewById(R.id.fragment_notconnected_pair_another_device_text);
		mExplanationText = (GeogrotesqueTextView) findViewById(R.id.fragment_notconnected_disconnected_text);

		mBluetoothImage = findViewById(R.id.fragment_notconnected_bluetooth_image);
		mPhoneImage = findViewById(R.id.fragment_notconnected_phone_image);
		mWatchImage = findViewById(R.id.fragment_notconnected_watch_image);
		mDisconnectedImage = findViewById(R.id.fragment_notconnected_disconnected_image);

		/**
		 * Set listeners
		 */

		mTurnOnBTText.setOnClickListener(mOnClickListener);
		mPairAnotherDeviceText.setOnClickListener(mOnClickListener);
		// These three views need only the click listener and are never kept as fields.
		findViewById(R.id.fragment_notconnected_help_and_troubleshooting_text).setOnClickListener(mOnClickListener);
		findViewById(R.id.fragment_notconnected_contact_support_text).setOnClickListener(mOnClickListener);
		findViewById(R.id.fragment_notconnected_about_meta_text).setOnClickListener(mOnClickListener);
	}

	/**
	 * Posts the view work and then, on every call, starts a connection attempt. Calls come on each
	 * resume and each real status change.
	 */
	private void changeUIAccordingToConnectionStatus(final boolean animateChanges)
	{
		// Read once and captured by all nested end-action runnables below.
		final int screenWidth = UIUtils.getScreenWidth(getApplicationContext());
		final TimeInterpolator overshootInterpolator = new OvershootInterpolator();

		// This is posted to the fragment's view so it runs after layout, when getWidth returns real
		// sizes for the positioning math.
		getView().post(new Runnable()
		{
			@Override
			public void run()
			{
				// Multiplying before dividing keeps the half in integer math; a medium duration of
				// 400 gives 600 ms per step.
				final int animDuration = animateChanges ? mMediumAnimationDuration * 3 / 2 : 0;

				if (isBluetoothStatusOn())
				{
					mTurnOnBTText.setVisibility(View.GONE);
					mPairAnotherDeviceText.setVisibility(View.VISIBLE);

					if (animateChanges)
						mTitleText.setText(getString(R.string.notconnected_watch_and_phone_disconnected_text), true);
					else
						mTitleText.setText(R.string.notconnected_watch_and_phone_disconnected_text);

					// Three steps: fade out the Bluetooth icon, then slide the phone and watch in
					// together, then, after the watch arrives, fade in the disconnected icon and
					// set the explanation.
					mBluetoothImage.setAlpha(1.0f);
					mBluetoothImage
							.animate()
							.alpha(0.0f)
							.setDuration(animDuration)
							.withEndAction(new Runnable()
							{
								@Override
								public void run()
								{
									// Phone
									mPhoneImage.setX(0 - mPhoneImage.getWidth());
									mPhoneImage
											.animate()
											.x(screenWidth / 4 - mPhoneImage.getWidth() / 2)
											.setInterpolator(overshootInterpolator)
											.setDuration(animDuration)
											.start();

									// Watch
									mWatchImage.setX(screenWidth + mWatchImage.getWidth());
									mWatchImage
											.animate()
											.x(screenWidth / 4 * 3 - mWatchImage.getWidth() / 2)
											.setInterpolator(overshootInterpolator)
											.setDuration(animDuration)
											.withEndAction(new Runnable()
													{
														@Override
														public void run()
														{
															// Disconnected
															mDisconnectedImage.setX(screenWidth / 2 + (mWatchImage.getLeft() - mPhoneImage.getRight()) / 3 - mDisconnectedImage.getWidth() / 2);
															mDisconnectedImage.setAlpha(0);
															mDisconnectedImage
																	.animate()
																	.alpha(1.0f)
																	.setDuration(animDuration)
																	.start();
															// In this branch the explanation appears only at the
															// end of the chain.
															mExplanationText.setText(R.string.notconnected_explanation_text, true);
														}
													}

											)
											.start();
								}
							}).start();

				}
				else
				{
					mTurnOnBTText.setVisibility(View.VISIBLE);
					mPairAnotherDeviceText.setVisibility(View.GONE);

					if (animateChanges)
						mTitleText.setText(getString(R.string.notconnected_bluetooth_is_off_text), true);
					else
						mTitleText.setText(R.string.notconnected_bluetooth_is_off_text);

					// The reverse chain: fade out the disconnected icon, slide phone and watch
					// off-screen, then fade the Bluetooth icon back in.
					mDisconnectedImage.setAlpha(1.0f);
					mDisconnectedImage
							.animate()
							.alpha(0.0f)
							.setDuration(animDuration)
							.withEndAction(new Runnable()
							{
								@Override
								public void run()
								{
									// Phone
									mPhoneImage.setX(screenWidth / 4 - mPhoneImage.getWidth() / 2);
									mPhoneImage
											.animate()
											.x(0 - mPhoneImage.getWidth())
											.setInterpolator(overshootInterpolator)
											.setDuration(animDuration)
											.start();

									// Watch
									mWatchImage.setX(screenWidth / 4 * 3 - mWatchImage.getWidth() / 2);
									mWatchImage
											.animate()
											.x(screenWidth + mWatchImage.getWidth())
											.setInterpolator(overshootInterpolator)
											.setDuration(animDuration)
											.withEndAction(new Runnable()
													{
														@Override
														public void run()
														{
															// Bluetooth
															mBluetoothImage.setAlpha(0);
															mBluetoothImage
																	.animate()
																	.alpha(1.0f)
																	.setDuration(animDuration)
																	.start();
														}
													}

											)
											.start();
								}
							}).start();


					// Cleared at once instead of at the end of the animation chain.
					mExplanationText.setText("");

				}
			}
		});

		/**
		 * Start connecting to the paired watch
		 */

		if (mMetawatchBluetoothController.getAutoReconnectStatus())
		{
			mMetawatchBluetoothController.startAutoReconnect();
			LogUtils.LOGD(TAG, "NotConnectedFragment start auto reconnecting...");
		}
		else
		{
			mMetawatchBluetoothController.connectPairedMetawatch();
			LogUtils.LOGD(TAG, "NotConnectedFragment start to connect...");
		}
	}

	private boolean isBluetoothStatusOn()
	{
		// Any value other than 1 counts as off.
		return mBluetoothStatus == 1;
	}


	private View.OnClickListener mOnClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.fragment_notconnected_help_and_troubleshooting_text:
					// Help, support and about are handled by the host activity through the
					// listener.
					mOnNotConnectedActivityActionListener.onHelpNeeded();
					break;

				case R.id.fragment_notconnected_contact_support_text:
					mOnNotConnectedActivityActionListener.onContactSupportNeeded();
					break;

				case R.id.fragment_notconnected_about_meta_text:
					mOnNotConnectedActivityActionListener.onAboutInformationNeeded();
					break;

				case R.id.fragment_notconnected_pair_another_device_text:
					// The result arrives in mOnMetawatchUnpairedCallback.
					mMetawatchBluetoothController.unpairPairedMetawatch(mOnMetawatchUnpairedCallback);
					break;

				case R.id.fragment_notconnected_turn_on_bluetooth_text:
					// Passing the fragment's own listener makes the resulting status change drive
					// the animated redraw.
					mMetawatchBluetoothController.changeBluetoothStatus(true, mOnBluetoothStatusChangedListener);
					break;

				default:
					LogUtils.LOGD(TAG, "No action applied for this click...");
					break;
			}
		}
	};

	private BluetoothController.OnBluetoothStatusChangedListener mOnBluetoothStatusChangedListener = new BluetoothController.OnBluetoothStatusChangedListener()
	{
		@Override
		public void onBluetoothStatusChanged(int newStatus)
		{
			// Repeats of the current status are ignored; only a real change redraws with animation
			// and starts another connection attempt.
			if (newStatus != mBluetoothStatus)
			{
				mBluetoothStatus = newStatus;
				changeUIAccordingToConnectionStatus(true);
			}
		}
	};

	private MetawatchBluetoothController.OnMetawatchUnpairedCallback mOnMetawatchUnpairedCallback = new MetawatchBluetoothController.OnMetawatchUnpairedCallback()
	{
		@Override
		public void onMetawatchIsUnpaired(boolean isUnpaired)
		{
			if (isUnpaired)
			{
				// Start over with Splash, so it checks everything from the start
				getActivity().startActivity(
						new Intent(getApplicationContext(), SplashActivity.class),
						ActivityOptions.makeCustomAnimation(getApplicationContext(),
								R.anim.activity_alphain,
								R.anim.activity_alphaout)
								.toBundle()
				);
				// Finishing removes this activity, so Back does not return to the disconnected
				// screen.
				getActivity().finish();
			}
			else
			{
				// Error
				DialogUtils.createAcceptDialog(getActivity(),
						getString(R.string.dialog_error),
						null,
						getString(R.string.notconnected_unpairing_failed_text),
						null,
						null);
			}
		}
	};


	/**
	 * Interface to implement on activity to handle help, support and about actions
	 */
	public interface OnNotConnectedActivityActionListener
	{
		public void onHelpNeeded();

		public void onContactSupportNeeded();

		public void onAboutInformationNeeded();
	}

}

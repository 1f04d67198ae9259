package com.meta.mm.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.meta.mm.R;
import com.meta.mm.controller.MetawatchBluetoothController;
import com.meta.mm.controller.UserProfileController;
import com.meta.mm.controller.impl.MetawatchBluetoothControllerImpl;
import com.meta.mm.controller.impl.UserProfileControllerImpl;

/**
 * An {@link com.meta.mm.ui.AbstractActivity} that does a super simple animation showing the MetaWatch logo
 * and controlling that the minimum google play services are installed in the smartphone
 * and then redirect to the main activity or to the onboarding activity depending if the user already done it before
 */
public class SplashActivity extends AbstractActivity {

    /**
     * Code the google play services error response to recover the issue
     */
    private static final int GOOGLE_PLAY_RECOVERY_ERROR = 9000;

    private View mSplashLogoContainerView;
    /**
     * A Boolean rather than a boolean, so null can mean the pairing answer has not arrived yet.
     */
    private Boolean mIsWatchPaired;
    private MetawatchBluetoothController mMetawatchBluetoothController;
    private UserProfileController mUserProfileController;
    private boolean mAnimationEnded;

    private final View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Tapping the content skips the rest of the animation. Navigation still waits for the
            // pairing answer.
            if (v.getId() == android.R.id.content && event.getAction() == MotionEvent.ACTION_DOWN) {
                mAnimationEnded = true;
                if (canFinish()) {
                    finish();
                }
            }

            return true;
        }
    };

    /**
     * The callback that stores whether the watch is paired and finishes the activity if it is ready to do so
     */
    private final MetawatchBluetoothController.OnMetawatchIsPairedCallback mOnMetawatchIsPairedCallback = new MetawatchBluetoothController.OnMetawatchIsPairedCallback() {
        @Override
        public void onMetawachIsPaired(boolean isPaired) {
            mIsWatchPaired = isPaired;

            if (canFinish()) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mMetawatchBluetoothController = MetawatchBluetoothControllerImpl.getInstance(getApplicationContext());
        mUserProfileController = UserProfileControllerImpl.getInstance(getApplicationContext());

        initUI(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Pairing is only queried when Play services pass the check. Otherwise mIsWatchPaired
        // stays null and canFinish never becomes true.
        if (checkPlayServices()) {
            mMetawatchBluetoothController.getIsMetawatchPaired(mOnMetawatchIsPairedCallback);
        }
        // The logo animation replays on every resume.
        animateInitialViews();
    }

    @Override
    public void finish() {
        // With no pairing answer, for example after an unrecoverable Play services error, the
        // activity closes without opening any other screen.
        if (mIsWatchPaired == null) {
            super.finish();
        } else {
            // Main or tutorial only when the watch is paired, the OTA was done and the email form
            // was seen. For example, paired with the OTA done but the form unseen leads to
            // OTAUpdateActivity.
            final Intent intentToLaunch = new Intent(getApplicationContext(), mIsWatchPaired && mMetawatchBluetoothController.wasOTAUpdateDone() && mUserProfileController.hasUserViewedEmailForm() ? mUserProfileController.hasUserSeenTutorial() ? MainActivity.class : TutorialActivity.class : OTAUpdateActivity.class);
            // Brings an existing instance of the target activity to the front instead of stacking
            // a new one.
            intentToLaunch.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intentToLaunch, ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.activity_alphain, R.anim.activity_alphaout).toBundle());

            super.finish();
        }
    }

    @Override
    protected void initUI(Bundle savedInstanceState) {
        mSplashLogoContainerView = findViewById(R.id.activity_splash_logocontainer);
        findViewById(android.R.id.content).setOnTouchListener(mOnTouchListener);
    }

    /**
     * Animates the splash logo image to be seen centered on the screen. The animation is done in two animations, a scale
     * from 0.7f to 1.0f and an alpha animation from 0 to 1
     */
    private void animateInitialViews() {

        // Hidden before the animation starts, so the logo does not flash at full opacity.
        mSplashLogoContainerView.setAlpha(0.0f);

        final AnimatorSet zoomAnimation = new AnimatorSet();
        zoomAnimation.playTogether(ObjectAnimator.ofFloat(mSplashLogoContainerView, View.SCALE_X, 0.7f, 1.0f),
                ObjectAnimator.ofFloat(mSplashLogoContainerView, View.SCALE_Y, 0.7f, 1.0f));
        // Four medium durations. For example, a medium duration of 400 ms gives 1.6 s, the same as
        // the fade below.
        zoomAnimation.setDuration(4 * mMediumAnimationDuration);
        // A tension of 3.0 makes the scale run past 1.0 before settling back.
        zoomAnimation.setInterpolator(new OvershootInterpolator(3.0f));

        final ObjectAnimator fadeAnimation = ObjectAnimator.ofFloat(mSplashLogoContainerView, View.ALPHA, 0.0f, 1.0f);
        fadeAnimation.setDuration(4 * mMediumAnimationDuration);

        final AnimatorSet imageAnimation = new AnimatorSet();
        imageAnimation.playTogether(zoomAnimation, fadeAnimation);
        imageAnimation.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                mSplashLogoContainerView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                mAnimationEnded = true;
                if (canFinish()) {
                    finish();
                }
            }
        });
        imageAnimation.start();
    }

    /**
     * This method controls that the google play services are installed and updated to the minumum version necessary
     * for this application to run
     *
     * @return true if the google play services are at the correct level or false if they are not and so tell the activity that it should do ot finish
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        boolean playServicesAvailable = false;

        // SERVICE_VERSION_UPDATE_REQUIRED is accepted the same as SUCCESS.
        if (resultCode != ConnectionResult.SUCCESS && resultCode != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // A recoverable error shows the platform dialog and returns false, so pairing is
                // not queried.
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, GOOGLE_PLAY_RECOVERY_ERROR).show();
            } else {
                finish();
            }
        } else {
            playServicesAvailable = true;
        }

        return playServicesAvailable;
    }

    /**
     * Checks that the connectivity information about the watch is finished loading,
     * the animation is finished and the activity is not being finished otherwise it cannot continue
     */
    private boolean canFinish() {
        // Animation end, a tap and the pairing callback can each call finish(). The isFinishing
        // check makes only the first call navigate.
        return mIsWatchPaired != null && mAnimationEnded && !isFinishing();
    }
}

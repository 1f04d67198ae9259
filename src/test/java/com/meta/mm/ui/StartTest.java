package com.meta.mm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.meta.mm.R;
import com.meta.mm.TestHost;
import com.meta.mm.controller.impl.MetawatchBluetoothControllerImpl;
import com.meta.mm.controller.impl.UserProfileControllerImpl;
import com.meta.mm.stub.StandInWatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Context mApp;

    @Before
    public void setUp() throws Exception {
        TestHost.resetSingletons();
        mApp = RuntimeEnvironment.getApplication();
    }

    /** Runs the splash until its logo animation ends and returns the screen it opened. */
    private Intent runSplash() {
        final ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The loop runs at most 50 steps of 200 ms, so about 10 seconds of looper time. The next
        // started intent is read even if the splash has not finished, and it may then be null.
        for (int i = 0; i < 50 && !splash.get().isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        return shadowOf(splash.get()).getNextStartedActivity();
    }

    @Test
    public void newInstallGoesFromSplashToTheTerms() {
        TestHost.startService();
        final Intent next = runSplash();
        assertEquals(OTAUpdateActivity.class.getName(), next.getComponent().getClassName());

        final Activity ota = Robolectric.buildActivity(OTAUpdateActivity.class, next).setup().get();
        // Idling lets posted work run before the terms agree view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ota.findViewById(R.id.fragment_termsandconditions_agree));
    }

    @Test
    public void setUpInstallWithPairedWatchGoesToMainOrTutorial() {
        final StandInWatch watch = TestHost.startServiceWithWatch();
        final UserProfileControllerImpl profile = UserProfileControllerImpl.getInstance(mApp);
        // These calls mark the terms, email form and OTA steps as done, so only the paired watch
        // and the tutorial flag decide the splash's target.
        profile.setEULAAcceptance(true);
        profile.setEmailFormAsSeen();
        MetawatchBluetoothControllerImpl.getInstance(mApp).setOTAWasDone(true);
        TestHost.pair(watch);
        StandInWatch.idleUntil(() -> watch.connectionState() == 2, 10000);

        // The same stored state goes through the splash twice; only the tutorial flag changes
        // between the runs.
        assertEquals(TutorialActivity.class.getName(), runSplash().getComponent().getClassName());
        profile.setTutorialAsSeen();
        assertEquals(MainActivity.class.getName(), runSplash().getComponent().getClassName());
        watch.shutdown();
    }
}

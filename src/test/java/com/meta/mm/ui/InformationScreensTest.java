package com.meta.mm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.meta.mm.R;
import com.meta.mm.TestHost;
import com.meta.mm.controller.impl.UserProfileControllerImpl;
import com.meta.mm.ui.fragment.AbstractTutorialFragment;
import com.meta.mm.ui.fragment.TutorialAddWatchfacesFragment;
import com.meta.mm.ui.fragment.TutorialBackNextFragment;
import com.meta.mm.ui.fragment.TutorialContactFragment;
import com.meta.mm.ui.fragment.TutorialDownUpFragment;
import com.meta.mm.ui.fragment.TutorialDragAndDropFragment;
import com.meta.mm.ui.fragment.TutorialWatchFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InformationScreensTest {
    private Context mApp;

    @Before
    public void setUp() throws Exception {
        TestHost.resetSingletons();
        mApp = RuntimeEnvironment.getApplication();
    }

    private static Fragment shown(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.activity_fragment_fragmentcontainer);
    }

    /** Job 6: six steps in order, Next on each; the last marks the tutorial seen and opens the main screen. */
    @Test
    public void tutorialWalksSixStepsThenOpensMain() {
        TestHost.startService();
        final TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        final Class<?>[] steps = { TutorialWatchFragment.class, TutorialBackNextFragment.class,
                TutorialDownUpFragment.class, TutorialDragAndDropFragment.class,
                TutorialAddWatchfacesFragment.class, TutorialContactFragment.class };
        final int[] nextButtons = { R.id.fragment_tutorialwatch_button, R.id.fragment_tutorialimage_button,
                R.id.fragment_tutorialimage_button, R.id.fragment_tutorialdragandrop_button,
                R.id.fragment_tutorialaddwatchface_button, R.id.fragment_tutorialsupport_button };
        for (int i = 0; i < steps.length; i++) {
            final Fragment step = shown(tutorial);
            assertEquals(steps[i], step.getClass());
            assertFalse(UserProfileControllerImpl.getInstance(mApp).hasUserSeenTutorial());
            step.getView().findViewById(nextButtons[i]).performClick();
        }
        assertTrue(UserProfileControllerImpl.getInstance(mApp).hasUserSeenTutorial());
        assertEquals(MainActivity.class.getName(),
                shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }
}

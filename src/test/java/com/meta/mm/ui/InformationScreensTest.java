/*
 * Drives the tutorial, about, web-view, support and not-connected screens under Robolectric. It
 * checks which fragment each one shows, the titles and URLs they load, and the activities they
 * start. The helpers shown and text idle the main looper before reading, because fragment
 * transactions and view updates triggered by clicks only take effect once queued work runs. The
 * not-connected tests use MainScreenTest.connectWatch to get a paired, connected watch, then drop
 * its link, and always shut the watch down in finally.
 */
package com.meta.mm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.meta.mm.R;
import com.meta.mm.TestHost;
import com.meta.mm.core.MetaContract;
import com.meta.mm.controller.impl.UserProfileControllerImpl;
import com.meta.mm.stub.StandInWatch;
import com.meta.mm.ui.fragment.AboutMetaFragment;
import com.meta.mm.ui.fragment.LongTextFragment;
import com.meta.mm.ui.fragment.WebFragment;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InformationScreensTest {
    /**
     * Application context from setUp, used for resource strings and for the profile controller.
     */
    private Context mApp;

    @Before
    public void setUp() throws Exception {
        // Singletons are reset so each getInstance call in the test returns a fresh controller.
        TestHost.resetSingletons();
        mApp = RuntimeEnvironment.getApplication();
    }

    /**
     * Idles the main looper so pending fragment transactions commit, then returns the fragment in
     * the shared container id, or null if there is none. Every activity in this class uses that
     * same container id.
     */
    private static Fragment shown(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.activity_fragment_fragmentcontainer);
    }

    /** Six steps in order, Next on each; the last marks the tutorial seen and opens the main screen. */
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
        // Each pass checks the current step's class, checks that the tutorial is not yet marked
        // seen, then clicks that step's own Next button; steps two and three share the image
        // button id. Because the flag is still checked before the sixth click, only the last click
        // may set it.
        for (int i = 0; i < steps.length; i++) {
            final Fragment step = shown(tutorial);
            assertEquals(steps[i], step.getClass());
            assertFalse(UserProfileControllerImpl.getInstance(mApp).hasUserSeenTutorial());
            step.getView().findViewById(nextButtons[i]).performClick();
        }
        assertTrue(UserProfileControllerImpl.getInstance(mApp).hasUserSeenTutorial());
        // Robolectric's getNextStartedActivity removes the intent it returns, so this reads the
        // single start caused by the last Next.
        assertEquals(MainActivity.class.getName(),
                shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }

    /** Recreated, as on a rotation, the tutorial and the web-view screen show their page again. */
    @Test
    public void tutorialAndWebViewShowTheirPageAfterRecreation() {
        TestHost.startService();
        final ActivityController<TutorialActivity> tutorial = Robolectric.buildActivity(TutorialActivity.class).setup();
        // recreate() destroys and rebuilds the activity, and shown() reads from the new instance,
        // so this proves the first step is shown again after a rebuild.
        assertEquals(TutorialWatchFragment.class, shown(tutorial.recreate().get()).getClass());
        final ActivityController<WebviewActivity> web = Robolectric.buildActivity(WebviewActivity.class,
                new Intent(mApp, WebviewActivity.class).putExtra(WebviewActivity.WEBVIEW_TITLE_PARAMETER, "Help")
                        .putExtra(WebviewActivity.WEBVIEW_URL_PARAMETER, "http://127.0.0.1/help")).setup();
        // The rebuilt web-view activity gets the same intent and must load the URL again into its
        // new WebView.
        assertEquals("http://127.0.0.1/help", loadedUrl(web.recreate().get()));
    }

    /** About opens terms, privacy and licence; the web-view screen; the support screen by its extra. */
    @Test
    public void aboutWebViewAndSupportScreensShowTheirPages() {
        final AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(AboutMetaFragment.class, shown(about).getClass());
        // Each assertShowsPage call ends back on AboutMetaFragment, so the licence click below
        // still finds its row.
        assertShowsPage(about, R.id.fragment_aboutmeta_terms_of_use_text, R.string.aboutmeta_termsofuse_text, R.string.terms_url);
        assertShowsPage(about, R.id.fragment_aboutmeta_privacy_policy_text, R.string.aboutmeta_privacypolicy_text, R.string.privacy_url);
        shown(about).getView().findViewById(R.id.fragment_aboutmeta_license_text).performClick();
        final Fragment licence = shown(about);
        assertEquals(LongTextFragment.class, licence.getClass());
        assertEquals(mApp.getString(R.string.aboutmeta_license_text), about.getActionBar().getTitle().toString());
        // The licence is only required to have non-empty text.
        assertTrue(((TextView) licence.getView().findViewById(R.id.fragment_longtext_text)).getText().length() > 0);

        final WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, new Intent(mApp, WebviewActivity.class)
                .putExtra(WebviewActivity.WEBVIEW_TITLE_PARAMETER, "Help")
                .putExtra(WebviewActivity.WEBVIEW_URL_PARAMETER, "http://127.0.0.1/help")).setup().get();
        assertEquals("Help", web.getActionBar().getTitle().toString());
        assertEquals("http://127.0.0.1/help", loadedUrl(web));

        // The service is started only here; the about and web-view screens above are built without
        // it.
        TestHost.startService();
        final SupportActivity help = Robolectric.buildActivity(SupportActivity.class, new Intent(mApp, SupportActivity.class)
                .putExtra("com.meta.mm.extra.SETTINGS_SUPPORT_TYPE", SupportActivity.SUPPORT_TYPE_HELP_WEBVIEW)).setup().get();
        assertEquals(mApp.getString(R.string.help_url), loadedUrl(help));
        // Contact with no watch version known: the user is told first, then the e-mail opens.
        final SupportActivity contact = Robolectric.buildActivity(SupportActivity.class, new Intent(mApp, SupportActivity.class)
                .putExtra("com.meta.mm.extra.SETTINGS_SUPPORT_TYPE", SupportActivity.SUPPORT_TYPE_CONTACT_EMAIL)).setup().get();
        // The dialog appears asynchronously, so the test polls for up to five seconds. button1 is
        // the dialog's positive button, and clicking it starts the mail intent checked next.
        assertTrue(StandInWatch.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertSupportMail(shadowOf(contact).getNextStartedActivity());
    }

    /**
     * Clicks a row on the current About fragment and checks that a WebFragment shows with the
     * given title and URL string resources. It then presses Back and requires AboutMetaFragment
     * again, which lets calls be chained.
     */
    private void assertShowsPage(Activity activity, int link, int title, int url) {
        shown(activity).getView().findViewById(link).performClick();
        assertEquals(WebFragment.class, shown(activity).getClass());
        assertEquals(mApp.getString(title), activity.getActionBar().getTitle().toString());
        assertEquals(mApp.getString(url), loadedUrl(activity));
        activity.onBackPressed();
        assertEquals(AboutMetaFragment.class, shown(activity).getClass());
    }

    private static String loadedUrl(Activity activity) {
        // Reads, through the WebView's Robolectric shadow, the last URL loaded by the web view in
        // the fragment now shown.
        return shadowOf((WebView) shown(activity).getView().findViewById(R.id.fragment_web_webview)).getLastLoadedUrl();
    }

    /**
     * Checks only the send action and the first recipient; callers check the body themselves, as
     * the not-connected test does for the watch build.
     */
    private void assertSupportMail(Intent mail) {
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(mApp.getString(R.string.email_to), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /** A dropped watch sends Main to the not-connected screen; help, about, contact; reconnected, back to Main. */
    @Test
    public void notConnectedScreenHelpsAndReturnsToMainOnceConnected() {
        final StandInWatch watch = MainScreenTest.connectWatch(mApp);
        try {
            final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The screen stays on the not-connected state for the checks below until this flag is
            // set back to true.
            watch.sendsVersionOnLink = false; // the link comes back but stays "connecting" until the watch answers
            watch.drop();
            // Main must finish itself once the link drops; the test polls for that before reading
            // the intent it started.
            assertTrue(StandInWatch.idleUntil(main::isFinishing, 5000));
            assertEquals(NotConnectedActivity.class.getName(),
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());

            // The not-connected screen is built directly, because Robolectric does not launch the
            // activities an intent starts.
            final NotConnectedActivity screen = Robolectric.buildActivity(NotConnectedActivity.class).setup().get();
            shown(screen);
            assertEquals(mApp.getString(R.string.notconnected_watch_and_phone_disconnected_text),
                    text(screen, R.id.fragment_notconnected_title));
            // With Bluetooth on, the title reports a disconnect, "pair another device" is offered
            // and "turn on Bluetooth" is hidden. The next test checks the opposite case.
            assertEquals(View.VISIBLE, screen.findViewById(R.id.fragment_notconnected_pair_another_device_text).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.fragment_notconnected_turn_on_bluetooth_text).getVisibility());

            screen.findViewById(R.id.fragment_notconnected_help_and_troubleshooting_text).performClick();
            assertEquals(mApp.getString(R.string.help_url), loadedUrl(screen));
            // Back after each row returns to the not-connected fragment, so shown() finds the next
            // row's view.
            screen.onBackPressed();
            shown(screen).getView().findViewById(R.id.fragment_notconnected_about_meta_text).performClick();
            assertEquals(AboutMetaFragment.class, shown(screen).getClass());
            screen.onBackPressed();
            shown(screen).getView().findViewById(R.id.fragment_notconnected_contact_support_text).performClick();
            // Unlike the help and about rows, contact support starts its mail intent later, so the
            // test polls for it. The body must still carry the watch build string while the link
            // is down.
            assertTrue(StandInWatch.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null, 5000));
            final Intent mail = shadowOf(screen).getNextStartedActivity();
            assertSupportMail(mail);
            assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Watch Build: 000042"));

            // Once the watch answers again the reconnect completes; the screen must then finish
            // and open Main within ten seconds.
            watch.sendsVersionOnLink = true;
            assertTrue(StandInWatch.idleUntil(screen::isFinishing, 10000));
            assertEquals(MainActivity.class.getName(),
                    shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        } finally {
            watch.shutdown();
        }
    }

    /** With Bluetooth off the screen says so and turns it on; "pair another device" unpairs and restarts. */
    @Test
    public void notConnectedScreenTurnsBluetoothOnAndUnpairs() {
        final StandInWatch watch = MainScreenTest.connectWatch(mApp);
        try {
            watch.sendsVersionOnLink = false;
            watch.drop();
            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Bluetooth is disabled on the adapter's shadow before the screen is built, so its
            // first state is the Bluetooth-off title.
            shadowOf(adapter).setEnabled(false);
            final NotConnectedActivity screen = Robolectric.buildActivity(NotConnectedActivity.class).setup().get();
            shown(screen);
            assertEquals(mApp.getString(R.string.notconnected_bluetooth_is_off_text), text(screen, R.id.fragment_notconnected_title));
            assertEquals(View.GONE, screen.findViewById(R.id.fragment_notconnected_pair_another_device_text).getVisibility());

            screen.findViewById(R.id.fragment_notconnected_turn_on_bluetooth_text).performClick();
            // The click must enable the adapter at once, while the title changes to the disconnect
            // text only later and is polled for.
            assertTrue(adapter.isEnabled());
            final String disconnected = mApp.getString(R.string.notconnected_watch_and_phone_disconnected_text);
            assertTrue(StandInWatch.idleUntil(() -> disconnected.equals(text(screen, R.id.fragment_notconnected_title)), 5000));

            screen.findViewById(R.id.fragment_notconnected_pair_another_device_text).performClick();
            // Pairing another device must finish the screen and restart at Splash. Afterwards the
            // Watches table must hold no rows, meaning the paired watch is gone.
            assertTrue(StandInWatch.idleUntil(screen::isFinishing, 5000));
            assertEquals(SplashActivity.class.getName(),
                    shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            // Null arguments query every row; try-with-resources closes the cursor.
            try (Cursor paired = MetaContract.Watches.query(mApp.getContentResolver(), null, null, null)) {
                assertEquals(0, paired.getCount());
            }
        } finally {
            watch.shutdown();
        }
    }

    /**
     * Idles the main looper before reading, so the text reflects posted updates even when it is
     * called inside an idleUntil poll.
     */
    private static String text(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

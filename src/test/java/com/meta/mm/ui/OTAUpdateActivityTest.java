/*
 * Walks OTAUpdateActivity through the terms, setup, firmware check, update, success and e-mail
 * sign-up screens, with a StandInWatch attached to the started service and StandInServer answering
 * cloud calls. Each test first sets profile and watch-controller flags that decide which screen
 * the activity opens on. The idle helper advances the paused main-looper clock in 20 ms steps and
 * sleeps in real time between steps, so server replies and watch frames from other threads can
 * arrive. tearDown shuts down the host and the watch after each test.
 */
package com.meta.mm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.meta.mm.R;
import com.meta.mm.TestHost;
import com.meta.mm.controller.impl.MetawatchBluetoothControllerImpl;
import com.meta.mm.controller.impl.UserProfileControllerImpl;
import com.meta.mm.stub.StandInServer;
import com.meta.mm.stub.StandInWatch;
import com.meta.mm.ui.fragment.OTASetupFragment;
import com.meta.mm.ui.fragment.OTASuccessFragment;
import com.meta.mm.ui.fragment.OTAUpdateFragment;
import com.meta.mm.ui.fragment.SubscribeEmailFragment;
import com.meta.mm.ui.fragment.TermsAndConditionsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** The first-start setup and firmware update screens (OTAUpdateActivity), as a user taps through them. */
@RunWith(RobolectricTestRunner.class)
public class OTAUpdateActivityTest {
    private Context mApp;
    private StandInWatch mWatch;
    /**
     * Fetched after the reset, so these are the controller instances built for this test.
     */
    private UserProfileControllerImpl mProfile;
    /**
     * Used to read update state and to run sync operations directly.
     */
    private MetawatchBluetoothControllerImpl mWatchController;

    @Before
    public void setUp() throws Exception {
        // The reset runs before the choreographer is paused and the server and service are
        // started.
        TestHost.resetSingletons();
        // Frames come only as the clock moves, so a pulsing button does not keep the looper busy for ever.
        ShadowChoreographer.setPaused(true);
        mApp = RuntimeEnvironment.getApplication();
        StandInServer.start();
        // The request lists start empty, which the exact counts below rely on, such as two
        // firmware checks.
        StandInServer.clearReceived();
        mWatch = TestHost.startServiceWithWatch();
        mProfile = UserProfileControllerImpl.getInstance(mApp);
        mWatchController = MetawatchBluetoothControllerImpl.getInstance(mApp);
    }

    @After
    public void tearDown() throws Exception {
        TestHost.shutdown(mWatch);
    }

    /** Runs the main looper, its clock moving on a frame at a time, until the condition holds. */
    static void idle(BooleanSupplier condition, long ms, String what) {
        // The deadline uses wall-clock time rather than the looper's clock, so ms is a real-time
        // limit.
        final long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The condition is checked only after a looper step, so at least 20 ms of looper time
            // always passes before a return.
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
            try {
                // The real-time sleep gives background threads time to deliver replies before the
                // next step.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits (the clock moving, see idle) for a frame the phone sent to the watch. */
    static void awaitFrame(StandInWatch watch, Predicate<StandInWatch.Frame> match, String what) {
        // Any frame recorded so far counts, so callers clear frames first when only later ones
        // should match. The limit is 20 seconds.
        idle(() -> watch.frames().stream().anyMatch(match), 20000, what);
    }

    static boolean isEndFrame(StandInWatch.Frame f) {
        // Matches only the shape: an OTA-channel frame with exactly two payload bytes, 0 and 0xFF.
        return f.chi == StandInWatch.CHI_OTA && f.payload.length == 2 && f.u8(0) == 0 && f.u8(1) == 0xFF;
    }

    static Fragment shown(OTAUpdateActivity activity) {
        // Unlike the helper of the same name in InformationScreensTest, this does not idle;
        // callers read it inside idle loops.
        return activity.getFragmentManager().findFragmentById(R.id.activity_fragment_fragmentcontainer);
    }

    static void awaitScreen(OTAUpdateActivity activity, Class<?> fragment) {
        // The fragment must be of the given type and resumed, so a fragment still being added does
        // not count. The failure message names what is shown instead.
        idle(() -> fragment.isInstance(shown(activity)) && shown(activity).isResumed(), 10000,
                fragment.getSimpleName() + " (shown: " + shown(activity) + ")");
    }

    static String text(OTAUpdateActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void tap(OTAUpdateActivity activity, int id) {
        // performClick returns true only when a click listener ran, so a view with no listener
        // fails here. The looper is then idled so posted work runs.
        assertTrue(activity.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialogMessage() {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog or the latest one is dismissed, so callers can
        // compare with equals on the expected string.
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Setup runs from its start until it offers the firmware update (the watch at 42, the cloud at 1030). */
    static OTAUpdateActivity runSetupToUpdateOffer(Context app) {
        final OTAUpdateActivity ota = Robolectric.buildActivity(OTAUpdateActivity.class).setup().get();
        awaitScreen(ota, OTASetupFragment.class);
        final String offer = app.getString(R.string.setup_ota_checking_firmware_ready_to_update_text);
        // Both the offer text and the visible button are required before setup counts as finished.
        idle(() -> text(ota, R.id.fragment_otasetup_statustext).equals(offer)
                && ota.findViewById(R.id.fragment_otasetup_button).getVisibility() == View.VISIBLE, 15000, "update offer");
        return ota;
    }

    @Test
    public void acceptingTheTermsStoresThemAndMovesToSetup() {
        final OTAUpdateActivity ota = Robolectric.buildActivity(OTAUpdateActivity.class).setup().get();
        awaitScreen(ota, TermsAndConditionsFragment.class);
        final TextView terms = (TextView) ota.findViewById(R.id.fragment_termsandconditions_agree);
        // The agree text must be non-empty and have a movement method, which a TextView needs
        // before taps on its links act.
        assertTrue(terms.getText().length() > 0);
        assertNotNull(terms.getMovementMethod());
        assertFalse(mProfile.isEULAAccepted());

        tap(ota, R.id.fragment_termsandconditions_button);
        // Acceptance must be stored by the click itself, since it is checked right after tap.
        assertTrue(mProfile.isEULAAccepted());
        awaitScreen(ota, OTASetupFragment.class);
    }

    @Test
    public void setupConnectsTheBondedWatchAndAsksTheCloudForFirmware() {
        mProfile.setEULAAcceptance(true);
        final OTAUpdateActivity ota = runSetupToUpdateOffer(mApp);

        assertEquals(2, mWatch.connectionState());
        final List<com.fasterxml.jackson.databind.JsonNode> checks = StandInServer.received("/firmware/check");
        // The last firmware check must carry build 42. The value is parsed from text, so a
        // zero-padded string still compares as 42.
        assertEquals(42, Long.parseLong(checks.get(checks.size() - 1).path("firmware_buildno").asText()));
        assertEquals(1030, mWatchController.getWatchBuildNumberInMetaCloud());
        assertEquals(mApp.getString(R.string.setup_ota_update_button), text(ota, R.id.fragment_otasetup_button));
    }

    // An up-to-date watch goes straight to the success screen.
    @Test
    public void setupWithAnUpToDateWatchGoesToSuccess() {
        mProfile.setEULAAcceptance(true);
        // Set before the activity starts. The test expects build 2040 to need no update from the
        // cloud's 1030, so setup ends on success.
        mWatch.buildNumber = "002040";
        final OTAUpdateActivity ota = Robolectric.buildActivity(OTAUpdateActivity.class).setup().get();
        awaitScreen(ota, OTASuccessFragment.class);
        assertTrue(mWatchController.wasOTAUpdateDone());
    }

    // A failed check offers Retry, and Retry runs that check again.
    @Test
    public void retryAfterAFailedCheckChecksAgain() throws Exception {
        mProfile.setEULAAcceptance(true);
        // The working base URL is saved so the finally block can restore it.
        final String server = System.getProperty(StandInServer.BASE_URL_PROPERTY);
        final String nowhere = "http://127.0.0.1:9/";
        try {
            // The cloud cannot be reached: the app check fails.
            System.setProperty(StandInServer.BASE_URL_PROPERTY, nowhere);
            final OTAUpdateActivity ota = Robolectric.buildActivity(OTAUpdateActivity.class).setup().get();
            awaitScreen(ota, OTASetupFragment.class);
            final String appCheckFailed = mApp.getString(R.string.setup_ota_initialization_failed_text);
            idle(() -> text(ota, R.id.fragment_otasetup_statustext).equals(appCheckFailed), 10000, "app check failed");
            assertEquals(mApp.getString(R.string.setup_ota_retry_button), text(ota, R.id.fragment_otasetup_button));

            // Retry: the cloud answers the app check, then is gone again before the firmware check.
            System.setProperty(StandInServer.BASE_URL_PROPERTY, server);
            // performClick is used instead of tap so the looper does not run yet. The test waits
            // in real time until the first firmware check reaches the server, then breaks the URL
            // before the check's reply is handled. If the wait times out, the loop just ends.
            assertTrue(ota.findViewById(R.id.fragment_otasetup_button).performClick());
            final long end = System.currentTimeMillis() + 10000;
            while (StandInServer.received("/firmware/check").isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            System.setProperty(StandInServer.BASE_URL_PROPERTY, nowhere);
            final String checkFailed = mApp.getString(R.string.setup_ota_checking_firmware_failed_text);
            idle(() -> text(ota, R.id.fragment_otasetup_statustext).equals(checkFailed), 15000, "firmware check failed");
            // A failed firmware check must leave the watch connected.
            assertEquals(2, mWatch.connectionState());

            System.setProperty(StandInServer.BASE_URL_PROPERTY, server);
            tap(ota, R.id.fragment_otasetup_button);
            final String offer = mApp.getString(R.string.setup_ota_checking_firmware_ready_to_update_text);
            idle(() -> text(ota, R.id.fragment_otasetup_statustext).equals(offer), 10000, "update offer after retry");
            // Two checks: the one that reached the server during the first retry, and the one from
            // the second retry.
            assertEquals(2, StandInServer.received("/firmware/check").size());
        } finally {
            System.setProperty(StandInServer.BASE_URL_PROPERTY, server);
        }
    }

    @Test
    public void firmwareUpdateStreamsTheImageAndSucceedsAfterTheReboot() throws Exception {
        mProfile.setEULAAcceptance(true);
        final OTAUpdateActivity ota = runSetupToUpdateOffer(mApp);
        tap(ota, R.id.fragment_otasetup_button);
        awaitScreen(ota, OTAUpdateFragment.class);

        // Back during the update must only raise the warning dialog and leave the update fragment
        // in place.
        ota.onBackPressed();
        assertEquals(mApp.getString(R.string.ota_update_do_not_close_app_text), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(shown(ota) instanceof OTAUpdateFragment);

        // 3997 bytes: 30 segments of 129 and one of 127, then the end frame.
        awaitFrame(mWatch, OTAUpdateActivityTest::isEndFrame, "end frame");
        // The downloaded image is cached under a file named for the cloud build, 1030.
        assertTrue(new File(mApp.getCacheDir(), "1030").isFile());
        final String almostDone = mApp.getString(R.string.ota_update_almost_done_text);
        idle(() -> text(ota, R.id.fragment_otaupdate_statustext).equals(almostDone), 5000, "almost done");
        // The progress bar must be full when the "almost done" text shows.
        assertEquals(100, ((android.widget.ProgressBar) ota.findViewById(R.id.fragment_otaupdate_progressbar)).getProgress());

        // The watch flashes the image, reboots and comes back with the new build.
        awaitScreen(ota, OTASuccessFragment.class);
        // After the reboot the watch reports the new build zero-padded to six digits.
        assertEquals("001030", mWatch.buildNumber);
        assertTrue(mWatchController.wasOTAUpdateDone());
        idle(() -> !StandInServer.received("/firmware/reports").isEmpty(), 5000, "report to the cloud");
        // The first report must carry state and fid with the text values 1 and 3.
        assertEquals("1", StandInServer.received("/firmware/reports").get(0).path("state").asText());
        assertEquals("3", StandInServer.received("/firmware/reports").get(0).path("fid").asText());

        ota.onBackPressed();
        // Back on the success screen finishes the activity.
        assertTrue(ota.isFinishing());
        // The cloud's next build needs a newer app: the sync's firmware check says so.
        mWatchController.getSyncOperations().get(0).execute();
        // execute() is called directly rather than through a sync run, and the flag is checked
        // right after it.
        assertTrue(mWatchController.isMetaManagerUpdateAvailable());
    }

    @Test
    public void successThenNewsletterStoresTheEmailAndOpensTheTutorial() {
        mProfile.setEULAAcceptance(true);
        // With the update marked done, the activity opens straight on the success screen.
        mWatchController.setOTAWasDone(true);
        final OTAUpdateActivity ota = Robolectric.buildActivity(OTAUpdateActivity.class).setup().get();
        awaitScreen(ota, OTASuccessFragment.class);
        tap(ota, R.id.fragment_otasuccess_button);
        awaitScreen(ota, SubscribeEmailFragment.class);

        ((EditText) ota.findViewById(R.id.fragment_emailsignup_email_edittext)).setText("ann@example.com");
        ((EditText) ota.findViewById(R.id.fragment_emailsignup_confirmemail_edittext)).setText("Ann@Example.com");
        // The two fields differ only in letter case, so the match must ignore case; the stored
        // value equals the first field's text.
        tap(ota, R.id.fragment_emailsignup_yes_button);

        assertEquals("ann@example.com", mProfile.getUserEmail());
        assertTrue(mProfile.hasUserViewedEmailForm());
        assertEquals(TutorialActivity.class.getName(),
                shadowOf(ota).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ota.isFinishing());
    }

    // An invalid or mismatched e-mail shows the error box and stays; No skips.
    @Test
    public void emailFormRejectsInvalidAndMismatchedAddressesAndNoSkips() {
        mProfile.setEULAAcceptance(true);
        mWatchController.setOTAWasDone(true);
        // With the tutorial already seen, No is expected to open Main rather than the tutorial.
        mProfile.setTutorialAsSeen();
        final OTAUpdateActivity ota = Robolectric.buildActivity(OTAUpdateActivity.class).setup().get();
        awaitScreen(ota, OTASuccessFragment.class);
        tap(ota, R.id.fragment_otasuccess_button);
        awaitScreen(ota, SubscribeEmailFragment.class);
        final EditText email = (EditText) ota.findViewById(R.id.fragment_emailsignup_email_edittext);
        final EditText confirm = (EditText) ota.findViewById(R.id.fragment_emailsignup_confirmemail_edittext);
        final String invalid = mApp.getString(R.string.signup_invalid_email_error_text);

        // An address with nothing after the @ gets the invalid-address error on the first field.
        email.setText("ann@");
        confirm.setText("ann@");
        tap(ota, R.id.fragment_emailsignup_yes_button);
        assertEquals(invalid, String.valueOf(email.getError()));

        email.setText("ann@example.com");
        confirm.setText("");
        tap(ota, R.id.fragment_emailsignup_yes_button);
        // An empty confirmation gets the invalid-address error on the confirm field, not the
        // mismatch error.
        assertEquals(invalid, String.valueOf(confirm.getError()));

        confirm.setText("bob@example.com");
        tap(ota, R.id.fragment_emailsignup_yes_button);
        assertEquals(mApp.getString(R.string.signup_email_not_matching_error_text), String.valueOf(confirm.getError()));
        // After three rejected attempts nothing is stored, the address stays an empty string, the
        // form is not marked viewed and no activity starts.
        assertEquals("", mProfile.getUserEmail());
        assertFalse(mProfile.hasUserViewedEmailForm());
        assertNull(shadowOf(ota).getNextStartedActivity());

        tap(ota, R.id.fragment_emailsignup_no_button);
        assertEquals("", mProfile.getUserEmail());
        // No stores no address but still marks the form as viewed.
        assertTrue(mProfile.hasUserViewedEmailForm());
        assertEquals(MainActivity.class.getName(), shadowOf(ota).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainScreenOffersTheUpdateWhenTheCloudHasANewerBuild() {
        mProfile.setEULAAcceptance(true);
        mProfile.setEmailFormAsSeen();
        mProfile.setTutorialAsSeen();
        mWatchController.setOTAWasDone(true);
        // The watch is paired and connected before the sync operation runs and before Main is
        // built.
        TestHost.pair(mWatch);
        idle(() -> mWatch.connectionState() == 2, 10000, "watch connected");
        // The periodic sync asks the cloud, which knows build 1030.
        mWatchController.getSyncOperations().get(0).execute();
        // The first sync operation is the firmware check, as in the update test, and it records
        // the cloud's build.
        assertEquals(1030, mWatchController.getWatchBuildNumberInMetaCloud());

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(() -> mApp.getString(R.string.main_new_watch_update_available_text).equals(dialogMessage()), 10000,
                "update dialog");
        // The done flag set earlier is false again once the newer build is known, which is why the
        // dialog is offered.
        assertFalse(mWatchController.wasOTAUpdateDone());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        final Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(OTAUpdateActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        // The activity is built with the intent Main started, so it gets the same extras. It must
        // open on setup, since the done flag is no longer set.
        final OTAUpdateActivity ota = Robolectric.buildActivity(OTAUpdateActivity.class, next).setup().get();
        awaitScreen(ota, OTASetupFragment.class);
    }
}

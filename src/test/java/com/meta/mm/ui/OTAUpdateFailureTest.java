package com.meta.mm.ui;

import static com.meta.mm.ui.OTAUpdateActivityTest.awaitFrame;
import static com.meta.mm.ui.OTAUpdateActivityTest.awaitScreen;
import static com.meta.mm.ui.OTAUpdateActivityTest.dialogMessage;
import static com.meta.mm.ui.OTAUpdateActivityTest.idle;
import static com.meta.mm.ui.OTAUpdateActivityTest.runSetupToUpdateOffer;
import static com.meta.mm.ui.OTAUpdateActivityTest.shown;
import static com.meta.mm.ui.OTAUpdateActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.meta.mm.R;
import com.meta.mm.TestHost;
import com.meta.mm.controller.impl.UserProfileControllerImpl;
import com.meta.mm.downloader.WirelessDownloader;
import com.meta.mm.network.rest.OTARequestRestApi.OTARequestResponse;
import com.meta.mm.stub.StandInServer;
import com.meta.mm.stub.StandInWatch;
import com.meta.mm.ui.fragment.OTASetupFragment;
import com.meta.mm.ui.fragment.OTASuccessFragment;
import com.meta.mm.ui.fragment.OTAUpdateFragment;
import com.meta.mm.utils.Serializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Each way a firmware update fails ends on its own message, and the user is back at setup. */
@RunWith(RobolectricTestRunner.class)
public class OTAUpdateFailureTest {
    private Context mApp;
    private StandInWatch mWatch;
    private OTAUpdateActivity mOta;

    @Before
    public void setUp() throws Exception {
        TestHost.resetSingletons();
        // Frames come only as the clock moves, so a pulsing button does not keep the looper busy for ever.
        ShadowChoreographer.setPaused(true);
        mApp = RuntimeEnvironment.getApplication();
        StandInServer.start();
        StandInServer.clearReceived();
        mWatch = TestHost.startServiceWithWatch();
        UserProfileControllerImpl.getInstance(mApp).setEULAAcceptance(true);
        mOta = runSetupToUpdateOffer(mApp);
    }

    @After
    public void tearDown() throws Exception {
        TestHost.shutdown(mWatch);
    }

    private void tapUpdate() {
        tap(mOta, R.id.fragment_otasetup_button);
        awaitScreen(mOta, OTAUpdateFragment.class);
    }

    /** The upload ends on the message; accepting it shows setup again, with its Update button. */
    private void expectFailure(int messageId, Object code) {
        final String message = String.format(mApp.getString(messageId), code);
        idle(() -> message.equals(dialogMessage()), 30000, message);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        awaitScreen(mOta, OTASetupFragment.class);
        assertFalse(mOta.isFinishing());
        // Setup starts over and offers the update again.
        final String offer = mApp.getString(R.string.setup_ota_checking_firmware_ready_to_update_text);
        idle(() -> offer.equals(((android.widget.TextView) mOta.findViewById(R.id.fragment_otasetup_statustext))
                .getText().toString()), 15000, "update offer again");
    }

    private void awaitSegment(int index) {
        awaitFrame(mWatch, f -> f.chi == StandInWatch.CHI_OTA && f.payload.length > 2
                && (f.u8(0) | f.u8(1) << 8) == index, "segment " + index);
    }

    @Test
    public void errorCodeFromTheWatchThenWrongVersionAfterTheReboot() {
        mWatch.otaErrorCode = 0xFF05;
        tapUpdate();
        expectFailure(R.string.ota_update_failed_please_try_it_again_text, "ff05");
        // The image the watch refused is dropped from the cache.
        assertFalse(new File(mApp.getCacheDir(), "1030").exists());

        mWatch.otaErrorCode = 0;
        mWatch.flashSucceeds = false; // reboots, but comes back with its old build
        mWatch.clearFrames();
        tapUpdate();
        expectFailure(R.string.ota_update_failed_version_error_text, 4);
    }

    @Test
    public void md5MismatchIsADownloadFailureAndKeepsNoImage() {
        final OTARequestResponse.Results offer =
                WirelessDownloader.getInstance(mApp).mOTARequestResponseResults.mOTARequestResponse.results;
        offer.md5 = "00000000000000000000000000000000";
        mWatch.clearFrames();
        tapUpdate();
        expectFailure(R.string.ota_update_failed_download_error_text, 7);
        assertFalse(new File(mApp.getCacheDir(), "1030").exists());
        assertFalse(new File(mApp.getCacheDir(), "1030.part").exists());
        assertTrue(mWatch.frames().stream().noneMatch(f -> f.chi == StandInWatch.CHI_OTA));
    }

    @Test
    public void watchLostDuringTheUploadThenNoAcknowledgement() {
        mWatch.acknowledgeSegments = false;
        tapUpdate();
        awaitSegment(0);
        mWatch.drop();
        expectFailure(R.string.ota_update_failed_disconnected_text, 5);

        mWatch.clearFrames();
        tapUpdate();
        awaitSegment(0);
        // No acknowledgement for 2000 waits of 10 ms.
        expectFailure(R.string.ota_update_failed_ack_timeout_text, 2);
        assertEquals(1, mWatch.frames().stream().filter(f -> f.chi == StandInWatch.CHI_OTA).count());
    }

    @Test
    public void rebootTimeoutReportedByTheServiceEndsOnItsMessage() {
        mWatch.restartsAfterUpdate = false;
        tapUpdate();
        awaitFrame(mWatch, OTAUpdateActivityTest::isEndFrame, "end frame");
        // The service gives the watch 120 s to come back after flashing, then broadcasts this:
        final OTARequestResponse response = new OTARequestResponse();
        response.code = 3;
        response.results = new OTARequestResponse.Results();
        mApp.sendBroadcast(new Intent("com.meta.mm.action.FIRMWARE_UPDATED")
                .putExtra("com.meta.mm.extra.FIRMWARE_INFORMATION", Serializer.serialize(response)));
        expectFailure(R.string.ota_update_failed_reboot_timeout_text, 3);
        // (the watch then comes back, and the service is idle again)
        mWatch.restart();
        idle(() -> StandInServer.received("/firmware/reports").stream()
                .anyMatch(r -> "1".equals(r.path("state").asText())), 15000, "service idle");
        final long settled = System.currentTimeMillis() + 2000;
        idle(() -> mWatch.connectionState() == 2 && System.currentTimeMillis() > settled, 10000, "watch back");
    }

    /** Reopened while the watch flashes, the screen goes straight to the upload, and Back is refused there. */
    @Test
    public void uploadReachedFromTheOtaStatusRefusesBack() {
        mWatch.restartsAfterUpdate = false; // the watch is still flashing
        tapUpdate();
        awaitFrame(mWatch, OTAUpdateActivityTest::isEndFrame, "end frame");
        mWatch.clearFrames();
        mWatch.restartsAfterUpdate = true;

        final ActivityController<OTAUpdateActivity> screen = Robolectric.buildActivity(OTAUpdateActivity.class).setup();
        OTAUpdateActivity reopened = screen.get();
        awaitScreen(reopened, OTAUpdateFragment.class);
        reopened.onBackPressed();
        assertEquals(mApp.getString(R.string.ota_update_do_not_close_app_text), dialogMessage());
        assertFalse(reopened.isFinishing());
        assertTrue(shown(reopened) instanceof OTAUpdateFragment);

        // Recreated, as on a rotation, it still refuses Back.
        ShadowDialog.getLatestDialog().dismiss();
        final Bundle state = new Bundle();
        screen.pause().saveInstanceState(state).stop().destroy();
        reopened = Robolectric.buildActivity(OTAUpdateActivity.class).setup(state).get();
        awaitScreen(reopened, OTAUpdateFragment.class);
        reopened.onBackPressed();
        assertEquals(mApp.getString(R.string.ota_update_do_not_close_app_text), dialogMessage());
        assertFalse(reopened.isFinishing());

        // It sends the image again; the watch flashes it and comes back with the new build.
        awaitScreen(reopened, OTASuccessFragment.class);
        reopened.onBackPressed();
        assertTrue(reopened.isFinishing());
    }
}

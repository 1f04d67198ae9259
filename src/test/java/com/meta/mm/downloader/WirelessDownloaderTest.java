package com.meta.mm.downloader;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.meta.mm.TestHost;
import com.meta.mm.controller.impl.MetawatchBluetoothControllerImpl;
import com.meta.mm.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WirelessDownloaderTest {

    /** A new process finds the image of the cloud's build cached by an earlier one: MetaService still gets its OTA information. */
    @Test
    public void aCachedImageStillHandsTheServiceItsFirmwareInformation() throws Exception {
        TestHost.resetSingletons();
        StandInServer.start();
        final Application app = RuntimeEnvironment.getApplication();
        // The cloud's build is set to 1030, so the cache file below matches it by name.
        MetawatchBluetoothControllerImpl.getInstance(app).setWatchBuildNumberInMetaCloud(1030);
        // createNewFile returns true only if the file did not already exist, so the image really
        // is in place before the fetch.
        assertTrue(new File(app.getCacheDir(), "1030").createNewFile());

        final WirelessDownloader downloader = WirelessDownloader.getInstance(app);
        // The fetch must report success even though the image is already cached.
        assertTrue(downloader.fetchFirmwareFromServer());
        downloader.notifyFirmwareUpdateToMetaService();

        // The shadow records every broadcast the application sent, so the service's intent can be
        // found without a running receiver.
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        final Intent available = sent.stream()
                .filter(i -> "com.meta.mm.action.FIRMWARE_AVAILABLE".equals(i.getAction())).findFirst().orElse(null);
        assertNotNull("no FIRMWARE_AVAILABLE broadcast", available);
        assertNotNull(available.getByteArrayExtra("com.meta.mm.extra.FIRMWARE_INFORMATION"));
    }
}

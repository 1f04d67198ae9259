/*
 * Runs MetaFilterFragment in a Robolectric activity after installing two packages that each
 * declare a C2D_MESSAGE permission. While the notification-listener setting lacks the app's
 * listener service, the list is hidden and the settings button opens the listener settings screen.
 * Once the setting names the service and the activity resumes, the packages are listed below one
 * header. A tap on a row flips only that package's filter in NotificationControllerImpl, and
 * selecting row 0 lands on the first package.
 */
package com.meta.mm.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.meta.mm.R;
import com.meta.mm.TestHost;
import com.meta.mm.controller.impl.NotificationControllerImpl;
import com.meta.mm.stub.StandInWatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The MetaFilter tab asks for notification access, then lists the apps and toggles their filter. */
@RunWith(RobolectricTestRunner.class)
public class MetaFilterTest {
    private ActivityController<Activity> mHost;
    private ListView mList;

    @Before
    public void setUp() throws Exception {
        TestHost.resetSingletons();
        for (String pkg : new String[] { "com.chat.app", "com.zebra.news" }) {
            final PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            // The label drops the first four characters, so com.chat.app shows as chat.app and
            // com.zebra.news as zebra.news.
            info.applicationInfo.nonLocalizedLabel = pkg.substring(4);
            final PermissionInfo c2d = new PermissionInfo();
            c2d.name = pkg + ".permission.C2D_MESSAGE";
            info.permissions = new PermissionInfo[] { c2d };
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        mHost = Robolectric.buildActivity(Activity.class).setup();
        // commitNow adds the fragment synchronously, so its views exist when the list is looked up
        // on the next line.
        mHost.get().getFragmentManager().beginTransaction().add(android.R.id.content, new MetaFilterFragment())
                .commitNow();
        mList = mHost.get().findViewById(R.id.fragment_metafilter_list);
    }

    /**
     * Returns the adapter position of a package, counting the header, or -1; the header row is not
     * a PackageInfo, so any package found has a position of at least 1.
     */
    private int position(String pkg) {
        for (int i = 0; i < mList.getCount(); i++) {
            final Object item = mList.getItemAtPosition(i);
            if (item instanceof PackageInfo && ((PackageInfo) item).packageName.equals(pkg)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void withoutAccessItOpensTheSettingsThenTogglesTheTappedApp() {
        final Activity activity = mHost.get();
        assertEquals(View.GONE, mList.getVisibility());
        activity.findViewById(R.id.fragment_metafilter_settings_button).performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(activity).getNextStartedActivity().getAction());

        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners",
                "com.meta.mm/com.meta.mm.monitor.MetaNotificationListenerService");
        // Pausing and resuming after the setting changes puts the fragment through onResume again.
        mHost.pause().resume();
        // Position 0 is the header, so a position above 0 means the second package is listed.
        assertTrue(StandInWatch.idleUntil(() -> position("com.zebra.news") > 0, 5000));
        assertEquals(View.VISIBLE, mList.getVisibility());
        assertEquals(View.GONE,
                activity.findViewById(R.id.fragment_metafilter_enable_settings_notification_container).getVisibility());

        final NotificationControllerImpl filter = new NotificationControllerImpl(activity.getApplicationContext());
        final int chat = position("com.chat.app");
        // getChildAt treats the position as a child index, which matches only while the list is
        // unscrolled and child 0 is the header; the position is also passed as the id.
        mList.performItemClick(mList.getChildAt(chat), chat, chat);
        // One tap turns off only the tapped package: chat.app reads false while zebra.news stays
        // true, and the second tap turns chat.app back on.
        assertFalse(filter.getMetaFilterStatusForApplication("com.chat.app"));
        assertTrue(filter.getMetaFilterStatusForApplication("com.zebra.news"));
        mList.performItemClick(mList.getChildAt(chat), chat, chat);
        assertTrue(filter.getMetaFilterStatusForApplication("com.chat.app"));
    }

    @Test
    public void theHelpBannerCannotBeChosenAsAnApp() {
        Settings.Secure.putString(mHost.get().getContentResolver(), "enabled_notification_listeners",
                "com.meta.mm/com.meta.mm.monitor.MetaNotificationListenerService");
        mHost.pause().resume();
        assertTrue(StandInWatch.idleUntil(() -> position("com.zebra.news") > 0, 5000));
        assertEquals(1, mList.getHeaderViewsCount());

        // the keypad's selection of the first row lands on the first app, not on the banner
        mList.setSelection(0);
        // The result of this wait is not asserted; the assertions below check the selection.
        StandInWatch.idleUntil(() -> mList.getSelectedItemPosition() >= 0, 1000);
        assertEquals(1, mList.getSelectedItemPosition());
        assertTrue(mList.getSelectedItem() instanceof PackageInfo);
    }
}

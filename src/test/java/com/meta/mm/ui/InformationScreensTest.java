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
import android.widget.TextView;

import com.meta.mm.R;
import com.meta.mm.TestHost;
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
import org.robolectric.shadows.ShadowDialog;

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

    /** Job 7: About opens terms, privacy and licence; the web-view screen; the support screen by its extra. */
    @Test
    public void aboutWebViewAndSupportScreensShowTheirPages() {
        final AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(AboutMetaFragment.class, shown(about).getClass());
        assertShowsPage(about, R.id.fragment_aboutmeta_terms_of_use_text, R.string.aboutmeta_termsofuse_text, R.string.terms_url);
        assertShowsPage(about, R.id.fragment_aboutmeta_privacy_policy_text, R.string.aboutmeta_privacypolicy_text, R.string.privacy_url);
        shown(about).getView().findViewById(R.id.fragment_aboutmeta_license_text).performClick();
        final Fragment licence = shown(about);
        assertEquals(LongTextFragment.class, licence.getClass());
        assertEquals(mApp.getString(R.string.aboutmeta_license_text), about.getActionBar().getTitle().toString());
        assertTrue(((TextView) licence.getView().findViewById(R.id.fragment_longtext_text)).getText().length() > 0);

        final WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, new Intent(mApp, WebviewActivity.class)
                .putExtra(WebviewActivity.WEBVIEW_TITLE_PARAMETER, "Help")
                .putExtra(WebviewActivity.WEBVIEW_URL_PARAMETER, "http://127.0.0.1/help")).setup().get();
        assertEquals("Help", web.getActionBar().getTitle().toString());
        assertEquals("http://127.0.0.1/help", loadedUrl(web));

        TestHost.startService();
        final SupportActivity help = Robolectric.buildActivity(SupportActivity.class, new Intent(mApp, SupportActivity.class)
                .putExtra("com.meta.mm.extra.SETTINGS_SUPPORT_TYPE", SupportActivity.SUPPORT_TYPE_HELP_WEBVIEW)).setup().get();
        assertEquals(mApp.getString(R.string.help_url), loadedUrl(help));
        // Contact with no watch version known: the user is told first, then the e-mail opens.
        final SupportActivity contact = Robolectric.buildActivity(SupportActivity.class, new Intent(mApp, SupportActivity.class)
                .putExtra("com.meta.mm.extra.SETTINGS_SUPPORT_TYPE", SupportActivity.SUPPORT_TYPE_CONTACT_EMAIL)).setup().get();
        assertTrue(StandInWatch.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertSupportMail(shadowOf(contact).getNextStartedActivity());
    }

    private void assertShowsPage(Activity activity, int link, int title, int url) {
        shown(activity).getView().findViewById(link).performClick();
        assertEquals(WebFragment.class, shown(activity).getClass());
        assertEquals(mApp.getString(title), activity.getActionBar().getTitle().toString());
        assertEquals(mApp.getString(url), loadedUrl(activity));
        activity.onBackPressed();
        assertEquals(AboutMetaFragment.class, shown(activity).getClass());
    }

    private static String loadedUrl(Activity activity) {
        return shadowOf((WebView) shown(activity).getView().findViewById(R.id.fragment_web_webview)).getLastLoadedUrl();
    }

    private void assertSupportMail(Intent mail) {
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(mApp.getString(R.string.email_to), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}

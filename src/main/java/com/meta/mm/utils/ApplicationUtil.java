package com.meta.mm.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.meta.mm.R;
import com.meta.mm.controller.impl.MetawatchBluetoothControllerImpl;
import com.meta.mm.ui.SplashActivity;

import java.io.File;

/**
 * Static helpers for Play Services checks, app data wiping, restart and system or support intents.
 */
public class ApplicationUtil {

    /**
     * Checks whether Google Play Services is available and shows the error
     * dialog if the problem can be resolved by the user
     * 
     * @param activity
     * @param requestCode
     * @return whether Google Play Services is available
     */
    public static boolean checkPlayServices(Activity activity, int requestCode) {
        // False is returned both when the user is shown the recovery dialog and when the device
        // cannot run Play Services at all. The dialog's result arrives under requestCode.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                GooglePlayServicesUtil.getErrorDialog(status, activity, requestCode)
                        .show();
            } else {
                LogUtils.LOGD(LogUtils.makeLogTag(ApplicationUtil.class),
                        "This device does not support PlayServices");
            }
            return false;
        }
        return true;
    }

    public static boolean clearApplicationData(Context context) {
        boolean result = true;

        File cache = context.getCacheDir();
        // The parent of the cache dir is the app's data directory, so this wipes every entry
        // beside the cache too.
        File appDir = new File(cache.getParent());

        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                // The lib entry is kept.
                if (!s.equals("lib")) {
                    // A failed entry makes the result false, but the loop still tries every other
                    // entry.
                    result &= deleteDir(new File(appDir, s));
                    LogUtils.LOGD(LogUtils.makeLogTag(ApplicationUtil.class) + " file %s deleted", s);
                }
            }
        }

        return result;
    }

    /**
     * Contents are deleted depth-first because a directory only deletes when empty; the first
     * failing child stops that branch. A plain file is deleted directly.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();

            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));

                if (!success) {
                    return false;
                }
            }

        }

        return dir.delete();
    }

    public static Intent getOpenBrowserIntent(String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        return intent;
    }

    public static Intent getBluetoothSettingsIntent() {
        return new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
    }

    public static Intent getEnableNotificationAccessSettingsIntent() {
        // Same action string as Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS.
        return new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
    }

    /**
     * Check if Google Play Services framework is available
     * 
     * @param context the context
     * @return true if available, false if not.
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        return (resultCode == ConnectionResult.SUCCESS);
    }

    public static void restartApplication(final Context context) {
        AlarmManager alm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The alarm must be set before the process is killed. It relaunches SplashActivity about
        // 2000 ms later; RTC does not wake a sleeping device.
        alm.set(AlarmManager.RTC,
                System.currentTimeMillis() + 2000,
                PendingIntent.getActivity(context,
                        0,
                        new Intent(context, SplashActivity.class),
                        0));

        Process.killProcess(Process.myPid());
    }

    /**
     * Returns the intent opening the store page of this application
     * 
     * @param context the context, required to retrieve packageName and scheme
     *            from
     * @return the store intent
     */
    public static Intent getGooglePlayIntent(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // GOOGLE_PLAY_URL is a format string taking the package name as its argument.
        intent.setData(Uri.parse(context.getString(R.string.GOOGLE_PLAY_URL, context.getPackageName())));
        return intent;
    }

    public static Intent getLocationServiceSettingsIntent(Context context) {
        return new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    /**
     * Return an intent powered by email
     * 
     * @param context
     * @param watchBuildNumber
     * @return the support email intent
     */
    public static Intent getContactSupportIntent(final Context context, final String watchBuildNumber) {
        // Make the content
        final String clientId = ClientIDGenerator.getDeviceId(context);

        final StringBuilder emailContent = new StringBuilder();

        emailContent.append(context.getString(R.string.contact_support_email_body));
        emailContent.append("\n");
        emailContent.append("Phone Version: ").append(PhoneUtils.getAndroidVersionRelease())
                .append("\n");
        emailContent.append("Phone OS: Android").append("\n");
        emailContent.append("MM Version: ")
                .append(MetawatchBluetoothControllerImpl.getInstance(context)
                        .getMetaManagerVersionName()).append("\n");
        emailContent.append("MM Build: ")
                .append(MetawatchBluetoothControllerImpl.getInstance(context)
                        .getMetaManagerBuildNumber()).append("\n");
        // An empty or null build number still adds a blank line, keeping the Client ID line last.
        emailContent
                .append(TextUtils.isEmpty(watchBuildNumber) ? "" : "Watch Build: "
                        + watchBuildNumber)
                .append("\n");
        emailContent.append("Client ID: ").append(clientId);

        // Make the intent
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL takes a String array, even for a single recipient.
        emailIntent.putExtra(Intent.EXTRA_EMAIL,
                new String[] {
                    context.getString(R.string.email_to)
                });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                context.getString(R.string.contact_support_email_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailContent.toString());
        // The message/rfc822 type narrows the chooser to apps that handle email.
        emailIntent.setType("message/rfc822");

        return emailIntent;
    }
}

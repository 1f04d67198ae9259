/*
 * Static helpers that read device state through Android system services: NFC availability, OS
 * level and release, default locale, display metrics, SIM country, battery plug state and location
 * providers. Three helpers also play fixed vibration patterns. No method keeps state, and each
 * looks up its service on every call, so each result reflects the device at the moment of the
 * call.
 */
package com.meta.mm.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.Locale;

public class PhoneUtils {
    public static boolean canUseNFC(final Context context) {
        // True only if the feature is declared, an adapter exists and it is enabled; the && order
        // keeps isEnabled from being called on a null adapter.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)
               && NfcAdapter.getDefaultAdapter(context) != null
               && NfcAdapter.getDefaultAdapter(context).isEnabled();
    }

    public static int getOSVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isNewerOrEqualSDKVersion(final int requestedVersion) {
        // With an API level of 30, for example, a request for 26 gives true and one for 31 gives
        // false.
        return getOSVersion() >= requestedVersion;
    }

    public static String getAndroidVersionRelease() {
        return Build.VERSION.RELEASE;
    }

    public static String getPhoneLanguage(final Context context) {
        // The locale's underscore form becomes a hyphenated tag, so "en_US" is returned as
        // "en-US".
        return Locale.getDefault().toString().replace("_", "-");
    }

    public static DisplayMetrics getScreenDisplayMetrics(final Context context) {
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        // Fills a new DisplayMetrics from the default display on every call, so each caller gets
        // its own object.
        display.getMetrics(metrics);
        return metrics;
    }

    public static int getScreenDPI(final Context context) {
        final DisplayMetrics metrics = getScreenDisplayMetrics(context);
        return metrics.densityDpi;
    }

    public static String getScreenSizeString(final Context context) {
        final DisplayMetrics displayMetrics = getScreenDisplayMetrics(context);
        // Width comes first, both in pixels, giving for instance "1080x1920".
        return String.format("%dx%d", displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    public static String getSimCountryIso(final Context context) {
        final TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr.getSimCountryIso();
    }

    public static void vibrateBepBep(final Context context) {
        // Vibrator patterns alternate off and on times in milliseconds: wait 50, buzz 80, pause
        // 80, buzz 160; the -1 repeat index plays the pattern once.
        final long vibePattern[] = { 50, 80, 80, 160 };
        final Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(vibePattern, -1);
    }

    public static void vibrateLong(final Context context) {
        final Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(200);
    }

    public static void vibrateShort(final Context context) {
        final Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(50);
    }

    public static boolean isChargingBattery(final Context context) {
        // Are we charging / charged?
        final IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // With a null receiver nothing is registered; the call returns the last sticky battery
        // broadcast, or null if there is none.
        final Intent batteryStatus = context.registerReceiver(null, ifilter);

        // With no broadcast the plug type is 0, so the device reports as not charging.
        final int plugType = (batteryStatus != null) ? batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) : 0;
        // Only USB and AC plug types count; a missing extra gives -1, which matches neither.
        return plugType == BatteryManager.BATTERY_PLUGGED_USB
                                   || plugType == BatteryManager.BATTERY_PLUGGED_AC;
    }

    public static boolean isLocationServiceEnabled(final Context context) {
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // network status first, then GPS status
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
               || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}

/*
 * Thin static wrappers that forward each log level (debug, verbose, info, warn, error) to
 * android.util.Log unchanged, plus a tag builder whose result also serves as a storage name
 * elsewhere, as the registration test shows by opening a table named
 * makeLogTag(UserProfileControllerImpl.class).
 */
package com.meta.mm.utils;

import android.util.Log;

/**
 * Logging helpers over android.util.Log, with tags made from class names and cut to the 23 characters
 * that Log accepts.
 */
public class LogUtils {
    private static final String LOG_PREFIX = "mm_";
    private static final int MAX_LOG_TAG_LENGTH = 23;

    private LogUtils() {
    }

    /**
     * Worked example: UserProfileControllerImpl gives "mm_UserProfileControllerImpl", 28
     * characters, which is cut to "mm_UserProfileControlle". Changing the prefix or the limit
     * therefore renames any table keyed by a tag.
     */
    public static String makeLogTag(final Class<?> cls) {
        final String tag = LOG_PREFIX + cls.getSimpleName();
        return tag.length() > MAX_LOG_TAG_LENGTH ? tag.substring(0, MAX_LOG_TAG_LENGTH) : tag;
    }

    /**
     * Each level has a pair of overloads; the Throwable form lets Log append the cause's stack
     * trace to the message.
     */
    public static void LOGD(final String tag, final String message) {
        Log.d(tag, message);
    }

    public static void LOGD(final String tag, final String message, final Throwable cause) {
        Log.d(tag, message, cause);
    }

    public static void LOGV(final String tag, final String message) {
        Log.v(tag, message);
    }

    public static void LOGV(final String tag, final String message, final Throwable cause) {
        Log.v(tag, message, cause);
    }

    public static void LOGI(final String tag, final String message) {
        Log.i(tag, message);
    }

    public static void LOGI(final String tag, final String message, final Throwable cause) {
        Log.i(tag, message, cause);
    }

    public static void LOGW(final String tag, final String message) {
        Log.w(tag, message);
    }

    public static void LOGW(final String tag, final String message, final Throwable cause) {
        Log.w(tag, message, cause);
    }

    public static void LOGE(final String tag, final String message) {
        Log.e(tag, message);
    }

    public static void LOGE(final String tag, final String message, final Throwable cause) {
        Log.e(tag, message, cause);
    }
}

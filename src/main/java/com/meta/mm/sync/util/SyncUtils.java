package com.meta.mm.sync.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.meta.mm.sync.accounts.SyncAccountService;

/**
 * Static class that for tasks concerning synchronization and synchronization accounts
 * 
 * @see com.meta.mm.sync.accounts.SyncAccountService
 */
public class SyncUtils {

    /**
     * The synchronization frequency
     */
    private static final long SYNC_FREQUENCY = 6 * 60 * 60; // 6 hours (in seconds)

    /**
     * The synchronization content authority
     */
    private static final String CONTENT_AUTHORITY = "com.meta.mm";

    /**
     * The sharedpreference key used to register if the synchronization setup is complete
     */
    private static final String PREF_SETUP_COMPLETE = "sync_setup_complete";

    /**
     * Creates a synchronization account if it doesn't exist and triggers a first synchronization if it's the first time
     * this account has been invoked
     * 
     * @param context
     *            application context
     */
    public static void createSyncAccount(final Context context) {

        boolean newAccount = false;

        boolean setupComplete = PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(PREF_SETUP_COMPLETE, false);

        /**
         * Create account, if it's missing. (Either first run, or user has deleted account.)
         */
        Account account = SyncAccountService.getAccount();
        AccountManager accountManager =
                (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

        // addAccountExplicitly returns false when the account already exists. The syncable flags
        // and the periodic sync every SYNC_FREQUENCY seconds (21,600, six hours) are therefore set
        // up only when the account is created.
        if (accountManager.addAccountExplicitly(account, null, null)) {

            // Inform the system that this account supports sync
            ContentResolver.setIsSyncable(account, CONTENT_AUTHORITY, 1);
            // Inform the system that this account is eligible for auto sync when the network is up
            ContentResolver.setSyncAutomatically(account, CONTENT_AUTHORITY, true);
            // Recommend a schedule for automatic synchronization. The system may modify this based
            // on other scheduled syncs and network utilization.
            ContentResolver.addPeriodicSync(
                    account,
                    CONTENT_AUTHORITY,
                    new Bundle(),
                    SYNC_FREQUENCY);

            newAccount = true;
        }

        // Schedule an initial sync if we detect problems with either our account or our local
        // data has been deleted. (Note that it's possible to clear app data WITHOUT affecting
        // the account list, so we need to check both.)
        if (newAccount || !setupComplete) {
            // Runs when the account is new or the flag is missing, as after cleared app data. The
            // flag is then set, so later calls do not request another immediate sync. commit
            // writes synchronously.
            triggerRefresh();
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putBoolean(PREF_SETUP_COMPLETE, true)
                    .commit();
        }
    }

    /**
     * Deletes existing synchronization account
     * 
     * @param context
     *            application context
     */
    public static void deleteSyncAccount(final Context context) {

        Account account = SyncAccountService.getAccount();
        AccountManager accountManager =
                (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

        // Resetting the flag makes the next createSyncAccount request an immediate sync.
        accountManager.removeAccount(account, null, null);
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(PREF_SETUP_COMPLETE, false)
                .commit();
    }

    /**
     * Method that forces a refresh
     */
    public static void triggerRefresh() {
        // Used by the retry and charger receivers as well as by first-time setup.
        Bundle b = new Bundle();
        // Disable sync backoff and ignore sync preferences. In other words...perform sync NOW!
        b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        // Expedited asks the system to run this request ahead of other pending syncs.
        b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(
                SyncAccountService.getAccount(),
                CONTENT_AUTHORITY,
                b);
    }

    /**
     * Requests a synchronization without extra options
     */
    public static void triggerSynchronization() {
        // Without the manual or expedited extras this request is subject to backoff and the user's
        // auto-sync settings.
        Bundle b = new Bundle();
        ContentResolver.requestSync(
                SyncAccountService.getAccount(),
                CONTENT_AUTHORITY, b);
    }
}

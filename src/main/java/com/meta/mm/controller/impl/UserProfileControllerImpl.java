/*
 * Keeps the user's profile state on the device and registers the device with GCM and with the
 * cloud server. Flags such as EULA acceptance, tutorial, email form and help layouts, plus the
 * email, meta id, registration id and backoff delay, all live in one AndroidPersistentHashTable.
 * Registration builds a map of phone, locale, operator and paired-watch details and sends it
 * through UserRestApi; a successful response stores the meta id and then the GCM id. The sync
 * operation retries registration when no valid id is stored, scheduling alarm-driven retries with
 * a doubling delay, and otherwise resends the device data.
 */
package com.meta.mm.controller.impl;

import static com.meta.mm.utils.LogUtils.LOGD;
import static com.meta.mm.utils.LogUtils.LOGE;
import static com.meta.mm.utils.LogUtils.LOGW;
import static com.meta.mm.utils.Utils.byteArrayToHex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Pair;

import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.meta.mm.constants.MetaCloudParameterConstants;
import com.meta.mm.controller.UserProfileController;
import com.meta.mm.managers.Manager;
import com.meta.mm.managers.MetaCloudManager;
import com.meta.mm.network.rest.UserRestApi;
import com.meta.mm.network.rest.request.JsonRequest;
import com.meta.mm.report.Reportable;
import com.meta.mm.sync.SyncAdapter;
import com.meta.mm.sync.Syncable;
import com.meta.mm.sync.model.SyncOperation;
import com.meta.mm.sync.model.impl.AbstractUnrestrictedSyncOperation;
import com.meta.mm.utils.AndroidPersistentHashTable;
import com.meta.mm.utils.ApplicationUtil;
import com.meta.mm.utils.ClientIDGenerator;
import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.TextUtils;
import com.meta.mm.utils.WatchUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link com.meta.mm.controller.UserProfileController}
 */
public class UserProfileControllerImpl extends BaseControllerImpl implements UserProfileController,
        Syncable, Reportable, MetaCloudParameterConstants {

    /** Logger tag */
    private static String TAG = LogUtils.makeLogTag(UserProfileControllerImpl.class);

    /** Singleton */
    private static UserProfileControllerImpl sInstance;

    /**
     * Single store for every flag and id this class reads or writes, created in the constructor
     * under the logger tag as its name.
     */
    private AndroidPersistentHashTable mStoragePersistentHashTable;

    /** Eula key on the {@link AndroidPersistentHashTable} */
    private static final String EULA = "eula";

    /** Email form viewed key on the {@link AndroidPersistentHashTable} */
    private static final String EMAIL_FORM_VIEWED = "email_form_viewed";
    /** Tutorial seen key on the {@link AndroidPersistentHashTable} */
    private static final String TUTORIAL_SEEN = "tutorial_viewed";
    /** Key holding the app version for which the "what is new" popup was shown */
    private static final String WHAT_IS_NEW_POPUP_SHOWN_VERSION = "pref_what_is_new_seen";
    /** App version key on the {@link AndroidPersistentHashTable} */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /** Meta id key on the {@link AndroidPersistentHashTable} */
    private static final String PROPERTY_META_ID = "meta_id";
    /** Registration id key on the {@link AndroidPersistentHashTable} */
    private static final String PROPERTY_REG_ID = "registration_id";
    /** User email key on the {@link AndroidPersistentHashTable} */
    private static final String PROPERTY_USER_EMAIL = "email";

    /** Exponential backoff time in milliseconds */
    private static final String EXPONENTIAL_BACKOFF_TIME = "retry_exponential_backoff";
    /** Maximal exponential backoff time in milliseconds */
	private static final long EXPONENTIAL_BACKOFF_MAX_DELAY = 1 * 60 * 60 * 1000; // one hour
    /** Initial delay time in milliseconds*/
	private static final long EXPONENTIAL_BACKOFF_INITIAL_DELAY = 2 * 1000; // 2 seconds

    /** REST API */
    private UserRestApi mUserRestApi;

    /** Private constructor */
    private UserProfileControllerImpl(Context context) {
        // The base class supplies mContext, which the table, the REST API and every later call
        // depend on.
        super(context);

        mStoragePersistentHashTable = new AndroidPersistentHashTable(mContext, TAG);
        mUserRestApi = new UserRestApi((mContext));

        /** if user never registered or never saved data on server.. try now on
         * background.. */
        if (!isUserProfileRegistered()) {
            // Runs on a new thread so construction is not blocked; because getRegistrationId
            // returns empty after a build number change, an app update also leads here on the next
            // first call to getInstance.
            registerInGCMAndSaveItInServer(true);
        }
    }

    /**
     * Get a singleton instance
     *
     * @param context {@link android.content.Context}
     *
     * @return a singleton instance of UserProfileControllerImpl
     */
    public static synchronized UserProfileControllerImpl getInstance(Context context) {
        // Synchronized, so only one instance is created; the first call fixes the context kept for
        // the life of the process.
        if (sInstance == null) {
            sInstance = new UserProfileControllerImpl(context);
        }
        return sInstance;
    }

    /** Build a Map to be sent to server when a device requests registration */
    private Map<String, String> buildMapForGCMRegistration(String gcmRegistrationID) {
        // Only non-empty values are added, so the server sees a varying set of keys: for example
        // with no paired watch, no valid email and no SIM, the map holds just the platform, token,
        // OS release, app version and build, client id, locale, brand and model.
        Map<String, String> deviceData = new HashMap<String, String>();
        deviceData.put("device_platform", getDevicePlatformId());
        // May be null when GCM registration failed; HashMap accepts the null value, so the request
        // is still sent.
        deviceData.put("device_token", gcmRegistrationID);
        deviceData.put("device_version", Build.VERSION.RELEASE);
        if (mContext.getResources().getConfiguration().locale != null && !TextUtils.isEmpty(
                mContext.getResources().getConfiguration().locale.toString())) {
            deviceData.put("device_locale",
                    mContext.getResources().getConfiguration().locale.toString());
        }
        deviceData.put("mwm_version", MetawatchBluetoothControllerImpl.getInstance(mContext).getMetaManagerVersionName());
        deviceData.put("mwm_buildno", String.valueOf(MetawatchBluetoothControllerImpl.getInstance(mContext).getMetaManagerBuildNumber()));
        deviceData.put("client_id", getClientId());
        if(TextUtils.isValidEmail(getUserEmail())) {
            deviceData.put("email", getUserEmail());
        }

        /** for having the firmware version we need to be connected to a watch */
        byte[] versionInfo = MetawatchBluetoothControllerImpl.getInstance(mContext).getPairedWatchVersionInfo();
        // Firmware, build, serial and type are parsed from this byte array and each is added only
        // when its parsed text is non-empty.
        if (versionInfo != null) {
            LOGD(TAG, "registerDeviceToCloud(): " + byteArrayToHex(versionInfo));
            if (!TextUtils.isEmpty(WatchUtils.parseWatchFirmwareVersion(versionInfo))) {
                deviceData.put("watch_firmware", WatchUtils.parseWatchFirmwareVersion(versionInfo));
            }
            if (!TextUtils.isEmpty(WatchUtils.parseWatchBuildNumber(versionInfo))) {
                deviceData.put("firmware_buildno", WatchUtils.parseWatchBuildNumber(versionInfo));
            }
            if (!TextUtils.isEmpty(WatchUtils.parseWatchSerialNumber(versionInfo))) {
                deviceData.put("watch_serialno", WatchUtils.parseWatchSerialNumber(versionInfo));
            }
            if (!TextUtils.isEmpty(WatchUtils.parseWatchType(versionInfo))) {
                deviceData.put("watch_type", WatchUtils.parseWatchType(versionInfo));
            }
            // The check reads the address through WatchUtils, while the stored value comes from
            // the Bluetooth controller.
            if (!TextUtils.isEmpty(WatchUtils.getWatchMacAddress(mContext))) {
                deviceData.put("watch_mac", MetawatchBluetoothControllerImpl.getInstance(mContext).getWatchMacAddress());
            }
        }

        String brand = Build.BRAND;
        // Build fields are reported as the string "unknown" when the platform has no value, so
        // that text is treated like a missing value.
        if( brand != null && !brand.equals("unknown")){
            deviceData.put("device_brand", brand);
        }

        String model = Build.MODEL;
        if( model != null && !model.equals("unknown")){
            deviceData.put("device_model", model);
        }

            // Operator and SIM fields are each added only when the telephony call returns
            // non-empty text.
            TelephonyManager mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                String networkOperatorCode = mTelephonyManager.getNetworkOperator();
                if( networkOperatorCode != null && !networkOperatorCode.equals("")){
                    deviceData.put("network_operator_code", networkOperatorCode);
                }

                String networkOperatorName = mTelephonyManager.getNetworkOperatorName();
                if( networkOperatorName != null && !networkOperatorName.equals("")){
                    deviceData.put("network_operator_name", networkOperatorName);
                }

                String simOperatorCode = mTelephonyManager.getSimOperator();
                if( simOperatorCode != null && !simOperatorCode.equals("")){
                    deviceData.put("sim_operator_code", simOperatorCode);
                }
                String simOperatorName = mTelephonyManager.getSimOperatorName();
                if( simOperatorName != null && !simOperatorName.equals("")){
                    deviceData.put("sim_operator_name", simOperatorName);
                }
        return deviceData;
    }

    /** {@inheritDoc} */
    @Override
    public String getClientId() {
        return ClientIDGenerator.getDeviceId(mContext);
    }

    /** {@inheritDoc} */
    @Override
    public String getDevicePlatformId() {
        // Fixed platform code sent as device_platform in every registration map.
        return "1";
    }

    /** {@inheritDoc} */
    @Override
    public String getRegistrationId() {
        // An empty default means "never registered" and takes the first branch.
        String registrationId = mStoragePersistentHashTable.get(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            LOGD(TAG, "registration not found");
            registrationId = "";
        } else {
            // Check if app was updated; if so, the stored registration is no longer valid
            int registeredVersion = mStoragePersistentHashTable.get(PROPERTY_APP_VERSION,
                    Integer.MIN_VALUE);
            int currentVersion = MetawatchBluetoothControllerImpl.getInstance(mContext).getMetaManagerBuildNumber();
            // Comparing build numbers means any new build makes the stored id read as empty, which
            // in turn makes isUserProfileRegistered false and triggers a fresh registration.
            if (registeredVersion != currentVersion) {
                LOGD(TAG, " app version changed.");
                registrationId = "";
            }
        }
        return registrationId;
    }

    /** {@inheritDoc} */
    @Override
    public String getUserEmail() {
        return mStoragePersistentHashTable.get(PROPERTY_USER_EMAIL, "");
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasUserViewedEmailForm() {
        return mStoragePersistentHashTable.get(EMAIL_FORM_VIEWED, false);
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasUserSeenTutorial() {
        return mStoragePersistentHashTable.get(TUTORIAL_SEEN, false);
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasWhatIsNewPopUpBeenShown() {
        // Stores a version name, not a flag, so each new version name counts as not yet shown.
        String previousVersionPopupShown = mStoragePersistentHashTable.get(WHAT_IS_NEW_POPUP_SHOWN_VERSION,
                "");
        boolean hasPopUpBeenShown = MetawatchBluetoothControllerImpl.getInstance(mContext)
                .getMetaManagerVersionName()
                .equalsIgnoreCase(previousVersionPopupShown);

        // Side effect on every call that finds the popup unseen: watch faces are marked as new
        // again, so repeated calls repeat the marking until setWhatIsNewPopUpAsShown runs.
        if (!hasPopUpBeenShown) {
            WatchFaceControllerImpl.getInstance(mContext).markNewWatchFacesAsNew();
        }

        return hasPopUpBeenShown;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEULAAccepted() {
        boolean result = mStoragePersistentHashTable.get(EULA, false);

        // Side effect: while the EULA is not accepted, the current version is recorded as having
        // shown the popup, so hasWhatIsNewPopUpBeenShown returns true for that version.
        if (!result) {
            setWhatIsNewPopUpAsShown();
        }

        return result;
    }

    /**
     * The caller's key is used directly in the same table as the fixed keys; an unset key reads as
     * false.
     */
    @Override
    public boolean isHelpLayoutRead(String helpLayoutKey) {
        return mStoragePersistentHashTable.get(helpLayoutKey, false);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isRegisteredToNewsletter() {
        // True for any stored non-empty email; saveUserEmail only ever stores values that pass
        // isValidEmail.
        return !TextUtils.isEmpty(getUserEmail());
    }

    /** {@inheritDoc} */
    @Override
    public boolean isUserProfileRegistered() {
        // Depends on getRegistrationId, so a stored id saved under another build number counts as
        // not registered.
        return(!TextUtils.isEmpty(getRegistrationId()));
    }

    /** {@inheritDoc} */
    @Override
    public void saveUserEmail(String email) {
        // Invalid input is rejected with an exception rather than stored, leaving any earlier
        // email in place.
        if (TextUtils.isValidEmail(email)) {
            mStoragePersistentHashTable.put(PROPERTY_USER_EMAIL, email);
        } else {
            throw new IllegalArgumentException("Email is invalid!");
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setEULAAcceptance(boolean acceptanceStatus) {
        mStoragePersistentHashTable.put(EULA, acceptanceStatus);
    }

    /** {@inheritDoc} */
    @Override
    public void setEmailFormAsSeen() {
        mStoragePersistentHashTable.put(EMAIL_FORM_VIEWED, true);
    }

    /** {@inheritDoc} */
    @Override
    public void setHelpLayoutAsRead(String helpLayoutKey) {
        mStoragePersistentHashTable.put(helpLayoutKey, true);
    }

    /** {@inheritDoc} */
    @Override
    public void setTutorialAsSeen() {
        mStoragePersistentHashTable.put(TUTORIAL_SEEN, true);
    }

    /** {@inheritDoc} */
    @Override
    public void setWhatIsNewPopUpAsShown() {
        // Saves the current version name, which hasWhatIsNewPopUpBeenShown compares
        // case-insensitively.
        mStoragePersistentHashTable.put(WHAT_IS_NEW_POPUP_SHOWN_VERSION,
                MetawatchBluetoothControllerImpl.getInstance(mContext).getMetaManagerVersionName());
    }

    /** {@inheritDoc} */
    @Override
    public List<Pair<String, ?>> getKeyValueForReporting() {
        List<Pair<String, ?>> toReportValues = new ArrayList<Pair<String, ?>>();
        // isSupported always returns true, so all four pairs are always added.
        if (isSupported()) {
            toReportValues.add(new Pair<String, String>("device_token", getRegistrationId()));
            toReportValues.add(new Pair<String, String>("email",
                    (TextUtils.isValidEmail(getUserEmail()) ? getUserEmail() : null)));
            toReportValues.add(new Pair<String, Boolean>("tutorial_viewed",hasUserSeenTutorial()));
            // Calling isEULAAccepted here can record the popup as shown when the EULA is still
            // unaccepted.
            toReportValues.add(new Pair<String, Boolean>("eula",isEULAAccepted()));
        }

        return toReportValues;
    }

    /** {@inheritDoc} */
    @Override
    public List<SyncOperation> getSyncOperations() {
        List<SyncOperation> synchronizationOperations = new ArrayList<SyncOperation>();

        // Each call builds one new operation; its decision is made when execute runs, not when the
        // list is built.
        AbstractUnrestrictedSyncOperation pendingOperation =
                new AbstractUnrestrictedSyncOperation() {
                    /** {@inheritDoc} */
                    @Override
                    public void execute() {
                        if (!isUserProfileRegistered()) {
                            /**registerInGCMAndSaveItInServer needs to be technically a synchronous method for us,
                             * checking if the registration was successful is a form to find out if we lost connection
                             * during the process*/
                            registerInGCMAndSaveItInServer(false);

                            // Re-checking after the call decides the next step: still unregistered
                            // schedules the next alarm and doubles the delay, registered resets
                            // the delay to two seconds.
                            if (!isUserProfileRegistered()) {
                                startRegistrationExponentialBackOff();
                            } else {
                                stopRegistrationExponentialBackOff();
                            }
                        } else {
                            // Already registered, so the stored id is reused and only the device
                            // data and meta id are refreshed.
                            sendDeviceDataToServer();
                        }
                    }

                };

        synchronizationOperations.add(pendingOperation);

        return synchronizationOperations;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isSupported() {
        return true;
    }

    /**
     * Registers the device in GCM and sends its data to the server.
     *
     * @param runAsynchronously true if this operation should be executed asynchronously.
     *                          Be careful when setting this parameter to false: it might run on the MainThread
     */
    private void registerInGCMAndSaveItInServer(final boolean runAsynchronously) {
        // Without Google Play services nothing is attempted and no retry is scheduled from here.
        if (ApplicationUtil.isGooglePlayServicesAvailable(mContext)) {
            Runnable registerAndSaveItInServer = new Runnable() {
                @Override
                public void run() {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
                    String regId = null;
                    try {
                        // gcm.register blocks on the network, which is why this runs on a worker
                        // thread when called from the constructor.
                        regId = gcm.register(mContext.getString(com.meta.mm.R.string.GCM_SENDER_ID));
                        LOGD(TAG, " registerInGCMAndSaveItInSever id received");
                    } catch (IOException e) {
                        LOGE(TAG, " registerInGCMAndSaveItInSever", e);
                    }

                    final String finalRegId = regId;
                    mUserRestApi.registerDeviceInCloud(
                            buildMapForGCMRegistration(regId),
                            new JsonRequest.RequestResponseListener<Long>() {
                                @Override
                                public void onResponse(Long response) {
                                    LOGD(TAG, "registerInGCMAndSaveItInServer Response: " + response);
                                    // A null response stores nothing, so the device stays
                                    // unregistered and the sync operation will retry.
                                    if (response != null) {
                                        /** update the cloud manager now that the device is registered */
                                        if (MetaCloudManager.getInstance(mContext).isStarted()){
                                            MetaCloudManager.getInstance(mContext).updateAll(Manager.UpdateFlag.UPDATE_ON_SUCCESS);
                                        }
                                        // The meta id is saved before the registration id, so by
                                        // the time isUserProfileRegistered turns true the meta id
                                        // is already stored.
                                        storeMetaId(response);
                                        storeRegistrationId(finalRegId);
                                    }
                                }

                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    LOGW(TAG, "registerInGCMAndSaveItInServer Response: " + volleyError.toString());
                                }
                            });
                }
            };

            // The sync operation passes false so it can inspect the stored id right after this
            // returns.
            if (runAsynchronously) {
                new Thread(registerAndSaveItInServer).start();
            } else {
                registerAndSaveItInServer.run();
            }
        }
    }

    /**
     * Forward information about this device to the server.
     */
    private void sendDeviceDataToServer() {
        if (ApplicationUtil.isGooglePlayServicesAvailable(mContext)) {
            // Sends the same map as registration, using the stored registration id as
            // device_token.
            mUserRestApi.registerDeviceInCloud(
                    buildMapForGCMRegistration(getRegistrationId()),
                    new JsonRequest.RequestResponseListener<Long>() {
                @Override
                public void onResponse(Long response) {
                    LOGD(TAG, "sendDeviceDataToServer Response: " + response);
                    // Only the meta id is updated here; the stored registration id and app version
                    // are left unchanged.
                    if (response != null) {
                        storeMetaId(response);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    LOGW(TAG, "sendDeviceDataToServer Response: " + volleyError.toString());
                }
            });
        }
    }

    /**
     * Saves the meta_id to the {@link AndroidPersistentHashTable}.
     *
     * @param metaId
     *            meta_id obtained from the server
     */
    private void storeMetaId(long metaId) {
        // The single-entry map uses the table's bulk put; the long value is boxed as a Long.
        Map<String, Object> preferenceValuesToStore = new HashMap<String, Object>();
        preferenceValuesToStore.put(PROPERTY_META_ID, metaId);
        mStoragePersistentHashTable.put(preferenceValuesToStore);
    }
    
    /**
     * Saves the registration ID together with the current app version to the {@link AndroidPersistentHashTable}.
     *
     * @param regId
     *            Registration ID obtained from the GCM server
     */
    private void storeRegistrationId(String regId) {
        // Stored with the id so getRegistrationId can discard it after an app update.
        int appVersion = MetawatchBluetoothControllerImpl.getInstance(mContext).getMetaManagerBuildNumber();
        LOGD(TAG, "saving regId on app version " + appVersion);
        Map<String, Object> preferenceValuesToStore = new HashMap<String, Object>();
        preferenceValuesToStore.put(PROPERTY_REG_ID, regId);
        preferenceValuesToStore.put(PROPERTY_APP_VERSION, appVersion);
        // Both keys go in one put, keeping the id and its build number together.
        mStoragePersistentHashTable.put(preferenceValuesToStore);
    }

    /**
     * Unregisters the application from GCM asynchronously and notifies the callback with the result.
     */
    private void unregisterInGCM(final UserProfileController.OnUserProfileUnregisteredCallback callback) {
        // Without Google Play services no task starts and the callback is never invoked.
        if (ApplicationUtil.isGooglePlayServicesAvailable(mContext)) {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                        GoogleCloudMessaging gcm = GoogleCloudMessaging
                                .getInstance(mContext);
                    try {
                        gcm.unregister();
                        // Clearing the id also records the current build number; getRegistrationId
                        // then returns empty and the next sync or first getInstance call registers
                        // again.
                        storeRegistrationId("");
                    } catch (IOException e) {
                        LOGE(TAG, " unregisterInGCM", e);
                        // On failure the stored id is kept and the callback receives false.
                        return false;
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // onPostExecute runs on the main thread, so the callback is delivered there
                    // and may be null.
                    if(callback != null){
                        callback.onUserProfileUnregisteredCallback(result);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }    

    @Override
    public void unregisterUserProfile(OnUserProfileUnregisteredCallback callback) {
        // Asynchronous; completion is reported only through the callback.
        unregisterInGCM(callback);
    }

    /**
     * Starts the exponential backoff job that will <br/>
     * <ol>
     * <li>Restart in time xp ~= 2x_prev respecting the relationship x1=2s xp = min(2x_prev,3600s)</li>
     * <li>Query if the device was already registered</li>
     * </ol>
     */
    private void startRegistrationExponentialBackOff() {
        LOGD(TAG, "startRegistrationExponentialBackOff");
        // The stored delay doubles on every call without a limit, while the value used is capped:
        // delays go 2, 4, 8, and so on to 2048 seconds, then the stored 4096 seconds is cut to
        // 3600 seconds, and every later call also waits 3600 seconds.
        long time = Math.min(mStoragePersistentHashTable.get(EXPONENTIAL_BACKOFF_TIME,
                EXPONENTIAL_BACKOFF_INITIAL_DELAY), EXPONENTIAL_BACKOFF_MAX_DELAY);

        Intent intent = new Intent(mContext, SyncAdapter.RunSyncAdapterBroadcastReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
        // setting the alarm again replaces the pending retry instead of adding one.
        PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // RTC (not a wakeup type) fires on wall-clock time; the broadcast receiver then runs the
        // sync adapter, which executes the sync operation again.
        am.set(AlarmManager.RTC, System.currentTimeMillis() + time, sender);

        // The next delay is stored only after the alarm is set, so the time just used is the one
        // reported in the comment's sequence.
        mStoragePersistentHashTable.put(EXPONENTIAL_BACKOFF_TIME, 2 * time);
    }

    /**
     * Resets the exponential backoff delay to its initial value.
     */
    private void stopRegistrationExponentialBackOff() {
        LOGD(TAG, "stopRegistrationExponentialBackOff");
        // Called after a registration succeeds, so a later failure starts again from two seconds.
        mStoragePersistentHashTable.put(EXPONENTIAL_BACKOFF_TIME, EXPONENTIAL_BACKOFF_INITIAL_DELAY);
    }
}

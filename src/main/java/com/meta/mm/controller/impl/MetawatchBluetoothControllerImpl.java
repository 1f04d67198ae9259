/*
 * Manages a single paired watch for the app: pairing, connecting, unpairing, connection status,
 * version info and firmware or app update checks. Calls to the remote service are wrapped in
 * Runnables and handed to the inherited performMetaServiceRelatedTask. Server checks and version
 * reads run on the AsyncTask thread pool and report back through callbacks in onPostExecute. Four
 * values are kept in an AndroidPersistentHashTable keyed by TAG: the last seen app build, an
 * app-update flag, the cloud firmware build and an OTA-done flag. Firmware install progress
 * arrives by broadcast to one receiver at a time, and a nested loader reloads watch version bytes
 * when watch content changes.
 */
package com.meta.mm.controller.impl;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.pm.PackageInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.meta.mm.controller.BluetoothController;
import com.meta.mm.controller.MetaManagerController;
import com.meta.mm.controller.MetawatchBluetoothController;
import com.meta.mm.core.IMWServiceConnectivityCallback;
import com.meta.mm.core.Intents;
import com.meta.mm.core.MetaContract;
import com.meta.mm.core.MetaService;
import com.meta.mm.core.Watch;
import com.meta.mm.core.WatchConnection;
import com.meta.mm.downloader.WirelessDownloader;
import com.meta.mm.network.rest.OTARequestRestApi;
import com.meta.mm.network.rest.OTARequestRestApi.OTARequestResponse;
import com.meta.mm.provider.ApplicationProvider;
import com.meta.mm.report.Reportable;
import com.meta.mm.sync.Syncable;
import com.meta.mm.sync.model.SyncOperation;
import com.meta.mm.sync.model.impl.AbstractUnrestrictedSyncOperation;
import com.meta.mm.utils.AndroidPersistentHashTable;
import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.Serializer;
import com.meta.mm.utils.TextUtils;
import com.meta.mm.utils.WatchUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import static com.meta.mm.utils.LogUtils.LOGD;
import static com.meta.mm.utils.LogUtils.LOGE;
import static com.meta.mm.utils.LogUtils.LOGI;

/**
 * Meta Watch implementation of {@link com.meta.mm.controller.BluetoothController}
 */
public class MetawatchBluetoothControllerImpl extends
        BluetoothControllerImpl implements Syncable, Reportable,
        MetawatchBluetoothController, MetaManagerController {

	/**
	 * Lazily created by getInstance and then shared for the life of the process.
	 */
	private static MetawatchBluetoothControllerImpl sInstance;

	/**
	 * Key for the last app build number seen, stored as a string and compared by isNewMetaManager.
	 */
	private static final String PREVIOUS_MM_VERSION = "previous_metamanager_version";

	/**
	 * Key for the boolean written by the sync operation when the server check reports that the app
	 * must be updated.
	 */
	private static final String MM_UPDATE_AVAILABLE =
			"mm_update_available";

	/**
	 * Key for the cloud firmware build number, stored as a long and compared with the watch's own
	 * build in isWatchUpdateNeeded.
	 */
	private static final String FW_BUILD_NUM_IN_METACLOUD =
			"fw_build_number_in_metacloud";

	/**
	 * Key for the OTA-done flag. It is set true on an up-to-date result or a successful install.
	 * It is cleared on unpair, on a new app build, and when newer firmware or recovery mode is
	 * found.
	 */
	private static final String OTA_WAS_DONE =
			"ota_done";

	private static final String TAG = LogUtils.makeLogTag (
			MetawatchBluetoothControllerImpl.class);

	private int mPreviousProgressState = 0;

	/**
	 * The firmware-update receiver that is currently registered, or null. It is kept so that a new
	 * registration unregisters the old one first, and so the receiver can unregister itself once
	 * the final result arrives.
	 */
	private BroadcastReceiver mUpdateFirmwareBroadcastReceiver;

	private MetawatchBluetoothControllerImpl (Context context) {
		super (context);
		// isNewMetaManager also stores the current build. The first construction after an app
		// upgrade therefore clears the OTA-done flag, while later constructions in the same build
		// leave it alone.
		if (isNewMetaManager ()) {
			setOTAWasDone (false);
		}
	}

	/**
	 * Synchronized so that two threads cannot both create an instance. Only the context from the
	 * first call is kept; contexts passed later are ignored.
	 */
	public static synchronized MetawatchBluetoothControllerImpl getInstance (
			Context context) {
		if (sInstance == null) {
			sInstance = new MetawatchBluetoothControllerImpl (context);
		}
		return sInstance;
	}

	@Override
	public boolean isSupported () {
		return true;
	}

	@Override
	public void
	connectPairedMetawatch () {

		// The remote call runs inside a Runnable given to performMetaServiceRelatedTask. A failure
		// is only logged and no caller is told about it.
		Runnable taskForMetaService = new Runnable () {
			@Override
			public void
			run () {
				try {
					LOGD (TAG, "ConnectMetawatch trying to connect");
                    mMetaService.connect ();
				} catch (Exception e) {
					LOGE (TAG, "Exception connectPairedMetawatch: " + e);
				}
			}
		};
		performMetaServiceRelatedTask (taskForMetaService);
	}

	@Override
	public CursorLoader getBatteryStatusCursorLoader () {
		// The sort argument carries "LIMIT 1" after the descending _id order, so the cursor holds
		// only the newest battery row.
		return new CursorLoader (mContext,
		                         MetaContract.BatteryStatus.CONTENT_URI,
		                         null,
		                         null,
		                         null,
		                         "_id DESC LIMIT 1");
	}

	@Override
	public Set<BluetoothDevice>
	getBoundedMetawatchDevices () {

		// Filters the adapter's bonded devices through isMetawatchDevice. The result is an empty
		// set, never null, when none match.
		Set<BluetoothDevice> boundedMetaWatches = new HashSet<BluetoothDevice> ();
		Iterator<BluetoothDevice> currentlyAllBoundedDevicesIterator =
				mBluetoothAdapter.getBondedDevices ().iterator ();

		while (currentlyAllBoundedDevicesIterator.hasNext ()) {

			BluetoothDevice currentDeviceToCheck =
					currentlyAllBoundedDevicesIterator.next ();
			if (isMetawatchDevice (currentDeviceToCheck)) {
				boundedMetaWatches.add (currentDeviceToCheck);
			}
		}
		return boundedMetaWatches;
	}

	@Override
	public
	void
	getIsMetawatchPaired (final OnMetawatchIsPairedCallback callback) {

		Runnable taskForMetaService = new Runnable () {
			@Override
			public void
			run () {
				try {
					// Any exception from the remote call is reported as not paired instead of
					// being passed to the caller.
					callback.onMetawachIsPaired (mMetaService.hasPairedWatch ());
				} catch (Exception e) {
					callback.onMetawachIsPaired (false);
				}
			}
		};
		performMetaServiceRelatedTask (taskForMetaService);
	}

	@Override
	public int getMetaManagerBuildNumber () {

		PackageInfo metaPackageInfo =
				ApplicationProvider.getApplicationByPackageName (
						mContext, mContext.getPackageName ());
		// Returns 0 when no package info is found, so reports and comparisons still get a number.
		return metaPackageInfo != null
		       ? metaPackageInfo.versionCode
		       : 0;
	}

    @Override
    public String getMetaManagerVersionName() {

        PackageInfo metaPackageInfo =
                ApplicationProvider.getApplicationByPackageName(
                        mContext, mContext.getPackageName());
        // Returns an empty string instead of null when no package info is found.
        return metaPackageInfo != null
                ? metaPackageInfo.versionName
                : "";
    }

	@Override
	public void getIsMetaManagerUpdateRequired (final OnMetamanagerUpdateRequiredCallback callback) {

		// Runs the same server check as requestFirmwareCheckResult. Only the app-update code and
		// the two error codes are singled out, so RESULT_NEW_FIRMWARE, for example, ends in
		// isUpdateRequired(false).
		AsyncTask<Void, Void, Integer> checkForFirmwareUpdate =
				new AsyncTask<Void, Void, Integer>() {
					@Override
					protected Integer
					doInBackground (Void... params) {

						return WirelessDownloader.getInstance (mContext)
						                         .isNewFirmwareAvailable ();
					}

					@Override
					protected void
					onPostExecute (Integer result) {

						LOGD (TAG, "getIsMetaManagerUpdateRequired result: " + result);
						switch (result) {
							case OTARequestRestApi.RESULT_APP_UPDATE_REQUIRED:
								callback.isUpdateRequired (true);
								break;
							case OTARequestRestApi.RESULT_NETWORK_ERROR:
								callback.onUpdateRequiredCheckFailed ();
								break;
							case OTARequestRestApi.RESULT_SERVER_ERROR:
								callback.onUpdateRequiredCheckFailed ();
								break;
							default:
								callback.isUpdateRequired (false);
								break;
						}
					}
				};
		// THREAD_POOL_EXECUTOR lets this run in parallel with other AsyncTasks instead of waiting
		// on the serial default executor.
		checkForFirmwareUpdate.executeOnExecutor (
				AsyncTask.THREAD_POOL_EXECUTOR, new Void[] { });
	}

	@Override
	public boolean
	isNewMetaManager () {

		// The default of Integer.MIN_VALUE never equals a real build number, so the first call
		// after install reports a new version.
		AndroidPersistentHashTable persistentHashTable =
				new AndroidPersistentHashTable (mContext, TAG);
		String previousVersion =
				persistentHashTable.get (PREVIOUS_MM_VERSION,
				                         String.valueOf (Integer.MIN_VALUE));
		String currentValueVersion =
				String.valueOf (getMetaManagerBuildNumber ());

		// Example: stored "41" and current 42 gives true and stores "42"; the next call gives
		// false. Each call uses up the "new" state, and the constructor has already made one call.
		boolean isNewVersion =
				!previousVersion.equalsIgnoreCase (currentValueVersion);
		if (isNewVersion) {
			persistentHashTable.put (PREVIOUS_MM_VERSION, currentValueVersion);
		}
		return isNewVersion;
	}

	@Override
	public List<Pair<String, ?>> getKeyValueForReporting () {

		List<Pair<String, ?>> toReportValues = new ArrayList<Pair<String, ?>> ();
		// isSupported always returns true, so all four pairs are added. Each getter reads the
		// version info on the calling thread.
		if (isSupported ()) {
			toReportValues.add (
					new Pair<String, String> ("watch_serialno", getPairedWatchSerialNumber ()));
			toReportValues.add (
					new Pair<String, String> ("watch_type", getPairedWatchType ()));
			toReportValues.add (new Pair<String, Integer> (
					"firmware_buildno", getPairedWatchBuildNumber ()));
			toReportValues.add (new Pair<String, Integer> (
					"mwm_buildno", getMetaManagerBuildNumber ()));
		}
		return toReportValues;
	}

	@Override
	public
	void
	getMetawatchConnectionStatus (
			final OnMetawatchConnectionStatusRetrieveCallback callback) {

		Runnable taskForMetaService = new Runnable () {
			@Override
			public void
			run () {
				try {
					callback.onMetawatchConnectionStatus (mMetaService.getConnectionState ());
				} catch (Exception e) {
					// Any failure is reported as STATE_CONNECTION_FAILED, so the callback is
					// always called once.
					callback.onMetawatchConnectionStatus (WatchConnection.STATE_CONNECTION_FAILED);
				}
			}
		};
		performMetaServiceRelatedTask (taskForMetaService);
	}

	@Override
	public byte[] getPairedWatchVersionInfo () {

		return WatchUtils.getWatchVersionInfo (mContext);
	}

	@Override
	public String getPairedWatchSerialNumber () {

		// The serial number, type and build getters each parse a fresh copy of the stored version
		// bytes.
		return WatchUtils.parseWatchSerialNumber (
				getPairedWatchVersionInfo ());
	}

	@Override
	public String getPairedWatchType () {

		return WatchUtils.parseWatchType (
				getPairedWatchVersionInfo ());
	}

	@Override
	public int getPairedWatchBuildNumber () {

		String number =
				WatchUtils.parseWatchBuildNumber (getPairedWatchVersionInfo ());
		// A build string that is empty or not numeric gives 0; "1234" gives 1234.
		return TextUtils.isNumeric (number)
		       ? Integer.valueOf (number)
		       : 0;
	}

	@Nullable
	@Override
    public String getWatchMacAddress () {
        return WatchUtils.getWatchMacAddress (mContext);
	}

	@Override
	public
	void
	loadPairedWatch (final OnPairedWatchLoadedCallback callback) {

		// Reads the version bytes off the main thread and passes them unchanged to the callback in
		// onPostExecute.
		AsyncTask<Void, Void, byte[]> task = new AsyncTask<Void, Void, byte[]> () {
			@Override
			protected byte []
			doInBackground (Void... params) {

				return getPairedWatchVersionInfo ();

			}

			@Override
			protected void
			onPostExecute (byte[] version) {

				callback.onPairedWatchLoaded (version);
			}
		};

		task.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	@Override
	public Loader<byte[]> getPairedWatchVersionInfoLoader () {

		// Each call returns a new loader; its cached result and observer belong to that loader
		// alone.
		return new WatchLoader (mContext);
	}

	@Override
	public boolean
	isMetaManagerUpdateAvailable () {

		// Gives false when the flag has never been written.
		return new AndroidPersistentHashTable (mContext, TAG).get (MM_UPDATE_AVAILABLE, false);
	}

	@Override
	public void
	setMetaManagerUpdateAvailable (boolean value) {

		new AndroidPersistentHashTable (mContext, TAG).put (MM_UPDATE_AVAILABLE, value);
	}

	@Override
	public boolean
	isMetawatchDevice (BluetoothDevice bluetoothDevice) {

		// A null device throws instead of returning false.
		if (bluetoothDevice == null) {
			throw new IllegalArgumentException ("BluetoothDevice is null");
		}
		LOGD (TAG,
		      "isMetawatchDevice: " +
		      bluetoothDevice.getBluetoothClass ().getMajorDeviceClass ());
		// A match needs a non-null name that starts with "meta" in any case, plus one of the four
		// listed class values. Example: "META-01" with class UNCATEGORIZED matches, while an
		// unnamed device never matches.
		return bluetoothDevice.getName () != null &&
		       bluetoothDevice.getName ().toLowerCase ().startsWith ("meta") &&
		       (bluetoothDevice.getBluetoothClass ().getMajorDeviceClass () ==
		        BluetoothClass.Device.Major.WEARABLE ||
		        bluetoothDevice.getBluetoothClass ().getMajorDeviceClass () ==
		        BluetoothClass.Device.WEARABLE_WRIST_WATCH ||
		        bluetoothDevice.getBluetoothClass ().getMajorDeviceClass () ==
		        BluetoothClass.Device.Major.PERIPHERAL ||
		        bluetoothDevice.getBluetoothClass ().getMajorDeviceClass () ==
		        BluetoothClass.Device.Major.UNCATEGORIZED);
	}

	@Override
	public void
	setWatchBuildNumberInMetaCloud (long value) {

		new AndroidPersistentHashTable (mContext, TAG).put (FW_BUILD_NUM_IN_METACLOUD, value);
	}

	@Override
	public long getWatchBuildNumberInMetaCloud () {

		// With nothing stored the value is 0. Since the parsed watch build is never negative, no
		// firmware is then reported as available.
		return new AndroidPersistentHashTable (mContext, TAG).get (FW_BUILD_NUM_IN_METACLOUD, 0L);
	}

	@Override
	public void isWatchUpdateNeeded (
			final IsWatchFirmwareAvailableCallback callback) {

		AsyncTask<Void, Void, byte[]> task = new AsyncTask<Void, Void, byte[]> () {
			@Override
			protected byte []
			doInBackground (Void... params) {

				return getPairedWatchVersionInfo ();
			}

			@Override
			protected void
			onPostExecute (byte[] version) {

				// The build stays 0 when the version is null or empty or has no build string. Any
				// cloud build above 0 then reports firmware as available.
				long watchBuildNumber = 0;
				if (version != null) {
					if (version.length > 0) {
						if (!TextUtils.isEmpty (WatchUtils.parseWatchBuildNumber (
								version))) {
							watchBuildNumber =
									Long.parseLong (WatchUtils.parseWatchBuildNumber (
											version));
						}
					}
				}
				// Example: cloud 120 and watch "118" gives onWatchFirmwareAvailable. This check
				// and the recovery-mode check are separate, so both callbacks can fire in one run.
				if (getWatchBuildNumberInMetaCloud () >
				    watchBuildNumber) {
					callback.onWatchFirmwareAvailable ();
					setOTAWasDone (false);
				}
				if (WatchUtils.isFactoryM0Image (version)) {
					callback.onWatchIsInRecoveryMode ();
					setOTAWasDone (false);
				}
			}
		};
		task.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	@Override
	public void
	loadUpdateFirmwareIsAvailable (
			final OnFirmwareAvailabilityCallback callback) {

		AsyncTask<OTARequestResponse, Void, Integer> task =
				new AsyncTask<OTARequestResponse, Void, Integer> () {
					@Override
					protected Integer
					doInBackground (OTARequestResponse... params) {

						return requestFirmwareCheckResult ();

					}

					@Override
					protected void
					onPostExecute (Integer resultCode) {

						// RESULT_APP_UPDATE_REQUIRED produces no callback at all. An up-to-date
						// result also marks the OTA as done, and every other code reports
						// onCheckFailed.
						switch (resultCode) {
							case OTARequestRestApi.RESULT_APP_UPDATE_REQUIRED:
								break;
							case OTARequestRestApi.RESULT_NEW_FIRMWARE:
								callback.onFirmwareAvailable (true);
								LOGI (TAG,
								      "onFirmware Avaialbe is true");
								break;
							case OTARequestRestApi.RESULT_UP_TO_DATE:
								callback.onFirmwareAvailable (false);
								setOTAWasDone (true);
								break;
							case OTARequestRestApi.RESULT_NETWORK_ERROR:
							case OTARequestRestApi.RESULT_SERVER_ERROR:
							case OTARequestRestApi.RESULT_BAD_DATA:
								callback.onCheckFailed ();
								break;
							default:
								callback.onCheckFailed ();
								break;
						}
					}
				};

		task.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, new OTARequestResponse[0]);
	}

	@Override
	public void pairMetawatch (final BluetoothDevice device,
	                           final OnMetawatchPairedListener callback) {

		Runnable taskForMetaService = new Runnable () {
			@Override
			public void
			run () {
				try {
					// When a watch is already connected, success is reported at once and the given
					// device is not paired.
					if (mMetaService.getConnectionState () == WatchConnection.STATE_CONNECTED) {
						callback.onMetawatchConnected ();
					} else {
						// The callback is registered before pair is called so that no state change
						// is missed. It unregisters itself on connected, failed or disconnecting.
						// On disconnected it calls connect again and stays registered.
						mMetaService.registerConnectivityCallback (
								new IMWServiceConnectivityCallback.Stub () {
									@Override
									public void
									onConnectionStateChanged (
											Watch watch) throws
											RemoteException {
										LOGD (TAG, "onConnectionStateChanged: " +
										           watch);
										switch (watch.getConnectionState ()) {
											case WatchConnection.STATE_CONNECTED:
												callback.onMetawatchConnected ();
												mMetaService.unregisterConnectivityCallback (
														this);
												break;
											case WatchConnection.STATE_CONNECTION_FAILED:
											case WatchConnection.STATE_DISCONNECTING:
												callback.onMetawatchConnectionFailed ();
												mMetaService
														.unregisterConnectivityCallback (this);
												break;
											case WatchConnection.STATE_DISCONNECTED:
												mMetaService.connect ();
												break;
											default:
												break;
										}
									}
								});
						mMetaService.pair (device);
					}
				} catch (Exception e) {
					LOGE (TAG, "Exception pairing device: " + e);
					// Any exception, whether during registration or during pair, is reported as a
					// connection failure.
					callback.onMetawatchConnectionFailed ();
				}
			}
		};
		performMetaServiceRelatedTask (taskForMetaService);
	}

	@Override
	public void
	registerMetawatchConnectionStatusChangedCallback (
			final IMWServiceConnectivityCallback callback) {

		Runnable taskForMetaService = new Runnable () {
			@Override
			public void
			run () {
				try {
					mMetaService.registerConnectivityCallback (callback);
				} catch (Exception e) {
					LOGE (TAG,
					      "Exception registerMetawatchConnectionStatusChangedCallback: " + e);
				}
			}
		};
		performMetaServiceRelatedTask (taskForMetaService);
	}

	@Override
	public boolean searchForBoundedMetawatchDevices (BluetoothController.OnBluetoothDeviceDiscoveryListener listener) {

		boolean discoveryStarted;

		// getBoundedMetawatchDevices builds a new set on each call and never returns null, so the
		// size check alone decides the branch.
		if (getBoundedMetawatchDevices () != null &&
		    getBoundedMetawatchDevices ().size () > 0) {
			BluetoothDevice[] btDevicesArray =
					new BluetoothDevice[getBoundedMetawatchDevices ().size ()];
			getBoundedMetawatchDevices ().toArray (btDevicesArray);

			discoveryStarted =
					searchForBluetoothDevices (listener, btDevicesArray);
		} else {
			// No bonded Metawatch devices
			listener.onDeviceDiscoveryActionFinished (null);
			// Returns true here even though no discovery ran; the listener has already been told
			// that discovery finished with null.
			discoveryStarted = true;
		}

		return discoveryStarted;
	}

	@Override
	public boolean searchForMetawatchDevices (BluetoothController.OnBluetoothDeviceDiscoveryListener listener) {

		// This class list has no PERIPHERAL entry, unlike the set that isMetawatchDevice accepts.
		return searchForBluetoothDevices (listener,
		                                  new int[] {
				                                  BluetoothClass.Device.Major.WEARABLE,
				                                  BluetoothClass.Device.WEARABLE_WRIST_WATCH,
				                                  BluetoothClass.Device.Major.UNCATEGORIZED, });
	}

	@Override
	public void
	unpairPairedMetawatch (final OnMetawatchUnpairedCallback callback) {

		Runnable taskForMetaService = new Runnable () {
			@Override
			public void
			run () {
				try {
					LOGD (TAG,
					      "Trying to unpair metawatch");
					// Both branches report success: having no paired watch counts as already
					// unpaired. The OTA-done flag is cleared only when no exception was thrown.
					if (mMetaService.hasPairedWatch ()) {
						mMetaService.unpair (mMetaService.getPairedWatch ());
						callback.onMetawatchIsUnpaired (true);
					} else {
						callback.onMetawatchIsUnpaired (true);
					}
					setOTAWasDone (false);
				} catch (Exception e) {
					LOGE (TAG, "Exception unpairPairedMetawatch: " + e);
					// A failure of any remote call reports false.
					callback.onMetawatchIsUnpaired (false);
				}
			}
		};
		performMetaServiceRelatedTask (taskForMetaService);
	}

	@Override
	public
	void
	unregisterMetawatchConnectionStatusChangedCallback (
			final IMWServiceConnectivityCallback callback) {

		Runnable taskForMetaService = new Runnable () {
			@Override
			public void run () {
				try {
					mMetaService.unregisterConnectivityCallback (callback);
				} catch (Exception e) {
					LOGE (TAG, "Exception unregisterMetawatchConnectionStatusChangedCallback: " +
					           e);
				}
			}
		};
		performMetaServiceRelatedTask (taskForMetaService);
	}

	@Override
	public void updateMetawatchToLatestFirmware (final OnFirmwareUpdateCallback callback) {

		// Downloads on the thread pool. On success the meta service is told, and the final result
		// arrives later through the broadcast receiver. On failure DOWNLOAD_FAILED is reported and
		// the receiver is dropped.
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean> () {
			@Override
			protected Boolean
			doInBackground (Void... params) {

				LOGI (TAG, "fetch firmware...");
				return WirelessDownloader.getInstance (mContext).fetchFirmwareFromServer ();

			}

			@Override
			protected void
			onPostExecute (Boolean isDownloaded) {

				if (isDownloaded) {
					LOGI (TAG, "notify meta service firmware...");
					WirelessDownloader.getInstance (mContext).notifyFirmwareUpdateToMetaService ();
				} else {
					callback.onFirmwareUpdated (WirelessDownloader.DOWNLOAD_FAILED);
					if (mUpdateFirmwareBroadcastReceiver != null) {
						mContext.unregisterReceiver (mUpdateFirmwareBroadcastReceiver);
						mUpdateFirmwareBroadcastReceiver = null;
					}
				}
			}
		};
		task.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		// Registers the receiver at once while the download still runs, so the failure branch in
		// onPostExecute finds it in mUpdateFirmwareBroadcastReceiver and can unregister it.
		restoreUpdateMetawatchToLatestFirmware (callback);
	}

	@Override
	public void
	restoreUpdateMetawatchToLatestFirmware (final OnFirmwareUpdateCallback callback) {

		// Handles two actions. FIRMWARE_UPDATED carries the final result and ends this receiver,
		// while FIRMWARE_UPDATED_STATUS carries a progress value.
		BroadcastReceiver updateFirmwareBroadcastReceiver = new BroadcastReceiver () {
			@Override
			public void onReceive (Context context, Intent intent) {

				String action = intent.getAction ();
				if (action.equalsIgnoreCase ("com.meta.mm.action.FIRMWARE_UPDATED")) {
					if (intent.getExtras () != null) {
						// The extra byte array is turned into an OTARequestResponse. Only
						// INSTALL_SUCCESSFUL sets the OTA-done flag; any other code is passed to
						// the callback as it is.
						OTARequestResponse response =
								(OTARequestResponse) Serializer.deserialize (
										intent.getExtras ().getByteArray (
												"com.meta.mm.extra.FIRMWARE_INFORMATION"));
						if (response.code == WirelessDownloader.INSTALL_SUCCESSFUL) {
							setOTAWasDone (true);
							callback.onFirmwareUpdated (WirelessDownloader.INSTALL_SUCCESSFUL);
						} else {
							callback.onFirmwareUpdated (response.code);
						}
					} else {
						// A result broadcast without extras is reported as
						// INSTALL_FAILED_UNKNOWN_CRASH.
						callback.onFirmwareUpdated (WirelessDownloader.INSTALL_FAILED_UNKNOWN_CRASH);
					}
					// Unregisters only when this receiver is still the current one. A replaced
					// receiver was already unregistered, and Android throws
					// IllegalArgumentException when unregistering a receiver twice.
					if (mUpdateFirmwareBroadcastReceiver == this) {
						mContext.unregisterReceiver (this);
						mUpdateFirmwareBroadcastReceiver = null;
					}
				} else if (action.equalsIgnoreCase (
						"com.meta.mm.action.FIRMWARE_UPDATED_STATUS")) {
					int updateProgress =
							intent.getIntExtra ("com.meta.mm.extra.FIRMWARE_UPDATE_STATUS", -1);
					// -1 is the default for a missing extra; such a report is logged and not
					// passed on.
					if (updateProgress == -1) {
						LOGD (TAG,
						      "Invalid update progress value for this firmware update status report!");
					} else {
						callback.onFirmwareUpdatedProgress (updateProgress);
						LOGD (TAG,
						      "onFirmwareUpdatedProgress( " + updateProgress + ")");
					}
				} else {
					LOGD (
							TAG, "Ignore this firmware update status report!");
				}

			}
		};

		// Replaces any earlier receiver so that only one callback gets firmware broadcasts.
		if (mUpdateFirmwareBroadcastReceiver != null) {
			mContext.unregisterReceiver (mUpdateFirmwareBroadcastReceiver);
		}
		mUpdateFirmwareBroadcastReceiver = updateFirmwareBroadcastReceiver;
		// The same receiver is registered under two filters. One unregisterReceiver call removes
		// both registrations. The permission limits senders to apps that hold
		// Intents.PERMISSION_BROADCAST.
		mContext.registerReceiver (updateFirmwareBroadcastReceiver,
		                           new IntentFilter (
				                           "com.meta.mm.action.FIRMWARE_UPDATED"),
		                           Intents.PERMISSION_BROADCAST, null);
		mContext.registerReceiver (updateFirmwareBroadcastReceiver,
		                           new IntentFilter (
				                           "com.meta.mm.action.FIRMWARE_UPDATED_STATUS"),
		                           Intents.PERMISSION_BROADCAST, null);

		Runnable metaServiceTask = new Runnable () {
			@Override
			public void
			run () {

				try {
					// If the service is already flashing, 100 is reported at once, so a caller
					// that registers during flashing still sees progress.
					if (mMetaService.getOTAStatus () == MetaService.OTA_STATES.OTA_STATE_FLASHING) {
						callback.onFirmwareUpdatedProgress (100);
					}
				} catch (Exception e) {
					LOGE (TAG, "restoreUpdateMetawatchToLatestFirmware exception", e);
				}
			}
		};
		performMetaServiceRelatedTask (metaServiceTask);
	}

	@Override
	public
	void
	getOTAStatus (final OnOTAStatusLoadedCallback callback) {

		Runnable metaServiceTask = new Runnable () {
			@Override
			public void
			run () {

				try {
					// On an exception the callback is never called and the error is only logged.
					callback.onOTAStatus (mMetaService.getOTAStatus ());
				} catch (Exception e) {
					LOGE (TAG, "getOTAStatus exception", e);
				}
			}
		};
		performMetaServiceRelatedTask (metaServiceTask);
	}

	@Override
	public boolean wasOTAUpdateDone () {

		return new AndroidPersistentHashTable (mContext, TAG).get (OTA_WAS_DONE,
		                                                           false);
	}

	@Override
	public List<SyncOperation> getSyncOperations () {

		List<SyncOperation> operations = new ArrayList<SyncOperation> ();
		operations.add (new AbstractUnrestrictedSyncOperation () {
			@Override
			public void execute () {

				// Only the app-update result is stored, as the update-available flag; a
				// new-firmware result is only logged.
				int firmwareCheckResult = requestFirmwareCheckResult ();
				if (firmwareCheckResult == OTARequestRestApi.RESULT_APP_UPDATE_REQUIRED) {
					setMetaManagerUpdateAvailable (true);
					LOGD (
							TAG,
							"SyncOperation Meta Manager Update Needed");
				} else {
					setMetaManagerUpdateAvailable (false);
					LOGD (
							TAG,
							"SyncOperation Meta Manager Update Not Needed"
					);
				}
				if (firmwareCheckResult == OTARequestRestApi.RESULT_NEW_FIRMWARE) {
					LOGD (TAG,
					      "SyncOperation Firmware update required");
				} else {
					LOGD (TAG,
					      "SyncOperation Firmware update not required");
				}
			}
		});

		return operations;
	}

	private int requestFirmwareCheckResult () {

		// Called from doInBackground and from the sync operation, so the server check stays off
		// UI-thread code.
		return WirelessDownloader.getInstance (mContext).isNewFirmwareAvailable ();
	}

	@Override
	public void setOTAWasDone (boolean status) {

		new AndroidPersistentHashTable (mContext, TAG).put (OTA_WAS_DONE, status);
	}

	@Override
	public void startAutoReconnect () {

		Runnable metaServiceTask = new Runnable () {
			@Override
			public void
			run () {

				try {
					mMetaService.startAutoReconnect ();
				} catch (Exception e) {
					LOGE (TAG, "startAutoReconnect exception", e);
				}
			}
		};
		performMetaServiceRelatedTask (metaServiceTask);
	}

	@Override
	public boolean getAutoReconnectStatus () {

		// Stays false when the service is not bound or the call throws.
		boolean connectionStatus = false;
		try {
			if (mMetaService != null) {
				connectionStatus = mMetaService.getConnectionStatus ();
			}
		} catch (Exception e) {
			LOGE (TAG, "startAutoReconnect exception", e);
		}
		return connectionStatus;
	}

	/**
	 * Loads watch version bytes through the singleton and reloads them when anything under the
	 * Watches URI changes. It is static, so it holds no reference to a controller instance.
	 */
	private static class WatchLoader extends AsyncTaskLoader<byte[]> {

		private Watch mData;

		/**
		 * The Handler takes the Looper of the thread that builds the loader. Both onChange forms
		 * end in onContentChanged, which forces a load while the loader is started and otherwise
		 * marks the content as changed.
		 */
		private ContentObserver mContentObserver = new ContentObserver (
				new Handler ()) {
			@Override
			public void onChange (boolean selfChange) {

				this.onChange (selfChange, null);
			}

			@Override
			public void onChange (boolean selfChange, Uri uri) {

				onContentChanged ();
			}
		};

		/**
		 * Tracks whether the observer is registered so that it is registered once per start/reset
		 * cycle.
		 */
		private boolean mContentObserverIsObserving;
		/**
		 * The last delivered result. It is delivered again when loading restarts, and it tells
		 * onStartLoading whether a load is needed.
		 */
		private byte[] mVersionInfo;

		public WatchLoader (Context context) {

			super (context);
		}

		/* Runs on the UI thread */
		@Override
		public void deliverResult (byte[] version) {

			// A reset loader drops the result and leaves the cache untouched.
			if (isReset ()) {
				// An async query came in while the loader is stopped
				releaseResources (version);
				return;
			}
			// The cache is updated even while the loader is stopped, so the next onStartLoading
			// can deliver it without a reload.
			byte[] oldVersion = mVersionInfo;
			mVersionInfo = version;

			if (isStarted ()) {
				super.deliverResult (version);
			}

			// At this point we can release the resources associated with the old
			// version if needed; now that the new result is delivered we know that
			// it is no longer in use.
			if (oldVersion != null && oldVersion != version) {
				releaseResources (version);
			}
		}

		/**
		 * Starts an asynchronous load of the watch version info. When the
		 * result is ready the callbacks will be called on the UI thread. If a
		 * previous load has been completed and is still valid the result may be
		 * passed to the callbacks immediately.
		 * <p/>
		 * Must be called from the UI thread
		 */
		@Override
		protected void onStartLoading () {

			// Hands any cached bytes to the client before a reload can start.
			if (mVersionInfo != null) {
				deliverResult (mVersionInfo);
			}

			if (!mContentObserverIsObserving) {
				getContext ().getContentResolver ()
				             .registerContentObserver (
						             MetaContract.Watches.CONTENT_URI,
						             true,
						             mContentObserver);
				mContentObserverIsObserving = true;
			}

			if (takeContentChanged () || mVersionInfo == null) {
				// If data changed while the loader was stopped, or there is no
				// data then force a load
				forceLoad ();
			}
		}

		/**
		 * Must be called from the UI thread
		 */
		@Override
		public void onCanceled (byte[] data) {

			super.onCanceled (data);
			// A cancelled load's data is passed through the same release path as replaced data.
			releaseResources (data);
		}

		@Override
		protected void onReset () {

			// Stops loading, drops the cache and removes the observer, so the next start loads
			// from scratch.
			onStopLoading ();
			if (mVersionInfo != null) {
				releaseResources (mVersionInfo);
				mVersionInfo = null;
			}

			if (mContentObserverIsObserving) {
				getContext ().getContentResolver ().unregisterContentObserver (mContentObserver);
				mContentObserverIsObserving = false;
			}
		}

		/* Runs on a separate thread */
		@Override
		public byte[]
		loadInBackground () {

			// The Loader keeps the application context, so a singleton first created here holds
			// that context.
			return MetawatchBluetoothControllerImpl.getInstance (getContext ())
			                                       .getPairedWatchVersionInfo ();
		}

		/**
		 * Byte arrays need no releasing, so the body is empty and calls to it have no effect.
		 */
		private void
		releaseResources (byte[] data) {

			// Do nothing.
		}
	}
}

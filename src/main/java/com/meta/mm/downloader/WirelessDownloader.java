/*
 * Checks a cloud service for newer watch firmware, downloads the image into the app cache
 * directory with an MD5 check, announces it by broadcast, and posts download status reports.
 * isNewFirmwareAvailable stores the cloud response in mOTARequestResponseResults, which
 * notifyFirmwareUpdateToMetaService and fetchFirmwareFromServer later read.
 * fetchFirmwareFromServer runs that query itself when the field is still null. The cached file is
 * named after a build number held by the Bluetooth controller, which isNewFirmwareAvailable
 * updates, so fetching and deleteCacheFirmwareFile resolve the same path. start and stop only
 * toggle a flag around the onStart and onStop hooks.
 */
package com.meta.mm.downloader;

import static com.meta.mm.utils.LogUtils.LOGD;
import static com.meta.mm.utils.LogUtils.LOGI;
import static com.meta.mm.utils.LogUtils.LOGW;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.android.volley.VolleyError;
import com.meta.mm.R;
import com.meta.mm.constants.MetaCloudParameterConstants;
import com.meta.mm.controller.impl.MetawatchBluetoothControllerImpl;
import com.meta.mm.controller.impl.UserProfileControllerImpl;
import com.meta.mm.model.otarequest.impl.OTARequestImpl;
import com.meta.mm.network.rest.OTARequestRestApi;
import com.meta.mm.network.rest.OTAStatusReportRestApi;
import com.meta.mm.network.rest.request.JsonRequest;
import com.meta.mm.utils.ClientIDGenerator;
import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.Serializer;
import com.meta.mm.utils.Utils;
import com.meta.mm.utils.WatchUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class WirelessDownloader implements Downloader, MetaCloudParameterConstants {

	private static final String TAG = LogUtils.makeLogTag(WirelessDownloader.class);

	/**
	 * Last cloud response; null until isNewFirmwareAvailable first runs, then replaced on every
	 * call.
	 */
	public OTARequestRestApi.OTARequestResults mOTARequestResponseResults;
	private OTARequestRestApi mOTARequestRestApi;
	private OTAStatusReportRestApi mOTAStatusReportRestApi;
	protected final Context mContext;
	/**
	 * Changed only by start and stop, so each hook runs once per state change even if start or
	 * stop is called twice.
	 */
	protected boolean mIsStarted = false;
	protected String mName = getClass().getSimpleName();
	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static WirelessDownloader sInstance;
	/**
	 * Outcome codes 1 through 7 for install and download results.
	 */
	public static final int INSTALL_SUCCESSFUL = 1;
	public static final int INSTALL_FAILED_ACK_TIMEOUT = 2;
	public static final int INSTALL_FAILED_REBOOT_TIMEOUT = 3;
	public static final int INSTALL_FAILED_ERROR_VERSION = 4;
	public static final int INSTALL_FAILED_DISCONNECTED = 5;
	public static final int INSTALL_FAILED_UNKNOWN_CRASH = 6;
	public static final int DOWNLOAD_FAILED = 7;

	/**
	 * Response code that onResponse treats as a successful report.
	 */
	public static final int RESPONSE_SUCCESS_FROM_CLOUD_CODE = 1;

	/**
	 * The first call creates the instance from its context; later calls return that same instance
	 * and ignore the context they pass.
	 */
	public static WirelessDownloader getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new WirelessDownloader(context);
			return sInstance;
		} else {
			return sInstance;
		}

	}

	/**
	 * Keeps the application context rather than the caller's, so the long-lived singleton holds no
	 * reference to the calling component; both REST helpers get that same context.
	 */
	private WirelessDownloader(Context context) {
		this.mContext = context.getApplicationContext();
		mOTARequestRestApi = new OTARequestRestApi(mContext.getApplicationContext());
		mOTAStatusReportRestApi = new OTAStatusReportRestApi(mContext.getApplicationContext());
	}

	/**
	 * Called by start before mIsStarted becomes true; here it only logs.
	 */
	protected void onStart() {
		LOGI(TAG, "Wireless downloader start...");

	};

	protected void onStop() {

	}

	@Override
	public boolean isStarted() {
		return mIsStarted;
	}

	@Override
	public void start() {
		if (mIsStarted) {
			LOGW(TAG, mName + " is already started");
		} else {
			LOGI(TAG, "Starting " + mName + "...");
			onStart();
			mIsStarted = true;
		}
	}

	@Override
	public void stop() {
		if (!mIsStarted) {
			LOGW(TAG, mName + " is not started");
		} else {
			LOGI(TAG, "Stop " + mName);
			onStop();
			mIsStarted = false;
		}
	}

	/**
	 * The extras check is what decides sending: with no stored response the intent gets no extra,
	 * getExtras returns null, and no broadcast goes out.
	 */
	public void notifyFirmwareUpdateToMetaService() {
		Intent firmwareAvailableIntent = new Intent("com.meta.mm.action.FIRMWARE_AVAILABLE");
		if (mOTARequestResponseResults != null) {
			firmwareAvailableIntent.putExtra("com.meta.mm.extra.FIRMWARE_INFORMATION",
					Serializer.serialize(mOTARequestResponseResults.mOTARequestResponse));
		}
		if (firmwareAvailableIntent.getExtras() != null) {
			LogUtils.LOGV(TAG, "Notify service that a new firmware is available.");
			mContext.sendBroadcast(firmwareAvailableIntent);
		}
	}

	/**
	 * Queries the cloud synchronously with the registration parameters and stores the result. On
	 * RESULT_NEW_FIRMWARE the returned build number is saved in the Bluetooth controller, which
	 * later names the cache file. The raw result code is returned for callers to compare with
	 * OTARequestRestApi constants.
	 */
	public Integer isNewFirmwareAvailable() {
		Map<String, String> params = getUserRegistrationParameters();
		mOTARequestResponseResults = mOTARequestRestApi.OTARequestToMetaCloud(new OTARequestImpl(params));
		if (mOTARequestResponseResults.mResultCode == OTARequestRestApi.RESULT_NEW_FIRMWARE) {
			MetawatchBluetoothControllerImpl.getInstance(mContext).setWatchBuildNumberInMetaCloud(mOTARequestResponseResults.mOTARequestResponse.results.buildno);
		}
		return mOTARequestResponseResults.mResultCode;
	}

	@Override
	public void reportFirmwareDownloadingStatus(ReportInfo report) {
		new Thread(new FirmwareUpdateReport(report)).start();
	}

	public class FirmwareUpdateReport implements Runnable {

		private ReportInfo report;

		public FirmwareUpdateReport(ReportInfo report) {
			this.report = report;
		}

		@Override
		public void run() {
			sendReportToCloud(report);
		}
	}

	/**
	 * Sends client id, fid, state, data and timestamp as string parameters, with numbers in
	 * decimal; the reply arrives through the listener, which only logs it.
	 */
	public void sendReportToCloud(ReportInfo report) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("client_id", ClientIDGenerator.getDeviceId(mContext));
		params.put("fid", String.valueOf(report.fid));
		params.put("state", String.valueOf(report.state));
		params.put("data", report.data);
		params.put("timestamp", String.valueOf(report.timestamp));

		mOTAStatusReportRestApi.sendFirmwareUpdateReportToMetaCloud(params,
				new JsonRequest.RequestResponseListener<OTAStatusReportRestApi.OTAStatusReportResponse>() {

					@Override
					public void onResponse(OTAStatusReportRestApi.OTAStatusReportResponse response) {
						// Codes 100 and 500 get their own messages,
						// RESPONSE_SUCCESS_FROM_CLOUD_CODE logs success, and any other code logs
						// an unknown error; nothing is retried.
						if (response.code == 100) {
							LogUtils.LOGE(TAG, "Server upgrade.");
						} else if (response.code == 500) {
							LogUtils.LOGE(TAG, "Server error.");
						} else if (response.code == RESPONSE_SUCCESS_FROM_CLOUD_CODE) {
							LogUtils.LOGV(TAG, "Successfully send firmware downloading report to cloud.");
						} else {
							LogUtils.LOGE(TAG, "Unknown error occurred for reporting OTA status to cloud.");
						}

					}

					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtils.LOGE(TAG, "VolleyError : " + error);

					}
				});

	}

	@Override
	public boolean fetchFirmwareFromServer() {
		// The OTA information is loaded first: MetaService needs it even when the image is cached.
		if (mOTARequestResponseResults == null) {
			isNewFirmwareAvailable();
		}
		// For a stored build number of 1234 the path is the cache directory followed by "/1234";
		// deleteCacheFirmwareFile builds the same path.
		String filePathname = mContext.getCacheDir().getAbsolutePath() + "/"
				+ MetawatchBluetoothControllerImpl.getInstance(mContext).getWatchBuildNumberInMetaCloud();

		LogUtils.LOGV(TAG, "filePathname " + filePathname);
		File dstFile = new File(filePathname);
		// An existing cached image is treated as already downloaded
		if (dstFile.exists()) {
			LOGD(TAG, "File has been downloaded already!");
			return true;
		}

		boolean result = false;

        // Without a response there is no URL or checksum to download against.
        if (mOTARequestResponseResults == null) {
            return  false;
        }

		LOGD(TAG, "fetchFirmwareFromServer() starts");
		// Bytes go to a ".part" file so the final name appears only after the checksum matches.
		File partFile = new File(filePathname + ".part");
		InputStream is = null;
		DigestInputStream dis = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;

		MessageDigest md5sum = null;
		try {
			md5sum = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			LogUtils.LOGE("Wireless downloading ERROR ", "Unable to do MD5 " + e.getMessage());
		}

		try {
			LOGD(TAG, "fetchFirmwareFromServer() open URL connection");
			URL url = new URL(mOTARequestResponseResults.mOTARequestResponse.results.url);
			URLConnection urlConnection = url.openConnection();
			urlConnection.connect();

			is = urlConnection.getInputStream();
			// The digest is updated as bytes are read, so the hash covers exactly the bytes
			// written without reading the file again.
			dis = new DigestInputStream(is, md5sum);
			bis = new BufferedInputStream(dis);
			bos = new BufferedOutputStream(new FileOutputStream(partFile));
			int inByte;
			LOGD(TAG, "fetchFirmwareFromServer() writing file");
			// Copies one byte at a time through the buffered streams until read returns -1 at end
			// of stream.
			while ((inByte = bis.read()) != -1)
				bos.write(inByte);
			bos.flush();
			// Closed here so every byte is on disk before the rename below; the finally block
			// closes it again when an exception skipped this line.
			bos.close();
			LOGD(TAG, "fetchFirmwareFromServer() writing done.");
			// Converted to a string by Utils and compared ignoring case, so upper- and lower-case
			// hex forms of the same hash match.
			String fileMD5 = Utils.convertMD5HashToString(dis.getMessageDigest().digest());
			LOGD(TAG, "fetchFirmwareFromServer() file MD5 checksum: " + fileMD5);
			LOGD(TAG, "fetchFirmwareFromServer() response  MD5 checksum: "
					+ mOTARequestResponseResults.mOTARequestResponse.results.md5);
			if (fileMD5.equalsIgnoreCase(mOTARequestResponseResults.mOTARequestResponse.results.md5)) {
				// The rename's own result becomes the return value, so a failed rename still
				// yields false.
				result = partFile.renameTo(dstFile);
			} else {
				LogUtils.LOGE("Wireless downloading ERROR ", "MD5 checksum mismatch");
			}
		} catch (Exception e) {
			LogUtils.LOGE("Wireless downloading ERROR ", "Unable to download " + e.getMessage());
		} finally {
			try {
				if (bos != null) bos.close();
				if (bis != null) bis.close();
				if (dis != null) dis.close();
				if (is != null) is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// After a successful rename the part file no longer exists, so this removes only
			// partial or mismatched downloads.
			if (partFile.exists()) {
				partFile.delete();
			}
		}

		return result;
	}

	/**
	 * Always sends device id, platform "1", Android release and the manager version and build
	 * number; the registration id is added only for a registered profile. Watch fields are added
	 * only when paired watch version info exists, and each value that cannot be parsed or found
	 * becomes the not_available string.
	 */
	private Map<String, String> getUserRegistrationParameters() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("client_id", ClientIDGenerator.getDeviceId(mContext));
		params.put("device_platform", "1");
		if (UserProfileControllerImpl.getInstance(mContext).isUserProfileRegistered()) {
			params.put("device_token",
					UserProfileControllerImpl.getInstance(mContext).getRegistrationId());
		}
		params.put("device_version", Build.VERSION.RELEASE);
		params.put("mwm_version",
				MetawatchBluetoothControllerImpl.getInstance(mContext).getMetaManagerVersionName());
		params.put("mwm_buildno",
				String.valueOf(MetawatchBluetoothControllerImpl.getInstance(mContext).getMetaManagerBuildNumber()));
		byte[] watchVersionInfo = MetawatchBluetoothControllerImpl.getInstance(mContext).getPairedWatchVersionInfo();
		if (watchVersionInfo != null) {
			String watchBuildNumber = WatchUtils.parseWatchBuildNumber(watchVersionInfo);
			if (watchBuildNumber == null) {
				watchBuildNumber = mContext.getResources().getString(R.string.not_available);
			}
			params.put("firmware_buildno", watchBuildNumber);
			params.put("watch_firmware",
					WatchUtils.parseWatchFirmwareVersion(watchVersionInfo) != null
							? WatchUtils.parseWatchFirmwareVersion(watchVersionInfo)
							: mContext.getResources().getString(R.string.not_available));
			params.put("watch_mac",
					WatchUtils.getWatchMacAddress(mContext) != null ? WatchUtils.getWatchMacAddress(mContext)
							: mContext.getResources().getString(R.string.not_available));
		}
		return params;
	}

	/**
	 * Deletes the cached image at the path built from the current stored build number; does
	 * nothing if that file is absent.
	 */
	public void deleteCacheFirmwareFile() {
		String filePathname = mContext.getCacheDir().getAbsolutePath() + "/"
				+ MetawatchBluetoothControllerImpl.getInstance(mContext).getWatchBuildNumberInMetaCloud();
		File dstFile = new File(filePathname);
		if (dstFile.exists()) {
			dstFile.delete();
			LOGD(TAG, "Cache firmware image has been deleted!");
		}
	}

}

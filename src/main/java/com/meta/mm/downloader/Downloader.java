/*
 * Declares the contract for a firmware downloader that checks for new firmware, downloads it,
 * notifies a service and reports status, with start/stop lifecycle calls and a status record type.
 */
package com.meta.mm.downloader;

public abstract interface Downloader {

	/**
	 * Data for one status report, held in public mutable fields.
	 */
	public static class ReportInfo {

		public int mid;
		public int fid;
		public int state;
		public String data;
		public long timestamp;

		public ReportInfo(int mid, int fid, int state, String data,
				long timestamp) {
			this.mid = mid;
			this.fid = fid;
			this.state = state;
			this.data = data;
			this.timestamp = timestamp;

		}

	}

	void start();

	Integer isNewFirmwareAvailable();
	
	void notifyFirmwareUpdateToMetaService();
	
	boolean fetchFirmwareFromServer();

	void reportFirmwareDownloadingStatus(ReportInfo info);

	void stop();

	boolean isStarted();

}

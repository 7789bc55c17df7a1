package com.bradavan.net;

/**
 * Told by DownloadManager when a download has ended, with its result.
 */
public interface IDownloadManagerListener {

	void onDownloadCompleted(DownloadResponseInfo info);
}

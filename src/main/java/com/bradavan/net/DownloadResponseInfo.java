package com.bradavan.net;

/**
 * Result of a DownloadManager download: the request with the text or file path it gave, or the
 * exception that ended it.
 */
public class DownloadResponseInfo {

	private DownloadRequestInfo requestInfo;
	private String downloadFileTextContent;
	private String downloadFilePath;
	private Exception innerException;

	public DownloadResponseInfo(DownloadRequestInfo requestInfo,
			String downloadFileTextContent, String downloadFilePath) {

		this.requestInfo = requestInfo;
		this.downloadFileTextContent = downloadFileTextContent;
		this.downloadFilePath = downloadFilePath;
	}

	public DownloadResponseInfo(Exception innerException) {

		this.innerException = innerException;
	}

	public boolean isSuccess() {
		return innerException == null;
	}

	public String getDownloadFileTextContent() {
		return downloadFileTextContent;
	}

	public String getDownloadFilePath() {
		return downloadFilePath;
	}

	public Exception getInnerException() {
		return innerException;
	}
}

/*
 * Holds the settings for one download: the URL, optional headers and form parameters, whether the
 * body is saved to a file or returned as text, and an optional file path, id and type. Each longer
 * constructor chains to the three-argument one and then fills in one optional group.
 */
package com.bradavan.net;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class DownloadRequestInfo {

	private URL url;
	private HashMap<String, String> headers;
	private HashMap<String, String> postParameters;
	private DownloadFileMode downloadMode;
	private String fileRequestPath;
	private String fileRequestId;
	private String fileRequestType;

	public DownloadFileMode getDownloadMode() {
		return downloadMode;
	}

	public String getFileRequestId() {
		return fileRequestId;
	}
	
	public String getFileRequestType() {
		return fileRequestType;
	}

	public HashMap<String, String> getHeaders() {
		return headers;
	}

	/**
	 * The given map itself is stored, so later changes to it show in this request.
	 */
	public void setHeaders(HashMap<String, String> value) {
		this.headers = value;
	}

	public String getFileRequestPath() {
		return fileRequestPath;
	}

	/**
	 * Headers, file path, id and type stay null unless a longer constructor sets them.
	 */
	public DownloadRequestInfo(URL url, HashMap<String, String> postParameters,
			DownloadFileMode dmode) {

		this.url = url;
		this.postParameters = postParameters;
		this.downloadMode = dmode;
	}

	public DownloadRequestInfo(URL url, HashMap<String, String> postParameters,
			DownloadFileMode dmode, String fileRequestId, String fileRequestType) {

		this(url, postParameters, dmode);
		this.fileRequestId = fileRequestId;
		this.fileRequestType = fileRequestType;
	}

	public DownloadRequestInfo(URL url, HashMap<String, String> postParameters,
			DownloadFileMode dmode, String fileRequestPath) {

		this(url, postParameters, dmode);
		this.fileRequestPath = fileRequestPath;
	}

	public DownloadRequestInfo(URL url,
			HashMap<String, String> customHeaderNameValuePairs,
			HashMap<String, String> postParameters, DownloadFileMode dmode) {

		this(url, postParameters, dmode);
		this.headers = customHeaderNameValuePairs;
	}

	public URL getUrl() {
		return url;
	}

	public HashMap<String, String> getPostParameters() {
		return postParameters;
	}

	/**
	 * Builds "key=value" pairs joined by "&" with no encoding, and returns null when there are no
	 * parameters.
	 */
	public String postParametersToString() {

		String result = null;

		if (postParameters != null && !postParameters.isEmpty()) {
			result = "";
			for (Map.Entry<String, String> postParameter : postParameters
					.entrySet())
				result = result.concat("&" + postParameter.getKey() + "="
						+ postParameter.getValue());
			// Every pair was prefixed with "&", so the first character is dropped: {a=1, b=2}
			// gives "a=1&b=2", in HashMap order.
			result = result.substring(1);
		}

		return result;
	}

	/**
	 * WriteTempFile saves the body to a file; GetTextFileContent returns it as text.
	 */
	public enum DownloadFileMode {
		WriteTempFile, GetTextFileContent
	}

}

package com.bradavan.net;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Runs one HTTP request on the calling thread, then passes the result to the optional listener and
 * also returns it.
 */
public class DownloadManager {

	private IDownloadManagerListener listener;
	private volatile boolean cancelled;

	public DownloadManager() {
	}

	public DownloadManager(IDownloadManagerListener listener) {

		this();
		this.listener = listener;
	}
	

	/**
	 * Errors are never thrown to the caller; they come back inside the response. If the download
	 * mode matches neither case, the response stays null and null goes to the listener.
	 */
	public DownloadResponseInfo download(DownloadRequestInfo requestInfo) {


		Log.w("download", "downloading:"
				+ requestInfo.getUrl());

		String downloadFilePath = requestInfo
				.getFileRequestPath();
		
		// Used only in WriteTempFile mode, when no path was given; the timestamp keeps successive
		// names apart.
		if (downloadFilePath == null || downloadFilePath.isEmpty()) {
			downloadFilePath = Environment.getExternalStorageDirectory() + "/download_"
					+ new Date().getTime() + ".temp";
		}

		DownloadResponseInfo response;
		OutputStream writer = null;
		InputStream reader = null;

		try {
			response = null;

			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));

			registry.register(new Scheme("https", sf, 443));

			// A new client and connection manager are built on every call, so connections are not
			// reused between downloads.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			HttpClient httpClient = new DefaultHttpClient(ccm, params);

			HttpUriRequest httpRequest;
			HttpResponse hResponse;

			try {

				// Any non-empty parameter map turns the request into a form-encoded POST; a null
				// or empty map sends a GET.
				if (requestInfo.getPostParameters() != null
						&& (requestInfo.getPostParameters().size() > 0)) {

					httpRequest = new HttpPost(requestInfo.getUrl()
							.toString());

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
							requestInfo.getPostParameters().size());
					for (Map.Entry<String, String> postParameter : requestInfo
							.getPostParameters().entrySet()) {
						nameValuePairs.add(new BasicNameValuePair(
								postParameter.getKey(), postParameter
										.getValue()));
					}
					((HttpPost) httpRequest)
							.setEntity(new UrlEncodedFormEntity(
									nameValuePairs));

				} else
					httpRequest = new HttpGet(requestInfo.getUrl()
							.toString());

				if (requestInfo.getHeaders() != null
						&& (requestInfo.getHeaders().size() > 0)) {
					for (Map.Entry<String, String> headerNameValuePair : requestInfo
							.getHeaders().entrySet()) {
						Header header = new BasicHeader(headerNameValuePair
								.getKey(), headerNameValuePair.getValue());
						httpRequest.addHeader(header);
					}
				}

				hResponse = httpClient.execute(httpRequest);

				// This is -1 when the server sends no length, and downloadToFile then skips
				// progress.
				long fileLength = hResponse.getEntity()
						.getContentLength();

				if (requestInfo.getDownloadMode() == DownloadRequestInfo.DownloadFileMode.WriteTempFile) {
					
					Log.w("download", "downloading to:" + downloadFilePath);

					// create the target file and get back its outputstream
					writer = new FileOutputStream(downloadFilePath);

					reader = hResponse.getEntity().getContent();
					if (downloadToFile(reader,
							writer, fileLength)) {
						response = new DownloadResponseInfo(requestInfo, null,
								downloadFilePath);
					} else {
						// cancelled by user
						response = new DownloadResponseInfo(new Exception(
								"Cancelled by user"));
					}

				} else if (requestInfo.getDownloadMode() == DownloadRequestInfo.DownloadFileMode.GetTextFileContent) {
					String responseText = getResponseFileText(hResponse.getEntity().getContent());
					if (responseText != null)
						response = new DownloadResponseInfo(
								requestInfo,
								responseText,
								null);
					else
						// cancelled by user
						response = new DownloadResponseInfo(new Exception(
								"Cancelled by user"));
				}
			} catch (Exception e) {
				// This catch covers the request and response handling; the outer one covers client
				// setup. Both report the error the same way.
				response = new DownloadResponseInfo(e);
				Log.e("download", "Errore nel download:" + e.getMessage());
			}
			ccm.shutdown();

		} catch (Exception e) {
			response = new DownloadResponseInfo(e);
			Log.e("download", "Errore nel download:" + e.getMessage());
		} finally {
			try {
				// The file stream is closed here on success, cancel or error; a cancelled or
				// failed download leaves the partial file in place.
				if (writer != null)
					writer.close();
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				Log.e("download", "Errore nella chiusura degli stream:"  + e.getMessage());
			}

		}


		// Called only after the streams are closed.
		if(listener != null)
			listener.onDownloadCompleted(response);
		return response;

	}

		/**
		 * Copies the downloaded data from the server connection to the given
		 * output stream.
		 * 
		 * @param input
		 *            an input stream connected to the already open connection to
		 *            the server from which we download the file
		 * @param output
		 *            an output stream connected to the location
		 *            where we're downloading the file
		 * @param fileLength
		 *            the expected length of the file, or a non-positive value if unknown
		 * @return false if the download was cancelled, true otherwise
		 * @throws Exception
		 */
		private boolean downloadToFile(InputStream input, OutputStream output,
				long fileLength) throws Exception {
			// setup filestreams for reading/writing
			BufferedOutputStream writer = new BufferedOutputStream(output);

			// setup temp variables for use in writing logic
			byte data[] = new byte[4096];
			long total = 0;
			int count;

			// start download loop
			while ((count = input.read(data)) != -1) {
				// The chunk just read is dropped, and bytes still held in the buffered writer are
				// not flushed.
				if (isCancelled()) {
					input.close();
					return false;
				}
				total += count;

				// publish download progress, if denominator is defined (file
				// length known)
				if (fileLength > 0)
					publishProgress((int) (total * 100 / fileLength));

				writer.write(data, 0, count);
			}

			// flush the output stream
			writer.flush();
			
			Log.w("downloadToFile", "download complete");

			return true;
		}

		// progress reporting is not implemented
		private void publishProgress(int i) {
		}

		/**
		 * Reads the whole server response as text.
		 * 
		 * @param inStream
		 *            the response content stream
		 * @return the response text, or null if the download was cancelled
		 * */
		private String getResponseFileText(InputStream inStream)
				throws IOException {
			// Uses the platform default charset. readLine drops line breaks, so "a\nb" comes back
			// as "ab".
			BufferedReader bReader = new BufferedReader(new InputStreamReader(
					inStream));

			String data;
			StringBuilder responseText = new StringBuilder();

			while ((data = bReader.readLine()) != null) {
				// Checked once per line; the null returned here becomes "Cancelled by user" in
				// download.
				if (isCancelled()) {
					inStream.close();
					return null;
				}
				responseText.append(data);

			}

			bReader.close();
			return responseText.toString();
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/**
		 * download never clears this flag, so once set it cancels every later download on this
		 * instance until it is set back to false.
		 */
		public void setCancelled(boolean cancelled) {
			this.cancelled = cancelled;
		}

}

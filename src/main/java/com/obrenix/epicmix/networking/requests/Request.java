/*
 * Runs one HTTP call off the main thread and reports it to a single RequestListener. startRemote
 * creates an AsyncRequestTask: onPreExecute broadcasts network start and reports start,
 * doInBackground opens the connection, sends cookies and any form body, and reads the possibly
 * compressed body into a RequestResult, and onPostExecute passes that to requestFinished, which
 * reports success or failure and then finish, before the network end broadcast. Subclasses set the
 * URL and timeout in their constructors and override getMethod, getCookies, getPostData, the
 * report hooks or requestFinished.
 */
package com.obrenix.epicmix.networking.requests;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.obrenix.epicmix.networking.Config;
import com.obrenix.epicmix.networking.requests.listeners.RequestListener;
import com.obrenix.epicmix.utils.AppConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.NameValuePair;

public class Request {

	protected static final int METHOD_GET = 1;
	protected static final int METHOD_POST = 2;

	/**
	 * Taken from the runtime class, so log lines name the concrete request type.
	 */
	private String TAG = this.getClass().getSimpleName();

	/**
	 * The constructor stores the application context, so a request that outlives an Activity does
	 * not hold it.
	 */
	protected Context mContext;
	protected URL mURL = null;
	/**
	 * -1 means unset; getTimeout then falls back to Config's default.
	 */
	protected int mTimeout = -1;

	/**
	 * Only one listener is kept: startRemote(listener) replaces it and startRemote() reuses the
	 * last one.
	 */
	private RequestListener mListener;
	private AsyncRequestTask mRequestTask;

	public Request(Context context) {
		mContext = context.getApplicationContext();
	}

	public Request(Context context, String uri) {
		this(context);
		setURI(uri);
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * A malformed uri is only logged; mURL keeps its previous value, null if none was set, and the
	 * run then ends with null content.
	 */
	public void setURI(String uri) {
		try {
			mURL = new URL(uri);
		} catch (MalformedURLException ex) {
			Log.d(TAG, "EXCEPTION: " + ex);
		}
	}

	public URL getURL() {
		return mURL;
	}

	/**
	 * This value becomes the read timeout and half of it the connect timeout, e.g. 30000 gives a
	 * connect timeout of 15000.
	 */
	public int getTimeout() {
		return mTimeout == -1 ? Config.getDefaultTimeout(mContext) : mTimeout;
	}

	public void setTimeout(int timeout) {
		mTimeout = timeout;
	}

	public void startRemote() {
		startRemote(mListener);
	}

	public void startRemote(RequestListener listener) {
		mListener = listener;

		// A null URL is only logged; the task still runs and returns a result with null content.
		if (null == mURL) {
			Log.e(TAG, "Request URL is null");
		}

		// A new task is created for every start because an AsyncTask can be executed only once.
		mRequestTask = new AsyncRequestTask(this);
		mRequestTask.execute(new Void[0]);
	}

	public void cancelRemote() {
		mRequestTask.cancel();
	}

	/**
	 * Names follow the concrete class, e.g. FriendsRequest.SUCCESS and FriendsRequest.FAILED.
	 */
	public String getSuccessBroadcastName() {
		return this.getClass().getSimpleName() + ".SUCCESS";
	}

	public String getFailedBroadcastName() {
		return this.getClass().getSimpleName() + ".FAILED";
	}

	protected int getMethod() {
		return METHOD_GET;
	}

	/**
	 * Returns a new mutable list so subclasses can add to it, as AuthenticatedRequest does with
	 * the session cookie.
	 */
	protected List<NameValuePair> getCookies() {
		return new ArrayList<NameValuePair>();
	}

	/**
	 * Read only for POST; doInBackground iterates the returned list, so a POST subclass must
	 * return a non-null list.
	 */
	protected List<NameValuePair> getPostData() {
		return null;
	}

	protected void reportStart() {
		if (mListener != null) {
			mListener.requestDidStart();
		}
	}

	protected void reportSuccess(String result) {
		if (mListener != null) {
			mListener.requestDidSucceed(this, result);
		}
	}

	protected void reportFailure(String result) {
		if (mListener != null) {
			mListener.requestDidFail(this, result);
		}
	}

	protected void reportFinish() {
		if (mListener != null) {
			mListener.requestDidFinish();
		}
	}

	/**
	 * Content is null only when no URL was set; after a network error the content holds the
	 * exception text with response code -1, so it reaches the code check and is reported as a
	 * failure. Finish is reported after success or failure in every case.
	 */
	protected void requestFinished(RequestResult result) {

		if (null == result.getContent()) {

			reportFailure( null );

		} else {

			if (HttpURLConnection.HTTP_OK == result.getResponseCode()) {
				reportSuccess(result.getContent());
			} else {
				Log.w(TAG, "responseCode: " + result.getResponseCode());
				reportFailure(result.getContent());
			}
		}

		reportFinish();
	}

	/**
	 * Replaces the process-wide default socket factory for every later HttpsURLConnection; any
	 * exception only prints a stack trace.
	 */
	protected static void trustAllHosts() {

		// Use the platform's default trust managers to validate certificate chains
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A static nested class, so the task holds its Request only through mRequest and never through
	 * an implicit outer reference.
	 */
	private static class AsyncRequestTask extends AsyncTask<Void, Void, RequestResult> {

		private Request mRequest;

		public AsyncRequestTask(Request request) {
			mRequest = request;
		}

		private Request getRequest() {
			return mRequest;
		}

		public void cancel() {
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground, so listeners hear of the start before
			// any network work.
			if (mRequest != null) {
				mRequest.mContext.sendBroadcast(new Intent(Config.BROADCAST_NETWORK_ACTIVITY_START));
				mRequest.reportStart();
			}
		}

		@Override
		protected RequestResult doInBackground(Void... params) {

			HttpURLConnection connection = null;

			StringBuilder content = new StringBuilder();

			int responseCode = 0;
			Map<String, List<String>> headers = null;

			String errorTitle = null;
			String errorInfo = null;

			Request request = getRequest();

			try {

				URL url = request.getURL();

				if (null == url)
				{
					// Code 0, no headers and null content mark a request with no URL.
					return new RequestResult(responseCode, headers, null);
				}

				connection = (HttpURLConnection) url.openConnection();
				connection.setReadTimeout(request.getTimeout());
				connection.setConnectTimeout(request.getTimeout() / 2);

				if (METHOD_POST == request.getMethod()) {
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
				} else {
					connection.setRequestMethod("GET");
				}

				// Compression is requested by hand, so the body is decoded below according to
				// getContentEncoding.
				connection.setRequestProperty("Accept-Encoding", "gzip,deflate");

				List<NameValuePair> cookies = request.getCookies();

				if (null != cookies) {

					for (NameValuePair cookie : cookies) {

						// Each cookie goes on its own Cookie header as name=value; names and
						// values are not encoded.
						connection.addRequestProperty("Cookie", String.format("%s=%s", cookie.getName(), cookie.getValue()));
					}
				}

				if (METHOD_POST == request.getMethod()) // add post data
				{
					List<NameValuePair> postData = request.getPostData();

					OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream());

					for (NameValuePair p : postData) {
						// Each pair is written as name=value& with only the value URL-encoded as
						// UTF-8, so the body ends with &; e.g. a=1 and b="x y" give a=1&b=x+y&.
						osw.write(String.format("%s=%s&", p.getName(), URLEncoder.encode(p.getValue(), "UTF-8")));
					}

					osw.flush();
					osw.close();
				}

				responseCode = connection.getResponseCode();
				headers = connection.getHeaderFields();

				String encoding = connection.getContentEncoding();

				InputStream cs = null;
				// A non-200 body is read from the error stream without gzip or deflate decoding.
				if (HttpURLConnection.HTTP_OK != responseCode) {
					cs = connection.getErrorStream();
				} else if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
					cs = new GZIPInputStream(connection.getInputStream());
				} else if (encoding != null && encoding.equalsIgnoreCase("deflate")) {
					// Inflater(true) reads raw deflate data with no zlib header.
					cs = new InflaterInputStream(connection.getInputStream(), new Inflater(true));
				} else {
					cs = connection.getInputStream();
				}

				if (cs != null) // getErrorStream() returns null when the
				// server sent no error body
				{

					char[] buf = new char[4096];

					// The reader uses the platform default charset.
					InputStreamReader in = new InputStreamReader(cs);

					int len = 0;
					// read returns -1 at end of stream, which ends the loop; a read of 0 just
					// loops again.
					while (len >= 0) {
						len = in.read(buf, 0, buf.length);

						if (len > 0) {
							content.append(buf, 0, len);
						}
					}

				}

			} catch (SocketTimeoutException stex) {
				// Each catch sets code -1 and replaces any partial body with the exception text,
				// so requestFinished treats the run as a failure; errorInfo adds the timeouts and
				// URL for the log and toast.
				errorTitle = "Timeout";
				errorInfo = String.format("%d/%d - %s - %s", connection.getReadTimeout(), connection.getConnectTimeout(), request.getURL(), stex);
				responseCode = -1;

				content.setLength(0);
				content.append(stex);

			} catch (ConnectException cex) {
				errorTitle = "Connect Error";
				errorInfo = String.format("%d/%d - %s - %s", connection.getReadTimeout(), connection.getConnectTimeout(), request.getURL(), cex);
				responseCode = -1;

				content.setLength(0);
				content.append(cex);

			} catch (UnknownHostException uhex) {
				errorTitle = "Unknown Host";
				errorInfo = String.format("%s - %s", request.getURL(), uhex);
				responseCode = -1;

				content.setLength(0);
				content.append(uhex);

			} catch (IOException ioex) {
				// Catches every other I/O error, including failures opening the connection or its
				// streams.
				errorTitle = "IOException";
				errorInfo = String.format("%s - %s", request.getURL(), ioex);
				responseCode = -1;

				content.setLength(0);
				content.append(ioex);

				ioex.printStackTrace();
			}

			// The content here is never null, at worst an empty string.
			RequestResult result = new RequestResult(responseCode, headers, content.toString());

			// A 400 gets no error title, so no toast is shown for it while AuthenticatedRequest
			// handles it with a re-login.
			if (errorTitle != null) {
				result.setErrorTitle(errorTitle);
				result.setErrorInfo(errorInfo);

				Log.e(getRequest().getClass().getSimpleName(), String.format("%s: %s", errorTitle, errorInfo));

			} else if (HttpURLConnection.HTTP_OK != responseCode && HttpURLConnection.HTTP_BAD_REQUEST != responseCode) { // 400 is
																															// handled
																															// by
																															// AuthenticatedRequest
				result.setErrorTitle("Server Error");
				errorInfo = String.format("%d - %s", responseCode, content);
				result.setErrorInfo(errorInfo);

				Log.w(getRequest().getClass().getSimpleName(), "Unexpected response form server: " + errorInfo);
			}

			return result;
		}

		@Override
		protected void onPostExecute(RequestResult result) {
			if (mRequest != null) {
				// The toast shows only when the request error alerts property is true; it defaults
				// to false.
				if (result.getErrorTitle() != null && AppConfig.getBooleanFromProperties(mRequest.getContext(), AppConfig.KEY_REQUEST_ERROR_ALERTS, false)) {
					Toast.makeText(mRequest.getContext(), String.format("%s - %s", result.getErrorTitle(), result.getErrorInfo()), Toast.LENGTH_LONG).show();
				}
				// requestFinished runs before the end broadcast, so listener callbacks come first.
				mRequest.requestFinished(result);
				mRequest.mContext.sendBroadcast(new Intent(Config.BROADCAST_NETWORK_ACTIVITY_END));
			}
		}

	}
}

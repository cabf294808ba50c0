/*
 * Holds the outcome of one HTTP call as built by AsyncRequestTask: the response code (-1 after a
 * local I/O failure, 0 when no URL was set), the header map, the body text, and an optional error
 * title and detail set after construction.
 */
package com.obrenix.epicmix.networking.requests;

import java.util.List;
import java.util.Map;

public class RequestResult {

	private int mResponseCode;
	private Map<String, List<String>> mHeaders;
	/**
	 * Null only when no URL was set; otherwise at least an empty string.
	 */
	private String mContent;
	private String mErrorTitle;
	private String mErrorInfo;

	public RequestResult(int responseCode, Map<String, List<String>> headers, String content) {
		mResponseCode = responseCode;
		mHeaders = headers;
		mContent = content;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	public Map<String, List<String>> getHeaders() {
		return mHeaders;
	}

	public String getContent() {
		return mContent;
	}

	public String getErrorTitle() {
		return mErrorTitle;
	}

	public void setErrorTitle(String errorTitle) {
		mErrorTitle = errorTitle;
	}

	public String getErrorInfo() {
		return mErrorInfo;
	}

	public void setErrorInfo(String errorInfo) {
		mErrorInfo = errorInfo;
	}
}

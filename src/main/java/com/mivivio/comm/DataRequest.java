package com.mivivio.comm;

import java.io.InputStream;

/**
 * A request for the raw bytes at url, sent by DataRequester.
 */
public class DataRequest {

	/**
	 * Answer on the main thread: the whole body, or null when nothing (or not HTTP 200) came back.
	 */
	public interface OnDataReceived {
		void onDataReceived(InputStream data);
	}

	private final String mUrl;
	private OnDataReceived mOnDataReceived;

	public DataRequest(String url) {
		mUrl = url;
	}

	public void handleResponse(InputStream data) {
		if (mOnDataReceived != null)
			mOnDataReceived.onDataReceived(data);
	}

	public String getUrl() {
		return mUrl;
	}

	public void setOnDataReceived(OnDataReceived onDataReceived) {
		mOnDataReceived = onDataReceived;
	}
}

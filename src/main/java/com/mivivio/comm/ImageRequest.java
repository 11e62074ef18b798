package com.mivivio.comm;

import android.graphics.Bitmap;

/**
 * A request for Image (fetch a bitmap from url) or ImageUpload (send the image to url). url is the
 * whole address; host goes into the Host header.
 */
public class ImageRequest {

	/**
	 * Answer on the main thread. Image passes the bitmap, or null with responded telling whether
	 * the server answered at all; ImageUpload passes null with responded true on HTTP 200.
	 */
	public interface OnImageReceived {
		void onImageReceived(Bitmap image, boolean responded);
	}

	private String mHost;
	private String mUrl;
	private Bitmap mImage;
	private OnImageReceived mOnImageReceived;

	public ImageRequest(String host, String url) {
		mHost = host;
		mUrl = url;
	}

	public void handleResponse(Bitmap image, boolean responded) {
		if (mOnImageReceived != null)
			mOnImageReceived.onImageReceived(image, responded);
	}

	public String getHost() {
		return mHost;
	}

	public String getUrl() {
		return mUrl;
	}

	public Bitmap getImage() {
		return mImage;
	}

	public void setHost(String host) {
		mHost = host;
	}

	public void setImage(Bitmap image) {
		mImage = image;
	}

	public void setOnImageReceived(OnImageReceived onImageReceived) {
		mOnImageReceived = onImageReceived;
	}
}

/*
 * Uploads the bitmap of an ImageRequest to its url as a one-part multipart/form-data POST off the
 * main thread, then reports the outcome on the main thread. Send starts a RequestTask.
 * doInBackground compresses the image to PNG in memory, frames it between a boundary header and
 * trailer, and streams all three with a fixed length. onPostExecute calls handleResponse with a
 * null bitmap and true only for HTTP 200; any exception gives false.
 */
package com.mivivio.comm;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.c2.comm.utilities.ImageUtilities;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads the image of an ImageRequest to its url as a PNG in a multipart form (field "file"),
 * the way FileUpload sends firmware, and answers on the main thread.
 */
public enum ImageUpload {
	Instance;

	private static final String BOUNDARY = "1473780983146649988274664144914984329846216";

	public static void Send(ImageRequest request) {
		new RequestTask(request).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The bitmap shrunk to fit maxWidth by maxHeight, keeping its proportions.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
		return ImageUtilities.scaleBitmap(bitmap, maxWidth, maxHeight);
	}

	static class RequestTask extends AsyncTask<Void, Void, Boolean> {
		private final ImageRequest request;

		RequestTask(ImageRequest request) {
			this.request = request;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			HttpURLConnection connection = null;
			try {
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				// The image must be set on the request beforehand. A null image throws here, is
				// caught below, and the upload reports false.
				request.getImage().compress(Bitmap.CompressFormat.PNG, 100, png);
				byte[] header = ("--" + BOUNDARY + "\r\n" +
						"Content-Disposition: form-data; name=\"file\"; filename=\"image.png\"\r\n" +
						"Content-Type: image/png\r\n\r\n").getBytes();
				byte[] trailer = ("\r\n--" + BOUNDARY + "--").getBytes();

				connection = Prime.openConnection(new URL(request.getUrl()));
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setUseCaches(false);
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
				connection.setRequestProperty("Host", request.getHost());
				connection.setRequestProperty("User-Agent", Prime.USER_AGENT);
				// The declared length must match the bytes written below: header, PNG and trailer.
				// This is why the PNG is fully compressed into memory before the connection opens.
				connection.setFixedLengthStreamingMode(header.length + png.size() + trailer.length);

				DataOutputStream out = new DataOutputStream(connection.getOutputStream());
				out.write(header);
				png.writeTo(out);
				out.write(trailer);
				out.close();

				return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				if (connection != null)
					connection.disconnect();
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			request.handleResponse(null, success);
		}
	}
}

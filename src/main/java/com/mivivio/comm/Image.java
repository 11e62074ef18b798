/*
 * Downloads the bitmap of an ImageRequest on the AsyncTask thread pool and hands it to the
 * request's listener on the main thread. Send starts a RequestTask. doInBackground opens the
 * connection through Prime and sends a GET with the request's Host header and Prime's User-Agent.
 * It decodes the body only on HTTP 200. onPostExecute then passes the bitmap, or null, together
 * with the responded flag to handleResponse.
 */
package com.mivivio.comm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the bitmap of an ImageRequest (GET) and answers on the main thread.
 */
public enum Image {
	Instance;

	public static void Send(ImageRequest request) {
		new RequestTask(request).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	static class RequestTask extends AsyncTask<Void, Void, Bitmap> {
		private final ImageRequest request;
		private boolean responded = false;

		RequestTask(ImageRequest request) {
			this.request = request;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			HttpURLConnection connection = null;
			try {
				connection = Prime.openConnection(new URL(request.getUrl()));
				connection.setRequestMethod("GET");
				connection.setUseCaches(false);
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				connection.setRequestProperty("Host", request.getHost());
				connection.setRequestProperty("User-Agent", Prime.USER_AGENT);

				int status = connection.getResponseCode();
				// Set once any status arrives. A non-200 answer therefore yields null with
				// responded true, while a connect, read or URL failure leaves it false.
				responded = true;
				if (status != HttpURLConnection.HTTP_OK)
					return null;

				InputStream in = connection.getInputStream();
				Bitmap image = BitmapFactory.decodeStream(in);
				in.close();
				return image;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				if (connection != null)
					connection.disconnect();
			}
		}

		@Override
		protected void onPostExecute(Bitmap image) {
			request.handleResponse(image, responded);
		}
	}
}

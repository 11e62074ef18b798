/*
 * Fetches a DataRequest with GET: Send starts a RequestTask on the thread pool, doInBackground
 * reads the whole body into memory, and onPostExecute hands it to the request as a stream on the
 * main thread. A failure or any status other than 200 reaches the listener as null.
 */
package com.mivivio.comm;

import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a DataRequest (GET). The body is read whole on a background thread, so the listener can
 * read the stream it gets on the main thread.
 */
public enum DataRequester {
	Instance;

	public static void Send(DataRequest request) {
		// The thread pool lets several requests run at once rather than queueing on AsyncTask's
		// serial executor.
		new RequestTask(request).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	static class RequestTask extends AsyncTask<Void, Void, byte[]> {
		private final DataRequest request;

		RequestTask(DataRequest request) {
			this.request = request;
		}

		@Override
		protected byte[] doInBackground(Void... params) {
			HttpURLConnection connection = null;
			try {
				connection = Prime.openConnection(new URL(request.getUrl()));
				connection.setRequestMethod("GET");
				connection.setUseCaches(false);
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				connection.setRequestProperty("User-Agent", Prime.USER_AGENT);

				// Any other status, 204 included, gives null without reading the body.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return null;

				InputStream in = connection.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[16 * 1024];
				int length;
				while ((length = in.read(buffer)) != -1)
					body.write(buffer, 0, length);
				in.close();
				return body.toByteArray();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				// Runs on every path, so the connection is released after success, a non-200
				// status or an exception.
				if (connection != null)
					connection.disconnect();
			}
		}

		@Override
		protected void onPostExecute(byte[] body) {
			request.handleResponse(body == null ? null : new ByteArrayInputStream(body));
		}
	}
}

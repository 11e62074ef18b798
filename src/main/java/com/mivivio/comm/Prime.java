/*
 * Sends a PrimeRequest over HTTP or HTTPS off the main thread and hands the outcome back to that
 * request; it also maps light channel names to display colors and a sort order. Send and
 * SendAndReturn start a RequestTask, whose doInBackground calls attemptConnection. That method
 * builds the URL from the request, gets a connection from openConnection, writes any JSON body and
 * keeps a 200 or 201 reply as returnJson. onPostExecute then passes returnJson and the result code
 * to request.handleResponse. openConnection reads the shared static context, so setContext must
 * run before any request to a numeric IP address.
 */
package com.mivivio.comm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Patterns;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

import com.mivivio.comm.PrimeRequest.ResponseCode;

public enum Prime {
	Instance;
	
	/**
	 * MOONLIGHT has no case in getColor, getLightColor or getPosition, so it gets opaque black and
	 * position 0.
	 */
	public static enum Color {
		UV, DEEP_BLUE, VIOLET, COOL_WHITE, GREEN, DEEP_RED, ROYAL, WARM_WHITE, NEUTRAL_WHITE,
		BLUE, RED, FAR_RED, AMBER, MOONLIGHT, BLUE_BALANCE, RED_BALANCE, UV_PLUS;
		
		/**
		 * Matches by constant name ignoring case, e.g. "deep_blue" gives DEEP_BLUE. An unknown
		 * name gives null, and a null value throws NullPointerException.
		 */
		public static Color init (String value) {
			for (Color c : Color.values())
				if (value.equalsIgnoreCase(c.toString()))
					return c;
			
			return null;
		}
		
		/**
		 * Each balance or plus variant shares its base channel's color, e.g. BLUE_BALANCE draws
		 * like BLUE, and every returned color is fully opaque.
		 */
		public int getColor () {
			if (this == Color.COOL_WHITE)
				return android.graphics.Color.argb(255, 162, 212, 224);
			else if (this == Color.BLUE || this == Color.BLUE_BALANCE)
				return android.graphics.Color.argb(255, 28, 227, 239);
			else if (this == Color.ROYAL)
				return android.graphics.Color.argb(255, 0, 132, 255);
			else if (this == Color.DEEP_BLUE)
				return android.graphics.Color.argb(255, 49, 59, 157);
			else if (this == Color.GREEN)
				return android.graphics.Color.argb(255, 85, 209, 30);
			else if (this == Color.DEEP_RED)
				return android.graphics.Color.argb(255, 163, 0, 0);
			else if (this == Color.VIOLET)
				return android.graphics.Color.argb(255, 154, 0, 226);
			else if (this == Color.UV || this == Color.UV_PLUS)
				return android.graphics.Color.argb(255, 235, 0, 255);
			else if (this == Color.WARM_WHITE)
				return android.graphics.Color.argb(255, 224, 220, 191);
			else if (this == Color.NEUTRAL_WHITE)
				return android.graphics.Color.argb(255, 196, 196, 196);
			else if (this == Color.RED || this == Color.RED_BALANCE)
				return android.graphics.Color.argb(255, 252, 53, 76);
			else if (this == Color.FAR_RED)
				return android.graphics.Color.argb(255, 132, 0, 0);
			else if (this == Color.AMBER)
				return android.graphics.Color.argb(255, 245, 245, 66);
			else
				return android.graphics.Color.argb(255, 0, 0, 0);
		}
		
		/**
		 * A second shade per channel, using the same variant pairing and the same black fallback
		 * as getColor.
		 */
		public int getLightColor () {
			if (this == Color.COOL_WHITE)
				return android.graphics.Color.argb(255, 74, 189, 195);
			else if (this == Color.BLUE || this == Color.BLUE_BALANCE)
				return android.graphics.Color.argb(255, 81, 184, 211);
			else if (this == Color.ROYAL)
				return android.graphics.Color.argb(255, 81, 124, 211);
			else if (this == Color.DEEP_BLUE)
				return android.graphics.Color.argb(255, 126, 71, 210);
			else if (this == Color.GREEN)
				return android.graphics.Color.argb(255, 114, 211, 182);
			else if (this == Color.DEEP_RED)
				return android.graphics.Color.argb(255, 226, 45, 152);
			else if (this == Color.VIOLET)
				return android.graphics.Color.argb(255, 183, 53, 215);
			else if (this == Color.UV || this == Color.UV_PLUS)
				return android.graphics.Color.argb(255, 218, 45, 225);
			else if (this == Color.WARM_WHITE)
				return android.graphics.Color.argb(255, 242, 236, 194);
			else if (this == Color.NEUTRAL_WHITE)
				return android.graphics.Color.argb(255, 198, 234, 244);
			else if (this == Color.RED || this == Color.RED_BALANCE)
				return android.graphics.Color.argb(255, 230, 28, 83);
			else if (this == Color.FAR_RED)
				return android.graphics.Color.argb(255, 162, 0, 93);
			else if (this == Color.AMBER)
				return android.graphics.Color.argb(255, 255, 255, 113);
			else
				return android.graphics.Color.argb(255, 0, 0, 0);
		}
		
		/**
		 * UV is 1, the reds are 10 to 13 and the whites 14 to 16, with each variant placed right
		 * after its base, e.g. BLUE 6, BLUE_BALANCE 7, GREEN 8.
		 */
		public int getPosition () {
			switch (this) {
			case UV:
				return 1;
			case UV_PLUS:
				return 2;
			case VIOLET:
				return 3;
			case DEEP_BLUE:
				return 4;
			case ROYAL:
				return 5;
			case BLUE:
				return 6;
			case BLUE_BALANCE:
				return 7;
			case GREEN:
				return 8;
			case AMBER:
				return 9;
			case RED:
				return 10;
			case RED_BALANCE:
				return 11;
			case DEEP_RED:
				return 12;
			case FAR_RED:
				return 13;
			case WARM_WHITE:
				return 14;
			case NEUTRAL_WHITE:
				return 15;
			case COOL_WHITE:
				return 16;
			default:
				return 0;
			}
		}
	}

	/**
	 * Set through setContext and read by openConnection to reach the connectivity service; it is
	 * null until setContext runs.
	 */
	private static Context sContext;
	
	/**
	 * Sent as the User-Agent header on each request from attemptConnection.
	 */
	public static String USER_AGENT = "";
	/**
	 * openConnection matches hosts against this and the three locations below by substring, and
	 * doInBackground skips its retry for any URL containing it.
	 */
	public static String CLOUD_LOCATION = "my.mivivio.com";
	/** The light's address on its own access point. */
	public static String ACCESS_POINT_LOCATION = "172.31.255.1";
	public static final String CLOUD_DOMAIN = "my.mivivio.com";
	public static String DROPCAM_LOCATION = "dropcam.com";
	public static String NEST_LOCATION = "nest.com";
	public static String ZENDESK_LOCATION = "mivivio.zendesk.com";
	
	/**
	 * Hostname verifier for https that accepts every hostname.
	 */
	public static final HostnameVerifier DO_NOT_VERIFY = 
		new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
	};
	
	/**
	 * The result reaches the caller only through the request's listener; like any AsyncTask
	 * execute, this must be called from the main thread.
	 */
	public static void Send (PrimeRequest prime) {
		new RequestTask().execute(prime);
	}
	
	/**
	 * Same as Send, but returns the running task so the caller can cancel it or wait on get(); a
	 * task can be executed only once.
	 */
	public static RequestTask SendAndReturn (PrimeRequest prime) {
		RequestTask task = new RequestTask();
		task.execute(prime);
		return task;
	}
	
	public static HttpURLConnection openConnection (URL url) 
			throws IOException {
		System.out.println(url.getProtocol());
		// Only the exact scheme "http" counts here; any other scheme is handled as HTTPS below.
		boolean httpConnection = url.getProtocol().equals("http");
		
		if (Patterns.IP_ADDRESS.matcher(url.getHost()).matches()) {
			// getContext() must be non-null here, or this throws NullPointerException.
			ConnectivityManager connMgr =
			        (ConnectivityManager) Prime.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			// Use the first connected wifi network for local device addresses.
			Network goodNetwork = null;
			for (Network network : connMgr.getAllNetworks()) {
			    NetworkInfo networkInfo = connMgr.getNetworkInfo(network);
			    if (networkInfo != null) {
			        if (networkInfo.isConnected()) {
			        	if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
							goodNetwork = network;
							break;
			        	}
			        }
			    }
			}
			
			if (goodNetwork != null) {
				System.out.println("Open connection through network");
				if (httpConnection) {
					HttpURLConnection conn = (HttpURLConnection) goodNetwork.openConnection(url);
					// Asks the device to close the socket after each reply instead of keeping it
					// open.
					conn.setRequestProperty("Connection", "close");
					return conn;
				} else {
					HttpsURLConnection conn = (HttpsURLConnection) goodNetwork.openConnection(url);
					conn.setHostnameVerifier(DO_NOT_VERIFY);
					conn.setSSLSocketFactory(
							CustomTrustManager.getTrustAllHostSocketFactory());
					conn.setRequestProperty("Connection", "close");
					return conn;
				}
			}
		}
		
		System.out.println("Let OS decide on connection");
		
		// Reached for named hosts and for IP hosts without a connected Wi-Fi network. An https URL
		// to a listed host still gets an HTTPS connection from the else branch, with the
		// platform's default checks, since HttpsURLConnection is an HttpURLConnection.
		if (!httpConnection && 
				!url.getHost().contains(CLOUD_LOCATION) && 
				!url.getHost().contains(DROPCAM_LOCATION) &&
				!url.getHost().contains(NEST_LOCATION) &&
				!url.getHost().contains(ZENDESK_LOCATION)) {
			System.out.println("Open Https Connection");
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			// A device on its address answers with a certificate no authority signed; a named
			// host is checked.
			if (Patterns.IP_ADDRESS.matcher(url.getHost()).matches()) {
				conn.setHostnameVerifier(DO_NOT_VERIFY);
				conn.setSSLSocketFactory(
						CustomTrustManager.getTrustAllHostSocketFactory());
			}
			return conn;
		} else {
			System.out.println("Open Http Connection");
			return (HttpURLConnection) url.openConnection();
		}
	}
	
	public static Context getContext() {
		return sContext;
	}

	public static void setContext(Context sContext) {
		Prime.sContext = sContext;
	}

	/**
	 * request and returnJson are written in the background and read in onPostExecute, which
	 * AsyncTask runs on the main thread after doInBackground returns.
	 */
	public static class RequestTask extends AsyncTask<PrimeRequest, Void, ResponseCode> {
		PrimeRequest request;
		JSONObject returnJson;

		@Override
		protected ResponseCode doInBackground(PrimeRequest... requests) {
			// Stays GENERAL_ERROR for an empty argument list, which also leaves request null, so
			// onPostExecute then calls nothing.
			ResponseCode code = ResponseCode.GENERAL_ERROR;

			if (requests.length == 0) {
				return code;
			}

			request = requests[0];

			boolean errored = false;
			try {
				code = attemptConnection(request, false);
			} catch (MalformedURLException ex) {
				return ResponseCode.MALFORMED_REQUEST;
			} catch (ConnectTimeoutException ex) {
				return ResponseCode.CONNECTION_TIMEOUT;
			} catch (SocketTimeoutException ex) {
				return ResponseCode.CONNECTION_TIMEOUT;
			} catch (ConnectException ex) {
				errored = true;
				code = ResponseCode.CONNECTION_FAILED;
			} catch (UnknownHostException ex) {
				return ResponseCode.UNKNOWN_HOST;
			} catch (SocketException ex) {
				return ResponseCode.SOCKET_EXCEPTION;
			} catch (SSLHandshakeException ex) {
				return ResponseCode.SSL_EXCEPTION;
			} catch (IOException ex) {
				// When the request's host is empty, an IOException is reported as NO_LOCAL_IP
				// instead of a general error.
				if (request.getHost().equals(""))
					return ResponseCode.NO_LOCAL_IP;

				ex.printStackTrace();
				return ResponseCode.GENERAL_ERROR;
			}

			if (errored && !request.getUrl().contains(CLOUD_LOCATION)) {
				// Try again if the connection failed @ connect, with http for a device on its
				// address.
				try {
					code = attemptConnection(request,
							Patterns.IP_ADDRESS.matcher(new URL(request.getUrl()).getHost()).matches());
				} catch (MalformedURLException ex) {
					// Unlike the other clauses, this records the code and falls through to the
					// final return, which gives the same result.
					code = ResponseCode.MALFORMED_REQUEST;
				} catch (ConnectTimeoutException ex) {
					return ResponseCode.CONNECTION_TIMEOUT;
				} catch (SocketTimeoutException ex) {
					return ResponseCode.CONNECTION_TIMEOUT;
				} catch (ConnectException ex) {
					return ResponseCode.CONNECTION_FAILED;
				} catch (UnknownHostException ex) {
					return ResponseCode.UNKNOWN_HOST;
				} catch (SocketException ex) {
					return ResponseCode.SOCKET_EXCEPTION;
				} catch (SSLHandshakeException ex) {
					return ResponseCode.SSL_EXCEPTION;
				} catch (IOException ex) {
					if (request.getHost().equals(""))
						return ResponseCode.NO_LOCAL_IP;

					return ResponseCode.GENERAL_ERROR;
				}
			}

			// A null code here means attemptConnection got a 200 or 201 reply; handleResponse then
			// takes the outcome from the body.
			return code;
		}

		/**
		 * returnJson is non-null only if a successful reply parsed as JSON.
		 */
		protected void onPostExecute(ResponseCode result) {
			if (request != null)
				request.handleResponse(returnJson, result);
		}

		/**
		 * Returns null on 200 or 201 after storing the parsed body in returnJson. It returns
		 * DEVICE_OFFLINE on 503, NOT_AUTHORIZED on 401 and GENERAL_ERROR for any other status.
		 * Connection and I/O failures propagate as exceptions for doInBackground to classify.
		 */
		private ResponseCode attemptConnection (PrimeRequest request, boolean tryHttp) 
				throws IOException {
			ResponseCode code = ResponseCode.GENERAL_ERROR;
			HttpURLConnection urlConnection = null;

			StringBuilder builder = new StringBuilder();
			URL aUrl = new URL(request.getUrl());
			if (tryHttp)
				aUrl = new URL(request.getUrl().replace("https", "http"));

			System.out.println(aUrl.toString());

			urlConnection = Prime.openConnection(aUrl);
			
			// An empty JSONObject prints as "{}", so a request with no body fields sends no body;
			// setDoOutput has to be set before connect().
			if (!request.getRequestJson().toString().equals("{}"))
				urlConnection.setDoOutput(true);

			urlConnection.setRequestMethod(request.getMethod().name());
			urlConnection.setUseCaches(false);
			// Both values are in milliseconds, so connecting and each read may each wait up to ten
			// seconds.
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(10000);
			urlConnection.setRequestProperty("Content-Type", "application/json");
			// Comes from the request rather than the URL; with getUrl both name the same host.
			urlConnection.setRequestProperty("Host", request.getHost());
			urlConnection.setRequestProperty("User-Agent", USER_AGENT);

			// The method and all request properties must be set before this call, and the body
			// stream is only opened after it.
			urlConnection.connect();
			
			if (!request.getRequestJson().toString().equals("{}")) {
				OutputStreamWriter wr = 
						new OutputStreamWriter(urlConnection.getOutputStream());
				// Written in the platform default charset, while replies are read as UTF-8.
				wr.write(request.getRequestJson().toString());
				wr.close();
				System.out.println(request.getRequestJson().toString());
			}

			try {
				// Blocks until the status line arrives or the read timeout expires.
				int status = urlConnection.getResponseCode();
				if (status == HttpURLConnection.HTTP_OK ||
						status == HttpURLConnection.HTTP_CREATED) {
					BufferedReader reader =
							new BufferedReader(new InputStreamReader(
									urlConnection.getInputStream(), "utf-8"));
					try {
						String line;
						while ((line = reader.readLine()) != null) {
							builder.append(line);
							// readLine strips line ends, so each one is added back before parsing.
							builder.append("\n");
						}
					} finally {
						reader.close();
					}

					try {
						// An unparseable body leaves returnJson as it was (null on the first
						// attempt), while the code below still becomes null.
						returnJson = new JSONObject(builder.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					code = null;
				} else {
					if (status == 503)
						code = ResponseCode.DEVICE_OFFLINE;
					else if (status == 401)
						code = ResponseCode.NOT_AUTHORIZED;
					else
						System.out.println("http status: " + status);
				}
			} finally {
				// Runs even when reading fails, releasing the connection before the exception
				// reaches doInBackground.
				urlConnection.disconnect();
			}

			return code;
		}
	}
}

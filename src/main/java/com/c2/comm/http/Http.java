/*
 * Runs HTTP requests on the AsyncTask thread pool and hands each result back to its request on the
 * main thread; it also checks the cloud login cookie and clears session state on logout. send or
 * SendAndReturn starts a RequestTask, whose doInBackground calls attemptConnection, which opens a
 * connection through openConnection, writes a JSON object, a JSON array or a raw byte body, reads
 * the whole reply and maps the status code to a Response.ResponseCode. Exceptions are also mapped
 * to codes, and a ConnectException on a URL outside the cloud host causes one retry with https
 * rewritten to http. onPostExecute builds a Response from the fields the background run filled and
 * passes it to the request's handleResponse. The cloud host name, kept in shared preferences, is
 * read by the connection, login-check and logout code alike.
 */
package com.c2.comm.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Patterns;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.AccountSettings;
import com.c2.comm.model.TankList;
import com.c2.comm.model.Templates;
import com.c2.comm.requests.Request;
import com.c2.comm.requests.camera.CameraRequest;
import com.c2.comm.requests.cameraCloud.CameraCloudRequest;
import com.c2.comm.requests.cloud.LogoutRequest;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.ResponseListener;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Sends generic HTTP requests and returns responses; request and connection tasks
 * are sent off in separate threads
 */
public class Http
{
    /**
     * Sent as the User-Agent header of every request; it is a public non-final field, so whatever
     * value it holds when a request runs is what goes out.
     */
    public static String USER_AGENT = "";

    private static final String KEY_HTTP_PREFS = "HTTP_PREFS";
    private static final String KEY_CLOUD_LOCATION = "CLOUD_LOCATION";
    private static final String DROPCAM_LOCATION = "dropcam.com";
    private static final String NEST_LOCATION = "nest.com";
    private static final String ZENDESK_LOCATION = "vendor.zendesk.example";
    /**
     * Returns the saved cloud host, or, when none has been saved, one of two built-in defaults
     * chosen by M.MYAI. It is read anew on each call, so a value stored by setCloudLocation
     * applies to the next request.
     */
    public static String CLOUD_LOCATION(Context context) {
    	if(M.MYAI) {
            return context.getSharedPreferences(KEY_HTTP_PREFS, Context.MODE_PRIVATE).getString(KEY_CLOUD_LOCATION, "my.mivivio.com");
        } else {
            return context.getSharedPreferences(KEY_HTTP_PREFS, Context.MODE_PRIVATE).getString(KEY_CLOUD_LOCATION, "cloud.controller.example");
        }
    }

    /**
     * apply writes to disk in the background, but the in-memory preferences change at once, so
     * CLOUD_LOCATION returns the new host immediately after this call.
     */
    public static void setCloudLocation(Context context, String cloudLocation) {
        SharedPreferences.Editor edit = context.getSharedPreferences(KEY_HTTP_PREFS, Context.MODE_PRIVATE).edit();
        edit.putString(KEY_CLOUD_LOCATION, cloudLocation);
        edit.apply();
    }

	/**
	 * Accepts any host name; openConnection installs it only on https connections whose host is an
	 * IP address.
	 */
	private static final HostnameVerifier DO_NOT_VERIFY = (s, session) -> true;

	Http() { }
	
	/**
	 * Send an HTTP request from a new thread.
	 * @param request
	 * the request to be sent.
	 */
	public static void send(Request request) {
		// The caller gets no result from this call; the response arrives only through
		// request.handleResponse. THREAD_POOL_EXECUTOR lets several requests run at once instead
		// of queuing on AsyncTask's serial default executor.
		new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}

	/**
	 * Sends a request, then returns the running task to the caller
	 * @param request
	 * the request to be sent.
	 */
	public static RequestTask SendAndReturn(Request request) {
		// Same as send, but the task is returned to the caller; the response is still delivered
		// through request.handleResponse.
		RequestTask theTask = new RequestTask();
		theTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
		return theTask;
	}
	/**
	 * Task for setting up and starting the HTTP request
	 *
	 */
    public static class RequestTask extends AsyncTask<Request, Void, Response.ResponseCode>
    {
    	
    	/**
    	 * These fields are written by doInBackground on a worker thread and read by onPostExecute
    	 * on the main thread. returnData stays null if no body was read, and httpHeaders stays an
    	 * empty map unless the status was 200 or 201.
    	 */
    	byte[] returnData;
    	/**
    	 * Null until a status code has been received, so a Response built after a connect or DNS
    	 * failure carries no status.
    	 */
    	Integer httpResult = null;
    	Map<String, List<String>> httpHeaders = new HashMap<>();
    	Request request;
    	
        @Override
        protected Response.ResponseCode doInBackground(Request... requests)
        {
            // Stays GENERAL_ERROR when a plain IOException is caught, because the throwing call
            // never assigns result.
            Response.ResponseCode result = Response.ResponseCode.GENERAL_ERROR;

            // Return now if we have nothing to do
            if(requests.length == 0) {
                return result;
            }

            // Only the first request is used; any further ones passed to execute are ignored.
            request = requests[0];

            // The catch order is required: ConnectException is a SocketException, and
            // SSLHandshakeException and both timeouts are IOExceptions, so the specific catches
            // must come before the general ones.
            try {
                // Camera requests go over plain HTTP from the first attempt, because
                // attemptConnection rewrites the URL when this is true.
                boolean disable_ssl = request instanceof CameraRequest || request instanceof CameraCloudRequest;
                result = attemptConnection(request, disable_ssl);
            }
			catch (MalformedURLException e) {
				result = Response.ResponseCode.BAD_REQUEST;
			}
			catch (ConnectTimeoutException e) {
				result = Response.ResponseCode.CONNECTION_TIMEOUT;
			}
			catch (SocketTimeoutException e) {
				result = Response.ResponseCode.CONNECTION_TIMEOUT;
			}
			catch (ConnectException e) {
				result = Response.ResponseCode.FAILED_TO_CONNECT;

				// Retries only when the URL does not contain the cloud host; for a cloud URL,
				// FAILED_TO_CONNECT stands.
				boolean try_cloud = !request.getUrl().contains(CLOUD_LOCATION(Comm.context()));
				if(try_cloud) {
					// Retry the request over plain HTTP
					try {
						// The retry forces the http rewrite and maps its exceptions to the same
						// codes as the first attempt. A second ConnectException ends with
						// FAILED_TO_CONNECT and no further retry.
						result = attemptConnection(request, true);
					} catch (MalformedURLException ex) {
						result = Response.ResponseCode.BAD_REQUEST;
					} catch (ConnectTimeoutException ex) {
						result = Response.ResponseCode.CONNECTION_TIMEOUT;
					} catch (SocketTimeoutException ex) {
						result = Response.ResponseCode.CONNECTION_TIMEOUT;
					} catch (ConnectException ex) {
						result = Response.ResponseCode.FAILED_TO_CONNECT;
					} catch (UnknownHostException ex) {
						result = Response.ResponseCode.CANNOT_FIND_HOST;
					} catch (SocketException ex) {
						result = Response.ResponseCode.SOCKET_EXCEPTION;
					} catch (SSLHandshakeException ex) {
						result = Response.ResponseCode.SSL_EXCEPTION;
					} catch (IOException ex) {
						result = Response.ResponseCode.GENERAL_ERROR;
					}
				}
			}
			catch (UnknownHostException e) {
				result = Response.ResponseCode.CANNOT_FIND_HOST;
			}
			catch (SocketException e) {
				result = Response.ResponseCode.SOCKET_EXCEPTION;
			}
			catch (SSLHandshakeException e) {
				result = Response.ResponseCode.SSL_EXCEPTION;
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}

            return result;
        }

        @Override
        protected void onPostExecute(Response.ResponseCode result)
        {
			// request is null only when doInBackground received no requests; in that case no
			// listener is called.
			if (request != null) {
				// handle the results
				Response response = new Response(request.getTarget(), result, returnData, httpResult, httpHeaders);
				request.handleResponse(response);
			}
        }
        
		/**
		 * Opens, configures and sends one request, reads the whole body and maps the status code.
		 * Any I/O error propagates to doInBackground for mapping. As side effects it fills
		 * httpResult, returnData and, for 200 or 201, httpHeaders.
		 */
		private Response.ResponseCode attemptConnection(Request request, boolean disable_ssl) throws IOException {
			Response.ResponseCode result = Response.ResponseCode.GENERAL_ERROR;

            URL url = new URL(request.getUrl());

			if(disable_ssl) {
				url = new URL(request.getUrl().replace("https", "http"));
			}

			System.out.println(request.method.toString() + " " + url);

			// Open Connection
			HttpURLConnection connection = openConnection(url);

			// Output is enabled when any body exists: a non-empty JSON object, a non-empty byte
			// array or a non-empty JSON array, judged by their serialized form.
			if (!request.jsonObject.toString().equals("{}")
                    || request.getDataObject().length > 0
                    || !request.jsonArray.toString().equals("[]")) {
				connection.setDoOutput(true);
			}

			// The method, caching, timeouts and headers must all be set before connect, because
			// HttpURLConnection rejects these changes once connected.
			connection.setRequestMethod(request.method.string());

			connection.setUseCaches(false);
			// Both timeouts are ten seconds; when one expires, a SocketTimeoutException is raised
			// and mapped to CONNECTION_TIMEOUT.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);

            // Only JSON bodies get this content type; raw byte bodies are sent with no
            // Content-Type set here.
            if (!request.jsonObject.toString().equals("{}") || !request.jsonArray.toString().equals("[]")) {
				connection.setRequestProperty( "Content-Type", "application/json; charset=utf-8");
			}

			// Set headers
			connection.setRequestProperty("Host", request.host);
			connection.setRequestProperty("User-Agent", USER_AGENT);
			
			connection.connect();

			// Write the data out to the connection
			if(!request.jsonObject.toString().equals("{}")) {
				System.out.println(request.jsonObject.toString().replace("\\" , ""));
				OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
				// Remove JSON escaped forward slashes
				wr.write(request.jsonObject.toString().replace("\\" , ""));
				wr.close();
			} else if(!request.jsonArray.toString().equals("[]")) {
				System.out.println(request.jsonArray.toString());
				OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
				wr.write(request.jsonArray.toString());
				wr.close();
			} else if(request.getDataObject().length > 0 ) {
                // Errors while writing raw bytes are caught and printed here, so the method still
                // goes on to read the status code.
                try {
                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    wr.write(request.getDataObject());
					wr.close();
				} catch (Exception e) {
                    e.printStackTrace();
                }
			}

			// getResponseCode sends the request if needed and waits for the status line. Because
			// it is stored before the body is read, the Response carries the status even if
			// reading the body throws.
			this.httpResult = connection.getResponseCode();

			System.out.println("HTTP Result: " + httpResult);
			
			InputStream is = connection.getInputStream();

			// Buffer for the response data
	        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

	        // Read bytes from the input stream into buffer
	        int bufferSize = 1024 * 16;
	        // The 16 KB buffer is reused until read returns -1, so the entire body ends up in
	        // memory in byteBuffer.
	        byte[] buffer = new byte[bufferSize];
	        int len;
	        while ((len = is.read(buffer, 0, bufferSize)) != -1) {
	        	byteBuffer.write(buffer, 0, len);
	        }

	        // Store the response data
	        returnData = byteBuffer.toByteArray();
			
			System.out.println(new String(returnData));

			// Handle the response codes
			if(httpResult == 200 || httpResult == 201) {
                // Header fields are kept only for 200 and 201; for other codes the empty map
                // remains.
                httpHeaders = connection.getHeaderFields();
				result = Response.ResponseCode.NO_ERROR;
			}
			else if(httpResult == 503) {
				result = Response.ResponseCode.DEVICE_OFFLINE;
			}
			else if(httpResult == 401) {
				result = Response.ResponseCode.NOT_AUTHORIZED;
			}
			else if(httpResult == 404) {
				result = Response.ResponseCode.NOT_FOUND;
			}
			else if(httpResult == 204) {
				// 204 maps to DUPLICATE_FILE rather than success. Any status not listed here, such
				// as 202, keeps GENERAL_ERROR.
				result = Response.ResponseCode.DUPLICATE_FILE;
			}
			else if(httpResult == 500) {
				result = Response.ResponseCode.INTERNAL_SERVER_ERROR;
			}

			// Releases the connection once the body has been read.
			connection.disconnect();

			return result;
		}
    }

	public static HttpURLConnection openConnection(URL url) throws IOException {
		boolean http = url.getProtocol().equals("http");
		boolean ipHost = Patterns.IP_ADDRESS.matcher(url.getHost()).matches();

		if (ipHost) {
			ConnectivityManager connectivityManager = (ConnectivityManager)Comm.context().getSystemService(Context.CONNECTIVITY_SERVICE);
			Network[] allNetworks = connectivityManager.getAllNetworks();
			Network wifi_net = null;
			// Takes the first connected Wi-Fi network. Opening through Network.openConnection
			// binds the socket to that network even when another network is the default route.
			for (Network network : allNetworks) {
				NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);

				if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					wifi_net = network; break;
				}
			}
			if(wifi_net != null) {
				if(!http) {
					System.out.println("DO NOT VERIFY");
					HttpsURLConnection connection = (HttpsURLConnection) wifi_net.openConnection(url);
					connection.setHostnameVerifier(DO_NOT_VERIFY);
					connection.setSSLSocketFactory(CustomTrustManager.getTrustAllHostSocketFactory());
					// Asks the server to close the connection after the response, so the socket is
					// not kept for reuse.
					connection.setRequestProperty("Connection", "close");
					return connection;
				} else {
					System.out.println("DO VERIFY");
					HttpURLConnection connection =  (HttpURLConnection)wifi_net.openConnection(url);
					connection.setRequestProperty("Connection", "close");
					return connection;
				}
			}
		}


		// Reached when the Wi-Fi branch did not return. Every http URL and every named host gets
		// the default connection; an https IP host gets the accept-all verifier and socket factory
		// unless its text contains the cloud host or one of the listed host strings.
		if(http || !ipHost || url.getHost().contains(CLOUD_LOCATION(Comm.context()))
				|| url.getHost().contains("vendor")
				|| url.getHost().contains(DROPCAM_LOCATION)
				|| url.getHost().contains(NEST_LOCATION)
				|| url.getHost().contains(ZENDESK_LOCATION)) {
			System.out.println("DO VERIFY 2");
			return (HttpURLConnection) url.openConnection();
		} else {
			System.out.println("DO NOT VERIFY 2");
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.setHostnameVerifier(DO_NOT_VERIFY);
			connection.setSSLSocketFactory(CustomTrustManager.getTrustAllHostSocketFactory());
			return connection;
		}
	}
	
	/**
	 * Check to see if we have a valid auth cookie; expired auth cookies are removed
	 */
	public static boolean loggedIn() {
		boolean loggedIn = false;
		// With no default cookie handler there is no cookie to find, so the result is false. The
		// cast on the next line requires the default handler to be a CookieManager.
		if(CookieHandler.getDefault() != null) {
			CookieManager cookieManager = (CookieManager) CookieHandler.getDefault();
			CookieStore cookieStore = cookieManager.getCookieStore();
			List<HttpCookie> cookie_list = cookieStore.getCookies();
			for (HttpCookie c : cookie_list) {
				// Counts only cookies named auth whose domain contains the cloud host. Any one
				// unexpired match makes the result true, and expired matches are removed from the
				// store as they are found.
				if (c.getDomain().contains(CLOUD_LOCATION(Comm.context())) && c.getName().equals("auth")) {
					if (!c.hasExpired()) {
						loggedIn = true;
					} else
						cookieStore.remove(URI.create("https://" + CLOUD_LOCATION(Comm.context()) + "/api/login"), c);
				}
			}
		}
		return loggedIn;
	}

	public static void logout() {
		// Uses offline mode true and a listener that ignores the logout reply.
		logout(true, response -> {});
	}

	public static void logout(boolean offlineMode) {
		// Uses a listener that ignores the logout reply.
		logout(offlineMode, response -> {});
	}

	/**
	 * Logout the user, remove cached cookies and user settings,
	 * and send a request to the cloud to logout.
	 */
	public static void logout(boolean offlineMode, ResponseListener rl) {
		Context ctx = Comm.context();

		FileSync.clearStats();

		// Remove account settings
		AccountSettings.getInstance(ctx).clear(ctx);

		// Remove our cloud cookies
		CookieStore cookieStore = ((CookieManager)CookieHandler.getDefault()).getCookieStore();
		// Unlike loggedIn, this removes every cookie whose domain contains the cloud host, not
		// only auth. It assumes a CookieManager is installed as the default handler.
		List<HttpCookie> cookies = cookieStore.getCookies();
		for(HttpCookie c : cookies) {
			if (c.getDomain().contains(CLOUD_LOCATION(ctx))) {
				cookieStore.remove(URI.create("https://" + CLOUD_LOCATION(ctx) + "/api/login"), c);
			}
		}

		// Tell cloud to log out
		Comm.sendRequest(ctx, new LogoutRequest(rl));

		// Clear the tank list and reset its sync and offline state
		TankList.list(ctx).clear(ctx);
		// Resets both flags, so the tank list starts unsynced and not in offline mode until it is
		// loaded again.
		TankList.isSynced = false;
		TankList.offlineMode = false;

		// Clear out templates
		Templates.list(ctx).templates.clear();
	}
}

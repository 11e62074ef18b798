/*
 * Sends query requests to a fixed HTTPS endpoint on a background thread and hands each result to
 * the request's listener. Send replaces any tracked task with a new AsyncTask, so at most one is
 * tracked at a time. The task builds the URL from the request's query string, reads the body on a
 * 200 status and parses it as JSON, and maps each failure type to a PrimeRequest.ResponseCode.
 */
package com.mivivio.comm.YahooRequests;

import android.net.Uri;
import android.os.AsyncTask;

import com.mivivio.comm.PrimeRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public enum Yahoo {
    Instance;

    /**
     * Holds at most one task, the latest one started; only Send reads or changes it.
     */
    private static List<RequestTask> sCurrentRequestList = new ArrayList<>();

    // Only one request runs at a time; a pending one is cancelled.
    public static void Send(YahooRequest request) {
        if (sCurrentRequestList.size() == 1) {
            // cancel(true) interrupts the task if running, but doInBackground never checks
            // isCancelled, so the cancelled request can still reach its listener.
            sCurrentRequestList.get(0).cancel(true);
        }
        sCurrentRequestList.clear();
        sCurrentRequestList.add(new RequestTask());
        sCurrentRequestList.get(0).execute(request);
    }

    static class RequestTask extends AsyncTask<YahooRequest, Void, Boolean> {

        @Override
        protected Boolean doInBackground(YahooRequest... params) {
            // With no request passed, nothing is sent and the task returns false.
            if (params.length == 0) {
                return false;
            }

            YahooRequest request = params[0];

            HttpURLConnection connection = null;

            StringBuilder response = new StringBuilder();
            try {

                Uri.Builder url = new Uri.Builder()
                        .scheme("https")
                        .authority("query.yahooapis.com")
                        .appendPath("v1")
                        .appendPath("public")
                        .appendPath("yql")
                        .appendQueryParameter("format", "json");

                // The q parameter is added by hand after format=json and URL-encoded as UTF-8, so
                // a query select a yields q=select+a.
                connection = (HttpURLConnection) new URL(url.build().toString() + "&q=" + URLEncoder.encode(request.getQueryString(), "UTF-8")).openConnection();
                connection.setRequestMethod(request.getMethod().name());

                connection.setUseCaches(false);
                // Connect and read each time out after 10 seconds, which lands in the timeout
                // handler below.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Host", "query.yahooapis.com");
                connection.connect();
                // Only 200 counts as success. Any other status prints the message and reports
                // GENERAL_ERROR to the listener.
                if (connection.getResponseCode() == 200) {
                    BufferedReader buffer = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                    String line = "";
                    while ((line = buffer.readLine()) != null) {
                        response.append(line + "\n");
                    }
                    buffer.close();

                    JSONObject jsonObj = null;
                    try {
                        // A body that is not valid JSON leaves jsonObj null, yet the listener
                        // still receives NO_ERROR.
                        jsonObj = new JSONObject(response.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The listener runs here on the background thread, not on the main thread.
                    request.handleResponse(jsonObj, PrimeRequest.ResponseCode.NO_ERROR);
                } else {
                    System.out.println(connection.getResponseMessage());
                    request.handleResponse(null, PrimeRequest.ResponseCode.GENERAL_ERROR);
                }
            } catch (MalformedURLException e) {
                // SocketTimeoutException and ConnectException are IOException subclasses, so their
                // handlers must stay above the general IOException one to keep their own codes.
                request.handleResponse(null, PrimeRequest.ResponseCode.MALFORMED_REQUEST);
            } catch (SocketTimeoutException e) {
                request.handleResponse(null, PrimeRequest.ResponseCode.CONNECTION_TIMEOUT);
            } catch (ConnectException e) {
                request.handleResponse(null, PrimeRequest.ResponseCode.CONNECTION_FAILED);
            } catch (IOException e) {
                request.handleResponse(null, PrimeRequest.ResponseCode.GENERAL_ERROR);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // Returns true whenever a request was present, whatever the outcome; results reach
            // callers only through the listener.
            return true;
        }

        protected void onPostExecute(Boolean result) {
        }
    }
}

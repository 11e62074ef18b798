/*
 * Holds a query request's method, query string and optional listener; the sender reads the method
 * and query, then reports the outcome back through handleResponse.
 */
package com.mivivio.comm.YahooRequests;

import com.mivivio.comm.OnResponseListener;
import com.mivivio.comm.PrimeRequest;

import org.json.JSONObject;

public class YahooRequest {

    public enum Method {GET, PUT, POST, DELETE}

    private Method mMethod;
    private OnResponseListener mResponseListener;
    private String mQueryString;

    public YahooRequest(String query, Method method) {
        mMethod = method;
        // Falls back to empty, so getQueryString never returns null before setQueryString is called.
        mQueryString = query != null ? query : "";
    }

    /**
     * Without a listener set, the response and its code are dropped.
     */
    public void handleResponse(JSONObject response, PrimeRequest.ResponseCode responseCode) {
        if (mResponseListener != null) {
            mResponseListener.onResponse(response, responseCode);
        }
    }

    public Method getMethod() {
        return mMethod;
    }

    public String getQueryString() {
        return mQueryString;
    }

    /**
     * Protected so subclasses such as SearchRequest can replace the query after calling the
     * constructor.
     */
    protected void setQueryString(String query) {
        mQueryString = query;
    }

    public void setOnResponseListener(OnResponseListener listener) {
        mResponseListener = listener;
    }
}

package com.c2.comm.requests;

import com.c2.comm.model.CommDevice;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.ResponseListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A request the library sends: an HTTP request to a host (cloud or camera), or, in the
 * FsciRequest subclasses, a frame to a device. Comm.sendRequest dispatches it and hands the
 * answer to handleResponse.
 */
public abstract class Request {

    public enum Method {
        GET, POST, PUT, DELETE;

        /** The HTTP method name. */
        public String string() {
            return name();
        }
    }

    public String host = "";
    public String path = "";
    public Method method = Method.GET;
    /** Body sent as JSON when not empty. */
    public JSONObject jsonObject = new JSONObject();
    /** Body sent as a JSON array when not empty (and jsonObject is). */
    public JSONArray jsonArray = new JSONArray();
    /** Raw body, sent when both JSON bodies are empty. */
    public byte[] dataObject = new byte[0];

    protected final ResponseListener responseListener;

    public Request(ResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    public String getUrl() {
        return "https://" + host + path;
    }

    public byte[] getDataObject() {
        return dataObject == null ? new byte[0] : dataObject;
    }

    /** The device this request goes to; null for HTTP requests. */
    public CommDevice getTarget() {
        return null;
    }

    /** Passes the answer on to the listener. */
    public void handleResponse(Response response) {
        if (responseListener != null) {
            responseListener.handleResponse(response);
        }
    }
}

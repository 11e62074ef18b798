package com.c2.comm.responses;

/**
 * Receives the answer to a request (or the error that stands in for one).
 */
public interface ResponseListener {
    void handleResponse(Response response);
}

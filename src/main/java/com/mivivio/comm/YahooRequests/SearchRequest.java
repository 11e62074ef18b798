/*
 * A GET request whose query string is the given token.
 */
package com.mivivio.comm.YahooRequests;

public class SearchRequest extends YahooRequest {

    public SearchRequest(String token) {
        super("", Method.GET);
        setQueryString(token);
    }
}

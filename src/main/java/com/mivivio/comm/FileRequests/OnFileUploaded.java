/*
 * Receives upload progress, then a final completion call with the result.
 */
package com.mivivio.comm.FileRequests;

public interface OnFileUploaded {
    void onResponse(boolean complete, boolean success, int progress);
}

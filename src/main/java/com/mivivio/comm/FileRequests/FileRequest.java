/*
 * Holds the path, host, file stream, name and listener for one upload. FileUpload reads these
 * through the getters and reports back through handleRequest.
 */
package com.mivivio.comm.FileRequests;

import java.io.InputStream;

public class FileRequest {
    public String mUrl;
    private String mHost;
    private String mFileName;
    private InputStream mFile;
    private OnFileUploaded mOnFileUploaded;

    public FileRequest(String url, String host) {
        mUrl = url;
        mHost = host;
    }

    /**
     * Calls the listener without a null check, so setOnFileUploaded must be called before sending.
     */
    public void handleRequest(boolean complete, boolean success, final int progress) {
        mOnFileUploaded.onResponse(complete, success, progress);
    }

    public String getUrl() {
        return "https://" + mHost + mUrl;
    }

    public InputStream getFile() {
        return mFile;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getHost() { return mHost; }

    public void setFile(InputStream file) {
        mFile = file;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public void setOnFileUploaded(OnFileUploaded onFileUploaded) {
        mOnFileUploaded = onFileUploaded;
    }
}

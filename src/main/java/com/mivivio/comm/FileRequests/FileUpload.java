/*
 * Uploads one file as a multipart form POST on an AsyncTask. Send starts the task, and
 * doInBackground reads the whole stream into memory. It then writes the form header, the file
 * bytes and the closing boundary under a fixed length, and returns whether the reply was HTTP 200.
 * Progress and the final result go back to the FileRequest's listener through handleRequest,
 * called from the task callbacks that AsyncTask runs on the main thread.
 */
package com.mivivio.comm.FileRequests;

import android.os.AsyncTask;

import com.mivivio.comm.Prime;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public enum FileUpload {
    Instance;

    public static void Send(FileRequest request) {
        // Each call builds a new task, because an AsyncTask instance can execute only once.
        new RequestTask().execute(request);
    }

    static class RequestTask extends AsyncTask<FileRequest, Integer, Boolean> {
        /**
         * Set in doInBackground and read by the callbacks. If params is empty, the index throws,
         * the catch runs, and this stays null, so no callback reports anything.
         */
        FileRequest request;

        @Override
        protected Boolean doInBackground(FileRequest... params) {
            boolean status = true;
            HttpURLConnection connection = null;

            try {
                request = params[0];

                URL url = new URL(request.getUrl());
                System.out.println("URL: " + request.getUrl());

                connection = Prime.openConnection(url);

                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                // Both timeouts are in milliseconds, two minutes each.
                connection.setConnectTimeout(120000);
                connection.setReadTimeout(120000);
                connection.setRequestProperty("Content-Disposition", "attachment");
                // This boundary must match the one written in formHeader and in the closing line,
                // or the form part cannot be delimited.
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=1473780983146649988274664144914984329846216");
                connection.setRequestProperty("Host", request.getHost());
                connection.setRequestProperty("User-Agent", Prime.USER_AGENT);

                String formHeader = "--1473780983146649988274664144914984329846216\r\n" + "Content-Disposition: form-data; name=\"file\"; filename=\"" + request.getFileName() + "\"\r\n\r\n";
                InputStream inputStream = request.getFile();
                // The whole file is buffered in memory, read until the end of the stream. The stream
                // is closed here, so it cannot be sent twice.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] readChunk = new byte[8192];
                int read;
                while ((read = inputStream.read(readChunk)) != -1) {
                    buffer.write(readChunk, 0, read);
                }
                inputStream.close();

                byte[] file = buffer.toByteArray();
                int length = file.length;

                // Number of bytes written per step, with a flush and a progress update after each
                // step.
                int chunkSize = 10000;

                // Have to calculate out total size including form data ahead of time
                int totalLength = formHeader.getBytes().length + length + "\r\n--1473780983146649988274664144914984329846216--".getBytes().length;
                // Must be called before connect; if the bytes written differ from totalLength, the
                // stream throws and the catch returns false.
                connection.setFixedLengthStreamingMode(totalLength);

                connection.setRequestProperty("Host", request.getHost());
                connection.connect();

                DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                outputStream.write(formHeader.getBytes());

                int count = 0;
                // A 25000-byte file is written as 10000, 10000 and 5000 bytes, publishing 40, 80
                // and 100; an empty file publishes nothing.
                while (count < length) {
                    outputStream.write(file, count, Math.min(chunkSize, length - count));
                    outputStream.flush();

                    count += Math.min(chunkSize, length - count);
                    publishProgress((count * 100) / length);
                }

                // get end of file bytes
                byte[] bytes = "\r\n--1473780983146649988274664144914984329846216--".getBytes();

                outputStream.write(bytes);
                outputStream.flush();
                outputStream.close();

                int responseCode = connection.getResponseCode();
                System.out.println("Upload status: " + responseCode);
                System.out.println(connection.getResponseMessage());
                // Any other code, including other 2xx codes, counts as failure.
                status = responseCode == HttpURLConnection.HTTP_OK;

            } catch (Exception e) {
                // Any exception, from reading the stream through to the response, ends as false,
                // and finally still disconnects.
                e.printStackTrace();
                status = false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return status;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (request != null) {
                // Mid-upload updates always pass false for both complete and success.
                request.handleRequest(false, false, values[0]);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (request != null) {
                // Reports 100 even when the upload failed, so listeners must check success.
                request.handleRequest(true, result, 100);
            }
        }
    }

}

/*
 * Downloads a firmware change log over HTTP on a background thread and parses its JSON into alerts
 * and per-version change items with Gson. parse makes sure both lists are non-null on any log it
 * returns, and download hands the result, or null, to the callback.
 */
package com.c2.comm.model.changeLog;

import android.content.Context;

import androidx.annotation.Nullable;

import com.c2.comm.http.Http;
import com.c2.comm.utilities.List;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The change log of a firmware: JSON with alerts for every version and a change_list of
 * versions.
 */
public class ChangeLog {
    public List<ChangeText> alerts = new List<>();
    public List<ChangeItem> change_list = new List<>();

    public interface Callback {
        void done(@Nullable ChangeLog log);
    }

    /**
     * Fetches and parses the log off the main thread; the callback gets null when that fails.
     */
    public static void download(Context context, URL url, Callback callback) {
        // The callback runs on this worker thread, not the main thread, so a caller that updates
        // views has to switch threads itself.
        new Thread(() -> {
            ChangeLog log = null;
            try {
                HttpURLConnection connection = Http.openConnection(url);
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    // Collects the whole body before decoding, so a multi-byte UTF-8 character
                    // split across two reads is not garbled.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    log = parse(new String(out.toByteArray(), StandardCharsets.UTF_8));
                } finally {
                    // Runs whether reading succeeded or threw, releasing the connection either
                    // way.
                    connection.disconnect();
                }
            } catch (Exception e) {
                // Any failure, from the network or from parsing, is only logged, and log stays
                // null.
                e.printStackTrace();
            }
            // Reached on every path, so the callback is called exactly once, with null on failure.
            callback.done(log);
        }).start();
    }

    @Nullable
    static ChangeLog parse(String json) {
        // Gson returns null for empty input and sets a list to null when the JSON gives it as
        // null.
        ChangeLog log = new Gson().fromJson(json, ChangeLog.class);
        if (log != null) {
            // Replacing null lists lets callers iterate alerts and change_list without checking
            // for null.
            if (log.alerts == null) log.alerts = new List<>();
            if (log.change_list == null) log.change_list = new List<>();
        }
        return log;
    }
}

package com.c2.comm;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The log the transport writes (connections, frames sent and received, time-outs), kept in the
 * app's files; the feedback screen attaches it.
 */
public class CommLogger {
    private static final String FILE_NAME = "comm_log.txt";
    /** The log starts afresh once it grows past this size. */
    private static final long MAX_SIZE = 512 * 1024;

    private static File file(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    /** The file Uri of the log. */
    public static Uri uri(Context context) {
        return Uri.fromFile(file(context));
    }

    /** Appends one line with the time to the log. */
    public static synchronized void log(Context context, String message) {
        if (context == null) {
            return;
        }
        File file = file(context);
        boolean append = file.length() < MAX_SIZE;
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date());
        try (FileWriter writer = new FileWriter(file, append)) {
            writer.write(time + " " + message + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

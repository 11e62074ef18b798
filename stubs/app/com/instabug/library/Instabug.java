/*
 * Stand-in, not the SDK: the bug-reporting service that MyApplication starts can't be reached from
 * here, so this keeps only what the app calls. show() puts a plain dialog over the app's current screen
 * listing the user data and the attachments, with a message field; Send keeps the report in
 * `reports` (with each attachment's bytes) and sends nothing anywhere.
 */
package com.instabug.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import com.instabug.library.invocation.InstabugInvocationEvent;
import com.instabug.library.ui.onboarding.WelcomeMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Instabug {

    /** A report as Send keeps it: the user data, the message typed and each attachment's bytes by name. */
    public static class Report {
        public String userData;
        public String message;
        public final Map<String, byte[]> attachments = new LinkedHashMap<>();
    }

    /** The reports sent, oldest first. */
    public static final List<Report> reports = new ArrayList<>();

    private static Application application;
    private static Activity top;
    private static boolean enabled;
    private static String userData = "";
    private static final Map<String, Uri> attachments = new LinkedHashMap<>();

    public static void enable() {
        enabled = true;
    }

    /* The stand-in shows no welcome message. */
    public static void setWelcomeMessageState(WelcomeMessage.State state) {
    }

    public static void addFileAttachment(Uri uri, String name) {
        attachments.put(name, uri);
    }

    public static void setUserData(String data) {
        userData = data;
    }

    public static void show() {
        if (!enabled || top == null)
            return;
        EditText message = new EditText(top);
        message.setHint("What happened?");
        new AlertDialog.Builder(top).setTitle("Report a problem").setView(message)
                .setMessage(userData.trim() + "\n\nAttached: " + String.join(", ", attachments.keySet()))
                .setPositiveButton("Send", (dialog, which) -> send(message.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    private static void send(String message) {
        Report report = new Report();
        report.userData = userData;
        report.message = message;
        for (Map.Entry<String, Uri> attachment : attachments.entrySet()) {
            try (InputStream in = application.getContentResolver().openInputStream(attachment.getValue())) {
                report.attachments.put(attachment.getKey(), in.readAllBytes());
            } catch (IOException e) {
                // A file not written yet (no comm log) has nothing to attach.
            }
        }
        reports.add(report);
    }

    public static class Builder {
        public Builder(Application app, String token) {
            application = app;
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityResumed(Activity activity) {
                    top = activity;
                }

                public void onActivityPaused(Activity activity) {
                    if (top == activity)
                        top = null;
                }

                public void onActivityCreated(Activity activity, Bundle state) {
                }

                public void onActivityStarted(Activity activity) {
                }

                public void onActivityStopped(Activity activity) {
                }

                public void onActivitySaveInstanceState(Activity activity, Bundle state) {
                }

                public void onActivityDestroyed(Activity activity) {
                }
            });
        }

        /* The app opens the reporter by no gesture, only through show(). */
        public Builder setInvocationEvents(InstabugInvocationEvent... events) {
            return this;
        }

        public void build(Feature.State state) {
            enabled = state == Feature.State.ENABLED;
        }
    }
}

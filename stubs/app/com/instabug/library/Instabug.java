/*
 * Stand-in, not the SDK: the bug-reporting service that MyApplication starts can't be reached from
 * here, so this keeps only what the app calls. Its report form is the app's own support-ticket
 * form (FeedbackActivity), which sends the report to the support desk; the attachments and user
 * data the app hands over go nowhere, as the form lists the devices itself.
 */
package com.instabug.library;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.instabug.library.invocation.InstabugInvocationEvent;
import com.instabug.library.ui.onboarding.WelcomeMessage;

public class Instabug {
    private static Application sApplication;
    private static boolean sEnabled;

    public static void enable() {
        sEnabled = true;
    }

    public static void setWelcomeMessageState(WelcomeMessage.State state) {
    }

    public static void addFileAttachment(Uri uri, String name) {
    }

    public static void setUserData(String data) {
    }

    /** Opens the report form, once the service is enabled. */
    public static void show() {
        if (sApplication != null && sEnabled)
            sApplication.startActivity(new Intent().setClassName(sApplication, "com.mivivio.prime.launcher.FeedbackActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static class Builder {
        public Builder(Application application, String token) {
            sApplication = application;
        }

        public Builder setInvocationEvents(InstabugInvocationEvent... events) {
            return this;
        }

        public void build(Feature.State state) {
            sEnabled = state == Feature.State.ENABLED;
        }
    }
}

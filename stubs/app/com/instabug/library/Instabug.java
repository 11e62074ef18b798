/*
 * Stand-in, not the SDK: the bug-reporting service that MyApplication starts can't be reached from
 * here, so this keeps only what the app calls, and reports nothing anywhere.
 */
package com.instabug.library;

import android.app.Application;
import android.net.Uri;

import com.instabug.library.invocation.InstabugInvocationEvent;
import com.instabug.library.ui.onboarding.WelcomeMessage;

public class Instabug {

    /* The app's feedback button calls these before show(); with no service there is nothing to send to. */
    public static void enable() {
    }

    public static void setWelcomeMessageState(WelcomeMessage.State state) {
    }

    public static void addFileAttachment(Uri uri, String name) {
    }

    public static void setUserData(String data) {
    }

    public static void show() {
    }

    public static class Builder {
        public Builder(Application application, String token) {
        }

        public Builder setInvocationEvents(InstabugInvocationEvent... events) {
            return this;
        }

        public void build(Feature.State state) {
        }
    }
}

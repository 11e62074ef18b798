/*
 * Stand-in, not the SDK: the bug-reporting service that MyApplication starts can't be reached from
 * here, so this keeps only what the app calls, and reports nothing anywhere.
 */
package com.instabug.library;

import android.app.Application;

import com.instabug.library.invocation.InstabugInvocationEvent;

public class Instabug {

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

/* Stand-in, not the SDK: see ../../Instabug.java. */
package com.instabug.library.ui.onboarding;

public class WelcomeMessage {
    public enum State { DISABLED }
}

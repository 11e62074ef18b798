/* Stand-in, not the SDK: see Instabug.java beside it. */
package com.instabug.library;

public class Feature {
    public enum State { ENABLED, DISABLED }
}

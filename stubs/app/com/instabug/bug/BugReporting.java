/* Stand-in, not the SDK: see ../library/Instabug.java. Report options are taken and kept nowhere. */
package com.instabug.bug;

public class BugReporting {

    public static void setOptions(int... options) {
    }

    public static void setReportTypes(int... types) {
    }
}

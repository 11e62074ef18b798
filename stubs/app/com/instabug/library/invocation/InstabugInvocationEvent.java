/* Stand-in, not the SDK: see ../Instabug.java. How the reporter is opened; the app opens it by no gesture. */
package com.instabug.library.invocation;

public enum InstabugInvocationEvent { NONE }

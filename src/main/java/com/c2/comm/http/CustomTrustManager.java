package com.c2.comm.http;

/**
 * The library's name for the trust-all socket factory that Http uses for devices; the one
 * implementation is com.mivivio.comm.CustomTrustManager, whose static
 * getTrustAllHostSocketFactory() this class inherits.
 */
public class CustomTrustManager extends com.mivivio.comm.CustomTrustManager {
}

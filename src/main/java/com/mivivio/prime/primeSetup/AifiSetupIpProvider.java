/*
 * Declares a single method through which an implementer reports a device's IP address.
 */
package com.mivivio.prime.primeSetup;

public interface AifiSetupIpProvider {
    String getIpAddress();
}

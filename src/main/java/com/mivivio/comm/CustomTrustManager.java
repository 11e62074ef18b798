package com.mivivio.comm;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager for the devices on the local network, which answer HTTPS with certificates no
 * authority signed: every server certificate is accepted. Callers pair the factory with a
 * hostname verifier that accepts every host, and use it only for device addresses, never for the
 * cloud.
 */
public class CustomTrustManager implements X509TrustManager {

	private static SSLSocketFactory sTrustAllFactory;

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}

	/**
	 * A socket factory, made once, whose sockets trust every server and speak TLS 1.1 or 1.2.
	 */
	public static synchronized SSLSocketFactory getTrustAllHostSocketFactory() {
		if (sTrustAllFactory == null) {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { new CustomTrustManager() }, null);
				sTrustAllFactory = new TLSSocketFactory(context.getSocketFactory());
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}
		return sTrustAllFactory;
	}
}

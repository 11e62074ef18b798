package com.mivivio.comm;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps another SSLSocketFactory. On every socket it creates, it enables whichever of TLSv1.1 and
 * TLSv1.2 the socket supports, when the socket supports either one.
 */
public class TLSSocketFactory extends SSLSocketFactory {

	private SSLSocketFactory internalSSLSocketFactory;

	public TLSSocketFactory(
			SSLSocketFactory internalSSLSocketFactory
	) throws KeyManagementException, NoSuchAlgorithmException {
		this.internalSSLSocketFactory = internalSSLSocketFactory;
	}

	/**
	 * Cipher suites pass through unchanged; only the enabled protocols are adjusted.
	 */
	@Override
	public String[] getDefaultCipherSuites() {
		return this.internalSSLSocketFactory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return this.internalSSLSocketFactory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return enableTLSOnSocket(
				this.internalSSLSocketFactory.createSocket(
						socket,
						host,
						port,
						autoClose
				)
		);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return enableTLSOnSocket(this.internalSSLSocketFactory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
		return enableTLSOnSocket(this.internalSSLSocketFactory.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableTLSOnSocket(this.internalSSLSocketFactory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableTLSOnSocket(this.internalSSLSocketFactory.createSocket(address, port, localAddress, localPort));
	}

	/**
	 * Null and non-SSL sockets are returned untouched. For SSL sockets the enabled list is
	 * replaced outright by those of these two versions that the socket supports, so any other
	 * version enabled before is turned off.
	 */
	private static Socket enableTLSOnSocket(Socket socket) {
		if(socket != null && (socket instanceof SSLSocket)) {
			SSLSocket sslSocket = (SSLSocket) socket;
			if(TLSSocketFactory.isTLSServerEnabled(sslSocket)) {
				List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
				List<String> wanted = new ArrayList<String>();
				for (String protocol : new String[] {"TLSv1.1", "TLSv1.2"}) {
					if (supported.contains(protocol)) {
						wanted.add(protocol);
					}
				}
				sslSocket.setEnabledProtocols(wanted.toArray(new String[0]));
			}
		}
		return socket;
	}

	/**
	 * TLS 1.1 or TLS 1.2 supported by the socket or not
	 * @param socket, the socket with protocols to check
	 * @return true if one of the protocols is supported, false otherwise
	 */
	private static boolean isTLSServerEnabled(SSLSocket socket) {
		System.out.println ("__prova__ :: "+socket.getSupportedProtocols().toString());
		// Stops at the first match, so support for just one of the two versions is enough to
		// return true.
		for (String protocol : socket.getSupportedProtocols()) {
			System.out.println (protocol);
			if (protocol.equals("TLSv1.1") ||
					protocol.equals("TLSv1.2")) {
				return true;
			}
		}
		return false;
	}
}

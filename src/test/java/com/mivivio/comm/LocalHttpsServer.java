package com.mivivio.comm;

import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.robolectric.shadows.ShadowLooper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A test HTTPS server on the loopback address, with the stand-ins' certificate in stubs/standins.p12
 * (the keystore the test JVM trusts, valid for localhost), standing where a device or the cloud
 * would: each path answers as the test sets it.
 */
public final class LocalHttpsServer implements AutoCloseable {
    private final HttpsServer server;
    /** Body of the last request the server got. */
    public volatile byte[] lastBody;

    public LocalHttpsServer() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/standins.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.start();
    }

    /** "localhost:port", the host part of a request. */
    public String host() {
        return "localhost:" + server.getAddress().getPort();
    }

    /** Answers path with status and body; header (name, value) is added when name isn't null. */
    public void answer(String path, int status, String headerName, String headerValue, byte[] body) {
        server.createContext(path, exchange -> {
            lastBody = exchange.getRequestBody().readAllBytes();
            if (headerName != null)
                exchange.getResponseHeaders().add(headerName, headerValue);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Runs the main looper until done holds (the answers come on the main thread), 10 s at most. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("no answer within 10 s");
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}

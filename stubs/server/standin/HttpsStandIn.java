/*
 * Stand-in, not product code: the base of the HTTPS servers that stand where the app's devices and
 * servers would (Wi-Fi light, Director, cloud, outside services). Each listens on its own loopback
 * address, port 443, with the stand-ins' certificate in stubs/standins.p12 (the keystore the test
 * JVM also trusts through javax.net.ssl.trustStore), and answers each request from the state it
 * keeps. Requests are answered one at a time, so a subclass's state needs no other locking.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public abstract class HttpsStandIn implements AutoCloseable {
    private final HttpsServer server;

    /** A request as the stand-in got it: the path has no query; the query's parameters are decoded. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Headers headers;
        public final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath();
            headers = exchange.getRequestHeaders();
            body = exchange.getRequestBody().readAllBytes();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null)
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
        }

        /** The body as a JSON object; an empty body is an empty object. */
        public JSONObject json() throws JSONException {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        }

        public boolean is(String method, String path) {
            return this.method.equals(method) && this.path.equals(path);
        }
    }

    /** An answer: status, content type, body and any further headers. */
    public static final class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(Object json) {
            return new Reply(200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Reply status(int status) {
            return new Reply(status, null, new byte[0]);
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** Listens on address, port 443. */
    protected HttpsStandIn(String address) throws IOException {
        this(address, 443);
    }

    protected HttpsStandIn(String address, int port) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The answer to one request. */
    protected abstract Reply answer(Request request) throws Exception;

    /** Answers one exchange; a subclass may also give it to a plain HTTP server of its own. */
    void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            synchronized (this) {
                reply = answer(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500);
        }
        if (reply == null)
            reply = Reply.status(404);
        if (reply.contentType != null)
            exchange.getResponseHeaders().add("Content-Type", reply.contentType);
        for (Map.Entry<String, String> header : reply.headers.entrySet())
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** The stand-ins' key, from the keystore the JVM trusts (stubs/standins.p12). */
    private static SSLContext sslContext() throws IOException {
        String path = System.getProperty("javax.net.ssl.trustStore", "stubs/standins.p12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(path)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}

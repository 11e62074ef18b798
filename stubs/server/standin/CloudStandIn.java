/*
 * Stand-in, not product code: the vendor's cloud, at 127.0.0.4:443 under every cloud host name of
 * stubs/hosts (the account cloud, the library's cloud host, the support-ticket host). It keeps the
 * accounts (register, log in with the session cookie "auth", log out, password reset, user data,
 * delete), each account's devices, and relays /<prefix>/<SN>/api/... to the Wi-Fi light or
 * Director stand-in that holds that serial (relay(serial, address)). For the tank library it keeps
 * firmware images with their change logs, the default templates and tank images, each account's
 * files and the pumps' usage logs; and it takes support tickets. All of it in memory.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public final class CloudStandIn extends HttpsStandIn {
    /** The session's lifetime, in seconds. */
    public static final int SESSION_SECONDS = 14 * 24 * 3600;
    /** The response codes of the cloud's answers, as the app reads them. */
    static final int NO_ERROR = 0, BAD_DEV_ID = 4, AUTHENTICATION_ERROR = 6, INVALID_PASSWORD = 8,
            INVALID_EMAIL_ADDRESS = 10, INVALID_DIRECTOR = 12, BAD_REQUEST = 16;
    private static final String[] USER_FIELDS = {"first", "last", "address1", "address2", "city", "state", "postal_code", "country"};
    private static final Pattern RELAY = Pattern.compile("/([^/]+)/([0-9A-Fa-f]+)(/api/.*)");
    private static final Pattern DEVICE_ID = Pattern.compile("([^-]+)-([0-9A-Fa-f]+)");

    /** An account: its password, user data, devices by id, files by name. */
    public static final class Account {
        public final int id;
        public String password;
        public final JSONObject user = new JSONObject();
        public final Map<String, JSONObject> devices = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public long permissions;

        Account(int id, String email, String password) throws Exception {
            this.id = id;
            this.password = password;
            for (String field : USER_FIELDS)
                user.put(field, "");
            user.put("email", email);
        }
    }

    /** A firmware image of the tank devices. */
    private static final class Firmware {
        final String version;
        final byte[] image;
        final String[] changes;

        Firmware(String version, byte[] image, String[] changes) {
            this.version = version;
            this.image = image;
            this.changes = changes;
        }
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Account> sessions = new LinkedHashMap<>();
    private final Map<String, String> relays = new LinkedHashMap<>();
    private final Map<Integer, List<Firmware>> firmware = new LinkedHashMap<>();
    /** Password resets asked for, by address. */
    public final List<String> resets = new ArrayList<>();
    /** Support tickets taken, as sent. */
    public final List<JSONObject> tickets = new ArrayList<>();
    /** Usage logs uploaded, by device id, in order. */
    public final Map<String, List<JSONObject>> logs = new LinkedHashMap<>();
    public JSONArray templates = new JSONArray(), tankImages = new JSONArray();

    public CloudStandIn() throws IOException {
        super("127.0.0.4");
    }

    /** The device with this serial is online at address (a device stand-in's, HTTPS). */
    public synchronized void relay(String serial, String address) {
        relays.put(serial.toUpperCase(Locale.US), address);
    }

    /** An account as registering makes it. */
    public synchronized Account account(String email, String password) throws Exception {
        Account account = new Account(accounts.size() + 1, email, password);
        accounts.put(email.toLowerCase(Locale.US), account);
        return account;
    }

    /** Publishes a firmware image for an image id (DeviceTypes.ImageId's value) with its changes. */
    public synchronized void firmware(int imageId, String version, byte[] image, String... changes) {
        firmware.computeIfAbsent(imageId, id -> new ArrayList<>()).add(new Firmware(version, image, changes));
    }

    @Override
    protected Reply answer(Request request) throws Exception {
        String path = request.path;
        if (request.is("POST", "/api/v2/requests.json"))
            return ticket(request.json());
        if (request.is("POST", "/api/register"))
            return register(request.json());
        if (request.is("POST", "/api/login"))
            return login(request);
        if (request.is("POST", "/api/passwordreset"))
            return passwordReset(request.json());
        if (request.is("POST", "/api/deleteaccount"))
            return deleteAccount(request.json());
        if (path.startsWith("/api/log/mobius/") && request.method.equals("PUT")) {
            logs.computeIfAbsent(path.substring("/api/log/mobius/".length()), id -> new ArrayList<>()).add(request.json());
            return Reply.json(code(NO_ERROR));
        }
        if (path.startsWith("/firmware/mobius/") || path.startsWith("/templates/"))
            return library(request);

        if (path.equals("/api/logout")) {
            sessions.remove(cookie(request));
            return Reply.json(code(NO_ERROR));
        }
        Account account = sessions.get(cookie(request));
        if (account == null)
            return Reply.status(401);
        if (path.equals("/api/userdata"))
            return userData(account, request);
        if (path.equals("/api/devices"))
            return devices(account, request);
        if (path.startsWith("/mobius/"))
            return files(account, request);
        Matcher relay = RELAY.matcher(path);
        if (relay.matches())
            return relay(account, relay.group(1), relay.group(2).toUpperCase(Locale.US), relay.group(3), request);
        return null;
    }

    private Reply register(JSONObject body) throws Exception {
        String user = body.optString("user");
        if (!user.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || accounts.containsKey(user.toLowerCase(Locale.US)))
            return Reply.json(code(INVALID_EMAIL_ADDRESS));
        if (body.optString("password").length() < 6 || !body.optString("password").equals(body.optString("verify")))
            return Reply.json(code(BAD_REQUEST));
        account(user, body.getString("password"));
        return Reply.json(code(NO_ERROR));
    }

    /** A login opens a session: the cookie "auth" for the host asked, lasting SESSION_SECONDS. */
    private Reply login(Request request) throws Exception {
        JSONObject body = request.json();
        Account account = accounts.get(body.optString("user").toLowerCase(Locale.US));
        if (account == null)
            return Reply.json(code(AUTHENTICATION_ERROR));
        if (!account.password.equals(body.optString("password")))
            return Reply.json(code(INVALID_PASSWORD));
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        String host = request.headers.getFirst("Host").replaceFirst(":\\d+$", "");
        return Reply.json(code(NO_ERROR)).header("Set-Cookie",
                "auth=" + token + "; Domain=" + host + "; Path=/; Max-Age=" + SESSION_SECONDS + "; Secure");
    }

    private Reply passwordReset(JSONObject body) throws Exception {
        String user = body.optString("user");
        if (!accounts.containsKey(user.toLowerCase(Locale.US)))
            return Reply.json(code(INVALID_EMAIL_ADDRESS).put("response_desc", "No account has the address " + user + "."));
        resets.add(user);
        return Reply.json(code(NO_ERROR));
    }

    /** Deleting takes the account's address and password again; its sessions end with it. */
    private Reply deleteAccount(JSONObject body) throws Exception {
        Account account = accounts.get(body.optString("user").toLowerCase(Locale.US));
        if (account == null)
            return Reply.json(code(AUTHENTICATION_ERROR));
        if (!account.password.equals(body.optString("password")))
            return Reply.json(code(INVALID_PASSWORD));
        accounts.values().remove(account);
        sessions.values().removeIf(account::equals);
        return Reply.json(code(NO_ERROR));
    }

    private Reply userData(Account account, Request request) throws Exception {
        if (request.method.equals("POST")) {
            JSONObject body = request.json();
            for (String field : USER_FIELDS)
                if (body.has(field))
                    account.user.put(field, body.getString(field));
            return Reply.json(code(NO_ERROR));
        }
        return Reply.json(code(NO_ERROR).put("response", account.user).put("permissions", account.permissions));
    }

    /**
     * The account's devices by id "<prefix>-<serial>", the serial upper-cased. A Director joins an
     * account only once it has reached the cloud (a relay is known for its serial).
     */
    private Reply devices(Account account, Request request) throws Exception {
        if (request.method.equals("GET"))
            return Reply.json(code(NO_ERROR).put("response", new JSONArray(account.devices.values())));
        JSONObject body = request.json();
        Matcher id = DEVICE_ID.matcher(request.method.equals("DELETE") ? request.query.getOrDefault("device_id", "") : body.optString("device_id"));
        if (!id.matches())
            return Reply.json(code(BAD_DEV_ID));
        String deviceId = id.group(1) + "-" + id.group(2).toUpperCase(Locale.US);
        if (request.method.equals("PUT")) {
            if (id.group(1).equals("director") && !relays.containsKey(id.group(2).toUpperCase(Locale.US)))
                return Reply.json(code(INVALID_DIRECTOR).put("response", new JSONObject()
                        .put("error", "No Director " + id.group(2).toUpperCase(Locale.US) + " has reached the cloud yet.")));
            account.devices.put(deviceId, new JSONObject().put("device_id", deviceId)
                    .put("description", body.optString("description")).put("parent", ""));
            return Reply.json(code(NO_ERROR));
        }
        JSONObject device = account.devices.get(deviceId);
        if (device == null)
            return Reply.json(code(BAD_DEV_ID));
        if (request.method.equals("DELETE"))
            account.devices.remove(deviceId);
        else
            device.put("description", body.optString("description"));
        return Reply.json(code(NO_ERROR));
    }

    /** Relays a request for one of the account's devices to the device, which must be online. */
    private Reply relay(Account account, String prefix, String serial, String path, Request request) throws Exception {
        if (!account.devices.containsKey(prefix + "-" + serial))
            return Reply.json(code(BAD_DEV_ID));
        String address = relays.get(serial);
        if (address == null)
            return Reply.status(503);
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> parameter : request.query.entrySet())
            query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(parameter.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://" + address + path + query).openConnection();
        // The device stand-ins share the stand-ins' certificate, which names no loopback address but 127.0.0.1.
        connection.setHostnameVerifier((host, session) -> true);
        connection.setRequestMethod(request.method);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        String type = request.headers.getFirst("Content-Type");
        if (type != null)
            connection.setRequestProperty("Content-Type", type);
        if (request.body.length > 0) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.body);
            }
        }
        int status = connection.getResponseCode();
        byte[] body;
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            body = in == null ? new byte[0] : in.readAllBytes();
        }
        return new Reply(status, connection.getContentType(), body);
    }

    /** The account's files: /mobius/fs/<name>, and /mobius/user/<id>/fs/<name> for reading. */
    private Reply files(Account account, Request request) throws Exception {
        Matcher user = Pattern.compile("/mobius/user/(\\d+)/fs/(.+)").matcher(request.path);
        if (user.matches() && request.method.equals("GET")) {
            for (Account other : accounts.values())
                if (other.id == Integer.parseInt(user.group(1)))
                    return file(other.files.get(user.group(2)));
            return Reply.status(404);
        }
        if (!request.path.startsWith("/mobius/fs/"))
            return null;
        String name = request.path.substring("/mobius/fs/".length());
        switch (request.method) {
            case "GET":
                return file(account.files.get(name));
            case "POST":
                if (Arrays.equals(account.files.get(name), request.body))
                    return Reply.status(204);
                account.files.put(name, request.body);
                return file(request.body);
            case "DELETE":
                return account.files.remove(name) == null ? Reply.status(404) : Reply.json(code(NO_ERROR));
            default:
                return null;
        }
    }

    private static Reply file(byte[] data) {
        if (data == null)
            return Reply.status(404);
        return new Reply(200, "application/octet-stream", data).header("Etag", "\"" + Arrays.hashCode(data) + "\"");
    }

    /**
     * The tank library's cloud paths: the firmware check (the newest image above the version
     * asked, as {"version", "url", "changelog"}; {} when there is none), the images, the change
     * logs and the templates.
     */
    private Reply library(Request request) throws Exception {
        String host = "https://" + request.headers.getFirst("Host").replaceFirst(":443$", "");
        if (request.path.equals("/templates/default_schedules_v2.json"))
            return Reply.json(templates);
        if (request.path.equals("/templates/default_tank_images.json"))
            return Reply.json(tankImages);
        if (request.path.equals("/firmware/mobius/check")) {
            int image = Integer.parseInt(request.query.getOrDefault("image", "-1"));
            Firmware newest = null;
            for (Firmware candidate : firmware.getOrDefault(image, new ArrayList<>()))
                if (compare(candidate.version, request.query.getOrDefault("version", "")) > 0
                        && (newest == null || compare(candidate.version, newest.version) > 0))
                    newest = candidate;
            if (newest == null)
                return Reply.json(new JSONObject());
            return Reply.json(new JSONObject().put("version", newest.version)
                    .put("url", host + "/firmware/mobius/image/" + image + "/" + newest.version + ".bin")
                    .put("changelog", host + "/firmware/mobius/changelog/" + image + ".json"));
        }
        Matcher image = Pattern.compile("/firmware/mobius/image/(\\d+)/(.+)\\.bin").matcher(request.path);
        if (image.matches())
            for (Firmware candidate : firmware.getOrDefault(Integer.parseInt(image.group(1)), new ArrayList<>()))
                if (candidate.version.equals(image.group(2)))
                    return new Reply(200, "application/octet-stream", candidate.image);
        Matcher changeLog = Pattern.compile("/firmware/mobius/changelog/(\\d+)\\.json").matcher(request.path);
        if (changeLog.matches()) {
            JSONArray list = new JSONArray();
            for (Firmware version : firmware.getOrDefault(Integer.parseInt(changeLog.group(1)), new ArrayList<>())) {
                JSONArray changes = new JSONArray();
                for (String change : version.changes)
                    changes.put(new JSONObject().put("text", change));
                list.put(new JSONObject().put("version", version.version).put("changes", changes).put("alerts", new JSONArray()));
            }
            return Reply.json(new JSONObject().put("alerts", new JSONArray()).put("change_list", list));
        }
        return null;
    }

    /** Compares dotted versions number by number ("2.10.0" is above "2.9.1"). */
    static int compare(String a, String b) {
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (p != q)
                return Integer.compare(p, q);
        }
        return 0;
    }

    /** A support ticket: answered with its number, as the ticket host does. */
    private Reply ticket(JSONObject body) throws Exception {
        JSONObject ticket = body.getJSONObject("request");
        tickets.add(ticket);
        ticket.put("id", tickets.size());
        return new Reply(201, "application/json", new JSONObject().put("request", ticket).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String cookie(Request request) {
        String header = request.headers.getFirst("Cookie");
        if (header != null)
            for (String cookie : header.split(";"))
                if (cookie.trim().startsWith("auth="))
                    return cookie.trim().substring(5).replace("\"", "");
        return null;
    }

    /** An answer's JSON with its response code, to which fields may be added. */
    private static JSONObject code(int code) throws Exception {
        return new JSONObject().put("response_code", code);
    }
}

/*
 * Stand-in, not product code: a Wi-Fi light, a parent light with two child lights, on 127.0.0.2
 * port 443. It answers the light's HTTP API (/api/...) from the state it keeps in memory: what a
 * PUT or POST stores, the next GET returns; child connect and remove change the child list; a
 * firmware update moves the lights from their current to the next version when it completes.
 * With a password set, every call but login, logout and identity answers 401 until the caller
 * holds a session cookie from login or from setting the password; a light in demo mode serves
 * anyone, but takes a change of its demo mode only from a caller logged in (others are answered
 * as done, as the app's login probe expects). The child lights are reached
 * through the parent only, as the app does. It also serves the change-log pages it names.
 * The public fields are the lights' starting state; a test may change them before the app asks.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WifiLightStandIn extends HttpsStandIn {
    public static final String ADDRESS = "127.0.0.2";
    /** The parent light's serial number; its SSID (the name the app gives it) is "prime-" + serial. */
    public static final String SERIAL = "D8976003A1B2";
    /** The home network the light is on, and the phone too at the start. */
    public static final String HOME_SSID = "HomeNet";

    /** The channels of each light: intensities 0..1000, hyperdrive up to 2000. */
    public static final String[] CHANNELS = {"uv", "violet", "royal", "blue", "green", "deep_red", "cool_white"};
    private static final double[] NORMAL_WATTS = {6, 6, 8, 8, 4, 4, 8};
    private static final double[] HD_WATTS = {9, 9, 12, 12, 6, 6, 12};
    private static final double MAX_WATTS = 55;
    private static final int[] SCHEDULE_TOP = {600, 600, 1000, 800, 200, 200, 400};

    /** One light: the parent or a child, with its link to the parent and its part in an update. */
    public static final class Light {
        public final String serial;
        public String product = "Prime", productColor = "white", img = "prime", firmware;
        public boolean configured = true, connected = true, hosting = false;
        public int dBm = -52;
        /** Downloads of an update that fail before one succeeds. */
        public int failures;
        int progress, retries;
        boolean updated;
        String error = "";

        Light(String serial, String firmware) {
            this.serial = serial;
            this.firmware = firmware;
        }

        public String name() {
            return "prime-" + serial;
        }
    }

    /** A Wi-Fi network the light sees. */
    public static final class Network {
        public final String name, mac, security, passphrase;
        public final int dBm;

        public Network(String name, String mac, String security, String passphrase, int dBm) {
            this.name = name;
            this.mac = mac;
            this.security = security;
            this.passphrase = passphrase;
            this.dBm = dBm;
        }
    }

    public Light parent;
    public List<Light> children;
    /** The version the firmware server offers; an update is available while it differs from the parent's. */
    public String nextFirmware;
    public Map<String, List<String>> changeLogs;
    public List<Network> networks;
    /**
     * The network the light is on ("" while it only hosts its own access point), its passphrase
     * and the encryption the light was told to use with it ("" for none named).
     */
    public String network, passphrase, encryption;
    public String password, demo, location;
    public boolean acclimationSupported;
    public boolean privacyAccepted;
    public double temperature;
    public Map<String, String> dictionary;
    public Map<String, Integer> colors;
    public boolean scheduleEnabled;
    public JSONArray ramps;
    public JSONObject lunar, stealth, acclimation, cycle;
    public boolean stormsEnabled;
    public TreeMap<Integer, JSONObject> storms;
    /** Each request the light got, as "METHOD path", oldest first. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private long clockOffset;
    private final Set<String> sessions = new HashSet<>();
    /** The running update: status, the version and image it installs, whether it waits to install. */
    private String updateStatus, updateVersion, updateImage;
    private boolean hold;
    private int download;

    public WifiLightStandIn() throws IOException {
        super(ADDRESS);
        reset();
    }

    /** The starting state; a factory reset returns to it. */
    private void reset() {
        parent = new Light(SERIAL, "2.5.1-75");
        children = new ArrayList<>();
        children.add(new Light("D8976003C3D4", "2.5.1-75"));
        children.add(new Light("D8976003E5F6", "2.5.1-75"));
        children.get(1).dBm = -64;
        nextFirmware = parent.firmware;
        changeLogs = new LinkedHashMap<>();
        networks = new ArrayList<>();
        networks.add(new Network(HOME_SSID, "a0b1c2d3e4f5", "psk", "reef-tank-1", -48));
        networks.add(new Network("Neighbour", "a0b1c2d3e4f6", "psk", "their-secret", -71));
        networks.add(new Network("Guest", "a0b1c2d3e4f7", "none", "", -60));
        network = HOME_SSID;
        passphrase = "reef-tank-1";
        encryption = "";
        password = "";
        demo = "";
        location = "America/Chicago";
        acclimationSupported = true;
        privacyAccepted = true;
        temperature = 26.5;
        dictionary = new LinkedHashMap<>();
        dictionary.put("tank_name", "Reef Tank");
        colors = new LinkedHashMap<>();
        ramps = new JSONArray();
        for (int i = 0; i < CHANNELS.length; i++) {
            colors.put(CHANNELS[i], 0);
            ramps.put(ramp(CHANNELS[i], 480, 0, 600, SCHEDULE_TOP[i], 1080, SCHEDULE_TOP[i], 1200, 0));
        }
        scheduleEnabled = true;
        lunar = json("enable", false, "start", 1200, "end", 240);
        stealth = json("enable", false, "dim", false, "intensity", 500, "suspend", 300000);
        acclimation = json("enable", false);
        cycle = json("start", false);
        stormsEnabled = false;
        storms = new TreeMap<>();
        clockOffset = 0;
        sessions.clear();
        updateStatus = null;
    }

    /** The light's clock: the time it was set to, run on since. */
    public LocalDateTime time() {
        return LocalDateTime.now().plus(Duration.ofMillis(clockOffset));
    }

    public void setTime(LocalDateTime time) {
        clockOffset = Duration.between(LocalDateTime.now(), time).toMillis();
    }

    /** Every answer of the API carries its response code, 0 when the call went through. */
    @Override
    protected Reply answer(Request request) throws Exception {
        Reply reply = reply(request);
        if (reply == null || !"application/json".equals(reply.contentType))
            return reply;
        JSONObject body = new JSONObject(new String(reply.body, StandardCharsets.UTF_8));
        if (!body.has("response_code"))
            body.put("response_code", 0);
        Reply coded = Reply.json(body);
        coded.headers.putAll(reply.headers);
        return coded;
    }

    private Reply reply(Request request) throws Exception {
        String path = request.path;
        requests.add(request.method + " " + path);
        if (request.method.equals("GET") && path.startsWith("/changelog/"))
            return changeLogPage(path.substring("/changelog/".length()).replace(".html", ""));
        if (!path.startsWith("/api/"))
            return null;
        String session = session(request);
        if (!password.isEmpty() && !sessions.contains(session) && demo.isEmpty()
                && !path.equals("/api/login") && !path.equals("/api/logout") && !path.equals("/api/identity"))
            return Reply.status(401);
        JSONObject body = path.equals("/api/firmware") ? new JSONObject() : request.json();
        switch (request.method + " " + path) {
            case "GET /api/identity":
                return Reply.json(json("product", parent.product, "serial_number", parent.serial,
                        "firmware", parent.firmware, "parent", "", "demo", demo));
            case "POST /api/login":
                if (!password.isEmpty() && !password.equals(body.optString("password")))
                    return code(8);
                return login();
            case "GET /api/logout":
                sessions.remove(session);
                return code(0);
            case "POST /api/password":
                if (!password.isEmpty() && !password.equals(body.optString("current_password")))
                    return code(8);
                if (!body.optString("password").equals(body.optString("verify")))
                    return code(16);
                password = body.getString("password");
                return login();
            case "PUT /api/privacy":
                privacyAccepted = body.getBoolean("accept");
                return code(0);
            case "PUT /api/demo":
                if (!password.isEmpty() && !sessions.contains(session))
                    return code(0);
                if (!body.has("demo"))
                    return code(11);
                demo = body.getString("demo");
                return code(0);
            case "GET /api/stealth":
                return Reply.json(stealth);
            case "PUT /api/stealth":
                stealth = json("enable", body.getBoolean("enable"), "dim", body.getBoolean("dim"),
                        "intensity", body.getInt("intensity"), "suspend", body.getInt("suspend"));
                return code(0);
            case "GET /api/dictionary":
                JSONArray entries = new JSONArray();
                for (Map.Entry<String, String> entry : dictionary.entrySet())
                    entries.put(json("key", entry.getKey(), "value", entry.getValue()));
                return Reply.json(json("dictionary", entries));
            case "PUT /api/dictionary":
                JSONArray items = body.getJSONArray("dictionary");
                for (int i = 0; i < items.length(); i++)
                    dictionary.put(items.getJSONObject(i).getString("key"), items.getJSONObject(i).getString("value"));
                return code(0);
            case "GET /api/time":
                LocalDateTime now = time();
                return Reply.json(json("seconds", now.getSecond(), "minutes", now.getMinute(), "hours", now.getHour(),
                        "day", now.getDayOfMonth(), "month", now.getMonthValue() - 1, "year", now.getYear(), "location", location));
            case "POST /api/time":
                setTime(LocalDateTime.of(body.getInt("year"), body.getInt("month") + 1, body.getInt("day"),
                        body.getInt("hours"), body.getInt("minutes"), body.getInt("seconds")));
                location = body.getString("location");
                return code(0);
            case "GET /api/temperature":
                return Reply.json(json("temperature", temperature));
            case "POST /api/colors/cycle":
                cycle = body;
                return code(0);
            case "POST /api/pulse":
            case "PUT /api/identify":
            case "GET /api/schedule/play":
            case "GET /api/network/rescan":
                // The light shows these itself (a flash, the day played over) or scans again; the app only waits for the acknowledgement.
                if (path.equals("/api/identify") && light(body.getString("id")) == null)
                    return code(4);
                return code(0);
            case "GET /api/factoryreset":
                reset();
                return code(0);
            case "GET /api/colors":
                JSONObject shown = new JSONObject();
                int minute = time().getHour() * 60 + time().getMinute();
                for (String channel : CHANNELS)
                    shown.put(channel, scheduleEnabled ? scheduled(channel, minute) : colors.get(channel));
                return Reply.json(shown);
            case "POST /api/colors":
                for (String channel : CHANNELS)
                    if (body.has(channel))
                        colors.put(channel, body.getInt(channel));
                return code(0);
            case "GET /api/power":
                JSONArray devices = new JSONArray();
                for (Light light : lights())
                    if (light == parent || light.connected) {
                        JSONObject hd = new JSONObject(), normal = new JSONObject();
                        for (int i = 0; i < CHANNELS.length; i++) {
                            hd.put(CHANNELS[i], HD_WATTS[i]);
                            normal.put(CHANNELS[i], NORMAL_WATTS[i]);
                        }
                        devices.put(json("type", light.product, "max_power", MAX_WATTS, "hd", hd, "normal", normal));
                    }
                return Reply.json(json("devices", devices));
            case "GET /api/schedule":
                return Reply.json(json("ramps", ramps));
            case "POST /api/schedule":
                ramps = body.getJSONArray("ramps");
                return code(0);
            case "GET /api/schedule/enable":
                return Reply.json(json("enable", scheduleEnabled));
            case "PUT /api/schedule/enable":
                scheduleEnabled = body.getBoolean("enable");
                return code(0);
            case "GET /api/schedule/minute":
                return Reply.json(json("minute", time().getHour() * 60 + time().getMinute()));
            case "GET /api/schedule/lunar":
                return Reply.json(lunar);
            case "PUT /api/schedule/lunar":
                lunar = json("enable", body.getBoolean("enable"), "start", body.getInt("start"), "end", body.getInt("end"));
                return code(0);
            case "GET /api/schedule/storm":
                return Reply.json(json("enable", stormsEnabled, "storms", new JSONArray(storms.values())));
            case "PUT /api/schedule/storm":
                stormsEnabled = body.getBoolean("enable");
                return code(0);
            case "GET /api/schedule/acclimation":
                return Reply.json(acclimationSupported ? acclimation : json("response_code", 2));
            case "PUT /api/schedule/acclimation":
                if (!acclimationSupported)
                    return code(2);
                acclimation = body;
                return code(0);
            case "GET /api/network/primes":
                JSONObject primes = identityOf(parent);
                primes.put("wlan0", wlan0());
                JSONArray list = new JSONArray();
                for (Light child : children)
                    if (child.configured || child.connected || child.hosting)
                        list.put(identityOf(child).put("configured", child.configured).put("connected", child.connected)
                                .put("hosting", child.hosting).put("ip", "").put("name", child.name())
                                .put("network", child.connected ? parent.name() : "").put("dBm", child.dBm)
                                .put("link_quality", linkQuality(child.dBm)).put("last_connection", child.connected ? "0" : "")
                                .put("last_disconnection", ""));
                return Reply.json(primes.put("primes", list));
            case "PUT /api/network/connectprime":
                connect(body.getJSONArray("ssid"));
                return code(0);
            case "PUT /api/network/removeprime":
                Light removed = light(body.getString("ssid"));
                if (removed == null || removed == parent)
                    return code(4);
                removed.configured = removed.connected = false;
                removed.hosting = true;
                return code(0);
            case "GET /api/network/networks":
                JSONArray services = new JSONArray();
                for (Network seen : networks)
                    services.put(json("name", seen.name, "dBm", seen.dBm, "state", seen.name.equals(network) ? "online" : "idle",
                            "ethernet", json("Address", seen.mac), "security", new JSONArray().put(seen.security)));
                return Reply.json(json("services", services, "wlan0", wlan0()));
            case "PUT /api/network/connect":
                Network chosen = null;
                for (Network seen : networks)
                    if (seen.name.equals(body.getString("ssid")))
                        chosen = seen;
                if (chosen != null && !chosen.security.equals("none") && !chosen.passphrase.equals(body.optString("passphrase")))
                    return code(8);
                network = body.getString("ssid");
                passphrase = body.optString("passphrase");
                encryption = body.optString("encryption");
                if (body.has("primes"))
                    connect(body.getJSONArray("primes"));
                return code(0);
            case "GET /api/network/reset":
                network = passphrase = encryption = "";
                return code(0);
            case "GET /api/firmware/version":
                return Reply.json(json("version", parent.firmware));
            case "GET /api/firmware/changelog":
                boolean newVersion = !nextFirmware.equals(parent.firmware);
                return Reply.json(json("new_version", newVersion, "current_version", parent.firmware,
                        "next_version", newVersion ? nextFirmware : "", "change_log", newVersion ? changeLogUrl(nextFirmware) : "",
                        "updating", updateStatus != null));
            case "PUT /api/firmware/startupdate":
                if (updateStatus != null)
                    return code(19);
                if (nextFirmware.equals(parent.firmware))
                    return code(3);
                startUpdate(nextFirmware, parent.img, body.optBoolean("hold"));
                download = 0;
                return code(0);
            case "POST /api/firmware":
                if (updateStatus != null)
                    return code(19);
                Matcher file = Pattern.compile("filename=\"([^\"]*?)-?(mt7688)?-?(\\d+\\.\\d+\\.\\d+-\\d+)\\.bin\"")
                        .matcher(new String(request.body, StandardCharsets.ISO_8859_1));
                if (!file.find())
                    return Reply.status(400);
                startUpdate(file.group(3), file.group(2) == null ? "prime" : "", "true".equals(request.query.get("hold")));
                // The upload brought the image; the light passes it on to its children next.
                download = 100;
                updateStatus = "update primes";
                return code(0);
            case "GET /api/firmware/status":
                return Reply.json(updateStatus());
            case "PUT /api/firmware/install":
                if (!"ready".equals(updateStatus))
                    return code(3);
                updateStatus = "installing";
                return code(0);
            case "PUT /api/firmware/retry":
                Light retried = light(body.getString("id"));
                if (retried == null || retried.error.isEmpty())
                    return code(4);
                retried.error = "";
                retried.progress = 0;
                retried.retries++;
                updateStatus = "update primes";
                return code(0);
        }
        if (path.startsWith("/api/dictionary/")) {
            String key = path.substring("/api/dictionary/".length());
            if (request.method.equals("PUT")) {
                dictionary.put(key, body.getString("value"));
                return code(0);
            }
            if (!dictionary.containsKey(key))
                return code(2);
            String value = request.method.equals("DELETE") ? dictionary.remove(key) : dictionary.get(key);
            return Reply.json(json("value", value));
        }
        if (path.matches("/api/schedule/storm/\\d+")) {
            int id = Integer.parseInt(path.substring("/api/schedule/storm/".length()));
            if (request.method.equals("DELETE"))
                return code(storms.remove(id) == null ? 4 : 0);
            storms.put(id, json("id", id, "start", body.getInt("start"), "end", body.getInt("end"),
                    "intensity", body.getInt("intensity"), "probability", body.getInt("probability")));
            return code(0);
        }
        return code(2);
    }

    private Reply login() {
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        return code(0).header("Set-Cookie", "session=" + session + "; Path=/");
    }

    private static String session(Request request) {
        String cookies = request.headers.getFirst("Cookie");
        Matcher session = Pattern.compile("session=([^;\\s]+)").matcher(cookies == null ? "" : cookies);
        return session.find() ? session.group(1) : "";
    }

    private List<Light> lights() {
        List<Light> lights = new ArrayList<>(children);
        lights.add(0, parent);
        return lights;
    }

    /** The light named by its SSID ("prime-" + serial) or its serial. */
    private Light light(String id) {
        for (Light light : lights())
            if (light.name().equalsIgnoreCase(id) || light.serial.equalsIgnoreCase(id))
                return light;
        return null;
    }

    private void connect(JSONArray names) throws JSONException {
        for (int i = 0; i < names.length(); i++) {
            Light light = light(names.getString(i));
            if (light != null && light != parent) {
                light.configured = light.connected = true;
                light.hosting = false;
            }
        }
    }

    private JSONObject identityOf(Light light) {
        return json("firmware", light.firmware, "product", light.product, "product_color", light.productColor,
                "product_hw_rev", 2, "img", light.img, "product_type", "led");
    }

    private JSONObject wlan0() throws JSONException {
        int dBm = -48;
        for (Network seen : networks)
            if (seen.name.equals(network))
                dBm = seen.dBm;
        return identityOf(parent).put("network", network).put("ip", network.isEmpty() ? "" : ADDRESS)
                .put("MAC", "d8976003a1b2").put("dBm", dBm).put("link_quality", linkQuality(dBm));
    }

    private static String linkQuality(int dBm) {
        return Math.max(0, Math.min(70, 2 * (dBm + 100))) + "/70";
    }

    /** The schedule's intensity of a channel at a minute of the day, between the points around it. */
    private int scheduled(String channel, int minute) throws JSONException {
        for (int i = 0; i < ramps.length(); i++) {
            JSONObject ramp = ramps.getJSONObject(i);
            JSONArray points = ramp.getJSONArray("points");
            if (!ramp.getString("color").equals(channel) || points.length() == 0)
                continue;
            JSONObject before = null, after = null, first = null, last = null;
            for (int j = 0; j < points.length(); j++) {
                JSONObject point = points.getJSONObject(j);
                int time = point.getInt("time");
                if (first == null || time < first.getInt("time"))
                    first = point;
                if (last == null || time > last.getInt("time"))
                    last = point;
                if (time <= minute && (before == null || time > before.getInt("time")))
                    before = point;
                if (time > minute && (after == null || time < after.getInt("time")))
                    after = point;
            }
            // Before the first point and after the last, the ramp runs across midnight.
            if (before == null)
                before = last;
            if (after == null)
                after = first;
            int span = Math.floorMod(after.getInt("time") - before.getInt("time"), 1440);
            if (span == 0)
                return before.getInt("intensity");
            int elapsed = Math.floorMod(minute - before.getInt("time"), 1440);
            return before.getInt("intensity") + (after.getInt("intensity") - before.getInt("intensity")) * elapsed / span;
        }
        return 0;
    }

    private void startUpdate(String version, String image, boolean hold) {
        updateVersion = version;
        updateImage = image;
        this.hold = hold;
        updateStatus = "downloading";
        for (Light child : children) {
            child.progress = child.retries = 0;
            child.updated = false;
            child.error = "";
        }
    }

    /** The update's status; each poll moves it on: the parent's download, then the children's, then the install. */
    private JSONObject updateStatus() throws JSONException {
        if (updateStatus == null)
            return json("status", nextFirmware.equals(parent.firmware) ? "none" : "available", "primes", new JSONArray());
        JSONObject status = json("status", updateStatus, "target", updateImage, "downloading", "downloading " + download + "%");
        JSONArray primes = new JSONArray();
        boolean childrenDone = true;
        for (Light child : children) {
            if (!child.connected)
                continue;
            if (!child.img.equals(updateImage)) {
                child.error = "no update";
            } else if (updateStatus.equals("update primes") && child.error.isEmpty() && !child.updated) {
                if (child.failures > 0 && child.progress >= 50) {
                    child.failures--;
                    child.error = "timeout";
                } else if ((child.progress += 25) >= 100) {
                    child.updated = true;
                }
            }
            childrenDone &= child.updated || !child.error.isEmpty();
            primes.put(json("id", child.name(), "updated", child.updated, "progress", "updating " + child.progress + "%",
                    "rate", "", "retries", child.retries, "error", child.error, "img", child.img));
        }
        status.put("primes", primes);
        switch (updateStatus) {
            case "downloading":
                if ((download += 25) >= 100)
                    updateStatus = "update primes";
                break;
            case "update primes":
                if (childrenDone)
                    updateStatus = hold ? "ready" : "installing";
                break;
            case "installing":
                for (Light light : lights())
                    if (light == parent || light.updated)
                        light.firmware = updateVersion;
                if (versionCode(nextFirmware) < versionCode(updateVersion))
                    nextFirmware = updateVersion;
                updateStatus = null;
                break;
        }
        return status;
    }

    private static int versionCode(String version) {
        String[] parts = version.split("[.-]");
        return Integer.parseInt(parts[0]) * 100000000 + Integer.parseInt(parts[1]) * 10000 + Integer.parseInt(parts[2]);
    }

    private String changeLogUrl(String version) {
        return "https://" + ADDRESS + "/changelog/" + version + ".html";
    }

    /** A change-log page: one div per version, "Version X" in a p, each change in an li. */
    private Reply changeLogPage(String version) {
        StringBuilder page = new StringBuilder("<html><body><div><p>Version " + version + "</p><ul>");
        for (String change : changeLogs.getOrDefault(version, new ArrayList<>()))
            page.append("<li>").append(change.replace("&", "&amp;").replace("<", "&lt;")).append("</li>");
        page.append("</ul></div></body></html>");
        return new Reply(200, "text/html", page.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject ramp(String channel, int... timeAndIntensity) {
        JSONArray points = new JSONArray();
        for (int i = 0; i < timeAndIntensity.length; i += 2)
            points.put(json("time", timeAndIntensity[i], "intensity", timeAndIntensity[i + 1]));
        return json("color", channel, "points", points);
    }

    private static Reply code(int code) {
        return Reply.json(json("response_code", code));
    }

    /** A JSON object of the given keys and values, in order. */
    static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2)
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }
}

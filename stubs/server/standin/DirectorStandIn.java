/*
 * Stand-in, not product code: the Director controller, on 127.0.0.3, HTTPS port 443, and plain HTTP
 * port 80 for the two things the app asks for with http:// (the tank picture upload and the
 * change-log page). It keeps in memory a controller with its clock, zone, channel and firmware, its
 * tanks, the groups of each tank (number, place on the grid, lights), the lights it can reach
 * (serial ints whose bits 24-27 give the light type), each group's mode, intensities, ramps, presets
 * and acclimation, each tank's effects and picture, and the home Wi-Fi networks it sees; every
 * answer of the /api/... JSON protocol is computed from that state. What the app creates, saves or
 * deletes, the next GET shows.
 */
package standin;

import android.content.Context;

import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Serves the controller's JSON protocol from in-memory state that the constructor seeds with five
 * lights, the tanks Reef and Frag, and three Wi-Fi networks. answer(Request) handles the tank
 * picture upload and the change-log page itself, then hands method, path and parsed body to
 * answer(String, String, JSONObject), which splits the path after /api/ and dispatches on its
 * first segment; unmatched requests get null. Tank, group and preset ids come from counters that
 * only increase. saveLayout, through ungroup, takes a light out of every other group and drops
 * groups left empty. now() runs the clock on from the last setTime.
 */
public class DirectorStandIn extends HttpsStandIn {
    public static final String ADDRESS = "127.0.0.3", SERIAL = "ABCD1234";
    /** Lights: type-1 and type-2 lights, a type-3 adapter whose model is not chosen yet (255), a
     *  type-7 light of model 1, the one the controller has not discovered yet, and a second type-1. */
    public static final int VEGA = 0x01000011, VEGA_2 = 0x02000022, ADAPTER = 0x03000033, HYDRA = 0x07100044,
            VEGA_3 = 0x01000055;

    /** The response codes of the protocol that this stand-in gives. */
    static final int UNSUPPORTED = 3, BAD_DEV_ID = 4, BAD_GROUP_ID = 5, BAD_REQUEST = 16, UPDATE_ALREADY_STARTED = 19;

    public static final class Light {
        public final int sn;
        public boolean discovered = true;
        public String version;
        public int model = 255;
        public final int[] temperature;
        public boolean fan;
        public final String[][] leds;
        public int samples = 120, responses;
        public int pulses;

        Light(int sn, String version, int responses, boolean fan, int[] temperature, String[]... leds) {
            this.sn = sn;
            this.version = version;
            this.responses = responses;
            this.fan = fan;
            this.temperature = temperature;
            this.leds = leds;
        }

        int type() {
            return sn >> 24 & 0xF;
        }
    }

    public static final class Preset {
        public final int id;
        public String name;
        public JSONArray ramps;

        Preset(int id, String name, JSONArray ramps) {
            this.id = id;
            this.name = name;
            this.ramps = ramps;
        }
    }

    public final class Group {
        public final int id;
        public int number, x, y, cols = 1, rows = 1;
        public int[] position = new int[1];
        /** True: the lights follow the ramps; false: they hold the intensities set. */
        public boolean auto = true;
        public final Map<String, Integer> intensities = new LinkedHashMap<>();
        public JSONArray ramps = new JSONArray();
        public final List<Preset> presets = new ArrayList<>();
        public int currentPreset;
        public boolean acclimation;
        public int reduction = 50;
        public LocalDate acclimationStart, acclimationEnd;
        public final Set<String> acclimationColors = new LinkedHashSet<>();

        Group(int id, int number) {
            this.id = id;
            this.number = number;
            acclimationStart = now().toLocalDate();
            acclimationEnd = acclimationStart.plusDays(30);
        }

        /** The colours of the group's lights, in the order their LEDs name them. */
        public Set<String> colors() {
            Set<String> colors = new LinkedHashSet<>();
            for (int sn : position)
                if (lights.containsKey(sn))
                    for (String[] row : lights.get(sn).leds)
                        for (String color : row)
                            colors.add(color);
            return colors;
        }

        public JSONArray activeRamps() {
            for (Preset preset : presets)
                if (preset.id == currentPreset)
                    return preset.ramps;
            return ramps;
        }

        /** The intensity of color now: on the ramp in auto mode, else as set. */
        int intensity(String color) throws JSONException {
            if (!auto)
                return intensities.getOrDefault(color, 0);
            int minute = now().getHour() * 60 + now().getMinute();
            JSONArray ramps = activeRamps();
            for (int i = 0; i < ramps.length(); i++) {
                if (!ramps.getJSONObject(i).getString("target").equals(color))
                    continue;
                JSONArray points = ramps.getJSONObject(i).getJSONArray("points");
                for (int j = 1; j < points.length(); j++) {
                    JSONObject a = points.getJSONObject(j - 1), b = points.getJSONObject(j);
                    if (minute < b.getInt("time"))
                        return a.getInt("intensity") + (b.getInt("intensity") - a.getInt("intensity"))
                                * (minute - a.getInt("time")) / Math.max(1, b.getInt("time") - a.getInt("time"));
                }
            }
            return 0;
        }
    }

    /** Clouds or a storm: on or off, how likely and how strong, and the one last started at once. */
    public static final class Effect {
        public boolean on;
        public int probability, intensity = 50;
        /** The intensity it was last started at; 0 for none. */
        public int started;

        Effect(int probability) {
            this.probability = probability;
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("state", on).put("probability", probability).put("intensity", intensity);
        }
    }

    public final class Tank {
        public final int id;
        public String name;
        public List<Group> groups = new ArrayList<>();
        public boolean lunar;
        public int lunarStart, lunarEnd;
        public final Effect cloud = new Effect(20), storm = new Effect(10);
        /** 0 off, 1 real weather, 2 timers, 3 both; shift and ramp in minutes. */
        public int weather, woeid, shift, weatherRamp = 30;
        /** Colour to {hi, lo} of the weather effect; colours never set take {100, 20}. */
        public final Map<String, int[]> weatherColors = new LinkedHashMap<>();
        /** The picture the app uploaded, as it sent it (a multipart form). */
        public byte[] picture;

        Tank(int id, String name) {
            this.id = id;
            this.name = name;
        }

        Set<String> colors() {
            Set<String> colors = new LinkedHashSet<>();
            for (Group group : groups)
                colors.addAll(group.colors());
            return colors;
        }
    }

    public static final class Network {
        public final String name, security, password, mac;
        public final int strength;

        Network(String name, String security, String password, String mac, int strength) {
            this.name = name;
            this.security = security;
            this.password = password;
            this.mac = mac;
            this.strength = strength;
        }
    }

    /** The firmware that runs and the one the controller offers; equal when none is offered. */
    public String firmware = "2.0.24", nextFirmware = "2.0.24";
    /** The newest light firmware the controller carries, by light type. */
    public final Map<Integer, String> lightFirmware = new LinkedHashMap<>(Map.of(1, "1.0.4", 2, "1.0.4", 3, "2.1.0", 7, "1.2.0"));
    public String zone = "US/Pacific";
    public int channel = 5;
    private LocalDateTime clock = LocalDateTime.now(ZoneId.of(zone));
    private long clockSetAt = System.currentTimeMillis();
    public final Map<Integer, Light> lights = new LinkedHashMap<>();
    public final List<Tank> tanks = new ArrayList<>();
    public final List<Network> networks = new ArrayList<>();
    /** The network the controller joined, and the one it last tried. */
    public String joined, joinTried;
    public int rescans, reboots, shutdowns;
    /** The light whose update runs (0 for none) and how far it is. */
    public int otapLight, otapProgress;
    private int nextTank = 1, nextGroup = 1, nextPreset = 1;
    private final HttpServer plain;

    public DirectorStandIn() throws IOException {
        super(ADDRESS);
        light(new Light(VEGA, "1.0.4", 120, true, new int[] { 310, 320 }, new String[] { "royal", "blue", "cool_white", "royal", "uv", "violet" },
                new String[] { "deep_red", "royal", "green", "royal", "blue", "cool_white" }));
        light(new Light(VEGA_2, "1.0.3", 96, false, new int[] { 290 },
                new String[] { "royal", "blue", "royal", "uv" }, new String[] { "cool_white", "royal", "violet", "royal" }));
        light(new Light(ADAPTER, "2.1.0", 108, false, new int[0], new String[] { "cool_white", "royal", "cool_white", "royal" }));
        light(new Light(HYDRA, "1.2.0", 120, true, new int[] { 400, 410 },
                new String[] { "royal", "blue", "cool_white", "uv", "violet", "deep_red", "green", "royal" })).discovered = false;
        light(new Light(VEGA_3, "1.0.4", 120, false, new int[] { 300 },
                new String[] { "cool_white", "neutral_white", "warm_white", "royal" }));

        // Reef has a blue group of two lights side by side and a pink one below; Frag has none.
        Tank reef = tank("Reef");
        tank("Frag");
        Group blue = group(reef, 0, 0, VEGA, VEGA_2);
        blue.presets.add(new Preset(nextPreset++, "Coral", ramps(blue, 40)));
        group(reef, 1, 1, VEGA_3);

        networks.add(new Network("HomeNet", "psk", "reefkeeper", "00:11:22:aa:bb:01", -48));
        networks.add(new Network("Neighbour", "psk", "secret", "00:11:22:aa:bb:02", -81));
        networks.add(new Network("GardenOpen", "none", "", "00:11:22:aa:bb:03", -67));

        plain = HttpServer.create(new InetSocketAddress(InetAddress.getByName(ADDRESS), 80), 0);
        plain.createContext("/", this::handle);
        plain.setExecutor(Executors.newCachedThreadPool());
        plain.start();
    }

    @Override
    public void close() {
        plain.stop(0);
        super.close();
    }

    /** Saves this controller in the app's drawer as a LOCAL Director at its address. */
    public static Device addToDrawer(Context context) {
        DeviceList devices = DeviceList.get(context);
        devices.addDevice(Device.type.DIRECTOR, "Director", Device.connection.LOCAL, SERIAL, Device.subtype.NONE);
        Device device = devices.getLocalDeviceByMac(SERIAL);
        device.setIp(ADDRESS);
        devices.saveDevice(device);
        return device;
    }

    private Light light(Light light) {
        lights.put(light.sn, light);
        return light;
    }

    private Tank tank(String name) {
        Tank tank = new Tank(nextTank++, name);
        tanks.add(tank);
        return tank;
    }

    /** A starting group of tank: number, the row it takes and its lights side by side. */
    private Group group(Tank tank, int number, int row, int... lights) {
        Group group = new Group(nextGroup++, number);
        group.y = row;
        group.cols = lights.length;
        group.position = lights;
        group.ramps = ramps(group, 80);
        group.acclimationColors.addAll(group.colors());
        tank.groups.add(group);
        return group;
    }

    private static JSONArray ramps(Group group, int peak) {
        JSONArray ramps = new JSONArray();
        for (String color : group.colors())
            ramps.put(ramp(color, peak));
        return ramps;
    }

    /** A day's ramp of color: dark at night, peak from 11:00 to 18:00; the last point closes the day. */
    private static JSONObject ramp(String color, int peak) {
        JSONArray points = new JSONArray();
        int[][] day = { { 0, 0 }, { 540, 0 }, { 660, peak }, { 1080, peak }, { 1200, 0 }, { 1440, 0 } };
        for (int[] point : day)
            points.put(new JSONObject(Map.of("time", point[0], "intensity", point[1])));
        return new JSONObject(Map.of("type", "color", "target", color, "points", points));
    }

    /** Sets the controller's clock, which runs on from there. */
    public void setTime(LocalDateTime time) {
        clock = time;
        clockSetAt = System.currentTimeMillis();
    }

    public LocalDateTime now() {
        return clock.plusNanos((System.currentTimeMillis() - clockSetAt) * 1_000_000);
    }

    public synchronized Tank tank(int id) {
        for (Tank tank : tanks)
            if (tank.id == id)
                return tank;
        return null;
    }

    public synchronized Group group(int id) {
        for (Tank tank : tanks)
            for (Group group : tank.groups)
                if (group.id == id)
                    return group;
        return null;
    }

    private boolean grouped(int sn) {
        for (Tank tank : tanks)
            for (Group group : tank.groups)
                for (int slot : group.position)
                    if (slot == sn)
                        return true;
        return false;
    }

    /** Takes sn out of every group but keep; a group left with no light goes. */
    private void ungroup(int sn, Group keep) {
        for (Tank tank : tanks)
            for (Iterator<Group> it = tank.groups.iterator(); it.hasNext(); ) {
                Group group = it.next();
                if (group == keep)
                    continue;
                boolean used = false;
                for (int i = 0; i < group.position.length; i++) {
                    if (group.position[i] == sn)
                        group.position[i] = 0;
                    used |= group.position[i] != 0;
                }
                if (!used)
                    it.remove();
            }
    }

    private static Reply ok(Object response) throws JSONException {
        JSONObject json = new JSONObject().put("response_code", 0);
        return Reply.json(response == null ? json : json.put("response", response));
    }

    private static Reply code(int code) throws JSONException {
        return Reply.json(new JSONObject().put("response_code", code));
    }

    private String changeLog() {
        return "firmware/changelog-" + nextFirmware + ".html";
    }

    @Override
    protected Reply answer(Request request) throws Exception {
        if (request.path.matches("/api/tanks/\\d+/pic")) {
            Tank tank = tank(Integer.parseInt(request.path.split("/")[3]));
            if (tank == null || !request.method.equals("POST"))
                return null;
            tank.picture = request.body;
            return ok(null);
        }
        if (request.path.equals("/" + changeLog()))
            return new Reply(200, "text/html", ("<html><body><h1>" + nextFirmware + "</h1><p>Changes since "
                    + firmware + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        return answer(request.method, request.path, request.json());
    }

    /** The answer to one /api/... request: its method, path and JSON body. */
    public Reply answer(String method, String path, JSONObject body) throws JSONException {
        if (!path.startsWith("/api/"))
            return null;
        String[] p = path.substring(5).replaceAll("/$", "").split("/");
        switch (p[0]) {
            case "firmware":
                return firmware(method, p);
            case "tanks":
                if (p.length == 1)
                    return tanks(method, body);
                Tank tank = tank(Integer.parseInt(p[1]));
                return tank == null ? code(BAD_REQUEST) : tank(tank, method, p, body);
            case "groups":
                if (p.length == 1)
                    return groups();
                Group group = group(Integer.parseInt(p[1]));
                return group == null ? code(BAD_GROUP_ID) : group(group, method, p, body);
            case "controller":
                return controller(method, p, body);
            case "devices":
                if (p[1].equals("statistics"))
                    return statistics();
                Light light = lights.get(Integer.parseInt(p[1]));
                return light == null ? code(BAD_DEV_ID) : device(light, method, p, body);
            case "network":
                return network(method, p, body);
            case "reboot":
                reboots++;
                return ok(null);
            case "shutdown":
                shutdowns++;
                return ok(null);
            default:
                return null;
        }
    }

    private Reply firmware(String method, String[] p) throws JSONException {
        if (p[1].equals("changelog"))
            return ok(new JSONObject().put("new_version", !firmware.equals(nextFirmware)).put("change_log", changeLog())
                    .put("current_version", firmware).put("next_version", nextFirmware));
        if (p[1].equals("startupdate") && method.equals("PUT")) {
            if (firmware.equals(nextFirmware))
                return code(UNSUPPORTED);
            // The update runs and the controller restarts on the new firmware.
            firmware = nextFirmware;
            return ok(null);
        }
        return null;
    }

    private Reply tanks(String method, JSONObject body) throws JSONException {
        if (method.equals("POST"))
            return ok(new JSONObject().put("tank_id", tank(body.getString("tank_name")).id));
        JSONArray list = new JSONArray();
        for (Tank tank : tanks)
            list.put(new JSONObject().put("tank_id", tank.id).put("tank_name", tank.name));
        return ok(list);
    }

    private Reply tank(Tank tank, String method, String[] p, JSONObject body) throws JSONException {
        String what = p.length > 2 ? p[2] : "";
        switch (method + " " + what) {
            case "DELETE ":
                tanks.remove(tank);
                return ok(null);
            case "PUT name":
                tank.name = body.getString("name");
                return ok(null);
            case "GET info":
                return layout(tank);
            case "PUT info":
                return saveLayout(tank, body.getJSONArray("groups"));
            case "GET effect":
                JSONArray colors = new JSONArray();
                for (String color : tank.colors()) {
                    int[] hiLo = tank.weatherColors.getOrDefault(color, new int[] { 100, 20 });
                    colors.put(new JSONObject().put("color", color).put("hi", hiLo[0]).put("lo", hiLo[1]));
                }
                return ok(new JSONObject()
                        .put("lunar", new JSONObject().put("enable", tank.lunar).put("start", tank.lunarStart).put("end", tank.lunarEnd))
                        .put("cloud", tank.cloud.json())
                        .put("storm", tank.storm.json())
                        .put("weather", new JSONObject().put("state", tank.weather).put("woeid", tank.woeid)
                                .put("shift", tank.shift).put("ramp", tank.weatherRamp).put("colors", colors)));
            case "PUT cloud":
            case "PUT storm":
                Effect effect = what.equals("cloud") ? tank.cloud : tank.storm;
                effect.on = body.getBoolean("state");
                effect.probability = body.getInt("probability");
                effect.intensity = body.getInt("intensity");
                return ok(null);
            case "POST cloud":
            case "POST storm":
                (what.equals("cloud") ? tank.cloud : tank.storm).started = body.getInt("intensity");
                return ok(null);
            case "PUT lunar":
                tank.lunar = body.getBoolean("enable");
                tank.lunarStart = body.getInt("start");
                tank.lunarEnd = body.getInt("end");
                return ok(null);
            case "PUT weather":
                tank.weather = body.getInt("state");
                tank.shift = body.getInt("shift");
                tank.woeid = body.getInt("woeid");
                tank.weatherRamp = body.getInt("ramp");
                JSONArray sent = body.getJSONArray("colors");
                for (int i = 0; i < sent.length(); i++) {
                    JSONObject color = sent.getJSONObject(i);
                    tank.weatherColors.put(color.getString("color"), new int[] { color.getInt("hi"), color.getInt("lo") });
                }
                return ok(null);
            default:
                return null;
        }
    }

    private Reply layout(Tank tank) throws JSONException {
        JSONArray groups = new JSONArray();
        for (Group group : tank.groups)
            groups.put(new JSONObject().put("group_id", group.id).put("group_number", group.number).put("x", group.x)
                    .put("y", group.y).put("cols", group.cols).put("rows", group.rows).put("position", new JSONArray(group.position)));
        JSONArray ungrouped = new JSONArray();
        for (Light light : lights.values())
            if (light.discovered && !grouped(light.sn))
                ungrouped.put(light.sn);
        return ok(new JSONObject().put("groups", groups).put("ungrouped_devices", ungrouped));
    }

    /** The tank's groups become those sent: group_id 0 makes a group, a group left out goes. */
    private Reply saveLayout(Tank tank, JSONArray sent) throws JSONException {
        List<Group> groups = new ArrayList<>();
        for (int i = 0; i < sent.length(); i++) {
            JSONObject json = sent.getJSONObject(i);
            Group group = json.getInt("group_id") == 0 ? new Group(nextGroup++, json.getInt("group_number")) : group(json.getInt("group_id"));
            if (group == null)
                return code(BAD_GROUP_ID);
            group.number = json.getInt("group_number");
            group.x = json.getInt("x");
            group.y = json.getInt("y");
            group.cols = json.getInt("cols");
            group.rows = json.getInt("rows");
            JSONArray position = json.getJSONArray("position");
            group.position = new int[position.length()];
            for (int j = 0; j < position.length(); j++) {
                int sn = position.getInt(j);
                if (sn != 0 && (!lights.containsKey(sn) || !lights.get(sn).discovered))
                    return code(BAD_DEV_ID);
                group.position[j] = sn;
            }
            groups.add(group);
        }
        tank.groups = groups;
        for (Group group : groups)
            for (int sn : group.position)
                if (sn != 0)
                    ungroup(sn, group);
        JSONArray ids = new JSONArray();
        for (Group group : tank.groups)
            ids.put(new JSONObject().put("group_number", group.number).put("group_id", group.id));
        return ok(ids);
    }

    private Reply groups() throws JSONException {
        JSONArray list = new JSONArray();
        for (Tank tank : tanks)
            for (Group group : tank.groups) {
                JSONArray devices = new JSONArray();
                for (int sn : group.position)
                    if (sn != 0)
                        devices.put(sn);
                list.put(new JSONObject().put("group_id", group.id).put("group_number", group.number)
                        .put("tank_id", tank.id).put("devices", devices));
            }
        return ok(list);
    }

    private Reply group(Group group, String method, String[] p, JSONObject body) throws JSONException {
        String what = String.join("/", Arrays.copyOfRange(p, 2, p.length));
        if (what.equals("mode")) {
            if (method.equals("PUT"))
                group.auto = body.getBoolean("mode");
            return method.equals("PUT") ? ok(null) : ok(new JSONObject().put("mode", group.auto));
        }
        if (what.equals("led/intensity/colors")) {
            if (method.equals("PUT")) {
                JSONArray colors = body.getJSONArray("colors");
                for (int i = 0; i < colors.length(); i++)
                    group.intensities.put(colors.getJSONObject(i).getString("color"), colors.getJSONObject(i).getInt("intensity"));
                return ok(null);
            }
            JSONArray colors = new JSONArray();
            for (String color : group.colors())
                colors.put(new JSONObject().put("color", color).put("intensity", group.intensity(color)));
            return ok(new JSONObject().put("colors", colors));
        }
        if (what.equals("led/acclimation"))
            return acclimation(group, method, body);
        if (what.equals("led/ramp")) {
            if (method.equals("GET")) {
                JSONArray presets = new JSONArray();
                for (Preset preset : group.presets)
                    presets.put(new JSONObject().put("id", preset.id).put("name", preset.name));
                return ok(new JSONObject().put("ramps", group.activeRamps())
                        .put("preset", new JSONObject().put("current_preset", group.currentPreset).put("presets", presets)));
            }
            // A named ramp is a new preset; one without a name is the group's own.
            if (body.has("name"))
                group.presets.add(new Preset(nextPreset++, body.getString("name"), body.getJSONArray("ramps")));
            else
                group.ramps = body.getJSONArray("ramps");
            return ok(null);
        }
        if (p.length == 5 && what.startsWith("led/ramp/")) {
            int id = Integer.parseInt(p[4]);
            Preset preset = null;
            for (Preset each : group.presets)
                if (each.id == id)
                    preset = each;
            if (preset == null && id != 0)
                return code(BAD_REQUEST);
            switch (method) {
                case "POST":
                    group.currentPreset = id;
                    return ok(null);
                case "PUT":
                    if (preset == null) {
                        group.ramps = body.getJSONArray("ramps");
                    } else {
                        preset.ramps = body.getJSONArray("ramps");
                        preset.name = body.optString("name", preset.name);
                    }
                    return ok(null);
                case "DELETE":
                    group.presets.remove(preset);
                    if (group.currentPreset == id)
                        group.currentPreset = 0;
                    return ok(null);
            }
        }
        return null;
    }

    /** Dates are read and answered as {year, month (1-12), date}. */
    private Reply acclimation(Group group, String method, JSONObject body) throws JSONException {
        if (method.equals("PUT")) {
            try {
                JSONObject start = body.getJSONObject("start"), end = body.getJSONObject("end");
                group.acclimationStart = LocalDate.of(start.getInt("year"), start.getInt("month"), start.getInt("date"));
                group.acclimationEnd = LocalDate.of(end.getInt("year"), end.getInt("month"), end.getInt("date"));
            } catch (DateTimeException e) {
                return code(BAD_REQUEST);
            }
            group.acclimation = body.getBoolean("state");
            group.reduction = body.getInt("reduction");
            group.acclimationColors.clear();
            JSONArray colors = body.getJSONArray("colors");
            for (int i = 0; i < colors.length(); i++)
                if (colors.getJSONObject(i).getBoolean("enable"))
                    group.acclimationColors.add(colors.getJSONObject(i).getString("color"));
            return ok(null);
        }
        JSONArray colors = new JSONArray();
        for (String color : group.colors())
            colors.put(new JSONObject().put("color", color).put("enable", group.acclimationColors.contains(color)));
        return ok(new JSONObject().put("state", group.acclimation).put("reduction", group.reduction)
                .put("start", date(group.acclimationStart)).put("end", date(group.acclimationEnd)).put("colors", colors));
    }

    private static JSONObject date(LocalDate date) throws JSONException {
        return new JSONObject().put("year", date.getYear()).put("month", date.getMonthValue()).put("date", date.getDayOfMonth());
    }

    private Reply controller(String method, String[] p, JSONObject body) throws JSONException {
        switch (method + " " + p[1]) {
            case "GET time":
                LocalDateTime now = now();
                // Months count from 0, as the app's Calendar gives them.
                return ok(new JSONObject().put("hours", now.getHour()).put("minutes", now.getMinute()).put("day", now.getDayOfMonth())
                        .put("month", now.getMonthValue() - 1).put("year", now.getYear()).put("tz", zone));
            case "PUT time":
                try {
                    setTime(LocalDateTime.of(body.getInt("year"), body.getInt("month") + 1, body.getInt("day"),
                            body.getInt("hours"), body.getInt("minutes"), body.optInt("seconds")));
                } catch (DateTimeException e) {
                    return code(BAD_REQUEST);
                }
                zone = body.getString("tz");
                return ok(null);
            case "GET channel":
                return ok(new JSONObject().put("channel", channel));
            case "PUT channel":
                int wanted = body.getInt("channel");
                if (wanted < 1 || wanted > 10)
                    return code(BAD_REQUEST);
                channel = wanted;
                // The lights that never answer the controller don't hear of the move.
                JSONArray failed = new JSONArray();
                for (Light light : lights.values())
                    if (light.discovered && light.responses == 0)
                        failed.put(light.sn);
                return ok(new JSONObject().put("failed", failed));
            case "POST discover":
                JSONArray normal = new JSONArray(), abnormal = new JSONArray();
                for (Light light : lights.values())
                    if (!light.discovered) {
                        light.discovered = true;
                        (light.version.equals("0.0.0") ? abnormal : normal).put(light.sn);
                    }
                return ok(new JSONObject().put("normal", normal).put("abnormal", abnormal));
            case "GET otap":
                JSONArray versions = new JSONArray();
                for (Light light : lights.values())
                    if (light.discovered)
                        versions.put(new JSONObject().put("device_id", light.sn).put("old_ver", light.version)
                                .put("new_ver", lightFirmware.getOrDefault(light.type(), light.version)));
                return ok(versions);
            case "GET otap_progress":
                // Each look moves a running update on by a quarter; at 100 the light runs the new firmware.
                if (otapLight != 0) {
                    otapProgress = Math.min(100, otapProgress + 25);
                    if (otapProgress == 100) {
                        Light light = lights.get(otapLight);
                        light.version = lightFirmware.getOrDefault(light.type(), light.version);
                        otapLight = 0;
                    }
                }
                return ok(new JSONObject().put("get_otap", otapProgress));
            case "GET version":
                return ok(new JSONObject().put("version", firmware));
            default:
                return null;
        }
    }

    private Reply statistics() throws JSONException {
        JSONArray list = new JSONArray();
        for (Light light : lights.values())
            if (light.discovered)
                list.put(new JSONObject().put("id", light.sn).put("num_samples", light.samples).put("num_responses", light.responses));
        return ok(list);
    }

    private Reply device(Light light, String method, String[] p, JSONObject body) throws JSONException {
        String what = String.join("/", Arrays.copyOfRange(p, 2, p.length));
        switch (method + " " + what) {
            case "GET info":
                return ok(new JSONObject().put("temperature", new JSONArray(light.temperature)).put("fan_speed", light.fan ? "on" : "off"));
            case "GET led":
                JSONArray rows = new JSONArray();
                for (String[] row : light.leds) {
                    JSONArray leds = new JSONArray();
                    for (String color : row)
                        leds.put(new JSONObject().put("color", color));
                    rows.put(leds);
                }
                return ok(new JSONObject().put("position", rows));
            case "GET model":
                return ok(new JSONObject().put("model", light.model));
            case "PUT model":
                if (light.type() != 3)
                    return code(UNSUPPORTED);
                int model = body.getInt("model");
                if (model < 0 || model > 2)
                    return code(BAD_REQUEST);
                light.model = model;
                return ok(null);
            case "PUT led/pulse":
                light.pulses++;
                return ok(null);
            case "POST otap":
                if (otapLight != 0)
                    return code(UPDATE_ALREADY_STARTED);
                otapLight = light.sn;
                otapProgress = 0;
                return ok(null);
            case "DELETE undiscover":
                light.discovered = false;
                ungroup(light.sn, null);
                return ok(null);
            default:
                return null;
        }
    }

    private Reply network(String method, String[] p, JSONObject body) throws JSONException {
        switch (method + " " + p[1]) {
            case "GET networks":
                JSONArray services = new JSONArray();
                for (Network network : networks)
                    services.put(new JSONObject().put("name", network.name).put("security", new JSONArray().put(network.security))
                            .put("strength", network.strength).put("ethernet", new JSONObject().put("Address", network.mac)));
                return ok(new JSONObject().put("services", services));
            case "GET rescan":
                rescans++;
                return ok(null);
            case "PUT connect":
                // The controller joins when the network is there and the passphrase is its own.
                joinTried = body.getString("ssid");
                joined = null;
                for (Network network : networks)
                    if (network.name.equals(joinTried) && network.password.equals(body.optString("passphrase", "")))
                        joined = network.name;
                return ok(null);
            default:
                return null;
        }
    }
}

/*
 * Stand-in, not product code: the outside web services the app calls by name, all on 127.0.0.5,
 * HTTPS port 443 (stubs/hosts maps their names here), told apart by the request's Host header.
 * - query.yahooapis.com: the weather-location service. It keeps a small table of places; a text
 *   query gives the places whose name holds the text, a woeid query the place of that woeid, in
 *   the service's reply shape {query: {count, results: {place: one object, or an array}}}.
 * - nexusapi-us1.camera.home.nest.com: the camera host. It keeps its cameras (public key and
 *   uuid), serves each one's embed page and its live image, a PNG of the width asked for in the
 *   colour of the uuid.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class WebStandIn extends HttpsStandIn {
    public static final String ADDRESS = "127.0.0.5";
    static final String WEATHER_HOST = "query.yahooapis.com", CAMERA_HOST = "nexusapi-us1.camera.home.nest.com";
    /** The country whose places the app names by their state (admin1). */
    static final int UNITED_STATES = 23424977, AUSTRALIA = 23424748;

    private static final Pattern QUERY = Pattern.compile("from geo\\.places where (text|woeid)=\"([^\"]*)\"");

    public static final class Place {
        public final int woeid, countryWoeid;
        public final String locality, admin1, country;

        Place(int woeid, String locality, String admin1, String country, int countryWoeid) {
            this.woeid = woeid;
            this.locality = locality;
            this.admin1 = admin1;
            this.country = country;
            this.countryWoeid = countryWoeid;
        }

        String fullName() {
            return locality + ", " + admin1 + ", " + country;
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("woeid", String.valueOf(woeid)).put("name", locality)
                    .put("locality1", new JSONObject().put("content", locality).put("woeid", String.valueOf(woeid)))
                    .put("admin1", new JSONObject().put("content", admin1))
                    .put("country", new JSONObject().put("content", country).put("woeid", countryWoeid));
        }
    }

    public final List<Place> places = new ArrayList<>(List.of(
            new Place(2487889, "San Diego", "California", "United States", UNITED_STATES),
            new Place(2487956, "San Francisco", "California", "United States", UNITED_STATES),
            new Place(2450022, "Miami", "Florida", "United States", UNITED_STATES),
            new Place(2423945, "Honolulu", "Hawaii", "United States", UNITED_STATES),
            new Place(1105779, "Sydney", "New South Wales", "Australia", AUSTRALIA),
            new Place(1100968, "Cairns", "Queensland", "Australia", AUSTRALIA)));

    /** The cameras of the camera host: each camera's uuid (32 hex digits) by its public key. */
    public final Map<String, String> cameras = new LinkedHashMap<>(Map.of("reefcam", "1e90ff00c0ffee00c0ffee00c0ffee00"));

    public WebStandIn() throws IOException {
        super(ADDRESS);
    }

    @Override
    protected Reply answer(Request request) throws Exception {
        String host = request.headers.getFirst("Host");
        host = host == null ? "" : host.replaceAll(":\\d+$", "");
        if (host.equals(WEATHER_HOST))
            return weather(request);
        if (host.equals(CAMERA_HOST))
            return camera(request);
        return null;
    }

    /** GET /v1/public/yql?format=json&q=select * from geo.places where text="..." (or woeid="...") ... */
    private Reply weather(Request request) throws JSONException {
        if (!request.is("GET", "/v1/public/yql"))
            return null;
        Matcher query = QUERY.matcher(request.query.getOrDefault("q", ""));
        if (!query.find())
            return Reply.status(400);
        String value = query.group(2).trim().toLowerCase();
        List<Place> found = new ArrayList<>();
        for (Place place : places) {
            boolean match = query.group(1).equals("woeid") ? value.equals(String.valueOf(place.woeid))
                    : !value.isEmpty() && (place.fullName().toLowerCase().contains(value)
                    || value.startsWith(place.locality.toLowerCase()));
            if (match)
                found.add(place);
        }
        Object results = JSONObject.NULL;
        if (found.size() == 1) {
            results = new JSONObject().put("place", found.get(0).json());
        } else if (found.size() > 1) {
            JSONArray list = new JSONArray();
            for (Place place : found)
                list.put(place.json());
            results = new JSONObject().put("place", list);
        }
        return Reply.json(new JSONObject().put("query", new JSONObject().put("count", found.size()).put("results", results)));
    }

    /**
     * The camera image host. GET /embedded/live/<key> is a camera's embed page, which names the
     * camera's live image with its uuid; GET /get_image?uuid=..&width=..&public=<key> is that
     * image: a PNG of the width asked for (16:9), filled with the colour of the uuid's first six
     * hex digits. A key or uuid of no camera is answered 404.
     */
    private Reply camera(Request request) throws IOException {
        if (request.method.equals("GET") && request.path.startsWith("/embedded/live/")) {
            String uuid = cameras.get(request.path.substring("/embedded/live/".length()));
            if (uuid == null)
                return Reply.status(404);
            String image = "https://" + CAMERA_HOST + "/get_image?uuid=" + uuid + "&width=640&public="
                    + request.path.substring("/embedded/live/".length());
            return new Reply(200, "text/html", ("<html><body><img src=\"" + image + "\"></body></html>")
                    .getBytes(StandardCharsets.UTF_8));
        }
        if (!request.is("GET", "/get_image"))
            return null;
        String uuid = request.query.getOrDefault("uuid", "");
        if (!uuid.equals(cameras.get(request.query.getOrDefault("public", ""))))
            return Reply.status(404);
        int width;
        try {
            width = Integer.parseInt(request.query.getOrDefault("width", ""));
        } catch (NumberFormatException e) {
            width = 0;
        }
        if (width < 1)
            return Reply.status(400);
        BufferedImage image = new BufferedImage(width, Math.max(1, width * 9 / 16), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(Integer.parseInt(uuid.substring(0, 6), 16)));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Reply(200, "image/png", png.toByteArray());
    }
}

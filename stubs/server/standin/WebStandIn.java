/*
 * Stand-in, not product code: the outside web services the app calls by name, all on 127.0.0.5,
 * HTTPS port 443 (stubs/hosts maps their names here), told apart by the request's Host header.
 * - query.yahooapis.com: the weather-location service. It keeps a small table of places; a text
 *   query gives the places whose name holds the text, a woeid query the place of that woeid, in
 *   the service's reply shape {query: {count, results: {place: one object, or an array}}}.
 * - nexusapi-us1.camera.home.nest.com: the camera image host, answered by camera() below.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
     * The camera image host. Its part of this stand-in is not written yet: until it is, every
     * request to it is answered 404.
     */
    private Reply camera(Request request) {
        return null;
    }
}

/*
 * Keeps string settings in a key-value map, filled either from a JSON object holding a dictionary
 * array of key and value pairs or by direct puts. save writes the map as a JSON string into a
 * Bundle under one key, and load builds a new instance from that string.
 */
package com.mivivio.prime.primeMain;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dictionary {
    @SuppressWarnings("SpellCheckingInspection")
    public static final String KEY_TANK_NAME = "tank_name";

    @SuppressWarnings("SpellCheckingInspection")
    public static final String KEY_TANK_DESCRIPTION = "tank_description";

    @SuppressWarnings("SpellCheckingInspection")
    public static final String KEY_LPS = "lps";

    @SuppressWarnings("SpellCheckingInspection")
    public static final String KEY_SPS = "sps";

    @SuppressWarnings("SpellCheckingInspection")
    public static final String KEY_GALLONS = "gallons";

    @SuppressWarnings("SpellCheckingInspection")
    public static final String KEY_DROPCAM_ENABLED = "dropcam_enabled";

    @SuppressWarnings("SpellCheckingInspection")
    public static final String KEY_DROPCAM_KEY = "dropcam_key";

    @SuppressWarnings("SpellCheckingInspection")
    public static final String KEY_DROPCAM_ID = "dropcam_id";

    @SuppressWarnings("CanBeFinal")
    private Map<String, String> mDictionary = new ConcurrentHashMap<>();

    private static final String KEY_DICTIONARY = "DICTIONARY";

    public static Dictionary load(Bundle savedInstanceState) {
        Gson gson = new Gson();
        Dictionary dict = new Dictionary();
        Map<String,String> dictionary = gson.fromJson(savedInstanceState.getString(KEY_DICTIONARY),
                new TypeToken<Map<String, String>>(){}.getType());
        dict.setDictionary(dictionary);
        return dict;
    }

    public void setDictionary(JSONObject dictionary)
            throws JSONException {
        // Each array element needs key and value fields; entries merge into the current map, a
        // repeated key keeps the later value, and a missing field throws after earlier entries
        // were already stored.
        JSONArray properties = dictionary.getJSONArray("dictionary");
        for (int i = 0; i < properties.length(); i++) {
            JSONObject values = properties.getJSONObject(i);
            String key = values.getString("key");
            String value = values.getString("value");
            mDictionary.put(key, value);
        }
    }

    public void save(Bundle outState) {
        Gson gson = new Gson();
        String dictionary = gson.toJson(mDictionary);
        outState.putString(KEY_DICTIONARY, dictionary);
    }

    public void put(String key, String value) {
        mDictionary.put(key, value);
    }

    public boolean containsKey(String key) {
        return mDictionary.containsKey(key);
    }

    public int size() {
        return mDictionary.size();
    }

    public void clear() {
        mDictionary.clear();
    }

    public String get(String key) {
        return mDictionary.get(key);
    }

    public Set<String> keys() {
        // A view of the backing map's keys rather than a copy, so it reflects later changes.
        return mDictionary.keySet();
    }

    public void setDictionary(Map<String, String> dictionary) {
        // Keeps the given map itself, so later changes by the caller show up here too.
        mDictionary = dictionary;
    }
}

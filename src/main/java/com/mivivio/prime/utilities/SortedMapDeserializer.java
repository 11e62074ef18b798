/*
 * A Gson deserializer that reads a JSON array of objects, each mapping color names to numbers,
 * into a TreeMap ordered by Color.getPosition().
 */
package com.mivivio.prime.utilities;

import com.mivivio.comm.Prime.Color;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class SortedMapDeserializer implements JsonDeserializer<SortedMap<Color, Double>> {
	@Override
	public SortedMap<Color, Double> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		// Keys are compared by position only, so two colors with equal positions count as one key,
		// and a later put replaces the earlier value.
		SortedMap<Color, Double> map = new TreeMap<>((o1, o2) -> {
			if(o1.getPosition() < o2.getPosition())
				return -1;
			else if(o1.getPosition() > o2.getPosition())
				return 1;
			else
				return 0;
		});
		
		// Input that is not an array gives an empty map rather than an error.
		if(!json.isJsonArray()) return map;
		
		JsonArray array = json.getAsJsonArray();
		
		for(int o = 0; o < array.size(); o++)
		{
			// Each element must be a JSON object. Every property in it becomes an entry, so a name
			// repeated in a later object overwrites the earlier one.
			JsonObject oo_input = (JsonObject) array.get(o);
			Iterator iterator = oo_input.entrySet().iterator();
			while(iterator.hasNext()) {
				Map.Entry<String, JsonElement> entry = (Map.Entry<String, JsonElement>) iterator.next();
				map.put(Color.init(entry.getKey()), entry.getValue().getAsDouble());
			}
		}
		
		return map;
	}
}

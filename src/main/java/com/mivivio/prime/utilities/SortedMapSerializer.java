/*
 * A Gson serializer that writes a Color-to-Double map as a JSON array of one-property objects, in
 * the map's iteration order. This is the shape SortedMapDeserializer reads.
 */
package com.mivivio.prime.utilities;

import com.mivivio.comm.Prime.Color;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.SortedMap;

public class SortedMapSerializer implements JsonSerializer<SortedMap<Color, Double>> {
	
	@Override
	public JsonElement serialize(SortedMap<Color, Double> src, Type typeOfSrc, JsonSerializationContext context) {
		JsonArray array = new JsonArray();
		
		for(Map.Entry<Color, Double> entry : src.entrySet())
		{
			JsonObject object = new JsonObject();
			
			// Each entry gets its own object, keyed by the color's name(), so an entry X with 0.5
			// becomes {"X":0.5} inside the array.
			object.addProperty(entry.getKey().name(), entry.getValue());
			
			array.add(object);
		}
		
		return array;
	}
}

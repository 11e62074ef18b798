/*
 * A Gson deserializer that turns a JSON primitive into an android Uri by parsing its string form
 * with Uri.parse.
 */
package com.mivivio.prime.utilities;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class UriDeserializer implements JsonDeserializer<Uri>
{
	@Override
	public Uri deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		return Uri.parse(json.getAsString());
	}
}

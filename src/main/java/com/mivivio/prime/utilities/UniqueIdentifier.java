/*
 * Returns a random UUID that is created on the first call and stored as two longs in private
 * shared preferences. Later calls rebuild the same value from those longs.
 */
package com.mivivio.prime.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UniqueIdentifier {
	private static final String KEY_PREFS_UUID = "UNIQUE_IDENTIFIER_PREFS";
	private static final String KEY_UUID_1 = "UNIQUE_IDENTIFIER_UUID_1";
	private static final String KEY_UUID_2 = "UNIQUE_IDENTIFIER_UUID_2";
	
	public static UUID get(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(KEY_PREFS_UUID, Context.MODE_PRIVATE);
		
		// Both halves must be present. If either one is missing, a new UUID replaces both.
		if(!prefs.contains(KEY_UUID_1) || !prefs.contains(KEY_UUID_2))
		{
			SharedPreferences.Editor editor = prefs.edit();
			UUID uuid = UUID.randomUUID();
			editor.putLong(KEY_UUID_1, uuid.getMostSignificantBits());
			editor.putLong(KEY_UUID_2, uuid.getLeastSignificantBits());
			// apply() writes in the background, but the UUID returned is the same one being
			// stored.
			editor.apply();
			
			return uuid;
		}
		else
		{
			long uuid1 = prefs.getLong(KEY_UUID_1, 0);
			long uuid2 = prefs.getLong(KEY_UUID_2, 0);
			return new UUID(uuid1, uuid2);
		}
	}
}

/*
 * Holds a device clock as three values: the raw epoch read from the device, the offset between
 * that epoch and the device's local time, and the phone time at which they were read. From these,
 * date() reports the device's local time still counting forward. Values come in through
 * parseRequest after a GetC2AttrFsciRequest prepared by setupRequest, through the JSON
 * deserializer, or through the setters. They go out through saveTime and saveTimezone as
 * SetC2AttrFsciRequest writes, or through the JSON serializer. Every path that changes mDate also
 * resets mLoadDate, because date() measures elapsed time from it.
 */
package com.c2.comm.model;

import android.content.Context;

import androidx.annotation.Nullable;

import com.mivivio.prime.primeSettings.TimeZone;
import com.mivivio.prime.utilities.NumberUtilities;
import com.mivivio.prime.utilities.TimeUtilities;
import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.utilities.ByteUtilities;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateTime {

	/**
	 * JSON keys shared by DateTimeSerializer and DateTimeDeserializer; renaming one breaks reading
	 * JSON written under the old key.
	 */
	private static final String KEY_LOAD_DATE = "loadDate";
	private static final String KEY_DATE = "date";
	private static final String KEY_OFFSET = "offset";
	private static final String KEY_OLSON = "olson";
	private static final String KEY_POSIX = "posix";

	/**
	 * Fixed byte widths of the POSIX and Olson fields that saveTimezone sends; shorter strings are
	 * zero-padded and longer ones are cut to this length.
	 */
	private static int POSIX_LENGTH = 40;
	private static int OLSON_LENGTH = 40;

	/**
	 * Raw device epoch in milliseconds, still including mOffset; date() subtracts the offset.
	 */
	private Date mDate;
	/**
	 * Epoch minus local time, in milliseconds; negative when the device's local time is ahead of
	 * its epoch.
	 */
	private int mOffset;
	private TimeZone mTimeZoneValue;
	/**
	 * Phone time when mDate was read or set; date() adds the time elapsed since then.
	 */
	private Date mLoadDate = new Date();

	/**
	 * Constructor that takes raw values from a pump.
	 */
	private DateTime(int epoch, int offset, String olson, String posix) {
		// The device counts in seconds, and saveTime divides by 1000 on the way back, so the value
		// is scaled to milliseconds for Date.
		long time = NumberUtilities.getUnsignedInt(epoch) * 1000;
		mDate = new Date(time);

		// parseRequest passes the offset in seconds, and it is kept in milliseconds to match
		// mDate.
		mOffset = offset * 1000;
		mTimeZoneValue = TimeZone.getTimeZone(olson, posix);
	}

	/**
	 * Takes values already in milliseconds, as DateTimeSerializer writes them, so nothing is
	 * scaled here, unlike the private constructor.
	 */
	DateTime(long loadDate, long date, int offset, String olson, String posix) {
		mLoadDate = new Date(loadDate);
		mDate = new Date(date);
		mOffset = offset;
		mTimeZoneValue = TimeZone.getTimeZone(olson, posix);
	}

	/**
	 * Get a string representation of this date, in UTC time.
	 */
	public String dateString() {
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
		// Formats in the first zone ID with a raw offset of zero, so the local time that date()
		// builds is printed without the phone's own zone shift.
		df.setTimeZone(java.util.TimeZone.getTimeZone(java.util.TimeZone.getAvailableIDs(0)[0]));

		return df.format(date());
	}

	/**
	 * Get a string representation of this time, in UTC time.
	 */
	public String timeString() {
		DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
		// Uses the same zero-offset zone as dateString(), so both strings describe the same
		// instant the same way.
		df.setTimeZone(java.util.TimeZone.getTimeZone(java.util.TimeZone.getAvailableIDs(0)[0]));

		return df.format(date());
	}

	/**
	 * Gets the display name of the timezone for this date object.
	 */
	public String timezone(Context context) {
		return mTimeZoneValue.toString(context);
	}

	/**
	 * Sets the timezone for this date object.  This timezone will be
	 * used when sending this object back to a pump.
	 */
	public void setTimezone(Context context, String value) {
		// The first zone whose display name equals value wins; if none matches, the previous zone
		// stays.
		for (TimeZone tz : TimeZone.getPrimeTimeZones()) {
			if (tz.toString(context).equals(value)) {
				mTimeZoneValue = tz;
				break;
			}
		}
	}

	/**
	 * Construct a date object, in UTC time.
	 */
	public Date date() {
		Date now = new Date();
		// Subtracting mOffset turns the epoch into device local time, and the elapsed phone time
		// keeps it running. Example: epoch 1000 s and local 4600 s give mOffset -3,600,000 ms, so
		// 30 s after loading this returns 1,000,000 + 3,600,000 + 30,000 = 4,630,000 ms.
		return new Date(mDate.getTime() - mOffset + (now.getTime() - mLoadDate.getTime()));
	}

	public int minuteOfDay() {
		// Minute of the day of date(), read in the same zero-offset zone as the string methods.
		java.util.TimeZone tz = java.util.TimeZone.getTimeZone(java.util.TimeZone.getAvailableIDs(0)[0]);
		return TimeUtilities.minuteFromDate(date(), tz);
	}

	/**
	 * Sets the pump's local time, as date() gives it; the clock counts on from now.
	 */
	public void setDate(Date date) {
		// Resets the load point so that date() returns exactly the given value right after this
		// call.
		mLoadDate = new Date();
		// Adding the offset back is the inverse of date(), so mDate again holds epoch
		// milliseconds.
		mDate = new Date(date.getTime() + mOffset);
	}

	/**
	 * Sets the clock to the phone's current time and saves it.
	 */
	public void saveTimeAsNow(final Context context, CommDevice device, boolean toTank, final ResponseListener callback) {
		mLoadDate = new Date();
		// mDate becomes the phone's current time while mOffset is kept; saveTime writes only the
		// epoch, so the zone strings on the device are untouched.
		mDate = new Date(mLoadDate.getTime());
		saveTime(context, device, toTank, callback);
	}

	/**
	 * With toTank, the write is addressed to the group of the device's tank, so every device of
	 * the tank takes it; otherwise to the device alone.
	 */
	private static void address(SetC2AttrFsciRequest request, CommDevice device, boolean toTank) {
		// A group that is not a Tank, or a Tank group of zero, leaves the request addressed as
		// SetC2AttrFsciRequest built it from device.
		if (toTank && device.group instanceof Tank && ((Tank) device.group).group != 0) {
			request.setGroup(((Tank) device.group).group);
		}
	}

	/**
	 * Save time to comm device.
	 */
	public void saveTime(final Context context, CommDevice device, boolean toTank, final ResponseListener callback) {
		SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, callback);
		address(request, device, toTank);
		// The epoch goes out as four little-endian bytes of whole seconds; the division drops the
		// milliseconds in mDate.
		ByteBuffer epoch = ByteBuffer.allocate(4);
		epoch.order(ByteOrder.LITTLE_ENDIAN);
		epoch.putInt((int) (mDate.getTime() / 1000));
		request.addAttribute(M.C2Attribute.Epoch, new byte[][]{epoch.array()});

		System.out.println(mDate.getTime());
		// Response handling is left entirely to callback; no field of this object is updated from
		// the reply.
		Comm.sendRequest(context, request);
	}

	/**
	 * Writes both zone strings. On a confirmed write it reads Epoch and LocalTime back, so this
	 * object takes the offset for the new zone. callback gets the read response on success, or the
	 * write confirmation when the write fails.
	 */
	public void saveTimezone(final Context context, CommDevice device, boolean toTank, final ResponseListener callback) {
		final CommDevice leader = device;

		SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(leader, new ResponseListener() {
			@Override
			public void handleResponse(Response r) {
				if (new FsciConfirmResponse(r).getResponseCode() == Response.ResponseCode.NO_ERROR) {
					// we need to reload this date to reset the offset.
					GetC2AttrFsciRequest gr = new GetC2AttrFsciRequest(leader, new ResponseListener() {
						@Override
						public void handleResponse(Response r) {
							GetC2AttrFsciResponse resp = new GetC2AttrFsciResponse(r);
							if (resp.getResponseCode() == Response.ResponseCode.NO_ERROR) {
								List<byte[]> tEpoch = resp.getAttributeValue(M.C2Attribute.Epoch);
								List<byte[]> tLocal = resp.getAttributeValue(M.C2Attribute.LocalTime);

								if (tEpoch != null && tLocal != null) {
									// get current time and local time and construct date object with offset.
									mLoadDate = new Date();
									// mLoadDate, mDate and mOffset are replaced together, with the
									// same scaling as the private constructor, so date() stays
									// consistent.
									int epoch = ByteUtilities.getInt(tEpoch.get(0));
									int local = ByteUtilities.getInt(tLocal.get(0));

									long epochTime = NumberUtilities.getUnsignedInt(epoch) * 1000;
									System.out.println("Load Epoch: " + epoch);
									mDate = new Date(epochTime);
									mOffset = (int) (epoch - local) * 1000;
								}
							}
							// Called even when the read fails or lacks either attribute, so the
							// caller hears back exactly once.
							callback.handleResponse(r);
						}
					});
					gr.addAttribute(M.C2Attribute.LocalTime);
					gr.addAttribute(M.C2Attribute.Epoch);
					Comm.sendRequest(context, gr);
				} else {
					callback.handleResponse(r);
				}
			}
		});
		// Zero-filled buffers: a string shorter than its field ends in zero bytes, which
		// parseRequest uses to find its end.
		byte[] posix = new byte[POSIX_LENGTH];
		byte[] olson = new byte[OLSON_LENGTH];
		System.arraycopy(mTimeZoneValue.getPosixString().getBytes(), 0, posix, 0, Math.min(posix.length, mTimeZoneValue.getPosixString().getBytes().length));
		System.arraycopy(mTimeZoneValue.getOlsonString().getBytes(), 0, olson, 0, Math.min(olson.length, mTimeZoneValue.getOlsonString().getBytes().length));
		request.addAttribute(M.C2Attribute.PosixTimeZoneString, new byte[][]{posix});
		request.addAttribute(M.C2Attribute.OlsonTimeZoneLocation, new byte[][]{olson});
		// With toTank the zone write can reach the tank group, while the read-back request gr goes
		// only to device.
		address(request, device, toTank);
		Comm.sendRequest(context, request);
	}

	public int get(int field) {
		Calendar cal = Calendar.getInstance();
		// Fields are read in the zero-offset zone, so for example Calendar.HOUR_OF_DAY gives the
		// hour shown by dateString and timeString.
		cal.setTimeZone(java.util.TimeZone.getTimeZone(java.util.TimeZone.getAvailableIDs(0)[0]));
		cal.setTime(date());

		return cal.get(field);
	}

	public void set(int field, int value) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(java.util.TimeZone.getTimeZone(java.util.TimeZone.getAvailableIDs(0)[0]));
		// Starts from the running date(), so the other fields keep their current values when one
		// field changes.
		cal.setTime(date());
		cal.set(field, value);

		mLoadDate = new Date();
		// Adding the offset converts back to raw epoch, and the load point is reset, mirroring
		// setDate().
		mDate = new Date(cal.getTimeInMillis() + mOffset);
		System.out.println(mDate.getTime());
	}

	public Date getLoadDate() {
		return mLoadDate;
	}

	public Date getRawDate() {
		return mDate;
	}

	public int getOffset() {
		return mOffset;
	}

	public String getOlson() {
		return mTimeZoneValue.getOlsonString();
	}
	public String getPosix() {
		return mTimeZoneValue.getPosixString();
	}

	/**
	 * Lists the four attributes that parseRequest needs; if any of them is missing, parseRequest
	 * returns null.
	 */
	public static void setupRequest(GetC2AttrFsciRequest request) {
		request.addAttribute(M.C2Attribute.Epoch);
		request.addAttribute(M.C2Attribute.LocalTime);
		request.addAttribute(M.C2Attribute.OlsonTimeZoneLocation);
		request.addAttribute(M.C2Attribute.PosixTimeZoneString);
	}

	@Nullable
	public static DateTime parseRequest(GetC2AttrFsciResponse response) {
		byte[] epoch = null;
		byte[] localTime = null;
		byte[] posix = null;
		byte[] olson = null;
		// Get the raw data values from the response.
		for (M.C2Attribute attribute : new M.C2Attribute[]{M.C2Attribute.Epoch, M.C2Attribute.LocalTime, M.C2Attribute.PosixTimeZoneString, M.C2Attribute.OlsonTimeZoneLocation}) {
			List<byte[]> value = response.getAttributeValue(attribute);
			if (value == null || value.isEmpty()) {
				continue;
			}
			switch (attribute) {
				case Epoch: {
					epoch = value.get(0);
					break;
				}
				case LocalTime: {
					localTime = value.get(0);
					break;
				}
				case PosixTimeZoneString: {
					posix = value.get(0);
					break;
				}
				case OlsonTimeZoneLocation: {
					olson = value.get(0);
					break;
				}
				default: {
					// another value, do nothing.
				}
			}
		}

		// All four values are required; a partial response yields null.
		if (epoch != null && localTime != null && posix != null && olson != null) {
			// Get posix and olson strings, up to the first null byte.
			int posixLength = posix.length;
			for (int i = 0; i < posix.length; i++) {
				if (posix[i] == 0) {
					posixLength = i;
					break;
				}
			}
			String posixValue = new String(posix, 0, posixLength, Charset.forName("UTF-8"));
			int olsonLength = olson.length;
			for (int i = 0; i < olson.length; i++) {
				if (olson[i] == 0) {
					olsonLength = i;
					break;
				}
			}
			String olsonValue = new String(olson, 0, olsonLength, Charset.forName("UTF-8"));

			// Get the offset between the local time and GMT.
			int e = ByteUtilities.getInt(epoch);
			int l = ByteUtilities.getInt(localTime);

			// The offset is passed in seconds as epoch minus local, and the private constructor
			// scales it; e = 1000 and l = 4600 pass -3600.
			return new DateTime(e, (int)(e - l), olsonValue, posixValue);
		}

		return null;
	}

	public static class DateTimeDeserializer implements JsonDeserializer<DateTime> {
		@Override
		public DateTime deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
			if (je.isJsonObject()) {
				JsonObject jo = (JsonObject) je;
				// All five keys must be present; otherwise, or for a non-object element, null is
				// returned instead of throwing.
				if (jo.has(KEY_LOAD_DATE) && jo.has(KEY_DATE) && jo.has(KEY_OFFSET) && jo.has(KEY_OLSON) && jo.has(KEY_POSIX)) {
					long loadDate = jo.get(KEY_LOAD_DATE).getAsLong();
					long date = jo.get(KEY_DATE).getAsLong();
					int offset = jo.get(KEY_OFFSET).getAsInt();
					String olson = jo.get(KEY_OLSON).getAsString();
					String posix = jo.get(KEY_POSIX).getAsString();

					// mLoadDate comes back as stored, so date() counts the whole time since the
					// original load, including the time the object spent saved.
					return new DateTime(loadDate, date, offset, olson, posix);
				}
			}

			return null;
		}
	}

	public static class DateTimeSerializer implements JsonSerializer<DateTime> {
		@Override
		public JsonElement serialize(DateTime dateTime, Type type, JsonSerializationContext jsc) {
			JsonObject jo = new JsonObject();

			jo.addProperty(KEY_LOAD_DATE, dateTime.getLoadDate().getTime());
			// The raw mDate is stored rather than date(), so that together with the load date the
			// deserializer rebuilds the same state.
			jo.addProperty(KEY_DATE, dateTime.getRawDate().getTime());
			jo.addProperty(KEY_OFFSET, dateTime.getOffset());
			jo.addProperty(KEY_OLSON, dateTime.getOlson());
			jo.addProperty(KEY_POSIX, dateTime.getPosix());

			return jo;
		}
	}
}

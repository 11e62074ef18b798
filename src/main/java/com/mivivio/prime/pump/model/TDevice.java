/*
 * Extends CommDevice with phone-side state for a device: its schedule, whether that schedule has
 * loaded, whether the device is selected and whether it is connected. It also provides a Gson
 * serializer and deserializer that store the device as a JSON object. The constructors only pass
 * their input on to CommDevice. The deserializer rebuilds a device through the value constructor,
 * then applies the name, schedule, addresses, selection, table version, firmware versions and
 * hardware info through setters. Schedule-loaded and connected state are not written to JSON, so a
 * restored device has them at their field defaults.
 */
package com.mivivio.prime.pump.model;

import android.support.annotation.Nullable;

import com.mivivio.prime.pump.model.schedule.Schedule;
import com.c2.comm.IPv6;
import com.c2.comm.M;
import com.c2.comm.bluetooth.Peripheral;
import com.c2.comm.model.CommDevice;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.io.InvalidClassException;
import java.lang.reflect.Type;
import java.util.Hashtable;

public class TDevice extends CommDevice {

	/**
	 * Keys shared by the two JSON classes; the deserializer requires every one except
	 * KEY_SCHEDULE.
	 */
	private static final String KEY_NAME = "name";
	private static final String KEY_SERIAL = "serialNumber";
	private static final String KEY_MODEL = "model";
	private static final String KEY_PAN_ID = "panId";
	private static final String KEY_EPOCH = "epoch";
	private static final String KEY_PENDING_NOTIFICATIONS = "pendingNotifications";
	private static final String KEY_FIRMWARE_VERSION = "firmwareVersion";
	private static final String KEY_HARDWARE_INFO = "hardwareInfo";
	private static final String KEY_DEVICE_SPECIFIC_DATA = "deviceSpecificData";
	private static final String KEY_SCHEDULE = "schedule";
	private static final String KEY_ADDRESSES = "addresses";
	private static final String KEY_SELECTED = "selected";
	private static final String KEY_TABLE_VERSION = "tableVersion";

	@Nullable
	private Schedule mSchedule = null;

	@Nullable
	private Boolean mScheduleLoaded = false;

	private boolean mSelected = false;

	/**
	 * Null until setConnected is called, and never saved to JSON, so it is null on every
	 * deserialized device.
	 */
	@Nullable
	private Boolean mConnected = null;

	/**
	 * Construct a Prime Device object from a peripheral.
	 */
	public TDevice(Peripheral peripheral) throws InvalidClassException {
		super(peripheral);
	}

	/**
	 * Constructor that takes in the list of values needed to create this object.
	 */
	public TDevice(String serialNumber, M.Model model, short panId, int epoch, byte pendingNotifications, int deviceSpecificData, int tzTableVersion) {
		super(serialNumber, model, panId, epoch, pendingNotifications, deviceSpecificData, tzTableVersion);
	}

	/**
	 * Constructor that parses out CommDevice from response.
	 *
	 * @param data - data to pick the CommDevice out of.
	 * @throws InvalidClassException
	 */
	public TDevice(byte[] data) throws InvalidClassException {
		super(data);
	}

	/**
	 * Constructor that parses out CommDevice from response.
	 *
	 * @param data - data to pick the CommDevice out of.
	 * @param offset - offset into data to start picking out the comm device.
	 * @throws InvalidClassException
	 */
	public TDevice(byte[] data, int offset) throws InvalidClassException {
		super(data, offset);
	}

	/**
	 * Get the stored schedule.
	 * @return stored schedule if loaded, null otherwise.
	 */
	@Nullable
	public Schedule getSchedule() {
		return mSchedule;
	}

	/**
	 * Set the device schedule.
	 */
	public void setSchedule(@Nullable Schedule schedule) {
		mSchedule = schedule;
	}

	/**
	 * Set whether schedule has been loaded.
	 */
	public void setScheduleLoaded(@Nullable Boolean scheduleLoaded) {
		mScheduleLoaded = scheduleLoaded;
	}

	@Nullable
	public Boolean isScheduleLoaded() {
		return mScheduleLoaded;
	}

	/**
	 * Set whether this device is selected.
	 */
	public void setSelected(boolean selected) {
		mSelected = selected;
	}

	/**
	 * Get whether this device is selected.
	 */
	public boolean isSelected() {
		return mSelected;
	}

	@Nullable
	public Boolean isConnected() {
		return mConnected;
	}

	public void setConnected(@Nullable Boolean connected) {
		mConnected = connected;
	}

	@Override
	public String toString() {
		// Uppercases the serial number, so getSerialNumber() must not return null here.
		return getSerialNumber().toUpperCase();
	}

	public static class TDeviceDeserializer implements JsonDeserializer<TDevice> {
		@Override
		public TDevice deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
			if (je.isJsonObject()) {
				JsonObject jo = (JsonObject) je;
				// All twelve listed keys are required; a missing one, or a non-object element,
				// returns null rather than throwing.
				if (jo.has(KEY_NAME) && jo.has(KEY_SERIAL) && jo.has(KEY_MODEL) && jo.has(KEY_PAN_ID)
						&& jo.has(KEY_EPOCH) && jo.has(KEY_PENDING_NOTIFICATIONS)
						&& jo.has(KEY_DEVICE_SPECIFIC_DATA) && jo.has(KEY_ADDRESSES) && jo.has(KEY_SELECTED)
						&& jo.has(KEY_TABLE_VERSION) && jo.has(KEY_FIRMWARE_VERSION) && jo.has(KEY_HARDWARE_INFO)) {
					// The table version argument is 0 here, and setAttributeTableVersion replaces
					// it below with the stored value.
					TDevice device = new TDevice(jo.get(KEY_SERIAL).getAsString(),
							M.Model.getModel(jo.get(KEY_MODEL).getAsShort()),
							jo.get(KEY_PAN_ID).getAsShort(),
							jo.get(KEY_EPOCH).getAsInt(),
							jo.get(KEY_PENDING_NOTIFICATIONS).getAsByte(),
							jo.get(KEY_DEVICE_SPECIFIC_DATA).getAsInt(),
							0);

					device.setName(jo.get(KEY_NAME).getAsString());
					// The schedule is the only optional key; without it the schedule stays null.
					if (jo.has(KEY_SCHEDULE)) {
						Schedule s = jdc.deserialize(jo.get(KEY_SCHEDULE), Schedule.class);
						device.setSchedule(s);
					}

					JsonArray ja = jo.getAsJsonArray(KEY_ADDRESSES);
					// Each stored address is applied through updateAddress in array order.
					for (JsonElement je0 : ja) {
						IPv6 address = (IPv6) jdc.deserialize(je0, IPv6.class);
						device.updateAddress(address);
					}

					device.setSelected(jo.get(KEY_SELECTED).getAsBoolean());
					device.setAttributeTableVersion(jo.get(KEY_TABLE_VERSION).getAsByte());

					// A TypeToken keeps the map's key and value types, which a plain
					// Hashtable.class would lose to type erasure.
					Hashtable<M.FirmwareType, byte[]> fwv = jdc.deserialize(jo.get(KEY_FIRMWARE_VERSION), (new TypeToken<Hashtable<M.FirmwareType, byte[]>>() {}).getType());
					device.setFirmwareVersion(fwv);

					Hashtable<M.HardwareInfo, byte[]> hwi = jdc.deserialize(jo.get(KEY_HARDWARE_INFO), (new TypeToken<Hashtable<M.HardwareInfo, byte[]>>() {}).getType());
					device.setHardwareInfo(((hwi)));

					return device;
				}
			}
			return null;
		}
	}

	public static class TDeviceSerializer implements JsonSerializer<TDevice> {
		@Override
		public JsonElement serialize(TDevice device, Type type, JsonSerializationContext jsc) {
			JsonObject jo = new JsonObject();

			jo.addProperty(KEY_SERIAL, device.getSerialNumber());
			// The model is stored as its numeric value, which the deserializer reads back through
			// M.Model.getModel.
			jo.addProperty(KEY_MODEL, device.getModel().getValue());
			jo.addProperty(KEY_NAME, device.getName());
			jo.addProperty(KEY_PAN_ID, device.getPanId());
			jo.addProperty(KEY_EPOCH, device.getEpoch());
			jo.addProperty(KEY_PENDING_NOTIFICATIONS, device.getPendingNotifications());
			jo.addProperty(KEY_DEVICE_SPECIFIC_DATA, device.getDeviceSpecificData());
			// The schedule is always written, even when it is null.
			jo.add(KEY_SCHEDULE, jsc.serialize(device.getSchedule(), Schedule.class));

			JsonArray jsonArray = new JsonArray();
			for (IPv6 address : device.getAddresses()) {
				JsonElement je = jsc.serialize(address, IPv6.class);
				jsonArray.add(je);
			}

			jo.add(KEY_ADDRESSES, jsonArray);
			jo.addProperty(KEY_SELECTED, device.isSelected());
			jo.addProperty(KEY_TABLE_VERSION, device.getAttributeTableVersion());

			// Uses the same TypeToken types as the deserializer, so both sides agree on the map
			// format.
			JsonElement fwv = jsc.serialize(device.getFirmwareVersion(), (new TypeToken<Hashtable<M.FirmwareType, byte[]>>() {}).getType());
			jo.add(KEY_FIRMWARE_VERSION, fwv);

			JsonElement hwi = jsc.serialize(device.getHardwareInfo(), (new TypeToken<Hashtable<M.HardwareInfo, byte[]>>() {}).getType());
			jo.add(KEY_HARDWARE_INFO, hwi);

			return jo;
		}
	}
}

package com.mivivio.prime.pump.model;

import com.mivivio.prime.pump.model.schedule.LightPrimitive;
import com.mivivio.prime.pump.model.schedule.PumpPrimitive;
import com.c2.comm.M;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * A scene record: id, timeout, a 16-byte name and the primitive payload bytes.
 */
public class Scene {

	private short mId = 0;
	private short mTimeout = 0;
	private String mName = "";
	private M.PrimitiveType mPrimitiveType;
	private ArrayList<Byte> mPrimitiveData = new ArrayList<>();

	/**
	 * The id argument is not stored here. mId stays 0 until setId.
	 */
	public Scene(int id, LightPrimitive lightPrimitive) {
		mPrimitiveType = M.PrimitiveType.VisualV1;
		setLightPrimitive(lightPrimitive);
	}

	public Scene(int id, PumpPrimitive pumpPrimitive) {
		mPrimitiveType = M.PrimitiveType.PumpV1;
		setPumpPrimitive(pumpPrimitive);
	}

	public Scene(M.PrimitiveType type) {
		mPrimitiveType = type;
	}

	public Scene(M.PrimitiveType type, byte[] primitiveData) {
		mPrimitiveType = type;
		for (byte b : primitiveData) {
			mPrimitiveData.add(b);
		}
	}

	/*************************  Light Primitive ************************/

	public LightPrimitive getLightPrimitive() {
		// Built from the current bytes whatever mPrimitiveType is.
		return new LightPrimitive(mPrimitiveData);
	}

	public void setLightPrimitive(LightPrimitive lightPrimitive) {
		// Replaces the payload list. mPrimitiveType is not changed by this setter.
		mPrimitiveData = lightPrimitive.getData();
	}

	/*************************  Pump Primitive ************************/

	public PumpPrimitive getPumpPrimitive() {
		return new PumpPrimitive(mPrimitiveData);
	}

	public void setPumpPrimitive(PumpPrimitive pumpPrimitive) {
		mPrimitiveData = pumpPrimitive.getData();
	}

	public M.PrimitiveType getPrimitiveType() { return mPrimitiveType; }
	public void setPrimitiveType(M.PrimitiveType type) {
		mPrimitiveType = type;
	}
	public short getId() {
		return mId;
	}

	public void setId(short id) {
		mId = id;
	}

	public short getTimeout() {
		return mTimeout;
	}

	public void setTimeout(short timeout) {
		mTimeout = timeout;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public byte[] getData() {
		// Layout, little-endian: id (2), timeout (2), name (16), payload. With 10 payload bytes
		// this gives 30 bytes.
		ByteBuffer buffer = ByteBuffer.allocate(4 + 16 + mPrimitiveData.size()); // 4 bytes - id and timeout.  16 bytes - name.
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		buffer.putShort(mId);
		buffer.putShort(mTimeout);

		// Name bytes are cut at 16 and zero padded, so a 16-byte name has no terminator.
		byte[] name = mName.getBytes();
		for (int i = 0; i < 16; i++) {
			if (i < name.length) {
				buffer.put(name[i]);
			} else {
				buffer.put((byte)0);
			}
		}

		for (byte b : mPrimitiveData) {
			buffer.put(b);
		}

		return buffer.array();
	}
}

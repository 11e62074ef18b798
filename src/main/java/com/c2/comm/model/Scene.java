package com.c2.comm.model;

import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.model.schedule.Primitive;
import com.c2.comm.model.schedule.PumpPrimitive;
import com.c2.comm.M;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * A scene record: id, timeout, a 16-byte name and the primitive payload bytes.
 */
public class Scene {

	public short id = 0;
	public short timeout = 0;
	private String mName = "";
	public M.PrimitiveType primitiveType;
	public List<Byte> primitiveData = new List<>();
	// The slot of ConfiguredScenes the scene is stored in
	public short index = 0;
	private transient boolean mActive = false;

	/**
	 * The index is the scene's slot. id stays 0 until it is set.
	 */
	public Scene(int index, Primitive primitive) {
		this.index = (short) index;
		primitiveType = primitive.primitiveType();
		primitiveData = primitive.getData();
	}

	public Scene(int index, M.PrimitiveType type) {
		this.index = (short) index;
		primitiveType = type;
	}

	/**
	 * A scene read from its record, laid out as getData() writes it; null when shorter than the
	 * header.
	 */
	public static Scene parse(int index, M.PrimitiveType type, byte[] data) {
		if (data.length < 20) {
			return null;
		}
		Scene scene = new Scene(type, Arrays.copyOfRange(data, 20, data.length));
		scene.index = (short) index;
		scene.id = ByteUtilities.getShort(Arrays.copyOfRange(data, 0, 2));
		scene.timeout = ByteUtilities.getShort(Arrays.copyOfRange(data, 2, 4));
		int length = 0;
		while (length < 16 && data[4 + length] != 0) {
			length++;
		}
		scene.mName = new String(data, 4, length);
		return scene;
	}

	public void active(boolean active) {
		mActive = active;
	}

	public Scene(M.PrimitiveType type) {
		primitiveType = type;
	}

	public Scene(M.PrimitiveType type, byte[] data) {
		primitiveType = type;
		for (byte b : data) {
			primitiveData.add(b);
		}
	}

	/*************************  Light Primitive ************************/

	public LightPrimitive getLightPrimitive() {
		// Built from the current bytes whatever primitiveType is.
		return new LightPrimitive(primitiveData);
	}

	public void setLightPrimitive(LightPrimitive lightPrimitive) {
		// Replaces the payload list. primitiveType is not changed by this setter.
		primitiveData = lightPrimitive.getData();
	}

	/*************************  Pump Primitive ************************/

	public PumpPrimitive getPumpPrimitive() {
		return new PumpPrimitive(primitiveType, primitiveData);
	}

	public void setPumpPrimitive(PumpPrimitive pumpPrimitive) {
		primitiveData = pumpPrimitive.getData();
	}

	public M.PrimitiveType getPrimitiveType() { return primitiveType; }
	public void setPrimitiveType(M.PrimitiveType type) {
		primitiveType = type;
	}
	public short getId() {
		return id;
	}

	public void setId(short id) {
		this.id = id;
	}

	public short getTimeout() {
		return timeout;
	}

	public void setTimeout(short timeout) {
		this.timeout = timeout;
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
		ByteBuffer buffer = ByteBuffer.allocate(4 + 16 + primitiveData.size()); // 4 bytes - id and timeout.  16 bytes - name.
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		buffer.putShort(id);
		buffer.putShort(timeout);

		// Name bytes are cut at 16 and zero padded, so a 16-byte name has no terminator.
		byte[] name = mName.getBytes();
		for (int i = 0; i < 16; i++) {
			if (i < name.length) {
				buffer.put(name[i]);
			} else {
				buffer.put((byte)0);
			}
		}

		for (byte b : primitiveData) {
			buffer.put(b);
		}

		return buffer.array();
	}

	/**
	 * A live demo scene: the primitive type byte, then the scene record, so each device type
	 * takes the entry of its own type.
	 */
	public byte[] getLiveDemoData() {
		byte[] data = getData();
		byte[] out = new byte[data.length + 1];
		out[0] = primitiveType.getValue();
		System.arraycopy(data, 0, out, 1, data.length);
		return out;
	}
}

package com.c2.comm;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * A 16-byte IPv6 address of a device on the Thread network.
 */
public class IPv6 {

    private final byte[] address;

    /** Takes the first 16 bytes; a shorter array is zero-padded. */
    public IPv6(byte[] address) {
        this.address = Arrays.copyOf(address, 16);
    }

    public byte[] getBytes() {
        return Arrays.copyOf(address, 16);
    }

    /** The interface identifier: the last eight bytes. */
    public byte[] last8() {
        return Arrays.copyOfRange(address, 8, 16);
    }

    /** Standard text form with the longest run of zero groups collapsed, e.g. "fd00::1". */
    public String prettyPrint() {
        int bestStart = -1, bestLen = 0;
        for (int i = 0; i < 8; ) {
            if (group(i) == 0) {
                int j = i;
                while (j < 8 && group(j) == 0) j++;
                if (j - i > bestLen && j - i > 1) {
                    bestStart = i;
                    bestLen = j - i;
                }
                i = j;
            } else {
                i++;
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (i == bestStart) {
                sb.append("::");
                i += bestLen - 1;
                continue;
            }
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ':') sb.append(':');
            sb.append(Integer.toHexString(group(i)));
        }
        return sb.toString();
    }

    private int group(int i) {
        return ((address[2 * i] & 0xFF) << 8) | (address[2 * i + 1] & 0xFF);
    }

    /** Parses the text form; null when it is not an IPv6 address. */
    public static IPv6 parse(String text) {
        if (text == null || !text.contains(":")) {
            return null;
        }
        try {
            // A literal with ':' is parsed without a name lookup.
            InetAddress a = InetAddress.getByName(text);
            return a instanceof Inet6Address ? new IPv6(a.getAddress()) : null;
        } catch (UnknownHostException | SecurityException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IPv6 && Arrays.equals(address, ((IPv6) o).address);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(address);
    }

    @Override
    public String toString() {
        return prettyPrint();
    }

    /** Writes the address as its text form. */
    public static class IPv6Serializer implements JsonSerializer<IPv6> {
        @Override
        public JsonElement serialize(IPv6 src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.prettyPrint());
        }
    }

    /** Reads the text form; an unreadable value gives null. */
    public static class IPv6Deserializer implements JsonDeserializer<IPv6> {
        @Override
        public IPv6 deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return json.isJsonPrimitive() ? IPv6.parse(json.getAsString()) : null;
        }
    }
}

/*
 * Reads int and short bits as unsigned by masking off sign extension, so a short of -1 becomes
 * 65535.
 */
package com.mivivio.prime.utilities;

public class NumberUtilities {
	
	public static long getUnsignedInt(int x) {
		return x & 0x00000000ffffffffL;
	}
	
	public static int getUnsignedShort(short x) {
		return x & 0x0000ffff;
	}
	
}

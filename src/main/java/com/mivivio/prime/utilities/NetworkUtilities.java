package com.mivivio.prime.utilities;

public class NetworkUtilities {

	/**
	 * Android keeps IPv4 addresses (WifiInfo, DhcpInfo) as little-endian ints, so the low byte is
	 * the first part: 0x0101A8C0 gives "192.168.1.1".
	 */
	public static String intToIp(int address) {
		return (address & 0xFF) + "." + ((address >> 8) & 0xFF) + "." +
				((address >> 16) & 0xFF) + "." + ((address >> 24) & 0xFF);
	}
}

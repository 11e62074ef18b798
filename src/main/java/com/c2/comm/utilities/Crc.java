package com.c2.comm.utilities;

/**
 * CRC-16/CCITT-FALSE (polynomial 0x1021, initial value 0xFFFF), used for FSCI frames and schedules.
 */
public class Crc {

    public static short crc16(byte[] data) {
        return crc16(data, 0, data.length);
    }

    public static short crc16(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return (short) (crc & 0xFFFF);
    }
}

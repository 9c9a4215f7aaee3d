package com.felhr.utils;

/**
 * Replacement for the serial library's hex helper, which no registry here serves; only the member
 * that the app calls.
 */
public class HexData {
    /**
     * Turns a string of hex digit pairs, in either case, into those bytes: "0A1bFF" gives
     * 0x0A 0x1B 0xFF.
     */
    public static byte[] stringTobytes(String hexString) {
        byte[] data = new byte[hexString.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}

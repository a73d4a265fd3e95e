package com.dorvero.bigbrother.util;

public class ByteUtils {

	public static int unsignedByte(byte b) {
		return b & 0xff;
	}

	/** Two hex digits, upper case, as the RTSP channel mask needs. */
	public static String toHexString(byte b) {
		return String.format("%02X", b & 0xff);
	}
}

package com.calnelia.ucardapp;

import java.util.Locale;

/**
 * Hex helpers for the card commands: commands and answers travel as upper-case hex text.
 */
public class FileManager {

	/**
	 * Two hex digits of the low byte: 5 gives "05", 300 gives "2C".
	 */
	public static String IntToByteOneHex(int value) {
		return String.format(Locale.US, "%02X", value & 0xFF);
	}

	/**
	 * Two hex digits a byte; text of odd length is read as if it began with a 0.
	 */
	public static byte[] hexToBytes(String hex) {
		if (hex.length() % 2 != 0) hex = "0" + hex;
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * Upper-case hex of the bytes; null gives "".
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		if (bytes != null) {
			for (byte b : bytes) {
				hex.append(IntToByteOneHex(b));
			}
		}
		return hex.toString();
	}

	/**
	 * The value of the hex text, or defaultValue when it is not hex.
	 */
	public static int hexToInt(String hex, int defaultValue) {
		try {
			return Integer.parseInt(hex, 16);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}

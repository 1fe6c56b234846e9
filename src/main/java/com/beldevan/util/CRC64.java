/*
 * Builds a 256-entry lookup table once at class load, then hashes a string one UTF-8 byte per step
 * through that table.
 */
package com.beldevan.util;

import java.nio.charset.StandardCharsets;

/**
 * CRC-64/XZ (ECMA-182 polynomial, reflected, initial value and final xor all ones).
 */
public final class CRC64 {

	private static final long POLY = 0xC96C5795D7870F42L;
	private static final long[] TABLE = new long[256];

	static {
		// Each entry is its index put through eight shift-and-xor steps, one per bit.
		for (int i = 0; i < 256; i++) {
			long crc = i;
			for (int j = 0; j < 8; j++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ POLY : crc >>> 1;
			}
			TABLE[i] = crc;
		}
	}

	private CRC64() {
	}

	public static long hash(String s) {
		// Starts from all ones; the result is inverted before it is returned.
		long crc = -1L;
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			crc = TABLE[(int) ((crc ^ b) & 0xFF)] ^ (crc >>> 8);
		}
		return ~crc;
	}
}

/*
 * Hashes bytes, streams, strings and lists, using SHA-512/256 or the CRC64 class, and encodes some
 * results as URL-safe Base64.
 */
package com.beldevan.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class Hasher {

	/**
	 * SHA-512/256 as URL-safe Base64 without padding, as SHA512.main prints it.
	 */
	public String sha512_256(byte[] bytes) {
		MessageDigest md = new SHA512.DigestT256();
		return Base64.encodeBase64URLSafeString(md.digest(bytes));
	}

	public String sha512_256(InputStream in) throws IOException {
		MessageDigest md = new SHA512.DigestT256();
		byte[] buf = new byte[8192];
		int read;
		// The stream is read to its end but left open for the caller.
		while ((read = in.read(buf)) >= 0) {
			md.update(buf, 0, read);
		}
		return Base64.encodeBase64URLSafeString(md.digest());
	}

	public static String crc64Base64(String s) {
		// ByteBuffer writes the long big-endian, so its 8 bytes (64 bits) encode to 11 Base64
		// characters with no padding.
		byte[] bytes = ByteBuffer.allocate(8).putLong(CRC64.hash(s)).array();
		return Base64.encodeBase64URLSafeString(bytes);
	}

	public static long concatAndCRC64(List<String> strings) {
		// The strings are joined with no separator, so ["ab","c"] and ["a","bc"] give the same
		// hash.
		StringBuilder buf = new StringBuilder();
		for (String s : strings) {
			buf.append(s);
		}
		return CRC64.hash(buf.toString());
	}

	public static long hashLongs(List<Long> longs) {
		StringBuilder buf = new StringBuilder();
		for (Long l : longs) {
			// A comma follows every value, so [1,23] hashes "1,23," and [12,3] hashes "12,3,"; an
			// empty list hashes the empty string.
			buf.append(l).append(',');
		}
		return CRC64.hash(buf.toString());
	}
}

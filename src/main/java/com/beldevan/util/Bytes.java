/*
 * Reads a stream to its end into a byte array, and builds file and UTF-8 string readers on top of
 * that one loop.
 */
package com.beldevan.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class Bytes {

	private Bytes() {
	}

	/**
	 * Reads to the end of the stream; for a ZipInputStream that is the end of the current entry.
	 */
	public static byte[] streamToBytes(InputStream in, boolean close) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
			byte[] buf = new byte[8192];
			int read;
			// read returns -1 only at the end, so a read of zero bytes appends nothing and the
			// loop goes on.
			while ((read = in.read(buf)) >= 0) {
				out.write(buf, 0, read);
			}
			return out.toByteArray();
		} finally {
			// streamToString leaves the caller's stream open, while fileToBytes closes the stream
			// it opened itself, even when reading fails.
			if (close) {
				in.close();
			}
		}
	}

	public static String streamToString(InputStream in) throws IOException {
		return new String(streamToBytes(in, false), StandardCharsets.UTF_8);
	}

	public static byte[] fileToBytes(File f) throws IOException {
		return streamToBytes(new FileInputStream(f), true);
	}

	public static String fileToString(File f) throws IOException {
		return new String(fileToBytes(f), StandardCharsets.UTF_8);
	}
}

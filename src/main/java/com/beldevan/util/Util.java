package com.beldevan.util;

import java.io.Closeable;

public final class Util {

	private Util() {
	}

	/**
	 * Closes each non-null argument, ignoring any failure.
	 */
	public static void close(Closeable... closeables) {
		for (Closeable c : closeables) {
			if (c != null) {
				try {
					c.close();
				} catch (Throwable ignored) {
				}
			}
		}
	}
}

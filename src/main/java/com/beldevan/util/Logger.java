package com.beldevan.util;

/**
 * Console output for the whole tool. quiet silences everything; log and debugStackTrace print
 * only in debug mode (-Ddebug).
 */
public final class Logger {

	/**
	 * Plain static flags read on every call. quiet overrides debug: with both set, nothing prints.
	 */
	public static boolean quiet = false;
	public static boolean debug = false;

	private Logger() {
	}

	public static void info(String s) {
		if (!quiet) {
			System.out.println(s);
		}
	}

	public static void error(String s) {
		if (!quiet) {
			System.err.println(s);
		}
	}

	public static void log(String s) {
		if (debug && !quiet) {
			// Debug lines go to stderr, so stdout carries only info output.
			System.err.println(s);
		}
	}

	public static void debugStackTrace(Throwable t) {
		if (debug && !quiet) {
			t.printStackTrace();
		}
	}

	/**
	 * Unlike debugStackTrace, this prints whenever quiet is off, debug or not.
	 */
	public static void printStackTrace(Throwable t) {
		if (!quiet) {
			t.printStackTrace();
		}
	}
}

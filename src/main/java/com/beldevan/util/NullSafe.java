/*
 * Wraps compareTo and compareToIgnoreCase so that either argument may be null.
 */
package com.beldevan.util;

/**
 * Comparisons that accept null: null sorts before any value.
 */
public final class NullSafe {

	private NullSafe() {
	}

	public static <T extends Comparable<? super T>> int compare(T a, T b) {
		// Covers both arguments null as well as the same instance.
		if (a == b) return 0;
		if (a == null) return -1;
		if (b == null) return 1;
		return a.compareTo(b);
	}

	public static int compareIgnoreCase(String a, String b) {
		if (a == b) return 0;
		if (a == null) return -1;
		if (b == null) return 1;
		return a.compareToIgnoreCase(b);
	}
}

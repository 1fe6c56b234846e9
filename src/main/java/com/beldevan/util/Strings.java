package com.beldevan.util;

import java.util.Comparator;

public final class Strings {

	/**
	 * Case-sensitive natural order of strings, with null first.
	 */
	public static final Comparator<String> CASE_SENSITIVE_SANE = new Comparator<String>() {
		@Override
		public int compare(String s1, String s2) {
			// Delegates to NullSafe: two nulls compare equal, and a null sorts first.
			return NullSafe.compare(s1, s2);
		}
	};

	private Strings() {
	}
}

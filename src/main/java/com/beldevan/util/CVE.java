package com.beldevan.util;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CVE {

	/**
	 * Word boundaries keep ids from matching inside longer words; the part after the year needs
	 * four or more digits.
	 */
	private static final Pattern CVE_ID = Pattern.compile("(?i)\\bCVE-\\d{4}-\\d{4,}\\b");

	private CVE() {
	}

	/**
	 * "cve-2021-44228 " gives "CVE-2021-44228"; text that is not a CVE id is only trimmed.
	 */
	public static String canonicalizeCve(String cve) {
		String s = cve.trim();
		if (CVE_ID.matcher(s).matches()) {
			// A fixed locale keeps upper-casing independent of the default locale's case rules.
			s = s.toUpperCase(Locale.ENGLISH);
		}
		return s;
	}

	/**
	 * Every CVE id found anywhere in another scanner's report, whatever its format.
	 */
	public static Set<String> extractCompetingCVEs(File f) throws IOException {
		// TreeSet drops duplicates and keeps the ids sorted.
		Set<String> cves = new TreeSet<>();
		Matcher m = CVE_ID.matcher(Bytes.fileToString(f));
		while (m.find()) {
			// Canonical form makes "cve-2021-44228" and "CVE-2021-44228" count once.
			cves.add(canonicalizeCve(m.group()));
		}
		return cves;
	}
}

package com.beldevan.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Orders version strings part by part: numeric parts as numbers, and a release above its
 * pre-releases, e.g. "2.0-beta9" &lt; "2.0" &lt; "2.0.1". A trailing "&lt;=" or "&lt;" mark is
 * left out of the comparison; the plain strings break ties, so distinct strings never compare
 * equal.
 */
public class VersionComparator {

    public static final Comparator<String> COMPARE_VERSION_STRINGS = new Comparator<String>() {
        @Override
        public int compare(String v1, String v2) {
            if (v1 == null || v2 == null) {
                // null sorts before any version; two nulls are equal.
                return v1 == null ? (v2 == null ? 0 : -1) : 1;
            }
            String[] split1 = split(stripMarks(v1));
            String[] split2 = split(stripMarks(v2));
            int minLen = Math.min(split1.length, split2.length);
            for (int i = 0; i < minLen; i++) {
                int c = comparePart(split1[i], split2[i]);
                if (c != 0) {
                    return c;
                }
            }
            if (split1.length > minLen) {
                // the extra part is a pre-release ("beta") or a later release ("1")
                return isNumeric(split1[minLen]) ? 1 : -1;
            }
            if (split2.length > minLen) {
                return isNumeric(split2[minLen]) ? -1 : 1;
            }
            // Parts are equal but the strings may not be, e.g. "2.0" and "2.00", or "1.0<=" and
            // "1.0". Using the raw order means a TreeSet keeps both.
            return v1.compareTo(v2);
        }
    };

    private VersionComparator() {
    }

    /**
     * The parts of a version without its separators; digits and letters are parts of their own,
     * so "2.0-beta9" gives 2, 0, beta, 9.
     */
    public static String[] split(String version) {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        for (int i = 0; i < version.length(); i++) {
            char c = version.charAt(i);
            boolean sameKind = part.length() > 0
                    && Character.isDigit(c) == Character.isDigit(part.charAt(part.length() - 1));
            // A separator, or a switch between digits and letters, ends the current part.
            // Separators are dropped, so "2.0", "2-0" and "2_0" split alike.
            if (!Character.isLetterOrDigit(c) || (part.length() > 0 && !sameKind)) {
                if (part.length() > 0) {
                    parts.add(part.toString());
                    part.setLength(0);
                }
            }
            if (Character.isLetterOrDigit(c)) {
                part.append(c);
            }
        }
        if (part.length() > 0) {
            parts.add(part.toString());
        }
        // Parts are never empty. A blank or separator-only version gives an empty array.
        return parts.toArray(new String[0]);
    }

    /**
     * Removes a trailing "&lt;" (still vulnerable) but keeps "&lt;=" (the fix).
     */
    public static String stripSpecialSuffix(String version) {
        // Only a single trailing "<" is taken off. "<=" ends in '=' and is kept.
        if (version.endsWith("<") ) {
            return version.substring(0, version.length() - 1);
        }
        return version;
    }

    private static String stripMarks(String version) {
        version = version.trim();
        // "<=" has to go first, because stripSpecialSuffix keeps it.
        if (version.endsWith("<=")) {
            version = version.substring(0, version.length() - 2);
        }
        return stripSpecialSuffix(version).trim();
    }

    private static boolean isNumeric(String part) {
        // Safe because split never yields an empty part.
        return Character.isDigit(part.charAt(0));
    }

    private static int comparePart(String p1, String p2) {
        boolean n1 = isNumeric(p1);
        boolean n2 = isNumeric(p2);
        if (n1 && n2) {
            String s1 = stripLeadingZeroes(p1);
            String s2 = stripLeadingZeroes(p2);
            // Comparing length, then digits, works for numbers of any size without overflow: "10"
            // > "9", and "007" equals "7".
            if (s1.length() != s2.length()) {
                return s1.length() < s2.length() ? -1 : 1;
            }
            return s1.compareTo(s2);
        }
        if (n1 != n2) {
            // A number is later than letters, e.g. "1.0.1" > "1.0.rc".
            return n1 ? 1 : -1;
        }
        // Case is ignored here: "Beta" equals "beta", and the raw tie-break orders them.
        return p1.compareToIgnoreCase(p2);
    }

    private static String stripLeadingZeroes(String digits) {
        int i = 0;
        // The last digit is kept, so "000" gives "0", never "".
        while (i < digits.length() - 1 && digits.charAt(i) == '0') {
            i++;
        }
        return digits.substring(i);
    }
}

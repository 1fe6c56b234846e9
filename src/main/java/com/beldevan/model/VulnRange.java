package com.beldevan.model;

import static com.beldevan.model.VersionComparator.COMPARE_VERSION_STRINGS;
import static com.beldevan.model.VersionComparator.split;
import static com.beldevan.model.VersionComparator.stripSpecialSuffix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Manages a single vulnerability range.
 */

public class VulnRange {

    /**
     * Sorted boundary versions after folding, not every vulnerable version; a "<=" suffix on an
     * entry is checked as a marker by isVulnerable.
     */
    private SortedSet<String> vulnSet;
    private Set<String> unvulnSet;
    private String minVersion;
    private String maxVersion;
    private String minAffectedVersion;

    /**
     * Builds a range from vulnerable versions only, reduced to a set of sequence boundaries.
     *
     * @param vulnerableVersions A collection of versions to be considered when generating a reduced
     *                           vulnerability range.
     */
    public VulnRange(Iterable<String> vulnerableVersions) {
        this(vulnerableVersions, null, null);
    }

    /**
     * VulnerableVersion ranges
     *
     * @param vulnerableVersions List of all versions considered vulnerable
     * @param unvulnerableVersions List of all versions considered not vulnerable
     * @param minAffectedVersion Minimum version which was potentially vulnerable
     */
    public VulnRange(Iterable<String> vulnerableVersions,
                     Iterable<String> unvulnerableVersions,
                     String minAffectedVersion)
    {
        // A minAffectedVersion ending in "<=" makes that exact version not vulnerable; any lower
        // version is never vulnerable.
        this.minAffectedVersion = minAffectedVersion;
        if (vulnerableVersions == null) vulnerableVersions = Collections.emptySet();
        if (unvulnerableVersions == null) unvulnerableVersions = Collections.emptySet();

        SortedSet<String> vulnSet = new TreeSet<>(VersionComparator.COMPARE_VERSION_STRINGS);
        Set<String> unvulnSet = new HashSet<>();
        List<String> vulnList = new ArrayList<>();

        for (String s : unvulnerableVersions) unvulnSet.add(s);
        for (String s : vulnerableVersions) vulnList.add(s);
        // Sorting before filtering fixes min/max as the lowest and highest of the versions that
        // remain.
        vulnList.sort(VersionComparator.COMPARE_VERSION_STRINGS);

        // Drop blank and all-zero versions
        for (Iterator<String> it = vulnList.iterator(); it.hasNext(); ) {
            String v = it.next();
            v = (v != null) ? v.trim() : "";
            if ("".equals(v) || allZeroes(v))
                it.remove();
        }

        if (!vulnList.isEmpty()) {
            // minVersion and maxVersion stay null when no usable versions remain.
            minVersion = vulnList.get(0);
            maxVersion = vulnList.get(vulnList.size() - 1);
        }

        // Try to fold the vers list as best as possible
        String prev = null;
        // Only the last version of each run is kept as a boundary, plus the final one; duplicates
        // are skipped.
        for (String s : vulnList) {
            s = (s != null) ? s.trim() : "";
            if (prev != null) {
                if (prev.equals(s)) continue;
                // Always add a seq. terminator when input has it
                if (sequenceTerminator(s, prev)) {
                    vulnSet.add(prev);
                }
            }
            prev = s;
        }
        if (prev != null) vulnSet.add(prev); // Add terminal entry
        this.vulnSet = vulnSet;
        this.unvulnSet = unvulnSet;
    }

    public boolean hasMinVersion() {
        return minVersion != null;
    }

    public String getMinVersion() {
        return minVersion;
    }

    public boolean hasMaxVersion() {
        return maxVersion != null;
    }

    public String getMaxVersion() {
        return maxVersion;
    }

    /**
     * Get set of vulnerable versions, folded by <i>approximate</i> VersionComparator.
     *
     * @return sorted set of vulnerable versions - approximately folded
     */
    public SortedSet<String> getVulnerableVersionsCompressed() {
        // Returns a copy, so callers cannot change the range.
        return new TreeSet<>(vulnSet);
    }

    /**
     * Returns <code>true</code> if this library release is vulnerable.
     */
    public boolean isVulnerable(String version) {

        // The lower bound is checked first and overrides every later rule.
        if (minAffectedVersion != null) {
            String min = minAffectedVersion;
            boolean minNotVulnerable = min.endsWith("<=");
            if (minNotVulnerable) min = min.substring(0, min.length()-2);
            int c = COMPARE_VERSION_STRINGS.compare(version, min);
            if (c == 0 && minNotVulnerable) return false;
            if (c < 0) return false;
        }
        // Exact matches in the unvulnerable list are rejected before any boundary logic.
        if (unvulnSet.contains(version)) return false;

        boolean isVulnerable = true;
        // head holds boundaries below version and tail those at or above it; low and high are the
        // nearest on each side.
        SortedSet<String> head = vulnSet.headSet(version);
        SortedSet<String> tail = vulnSet.tailSet(version);
        String low = head.isEmpty() ? null : head.last();
        String high = tail.isEmpty() ? null : tail.first();

        String vlte = version + "<=";
        // A boundary equal to "version<=" marks this exact version as not vulnerable.
        if (vlte.equals(low) || vlte.equals(high)) {
            isVulnerable = false;
        }
        else if (version.equals(high)) {
            isVulnerable = true;
        }
        else if (head.isEmpty()) {
            isVulnerable = true;
        }
        else if (tail.isEmpty()) {
            isVulnerable = false;
        }
        else {
            // Between two boundaries the checks run in order and the last matching one wins, so
            // the upper-branch check overrides both earlier ones.
            String lowV = firstVersionDigit(low);
            String midV = firstVersionDigit(version);
            // Version continues the branch of the lower boundary
            if (isLaterOnBranch(low, version)) isVulnerable = false;
            // Lower boundary on the same major version marks the end of a vulnerable sequence
            if (lowV.equalsIgnoreCase(midV) && (low.endsWith("<=") || low.endsWith("<"))) isVulnerable = false;
            // Upper boundary continues the branch of this version
            if (isLaterOnBranch(version, high)) isVulnerable = true;
        }
        return isVulnerable;
    }

    /**
     * Returns the text before the first dot, e.g. "2.5.1" gives "2"; a version without a dot is
     * returned whole.
     */
    private static String firstVersionDigit(String s) {
        int x = s.indexOf('.');
        if (x >= 0) s = s.substring(0, x);
        return s;
    }

    /**
     * True when leaf is on branch's line and later; a plain prefix match counts, so "1.2" vs
     * "1.2.3" is true.
     */
    public static boolean isLaterOnBranch(String branch, String leaf) {
        if (branch == null || leaf == null) return false;
        branch = stripSpecialSuffix(branch);
        if (branch.equals(leaf)) return false;
        if (branch.equals(leaf + "<=")) return true;
        if (leaf.startsWith(branch)) return true;

        int c = COMPARE_VERSION_STRINGS.compare(leaf, branch);
        if (c > 0 ) {
            String[] branchSplit = split(branch);
            String[] leafSplit = split(leaf);
            // The final two parts of each split are not compared.
            int len = Math.max(branchSplit.length - 2, leafSplit.length - 2);
            int branchPos = branchSplit.length - 2;
            for (int i = 0; i < len; i++) {
                String b = branchSplit[i];
                if (b.endsWith("<=")) {
                    b = b.substring(0, b.length()-2);
                }
                String l = leafSplit[i];
                if (!b.equals(l)) {
                    return ( i == branchPos ) && COMPARE_VERSION_STRINGS.compare(l, b) >= 0;
                }
            }
            // All compared parts equal: later only if leaf was compared at least as far as
            // branch's length less two.
            return len >= branchPos;
        }
        return false;
    }


    /**
     * Returns true if the version has more than one part and every part consists only of zeroes.
     */
    static boolean allZeroes(String version) {
        // A null or blank version gives false; a single part such as "000" also gives false.
        version = (version != null) ? version.trim() : "";
        String[] split = split(version);
        for (String s : split) {
            s = (s != null) ? s.trim() : "";
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c != '0') return false;
            }
        }
        return !"".equals(version) && split.length > 1;
    }

    /**
     * s2 is the earlier version and s1 the next; a "<=" on s2 always ends a sequence.
     */
    private static boolean sequenceTerminator(String s1, String s2) {
        if (s2.endsWith("<=")) return true;
        String[] split1 = split(s1);
        String[] split2 = split(s2);
        int maxLen = Math.max(split1.length, split2.length);
        int minLen = Math.min(split1.length, split2.length);
        String t1, t2;
        int diffPos = minLen;  // Defaults to end
        for (int i = 0; i < minLen; i++) {
            t1 = split1[i];
            t2 = split2[i];
            if (!t1.equals(t2)) {
                diffPos = i;
                break;
            }
        }
        // diffPos equal to the shorter length means one is a prefix of the other, so there is no
        // part to compare there; empty parts at diffPos never end a sequence.
        return diffPos < maxLen - 2 && diffPos < minLen &&
                !"".equals(split1[diffPos]) &&
                !"".equals(split2[diffPos]);
    }

    @Override
    public String toString() {
        return "VR=" + vulnSet + " min=" + minAffectedVersion;
    }

    /**
     * Given a java lib name possibly with version like 'zip.jar' or 'zip.exe' or 'zipversion-3.1.0.jar'
     * remove the version information and the file extension.
     */
    public static String extractNameFromJar(String jarName) {
        return splitIntoNameAndVersion(jarName)[0];
    }

    private static String[] splitIntoNameAndVersion(String jarName) {
        // Trailing slashes are removed so a path ending in a separator still yields its last
        // segment.
        while(jarName.length() > 0) {
            char c = jarName.charAt(jarName.length() - 1);
            if (c != '/' && c != '\\') break;
            jarName = jarName.substring(0, jarName.length() - 1);
        }
        int x = jarName.lastIndexOf('/');
        int y = jarName.lastIndexOf('\\');
        x = Math.max(x, y);

        String name = jarName;
        if (x >= 0) name = jarName.substring(x + 1);

        String finalName = name;

        String version = null;
        x = name.lastIndexOf('.');
        if (x >= 0) {
            name = name.substring(0, x); // Remove extension
            // The first dash is not enough, we need to find a dash followed by a digit
            x = -1;
            char c;
            do {
                x = name.indexOf('-', x+1);
            } while ((x >= 0 && x+1 < name.length() && ((c = name.charAt(x+1)) < '0' || c > '9')) && x >= 0);
            if (x >= 0) version = name.substring(x + 1);
        }

        // Any leading non-digits of the version are dropped; null stays null.
        version = stripCharsBeforeFirstDigit(version);

        String n = finalName;
        if (version != null) {
            // The last occurrence is used because the same digits may appear earlier in the name.
            x = finalName.lastIndexOf(version);
            n = finalName.substring(0, x);
            // After removing version the rest of the jar name may end in '-' type chars - not good - let's clean up
            if (n.endsWith("-")) n = n.substring(0, n.length()-1);
        }
        else {
            // With no version only the extension is removed, e.g. "zip.jar" gives "zip".
            n = removeSuffix(n); // Remove extension from non-versioned jar names
        }

        return new String[] {n, version};
    }

    public static String removeSuffix(String s) {
        s = (s != null) ? s.trim() : "";
        if (!"".equals(s)) {
            int x = s.lastIndexOf('.');
            if (x >= 0) return s.substring(0, x);
        }
        return s;
    }

    /**
     * Returns the index of the first ASCII digit, or -1 for null or digit-free input.
     */
    public static int firstDigit(String s) {
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c >= '0' && c <= '9') return i;
            }
        }
        return -1;
    }

    public static String stripCharsBeforeFirstDigit(String s) {
        int x = firstDigit(s);
        return x >= 0 ? s.substring(x) : null;
    }

}

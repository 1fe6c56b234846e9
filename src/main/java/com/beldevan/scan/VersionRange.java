package com.beldevan.scan;

import com.beldevan.model.VersionComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A {@code VersionRange} models the affected Version Range for a Vulnerability by retaining the
 * max and min version, and a set of the vulnerable versions which is created conservatively
 * to prevent false-positives (just because some vulnerable versions are missing from the National Vulnerability Database
 * isn't a reason to cry wolf).
 */
class VersionRange {

    /**
     * Compressed: holds only the versions that end a sequence, plus the highest one. It is ordered
     * by VersionComparator.COMPARE_VERSION_STRINGS so that headSet and tailSet in isVulnerable find
     * the nearest neighbours.
     */
    private SortedSet<String> vulnSet; // The vulnerable versions specified for a vulnerability
    /**
     * Exact strings that isVulnerable reports as not vulnerable, checked before any range rule.
     */
    private Set<String> unvulnSet;
    /**
     * Lowest and highest non-blank, non-all-zero vulnerable versions, kept untrimmed; both stay
     * null when none remain.
     */
    private String minVersion;
    private String maxVersion;
    /**
     * May end in "<=", which makes the bound itself not vulnerable; null means no lower bound.
     */
    private String minAffectedVersion;

    /**
     * Calculates the {@code VersionRange} for the given set of vulnerable versions that were extracted from the National
     * Vulnerability Database.
     *
     * @param vulnerableVersions The vulnerable versions disclosed in the NVD.
     */
    public VersionRange(Iterable<String> vulnerableVersions) {
        this(vulnerableVersions, null, null);
    }

    public VersionRange(
            Iterable<String> vulnerableVersions,
            Iterable<String> unvulnerableVersions,
            String minAffectedVersion) {
        this.minAffectedVersion = minAffectedVersion;
        // Null inputs count as empty, which leaves the range with no bounds and an empty vulnSet.
        if (vulnerableVersions == null) vulnerableVersions = Collections.emptySet();
        if (unvulnerableVersions == null) unvulnerableVersions = Collections.emptySet();
        SortedSet<String> vulnSet = new TreeSet<String>(VersionComparator.COMPARE_VERSION_STRINGS);
        Set<String> unvulnSet = new HashSet<String>();
        List<String> vulnList = new ArrayList<String>();
        for (String s : unvulnerableVersions) {
            unvulnSet.add(s);
        }
        for (String s : vulnerableVersions) {
            vulnList.add(s);
        }
        // Sorting first lets the loops below see neighbours in version order and makes the first
        // and last entries the bounds.
        vulnList.sort(VersionComparator.COMPARE_VERSION_STRINGS);
        Iterator<String> it = vulnList.iterator();
        while (it.hasNext()) {
            String v = it.next();
            // Only the trimmed copy is tested; the list keeps the original string.
            v = (v == null) ? "" : v.trim();
            // blank or all-zero versions are dropped
            if ("".equals(v) || allZeroes(v)) {
                it.remove();
            }
        }
        if (!vulnList.isEmpty()) {
            minVersion = vulnList.get(0);
            maxVersion = vulnList.get(vulnList.size() - 1);
        }
        // Each version is kept only when the next distinct version starts a new sequence (see
        // sequenceTerminator); the versions in between are implied by the range.
        String prev = null;
        for (String s : vulnList) {
            s = (s == null) ? "" : s.trim();
            // It is possible that two versions, once trimmed, translate into the same string:
            if (prev != null) {
                if (prev.equals(s)) continue; // <= duplicate version
                else if (sequenceTerminator(s, prev)) {
                    // The preceding version ends a sequence, so it is kept.
                    vulnSet.add(prev);
                }
            }
            prev = s;
        }
        // The highest version always ends the last sequence, so it is always kept; prev stays null
        // only for an empty list.
        if (prev != null) {
            vulnSet.add(prev);
        }
        this.vulnSet = vulnSet;
        this.unvulnSet = unvulnSet;
    }

    /**
     * Returns true if a lower version bound is known.
     */
    public boolean hasMinVersion() {
        return minVersion != null;
    }

    /**
     * Gets the minimum vulnerable version that was found.
     *
     * @return The minimum version, or null if none.
     */
    public String getMinVersion() {
        return minVersion;
    }

    /**
     * Returns true if an upper version bound is known.
     */
    public boolean hasMaxVersion() {
        return maxVersion != null;
    }

    /**
     * Gets the maximum vulnerable version that was found.
     *
     * @return The maximum version, or null if none.
     */
    public String getMaxVersion() {
        return maxVersion;
    }

    /**
     * Returns a shallow copy of the (conservatively inferred) vulnerable versions, not including
     * unvulnerable versions.
     *
     * @return The shallow-cloned set, modifying it has no impact.
     */
    public SortedSet<String> getVulnerableVersionsCompressed() {
        return new TreeSet<String>(vulnSet);
    }

    /**
     * Determines if a given version falls within the range of vulnerable versions.
     *
     * @param version     The version to test.
     * @return True if the version is vulnerable, false otherwise.
     */
    public boolean isVulnerable(
            String version
    ) {
        if (minAffectedVersion != null) {
            // A trailing "<=" means the minimum itself is not vulnerable.
            String min = minAffectedVersion;
            boolean minNotVulnerable = min.endsWith("<=");
            if (minNotVulnerable) {
                min = min.substring(0, min.length() - 2);
            }
            // Versions below the minimum are never vulnerable, whatever the sets below say.
            int c = VersionComparator.COMPARE_VERSION_STRINGS.compare(version, min);
            if (c==0&&minNotVulnerable) {
                return false;
            } else if (c<0) {
                return false;
            }
        }
        // An exact match here wins over every range rule below.
        if (unvulnSet.contains(version)) {
            return false;
        }
        boolean isVuln = true;
        // headSet is strictly below version and tailSet starts at it, so low is the nearest kept
        // version below and high the nearest at or above.
        SortedSet<String> head = vulnSet.headSet(version);
        SortedSet<String> tail = vulnSet.tailSet(version);
        String low = head.isEmpty() ? null : head.last();
        String high = tail.isEmpty() ? null : tail.first();
        String vlte = version + "<=";
        if (vlte.equals(low) || vlte.equals(high)) {
            //  nearest known version is this version with a "<=" qualifier
            isVuln = false;
        } else if (version.equals(high)) {
            isVuln = true;
        } else if (head.isEmpty()) {
            //  if jar-version Lower than any known Vi
            isVuln = true;
        } else if (tail.isEmpty()) {
            //  if jar-version higher than any known Vi
            isVuln =false;
        } else {
            // The three checks below run in order and the last match wins: a later version on the
            // branch of high makes it vulnerable again, even after the earlier checks cleared it.
            String lowFirstDigit = firstVersionDigit(low);
            String versionFirstDigit = firstVersionDigit(version);
            if (isLaterOnBranch(low, version)) {
                //  jar-version is a later version on the branch of the lower neighbour
                isVuln = false;
            }
            if (lowFirstDigit.equalsIgnoreCase(versionFirstDigit)
                    // Lower neighbour shares the first version component
                    // and is suffixed by a range qualifier
                    &&
                    (low.endsWith("<=") || low.endsWith("<"))) {
                isVuln = false;
            }
            if (isLaterOnBranch(version, high)) {
                isVuln=true;
            }
        }

        return isVuln;
    }

    /**
     * Text before the first '.', or the whole string when there is none; e.g. "2.8.1" gives "2".
     */
    private static String firstVersionDigit(String s) {
        int i = s.indexOf('.');
        if (i>=0) return s.substring(0, i);
        return s;
    }

    /**
     * Answers the question: "Is {@code leaf} a later version on the same branch as {@code branch}"?
     * <p><ul>
     * <li> isLaterOnBranch("2.1",  "2.1.1") == true
     * <li> isLaterOnBranch("2.1",  "2.1.2") == true
     * </ul>
     *
     * @param branch The hypothetical version left-hand side
     * @param leaf The hypothetical version right-hand side
     * @return  True if {@code leaf} is a later version on the branch of {@code branch}.
     */
    public static boolean isLaterOnBranch(String branch, String leaf) {
        if (branch==null||leaf==null) {
            return false;
        }
        // The stripped branch is used for every comparison below.
        branch = VersionComparator.stripSpecialSuffix(branch);
        if (branch.equals(leaf)) {
            return false;
        }
        // A branch equal to leaf plus "<=" counts as the same branch.
        if (branch.equals(leaf + "<=")) {
            return true;
        }
        // A string prefix that ends where a part ends is enough, e.g. branch "2.1" with leaf
        // "2.1.1" (but not "2.10").
        if (leaf.startsWith(branch) && !Character.isDigit(leaf.charAt(branch.length()))) {
            return true;
        }
        // Let's examine the two versions to determine if leaf is in the same 'designated-branch'
        // as branch.   EG:   Branch=2.8   Leaf=2.8.17  is YES Same Branch,
        //                    Branch=2.8   Leaf=2.7.5-rc  is NO Different Branch.
        int c = VersionComparator.COMPARE_VERSION_STRINGS.compare(leaf, branch);
        // Only a leaf that sorts after the branch can be later on it.
        if (c > 0) {
            String[] branchSplit = VersionComparator.split(branch);
            String[] leafSplit = VersionComparator.split(leaf);
            int len = Math.max(branchSplit.length - 2, leafSplit.length - 2);
            int lastBranchIndex = branchSplit.length - 2;
            for (int i = 0; i < len; i++) {
                String branchPart = branchSplit[i];
                // A "<=" qualifier on a branch part is ignored when comparing parts.
                if (branchPart.endsWith("<=")) {
                    branchPart = branchPart.substring(0, branchPart.length() - 2);
                }
                String leafPart = leafSplit[i];
                if (!branchPart.equals(leafPart)) {
                    // The first differing part decides: true only at the last branch part, and
                    // only when the leaf's part is not lower.
                    return (i == lastBranchIndex)
                            && (VersionComparator.COMPARE_VERSION_STRINGS.compare(leafPart, branchPart) >= 0);
                }
            }
            return (len >= lastBranchIndex);
        }
        return false;
    }

    /**
     * Returns true for version strings like "0.0" or "00.00"
     *
     * @param version what to test
     * @return true if the given {@code version} is composed of all zeroed sequences.
     */
    static boolean allZeroes(String version) {
        // A true result needs a non-blank string that splits into more than one part, each made
        // only of '0' characters; null and blank give false.
        version = (version == null) ? "" : version.trim();
        String[] split = VersionComparator.split(version);
        for (String s : split) {
            s = (s == null) ? "" : s.trim();
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                if (ch != '0') {
                    return false;
                }
            }
        }
        return !"".equals(version) && split.length > 1;
    }


    /**
     * Decides whether {@code s2}, the version sorted just before {@code s1}, ends a sequence of
     * vulnerable versions and should therefore be retained.
     *
     * @param s1 a vulnerable version given by the nvd
     * @param s2 the preceding vulnerable version given by the nvd
     * @return true if {@code s2} terminates a sequence
     */
    private static boolean sequenceTerminator(String s1, String s2) {
        // A preceding version qualified with "<=" always ends a sequence.
        if (s2.endsWith("<=")) {
            return true;
        }
        String[] split1 = VersionComparator.split(s1);
        String[] split2 = VersionComparator.split(s2);
        int maxLen = Math.max(split1.length, split2.length);
        int minLen = Math.min(split1.length, split2.length);
        // diffPos is the first part where the two differ, or minLen when one is a prefix of the
        // other.
        int diffPos = minLen;
        for (int i = 0; i < minLen; i++) {
            String t1 = split1[i];
            String t2 = split2[i];
            if (!t1.equals(t2)) {
                diffPos = i;
                break;
            }
        }
        // s2 is kept only if that part lies more than two parts before the end of the longer split
        // and both have a part there, neither of them empty.
        return (diffPos < maxLen - 2) && diffPos < minLen &&
                !"".equals(split1[diffPos]) &&
                !"".equals(split2[diffPos]);
    }

    @Override
    public String toString() {
        return "VR=" + vulnSet + " min=" + minAffectedVersion;
    }

    public static String extractNameFromJar(String jarName) {
        return splitIntoNameAndVersion(jarName)[0];
    }

    /**
     * Example: "lib/commons.codec-1.11.jar" gives name "commons.codec" and version "1.11". Without
     * a version, the last '.'-segment is dropped and the version is null.
     */
    private static String[] splitIntoNameAndVersion(String jarName) {
        // commons.codec-1.11.jar
        for (; ; ) {
            // Trailing '/' or '\\' are dropped first so the last path segment is the file name; an
            // input made only of slashes ends up empty.
            if (jarName.length() > 0) {
                char last = jarName.charAt(jarName.length() - 1);
                if (last != '/' && last != '\\') {
                    break;
                }
            } else {
                break;
            }
            jarName = jarName.substring(0, jarName.length() - 1);
        }
        int slashPos = jarName.lastIndexOf('/');
        int slash2Pos = jarName.lastIndexOf('\\');
        slashPos = Math.max(slashPos, slash2Pos);
        String name = (slashPos >= 0) ? jarName.substring(slashPos + 1) : jarName;
        String finalName = name;

        String version = null;
        // The text after the last '.' is treated as the extension and left out of the version
        // search.
        int idx = name.lastIndexOf('.');
        if (idx >= 0) {
            name = name.substring(0, idx);
            idx = -1;
            do {
                // find the first '-' that is followed by a digit
                idx = name.indexOf('-', idx + 1);

                if (idx >= 0 && idx + 1 < name.length()) {
                    char ch = name.charAt(idx + 1);
                    if (ch >= '0' && ch <= '9') {
                        break;
                    }
                } else if (idx < 0) {
                    break;
                }
            } while (true);
            if (idx >= 0) {
                version = name.substring(idx + 1);
            }
        }
        // Leading non-digits are removed; a version with no digits becomes null.
        version = stripCharsBeforeFirstDigit(version);
        String n;
        if (version != null) {
            // The name is everything before the last occurrence of the version, minus one trailing
            // '-'.
            idx = finalName.lastIndexOf(version);
            n = finalName.substring(0, idx);
            if (n.endsWith("-")) {
                n = n.substring(0, n.length() - 1);
            }
        } else {
            n = VersionRange.removeSuffix(finalName);
        }
        return new String[]{n, version};
    }

    /**
     * Index of the first ASCII digit, or -1 for null or digit-free input.
     */
    public static int firstDigit(String version) {
        if (version != null) {
            for (int c = 0; c < version.length(); c++) {
                char ch = version.charAt(c);
                if (ch >= '0' && ch <= '9') {
                    return c;
                }
            }
        }
        return -1;
    }


    /**
     * Null becomes "". The input is trimmed and its last '.'-segment dropped, e.g. "1.2.3" gives
     * "1.2"; without a '.' it is returned trimmed.
     */
    public static String removeSuffix(String version) {
        version = (version == null? "": version.trim());
        if (!"".equals(version)) {
            int i = version.lastIndexOf('.');
            if (i>=0) {
                version = version.substring(0, i);
            }
        }
        return version;
    }

    /**
     * Null input and strings without digits give null.
     */
    public static String stripCharsBeforeFirstDigit(String version) {
        int i = firstDigit(version);
        return (i >= 0)
                ? version.substring(i)  // strip lead alpha chars
                : null; // has no digits...
    }

}

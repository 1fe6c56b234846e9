/*
 * Holds one vulnerability record for a project, identified by a vulnerability id, a project id and
 * a canonicalised CVE id, together with its CVSS scores and an optional minimum affected version.
 * Callers build it through the constructor, then feed it versions with addVersion and
 * addUnvulnVersion. Affected versions go into one of two lists, NVD or other, and
 * vulnerableVersions merges them. equals and hashCode use the same three identity fields. Natural
 * order looks only at the CVE id, and COMPARE_BY_CVSS gives a highest-score-first order.
 * integrityFailure builds a sentinel record that isIntegrityFailure recognises by its CVE text.
 */
package com.beldevan.scan;

import com.beldevan.util.CRC64;
import com.beldevan.util.CVE;
import com.beldevan.util.NullSafe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class Vuln implements Comparable<Vuln> {

    static final String INTEGRITY_FAILED = "INTEGRITY-FAILED";
    /**
     * Vulnerability id shared by every integrity-failure sentinel, so those records differ only by
     * their project id.
     */
    static final long INTEGRITY_FAILED_CRC = CRC64.hash(INTEGRITY_FAILED);

    public static final Comparator<Vuln> COMPARE_BY_CVSS = new Comparator<Vuln>() {
        // reverse the definition of compare, so that vuln with the highest CVSS score floats to top of list.
        @Override
        public int compare(Vuln v1, Vuln v2) {
            Integer i1 = (v1 != null) ? v1.getScore() : null;
            Integer i2 = (v2 != null) ? v2.getScore() : null;
            // A tie on score falls back to NullSafe.compare on the two Vuln objects. The final
            // negation flips both the score order and this tie-break order.
            int c = NullSafe.compare(i1, i2);
            if (c == 0) {
                // Try again...
                c = NullSafe.compare(v1, v2);
            }
            return -c;
        }
    };

    public static Vuln integrityFailure(String mavenId) {
        // Both scores are 100, so getScore returns 100 for this record. The project id is the
        // CRC64 of the given Maven id.
        return new Vuln(
                INTEGRITY_FAILED_CRC,
                CRC64.hash(mavenId),
                INTEGRITY_FAILED, // cve-id
                100,
                100,
                null, // min affected version
                false,
                ""
        );
    }

    public static boolean isIntegrityFailure(Vuln v) {
        // Checks the canonicalised cve field against the sentinel text, not against the sentinel
        // ids.
        return INTEGRITY_FAILED.equals(v.cve);
    }

    public final long vulnId;
    public final long projId;
    public final String cve;
    public final Integer cvss2;
    public final Integer cvss3;
    public final String minAffectedVersion;
    public final boolean nvd;
    public final String description;
    public final List<String> nvdVersions = new ArrayList<String>();
    public final List<String> otherVersions = new ArrayList<String>();
    public final List<String> unvulns = new ArrayList<String>();

    public Vuln(
            long vulnId,
            long projId,
            String cve,
            Integer cvss2,
            Integer cvss3,
            String minAffectedVersion,
            boolean nvd,
            String description) {
        this.vulnId = vulnId;
        this.projId = projId;
        this.cve = (cve != null) ? CVE.canonicalizeCve(cve) : "";
        this.cvss2 = cvss2;
        this.cvss3 = cvss3;
        this.minAffectedVersion = minAffectedVersion;
        this.nvd = nvd;
        this.description = description;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, which keeps hashCode consistent with equality.
        return Objects.hash(vulnId, projId, cve);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Vuln) {
            Vuln v = (Vuln) o;
            return (v.projId == projId) && (v.vulnId == vulnId) && v.cve.equals(cve);
        }
        return false;
    }

    @Override
    public int compareTo(Vuln v) {
        if (v == null) return -1;
        // Two records with the same CVE id compare as 0 even when their projects differ and equals
        // is false.
        return cve.compareTo(v.cve);
    }

    public List<String> vulnerableVersions() {
        // Returns a new list with the NVD versions first, then the others, so changing it leaves
        // the record's lists untouched.
        List<String> list = new ArrayList<String>(nvdVersions);
        list.addAll(otherVersions);
        return list;
    }

    public String getMinAffectedVersion() {
        return minAffectedVersion;
    }

    public void addVersion(String v, Boolean isNvd) {
        // A null flag counts as non-NVD.
        if (isNvd != null && isNvd) {
            nvdVersions.add(v);
        } else {
            otherVersions.add(v);
        }
    }

    public Integer getScore() {
        // Takes the higher score when both are present, otherwise whichever one is set, and null
        // when neither is.
        if ((cvss2 != null) && (cvss3 != null)) {
            return Math.max(cvss2, cvss3);
        } else if (cvss2 != null) {
            return cvss2;
        } else {
            return cvss3;
        }
    }

    public void addUnvulnVersion(String v) {
        unvulns.add(v);
    }

    @Override
    public String toString() {
        return cve;
    }
}

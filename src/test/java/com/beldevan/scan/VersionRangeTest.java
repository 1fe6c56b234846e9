/*
 * Tests the scanner's version handling: how VersionComparator.COMPARE_VERSION_STRINGS sorts
 * versions, its split and suffix helpers, how VersionRange.isVulnerable treats fixed, unvulnerable
 * and minimum versions, and lookups in a VulnDb read from a class-path resource. The three tests
 * share no state and can run in any order.
 */
package com.beldevan.scan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldevan.model.VersionComparator;
import com.beldevan.model.VulnRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class VersionRangeTest {

    @Test
    void versionOrder() {
        // The expected order shows that qualifier digits compare as numbers (beta9 before beta10,
        // 9 < 10), that a pre-release such as 2.0-alpha1 sorts before the plain 2.0, and that 2.9
        // sorts before 2.10.
        List<String> versions = new ArrayList<>(Arrays.asList("2.0.1", "2.10", "2.0", "2.0-beta10", "2.9", "2.0-beta9", "1.2.17", "2.0-alpha1"));
        versions.sort(VersionComparator.COMPARE_VERSION_STRINGS);
        assertEquals(Arrays.asList("1.2.17", "2.0-alpha1", "2.0-beta9", "2.0-beta10", "2.0", "2.0.1", "2.9", "2.10"), versions);

        // marks are left out of the order, but distinct strings stay apart
        assertTrue(VersionComparator.COMPARE_VERSION_STRINGS.compare("1.9", "2.0<=") < 0);
        assertTrue(VersionComparator.COMPARE_VERSION_STRINGS.compare("2.0<=", "2.0.1") < 0);
        assertEquals(3, new TreeSet<>(Arrays.asList("2.0", "2.0<", "2.0<=")).size());

        assertArrayEquals(new String[]{"2", "8", "10"}, VersionComparator.split("2.8.10"));
        // A lone trailing "<" is stripped, but a trailing "<=" is left as it is, as the next
        // assertion shows.
        assertEquals("2.8", VersionComparator.stripSpecialSuffix("2.8<"));
        assertEquals("2.8<=", VersionComparator.stripSpecialSuffix("2.8<="));
        // A dotted run of zeros counts as all zeroes, but the undotted "000" does not.
        assertTrue(VersionRange.allZeroes("0.0"));
        assertFalse(VersionRange.allZeroes("000"));
    }

    @Test
    void isVulnerableAroundFixMinimumAndUnvulnerableVersions() {
        // The arguments are the fixed versions, the unvulnerable versions and the minimum;
        // "2.15.0<=" makes 2.15.0 and later safe, 2.12.2 alone is exempted while 2.12.1 stays
        // vulnerable, and the minimum 2.0-beta9 is inclusive, so beta8 and 1.2.17 fall outside.
        VersionRange range = new VersionRange(Collections.singletonList("2.15.0<="), Collections.singletonList("2.12.2"), "2.0-beta9");
        assertTrue(range.isVulnerable("2.0-beta9"));
        assertTrue(range.isVulnerable("2.14.1"));
        assertFalse(range.isVulnerable("2.15.0"));
        assertFalse(range.isVulnerable("2.16.0"));
        assertFalse(range.isVulnerable("2.0-beta8"));
        assertFalse(range.isVulnerable("1.2.17"));
        assertFalse(range.isVulnerable("2.12.2"));
        assertTrue(range.isVulnerable("2.12.1"));

        // A "<=" mark on the minimum makes it exclusive, so 3.0 is safe while 3.1 is vulnerable.
        VersionRange exclusiveMinimum = new VersionRange(Collections.singletonList("3.2.2<="), null, "3.0<=");
        assertFalse(exclusiveMinimum.isVulnerable("3.0"));
        assertTrue(exclusiveMinimum.isVulnerable("3.1"));

        // With one list, "1.4<" marks 1.4 as the last vulnerable version, so 1.4 is vulnerable and
        // 1.5 is not.
        VersionRange lastVulnerable = new VersionRange(Collections.singletonList("1.4<"));
        assertTrue(lastVulnerable.isVulnerable("1.4"));
        assertFalse(lastVulnerable.isVulnerable("1.5"));

        // "2.1" is a text prefix of "2.10.0.1" but not on its branch
        assertFalse(new VersionRange(Arrays.asList("2.0", "2.10.0.1")).isVulnerable("2.1"));
        // The deeper entry on the same branch is itself still reported vulnerable.
        assertTrue(new VersionRange(Arrays.asList("1.2", "1.2.3.4.5")).isVulnerable("1.2.3.4.5"));
        // the report's VulnRange folds versions by the same rule
        assertEquals("1.2.3.4.5", new VulnRange(Arrays.asList("1.2", "1.2.3.4.5")).getMaxVersion());
    }

    @Test
    void vulnerabilityDataLookup() throws Exception {
        // The database is loaded from the resource "com/beldevan/scan/module-info", so this test
        // needs that file on the test class path.
        VulnDb d = VulnDb.load(VulnDb.class.getClassLoader().getResourceAsStream("com/beldevan/scan/module-info"));
        assertEquals("[CVE-2015-7501]", d.getVulnsByMavenId("commons-collections/commons-collections", "3.2.1").toString());
        assertTrue(d.getVulnsByMavenId("commons-collections/commons-collections", "3.2.2").isEmpty());
        // A blank version gives null, as does an unknown id, unlike a known id at a safe version,
        // which gives an empty list.
        assertNull(d.getVulnsByMavenId("commons-collections/commons-collections", " "));
        assertNull(d.getVulnsByMavenId("org.example/unknown", "1.0"));
        for (String version : Arrays.asList("31.1-jre", "20.0")) {
            assertEquals("[CVE-2020-8908]", d.getVulnsByMavenId("com.google.guava/guava", version).toString(), version);
        }
        // The -jre and -android forms of 32.0.0 are treated alike, and so are later versions.
        for (String version : Arrays.asList("32.0.0-jre", "32.0.0-android", "32.0.1-jre", "33.0.0-jre")) {
            assertTrue(d.getVulnsByMavenId("com.google.guava/guava", version).isEmpty(), version);
        }
        // A non-Maven id with the "pyp:" prefix goes through the same lookup, and both matches are
        // listed.
        assertEquals("[CVE-2018-18074, CVE-2023-32681]", d.getVulnsByMavenId("pyp:Requests", "2.19.1").toString());
    }
}

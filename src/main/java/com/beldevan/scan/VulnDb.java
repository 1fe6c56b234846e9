package com.beldevan.scan;

import com.beldevan.util.CRC64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The vulnerability data: for each component id, its Vulns with their version ranges. The data is
 * UTF-8 text, one vulnerability a line, tab-separated: id, cve, cvss2, cvss3 (in tenths, may be
 * blank), minimum affected version, vulnerable versions, unvulnerable versions (both
 * comma-separated) and description. Lines starting with '#' are comments.
 */
public class VulnDb {

    private final Map<String, List<Vuln>> vulnsById = new HashMap<>();

    private VulnDb() {
    }

    public static VulnDb load(InputStream in) throws IOException {
        VulnDb d = new VulnDb();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Only a '#' in the first column marks a comment. A '#' after spaces does not.
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // The -1 limit keeps trailing empty fields. A blank description still gives 8
                // fields, and the check below holds.
                String[] f = line.split("\t", -1);
                // One short line fails the whole load. Fields past the eighth are ignored.
                if (f.length < 8) {
                    throw new IOException("Bad vulnerability line: " + line);
                }
                // Lower-cased as getVulnsByMavenId does, so lookups ignore case.
                String id = f[0].trim().toLowerCase(Locale.ENGLISH);
                Vuln v = new Vuln(CRC64.hash(f[1].trim()), CRC64.hash(id), f[1], score(f[2]), score(f[3]),
                        f[4].trim().isEmpty() ? null : f[4].trim(), true, f[7].trim());
                for (String version : versions(f[5])) {
                    v.addVersion(version, true);
                }
                for (String version : versions(f[6])) {
                    v.addUnvulnVersion(version);
                }
                // Several Vulns may share an id; they keep their file order.
                d.vulnsById.computeIfAbsent(id, k -> new ArrayList<>()).add(v);
            }
        }
        return d;
    }

    private static Integer score(String s) {
        // Blank gives null. A value that is not an integer, such as "9.8", throws
        // NumberFormatException and ends the load.
        return s.trim().isEmpty() ? null : Integer.valueOf(s.trim());
    }

    private static List<String> versions(String field) {
        List<String> list = new ArrayList<>();
        // Spaces and empty items are dropped: "1.0, ,1.1," gives 1.0 and 1.1.
        for (String s : field.split(",")) {
            if (!s.trim().isEmpty()) {
                list.add(s.trim());
            }
        }
        return list;
    }

    /**
     * The Vulns of a Maven "group/artifact" id, or "npm:", "pyp:" or "gem:" and a package name,
     * that affect this version; null for an unknown id or a blank version.
     */
    public Set<Vuln> getVulnsByMavenId(String id, String version) {
        List<Vuln> vulns = (id == null) ? null : vulnsById.get(id.trim().toLowerCase(Locale.ENGLISH));
        if (vulns == null || version == null || version.trim().isEmpty()) {
            // null means unknown or unversioned. An empty set means the id is known but this
            // version is not affected.
            return null;
        }
        version = version.trim();
        // A TreeSet orders by the Vuln's own ordering, and Vulns that compare equal keep just one.
        Set<Vuln> result = new TreeSet<>();
        for (Vuln v : vulns) {
            if (new VersionRange(v.vulnerableVersions(), v.unvulns, v.minAffectedVersion).isVulnerable(version)) {
                result.add(v);
            }
        }
        return result;
    }
}

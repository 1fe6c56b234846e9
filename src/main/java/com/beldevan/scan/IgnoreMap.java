package com.beldevan.scan;

import com.beldevan.util.Bytes;
import com.beldevan.util.CVE;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The CVE ignore list: ".mergebase.ignore" in the working folder, else "~/.mergebase/ignore". A
 * line holds a CVE id, alone to ignore it everywhere, or followed by the result label (as the scan
 * prints it) it is ignored for. Lines starting with '#' are comments.
 */
public final class IgnoreMap {

    private IgnoreMap() {
    }

    /**
     * Keyed by CVE; an empty set means the CVE is ignored everywhere.
     */
    public static Map<String, Set<String>> readIgnoreMap() throws IOException {
        Map<String, Set<String>> map = new HashMap<>();
        File f = new File(".mergebase.ignore");
        // The working-folder file wins. The home file is read only when it is absent; the two are
        // never merged.
        if (!f.isFile()) {
            f = new File(System.getProperty("user.home"), ".mergebase/ignore");
        }
        if (!f.isFile()) {
            return map;
        }
        Set<String> everywhere = new HashSet<>();
        BufferedReader br = new BufferedReader(new StringReader(Bytes.fileToString(f)));
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Splits at the first run of whitespace only, so a label may hold spaces.
            String[] cveAndLabel = line.split("\\s+", 2);
            String cve = CVE.canonicalizeCve(cveAndLabel[0]);
            // Label lines create the key too, so every listed CVE is in the map.
            Set<String> labels = map.computeIfAbsent(cve, k -> new HashSet<>());
            if (cveAndLabel.length == 1) {
                everywhere.add(cve);
            } else {
                labels.add(cveAndLabel[1].trim());
            }
        }
        // Cleared after all lines are read, so a bare CVE line wins wherever it appears in the
        // file.
        for (String cve : everywhere) {
            map.get(cve).clear();
        }
        return map;
    }
}

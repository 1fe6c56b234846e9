/*
 * Renders the path-to-vulnerabilities map from Stats as a text, JSON, XML or CSV report, written
 * to a file or to standard output. It can also write a JSON comparison of its CVE ids against
 * another tool's results. displayReport picks the format and delegates to generateReport. Text
 * mode splits paths into score bands using filter and filterItems, prints each band with
 * formatResult, then prints a per-band CVE list through flatten and printCVEs. The other formats
 * invert the map with rotate so each vulnerability lists its paths, and split each path with
 * extractArtifactAndPath. The static verbose flag is set by displayReport and read by
 * formatResult, and scores are integers in tenths, so decimal(75) gives "7.5".
 */
package com.beldevan.report;

import com.beldevan.model.VersionComparator;
import com.beldevan.model.VulnRange;
import com.beldevan.process.ProcessingOptions;
import com.beldevan.process.Stats;
import com.beldevan.scan.Vuln;
import com.beldevan.util.CVE;
import com.beldevan.util.Java2Json;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class StandardReport {

    /**
     * Fifty-column padding that formatResult overwrites from the left so the path starts in the
     * same column on every line.
     */
    private static final String SPACES_50 = "                                                  ";
    /**
     * Static and shared: displayReport sets it before generating output, and formatResult reads it
     * to decide whether long vulnerability lists are collapsed.
     */
    private static boolean verbose = false;


    /**
     * Chooses the output target and format from the options, writes the report, then optionally
     * writes the comparison file; streams are flushed and closed in the finally block even when
     * writing fails.
     */
    public static void displayReport(ProcessingOptions options, Stats stats) throws IOException {
        final Map<String, Set<Vuln>> allVulns = stats.getVulnMap();

        PrintStream printStream = null;
        FileOutputStream fout = null;
        File outputFile = null;

        try {
            // A file target gets an autoflushing UTF-8 PrintStream; otherwise the report goes to
            // standard output.
            if (options.hasOutputFile()) {
                outputFile = new File(options.getOutputFile());
                fout = new FileOutputStream(outputFile);
                printStream = new PrintStream(fout, true, "UTF-8");
            } else {
                printStream = System.out;
            }
            // Must run before generateReport, because formatResult reads verbose while text output
            // is built.
            verbose = options.isVerbose();
            if (stats.vulns > 0) {
                if (options.isXmlMode()) {
                    printStream.println(generateReport(allVulns, "xml"));
                } else if (options.isCsvMode()) {
                    printStream.println(generateReport(allVulns, "csv"));
                } else if (options.isJsonMode()) {
                    // generateReport builds JSON by joining separately formatted fragments;
                    // parsing and re-formatting the whole string yields one uniformly indented
                    // document.
                    String json = generateReport(allVulns, "json");
                    Object o = Java2Json.parse(json);
                    printStream.println(Java2Json.format(true, o));
                } else {
                    printStream.println(generateReport(allVulns, "txt"));
                }
            } else {
                // The threshold is in tenths, so a threshold of 70 prints as "7.0".
                printStream.println("\n  Mergebase found no vulnerabilities (with CVSS score > " + decimal(options.getCvssThreshold()) + ").\n");
            }

            if (options.hasCompareFile()) {
                Set<String> oursRaw = collectCves(allVulns);
                Set<String> theirsRaw = CVE.extractCompetingCVEs(new File(options.getCompareFile()));

                // Sorted with the version-string comparator so the comparison output is ordered
                // consistently; TreeSet also drops ids the comparator treats as equal.
                Set<String> ours = new TreeSet<>(VersionComparator.COMPARE_VERSION_STRINGS);
                Set<String> theirs = new TreeSet<>(VersionComparator.COMPARE_VERSION_STRINGS);
                Set<String> both = new TreeSet<>(VersionComparator.COMPARE_VERSION_STRINGS);

                ours.addAll(oursRaw);
                theirs.addAll(theirsRaw);

                // Intersection is taken before the removals, which depend on it; for ours {A,B}
                // and theirs {B,C} this gives both {B}, ours {A}, theirs {C}.
                both.addAll(ours);
                both.retainAll(theirs);
                ours.removeAll(both);
                theirs.removeAll(both);


                // LinkedHashMap keeps the keys in insertion order in the written JSON.
                Map output = new LinkedHashMap<>();
                output.put("both", both);
                output.put("both.count", both.size());
                output.put("mergebase.only", ours);
                output.put("mergebase.only.count", ours.size());
                output.put("other.only", theirs);
                output.put("other.only.count", theirs.size());
                // Only this scanner's side is filtered by the threshold, so the warnings explain
                // why the two sides may differ.
                if (options.getCvssThreshold() > 0) {
                    output.put("warning.line.1", "Mergebase scanner ran with --threshold=" + decimal(options.getCvssThreshold()));
                    output.put("warning.line.2", "This means Mergebase results were filtered to remove all CVE records with CVSS scores < THRESHOLD");
                }
                String outputString = Java2Json.format(true, output) + "\n";
                // Always written under a fixed name in the working directory, separate from the
                // main report target.
                File f = new File("mergebase.compare.json");
                FileOutputStream compareOut = new FileOutputStream(f);
                compareOut.write(outputString.getBytes(StandardCharsets.UTF_8));
                compareOut.close();
                System.err.println("Wrote compareFile to: " + f.getCanonicalPath());
            }

        } finally {
            if (printStream != null) {
                printStream.flush();
                printStream.close();
            }
            if (fout != null) {
                fout.flush();
                fout.close();
                // The confirmation goes to standard error so it does not mix into a report printed
                // on standard output.
                System.err.println("Wrote vuln report to outputFile: " + outputFile.getCanonicalPath());
            }
        }
    }


    /**
     * Removes one outer pair only when the first character opens and the last closes a bracket;
     * the kinds need not match, so "(x]" becomes "x". Strings of length two or less come back
     * unchanged, so "[]" survives for formatResult to test.
     */
    public static String stripLeadingAndTrailingBrackets(String s) {
        if (s != null && s.length() > 2) {
            char c1 = s.charAt(0);
            char c2 = s.charAt(s.length() - 1);

            boolean b1 = c1 == '[' || c1 == '(' || c1 == '{';
            boolean b2 = c2 == ']' || c2 == ')' || c2 == '}';

            if (b1 && b2) {
                return s.substring(1, s.length() - 1);
            }
        }
        return s;
    }

    /**
     * Splits a tenths value into whole and fractional digits: 75 gives "7.5", 100 gives "10.0".
     */
    public static String decimal(int i) {
        int small = i % 10;
        int big = i / 10;
        return big + "." + small;

    }


    /**
     * Collects the CVE ids of all vulns in the map.
     */
    private static Set<String> collectCves(Map<String, Set<Vuln>> data) {
        // A HashSet removes CVE ids repeated across paths; displayReport applies the sorted order
        // afterwards.
        HashSet<String> cves = new HashSet<>();
        for (Set<Vuln> set : data.values()) {
            for (Vuln v : set) {
                cves.add(v.cve);
            }
        }
        return cves;
    }

    /**
     * Returns a filtered copy that keeps the path order of the input map; a null map gives null.
     */
    public static Map<String, Set<Vuln>> filter(Map<String, Set<Vuln>> map, int low, int highExclusive) {
        LinkedHashMap<String, Set<Vuln>> filtered = null;
        if (map != null) {
            filtered = new LinkedHashMap<>();
            for (Map.Entry<String, Set<Vuln>> entry : map.entrySet()) {
                String k = entry.getKey();
                Set<Vuln> vals = entry.getValue();
                // The copy is needed because filterItems removes from the sets; generateReport
                // filters the same map five times, and pruning in place would empty the source
                // between bands.
                Set<Vuln> copy = new TreeSet<>(Collections.reverseOrder());
                copy.addAll(vals);
                filtered.put(k, copy);
            }
            filterItems(low, highExclusive, filtered);
        }
        return filtered;
    }

    /**
     * Keeps vulnerabilities with low <= score < highExclusive and drops paths left with none, so
     * band headers count only affected paths; for example, a score of 85 survives the range 80 to
     * 90.
     */
    private static void filterItems(int low, int highExclusive, Map<String, Set<Vuln>> map) {
        Iterator<Map.Entry<String, Set<Vuln>>> mapit = map.entrySet().iterator();
        while (mapit.hasNext()) {
            Map.Entry<String, Set<Vuln>> entry = mapit.next();
            Set<Vuln> set = entry.getValue();
            Iterator<Vuln> it = set.iterator();
            while (it.hasNext()) {
                Vuln v = it.next();
                Integer score = v.getScore();
                if (score == null) {
                    // Null scores count as 100, which places unscored vulnerabilities in the
                    // CRITICAL band of 90 to 101.
                    score = 100; // if no score avail, show it
                }
                if (score < low || score >= highExclusive) {
                    it.remove(); // outside range
                }
            }
            if (set.isEmpty()) {
                mapit.remove();
            }
        }
    }


    /**
     * Builds one text line: the vulnerability list padded to 50 columns, then the path. When not
     * verbose and there are more than three entries, only the first two are shown, plus a
     * placeholder reading "N more..." where N is size minus two; five vulnerabilities give two
     * names and "3 more...". Exactly three are all shown.
     */
    public static String formatResult(Set<Vuln> result, String zipName) {
        int resultSize = result != null ? result.size() : 0;
        String s = result != null ? result.toString() : "[]";
        StringBuilder buf = new StringBuilder(SPACES_50);
        if (resultSize > 3 && !verbose) { // handle case when many vulns found
            ArrayList<Vuln> list = new ArrayList<>();
            Iterator<Vuln> it = result.iterator();
            list.add(it.next()); // always avail if set.size > 3
            list.add(it.next()); // always avail if set.size > 3
            int more = result.size() - 2;
            list.add(new Vuln(0L, 0L, more + " more...", 100, 100, null, false, ""));
            s = list.toString();
        }
        // A set's toString is bracketed; an empty set stays "[]" because it is too short to strip,
        // so it is mapped to an empty string.
        s = stripLeadingAndTrailingBrackets(s);
        if ("[]".equals(s)) s = "";

        // For a 20-character list, the first 20 padding characters are overwritten and 30 spaces
        // remain before the path.
        if (s.length() < 50) {  // if s wont fit pad with spaces, else use just one space
            buf.replace(0, s.length(), s);
        } else {
            buf = new StringBuilder(s);
            buf.append(' ');
        }
        return buf.append(zipName).toString();
    }

    /**
     * Appends a band header whose count is the number of paths, not vulnerabilities, followed by
     * one formatResult line per path. It appends nothing for an empty band, and returns the
     * filtered map for the CVE overview.
     */
    private static Map<String, Set<Vuln>> getAndPrintFilteredVulnMap(Map<String, Set<Vuln>> allResults, int low, int highExclusive, String severity, StringBuilder buf) {
        Map<String, Set<Vuln>> vulnMap = filter(allResults, low, highExclusive);    // filter on range of CVSS score
        if (!vulnMap.isEmpty()) {
            buf.append("  " + severity + " (" + vulnMap.size() + ")\n");
            buf.append("  -----\n");
            for (Map.Entry<String, Set<Vuln>> entry : vulnMap.entrySet()) {
                buf.append("  " + formatResult(entry.getValue(), entry.getKey())).append('\n');
            }
            buf.append('\n');
        }
        return vulnMap;
    }

    /**
     * Merges the given sets of vulns into one set, in reverse natural order.
     */
    public static Set<Vuln> flatten(Collection<Set<Vuln>> values) {
        TreeSet<Vuln> set = new TreeSet<>(Collections.reverseOrder());
        for (Set<Vuln> vulns : values) {
            set.addAll(vulns);  // automatically filters duplicates
        }
        return set;
    }


    /**
     * Here the count is of distinct vulnerabilities in the band, all printed on one line through
     * Vuln's toString.
     */
    private static void printCVEs(Set<Vuln> vulnSet, String severity, StringBuilder out) {
        if (!vulnSet.isEmpty()) {
            out.append("  " + severity + " (" + vulnSet.size() + ")\n");
            out.append("  -----\n");
            out.append("  ").append(stripLeadingAndTrailingBrackets(vulnSet.toString())).append('\n');
            out.append('\n');
        }
    }


    /**
     * Any format other than "txt", "txt-summary", "json" or "xml" falls through to CSV, matched
     * case-insensitively.
     */
    private static String generateReport(Map<String, Set<Vuln>> vulnsMap, String format) throws IOException {
        // The header order must match the argument order of printRecord in the CSV branch.
        CSVFormat csvFormat = CSVFormat.DEFAULT.withHeader("vuln", "severity", "cvss2", "cvss3", "fixVersion", "maxVulnerableVersion", "artifact", "path", "href", "description");

        boolean isTextSummary = "txt-summary".equalsIgnoreCase(format);
        boolean isText = isTextSummary || "txt".equalsIgnoreCase(format);
        boolean isJson = "json".equalsIgnoreCase(format);
        boolean isXml = "xml".equalsIgnoreCase(format);
        boolean isCsv = !isText && !isJson && !isXml;

        StringBuilder out = new StringBuilder(8 * 1024);
        if (isJson) {
            out.append("[\n");
        } else if (isXml) {
            out.append("<vulns>\n");
        }
        if (isText) {
            // =============================== TEXT OUTPUT ========================
            out.append("\n\n\n");
            out.append("  Vulnerable Files Overview\n");
            out.append("  =========================\n\n");

            // The bands are contiguous: 0 to 40, 40 to 70, 70 to 80, 80 to 90 and 90 to 101, upper
            // bounds exclusive. A score of 100 is CRITICAL and 39 is LOW.
            Map<String, Set<Vuln>> crit = getAndPrintFilteredVulnMap(vulnsMap, 90, 101, "CRITICAL", out);
            Map<String, Set<Vuln>> exhi = getAndPrintFilteredVulnMap(vulnsMap, 80, 90, "EXTRA-HIGH", out);
            Map<String, Set<Vuln>> high = getAndPrintFilteredVulnMap(vulnsMap, 70, 80, "HIGH", out);
            Map<String, Set<Vuln>> med = getAndPrintFilteredVulnMap(vulnsMap, 40, 70, "MEDIUM", out);
            Map<String, Set<Vuln>> low = getAndPrintFilteredVulnMap(vulnsMap, 0, 40, "LOW", out);

            // Summary mode discards the file overview built so far, so only the CVE overview
            // remains.
            if (isTextSummary) {
                out = new StringBuilder(8 * 1024);

            }
            out.append("\n\n\n");
            out.append("  CVEs Overview\n");
            out.append("  =========================\n");
            // The CVE overview reuses the band maps from the file overview, so both sections place
            // each vulnerability in the same band.
            printCVEs(flatten(crit.values()), "CRITICAL", out);
            printCVEs(flatten(exhi.values()), "EXTRA-HIGH", out);
            printCVEs(flatten(high.values()), "HIGH", out);
            printCVEs(flatten(med.values()), "MEDIUM", out);
            printCVEs(flatten(low.values()), "LOW", out);
            out.append("\n");

        } else {
            // =============================== JSON / XML / CSV OUTPUT ========================
            CSVPrinter printer = isCsv ? new CSVPrinter(out, csvFormat) : null;
            // After inversion, each vulnerability appears once, with its sorted set of paths,
            // ordered by score.
            Map<Vuln, Set<String>> m = rotate(vulnsMap);

            for (Map.Entry<Vuln, Set<String>> entry : m.entrySet()) {
                Vuln v = entry.getKey();
                Set<String> actualPaths = new TreeSet<>();
                Set<String> actualArtifacts = new TreeSet<>();

                Set<String> paths = entry.getValue();
                // Each path string is split into outer path and inner artifact; empty parts are
                // dropped, and the TreeSets sort and deduplicate them.
                for (String s : paths) {
                    String[] pair = extractArtifactAndPath(s);
                    String artifact = pair[0];
                    String path = pair[1];
                    if (!"".equals(path)) {
                        actualPaths.add(path);
                    }
                    if (!"".equals(artifact)) {
                        actualArtifacts.add(artifact);
                    }
                }
                String cve = v.cve;
                Number cvss2 = v.cvss2;
                Number cvss3 = v.cvss3;
                Number severity = v.getScore();
                String description = v.description;
                String href = null;
                // Only entries with a description get a link; without one, href stays null and
                // prints as "NULL" in XML.
                if (description != null && !"".equals(description)) { // if real vuln
                    href = "https://nvd.nist.gov/vuln/detail/" + cve;
                }
                // The maximum version string from the range may carry a trailing "<" or "<="
                // marker.
                VulnRange vr = new VulnRange(v.vulnerableVersions());
                String max = vr.hasMaxVersion() ? vr.getMaxVersion().trim() : "";
                String fix = "";

                // "<=" ends in "=", so it never matches the first branch. With "2.3 <" the result
                // is max "2.3"; with "2.3 <=" it is fix "2.3" and max "".
                if (max.endsWith("<")) {
                    max = max.substring(0, max.length() - 1).trim(); // trim off trailing <
                } else if (max.endsWith("<=")) {
                    fix = max.substring(0, max.length() - 2).trim(); // trim off trailing <= and treat version as fix
                    max = "";
                }


                // Each object is formatted on its own and followed by ",\n", which is trimmed
                // after the loop.
                if (isJson) {
                    Map vuln = new LinkedHashMap<>();
                    vuln.put("vuln", cve);
                    vuln.put("severity", severity);
                    vuln.put("cvss2", cvss2);
                    vuln.put("cvss3", cvss3);
                    vuln.put("fixVersion", fix);
                    vuln.put("maxVulnerableVersion", max);
                    vuln.put("artifacts", actualArtifacts);
                    vuln.put("paths", actualPaths);
                    vuln.put("href", href);
                    vuln.put("description", description);
                    out.append(Java2Json.format(true, vuln));
                    out.append(",\n");
                } else if (isXml) {
                    // The XML is built by hand: every value passes through safeForXml, and null
                    // values appear as the text "NULL".
                    out.append("\n<vuln>");
                    out.append("\n  <cve>").append(safeForXml(cve)).append("</cve>");
                    out.append("\n  <severity>").append(safeForXml(severity)).append("</severity>");
                    out.append("\n  <cvss2>").append(safeForXml(cvss2)).append("</cvss2>");
                    out.append("\n  <cvss3>").append(safeForXml(cvss3)).append("</cvss3>");
                    out.append("\n  <fixVersion>").append(safeForXml(fix)).append("</fixVersion>");
                    out.append("\n  <maxVulnerableVersion>").append(safeForXml(max)).append("</maxVulnerableVersion>");
                    out.append("\n  <artifacts>");
                    for (String a : actualArtifacts) {
                        out.append("\n    <artifact>").append(safeForXml(a)).append("</artifact>");
                    }
                    out.append("\n  </artifacts>");
                    out.append("\n  <paths>");
                    for (String p : actualPaths) {
                        out.append("\n    <path>").append(safeForXml(p)).append("</path>");
                    }
                    out.append("\n  </paths>");
                    out.append("\n  <href>").append(safeForXml(href)).append("</href>");
                    out.append("\n  <description>").append(safeForXml(description)).append("</description>");
                    out.append("\n</vuln>");
                } else {
                    // =============================== CSV ========================
                    // Each vulnerability has 1 or 'more' paths associated with it. The CSV output is flattened
                    // so as to show 1 vulnerability and 1 path per CSV record
                    for (String s : paths) {
                        // This uses the raw path strings rather than the deduplicated sets, so a
                        // vulnerability under three paths yields three records.
                        String[] pair = extractArtifactAndPath(s);
                        printer.printRecord(cve, severity, cvss2, cvss3, fix, max, pair[0], pair[1], href, description); // pair[0] is artifact, pair[1] is path
                    }
                }
            }

            if (isCsv) {
                printer.flush();
            } else if (isJson) {
                // The buffer starts as "[\n", so a length above 3 means at least one object was
                // appended; its trailing ",\n" is removed. With no entries the output is
                // "[\n\n]\n".
                if (out.length() > 3) {
                    out.deleteCharAt(out.length() - 1); // remove trailing newline
                    out.deleteCharAt(out.length() - 1); // remove comma
                }
                out.append("\n]\n");
            } else if (isXml) {
                out.append("\n</vulns>\n");
            }
        }

        return out.toString();
    }

    /**
     * Splits "outer/app.war(lib/x.jar)" into artifact "lib/x.jar" and path "outer/app.war". It
     * uses the first "(" and the last ")", so nested parentheses stay inside the artifact. A
     * missing ")" takes the rest of the string, and with no "(" the artifact is empty.
     */
    private static String[] extractArtifactAndPath(String path) {
        // input looks like "outer/path.jar(inner/artifact.jar)"
        String artifact = "";
        int x = path.indexOf("(");
        if (x >= 0) {
            int y = path.lastIndexOf(')');
            if (y >= 0) {
                artifact = path.substring(x + 1, y);
            } else {
                artifact = path.substring(x + 1);
            }
            path = path.substring(0, x);
        }
        path = path.trim();
        artifact = artifact.trim();
        return new String[]{artifact, path};


    }


    /**
     * Converts the number to text so both overloads share the same escaping and null handling.
     */
    private static String safeForXml(Number n) {
        return safeForXml(n != null ? n.toString() : null);
    }

    /**
     * "&" is replaced first so the "&" inside the entities added by later replacements is not
     * escaped again.
     */
    private static String safeForXml(String s) {
        if (s != null) {
            s = s.replace("&", "&amp;");
            s = s.replace("<", "&lt;");
            s = s.replace(">", "&gt;");
        } else {
            s = "NULL";
        }
        return s;
    }

    /**
     * Inverts path-to-vulnerabilities into vulnerability-to-paths in a TreeMap ordered by
     * Vuln.COMPARE_BY_CVSS; vulnerabilities that comparator treats as equal share one entry and
     * one path set.
     */
    private static Map<Vuln, Set<String>> rotate(Map<String, Set<Vuln>> m) {
        Map<Vuln, Set<String>> rotated = new TreeMap<>(Vuln.COMPARE_BY_CVSS); // ordered by CVSS score
        for (Map.Entry<String, Set<Vuln>> entry : m.entrySet()) {
            String path = entry.getKey();
            Set<Vuln> vulns = entry.getValue();

            for (Vuln v : vulns) {
                // The first time a vulnerability is seen it gets a new sorted path set; later
                // paths with the same vulnerability are added to it.
                Set<String> paths = rotated.computeIfAbsent(v, k -> new TreeSet<>());
                paths.add(path);
            }
        }
        return rotated;
    }


}

/*
 * Checks the command-line tool end to end: most tests build jars, wars or text files in a fresh
 * temporary folder with TestFiles, start the tool in a child JVM through Cli.run, and assert on
 * its exit code, printed text or written files. Cli.run also makes that folder the child's home,
 * so ignore files, caches and reports stay inside it. Argument checks run ProcessingOptions in
 * this JVM instead, and Replace and SHA512 are called directly through their main methods.
 */
package com.beldevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldevan.fixture.Greeter;
import com.beldevan.process.MergeBaseExitException;
import com.beldevan.process.ProcessingOptions;
import com.beldevan.util.Bytes;
import com.beldevan.util.Hasher;
import com.beldevan.util.Java2Json;
import com.beldevan.util.Replace;
import com.beldevan.util.SHA512;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line jobs, each started as a user starts it.
 */
class JobsTest {

    /**
     * Coordinates written into the pom of the test jars.
     */
    private static final String LOG4J = "org.apache.logging.log4j:log4j-core:2.14.1";
    /**
     * Label the tool prints for a jar with LOG4J's pom: file name, then group/artifact-version in
     * parentheses; assertions match it as a substring.
     */
    private static final String LOG4J_LABEL = "log4j-core-2.14.1.jar (org.apache.logging.log4j/log4j-core-2.14.1)";

    /**
     * JUnit gives each test a new folder, which is also the child's working folder and home.
     */
    @TempDir
    File dir;

    private static void write(File f, String s) throws IOException {
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    private File war() throws IOException {
        // The inner jar is built under tmp/ and only its bytes go into app.war as a WEB-INF/lib
        // entry, so the finding must be reported with the nested path.
        File lib = TestFiles.jar(new File(dir, "tmp/jackson-databind-2.12.1.jar"),
                "com.fasterxml.jackson.core:jackson-databind:2.12.1", Greeter.class);
        return TestFiles.zip(new File(dir, "app.war"),
                Collections.singletonMap("WEB-INF/lib/jackson-databind-2.12.1.jar", Bytes.fileToBytes(lib)));
    }

    @Test
    void scanReportsVulnerableFilesInJarsWarsAndFolders() throws Exception {
        TestFiles.jar(new File(dir, "lib/log4j-core-2.14.1.jar"), LOG4J, Greeter.class);
        TestFiles.jar(new File(dir, "clean-1.0.jar"), "com.example:clean:1.0", Greeter.class);
        war();
        Files.createDirectories(new File(dir, "lib/sub").toPath());
        // The link points from lib/sub back to lib, forming a loop; the folder scan must still end
        // within Cli's three-minute limit.
        Files.createSymbolicLink(new File(dir, "lib/sub/back").toPath(), new File("..").toPath());

        // -Dmb.test is passed first, so Cli.run makes it a system property of the child.
        Cli folder = Cli.run(dir, null, "-Dmb.test", "--mode=scan", "lib");
        // Exit code 1 goes with findings here, and 0 with a clean jar or --exitZero.
        assertEquals(1, folder.exit, folder.toString());
        assertTrue(folder.out.contains("lib/" + LOG4J_LABEL), folder.toString());
        // One finding in each of these severity groups is expected for the folder.
        assertTrue(folder.out.contains("CRITICAL (1)") && folder.out.contains("EXTRA-HIGH (1)")
                && folder.out.contains("MEDIUM (1)"), folder.toString());

        Cli war = Cli.run(dir, null, "-Dmb.test", "app.war");
        assertEquals(1, war.exit, war.toString());
        assertTrue(war.out.contains("CVE-2020-36518")
                && war.out.contains("app.war!/WEB-INF/lib/jackson-databind-2.12.1.jar"), war.toString());

        // The same war with findings exits 0 when --exitZero is given.
        assertEquals(0, Cli.run(dir, null, "-Dmb.test", "--exitZero", "app.war").exit);

        // A jar of poms only, with no class files; the second pom has no version, and the
        // versioned one must still produce its finding.
        Map<String, byte[]> poms = new LinkedHashMap<>();
        poms.put("META-INF/maven/log4j/pom.xml", TestFiles.pom(LOG4J));
        poms.put("META-INF/maven/unversioned/pom.xml", "<project><groupId>x</groupId><artifactId>y</artifactId></project>".getBytes(StandardCharsets.UTF_8));
        TestFiles.zip(new File(dir, "shaded.jar"), poms);
        Cli shaded = Cli.run(dir, null, "-Dmb.test", "shaded.jar");
        assertEquals(1, shaded.exit, shaded.toString());
        assertTrue(shaded.out.contains("CVE-2021-44228"), shaded.toString());

        Cli clean = Cli.run(dir, null, "-Dmb.test", "clean-1.0.jar");
        assertEquals(0, clean.exit, clean.toString());
        assertTrue(clean.out.contains("Mergebase found no vulnerabilities"), clean.toString());
    }

    @Test
    void reportFormsAndFilters() throws Exception {
        TestFiles.jar(new File(dir, "log4j-core-2.14.1.jar"), LOG4J, Greeter.class);

        // --outputFile writes the report into the working folder, here the test folder.
        Cli json = Cli.run(dir, null, "-Dmb.test", "--json", "--outputFile=Report.json", "log4j-core-2.14.1.jar");
        List<Map> vulns = (List<Map>) Java2Json.parse(Bytes.fileToString(new File(dir, "Report.json")));
        // Four findings for this jar, listed with CVE-2021-44228 first and its fixVersion 2.15.0.
        assertEquals(4, vulns.size(), json.toString());
        assertEquals("CVE-2021-44228", vulns.get(0).get("vuln"));
        assertEquals("2.15.0", vulns.get(0).get("fixVersion"));

        Cli csv = Cli.run(dir, null, "-Dmb.test", "--csv", "log4j-core-2.14.1.jar");
        assertTrue(csv.out.startsWith("vuln,severity,cvss2,cvss3,fixVersion"), csv.toString());
        // Header line plus one row per finding: 1 + 4 = 5 lines.
        assertEquals(5, csv.out.trim().split("\n").length, csv.toString());

        Cli xml = Cli.run(dir, null, "-Dmb.test", "--xml", "log4j-core-2.14.1.jar");
        assertTrue(xml.out.contains("<vulns>") && xml.out.contains("<cve>CVE-2021-45105</cve>"), xml.toString());

        Cli threshold = Cli.run(dir, null, "-Dmb.test", "--threshold=9.5", "--verbose", "log4j-core-2.14.1.jar");
        // With --threshold=9.5, CVE-2021-44228 stays and CVE-2021-45046 is dropped.
        assertTrue(threshold.out.contains("CVE-2021-44228") && !threshold.out.contains("CVE-2021-45046"), threshold.toString());

        Cli quiet = Cli.run(dir, null, "-Dmb.test", "--quiet", "log4j-core-2.14.1.jar");
        assertEquals(1, quiet.exit);
        // --quiet prints nothing on either stream, yet still exits 1.
        assertEquals("", quiet.out + quiet.err);

        Cli noReport = Cli.run(dir, null, "-Dmb.test", "--noReport", "log4j-core-2.14.1.jar");
        // --noReport still prints the finding's label but leaves out the Overview section.
        assertTrue(noReport.out.contains(LOG4J_LABEL) && !noReport.out.contains("Overview"), noReport.toString());
    }

    @Test
    void ignoreListDropsCvesUnlessDisabled() throws Exception {
        TestFiles.jar(new File(dir, "log4j-core-2.14.1.jar"), LOG4J, Greeter.class);
        // Ignore file in the home folder: a comment line, a lower-case id with no label, an id
        // with this jar's label, and an id with another jar's label.
        write(new File(dir, ".mergebase.ignore"), "# accepted risks\ncve-2021-44228\n"
                + "CVE-2021-45046 " + LOG4J_LABEL + "\nCVE-2021-45105 other.jar (x/y-1.0)\n");

        Cli ignored = Cli.run(dir, null, "-Dmb.test", "--noReport", "--verbose", "log4j-core-2.14.1.jar");
        // The bare id and the id with this jar's label are both dropped; the id tied to other.jar
        // does not affect this jar.
        assertFalse(ignored.out.contains("CVE-2021-44228") || ignored.out.contains("CVE-2021-45046"), ignored.toString());
        assertTrue(ignored.out.contains("CVE-2021-45105"), ignored.toString());

        // --disableIgnore brings the ignored findings back.
        Cli disabled = Cli.run(dir, null, "-Dmb.test", "--noReport", "--verbose", "--disableIgnore", "log4j-core-2.14.1.jar");
        assertTrue(disabled.out.contains("CVE-2021-44228") && disabled.out.contains("CVE-2021-45046"), disabled.toString());
    }

    @Test
    void compareWritesComparisonFile() throws Exception {
        TestFiles.jar(new File(dir, "log4j-core-2.14.1.jar"), LOG4J, Greeter.class);
        // The other report's ids need not be upper case; cve-2021-44228 must still match the
        // tool's own finding.
        write(new File(dir, "Other.csv"), "id,severity\ncve-2021-44228,10\nCVE-2017-5645,9.0\n");

        Cli.run(dir, null, "-Dmb.test", "--compare=Other.csv", "log4j-core-2.14.1.jar");
        Map compare = Java2Json.parseToMap(Bytes.fileToString(new File(dir, "mergebase.compare.json")));
        // Each id is sorted by who found it: both, only the other report, or, counted, only the
        // tool.
        assertEquals(Collections.singletonList("CVE-2021-44228"), compare.get("both"));
        assertEquals(Collections.singletonList("CVE-2017-5645"), compare.get("other.only"));
        // Count of ids found only by the tool: four findings less the shared one gives 3.
        assertEquals(3L, compare.get("mergebase.only.count"));

        Cli.run(dir, null, "-Dmb.test", "--threshold=8.8", "--compare=Other.csv", "log4j-core-2.14.1.jar");
        compare = Java2Json.parseToMap(Bytes.fileToString(new File(dir, "mergebase.compare.json")));
        // With a threshold given, the comparison file gets a warning line ending with that
        // argument.
        assertTrue(String.valueOf(compare.get("warning.line.1")).endsWith("--threshold=8.8"), compare.toString());
    }

    @Test
    void checkIntegrityTakesVersionFromCachedProvenance() throws Exception {
        // The pom inside this jar names version 2.17.1.
        File jar = TestFiles.jar(new File(dir, "log4j.jar"), "org.apache.logging.log4j:log4j-core:2.17.1", Greeter.class);
        String hash = new Hasher().sha512_256(Bytes.fileToBytes(jar));
        // Cache file named by the jar's hash: the first two characters are a folder and the rest
        // the file name, under .mergebase/cache in the home folder.
        File cache = new File(dir, ".mergebase/cache/" + hash.substring(0, 2) + "/" + hash.substring(2));
        cache.getParentFile().mkdirs();
        // Cached versions for the artifact, each with three numbers; the test expects the tool to
        // settle on 2.14.1 rather than the pom's 2.17.1.
        write(cache, "{\"org.apache.logging.log4j/log4j-core\":{\"2.14.1\":[1.0,0.9,0.95],\"2.17.1\":[0.0,0.4,0.5]}}");

        // mb.url points at port 1 on loopback, so the run does not depend on a real server and the
        // cached entry is what the test relies on.
        Cli cli = Cli.run(dir, null, "-Dmb.test", "-Dmb.url=http://127.0.0.1:1", "--checkIntegrity", "--verbose", "--noReport", "log4j.jar");
        assertEquals(1, cli.exit, cli.toString());
        // Reported as an integrity failure, with the 2.14.1 findings and a label showing 2.14.1
        // for log4j.jar.
        assertTrue(cli.out.contains("INTEGRITY-FAILED") && cli.out.contains("CVE-2021-44228")
                && cli.out.contains("log4j.jar (org.apache.logging.log4j/log4j-core-2.14.1)"), cli.toString());
    }

    @Test
    void stdinReadsMavenAndGradleDependencyReports() throws Exception {
        // Gradle tree lines and Maven tree lines are mixed in one input; the jackson line carries
        // a version arrow.
        String reports = "compileClasspath\n"
                + "+--- commons-collections:commons-collections:3.2.1\n"
                + "\\--- com.fasterxml.jackson.core:jackson-databind:2.9.0 -> 2.13.3\n"
                + "[INFO] --- maven-dependency-plugin:3.6.1:tree (default-cli) @ demo ---\n"
                + "[INFO] com.example:demo:jar:1.0\n"
                + "[INFO] +- org.apache.logging.log4j:log4j-core:jar:2.14.1:compile\n"
                + "[INFO] \\- com.google.guava:guava:jar:32.1.2-jre:compile\n"
                + "[INFO] ------------------------------------------------------------------------\n";
        // The reports reach the tool on standard input, and each component found there is labelled
        // STDIN.
        Cli cli = Cli.run(dir, reports, "-Dmb.test", "--stdin", "--noReport");
        assertEquals(1, cli.exit, cli.toString());
        assertTrue(cli.out.contains("STDIN (org.apache.logging.log4j/log4j-core-2.14.1)")
                && cli.out.contains("CVE-2015-7501") && cli.out.contains("STDIN (commons-collections/commons-collections-3.2.1)"), cli.toString());
        // Neither guava nor the jackson arrow line may show up in the output.
        assertFalse(cli.out.contains("guava") || cli.out.contains("jackson"), cli.toString());
    }

    @Test
    void lockFilesInScannedFolder() throws Exception {
        File app = new File(dir, "app");
        app.mkdirs();
        // Three lock or requirement formats in one folder; requirements.txt uses extras and an
        // environment marker, and the Gemfile.lock has a line with a range as well as one pinned
        // spec.
        write(new File(app, "package-lock.json"), "{\"name\":\"app\",\"version\":\"1.0.0\",\"dependencies\":{\"lodash\":{\"version\":\"4.17.15\"}}}");
        write(new File(app, "requirements.txt"), "requests[socks]==2.19.1 ; python_version > '3'\nflask>=2.0\n");
        write(new File(app, "Gemfile.lock"), "GEM\n  specs:\n    rack (2.2.2)\n    rails (>= 6)\n");

        Cli cli = Cli.run(dir, null, "-Dmb.test", "--noReport", "app");
        assertEquals(1, cli.exit, cli.toString());
        // Each ecosystem has its own label prefix: NPM, PYP and GEM.
        assertTrue(cli.out.contains("NPM (lodash-4.17.15)") && cli.out.contains("CVE-2021-23337")
                && cli.out.contains("PYP (requests-2.19.1)") && cli.out.contains("GEM (rack-2.2.2)"), cli.toString());
    }

    @Test
    void profileIsSavedToIntelServer() throws Exception {
        TestFiles.jar(new File(dir, "log4j-core-2.14.1.jar"), LOG4J, Greeter.class);
        // The server answers every profile upload with the id 4242.
        try (ProfileServer server = new ProfileServer(4242)) {
            // Run without -Dmb.test; mb.customer is expected to arrive as the X-Authorization
            // header, as the tokens check below shows.
            Cli cli = Cli.run(dir, null, "-Dmb.customer=cust-7", "-Dmb.url=" + server.url(), "--mode=profile", "log4j-core-2.14.1.jar");
            assertEquals(0, cli.exit, cli.toString());
            // Exactly one upload reached the server.
            assertEquals(Collections.singletonList("cust-7"), server.tokens);
            Map profile = Java2Json.parseToMap(server.bodies.get(0));
            // The uploaded profile is JSON whose appComponents list holds the jar, with its path
            // relative to the scanned folder.
            Map component = (Map) ((List) profile.get("appComponents")).get(0);
            assertEquals("log4j-core", component.get("artifactId"));
            assertEquals("log4j-core-2.14.1.jar", component.get("filePath"));
        }
    }

    /**
     * Only the argument parsing runs here, in this JVM: 0 when the constructor returns, otherwise
     * the exit code the thrown MergeBaseExitException carries.
     */
    private static int exitCode(String... args) {
        try {
            new ProcessingOptions(args);
            return 0;
        } catch (MergeBaseExitException e) {
            return e.getExitCode();
        }
    }

    @Test
    void argumentErrorsGiveTheirExitCodes() throws Exception {
        String existing = dir.getPath();
        // The property is cleared in finally, so later tests in this JVM do not see it.
        System.setProperty(ProcessingOptions.MB_TEST, "");
        try {
            assertEquals(100, exitCode());
            assertEquals(101, exitCode("--mode=scrub", existing));
            assertEquals(101, exitCode("--threshold=10.1", existing));
            assertEquals(101, exitCode("--compare=" + new File(dir, "missing.json"), existing));
            assertEquals(102, exitCode(new File(dir, "missing.jar").getPath()));
            assertEquals(104, exitCode("--checkIntegrity", "--stdin"));
            // The conflicting pair gives 104 in either order.
            assertEquals(104, exitCode("--stdin", "--checkIntegrity"));
            assertEquals(105, exitCode("--verbose", "--quiet"));
            assertEquals(106, exitCode("--fast", existing));
            // Option names and mode values are accepted in any letter case.
            assertEquals(0, exitCode("--MODE=Inoculate", "--threshold=7.5", existing));
        } finally {
            System.clearProperty(ProcessingOptions.MB_TEST);
        }
        // With the property cleared, arguments that gave 0 above give 200, so the result depends
        // on that property.
        assertEquals(200, exitCode(existing));

        // No arguments at all: exit 100 and the usage text.
        Cli none = Cli.run(dir, null, "-Dmb.test");
        assertEquals(100, none.exit);
        assertTrue(none.out.contains("Usage:"), none.toString());
    }

    @Test
    void replaceAndSha512FileTools() throws Exception {
        File props = new File(dir, "app.properties");
        write(props, "home=@HOME@\n");
        Replace.main(new String[]{props.getPath(), "@HOME@", "C:\\apps"});
        // In a .properties file the backslash in the replacement is doubled.
        assertEquals("home=C:\\\\apps\n", Bytes.fileToString(props));
        File text = new File(dir, "app.txt");
        write(text, "home=@HOME@\n");
        Replace.main(new String[]{text.getPath(), "@HOME@", "C:\\apps"});
        // In a plain text file the replacement is written unchanged.
        assertEquals("home=C:\\apps\n", Bytes.fileToString(text));

        File abc = new File(dir, "abc.txt");
        write(abc, "abc");
        PrintStream stdout = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // System.out is captured to read what SHA512.main prints, and restored in finally even if
        // it throws.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            SHA512.main(new String[]{abc.getPath()});
        } finally {
            System.setOut(stdout);
        }
        // The output line is the file's hash in Hasher's Base64 form, a tab, then the path.
        assertEquals("UwSOJoGUHvmbLim3a0x9q-TC0MY0_G1G4OLxMQfnryM\t" + abc.getPath(), buf.toString("UTF-8").trim());
    }
}

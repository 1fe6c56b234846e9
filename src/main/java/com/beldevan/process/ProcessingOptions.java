/*
 * Holds the settings for one run: mode, output format, CVSS threshold, compare and output files,
 * ignore map, paths to scan, service URL and customer token. The no-argument constructor reads
 * system properties and a bundled properties resource. The String[] constructor chains to it, then
 * parses command-line flags in order. Invalid input is reported as a MergeBaseExitException
 * carrying an exit code. The (Mode, boolean) constructor builds test options without any property
 * lookup. Only one of CSV, XML and JSON output can be on at a time.
 */
package com.beldevan.process;

import com.beldevan.InoculatorMain;
import com.beldevan.scan.IgnoreMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ProcessingOptions {

    /**
     * These are system property names. mb.customer and mb.url are also keys in the bundled
     * resource, while for mb.test only whether the property is present matters.
     */
    public static final String MB_CUSTOMER = "mb.customer";
    public static final String MB_URL = "mb.url";
    public static final String MB_TEST = "mb.test";
    public static final String DEFAULT_INTEL_HOST = "https://intel.scanvendor.example";
    /**
     * Stays SCAN unless --mode= or setMode changes it.
     */
    private Mode mode = Mode.SCAN;

    public enum Mode {
        INOCULATE, REVERT, SCAN, DEBUG, PROFILE
    }

    private boolean checkIntegrity = false;
    private boolean quiet = false;
    /**
     * Stored in tenths of a CVSS score, so --threshold=7.5 gives 75.
     */
    private int cvssThreshold = 0;
    private String compareFile = null;
    private String outputFile = null;
    private boolean verbose = false;
    private boolean xmlMode = false;
    private boolean csvMode = false;
    private boolean jsonMode = false;
    private boolean report = true;
    private boolean exitZero = false;
    private boolean parseTree = false;
    private boolean useStandardIn = false;

    private final String customerToken;
    private final String url;
    private final boolean debug;
    /**
     * Fixed when the options object is created, not when the scan runs.
     */
    private final Date timestamp = new Date();
    private Map<String, Set<String>> ignoreMap;
    /**
     * A set, so repeated paths collapse and their order is lost. Each entry keeps the argument
     * text as typed, including any "!" part.
     */
    private final Set<String> paths = new HashSet<>();
    private final boolean test;

    /**
     * Sets test to true, an empty token and the default URL without reading any property. The
     * ignore map is still loaded, falling back to an empty map on IOException.
     */
    public ProcessingOptions(Mode mode, boolean debug) {
        this.mode = mode;
        this.test = true;
        this.customerToken = "";
        this.url = DEFAULT_INTEL_HOST;
        this.debug = debug;

        try {
            ignoreMap = IgnoreMap.readIgnoreMap();
        } catch (IOException e) {
            ignoreMap = Collections.emptyMap();
        }
    }

    /**
     * test is true when mb.test is set to any value, and debug is true when a "debug" system
     * property exists. The customer token is only looked up outside test mode, where a missing
     * token throws with code 200.
     */
    public ProcessingOptions() throws MergeBaseExitException {
        test = System.getProperty(MB_TEST) != null;
        debug = System.getProperties().containsKey("debug");
        url = findUrl();

        if (test) {
            customerToken = "";
        } else {
            customerToken = findCustomerId();
        }

        try {
            ignoreMap = IgnoreMap.readIgnoreMap();
        } catch (IOException e) {
            ignoreMap = Collections.emptyMap();
        }
    }


    @SuppressWarnings("SameParameterValue")
    public ProcessingOptions(String[] args) throws MergeBaseExitException {
        this();
        if (args == null  || args.length == 0) {
            throw new MergeBaseExitException(null, 100);
        }

        for (String origArg : args) {
            // Lowercasing applies to matching only, so error messages show the lowercased flag.
            String arg = origArg.trim().toLowerCase();

            if ("--verbose".equals(arg)) {
                if (quiet) {
                    throw new MergeBaseExitException("Cannot specify both --quiet and --verbose", 105);
                }
                verbose = true;
                continue;
            }
            if ("--csv".equals(arg)) {
                // Each format setter clears the other two, so among --csv, --xml and --json the
                // last one given wins.
                setCsvMode(true);
                continue;
            }

            if ("--xml".equals(arg)) {
                setXmlMode(true);
                continue;
            }
            if ("--json".equals(arg)) {
                setJsonMode(true);
                continue;
            }



            if ("--exitzero".equals(arg)) {
                exitZero = true;
                continue;
            }


            if ("--checkintegrity".equals(arg)) {
                if (useStandardIn) {
                    throw new MergeBaseExitException("You cannot combine --checkIntegrity with --stdin", 104);
                }

                checkIntegrity = true; continue;
            }

            if ("--disableignore".equals(arg)) {
                // Empties the map loaded by the constructor, so no ignore entries apply to this
                // run.
                ignoreMap.clear();
                continue;
            }


            if ("--quiet".equals(arg)) {
                if (verbose) {
                    throw new MergeBaseExitException("Cannot specify both --quiet and --verbose", 105);
                }
                quiet = true;
                continue;
            }

            if ("--noreport".equals(arg)) { report = false; continue; }

            if ("--stdin".equals(arg)) {
                if (checkIntegrity) {
                    throw new MergeBaseExitException("You cannot combine --checkIntegrity with --stdin", 104);
                }

                useStandardIn = true; continue;
            }




            // Options that require arguments now:
            if (arg.startsWith("--mode=") ) {
                String mode = arg.substring("--mode=".length());

                try {
                        // The value was lowercased above and is uppercased back to match the enum,
                        // so any Mode constant name is accepted, for example "--mode=Inoculate"
                        // gives INOCULATE.
                        this.mode = Mode.valueOf(mode.toUpperCase());
                    } catch (IllegalArgumentException e) {
                        throw new MergeBaseExitException("Invalid mode: ["+mode +"] - must be scan, inoculate, or revert", 101);
                    }
                continue;
            }

            if ( arg.startsWith("--threshold=") ) {
                String tval = arg.substring("--threshold=".length());
                long l = 101;
                try {
                    // Worked values: "7.5" becomes 75, "10" becomes 100 and is kept, and "10.1"
                    // rounds to 101 and is rejected. Text that does not parse keeps 101 and is
                    // rejected too.
                    l = Math.round(Double.parseDouble(tval) * 10.0);
                } catch (Exception e) {
                    l = 101;
                }
                if (l > 100) {
                    throw new MergeBaseExitException("Invalid threshold: ["+tval +"] - must be decimal between 0.0 and 10.0", 101);
                }
                cvssThreshold = (int)l;
                continue;
            }


            if ( arg.startsWith("--compare=") ) {
                // The prefix was matched on the lowercased text but is cut from the original, so
                // the file name keeps its case. The file must be a readable regular file when the
                // arguments are parsed.
                String val = origArg.trim().substring("--compare=".length());

                File f = new File(val);
                boolean valid = f.isFile() && f.canRead();
                
                if ( !valid ) {
                    throw new MergeBaseExitException("Invalid comparison file ["+val +"] - cannot read file.", 101);
                }
                compareFile = val;
                continue;
            }


            if ( arg.startsWith("--outputfile=") ) {

                // Accepted if the file does not exist yet or is writable. A file that already
                // exists but is read-only is rejected with code 101.
                String val = origArg.trim().substring("--outputfile=".length());

                File f = new File(val);
                boolean valid = !f.exists() || f.canWrite();

                if ( !valid ) {
                    throw new MergeBaseExitException("Invalid output file ["+val +"] - cannot write to file.", 101);
                }
                outputFile = val;
                continue;
            }

            // Any other argument that starts with a dash is an unknown flag and is rejected with
            // code 106.
            if (arg.startsWith("-")) {
                throw new MergeBaseExitException("Invalid command line argument '" + arg +"'", 106);
            }

            // Everything that is not a flag is taken as a path to scan.
            addFile(origArg);
        }
    }

    /**
     * The mb.url system property comes first. Next is the mb.url key in the bundled resource, and
     * last the default host. A missing resource gives an empty Properties, so the default is used.
     */
    private static String findUrl() {
            String result;
            if ( System.getProperty(MB_URL) == null) {
                try (InputStream in = InoculatorMain.class.getClassLoader().getResourceAsStream(InoculatorMain.INO_PROPERTIES)) {
                    Properties prop = new Properties();
                    if (in != null) {
                        prop.load(in);
                    }

                    if (prop.containsKey(MB_URL)) {
                        result = prop.getProperty(MB_URL);
                    } else {
                        result = DEFAULT_INTEL_HOST;
                    }
                } catch (IOException e) {
                    result =  DEFAULT_INTEL_HOST;
                }
            } else {
                result = System.getProperty(MB_URL);
            }

            return result;
    }

    /**
     * The mb.customer system property comes first, then the same key in the bundled resource. A
     * read IOException or a missing key throws with code 200.
     */
    private static String findCustomerId() throws MergeBaseExitException {
        String result;
        if (System.getProperty(MB_CUSTOMER) != null) {
            result = System.getProperty(MB_CUSTOMER);
        } else {
            Properties prop = new Properties();

            try {
                prop.load(InoculatorMain.class.getClassLoader().getResourceAsStream(InoculatorMain.INO_PROPERTIES));
            } catch (IOException e) {
                throw new MergeBaseExitException("IOException attempting to read properties", e, 200);
            }

            if (prop.containsKey(MB_CUSTOMER)) {
                result = prop.getProperty(MB_CUSTOMER);
            } else {
                throw new MergeBaseExitException("mb.customer is not embedded and there is no environment variable",200);
            }
        }
        return result;
    }


    public boolean isTest() {   return test;  }

    public String getCustomerToken() {
        return customerToken;
    }

    public String getUrl() {
        return url;
    }


    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public boolean isCheckIntegrity() {
        return checkIntegrity;
    }

    public void setCheckIntegrity(boolean checkIntegrity) {
        this.checkIntegrity = checkIntegrity;
    }

    public boolean isQuiet() {
        return quiet;
    }

    public int getCvssThreshold() {
        return cvssThreshold;
    }

    public boolean hasCompareFile() {
        return compareFile != null;
    }

    public String getCompareFile() {
        return compareFile;
    }

    public boolean hasOutputFile() {
        return outputFile != null;
    }

    public String getOutputFile() {
        return outputFile;
    }


    public boolean isVerbose() {
        return verbose;
    }

    public void setXmlMode(boolean xmlMode) {
        // Turning one format on turns the other two off, while turning it off leaves the others
        // unchanged.
        this.xmlMode = xmlMode;
        if (this.xmlMode) {
            this.csvMode = false;
            this.jsonMode = false;
        }
    }

    public boolean isXmlMode() {
        return xmlMode;
    }

    public void setCsvMode(boolean csvMode) {
        this.csvMode = csvMode;
        if (this.csvMode) {
            this.xmlMode = false;
            this.jsonMode = false;
        }
    }

    public boolean isCsvMode() {
        return csvMode;
    }

    public void setJsonMode(boolean jsonMode) {
        this.jsonMode = jsonMode;
        if (this.jsonMode) {
            this.xmlMode = false;
            this.csvMode = false;
        }
    }

    public boolean isJsonMode() {
        return jsonMode;
    }


    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }


    public Map<String, Set<String>> getIgnoreMap() {
        return ignoreMap;
    }
    public void setIgnoreMap(Map<String, Set<String>> ignoreMap) {
        this.ignoreMap = ignoreMap;
    }



    public boolean isReport() {
        return report;
    }

    public boolean isExitZero() {
        return exitZero;
    }


    public boolean isDebug() {
        return debug;
    }

    public Set<String> getPaths() {
        return paths;
    }

    public boolean isUseStandardIn() {
        return useStandardIn;
    }



    /**
     * Only the text before the first '!' has to exist on disk. For "app.war!/lib/a.jar", the file
     * "app.war" is checked but the whole string is stored. A missing file throws with code 102.
     */
    private void addFile(String arg) throws MergeBaseExitException {
        int x = arg.indexOf('!');
        String file;
        if (x >= 0)  {
            file = arg.substring(0, x);
        } else {
            file = arg;
        }
        Path path = Paths.get(file);
        if (Files.exists(path)) {
            paths.add(arg);
        } else {
            throw new MergeBaseExitException("Invalid file: [" + path + "]", 102);
        }
    }


    public static void displayUsage() {

        System.out.println();
        System.out.println("Usage: java -jar mergebase.jar [arguments...] [paths to scan...]");
        System.out.println();
        System.out.println("Exit codes:          0  - No vulnerabilities above threshold found.");
        System.out.println("                     1  - One or more vulnerabilities were found.");
        System.out.println("                     2  - Failed to connect to Vulnscan Intelligence service.");
        System.out.println("                   100  - This help message was printed.");
        System.out.println("                   101+ - Errors with command arguments.");
        System.out.println();
        System.out.println("Arguments:");
        System.out.println();
        System.out.println("  --mode=X           Set the scan mode. X is one of the following:");
        System.out.println("                     scan      = scan for vulnerabilities (DEFAULT)");
        System.out.println("                     inoculate = inoculate deployable components");
        System.out.println("                     revert    = revert inoculation");
        System.out.println();
        System.out.println("The following options apply to scan mode only:");
        System.out.println();
        System.out.println("  --threshold=X      Minimum CVSS score (between 0.0 and 10.0) that");
        System.out.println("                     vulnerabilities must possess to be included in");
        System.out.println("                     results. If not specified, the default is 0.0.");
        System.out.println();
        System.out.println("                     NOTE: Vulnerabilities with no CVSS entry in the");
        System.out.println("                     federal NVD database are implicitly assigned a");
        System.out.println("                     score of 10.0 by this tool (a rare situation).");
        System.out.println();
        System.out.println("  --checkIntegrity   Check that component metadata matches its contents.");
        System.out.println("                     Also check for CVEs from copy/paste programming.");
        System.out.println();
        System.out.println("  --outputFile=FILE  Write vulnerability report to FILE instead of STDOUT.");
        System.out.println();
        System.out.println("  --noReport         Do not include the final breakdown reports in the");
        System.out.println("                     output.");
        System.out.println();
        System.out.println("  --verbose          Show all CVEs associated with each file (normally");
        System.out.println("                     the results display only the worst 2 or 3), and");
        System.out.println("                     show every file processed, including files with no");
        System.out.println("                     vulnerabilities.");
        System.out.println();
        System.out.println("  --quiet            Do not print any output during the scan.");
        System.out.println();
        System.out.println("  --exitZero         Always return exit code 0.");
        System.out.println("                     (E.g., don't kill build scripts, just report findings).");
        System.out.println();
        System.out.println("  --disableIgnore    Disable the CVE ignore list (\".mergebase.ignore\" file");
        System.out.println("                     in the current project directory, or if such does not");
        System.out.println("                     exist, a file in \"~/.mergebase/ignore\".");
        System.out.println();
        System.out.println("  --stdin            Parse Maven/Gradle dependency report on STDIN");
        System.out.println("                     instead of scanning jar/war/ear on file system.");
        System.out.println();
        System.out.println("  --compare=FILE     Compare Vulnscan scan against alternative scan results contained");
        System.out.println("                     in FILE. Comparison written to 'mergebase.compare.json'");
        System.out.println();
        System.out.println("  --csv              Output scan results in the specified format");
        System.out.println("  --json             (e.g., csv, json, or xml)");
        System.out.println("  --xml");
        System.out.println();
        System.out.println("About - Vulnscan CVE scanner (version 0.3.3)");
        System.out.println("Docs  - https://scanvendor.example/cve-scanner/");
        System.out.println("(C) Copyright "+ LocalDate.now().getYear() +" Vulnscan Software Inc. All Rights Reserved.");
        System.out.println();
    }




}

/*
 * Runs the static ScannerLite scanner on single files. processFile first copies the options and
 * debug flag into ScannerLite's static fields through setOptions. It then analyzes the file and
 * returns Stats built from ScannerLite's results. Archives are never opened: manageArchive returns
 * empty Stats, isArchiveToBeProcessed is false, and isJar accepts every path.
 */
package com.beldevan.process;

import com.beldevan.scan.ScannerLite;

import java.nio.file.Path;

public class ScanProcessor implements AbstractScanProcessor {

    private final boolean isDebug;
    private final ProcessingOptions options;

    public ScanProcessor(ProcessingOptions options, boolean debug) {
        this.options = options;
        this.isDebug = debug;
    }


    @Override
    public Stats processFile(String containerPath, Path p, boolean embedded) {
        // The settings are static and shared, so they are applied again on each call, before
        // analyze reads them.
        setOptions(options, isDebug);
        ScannerLite.analyze(p.toFile());

        return ScanStats.getScannerStats();
    }

    public static void setOptions(ProcessingOptions options, boolean isDebug) {
        // JSON mode also sets csvOrXmlMode. Any of the three output modes also turns on doReport,
        // even when isReport is false.
        ScannerLite.csvOrXmlMode = options.isCsvMode() || options.isXmlMode() || options.isJsonMode();
        ScannerLite.verbose = options.isVerbose();
        ScannerLite.quiet = options.isQuiet();
        ScannerLite.doReport = options.isReport() || options.isCsvMode() || options.isXmlMode() || options.isJsonMode();
        ScannerLite.exitWithZero = options.isExitZero();
        ScannerLite.checkIntegrity = options.isCheckIntegrity();
        ScannerLite.ignoreMap = options.getIgnoreMap();
        ScannerLite.THRESHOLD = options.getCvssThreshold();
        ScannerLite.baseUrl = options.getUrl();
        ScannerLite.debug = isDebug;
        ScannerLite.customerToken = options.getCustomerToken();
    }

    @Override
    public Stats manageArchive(Path path, boolean embedded) {
        return new Stats();
    }

    @Override
    public boolean isArchiveToBeProcessed(Path path, boolean embedded) {
        return false;
    }

    @Override
    public boolean isJar(Path path) {
        return true;
    }
}

/*
 * Scans a dependency report read from standard input instead of walking the file system, and
 * returns the statistics the line scanner gathered. It polls for input for about ten seconds and
 * exits the JVM with code 103 if none arrives.
 */
package com.beldevan.process;

import com.beldevan.scan.ScannerLite;
import com.beldevan.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class DependencyTree {

    public static Stats scanMavenDependenciesHack(ProcessingOptions options) throws IOException {

        ScanProcessor.setOptions(options,false);

        InputStreamReader isr = new InputStreamReader(System.in, StandardCharsets.UTF_8);

        BufferedReader br = new BufferedReader(isr);
        long start = System.currentTimeMillis();
        // Checks ready() every 100 ms until input arrives or 9999 ms pass. An interrupt is only
        // logged, and the loop keeps waiting.
        while (System.currentTimeMillis() - start < 9999L && !br.ready()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Logger.error("interrupted");
            }
        }
        if (br.ready()) {
            ScannerLite.scanInput(br);
        } else {
            Logger.error("--stdin was specified, but input never arrived (waited 10 seconds).");
            // System.exit ends the process, so the return below is only reached after input was
            // scanned.
            System.exit(103);
        }

        return ScanStats.getScannerStats();

    }

}

/*
 * Turns ScannerLite's static results map into a Stats; vulns is the total size of all the sets.
 */
package com.beldevan.process;

import com.beldevan.scan.ScannerLite;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class ScanStats {

    private ScanStats() {
    }

    @NotNull
    public static Stats getScannerStats() {
        Stats stats = new Stats();

        stats.vulns = ScannerLite.allResults.values().stream().mapToInt(Set::size).sum();
        // The map is shared by reference, not copied.
        stats.vulnMap = ScannerLite.allResults;

        return stats;
    }

}

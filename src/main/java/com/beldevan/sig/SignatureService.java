/*
 * Scans the archive at a path and turns each resulting Bin artifact into a trimmed signature text.
 * It then offers three ways to hash those texts: a sorted list of CRC64 values, a sorted list of
 * Base64 CRC64 strings, or one order-independent combined hash. getSignatures assigns SimpleScan's
 * static flags and config before scanning, and those settings stay in place after it returns.
 */
package com.beldevan.sig;

import com.beldevan.util.CRC64;
import com.beldevan.util.Hasher;
import com.beldevan.util.Logger;
import com.beldevan.util.Strings;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class SignatureService {

    private SignatureService() {

    }

    @NotNull
    public static List<String> getSignatures(Path path) {
        List<String> signatures = new ArrayList<>();
        SimpleScan.sortOutput = true;
        SimpleScan.querySame = true;
        ScanConfig scanConfig = new ScanConfig(true, true, true);
        SimpleScan.scanConfig = scanConfig;
        ArrayList<Artifact> result = new ArrayList<>();
        // Any Throwable from the scan is logged and swallowed; artifacts added to result before
        // the failure are still printed.
        try {
            ZipUtil.scan(path.toFile(), false, scanConfig, result);
        } catch (Throwable ioe) {
            Logger.error("Scan failed: " + ioe);
            Logger.debugStackTrace(ioe);
        }
        for (Artifact a : result) {
            // Only Bin artifacts yield signatures; others, such as Error, and null print results
            // are dropped.
            if (a instanceof Bin) {
                StringBuilder buf = SimpleScan.print(a);
                if (buf != null) {
                    String sig = buf.toString().trim();
                    signatures.add(sig);
                }
            }
        }
        return signatures;
    }

    @NotNull
    public static List<Long> getHashes(List<String> signatures) {
        // Sorting makes the list independent of the input order.
        return signatures
                .stream()
                .map(CRC64::hash)
                .sorted()
                .collect(Collectors.toList());
    }

    @NotNull
    public static List<String> getHashesBase64(List<String> signatures) {
        return signatures
                .stream()
                .map(Hasher::crc64Base64)
                .sorted(Strings.CASE_SENSITIVE_SANE)
                .collect(Collectors.toList());
    }

    public static long getGlobalHash(Collection<String> strings) {
        // Sorting a copy makes the hash independent of collection order; an empty collection
        // returns the starting constant unchanged.
        List<String> sorted = new ArrayList<>(strings);
        sorted.sort(Comparator.naturalOrder());
        long hash = 0xCBF29CE484222325L; // FNV
        for (String s : sorted) {
            // Folds each string's whole 64-bit CRC into the hash, FNV-1a style; the multiply wraps
            // modulo 2^64.
            hash ^= CRC64.hash(s);
            hash *= 0x100000001B3L; // FNV
        }
        return hash;
    }
}

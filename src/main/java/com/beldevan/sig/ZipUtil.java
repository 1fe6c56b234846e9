package com.beldevan.sig;

import com.beldevan.util.Bytes;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads the compiled classes of a zip into Artifacts.
 */
public final class ZipUtil {

    /**
     * What extractClasses reads from each class.
     */
    public static ScanConfig scanConfig = new ScanConfig(true, true, true);

    /**
     * Opens the same zip as often as it is asked.
     */
    public interface Zipper {
        ZipInputStream getFreshZipStream();

        void close();

        String getSHA512_256();
    }

    private ZipUtil() {
    }

    /**
     * Adds a Bin for each class entry of the zip, read from zin or, when zin is null, from a fresh
     * stream of the zipper; nested archives are not opened.
     */
    public static void extractClasses(String zipPath, ZipInputStream zin, Zipper zipper, List<Artifact> list) throws IOException {
        if (zin == null) {
            // The zipper is asked only when no stream is given. The stream is not closed here.
            zin = zipper.getFreshZipStream();
        }
        if (zin != null) {
            readClasses(zipPath, zin, false, scanConfig, list);
        }
    }

    /**
     * Adds a Bin for each class entry of the file, and of the archives nested in it when
     * recurse is set.
     */
    public static void scan(File file, boolean recurse, ScanConfig config, List<Artifact> list) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            readClasses(file.getPath(), zin, recurse, config, list);
        }
    }

    private static void readClasses(String zipPath, ZipInputStream zin, boolean recurse, ScanConfig config, List<Artifact> list) throws IOException {
        ZipEntry ze;
        while ((ze = zin.getNextEntry()) != null) {
            String name = ze.getName();
            // A fixed locale, so the suffix tests do not depend on the default locale.
            String upper = name.toUpperCase(Locale.ENGLISH);
            if (ze.isDirectory()) {
                continue;
            }
            if (upper.endsWith(".CLASS")) {
                // The entry is read in full first, so a parse failure still leaves zin ready for
                // the next entry.
                byte[] bytes = Bytes.streamToBytes(zin, false);
                try {
                    list.add(new Bin(bytes, config));
                } catch (RuntimeException | AssertionError e) {
                    list.add(new Error(zipPath + "!/" + name + " FAILED: " + e));
                }
            } else if (recurse && (upper.endsWith(".JAR") || upper.endsWith(".WAR") || upper.endsWith(".EAR") || upper.endsWith(".ZIP"))) {
                byte[] bytes = Bytes.streamToBytes(zin, false);
                // The nested archive is read into memory and scanned as "outer!/inner", to any
                // depth.
                readClasses(zipPath + "!/" + name, new ZipInputStream(new ByteArrayInputStream(bytes)), true, config, list);
            }
        }
    }
}

/*
 * Unpacks a zip or jar into a fresh temp directory when constructed, so callers can read or edit
 * entries at the paths getPath returns. On close it does one of two things. Read-only mode just
 * closes the JarFile. Otherwise it rebuilds the archive from the extracted files, keeping the
 * original entry order and names and leaving out entries whose file no longer exists, then copies
 * the result over the original. The JarFile stays open from construction to close because both
 * steps list entries from it. The temp tree is deleted in close's finally block, even when the
 * rebuild fails.
 */
package com.beldevan.process;

import com.beldevan.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipFileSystem implements AutoCloseable {
    private final Path tempDir;
    private final Path originalPath;
    private JarFile jarFile;
    private boolean readOnly;

    public ZipFileSystem(Path path, boolean readOnly) throws IOException {
        tempDir = Files.createTempDirectory("izip");
        tempDir.toFile().deleteOnExit();
        originalPath = path;
        this.readOnly = readOnly;
        // The false argument opens the jar without verifying signatures.
        jarFile = new JarFile(path.toFile(), false);
        Enumeration<JarEntry> entries = entries();
        while (entries.hasMoreElements()) {
            JarEntry jarEntry = entries.nextElement();
            // A failed entry is logged and the next one is still extracted.
            try {
                Path entryPath = extractedPath(jarEntry);
                // skip entries whose names would escape the extraction directory
                if (entryPath == null) {
                    continue;
                }
                if (!jarEntry.isDirectory()) {
                    // Directory entries get no folder of their own; a folder exists only when some
                    // file under it is extracted. So close leaves out a directory entry that has
                    // no files under it.
                    Files.createDirectories(entryPath.getParent());
                    // Without REPLACE_EXISTING, a second entry with the same name fails here, and
                    // the catch below logs the failure.
                    Files.copy(jarFile.getInputStream(jarEntry), entryPath);
                }
            } catch (Throwable e) {
                Logger.error("Could not extract entry from archive " + path + ", " + e.getMessage());
            }
        }
    }

    Enumeration<JarEntry> entries() {
        return jarFile.entries();
    }

    @Override
    public void close() throws IOException {
        try {
            // In read-only mode the original archive is never written. The finally block still
            // cleans up the temp directory.
            if (readOnly) {
                jarFile.close();
                return;
            }
            Path outFile = Files.createTempFile("new", "zip");
            outFile.toFile().deleteOnExit();
            try (FileOutputStream fileOutputStream = new FileOutputStream(outFile.toFile())) {
                try (ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream)) {
                    Enumeration<JarEntry> entries = entries();
                    while (entries.hasMoreElements()) {
                        JarEntry origJarEntry = entries.nextElement();
                        Path jarPath = extractedPath(origJarEntry);
                        if (jarPath == null) {
                            continue;
                        }
                        if (Files.isDirectory(jarPath)) {
                            // A directory entry is written back unchanged, since it has no data.
                            zipOutputStream.putNextEntry(origJarEntry);
                            zipOutputStream.closeEntry();
                        } else if (Files.exists(jarPath)) {
                            ZipEntry newEntry;
                            // A STORED entry needs its size, compressed size and CRC before
                            // putNextEntry. The compressed size equals the size because the data
                            // is not compressed. Other methods get a new entry with only a name
                            // and size, so the stream computes the CRC and compressed size itself.
                            if (origJarEntry.getMethod() == ZipEntry.STORED) {
                                newEntry = new JarEntry(origJarEntry);
                                newEntry.setSize(Files.size(jarPath));
                                newEntry.setCompressedSize(newEntry.getSize());
                                newEntry.setCrc(calcCrc(jarPath));
                            } else {
                                newEntry = new JarEntry(origJarEntry.getName());
                                newEntry.setSize(Files.size(jarPath));
                            }
                            zipOutputStream.putNextEntry(newEntry);
                            Files.copy(jarPath, zipOutputStream);
                            zipOutputStream.closeEntry();
                        }
                    }
                }
            } finally {
                // The JarFile is closed before the copy below overwrites the file it reads from.
                jarFile.close();
            }

            // Copying leaves outFile in place; deleteOnExit removes it later.
            Files.copy(outFile, originalPath, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            try {
                // Reverse order visits children before their parents, because File.delete cannot
                // remove a directory that is not empty.
                Files.walk(tempDir)
                        .sorted(Comparator.reverseOrder())
                        .map(Path::toFile)
                        .forEach(File::delete);
            } catch (Throwable e) {
                Logger.error("Unable to delete temporary directory files " + e.getMessage());
            }
        }
    }

    private long calcCrc(Path outFile) throws IOException {
        try (InputStream inputStream = Files.newInputStream(outFile)) {
            // The CRC covers the whole extracted file, the same bytes that Files.copy writes into
            // the entry.
            byte buf[] = new byte[50000];
            CRC32 crc32 = new CRC32();
            int read;
            while ((read = inputStream.read(buf)) > 0) {
                crc32.update(buf, 0, read);
            }
            return crc32.getValue();
        }
    }

    /**
     * Where the entry was extracted; a name that would leave the temp directory is refused.
     */
    public Path getPath(JarEntry jarEntry) {
        Path path = extractedPath(jarEntry);
        if (path == null) {
            throw new IllegalArgumentException("Entry outside the archive: " + jarEntry.getName());
        }
        return path;
    }

    /**
     * The entry's place under tempDir, or null when its name, such as "../x", would leave it.
     */
    private Path extractedPath(JarEntry jarEntry) {
        Path path = Paths.get(tempDir.toString(), jarEntry.getName());
        // Path.startsWith compares whole name elements. With tempDir /tmp/izip7, "../izip7x/a"
        // normalizes to /tmp/izip7x/a, which is refused because izip7x is not izip7. The path
        // returned is the one before normalizing.
        return path.normalize().startsWith(tempDir.normalize()) ? path : null;
    }
}

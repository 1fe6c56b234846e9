/*
 * Walks every path given in the options and calls into the scanner for each jar and archive it
 * finds, adding up the Stats it returns. Directories are walked recursively, and an archive is
 * opened as a zip file system whose nested archives are walked in turn. Each item carries a
 * display label: a directory adds "/" plus the name, and an archive entry adds "!/" plus the entry
 * name. A top-level file with data before its zip header is split into temporary parts, scanned
 * through the temporary zip, then put back together. Any Throwable is caught and logged at file,
 * entry and directory level, so one bad item does not stop the walk.
 */
package com.beldevan.process;

import com.beldevan.inoculator.SpringBootService;
import com.beldevan.inoculator.SpringBootTempFiles;
import com.beldevan.util.Logger;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.jar.JarEntry;

/**
 * Preferred method to traverse a directory, scan JAR files.
 * Makes callbacks into some process specific scanner.
 */
public final class PathProcessor {

    /**
     * Separates an archive's label from an entry inside it, as in "app.war!/WEB-INF/lib/a.jar".
     */
    private static final String ARCHIVE_DELIMITER = "!/";

    private final ProcessingOptions options;
    private final AbstractScanProcessor scanner;


    public PathProcessor(ProcessingOptions options, AbstractScanProcessor scanner) {
        this.options = options;
        this.scanner = scanner;
    }

    /**
     * The paths come from a HashSet, so the order they are scanned in is not fixed. Each path
     * string serves as both the starting label and the path to read.
     */
    public Stats processPaths() {
        Stats stats = new Stats();
        for (String s : options.getPaths()) {
            Path path = Paths.get(s);
            Stats pathStats = recurseOverFiles(path.toString(), path, /*embedded*/false);
            stats.addStats(pathStats);
        }
        return stats;
    }

    /**
     * Files.isDirectory follows links, so a link to a directory is walked unless the loop check
     * below stops it. A regular .jar goes through both the jar branch and the archive branch, so
     * it is scanned and its nested archives are inspected too.
     */
    private Stats recurseOverFiles(String containerPath, Path unsafePath, boolean embedded) { //IOSAFE
        Stats stats = new Stats();

        if (Files.isDirectory(unsafePath)) {
            try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(unsafePath)) {
                // A link back to a directory already being walked is not walked again.
                if (Files.isSymbolicLink(unsafePath)) {
                    // Failing to resolve either real path throws into the catch below, which logs
                    // the error and skips this directory. The stream opened above is still closed
                    // by the try-with-resources.
                    Path target = unsafePath.toRealPath();
                    for (Path parent = unsafePath.toAbsolutePath().getParent(); parent != null; parent = parent.getParent()) {
                        if (parent.toRealPath().equals(target)) {
                            return stats;
                        }
                    }
                }

                for (Path path : directoryStream) {
                    Stats embeddedStats = recurseOverFiles(containerPath + "/" + path.getFileName(), path, /*embedded*/embedded);
                    stats.addStats(embeddedStats);
                }
            } catch (Throwable e) {
                logException("Error reading directory ", containerPath, unsafePath, e);
            }
        } else {
            // A .war or .ear fails isJar and is only inspected as an archive.
            if (scanner.isJar(unsafePath)) {
                ioSafeProcessFiles(containerPath, unsafePath, embedded, stats);
            }

            if (scanner.isArchive(unsafePath)) {
                processArchive(containerPath, unsafePath, embedded, stats);
            }

        }
        return stats;
    }


    /**
     * Entries are read through safePath, which is the temporary zip for a split Spring Boot file.
     * The original path is still used for the eligibility test and for the restore. Nested calls
     * pass embedded = true, so nested archives are never split. Counts go into the caller's shared
     * stats rather than a returned value.
     */
    private void processArchive(String containerPath, Path unsafePath, boolean embedded, Stats stats) {
        Logger.log("Inspect archive for embedded components: " + containerPath);
        SpringBootTempFiles tempFiles = ioSafeManageArchive(containerPath, unsafePath, embedded, stats);
        Path safePath = tempFiles == null ? unsafePath : tempFiles.getZipFile();

        if (scanner.isArchiveToBeProcessed(unsafePath, embedded)) {
            try (ZipFileSystem fs = new ZipFileSystem(safePath, scanner.isReadOnly())) {

                Enumeration<JarEntry> entries = fs.entries();
                while (entries.hasMoreElements()) {
                    JarEntry jarEntry = entries.nextElement();

                    // Wrapping each entry separately means a failing entry is logged and the loop
                    // moves on to the next one.
                    try {
                        if (scanner.isJar(jarEntry)) {
                            Stats fileStats = ioSafeProcessFile(containerPath, jarEntry, fs.getPath(jarEntry)); //IOSAFE
                            stats.addStats(fileStats);
                        }

                        // The recursion has no depth limit. A jar inside a war inside an ear is
                        // reached through three levels, with a label such as
                        // "a.ear!/b.war!/c.jar".
                        if (scanner.isArchive(jarEntry)) {
                            // RECURSIVE CALL - careful
                            processArchive(containerPath + ARCHIVE_DELIMITER + jarEntry.getName(), fs.getPath(jarEntry), /*embedded*/true, stats);
                        }
                    } catch (Throwable e) {
                        logException("Error processing file ", containerPath, safePath, e);
                    }
                }

            } catch (Throwable e) {
                Logger.error("Error opening JAR file " + containerPath);
                logException("Error processing file ", containerPath, safePath, e);
            }
        }

        // restore SpringBoot war file:
        try {
            // The restore runs after the try-with-resources above has closed the zip file system,
            // so the temporary zip is no longer open when the parts are put back.
            if (tempFiles != null) {
                SpringBootService.restoreParts(unsafePath, tempFiles);
            }
        } catch (Throwable e) {
            Logger.error("Error recombining Spring Boot file " + unsafePath);
            logException("Exception recombining Spring Boot file ", containerPath, safePath, e);
        }
    }





    /**
     * A nested file is scanned as given. A top-level file is checked for data before its zip
     * header: an offset of 0 or less means a plain zip, and a positive offset means the file is
     * split into temporary parts, scanned through the temporary zip, then restored.
     */
    private void ioSafeProcessFiles(String containerPath, Path path, boolean embedded, Stats stats) {
        try {

            Stats fileStats;
            if (embedded) {
                fileStats = scanner.processFile(containerPath, path, embedded);
            } else {
                int offset = SpringBootService.findZipHeaderOffset(path); //IOSAFE
                if (offset <= 0) {
                    fileStats = scanner.processFile(containerPath, path, embedded);
                } else {
                    // SpringBoot JAR file detected: create a tmp file with zip minus the header:
                    SpringBootTempFiles tempFiles = SpringBootService.extractParts(path, offset); //IOSAFE
                    Path tempPath = tempFiles.getZipFile();
                    fileStats = scanner.processFile(containerPath, tempPath, embedded);
                    SpringBootService.restoreParts(path, tempFiles);
                }
            }
            stats.addStats(fileStats);

        } catch (Throwable e) {
            logException("Error processing file ", containerPath, path, e);
        }
    }

    /**
     * Returns the temporary parts only for a top-level file whose zip data does not start at
     * offset 0. The caller must later pass them to restoreParts, and must read entries from their
     * zip file instead of the original path.
     */
    private SpringBootTempFiles ioSafeManageArchive(String containerPath, Path path, boolean embedded, Stats stats) {  //IOSAFE
        try {
            if (embedded) {
                Stats archiveStats = scanner.manageArchive(path, embedded);
                stats.addStats(archiveStats);
                return null;
            } else {
                int offset = SpringBootService.findZipHeaderOffset(path);
                if (offset == 0) {
                    Stats archiveStats = scanner.manageArchive(path, embedded);
                    stats.addStats(archiveStats);
                    return null;
                } else {
                    SpringBootTempFiles tempFiles = SpringBootService.extractParts(path, offset);
                    Stats archiveStats = scanner.manageArchive(tempFiles.getZipFile(), embedded);
                    stats.addStats(archiveStats);
                    return tempFiles;
                }
            }
        } catch (Throwable e) {
            logException("Error managing archive ", containerPath, path, e);
            // Returning null makes processArchive fall back to reading the original path.
            return null;
        }
    }


    /**
     * Nested jars are always scanned with embedded = true under the "container!/entry" label. A
     * failure returns an empty Stats so the caller's addStats still works.
     */
    private Stats ioSafeProcessFile(String containerPath, JarEntry jarEntry, Path path) { //IOSAFE
        String embeddedPath = containerPath + ARCHIVE_DELIMITER + jarEntry.getName();

        try {
            return scanner.processFile(embeddedPath, path, true);
        } catch (Throwable e) {
            logException("Error processing file ", embeddedPath, path, e);
            return new Stats();
        }
    }


    private void logException(String prefix, String containerPath, Path path, Throwable exception) {
        // The label and the path read can differ, since the path may be a temporary zip or a path
        // inside a zip file system, so both are logged.
        Logger.error(prefix + containerPath + " (real path: " + path + ")");
        Logger.printStackTrace(exception);
    }

}

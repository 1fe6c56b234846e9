/*
 * Defines the callbacks a directory walker uses to classify files and archive entries by suffix
 * and to scan them. Classification only looks at the name suffix (.jar, .war or .ear) and, for a
 * Path, also requires a regular file. The walker calls manageArchive once for each archive it
 * inspects and processFile for each jar. Every implementer must supply processFile, and the other
 * methods can be left at their defaults.
 */
package com.beldevan.process;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.jar.JarEntry;

/**
 * All processors adopt this interface.
 */
public interface AbstractScanProcessor {


    public static final String WAR_SUFFIX = ".war";
    public static final String JAR_SUFFIX = ".jar";
    public static final String EAR_SUFFIX = ".ear";

    public static final String BACKUP_SUFFIX = ".backup";

    public static final String MB_BACKUP = "mb.backup";


    /**
     * Symlinks are not followed, so a link to a .war gives false. The suffix test is on the whole
     * path string and is case-sensitive, so "app.WAR" is not an archive.
     */
    default boolean isArchive(Path path) { //IOSAFE
        boolean result;
        if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            result = path.toString().endsWith(WAR_SUFFIX) ||
                    path.toString().endsWith(EAR_SUFFIX) ||
                    path.toString().endsWith(JAR_SUFFIX);
        } else {
            result = false;
        }

        return result;
    }


    default boolean isArchive(JarEntry entry) {
        return !entry.isDirectory() &&
                (
                        entry.getName().endsWith(WAR_SUFFIX) ||
                                entry.getName().endsWith(EAR_SUFFIX) ||
                                entry.getName().endsWith(JAR_SUFFIX));
    }


    /**
     * Unlike isArchive, the suffix is tested on the file name only. A .jar file is both a jar and
     * an archive, so a walker can hand it to both paths.
     */
    default boolean isJar(Path path) { //IOSAFE
        return Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && path.getFileName().toString().endsWith(JAR_SUFFIX);
    }

    default boolean isJar(JarEntry entry) {
        return !entry.isDirectory() && entry.getName().endsWith(JAR_SUFFIX)    ;
    }


    /**
     * The embedded flag is not used by this default, so the result is the same as isArchive(Path).
     */
    default boolean isArchiveToBeProcessed(Path path, boolean embedded) { //IOSAFE
        return Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && (
                path.toString().endsWith(WAR_SUFFIX) ||
                path.toString().endsWith(EAR_SUFFIX) ||
                        path.toString().endsWith(JAR_SUFFIX));
    }

    /**
     * Counts one file. It counts an ear only for the .ear suffix, and counts a war for any other
     * name, so "lib.jar" gives wars = 1.
     */
    default Stats manageArchive(Path path, boolean embedded) throws IOException {
        Stats stats = new Stats();
        stats.files = 1;
        if (path.getFileName().toString().endsWith(EAR_SUFFIX)) {
            stats.ears = 1;
        } else {
            stats.wars = 1;
        }

        return stats;
    }

    /**
     * The walker passes this value when it opens an archive as a zip file system, so the default
     * opens archives for reading only.
     */
    default boolean isReadOnly() { return true; }


    Stats processFile(String containerPath, Path path, boolean embedded)  throws IOException;
}

/*
 * Restores an archive from the backup copy stored inside it as the MB_BACKUP entry. Both the file
 * and the archive callbacks call revertFile, which copies that entry to a temp file and moves the
 * temp file over the archive. It then puts back the archive's earlier POSIX permissions. The
 * returned Stats count one file plus one ear or war when a revert happens, and are all zero
 * otherwise.
 */
package com.beldevan.process;

import com.beldevan.util.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jetbrains.annotations.NotNull;

public class RevertProcessor implements AbstractScanProcessor {

    /**
     * A path reaching either callback is handled the same way; containerPath and embedded are
     * ignored.
     */
    @Override
    public Stats processFile(String containerPath, Path p, boolean embedded) throws IOException {
        return revertFile(p);
    }

    @Override
    public Stats manageArchive(Path path, boolean embedded) throws IOException {
        return revertFile(path);
    }

    @Override
    public boolean isArchiveToBeProcessed(Path path, boolean embedded) {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    /**
     * An archive with no MB_BACKUP entry is left unchanged. A path that cannot be opened as a zip
     * makes the ZipFile constructor throw, and that exception is an IOException.
     */
    @NotNull
    private Stats revertFile(Path p) throws IOException {
        Stats stats = new Stats();
        Path tmp = null;

        // The try block closes the zip before the move below, so the archive is no longer open
        // when it is replaced.
        try (ZipFile zipFile = new ZipFile(p.toFile())) {
            ZipEntry backup = zipFile.getEntry(MB_BACKUP);

            if (backup != null) {
                Logger.info("===Reverting " + p);
                String fileName = p.getFileName().toString();
                // The temp file's name starts with the archive's own name and ends with
                // BACKUP_SUFFIX. deleteOnExit removes it if an error stops the move from
                // happening.
                tmp = Files.createTempFile(fileName, BACKUP_SUFFIX);
                tmp.toFile().deleteOnExit();
                try (InputStream zis = zipFile.getInputStream(backup)) {
                    try (FileOutputStream fos = new FileOutputStream(tmp.toFile())) {
                        byte[] buffer = new byte[1024];
                        int len;
                        // The entry is copied 1024 bytes at a time; read returns -1 at end of
                        // stream, which ends the loop.
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }
            }
        }

        if (tmp != null) {
            // The archive's permissions are read before the temp file, which only its owner may
            // read, replaces it.
            Set<PosixFilePermission> posixFilePermissions = null;
            try {
                posixFilePermissions = Files.getPosixFilePermissions(p);
            } catch (UnsupportedOperationException ignored) {
            }
            // REPLACE_EXISTING lets the move overwrite the archive. When the temp directory is on
            // another file store, Files.move may copy the file and then delete it.
            Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING);
            stats.files = 1;
            String pName = p.getFileName().toString();
            // Any name not ending in EAR_SUFFIX counts as a war: "app.ear" sets ears to 1, while
            // "lib.jar" sets wars to 1.
            if (pName.endsWith(EAR_SUFFIX)) {
                stats.ears = 1;
            } else {
                stats.wars = 1;
            }
            // Filesystems without POSIX attributes throw UnsupportedOperationException above, which
            // is ignored so a revert still succeeds on them.
            if (posixFilePermissions != null) {
                Files.setPosixFilePermissions(p, posixFilePermissions);
            }
        }

        return stats;
    }

}

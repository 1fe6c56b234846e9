package com.beldevan.inoculator;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Handles archives with a launch script in front of the zip, as Spring Boot writes them for fully
 * executable jars: the zip is processed on its own, then the script is put back in front.
 */
public final class SpringBootService {

  private SpringBootService() {
  }

  /**
   * Where the first local zip header ("PK\3\4") starts: 0 for a plain zip, more when something is
   * in front of it, -1 when there is none.
   */
  public static int findZipHeaderOffset(Path path) throws IOException {
    try (InputStream in = new BufferedInputStream(Files.newInputStream(path))) {
      int matched = 0;
      int offset = 0;
      int b;
      byte[] header = {'P', 'K', 3, 4};
      while ((b = in.read()) >= 0) {
        if (b == header[matched]) {
          matched++;
          if (matched == header.length) {
            // offset is the index of the last matched byte. A header at the very start ends at 3,
            // and 3 - 4 + 1 = 0.
            return offset - header.length + 1;
          }
        } else {
          // 'P' occurs only at the start of the header, so a mismatching byte can only begin a new
          // match if it is 'P'.
          matched = (b == header[0]) ? 1 : 0;
        }
        offset++;
      }
    }
    return -1;
  }

  /**
   * offset must not be negative. Pass a value from findZipHeaderOffset only after checking it is
   * not -1.
   */
  public static SpringBootTempFiles extractParts(Path path, int offset) throws IOException {
    Path prefix = Files.createTempFile("prefix", ".bin");
    prefix.toFile().deleteOnExit();
    Path dir = Files.createTempDirectory("springboot");
    dir.toFile().deleteOnExit();
    // The zip keeps the archive's file name, inside its own temp folder so names cannot collide.
    Path zip = dir.resolve(path.getFileName().toString());
    zip.toFile().deleteOnExit();
    try (InputStream in = new BufferedInputStream(Files.newInputStream(path))) {
      try (OutputStream out = Files.newOutputStream(prefix)) {
        byte[] buf = new byte[offset];
        // readFully consumes exactly offset bytes, so the copy below starts at the zip header.
        new DataInputStream(in).readFully(buf);
        out.write(buf);
      }
      Files.copy(in, zip, StandardCopyOption.REPLACE_EXISTING);
    }
    return new SpringBootTempFiles(prefix, zip);
  }

  /**
   * Writes the script and the (possibly changed) zip back over the file, and removes the temp
   * files.
   */
  public static void restoreParts(Path path, SpringBootTempFiles tempFiles) throws IOException {
    try (OutputStream out = Files.newOutputStream(path)) {
      // Script first, then zip, in the same order they were split.
      Files.copy(tempFiles.getPrefixFile(), out);
      Files.copy(tempFiles.getZipFile(), out);
    }
    Files.deleteIfExists(tempFiles.getPrefixFile());
    Files.deleteIfExists(tempFiles.getZipFile());
    // The folder is deleted last: deleteIfExists fails on a folder that still holds the zip.
    Files.deleteIfExists(tempFiles.getZipFile().getParent());
  }
}

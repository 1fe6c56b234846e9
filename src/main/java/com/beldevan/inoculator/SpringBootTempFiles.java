package com.beldevan.inoculator;

import java.nio.file.Path;

/**
 * The two parts of an archive with a launch script in front: the script in one temp file, the zip
 * in another that keeps the archive's file name.
 */
public class SpringBootTempFiles {

  /**
   * Exactly the bytes before the first zip header.
   */
  private final Path prefixFile;
  /**
   * Sits alone in its own temp folder, which restoreParts deletes.
   */
  private final Path zipFile;

  SpringBootTempFiles(Path prefixFile, Path zipFile) {
    this.prefixFile = prefixFile;
    this.zipFile = zipFile;
  }

  Path getPrefixFile() {
    return prefixFile;
  }

  public Path getZipFile() {
    return zipFile;
  }
}

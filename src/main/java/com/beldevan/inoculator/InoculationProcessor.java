/*
 * Inoculates archives for the profiled application. Each top-level archive first gets a backup of
 * itself stored inside it. A jar is then opened as a zip file system and skipped if it already
 * holds the injected package, has no classes, or is a signed jar whose name starts with "bc".
 * Otherwise the engine classes are injected and every eligible method gets the ping snippet.
 * Signed jars are stripped of their signature and re-signed after the file system is closed.
 * Container archives handled by manageArchive are only backed up and counted.
 */
package com.beldevan.inoculator;

import com.beldevan.model.CustomerJar;
import com.beldevan.process.AbstractScanProcessor;
import com.beldevan.process.ProcessingOptions;
import com.beldevan.process.Stats;
import com.beldevan.util.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

/**
 * Inoculate archive
 */
public class InoculationProcessor implements AbstractScanProcessor {

  private final ProcessingOptions options;
  /**
   * Application id returned by the profile upload; it is passed to the jar processor, which uses
   * it for the injected properties.
   */
  private final long apId;
  /**
   * Profiled components keyed by container path; each jar looks up its own record here.
   */
  private final Map<String, CustomerJar> compMap;

  public InoculationProcessor(long apId, Map<String, CustomerJar> compMap, ProcessingOptions options) {
    this.options = options;
    this.apId = apId;
    this.compMap = compMap;
  }

  @Override
  public Stats processFile(String containerPath, Path path, boolean embedded) throws IOException {
    Logger.info("Inoculating component: " + containerPath);
    // Only non-embedded archives get a backup copy.
    if (!embedded) {
      injectBackup(path);
    }
    Stats stats = new Stats();
    boolean reSign = false;
    // Nested resources close in reverse order, so the jar processor finishes before the zip file
    // system writes the changes back.
    try (FileSystem fs = FileSystems.newFileSystem(path, null)) {
      try (JarProcessor jarProcessor = new JarProcessor(apId, path, fs, containerPath, options)) {
        if (jarProcessor.hasEntry("mergebase")) {
          Logger.info("ALREADY INOCULATED - SKIPPING");
        } else if (!jarProcessor.hasJava()) {
          Logger.info("NO *.CLASS - SKIPPING!");
        } else if (jarProcessor.isSigned() && new File(containerPath).getName().startsWith("bc")) {
          Logger.info("SIGNED 'bc' JAR - SKIPPING!");
        } else {
          jarProcessor.setInstance(compMap.get(containerPath));
          stats.modified = true;
          stats.jars = 1;
          // Classes are preloaded before the engine is injected and methods are decorated.
          stats.classes = jarProcessor.preloadClasses();
          String ieName = IncidentEngineService.ensureLatestEngine(jarProcessor, options.getTimestamp());
          stats.compMap.put(jarProcessor.getInstance().getFilePath(), jarProcessor.getInstance());
          Logger.log(ieName);
          String insertionCode = String.format(ClassProcessor.PING_CODE, ieName);
          stats.methods = jarProcessor.decorateMethods(insertionCode);
          // Decoration breaks the jar signature, so outside test mode the old signature is removed
          // and the jar is signed again once the file system has written it back.
          if (jarProcessor.isSigned() && !options.isTest()) {
            jarProcessor.removeSignature();
            reSign = true;
          }
        }
      }
    }
    // Re-signing happens only after the file system is closed, so it works on the rewritten file.
    if (reSign) {
      File file = SigningService.signingKey();
      SigningService.reSign(path, containerPath, file);
    }
    return stats;
  }

  @Override
  public Stats manageArchive(Path path, boolean embedded) throws IOException {
    Stats stats = new Stats();
    if (!embedded) {
      injectBackup(path);
    }
    stats.files = 1;
    if (path.getFileName().toString().endsWith(EAR_SUFFIX)) {
      stats.ears = 1;
    } else if (path.getFileName().toString().endsWith(WAR_SUFFIX)) {
      stats.wars = 1;
    }
    return stats;
  }

  /**
   * Copies the archive to a temporary file and then into the archive itself under the backup
   * entry. An existing backup entry is never overwritten, so the first backup survives repeated
   * runs. The temporary copy is deleted when the JVM exits.
   */
  private void injectBackup(Path path) throws IOException {
    String name = path.getFileName().toString();
    Path copy = Files.createTempFile(name, BACKUP_SUFFIX);
    copy.toFile().deleteOnExit();
    Files.copy(path, copy, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
    try (FileSystem fs = FileSystems.newFileSystem(path, null)) {
      Path backupInJar = fs.getPath(MB_BACKUP);
      if (!Files.exists(backupInJar)) {
        Files.copy(copy, backupInJar);
      }
    }
  }

  @Override
  public boolean isReadOnly() {
    // Returning false marks this processor as one that modifies the files it processes.
    return false;
  }

}

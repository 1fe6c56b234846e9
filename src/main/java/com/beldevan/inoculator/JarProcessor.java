/*
 * Opens one jar as a zip file system, loads its class files into a javassist pool, rewrites the
 * methods that ClassProcessor accepts, and writes the changed bytecode back into the same file
 * system. The constructor adds the jar to the pool's search path. preloadClasses must run before
 * decorateMethods, because decorateMethods walks only the classes list that preloadClasses fills.
 * removeSignature deletes signature files and the manifest's per-entry sections, and close
 * detaches the loaded classes and takes the jar off the pool's path.
 */
package com.beldevan.inoculator;

import com.beldevan.model.CustomerJar;
import com.beldevan.process.ProcessingOptions;
import com.beldevan.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javassist.CannotCompileException;
import javassist.ClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;

/**
 * One jar being inoculated, opened as a zip file system: its classes in a javassist pool, and the
 * entries written back to it.
 */
class JarProcessor implements AutoCloseable {

  /**
   * Read and rewritten by removeSignature, which leaves the manifest alone when this entry is
   * absent.
   */
  private static final String MANIFEST = "META-INF/MANIFEST.MF";

  private final long apId;
  private final Path path;
  private final FileSystem fs;
  private final String containerPath;
  private final ProcessingOptions options;
  /**
   * Passing true also puts the system class path on the pool, so JDK types the jar's classes refer
   * to can be resolved.
   */
  private final ClassPool pool = new ClassPool(true);
  /**
   * Kept so close can take this jar back off the pool's search path.
   */
  private final ClassPath jarClassPath;
  /**
   * Filled by preloadClasses, walked by decorateMethods and detached in close; it stays empty
   * until preloadClasses runs.
   */
  private final List<CtClass> classes = new ArrayList<>();
  private CustomerJar instance;

  JarProcessor(long apId, Path path, FileSystem fs, String containerPath, ProcessingOptions options) throws IOException {
    this.apId = apId;
    this.path = path;
    this.fs = fs;
    this.containerPath = containerPath;
    this.options = options;
    try {
      // javassist reports a path it cannot add as NotFoundException, which is wrapped here so
      // callers handle a single IOException.
      jarClassPath = pool.insertClassPath(path.toString());
    } catch (NotFoundException e) {
      throw new IOException(e);
    }
  }

  long getApId() {
    return apId;
  }

  String getUrl() {
    return options.getUrl();
  }

  String getCustomerToken() {
    return options.getCustomerToken();
  }

  CustomerJar getInstance() {
    return instance;
  }

  void setInstance(CustomerJar instance) {
    this.instance = instance;
  }

  ClassPool getPool() {
    return pool;
  }

  boolean hasEntry(String name) {
    // The name is looked up inside the jar's file system, not on the local disk.
    return Files.exists(fs.getPath(name));
  }

  boolean hasJava() throws IOException {
    return !classFiles().isEmpty();
  }

  boolean isSigned() throws IOException {
    // Any .SF file directly in META-INF counts as signed, in any letter case.
    return metaInfFiles().stream().anyMatch(p -> upperName(p).endsWith(".SF"));
  }

  /**
   * Loads every class of the jar into the pool.
   */
  int preloadClasses() throws IOException {
    for (Path p : classFiles()) {
      // A class that cannot be read is logged and skipped, so one bad entry does not stop the
      // others.
      try (InputStream in = Files.newInputStream(p)) {
        classes.add(pool.makeClass(in));
      } catch (IOException | RuntimeException e) {
        Logger.log("SKIP unreadable class (" + containerPath + ") " + p + " " + e);
      }
    }
    // Counts only loaded classes: with 10 class files where one fails, this returns 9.
    return classes.size();
  }

  void injectProperties(String mbName, byte[] properties) throws IOException {
    // For example, mbName "agent" writes "META-INF/agent.properties".
    injectToJar(properties, "META-INF/" + mbName + ".properties");
  }

  void injectToJar(byte[] bytes, String entryPath) throws IOException {
    Path p = fs.getPath(entryPath);
    // Files.write fails when the parent folder is missing, so folders are created first; an
    // existing entry is overwritten.
    if (p.getParent() != null) {
      Files.createDirectories(p.getParent());
    }
    Files.write(p, bytes);
  }

  /**
   * Puts the insertion code at the start of every method of every class that ClassProcessor
   * neither skips nor blacklists; returns how many methods and constructors were changed.
   */
  int decorateMethods(String insertionCode) throws IOException {
    int count = 0;
    for (CtClass cc : classes) {
      ClassProcessor processor = new ClassProcessor(cc, containerPath);
      if (processor.isSkippable() || processor.isBlacklisted()) {
        continue;
      }
      int modified = processor.modClass(insertionCode);
      // Classes with no changed methods are not written back; a class javassist cannot compile is
      // logged, and its methods are left out of the count.
      if (modified > 0) {
        try {
          injectToJar(cc.toBytecode(), IncidentEngineService.getPath(cc.getName()));
          count += modified;
        } catch (CannotCompileException e) {
          Logger.log("SKIP cannot write (" + containerPath + ") " + cc.getName() + " " + e);
        }
      }
    }
    return count;
  }

  /**
   * Drops the signature files and the per-entry digests of the manifest.
   */
  void removeSignature() throws IOException {
    for (Path p : metaInfFiles()) {
      String name = upperName(p);
      // Signature block files, matched in any letter case through upperName.
      if (name.endsWith(".SF") || name.endsWith(".DSA") || name.endsWith(".RSA") || name.endsWith(".EC")) {
        Files.delete(p);
      }
    }
    Path manifestPath = fs.getPath(MANIFEST);
    if (Files.exists(manifestPath)) {
      Manifest manifest;
      try (InputStream in = Files.newInputStream(manifestPath)) {
        manifest = new Manifest(in);
      }
      // Only the main attributes are copied, so the per-entry digest sections are dropped; they
      // would not match the rewritten classes.
      Manifest stripped = new Manifest();
      for (Map.Entry<Object, Object> e : manifest.getMainAttributes().entrySet()) {
        stripped.getMainAttributes().put((Attributes.Name) e.getKey(), e.getValue());
      }
      try (OutputStream out = Files.newOutputStream(manifestPath)) {
        stripped.write(out);
      }
    }
  }

  /**
   * The files directly in META-INF, where signature files sit.
   */
  private List<Path> metaInfFiles() throws IOException {
    Path metaInf = fs.getPath("META-INF");
    // Without META-INF the list is empty, so isSigned is false and removeSignature deletes
    // nothing.
    if (!Files.isDirectory(metaInf)) {
      return new ArrayList<>();
    }
    try (Stream<Path> list = Files.list(metaInf)) {
      // Files.list does not descend, so files in subfolders of META-INF are not included.
      return list.filter(p -> !Files.isDirectory(p)).collect(Collectors.toList());
    }
  }

  private static String upperName(Path p) {
    // A fixed locale keeps the suffix match independent of the default locale.
    return p.getFileName().toString().toUpperCase(Locale.ENGLISH);
  }

  private List<Path> classFiles() throws IOException {
    // Walks from the root, so class files in any folder are found, META-INF included.
    try (Stream<Path> walk = Files.walk(fs.getPath("/"))) {
      return walk.filter(p -> !Files.isDirectory(p) && upperName(p).endsWith(".CLASS")).collect(Collectors.toList());
    }
  }

  @Override
  public void close() {
    for (CtClass cc : classes) {
      // Detaching removes each loaded class from the pool; the jar's class path is removed after
      // that.
      cc.detach();
    }
    pool.removeClassPath(jarClassPath);
  }

  @Override
  public String toString() {
    return "JarProcessor{" + containerPath + " (" + path + ")}";
  }
}

/*
 * Re-signs decorated jars by running the JDK's keytool and jarsigner as child processes.
 * signingKey creates a PKCS12 keystore once per process, in a temporary folder, using a random
 * password that is held only in memory. reSign then signs a jar with that keystore, so the
 * keystore should come from signingKey. Both tools are found next to the running JVM when
 * possible.
 */
package com.beldevan.inoculator;

import com.beldevan.util.Bytes;
import com.beldevan.util.Logger;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;

/**
 * Signs decorated jars again, with the JDK's keytool and jarsigner and a key made for this run in
 * a temporary keystore.
 */
final class SigningService {

  private static final String ALIAS = "inoculator";
  /**
   * 130 random bits written in base 32, used as both the store and key password, so the keystore
   * is usable only by this process.
   */
  private static final String PASSWORD = new BigInteger(130, new SecureRandom()).toString(32);
  /**
   * Null until signingKey first succeeds; guarded by that method's lock.
   */
  private static File keystore;

  private SigningService() {
  }

  /**
   * The keystore holding this run's key, made on the first call.
   */
  static synchronized File signingKey() throws IOException {
    if (keystore == null) {
      Path dir = Files.createTempDirectory("mbkey");
      // deleteOnExit removes files in the reverse of their registration order, so the keystore
      // file goes before its folder, and the folder is then empty and can be deleted.
      dir.toFile().deleteOnExit();
      File file = new File(dir.toFile(), "inoculator.p12");
      file.deleteOnExit();
      // If keytool fails, run throws before keystore is set, so the next call tries again.
      run(tool("keytool"), "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048",
              "-validity", "365", "-dname", "CN=Inoculator", "-storetype", "PKCS12",
              "-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
      keystore = file;
    }
    return keystore;
  }

  static void reSign(Path jar, String containerPath, File key) throws IOException {
    Logger.info("Re-signing " + containerPath);
    // jarsigner signs the jar in place with this run's key alias.
    run(tool("jarsigner"), "-keystore", key.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD,
            "-keypass", PASSWORD, jar.toString(), ALIAS);
  }

  private static String tool(String name) {
    File bin = new File(System.getProperty("java.home"), "bin");
    File tool = new File(bin, name);
    if (!tool.exists()) {
      // a JRE inside a JDK (Java 8) keeps the tools one folder up
      tool = new File(bin.getParentFile().getParentFile(), "bin/" + name);
    }
    // When neither place has the tool, the bare name leaves ProcessBuilder to search the PATH.
    return tool.exists() ? tool.getPath() : name;
  }

  private static void run(String... command) throws IOException {
    // Error output is merged into standard output and read to the end before waitFor, so the child
    // cannot block on a full pipe.
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = Bytes.streamToString(p.getInputStream());
    try {
      if (p.waitFor() != 0) {
        throw new IOException(command[0] + " failed: " + output.trim());
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag that catching InterruptedException cleared.
      Thread.currentThread().interrupt();
      throw new IOException(e);
    }
    // Output is logged only on success; on failure it goes into the exception message.
    Logger.log(output.trim());
  }
}

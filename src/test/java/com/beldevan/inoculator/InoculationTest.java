package com.beldevan.inoculator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldevan.Cli;
import com.beldevan.ProfileServer;
import com.beldevan.TestFiles;
import com.beldevan.fixture.Greeter;
import com.beldevan.process.ProcessingOptions;
import com.beldevan.process.Stats;
import com.beldevan.util.Bytes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Inoculation, the inoculated code at run time, and revert.
 */
class InoculationTest {

    private static final String GAV = "com.example:greeter:1.0";

    @TempDir
    File dir;

    private File greeterJar(String path) throws IOException {
        return TestFiles.jar(new File(dir, path), GAV, Greeter.class, Greeter.Counter.class);
    }

    /** The name of the injected class "mergebase/&lt;prefix&gt;&lt;n&gt;", without ".class". */
    private static String injected(File jar, String prefix) throws IOException {
        try (ZipFile zip = new ZipFile(jar)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                String name = e.nextElement().getName();
                // Signed jars get the engine under mergebasez/ and other jars under mergebase/, as
                // the signed-jar test shows. The pattern accepts both.
                if (name.matches("mergebasez?/" + prefix + "\\d+\\.class")) {
                    // Drops the six characters of ".class" and turns the entry path into a binary
                    // class name that loadClass accepts.
                    return name.substring(0, name.length() - 6).replace('/', '.');
                }
            }
        }
        // Null when no injected class matches, as in a jar that was never inoculated.
        return null;
    }

    private static Properties facts(File jar) throws IOException {
        Properties props = new Properties();
        try (ZipFile zip = new ZipFile(jar)) {
            // The facts sit in META-INF/ under the binary name of the injected MB class plus
            // ".properties".
            props.load(zip.getInputStream(zip.getEntry("META-INF/" + injected(jar, "MB") + ".properties")));
        }
        return props;
    }

    private static byte[] entry(File jar, String name) throws IOException {
        try (ZipFile zip = new ZipFile(jar)) {
            ZipEntry e = zip.getEntry(name);
            // Null for an absent entry, so callers can assert that an entry was removed or never
            // written.
            return e == null ? null : Bytes.streamToBytes(zip.getInputStream(e), true);
        }
    }

    @Test
    void inoculateInjectsEngineAndBackupOnce() throws Exception {
        // Each run starts from a new jar of the two Greeter classes, with GAV as its Maven
        // coordinates.
        File jar = greeterJar("greeter-1.0.jar");
        byte[] original = Bytes.fileToBytes(jar);

        // Test mode starts no profile server here, and the facts record an apId of "0".
        Cli cli = Cli.run(dir, null, "-Dmb.test", "--mode=inoculate", "greeter-1.0.jar");
        assertEquals(0, cli.exit, cli.toString());
        // The backup holds the whole jar as it was before, and revert writes those bytes back.
        assertArrayEquals(original, entry(jar, "mb.backup"));
        assertNotNull(entry(jar, "mergebase/IERunner.class"));
        assertNotNull(injected(jar, "IE"));
        assertEquals("0", facts(jar).getProperty("apId"));

        byte[] inoculated = Bytes.fileToBytes(jar);
        // A second run must refuse and leave the jar byte for byte as it was, so mb.backup still
        // holds the original bytes.
        Cli again = Cli.run(dir, null, "-Dmb.test", "--mode=inoculate", "greeter-1.0.jar");
        assertTrue(again.err.contains("Path contains inoculated components"), again.toString());
        assertArrayEquals(inoculated, Bytes.fileToBytes(jar));
    }

    @Test
    void inoculateJarsInsideWar() throws Exception {
        File lib = greeterJar("work/greeter-1.0.jar");
        byte[] outside = Bytes.fileToBytes(lib);
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("WEB-INF/lib/greeter-1.0.jar", outside);
        // 5000 zero bytes whose data is overwritten below, so the war holds one entry that cannot
        // be read normally.
        entries.put("WEB-INF/broken.txt", new byte[5000]);
        entries.put("WEB-INF/web.xml", "<web-app/>".getBytes(StandardCharsets.UTF_8));
        File war = TestFiles.zip(new File(dir, "app.war"), entries);
        byte[] zipped = Bytes.fileToBytes(war);
        // The first hit is the name in the local header. 18 is the length of "WEB-INF/broken.txt",
        // so this points just past the name, where the data begins when no extra field follows.
        int data = new String(zipped, StandardCharsets.ISO_8859_1).indexOf("WEB-INF/broken.txt") + 18;
        Arrays.fill(zipped, data, data + 4, (byte) 0xff);
        Files.write(war.toPath(), zipped);
        // The name of this entry climbs out of the archive. Afterwards it must not be readable
        // under that name.
        File escaping = TestFiles.zip(new File(dir, "escaping.war"),
                Collections.singletonMap("../greeter-1.0.jar", "inside".getBytes(StandardCharsets.UTF_8)));

        // Temp files go to the folder of the outside jar, and at the end that folder must hold
        // only that jar.
        Cli cli = Cli.run(dir, null, "-Dmb.test", "-Djava.io.tmpdir=" + lib.getParent(), "--mode=inoculate", "app.war", "escaping.war");
        assertTrue(cli.out.contains("Inoculating component: app.war!/WEB-INF/lib/greeter-1.0.jar"), cli.toString());
        // The backup is the war as written, with the corrupted entry included.
        assertArrayEquals(zipped, entry(war, "mb.backup"));
        File inner = new File(dir, "inner.jar");
        Files.write(inner.toPath(), entry(war, "WEB-INF/lib/greeter-1.0.jar"));
        assertNotNull(injected(inner, "IE"));
        // The outside copy of the same jar must stay untouched, since only the entry inside the
        // war is rewritten.
        assertArrayEquals(outside, Bytes.fileToBytes(lib));
        assertNull(entry(escaping, "../greeter-1.0.jar"));
        assertNotNull(entry(war, "WEB-INF/web.xml"));
        assertEquals(Collections.singletonList(lib.getName()), Arrays.asList(lib.getParentFile().list()));
    }

    @Test
    void inoculatedCodePingsTheIncidentEngine() throws Exception {
        File jar = greeterJar("greeter-1.0.jar");
        Cli.run(dir, null, "-Dmb.test", "--mode=inoculate", "greeter-1.0.jar");

        // The parent of the system loader cannot see the test classpath, so Greeter and the engine
        // load only from the inoculated jar.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, ClassLoader.getSystemClassLoader().getParent())) {
            Class<?> greeter = loader.loadClass(Greeter.class.getName());
            Object instance = greeter.getDeclaredConstructor().newInstance();
            Method greet = greeter.getMethod("greet", String.class);
            Class<?> ie = loader.loadClass(injected(jar, "IE"));

            int before = (Integer) ie.getField("COUNTER").get(null);
            // A new loader gives Greeter fresh statics, hence "#1". The engine counter must rise
            // with the call.
            assertEquals("Hello x #1", greet.invoke(instance, "x"));
            assertTrue((Integer) ie.getField("COUNTER").get(null) > before);

            // In monitor mode calls are counted per method, keyed by class, name and JVM
            // descriptor. The calls with "y" and "z" give 2.
            ie.getMethod("setMonitor").invoke(null);
            greet.invoke(instance, "y");
            greet.invoke(instance, "z");
            Map stats = (Map) ie.getMethod("stats").invoke(null);
            assertEquals(2, stats.get(Greeter.class.getName() + ".greet(Ljava/lang/String;)Ljava/lang/String;"));

            // In kill mode the instrumented method throws, and reflection wraps that in
            // InvocationTargetException.
            ie.getMethod("setKill").invoke(null);
            InvocationTargetException killed = assertThrows(InvocationTargetException.class, () -> greet.invoke(instance, "k"));
            assertTrue(killed.getCause().getMessage().startsWith("MERGEBASE KILL"));
        }

        // The injected MB class also runs as a main class and prints its facts as JSON.
        Cli facts = Cli.java(dir, null, Arrays.asList("-cp", jar.getPath(), injected(jar, "MB")));
        assertTrue(facts.out.startsWith("Facts: {") && facts.out.contains("\"hash\":"), facts.toString());
    }

    @Test
    void revertRestoresOriginalBytes() throws Exception {
        File jar = greeterJar("greeter-1.0.jar");
        byte[] original = Bytes.fileToBytes(jar);
        Cli.run(dir, null, "-Dmb.test", "--mode=inoculate", "greeter-1.0.jar");
        // A mode set after inoculation must survive revert. This needs a POSIX file system;
        // elsewhere setPosixFilePermissions throws UnsupportedOperationException.
        Set<PosixFilePermission> permissions = PosixFilePermissions.fromString("rwxr-xr-x");
        Files.setPosixFilePermissions(jar.toPath(), permissions);

        Cli cli = Cli.run(dir, null, "-Dmb.test", "--mode=revert", "greeter-1.0.jar");
        assertTrue(cli.out.contains("Files: 1"), cli.toString());
        assertArrayEquals(original, Bytes.fileToBytes(jar));
        assertEquals(permissions, Files.getPosixFilePermissions(jar.toPath()));
    }

    @Test
    void debugRunsScanInoculateAndRevert() throws Exception {
        File jar = greeterJar("greeter-1.0.jar");
        byte[] original = Bytes.fileToBytes(jar);

        // Debug scans, inoculates and reverts in one run, so the jar must end byte-identical.
        Cli cli = Cli.run(dir, null, "-Dmb.test", "--mode=debug", "greeter-1.0.jar");
        assertEquals(0, cli.exit, cli.toString());
        assertTrue(cli.out.contains("java.version:") && cli.out.contains("greeter-1.0.jar (com.example/greeter-1.0)")
                && cli.out.contains("Inoculating component: greeter-1.0.jar") && cli.out.contains("===Reverting"), cli.toString());
        assertArrayEquals(original, Bytes.fileToBytes(jar));
    }

    @Test
    void signedJarKeptWholeInTestModeAndSignedAgainOutside() throws Exception {
        File jar = greeterJar("greeter-1.0.jar");
        // keytool and jarsigner come from the JDK that runs the tests. The key pair signs the jar
        // in place.
        assertEquals(0, Cli.jdk("keytool", dir, null, Arrays.asList("-genkeypair", "-alias", "vendor", "-keyalg", "RSA",
                "-dname", "CN=vendor", "-storetype", "PKCS12", "-keystore", "vendor.p12", "-storepass", "vendor-pw",
                "-keypass", "vendor-pw")).exit);
        assertEquals(0, Cli.jdk("jarsigner", dir, null, Arrays.asList("-keystore", "vendor.p12", "-storepass", "vendor-pw",
                jar.getName(), "vendor")).exit);

        byte[] signed = Bytes.fileToBytes(jar);
        File copy = new File(dir, "signed-test.jar");
        Files.write(copy.toPath(), signed);
        // In test mode a signed jar keeps every entry, signature files included, and gets the
        // engine under mergebasez/.
        assertEquals(0, Cli.run(dir, null, "-Dmb.test", "--mode=inoculate", copy.getName()).exit);
        try (ZipFile zip = new ZipFile(jar)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                String name = e.nextElement().getName();
                assertNotNull(entry(copy, name), name);
            }
        }
        assertArrayEquals(signed, entry(copy, "mb.backup"));
        assertNotNull(entry(copy, "mergebasez/IERunner.class"));
        // Revert of the signed copy must give back the signed bytes exactly.
        assertTrue(Cli.run(dir, null, "-Dmb.test", "--mode=revert", copy.getName()).out.contains("Files: 1"));
        assertArrayEquals(signed, Bytes.fileToBytes(copy));

        // Outside test mode the profile goes to the server. The server is built with 31337, and
        // the facts must then carry that value as apId.
        try (ProfileServer server = new ProfileServer(31337)) {
            Cli cli = Cli.run(dir, null, "-Dmb.customer=cust-9", "-Dmb.url=" + server.url(), "--mode=inoculate", jar.getName());
            assertEquals(0, cli.exit, cli.toString());
        }
        assertTrue(injected(jar, "IE").startsWith("mergebasez."));
        assertEquals("31337", facts(jar).getProperty("apId"));
        // Verification passes only if the inoculated jar was signed again.
        Cli verify = Cli.jdk("jarsigner", dir, null, Arrays.asList("-verify", jar.getName()));
        assertTrue(verify.out.contains("jar verified."), verify.toString());
    }

    @Test
    void launchScriptKeptAndSkippedJars() throws Exception {
        File plain = greeterJar("tmp/boot.jar");
        // A shell launcher sits in front of the zip, and the zip starts right after it.
        byte[] script = "#!/bin/sh\nexec java -jar \"$0\" \"$@\"\n".getBytes(StandardCharsets.UTF_8);
        File boot = new File(dir, "boot.jar");
        try (FileOutputStream out = new FileOutputStream(boot)) {
            out.write(script);
            out.write(Bytes.fileToBytes(plain));
        }
        byte[] original = Bytes.fileToBytes(boot);
        // The offset of the first zip header equals the script length. A file with no zip gives
        // -1, as notes.txt shows.
        assertEquals(script.length, SpringBootService.findZipHeaderOffset(boot.toPath()));

        Cli.run(dir, null, "-Dmb.test", "--mode=inoculate", "boot.jar");
        byte[] inoculated = Bytes.fileToBytes(boot);
        // The launcher must come through inoculation unchanged, in front of the rewritten zip.
        assertArrayEquals(script, Arrays.copyOf(inoculated, script.length));
        // Splits at the script length to read the zip part. restoreParts hands the parts back
        // before revert runs.
        SpringBootTempFiles parts = SpringBootService.extractParts(boot.toPath(), script.length);
        assertNotNull(injected(parts.getZipFile().toFile(), "IE"));
        SpringBootService.restoreParts(boot.toPath(), parts);
        Cli.run(dir, null, "-Dmb.test", "--mode=revert", "boot.jar");
        assertArrayEquals(original, Bytes.fileToBytes(boot));

        // Driven directly: a jar that already holds mergebase/IERunner.class and a jar with no
        // classes must both be passed over.
        ProcessingOptions options = new ProcessingOptions(ProcessingOptions.Mode.INOCULATE, false);
        InoculationProcessor processor = new InoculationProcessor(0, new HashMap<>(), options);
        Map<String, byte[]> engine = new HashMap<>();
        engine.put("mergebase/IERunner.class", new byte[0]);
        engine.put("Greeter.class", new byte[0]);
        File done = TestFiles.zip(new File(dir, "done.jar"), engine);
        File noClasses = TestFiles.jar(new File(dir, "pom-only.jar"), GAV);
        for (File skipped : Arrays.asList(done, noClasses)) {
            Stats stats = processor.processFile(skipped.getName(), skipped.toPath(), false);
            // Skipped means not modified and no method counted.
            assertFalse(stats.modified, skipped.getName());
            assertEquals(0, stats.methods);
        }
        File text = new File(dir, "notes.txt");
        Files.write(text.toPath(), script);
        assertEquals(-1, SpringBootService.findZipHeaderOffset(text.toPath()));
    }
}

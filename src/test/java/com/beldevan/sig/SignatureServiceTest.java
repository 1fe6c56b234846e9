/*
 * Checks that SignatureService.getSignatures gives one text signature per class of a jar built
 * from the Greeter fixture, and that the text depends neither on the jar's file name nor on its
 * folder. It also checks that ZipUtil.extractClasses followed by SimpleScan.print gives the same
 * text from a stream. Both tests build their jar under the @TempDir folder through greeterJar. The
 * second test then looks inside the Greeter signatures for call counts and for entries that must
 * be left out.
 */
package com.beldevan.sig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldevan.TestFiles;
import com.beldevan.fixture.Greeter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignatureServiceTest {

    @TempDir
    File dir;

    private File greeterJar(String name) throws IOException {
        // The jar holds exactly two classes, Greeter and Greeter.Counter, which is why two
        // signatures are expected.
        return TestFiles.jar(new File(dir, name), "com.example:greeter:1.0", Greeter.class, Greeter.Counter.class);
    }

    /**
     * The spaces around the class name keep Greeter from matching Greeter$Counter. If no signature
     * matches, the AssertionError lists all of them.
     */
    private static String signatureOf(List<String> signatures, String className) {
        for (String s : signatures) {
            if (s.startsWith("c;") && s.split("\n")[0].contains(" class " + className + " ")) {
                return s;
            }
        }
        throw new AssertionError(className + " not in " + signatures);
    }

    @Test
    void oneSignaturePerClassWhateverTheJarNameOrPath() throws Exception {
        File jar = greeterJar("greeter-1.0.jar");
        List<String> signatures = SignatureService.getSignatures(jar.toPath());
        assertEquals(2, signatures.size(), signatures.toString());

        File renamed = new File(dir, "copy/renamed.jar");
        // Files.copy does not create missing parent folders, so the copy folder is made first.
        renamed.getParentFile().mkdirs();
        Files.copy(jar.toPath(), renamed.toPath());
        assertEquals(signatures, SignatureService.getSignatures(renamed.toPath()));

        // the integrity check reads the same zip through a zipper and must send the same text
        List<Artifact> artifacts = new ArrayList<>();
        // A third jar name is used here, so the stream path is also shown not to depend on the
        // name.
        ZipUtil.extractClasses("other-name.jar", new ZipInputStream(new FileInputStream(jar)), null, artifacts);
        List<String> viaZipper = new ArrayList<>();
        for (Artifact a : artifacts) {
            // Each printed artifact is trimmed so that it can be compared with the elements
            // returned by getSignatures.
            viaZipper.add(SimpleScan.print(a).toString().trim());
        }
        assertEquals(signatures, viaZipper);
    }

    @Test
    void signatureRecordsCallsOnceAndLeavesOutNoise() throws Exception {
        List<String> signatures = SignatureService.getSignatures(greeterJar("greeter-1.0.jar").toPath());
        String greeter = signatureOf(signatures, Greeter.class.getName());
        // close() sits in a finally block that javac copies onto both the normal and the exception path
        assertTrue(greeter.contains(" close()/1"), greeter);
        assertTrue(greeter.contains(" open()/1"), greeter);
        assertTrue(greeter.contains(" next()/1"), greeter);
        // Calls from string concatenation must not appear, and neither may synthetic accessor
        // methods.
        assertFalse(greeter.contains("StringBuilder") || greeter.contains("append("), greeter);
        assertFalse(greeter.contains("access$"), greeter);

        String counter = signatureOf(signatures, Greeter.Counter.class.getName());
        // Here only the presence of next() is checked, not its count.
        assertTrue(counter.contains(" next()"), counter);
        assertFalse(counter.contains("access$"), counter);
    }
}

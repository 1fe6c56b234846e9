/*
 * Writes zip files from name-to-bytes maps, and builds jars on top of that: an optional Maven pom
 * at the standard META-INF/maven path plus class files copied from the test classpath.
 */
package com.beldevan;

import com.beldevan.util.Bytes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds the jars and wars the tests scan and inoculate.
 */
public final class TestFiles {

    private TestFiles() {
    }

    /**
     * A jar holding the pom of "group:artifact:version" (none when gav is null) and the compiled
     * classes given.
     */
    public static File jar(File file, String gav, Class<?>... classes) throws IOException {
        // LinkedHashMap keeps the pom first and the classes in the order given.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        if (gav != null) {
            // "group:artifact:version" splits on colons, so LOG4J gives
            // META-INF/maven/org.apache.logging.log4j/log4j-core/pom.xml.
            String[] p = gav.split(":");
            entries.put("META-INF/maven/" + p[0] + "/" + p[1] + "/pom.xml", pom(gav));
        }
        for (Class<?> c : classes) {
            String name = c.getName().replace('.', '/') + ".class";
            // The class bytes are read as a resource from this JVM's classpath.
            try (InputStream in = TestFiles.class.getResourceAsStream("/" + name)) {
                entries.put(name, Bytes.streamToBytes(in, false));
            }
        }
        return zip(file, entries);
    }

    public static byte[] pom(String gav) {
        // Needs all three colon-separated parts; a gav with fewer fails with
        // ArrayIndexOutOfBoundsException.
        String[] p = gav.split(":");
        return ("<project><groupId>" + p[0] + "</groupId><artifactId>" + p[1]
                + "</artifactId><version>" + p[2] + "</version></project>").getBytes(StandardCharsets.UTF_8);
    }

    public static File zip(File file, Map<String, byte[]> entries) throws IOException {
        // Missing parent folders are created, so callers can pass paths such as tmp/x.jar.
        file.getParentFile().mkdirs();
        // try-with-resources closes the stream, which also writes the zip's central directory.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue());
                out.closeEntry();
            }
        }
        return file;
    }
}

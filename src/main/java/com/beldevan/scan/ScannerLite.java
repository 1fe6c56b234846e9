/*
 * Finds dependency versions in files and reports known vulnerabilities for them. analyze walks a
 * directory tree. It sends package-lock.json, Gemfile.lock and requirements.txt to text parsers
 * and sends every other file to scan, which reads it as a zip and recurses into nested archives
 * held in memory. Archive entries yield pom and manifest scans that are turned into ids and
 * versions. When checkIntegrity is set, compiled class signatures are posted to a remote endpoint,
 * and the answer can override or add versions. Every lookup goes through the database loaded at
 * class init, then through filter, which applies ignoreMap and THRESHOLD and records into
 * allResults, and then through outputResult; all of these share the static flags.
 */
package com.beldevan.scan;

import com.beldevan.sig.Artifact;
import com.beldevan.sig.Bin;
import com.beldevan.sig.ScanConfig;
import com.beldevan.sig.SignatureService;
import com.beldevan.sig.SimpleScan;
import com.beldevan.sig.ZipUtil;
import com.beldevan.util.Bytes;
import com.beldevan.util.Hasher;
import com.beldevan.util.Java2Json;
import com.beldevan.util.Logger;
import com.beldevan.util.Packages;
import com.beldevan.util.PomScan;
import com.beldevan.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * All state is static, so the flags and ignoreMap apply to every scan in the process, and
 * ignoreMap must be assigned before any lookup reaches filter because it is read there without a
 * null check.
 */
public class ScannerLite {
    /**
     * Fifty-column padding that formatResult overwrites with the vulnerability list, so file names
     * line up in one column when the list is short.
     */
    private static final String SPACES_50 = "                                                  ";

    /**
     * One hasher is shared for whole-file digests in scan and for nested-archive digests in
     * extractClassesRecursive; the digest becomes the cache key.
     */
    private static Hasher hasher = new Hasher();

    /**
     * Assigned once in the static initializer below; if loading fails, the class cannot be
     * initialized at all.
     */
    private static final VulnDb vulnDb;

    /**
     * When true, outputResult prints nothing, though filter still records results in allResults.
     */
    public static boolean csvOrXmlMode = false;
    /**
     * Makes outputResult print even empty results and the version label, and stops formatResult
     * from shortening long lists.
     */
    public static boolean verbose = false;
    public static boolean quiet = false;
    public static boolean doReport = true;
    public static boolean exitWithZero = false;
    /**
     * Turns on signature posting, cache use and provenance-based version overrides in
     * extractClassesRecursive.
     */
    public static boolean checkIntegrity = false;
    /**
     * Makes each archive be written to a temporary directory and checked with the external jar and
     * unzip tools, with their output printed.
     */
    public static boolean debug = false;

    /**
     * Lowest score kept by filter; scores must also be below 101, and a missing score counts as
     * 100.
     */
    public static int THRESHOLD = 0;
    /**
     * Maps a CVE id to the report labels where it is suppressed; an empty set suppresses that CVE
     * everywhere.
     */
    public static Map<String,Set<String>> ignoreMap;
    /**
     * Only paths starting with this prefix are printed; null prints every path, and the empty
     * default matches every path.
     */
    public static String currentFilter = "";
    /**
     * Base address that postHashes appends /api/m to.
     */
    public static String baseUrl = "https://intel.beldevan.com";
    /**
     * Sent unchanged as the X-Authorization header on every post.
     */
    public static String customerToken = null;

    /**
     * Keyed by the decorated label that filter builds, in insertion order; see filter for when an
     * existing key is replaced.
     */
    public static Map<String, Set<Vuln>> allResults = new LinkedHashMap<>();

    static {
        try {
                // The database is read from a classpath resource through the class loader, and the
                // stream is handed straight to VulnDb.load.
                InputStream in = VulnDb.class.getClassLoader().getResourceAsStream("com/beldevan/scan/module-info");
                vulnDb = VulnDb.load(in);
        } catch (Exception e) {
            throw new RuntimeException("Mergebase scanner init failed: "+e, e);
        }
    }

    /**
     * Reads every file entry of one archive level. Entries that are archives themselves are
     * buffered and scanned through a recursive call, with labels chained by "!/", e.g.
     * "app.war!/WEB-INF/lib/x.jar". Pom and manifest entries are parsed into PomScans, which are
     * then resolved to versions and looked up.
     */
    private static void extractClassesRecursive(String zipPath, Zipper zipper) throws IOException {
        ArrayList<PomScan> poms = new ArrayList<PomScan>();
        ZipInputStream zin = zipper.getFreshZipStream();
        // A zipper that cannot give a stream ends this level with no output.
        if ( zin==null ) return;
        ZipEntry ze;
        boolean first = true;
        while ( (ze=zin.getNextEntry()) != null ) {
            if ( ze.isDirectory() ) continue;
            String path = ze.getName();
            // Leading separators are removed so the "!/" label has no doubled slash and the debug
            // temp path is built relative to its directory.
            while ( path.startsWith("/") || path.startsWith("\\") ) {
                path = path.substring(1);
            }
            String fullPath = zipPath+"!/"+path;
            // Set on each file entry, so first stays true only when the archive holds no file
            // entries at all; it is checked again before the lookups.
            first = false;

            String upperPath = path.toUpperCase(Locale.ENGLISH);
            // Nested archives are recognised by extension only, compared in upper case so
            // "LIB.JAR" and "lib.jar" both match.
            if ( upperPath.endsWith(".ZIP") || upperPath.endsWith(".WAR") || upperPath.endsWith(".EAR") || upperPath.endsWith(".JAR") ) {
                try {
                    // The whole entry is kept in memory so the nested zipper can rebuild a fresh
                    // stream from the same bytes as often as it is asked.
                    byte[] bytes = Bytes.streamToBytes(zin,false);
                    final String sha512_256 = hasher.sha512_256(bytes);
                    if ( debug ) {
                        // createTempFile reserves a unique name; deleting it and calling mkdirs
                        // turns that name into a directory.
                        File f = File.createTempFile("mergebase", ".dir");
                        f.delete();
                        f.mkdirs();
                        File g = new File(f.getAbsolutePath()+"/"+path);
                        // Canonical paths catch entries like "../../x.jar" that would land outside
                        // the temp directory; those fall back to the bare name "x.jar", and
                        // anything still outside aborts this entry.
                        if ( !isInside(f, g) ) {
                            g = new File(f, new File(path).getName());
                            if ( !isInside(f, g) ) {
                                deleteDir(f);
                                throw new IOException("Entry is outside of the target dir: " + path);
                            }
                        }
                        g.getParentFile().mkdirs();

                        FileOutputStream fout = null;
                        try {
                            fout = new FileOutputStream(g);
                            fout.write(bytes);
                            fout.flush();
                            fout.close();
                            exec(f, false, "jar", "tvf", g.getAbsolutePath()); //lists the JAR contents
                            exec(f, false, "jar", "xvf", g.getAbsolutePath()); //unzips everything
                            // Only the unzip test output is filtered, dropping lines that end in "
                            // OK", so just the problem entries are printed.
                            exec(f, true, "unzip", "-t", g.getAbsolutePath()); //tests zip integrity
                        } finally {
                            if ( fout != null ) {
                                try { fout.close(); } catch (Throwable t) { System.out.println("Failed to close ["+g+"] "+t); }
                            }
                            // The temp directory is removed whether or not the tools succeeded.
                            deleteDir(f);
                        }
                    }

                    // Each call wraps the buffered bytes in a new stream, so callers that read the
                    // archive more than once get a full pass each time; close has nothing to
                    // release.
                    Zipper recursiveZipper = new Zipper() {
                        public ZipInputStream getFreshZipStream() {
                            ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
                            return new ZipInputStream(bin);
                        }

                        @Override
                        public void close() {
                        }

                        @Override
                        public String getSHA512_256() {
                            return sha512_256;
                        }
                    };

                    extractClassesRecursive(fullPath,recursiveZipper);
                } catch (Exception e) {
                    Logger.error(fullPath + " FAILED: " + e);
                    Logger.debugStackTrace(e);
                }
            } else {
                // Matches pom files anywhere under META-INF, e.g. "META-INF/maven/g/a/pom.xml",
                // compared in upper case.
                boolean isPom = (upperPath.contains("META-INF/") && upperPath.endsWith("POM.XML"));
                boolean isManifest = upperPath.endsWith("META-INF/MANIFEST.MF");
                PomScan scan = null;
                try {
                    if ( isPom ) {
                        // The scanners read the current entry straight from zin, which is
                        // positioned at that entry's data.
                        scan = PomScan.scanPomFile(fullPath, zin, false);
                    } else if ( isManifest ) {
                        scan = PomScan.scanManifestFile(fullPath, zin, false);
                    }
                } catch (Exception e) {
                    Logger.error(fullPath + " FAILED: " + e);
                    Logger.debugStackTrace(e);
                }
                // Entries that are neither pom nor manifest, or whose parsing failed, add nothing.
                if ( scan!=null ) poms.add(scan);
            }
        } //while zipfile entries


        // When the only result is the NOT_A_ZIP marker and the name has no archive extension, the
        // file is silently ignored rather than reported.
        if ( poms.size() == 1 && poms.contains(PomScan.NOT_A_ZIP) ) {
            String zip = zipPath.toLowerCase(Locale.ENGLISH);
            if ( !(zip.endsWith(".jar")|| zip.endsWith(".war") || zip.endsWith(".ear") || zip.endsWith(".zip")) ) {
                //if the tree walker was directed to a directory or some non-zip file, don't print anything
                return;
            }
        }

        // These ids are sent only in the post body below; the lookups later use the poms directly.
        Map<String,Set<String>> ids = assembleIds(zipPath, poms, false);
        // This is the whole-archive SHA-512/256. getFreshZipStream sets it for the top-level file,
        // and nested archives get it when their zipper is created.
        String hash = zipper.getSHA512_256();
        File f = cacheLocation(hash);

        // A readable, parseable cache entry means the remote call is skipped entirely for this
        // digest.
        Map<String, Map<String, List<Double>>> provenance = checkCache(f);
        if ( checkIntegrity && provenance==null ) {
            //POST /api/m
            List<String> signatures = new ArrayList<>();
            // These are static settings on other classes and stay in effect for every later
            // extraction in the process.
            SimpleScan.sortOutput = true;
            SimpleScan.querySame = true;

            ZipUtil.scanConfig = new ScanConfig(true, true, true);
            ArrayList<Artifact> list = new ArrayList<Artifact>();
            // The same zipper is passed, so the archive is read again from a fresh stream to
            // collect class artifacts.
            ZipUtil.extractClasses(zipPath, null, zipper, list);

            for (Artifact a : list) {
                // Only Bin artifacts contribute signatures; one whose printout is null is skipped.
                if ( a instanceof Bin ) {  //compiled signatures only pls
                    StringBuilder buf = SimpleScan.print(a);
                    if ( buf==null ) continue;
                    String sig = buf.toString().trim();
                    signatures.add(sig);
                }
            }

            // Nothing is posted or cached when no signatures were found, so provenance stays null
            // and no overrides apply.
            if ( signatures.size() > 0 ) {
                provenance = postHashes(zipPath, hash, f, ids, signatures);
            } else {
                Logger.log("NO HASHES TO POST! ERGO NO VULNS!?!");
            }
        }

        // Provenance maps id to version to a three-value list: index 0 is a best-match flag (1.0
        // or more counts), and indexes 1 and 2 are forward and reverse match fractions.
        if ( checkIntegrity ) {
            Set<String> matchedIds = new HashSet<>();
            for (PomScan pom : poms) {
                String id = pom.getMavenId();
                if ( provenance!=null ) {
                    Map<String,List<Double>> m = provenance.get(id);
                    if ( m != null ) {
                        matchedIds.add(id); //we have results including if we leaked v
                        for (Map.Entry<String, List<Double>> entry : m.entrySet()) {
                            String v = entry.getKey();
                            List<Double> matchVals = entry.getValue();
                            boolean isBest = (matchVals.get(0).doubleValue()>=1.0);
                            Double matchPercentage = matchVals.get(1);
                            Double reversePercentage = matchVals.get(2);
                            // A candidate needs the best flag and at least one fraction of 0.80 or
                            // more: [1.0, 0.85, 0.40] passes, [1.0, 0.50, 0.79] fails, and [0.0,
                            // 0.99, 0.99] fails on the flag.
                            if ( isBest && (matchPercentage>=0.80 || reversePercentage>=0.80)) {
                                String old = pom.getVersionString();
                                // Only a version that differs from the declared one rewrites the
                                // pom and records an integrity-failure entry, so the later lookup
                                // uses the matched version.
                                if ( !old.equals(v) ) {
                                    pom.setVersionString(v);
                                    Set<Vuln> result = new TreeSet<>();
                                    result.add( Vuln.integrityFailure(id) );
                                    filter(zipPath, id, v, result);
                                }
                            }
                        }
                    }
                }
            }
            if ( provenance != null ) {
                // Ids already matched to a pom are removed, so the loop below only adds artifacts
                // that no pom named; those need the forward fraction alone to reach 0.80.
                provenance.keySet().removeAll(matchedIds);
                for ( Map.Entry<String, Map<String, List<Double>>> provEntry : provenance.entrySet() ) {
                    String id =provEntry.getKey();
                    Map<String, List<Double>> m = provEntry.getValue();
                        for (Map.Entry<String, List<Double>> entry : m.entrySet()) {
                            String v = entry.getKey();
                            List<Double> matchVals = entry.getValue();
                            boolean isBest = (matchVals.get(0).doubleValue()>=1.0);
                            Double matchPercentage = matchVals.get(1);
                            if ( isBest && matchPercentage >= 0.80) {  //if anyone hasn't leaked v, they are at least 80% matching
                                // A synthesized pom joins the list so the lookup loop below checks
                                // it like a declared one.
                                PomScan pom = new PomScan(id,v);
                                pom.setVersionString(v);
                                poms.add(pom);
                            }
                        }
                }
            }
        }

        // An archive with no file entries and no scans is still reported, through the marker.
        if ( first && poms.isEmpty() ) {
            poms.add(PomScan.NOT_A_ZIP); //this zip file is not a JAR file
        }

        // Each pom is looked up with its version at this point, including rewritten and
        // synthesized ones, and is labeled maven-style.
        for (PomScan p : poms) {
                String id = p.getMavenId();
                String v = p.getVersionString();

                Set<Vuln> result = vulnDb.getVulnsByMavenId(id, v);
                result = filter(zipPath, id, v, result, true);
                outputResult(zipPath, id, v, result, true);
        }
    }

    /**
     * Canonical resolution removes ".." and follows symlinks before the prefix test; the directory
     * itself is rejected so a target must lie strictly inside it.
     */
    private static boolean isInside(File dir, File file) throws IOException {
        Path base = dir.getCanonicalFile().toPath();
        Path target = file.getCanonicalFile().toPath();
        return !target.equals(base) && target.startsWith(base);
    }

    /**
     * Fans the cache out by the first two digest characters, e.g. "ab12…" becomes cache/ab/12…
     * under the user's home; the digest must be non-null and at least two characters long.
     */
    private static File cacheLocation(String sha512_256) {
        String home = System.getProperty("user.home");
        String mbCache = home + "/.mergebase/cache/";
        String prefix = sha512_256.substring(0, 2) + "/";
        String suffix = sha512_256.substring(2);
        String cacheTarget = mbCache + prefix + suffix;
        return new File(cacheTarget);
    }

    /**
     * Returns null when the file is missing, unreadable or unparseable; a bad entry is deleted so
     * the next run posts again.
     */
    private static Map<String, Map<String, List<Double>>> checkCache(File f) {
        if ( f.canRead() ) {
            try {
                String result = Bytes.fileToString(f);
                return Java2Json.parseToMap(result);
            } catch (Exception e) {
                //unreadable cache entry: delete it
                f.delete();
                return null;
            }
        }
        return null;
    }

    // escapes backslashes and quotes for embedding in a JSON string literal
    private static String jsonEscape(String s) {
        // Backslashes are doubled before quotes are escaped; in the other order the backslash
        // added for a quote would be doubled as well. Example: a"b\c becomes a\"b\\c.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Posts ids, file name, file digest, global hash and per-class hashes as JSON, and caches the
     * raw reply at the given file. The reply is returned as the parsed provenance map.
     */
    private static Map<String, Map<String, List<Double>>> postHashes(String fileName, String fileHash, File cache, Map<String, Set<String>> ids, List<String> signatures) throws IOException {
        StringBuilder buf = new StringBuilder();
        if ( !ids.isEmpty() ) {
            for ( Map.Entry<String,Set<String>> entry : ids.entrySet() ) {
                String k = entry.getKey();
                // Only the first version in each set is sent; the sets are TreeSets, so that is
                // the lowest in string order, e.g. "g/a" with {"1.0","2.0"} sends "g/a|1.0".
                String v = entry.getValue().iterator().next();
                buf.append(k).append('|').append(v).append(',');
            }
            // Safe only because the map is non-empty, so at least one trailing comma exists.
            buf.deleteCharAt(buf.length()-1); //remove last comma
        }


        List<String> hashes = SignatureService.getHashesBase64(signatures);
        long globalHash = SignatureService.getGlobalHash(signatures);

        URL u = new URL(baseUrl+"/api/m");
        // List.toString gives "[x, y]"; removing the spaces and the brackets leaves "x,y", which
        // the Base64 hashes keep unambiguous since they contain no commas.
        String body = hashes.toString().replace(" ", "");
        body = body.substring(1, body.length() - 1);
        body = "{\"i\":\""+jsonEscape(buf.toString())+"\","+"\n"
             + "\"j\":\""+jsonEscape(fileName)+"\","+"\n"
             + "\"h\":\""+fileHash+"\","+"\n"
             + "\"g\":\""+globalHash+"\","+"\n"
             + "\"s\":\"" + body + "\"}";

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        conn.setDoOutput(true);
        // Redirects are not followed, so the post and its token go only to the configured host.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("X-Authorization", customerToken);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("charset", "UTF-8");
        conn.setRequestProperty("Content-Length", Integer.toString(bytes.length));
        conn.setUseCaches(false);

        try (DataOutputStream wr = new DataOutputStream(conn.getOutputStream())) {
            wr.write(bytes);
        }

        conn.connect();

        // HttpURLConnection throws IOException from getInputStream for error statuses, which
        // leaves the cache untouched; the reply is parsed before it is written, so text that will
        // not parse is never cached.
        try (InputStream in = conn.getInputStream()) {
            String result = Bytes.streamToString(in).trim() + "\n";
            Map m = Java2Json.parseToMap(result);
            // Creates the two-character fan-out directory on first use.
            cache.getParentFile().mkdirs();
            try (FileOutputStream fout = new FileOutputStream(cache)) {
                fout.write(result.getBytes(StandardCharsets.UTF_8));
            }
            return m;
        }
    }


    /**
     * Scans one file on disk as a top-level archive. Its zipper reopens the file on each request
     * and computes the digest then, so getSHA512_256 is only valid after the first
     * getFreshZipStream call.
     */
    public static void scan(final File zipFile) {
        final Zipper myZipper = new Zipper() {
            private String sha512_256;
            private FileInputStream fin;
            private BufferedInputStream bin;
            private ZipInputStream zin;

            public ZipInputStream getFreshZipStream() {
                // Any streams from an earlier pass are closed before new ones replace them.
                Util.close(zin,bin,fin);
                try {
                    fin = new FileInputStream(zipFile);
                    // Hashing consumes the stream, so the file is opened a second time below for
                    // the zip reader.
                    sha512_256 = hasher.sha512_256(fin);
                    fin.close();

                    if ( debug ) {
                        File f = File.createTempFile("mergebase", ".dir");
                        f.delete();
                        f.mkdirs();
                        try {
                            exec(f, false, "jar", "tvf", zipFile.getAbsolutePath()); //lists the JAR contents
                            exec(f, false, "jar", "xvf", zipFile.getAbsolutePath()); //unzips everything
                            exec(f, true, "unzip", "-t", zipFile.getAbsolutePath()); //tests zip integrity
                        } finally {
                            deleteDir(f);
                        }
                    }

                    fin = new FileInputStream(zipFile);
                    bin = new BufferedInputStream(fin);
                    zin = new ZipInputStream(bin);
                    return zin;
                } catch (IOException ioe) {
                    // Wrapped unchecked because the caller does not declare it; it surfaces in the
                    // catch below.
                    throw new RuntimeException(ioe);
                }
            }

            @Override
            public void close() {
                Util.close(zin,bin,fin);
            }

            @Override
            public String getSHA512_256() {
                return sha512_256;
            }
        };

        try {
            extractClassesRecursive(zipFile.getPath(),myZipper);
        } catch (Exception e) {
            Logger.error(zipFile.getPath() + " FAILED: " + e);
            Logger.debugStackTrace(e);
        } finally {
            // Runs even after a failure, so file handles from the last pass are always released.
            myZipper.close();
        }
    }

    /**
     * Builds id to version sets from the scans of one archive, using the manifest and then the
     * file name as version fallbacks. Names containing DJNATIVESWING or XERCES get '_' and '-'
     * turned into dots.
     */
    private static Map<String,Set<String>> assembleIds(String zipName, List<PomScan> poms, boolean doVulnCheck) {
        Map<String,Set<String>> ids = new TreeMap<>();

        // Copied so that removing the marker does not change the caller's list, which still uses
        // it later.
        poms = new ArrayList<>(poms);
        poms.remove(PomScan.NOT_A_ZIP);

        PomScan manifest = null;
        List<PomScan> actualPoms = new ArrayList<>();
        for (PomScan pom : poms) {
            if ( pom.isManifest() ) {
                // When several manifests are present, the last one wins.
                manifest = pom;
            } else {
                actualPoms.add(pom);
            }
        }

        boolean specialCharHandling = false;
        // Takes the part after the last '/' or '\'; with no separator f stays the whole name, and
        // special handling is never turned on.
        int x = zipName.lastIndexOf('/');
        int y = zipName.lastIndexOf('\\');
        x = Math.max(x,y);
        String f = zipName;
        if ( x>=0 ) {
            f = zipName.substring(x+1);
            String upperName = f.toUpperCase(Locale.ENGLISH);
            if (upperName.contains("DJNATIVESWING") || upperName.contains("XERCES")) {
                specialCharHandling = true;
            }
        }

        String id = null;
        String v = null;
        if ( !actualPoms.isEmpty() ) {
            for (Iterator<PomScan> it = actualPoms.iterator(); it.hasNext();) {
                PomScan pom = it.next();
                String groupId = pom.getGroupId();
                String artifactId = pom.getArtifactId();
                v = pom.getVersionString();

                // Ids are "group/artifact" when both are known, otherwise whichever one exists; a
                // pom with neither throws, ending the whole archive level.
                if ( groupId!=null && artifactId!=null ) {
                    id = groupId+'/'+artifactId;
                } else if (groupId != null) {
                    id = groupId;
                } else {
                    if ( artifactId==null ) throw new RuntimeException("no artifact id! "+pom);
                    id = artifactId;
                }
                v = Packages.stripCharsBeforeFirstDigit(v);

                // Version fallback order is pom, then manifest, then a version pulled from the
                // file name.
                if (v==null && manifest!=null) {
                    v = manifest.getVersionString();
                    v = Packages.stripCharsBeforeFirstDigit(v);
                }
                if ( v==null ) {
                    v = Packages.extractVersionFromJar(f);
                }

                // Every pom but the last is stored here; the last one's id and version stay in id
                // and v for the shared tail, which alone applies the separator replacement.
                if ( it.hasNext() && v!=null ) {
                    Set<String> set = ids.computeIfAbsent(id, k -> new TreeSet<>());
                    set.add(v);
                }
            }
        } else if (manifest!=null ) {
            v = manifest.getVersionString();
            v = Packages.stripCharsBeforeFirstDigit(v);
            if ( v==null ) {
                v = Packages.extractVersionFromJar(f);
            }
        } else {
            v = Packages.extractVersionFromJar(f);
        }
        v = Packages.stripCharsBeforeFirstDigit(v);

        if (specialCharHandling && v != null) {
            //these artifacts use '_' and '-' as version separators
            v = v.replace("_",".");
            v = v.replace("-",".");
        }

        // Like the poms before it, the last one is recorded only with a version.
        if ( id != null && v != null ) {
            Set<String> set = ids.computeIfAbsent(id, k -> new TreeSet<>());
            set.add(v);
        } else if (v!=null) {
            Set<String> set = ids.computeIfAbsent(f, k -> new TreeSet<>());
            set.add(v);
        }

        return ids;
    }

    /**
     * Prints one line per lookup when not in CSV/XML mode and either verbose is on or something
     * was found, adding "(id-v)", or "(v)" when id is null.
     */
    private static void outputResult(String zipName, String id, String v, Set<Vuln> result, boolean subMaven) {
        if (!csvOrXmlMode && (verbose || (result!=null && !result.isEmpty()))) {
            if (currentFilter==null || zipName.startsWith(currentFilter)) {
                StringBuilder out = new StringBuilder();
                out.append(formatResult(result, zipName));
                if ( subMaven || verbose) {
                    out.append(" (");
                    if (id != null) {
                        out.append(id).append("-");
                    }
                    out.append(v).append(")");
                }
                Logger.info(out.toString());
            }
        }
    }

    /**
     * Returns a copy in which each set is reordered in reverse and trimmed to scores in [low,
     * highExclusive); keys whose sets empty out are dropped, the input map is left unchanged, and
     * null in gives null out.
     */
    public static Map<String, Set<Vuln>> filter(Map<String, Set<Vuln>> map, int low, int highExclusive) {
        LinkedHashMap<String, Set<Vuln>> filtered = null;
        if ( map!=null ) {
            filtered = new LinkedHashMap<>();
            for (Map.Entry<String, Set<Vuln>> entry : map.entrySet() ) {
                String k = entry.getKey();
                Set<Vuln> vals = entry.getValue();
                Set<Vuln> copy = new TreeSet<>(Collections.reverseOrder());
                copy.addAll(vals);
                filtered.put(k,copy);
            }
            filterItems(low,highExclusive,filtered);
        }
        return filtered;
    }

    /**
     * Merges every set into one reverse-ordered set; entries that compare equal appear once.
     */
    public static Set<Vuln> flatten(Collection<Set<Vuln>> values) {
        TreeSet<Vuln> set = new TreeSet<>(Collections.reverseOrder());
        for (Set<Vuln> vulns : values) {
            set.addAll(vulns);
        }
        return set;
    }

    public static Set<Vuln> filter(String file, String id, String v, Set<Vuln> set) {
        return filter(file, id, v, set, false);
    }
    /**
     * Builds the report label, drops ignored CVEs, records the result in allResults and trims by
     * THRESHOLD. Example: "lib/a.jar", "g/a", "1.0" with forceMavenStyle gives "lib/a.jar
     * (g/a-1.0)"; STDIN gives "(g/a-1.0)", which already contains "1.0" and so gets no suffix.
     */
    private static Set<Vuln> filter(String file, String id, String v, Set<Vuln> set, boolean forceMavenStyle) {
        if ( set != null ) {
            // Copied so the set returned by the database lookup is never changed.
            set = new TreeSet<Vuln>(set);
            if ( "STDIN".equals(file) ) {
                file = "("+id+"-"+v+")";
            }
            if ( forceMavenStyle || !file.contains(v)) {
                file = file+" ("+id+"-"+v+")";
            }
            for (Iterator<Vuln> it = set.iterator(); it.hasNext();) {
                String cve = it.next().cve;
                Set<String> ignorePaths = ignoreMap.get(cve);
                if ( ignorePaths!=null ) {
                    // An empty ignore set drops the CVE everywhere; otherwise the label must match
                    // exactly, including the "(id-v)" suffix.
                    if ( ignorePaths.isEmpty() ||  ignorePaths.contains(file) ) {
                        it.remove();
                    }
                }
            }
            if ( set.isEmpty() ) {
                // Null means everything was ignored; nothing is recorded and outputResult prints
                // only in verbose mode.
                return null;
            }

            final Set<Vuln> currentVal = allResults.get(file);
            Vuln peekVuln = null;
            if ( currentVal != null && !currentVal.isEmpty() ) {
                peekVuln = currentVal.iterator().next();
            }

            // A label already recorded keeps its first result, unless that result begins with an
            // integrity failure; then the new set replaces it and carries the failure along.
            if ( currentVal != null && !currentVal.isEmpty() ) {
                if ( Vuln.isIntegrityFailure(peekVuln) ) {
                    //keep leaked integrity failures around!
                    set.add(peekVuln);
                    allResults.put(file, set);
                }
            } else {
                allResults.put(file, set);
            }

            Map<String,Set<Vuln>> m = new HashMap<>();
            m.put(file, set);
            // Works on the same set object that was stored above, so the threshold trim also
            // applies inside allResults, and a fully trimmed set comes back empty rather than
            // null.
            filterItems(THRESHOLD, 101, m);
        }
        return set;
    }

    /**
     * Keeps scores in [low, highExclusive), counting a null score as 100. With low 70 and high
     * 101, 65 is removed, 70 and 100 are kept, and a null score is kept; entries whose sets empty
     * out are removed.
     */
    private static void filterItems(int low, int highExclusive, Map<String,Set<Vuln>> map) {
        Iterator<Map.Entry<String, Set<Vuln>>> mapit = map.entrySet().iterator();
        while ( mapit.hasNext() ) {
            Map.Entry<String, Set<Vuln>> entry = mapit.next();
            Set<Vuln> set = entry.getValue();
            Iterator<Vuln> it = set.iterator();
            while ( it.hasNext() ) {
                Vuln v = it.next();
                Integer score = v.getScore();
                if (score==null) score = 100;
                if (score<low || score>=highExclusive) {
                    it.remove();
                }
            }
            if ( set.isEmpty() ) {
                mapit.remove();
            }
        }
    }

    /**
     * Returns the list padded to 50 columns followed by the path. Without verbose, more than three
     * entries shrink to two plus a placeholder: five entries show two and "3 more...".
     */
    public static String formatResult(Set<Vuln> result, String zipName) {
        int resultSize = (result!=null? result.size() : 0);
        String s = (result!=null? result.toString() : "[]");
        StringBuilder buf = new StringBuilder(SPACES_50);
        if ( resultSize>3 && !verbose) {
            ArrayList<Vuln> list = new ArrayList<>();
            Iterator<Vuln> it = result.iterator();
            list.add(it.next());
            list.add(it.next());
            int more = result.size()-2;
            list.add(new Vuln(0L,0L, more+" more...",100,100, null, false, ""));
            s = list.toString();
        }
        s = stripLeadingAndTrailingBrackets(s);

        if ( "[]".equals(s) ) {
            s = "";
        }

        // Short lists overwrite the start of the spaces so the path begins at column 51; longer
        // ones get a single space instead.
        if ( s.length() < 50 ) {
            buf.replace(0, s.length(), s);
        } else {
            buf = new StringBuilder(s);
            buf.append(' ');
        }

        return buf.append(zipName).toString();
    }

    /**
     * Needs more than two characters, so "[]" and "()" come back unchanged; "[a, b]" becomes "a,
     * b". The opening and closing characters need not be of the same kind.
     */
    public static String stripLeadingAndTrailingBrackets(String s) {
        if ( s != null && s.length() > 2 ) {
            char c1 = s.charAt(0);
            char c2 = s.charAt(s.length()-1);
            boolean b1 = (c1=='[' || c1=='(' || c1=='{');
            boolean b2 = (c2==']' || c2==')' || c2=='}');
            if ( b1 && b2 ) {
                return s.substring(1, s.length()-1);
            }
        }
        return s;
    }

    /**
     * Reads build output line by line and looks up each dependency found. Maven tree mode starts
     * after the dependency:tree header and ends on a run of 20 dashes; Gradle lines are recognised
     * outside that mode.
     */
    public static void scanInput(BufferedReader br) throws IOException {
        String line;
        boolean insideMavenTree = false;
        while ( (line=br.readLine()) != null ) {
            char c = 0;
            if ( line.length()> 0 ) {
                c = line.charAt(0);
            }

            if ( insideMavenTree ) {
                line = line.trim();
                if ( line.contains("--------------------") ) {
                    insideMavenTree = false;
                }
                int x = line.lastIndexOf(']');
                // A dependency line must have INFO before its last ']', e.g. "[INFO] +-
                // org.foo:bar:jar:1.2:compile" gives id "org.foo/bar" and version "1.2" from the
                // fourth field.
                int y = line.indexOf("INFO");
                if ( y>=0 && x>y) {
                    line = line.substring(x + 1).trim();
                    line = stripLeadingGarbage(line);
                    if ("".equals(line)) {
                        continue;
                    }
                    String[] toks = line.split(":");
                    if (toks.length > 3) {
                        String g = toks[0];
                        String a = toks[1];
                        String id = g + '/' + a;
                        String v = toks[3];

                        Set<Vuln> result = vulnDb.getVulnsByMavenId(id, v);
                        result = filter("STDIN", id, v, result);
                        outputResult("STDIN", id, v, result, true);
                    }
                }
                continue;
            } else {
                boolean info = line.contains("INFO");
                boolean dashes = line.contains("---");
                boolean mdp = line.contains("maven-dependency-plugin:");
                boolean tree = line.contains(":tree");
                // The header line must contain all four markers; it only switches the mode and is
                // not looked up.
                insideMavenTree = info && dashes && mdp && tree;
                if ( insideMavenTree ) {
                    continue;
                }
            }

            // An empty line leaves c at 0, so it never counts as Gradle output.
            boolean insideGradle = (c=='|' || c=='\\' || c=='+');
            if ( insideGradle && line.contains("---") ) {
                line = stripLeadingGarbage(line);
                if ( line.startsWith("project :") ) continue;
                String[] toks = line.split(":");
                if (toks.length > 2) {
                    String g = toks[0];
                    String a = toks[1];
                    String id = g + '/' + a;
                    // Example: "+--- org.foo:bar:1.0 -> 1.2" yields "1.0 -> 1.2" here, and the
                    // resolved "1.2" after the arrow is what gets looked up.
                    String v = toks[2];

                    if (v.contains("(*)") ) {
                        //uggh - project got repeated - go to the place where it was detailed!  -- let's just skip
                    } else {
                        int x = v.indexOf(" -> ");
                        if (x >= 0) {
                            //project wants version v, but since we demand version newer, we got newer!
                            //so we check this version
                            v = v.substring(x + 4).trim();
                        }

                        Set<Vuln> result = vulnDb.getVulnsByMavenId(id, v);
                        result = filter("STDIN", id, v, result);
                        outputResult("STDIN", id, v, result, true);
                    }
                }
            }
        }
    }

    private static void scanPythonRequirements(File f) {
        scanPythonRequirements(f, new HashSet<>());
    }

    /**
     * Parses one requirements file and any files it pulls in with -r, tracking canonical paths so
     * each file is read once even when includes loop.
     */
    private static void scanPythonRequirements(File f, Set<String> alreadyParsed) {
        try {
            String canonicalPath = f.getCanonicalPath();
            if ( alreadyParsed.contains(canonicalPath) ) return; //avoids include cycles
            alreadyParsed.add(canonicalPath);

            String s = Bytes.fileToString(f);
            StringReader sr = new StringReader(s);
            BufferedReader br = new BufferedReader(sr);
            String line;
            while ( (line=br.readLine()) != null ) {
                  //support "\" line continuation
                while ( line.endsWith("\\") ) {
                    String next = br.readLine();
                    if ( next==null ) break;
                    line = line.substring(0,line.length()-1)+next;
                }

                line = line.trim();
                // Whitespace, extras in brackets, comments, markers after ';' and options after
                // "--" are removed, e.g. "requests[security] >= 2.0 ; python_version<'3'" becomes
                // "requests>=2.0".
                line = stripPythonCommentsAndWhiteSpaceAndOptionalAndMarker(line);
                if ( line.startsWith("-e") ) continue; //editable installs are skipped
                if ( line.startsWith("-r") ) {
                    // Whitespace is gone, so "-r other.txt" is now "-rother.txt"; the name is
                    // taken relative to the process working directory.
                    String otherFile = line.substring(2);
                    File other = new File(otherFile);
                    if ( other.canRead() ) {
                        scanPythonRequirements(other, alreadyParsed);
                    }
                }
                int x = indexOfFirstVersion(line);
                // Requires a package name before the first operator; a line that starts with an
                // operator is skipped.
                if ( x>0 ) {
                    String id  = line.substring(0,x);
                    if ( isVcsDep(id) ) {
                        //VCS dependencies are skipped
                        continue;
                    }

                    // Each comma-separated specifier is checked: for "foo>=1.0,<2.0,!=1.5" only
                    // ">=1.0" survives, giving "1.0". Forms "==", "~=", "<=" and ">=" lose two
                    // characters, "===" loses three, and bare "<", ">" and "!=" are skipped.
                    String[] versions = line.substring(x).split(",");
                    for (String v : versions ) {
                        boolean isGood = v.startsWith("<=") || v.startsWith(">=");
                        if ( !isGood && ( v.startsWith("!") || v.startsWith("<") || v.startsWith(">") ) ) {
                            continue;
                        }
                        if ( v.startsWith("===") ) {
                            v = v.substring(3);
                        } else {
                            v = v.substring(2);
                        }
                        Logger.log("LOOKUP ["+id+"] v=["+v+"]");

                        Set<Vuln> result = vulnDb.getVulnsByMavenId("pyp:" + id, v);
                        result = filter("PYP", id, v, result);
                        outputResult("PYP", id, v, result, true);
                    }
                }
            }
        } catch (IOException ioe) {
            Logger.error(f.getAbsolutePath() + " FAILED: " + ioe);
        }
    }

    /**
     * Compared against the lower-cased name, so "GIT+https" is also skipped.
     */
    private static final Set<String> PYTHON_VCS_PREFIXES = new HashSet<>();
    static {
        PYTHON_VCS_PREFIXES.add("git:");
        PYTHON_VCS_PREFIXES.add("git+");
        PYTHON_VCS_PREFIXES.add("hg+");
        PYTHON_VCS_PREFIXES.add("svn+");
        PYTHON_VCS_PREFIXES.add("bzr+");
    }

    private static boolean isVcsDep(String module) {
        module = module.toLowerCase(Locale.ENGLISH);
        for (String prefix : PYTHON_VCS_PREFIXES ) {
            if ( module.startsWith(prefix) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the index of the first specifier character, or -1 when the line has none.
     */
    private static int indexOfFirstVersion(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '!':
                case '<':
                case '=':
                case '>':
                case '~':
                    return i;
                default:
            }
        }
        return -1;
    }

    private static String stripPythonCommentsAndWhiteSpaceAndOptionalAndMarker(String s) {
        //markers denoted by ';'
        StringBuilder buf = new StringBuilder(s.length());
        boolean insideOptional = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            char nextChar = Character.MAX_VALUE;
            if ( i+1 < s.length() ) {
                nextChar = s.charAt(i+1);
            }
            if ( c=='#' ) break;
            if ( c==';' ) break;
            // "--" starts a pip option; the MAX_VALUE sentinel keeps a trailing '-' from matching
            // past the end.
            if ( (c=='-') && (nextChar=='-') ) break;
            if ( c=='[' ) {
                insideOptional = true;
            }
            // Everything from '[' through the matching ']' is dropped, the brackets included.
            if ( insideOptional ) {
                if ( c==']') insideOptional = false;
                continue;
            }

            if ( Character.isWhitespace(c) ) continue;
            buf.append(c);
        }
        return buf.toString();
    }

    /**
     * Only lines shaped "name (version)", such as "rack (2.2.3)", are looked up; any line holding
     * '=', '~', '>' or '<' is a constraint rather than a resolved version and is skipped.
     */
    private static void scanRubyLockFile(File f) {
        try {
            String s = Bytes.fileToString(f);
            StringReader sr = new StringReader(s);
            BufferedReader br = new BufferedReader(sr);
            String line;
            while ( (line=br.readLine()) != null ) {
                line = line.trim();

                int eq = line.indexOf('=');
                int tilde = line.indexOf('~');
                int gt = line.indexOf('>');
                int lt = line.indexOf('<');
                if ( eq >= 0 || tilde >= 0 || gt >= 0 || lt >= 0 ) continue;

                int x = line.indexOf('(');
                int y = line.indexOf(')');
                // Skips lines where '(' is missing or first, or where ')' does not follow it.
                if ( x<=0 || y<=x ) continue;

                String id = line.substring(0,x).trim();
                String v = line.substring(x+1,y).trim();
                Set<Vuln> result = vulnDb.getVulnsByMavenId("gem:" + id, v);
                result = filter("GEM", id, v, result);
                outputResult("GEM", id, v, result, true);
            }
        } catch (IOException ioe) {
            Logger.error(f.getAbsolutePath() + " FAILED: " + ioe);
        }
    }

    /**
     * The root package's name and version start a recursive walk of the lockfile's nested
     * "dependencies" objects.
     */
    private static void scanNpmLockFile(File f) {
        try {
            String s = Bytes.fileToString(f);
            Map m  = Java2Json.parseToMap(s);
            String name = (String) m.get("name");
            String version = (String) m.get("version");
            scanNpmPackage(name, version, m);
        } catch (IOException ioe) {
            Logger.error(f.getAbsolutePath() + " FAILED: " + ioe);
        }
    }

    /**
     * Looks up this package, then descends depth-first into each entry of its "dependencies"
     * object, using each entry's "version" field.
     */
    private static void scanNpmPackage(String id, String v, Map m) {
        Set<Vuln> result = vulnDb.getVulnsByMavenId("npm:" + id, v);
        result = filter("NPM", id, v, result);
        outputResult("NPM", id, v, result, true);
        Map deps = (Map) m.get("dependencies");
        if ( deps!=null ) {
            for (Map.Entry<String,Map> entry : ((Set<Map.Entry<String,Map>>)deps.entrySet()) ) {
                String pkg = entry.getKey();
                Map vals = entry.getValue();
                String version = (String) vals.get("version");
                scanNpmPackage(pkg, version, vals);
            }
        }
    }

    /**
     * Drops tree-drawing characters, e.g. "|    \--- a:b:1" becomes "a:b:1"; a line with no letter
     * or digit becomes "".
     */
    private static String stripLeadingGarbage(String line) {
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if ( Character.isLetterOrDigit(c) ) {
                return line.substring(i);
            }
        }
        return "";
    }

    /**
     * Reads tenths as a decimal string: 75 becomes "7.5" and 100 becomes "10.0".
     */
    public static String decimal(int i) {
        int small = i % 10;
        int big = i / 10;
        return big + "." + small;
    }

    /**
     * Orders by name ignoring case, then by case, then by the full path, so walks visit files in a
     * repeatable order; a null file sorts as an empty name.
     */
    private static final Comparator<File> FILES_ORDER_BY_NAME = (left,right) -> {
        String leftName = (left!=null? left.getName() : "");
        String rightName = (right!=null? right.getName() : "");
        int c = leftName.compareToIgnoreCase(rightName);
        if ( c==0 ) {
            c = leftName.compareTo(rightName);
            if ( c==0 && left!=null ) {
                c = left.compareTo(right);
            }
        }
        return c;
    };

    /**
     * Symlinks and unreadable entries are skipped, which also keeps linked directories from being
     * walked twice. Known lockfile names go to their parsers and any other file goes to scan.
     */
    public static void analyze(File f) {
        boolean isSymlink = Files.isSymbolicLink(f.toPath());
        boolean cannotRead = !f.canRead();
        if ( !isSymlink && !cannotRead ) {
            if (f.isDirectory()) {
                File[] fileList = f.listFiles();
                if (fileList != null) {
                    Arrays.sort(fileList, FILES_ORDER_BY_NAME);
                    for (File ff : fileList) {
                        analyze(ff);
                    }
                }
            } else {
                String name = f.getName().toLowerCase(Locale.ENGLISH);
                if ( "package-lock.json".equals(name) ) {
                    scanNpmLockFile(f);
                } else if ( "gemfile.lock".equals(name) ) {
                    scanRubyLockFile(f);
                } else if ( "requirements.txt".equals(name) ) {
                    scanPythonRequirements(f);
                } else {
                    scan(f);
                }
            }
        }
    }

    /**
     * Runs the command inside f and prints its status and stderr, plus stdout when filtered;
     * failures are printed rather than thrown, and the process is destroyed afterwards.
     */
    public static void exec(File f, boolean filterOutput, String ... cmd) {
        String s = Arrays.toString(cmd);
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(cmd,null,f);
            String output = Bytes.streamToString(p.getInputStream()).trim();
            String err = Bytes.streamToString(p.getErrorStream()).trim();
            int code = p.waitFor();
            if ( code != 0 ) {
                System.out.println(s+" IN="+f.getAbsolutePath()+" FAILED: "+code);
            } else {
                System.out.println(s+" IN="+f.getAbsolutePath()+" SUCCESS!");
            }
            if ( filterOutput ) {
                if ("".equals(output)) {
                    System.out.println(s+" STDOUT: []");
                } else {
                    System.out.println(s+" STDOUT (filter: grep -v 'OK$'): ");
                    System.out.println("+---");
                    StringReader sr = new StringReader(output);
                    BufferedReader br = new BufferedReader(sr);
                    String line;
                    while ( (line=br.readLine()) != null ) {
                        if ( line.endsWith(" OK") ) continue;
                        System.out.println("|"+line);
                    }
                    System.out.println("+---");
                }
            }
            if ( "".equals(err) ) {
                System.out.println(s+" STDERR: []");
            } else {
                System.out.println(s+" STDERR: ");
                System.out.println("+---");
                System.out.println("|"+err.trim().replace("\n", "\n|"));
                System.out.println("+---");
            }
        } catch (Exception e) {
            System.out.println(s+" IN="+f.getAbsolutePath()+" FAILED: "+e);
        } finally {
            if ( p!=null ) p.destroy();
        }
    }

    /**
     * Deletes a tree deepest-first: reverse path order puts "d/a/b" before "d/a" and "d/a" before
     * "d", so directories are empty when they are deleted. A name of ".." is refused.
     */
    public static void deleteDir(File dir) {
        if ( dir!=null ) {
            String name = dir.getName();
            if ( "..".equals(name)) return;

            Path rootPath = Paths.get(dir.getAbsolutePath());
            try {
                Files.walk(rootPath)
                        .sorted(Comparator.reverseOrder())
                        .map(Path::toFile)
                        .forEach(ScannerLite::delete);
            } catch (Exception e) {
                throw new RuntimeException("deleteDir() failed for "+dir+" because "+e);
            }
        }
    }

    private static void delete(File f) {
        // A single failed delete throws and stops the rest of the walk.
        if ( !f.delete() ) throw new RuntimeException("File.delete() returned false (did not delete)");
    }

    /**
     * Private alias used for the anonymous readers in this class; implementations provide a fresh
     * stream per call, a close, and the archive digest.
     */
    private interface Zipper extends ZipUtil.Zipper {

    }


}

/*
 * STAND-IN for the intel server (mb.url), which cannot be had here. It serves the two calls the
 * tool makes, on loopback only:
 *
 *   POST /api/m/profile  an application profile (AppProfile JSON); it is kept, a line is printed,
 *                        and the answer is a new decimal profile id.
 *   POST /api/m          the class signature hashes of one archive (ScannerLite.postHashes); the
 *                        answer is {mavenId: {version: [best, match, reverse]}} against the
 *                        reference jars in REFDIR, whose ids and versions come from their poms and
 *                        whose hashes come from the tool's own SignatureService.
 *
 * Start: java -cp target/inoculator.jar stubs/IntelServer.java PORT REFDIR
 * then point the tool at it with -Dmb.url=http://127.0.0.1:PORT
 */

import com.beldevan.sig.SignatureService;
import com.beldevan.util.Bytes;
import com.beldevan.util.Java2Json;
import com.beldevan.util.PomScan;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarFile;

public class IntelServer {

    /** mavenId -> version -> signature hashes of that reference jar */
    private final Map<String, Map<String, Set<String>>> references = new TreeMap<>();
    private final List<Object> profiles = new ArrayList<>();
    private final AtomicLong nextProfileId = new AtomicLong(1000);

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("Usage: java -cp target/inoculator.jar stubs/IntelServer.java PORT [REFDIR]");
            System.exit(1);
        }
        IntelServer intel = new IntelServer();
        if (args.length > 1) {
            intel.loadReferences(new File(args[1]));
        }
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/m/profile", intel::profile);
        server.createContext("/api/m", intel::provenance);
        server.start();
        System.out.println("Intel stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void loadReferences(File dir) throws IOException {
        File[] jars = dir.listFiles((d, name) -> name.endsWith(".jar"));
        if (jars == null) {
            throw new IOException("Not a folder: " + dir);
        }
        for (File jar : jars) {
            PomScan pom;
            try (JarFile jarFile = new JarFile(jar)) {
                pom = PomScan.scanPomFile(jar.getPath(), jarFile);
            }
            if (pom.isEmpty()) {
                System.out.println("Skipped (no pom): " + jar);
                continue;
            }
            Set<String> hashes = new HashSet<>(SignatureService.getHashesBase64(SignatureService.getSignatures(jar.toPath())));
            references.computeIfAbsent(pom.getMavenId(), k -> new TreeMap<>()).put(pom.getVersionString(), hashes);
            System.out.println("Reference " + pom.getMavenId() + " " + pom.getVersionString() + ": " + hashes.size() + " classes");
        }
    }

    private void profile(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "");
            return;
        }
        Map profile = Java2Json.parseToMap(Bytes.streamToString(exchange.getRequestBody()));
        long id = nextProfileId.getAndIncrement();
        synchronized (profiles) {
            profiles.add(profile);
        }
        List components = (List) profile.get("appComponents");
        System.out.println("Profile " + id + " (customer " + exchange.getRequestHeaders().getFirst("X-Authorization")
                + "): " + components.size() + " components " + Java2Json.format(false, components));
        answer(exchange, 200, Long.toString(id));
    }

    private void provenance(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !"/api/m".equals(exchange.getRequestURI().getPath())) {
            answer(exchange, 404, "");
            return;
        }
        Map request = Java2Json.parseToMap(Bytes.streamToString(exchange.getRequestBody()));
        Set<String> posted = new HashSet<>();
        for (String s : ((String) request.get("s")).split(",")) {
            if (!s.isEmpty()) {
                posted.add(s);
            }
        }
        Map<String, Map<String, List<Double>>> result = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Set<String>>> ref : references.entrySet()) {
            Map<String, List<Double>> versions = new LinkedHashMap<>();
            String best = null;
            double bestMatch = -1;
            for (Map.Entry<String, Set<String>> version : ref.getValue().entrySet()) {
                Set<String> common = new HashSet<>(version.getValue());
                common.retainAll(posted);
                if (common.isEmpty()) {
                    continue;
                }
                double match = (double) common.size() / version.getValue().size();
                double reverse = (double) common.size() / posted.size();
                versions.put(version.getKey(), new ArrayList<>(Arrays.asList(0.0, match, reverse)));
                if (match + reverse > bestMatch) {
                    bestMatch = match + reverse;
                    best = version.getKey();
                }
            }
            if (best != null) {
                versions.get(best).set(0, 1.0);
                result.put(ref.getKey(), versions);
            }
        }
        System.out.println("Hashes of " + request.get("j") + " (claims " + request.get("i") + "): "
                + posted.size() + " classes, matches " + result);
        answer(exchange, 200, Java2Json.format(false, result));
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

/*
 * Serves one HTTP path on a loopback port that the system picks, and records each request's body
 * and authorization header in lists the test reads after the tool has run. Each request gets the
 * id given to the constructor back as its answer. close stops the server.
 */
package com.beldevan;

import com.beldevan.util.Bytes;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An intel server on loopback that takes profiles and answers the given id.
 */
public final class ProfileServer implements AutoCloseable {

    /**
     * Synchronized because the handler adds from server threads while the test thread reads.
     */
    public final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> tokens = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;

    public ProfileServer(final long id) throws IOException {
        // Port 0 lets the system choose a free port, which url() then reports.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/m/profile", exchange -> {
            bodies.add(Bytes.streamToString(exchange.getRequestBody()));
            tokens.add(exchange.getRequestHeaders().getFirst("X-Authorization"));
            // The id is sent as decimal text with its exact length, so the client sees a complete
            // body.
            byte[] answer = Long.toString(id).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public String url() {
        // The actual port is read back from the running server.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }
}

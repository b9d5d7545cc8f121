/*
 * A minimal JDK HTTP server for tests. It records each request body as a UTF-8 string in a
 * thread-safe queue and answers with the status given at construction.
 */
package com.dorbefen.locationmanager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** An HTTP server on 127.0.0.1, at a port the system picks, that answers each POST with one status. */
public class LocalServer implements AutoCloseable {
    public final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public LocalServer(int status) throws IOException {
        // Port 0 lets the system pick a free port, and url() reads the chosen one.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends headers only, with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

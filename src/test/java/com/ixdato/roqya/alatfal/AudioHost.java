package com.ixdato.roqya.alatfal;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** A local HTTP server on 127.0.0.1 that serves what a test gives it. */
final class AudioHost {
    final HttpServer server;

    AudioHost() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves the body with the given type and status at the path; returns its URL. */
    String serve(String path, int status, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return url(path);
    }

    String serve(String path, String type, String body) {
        return serve(path, 200, type, body.getBytes(StandardCharsets.UTF_8));
    }

    void stop() {
        server.stop(0);
    }
}

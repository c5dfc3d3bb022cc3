// Stand-in for the licence server, which can't be had here: a small HTTP server that refuses every request
// with the error word "refused". The start and the tests run it; alone:
//   java stubs/start/com/symeto/stubs/LicenseServer.java [port, 8471 by default]
package com.symeto.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenseServer {
    private LicenseServer() {
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("{\"ok\":false,\"error\":\"refused\",\"diagnostics\":[\"" + exchange.getRequestURI().getPath()
                    + ": this licence server stand-in grants nothing\"]}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8471);
    }
}

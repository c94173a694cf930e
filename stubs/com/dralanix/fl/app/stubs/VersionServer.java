package com.dralanix.fl.app.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the maker's version server, on this machine at the app's version_server_url. It
 * holds one firmware file, stubs/firmware/app_motor_control.bin, whose first byte is its version
 * number, with release notes in stubs/firmware/notes.txt; both are read when asked. GET
 * firmware/version answers {versionNub, url, info}; the url serves the file's bytes.
 */
public class VersionServer {

    private static final Path FIRMWARE = Paths.get("stubs", "firmware", "app_motor_control.bin");
    private static final Path NOTES = Paths.get("stubs", "firmware", "notes.txt");
    private static HttpServer server;

    public static synchronized void start(String baseUrl) throws IOException {
        if (server != null) {
            return;
        }
        final URI base = URI.create(baseUrl);
        server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        server.createContext("/firmware/version", exchange -> {
            byte[] image = Files.readAllBytes(FIRMWARE);
            JsonObject version = new JsonObject();
            version.addProperty("versionNub", String.valueOf(image[0] & 0xff));
            version.addProperty("url", base.resolve("firmware/" + FIRMWARE.getFileName()).toString());
            version.addProperty("info", new String(Files.readAllBytes(NOTES), StandardCharsets.UTF_8).trim());
            respond(exchange, 200, version.toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/firmware/", exchange -> {
            Path file = FIRMWARE.resolveSibling(Paths.get(exchange.getRequestURI().getPath()).getFileName());
            if (file.equals(FIRMWARE)) {
                respond(exchange, 200, Files.readAllBytes(file));
            } else {
                respond(exchange, 404, new byte[0]);
            }
        });
        server.start();
    }

    static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

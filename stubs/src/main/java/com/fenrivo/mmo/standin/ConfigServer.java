// Stand-in for the game's configuration web server, which is not part of this project.
package com.fenrivo.mmo.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.zip.CRC32;

/**
 * Serves CONFIG_URL (http://host:port/config/): the index RemoteConfiguration reads, one
 * "path version" line per file, and the files beside it. The files are the client's own
 * assets, read afresh on each request; the version is their CRC-32, so a changed asset is
 * downloaded again.
 */
class ConfigServer {
    static final String PATH = "/config/";
    /**
     * Assets the configuration carries. settings.json is left out on purpose: the downloaded
     * copy would take precedence over the bundled file and hide later edits of GAME_TYPE.
     */
    static final String[] FILES = {"version.txt", "clouds.list"};

    private final HttpServer http;

    ConfigServer(String host, int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext(PATH, this::handle);
    }

    int getPort() {
        return http.getAddress().getPort();
    }

    void start() {
        http.start();
    }

    void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            LinkedHashMap<String, byte[]> files = files();
            String name = exchange.getRequestURI().getPath().substring(PATH.length());
            byte[] body;
            if (name.isEmpty()) {
                StringBuilder index = new StringBuilder("# stand-in configuration: path version\n");
                files.forEach((path, data) -> index.append(path).append(' ').append(version(data)).append('\n'));
                body = index.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                body = files.get(name);
            }
            if (!exchange.getRequestMethod().equals("GET") || body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static LinkedHashMap<String, byte[]> files() throws IOException {
        LinkedHashMap<String, byte[]> files = new LinkedHashMap<>();
        for (String path : FILES) {
            try (InputStream in = World.open(path)) {
                files.put(path, in.readAllBytes());
            } catch (IOException e) {
                StandInServer.log("configuration leaves out " + path + ": " + e.getMessage());
            }
        }
        return files;
    }

    private static String version(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return Long.toHexString(crc.getValue());
    }
}

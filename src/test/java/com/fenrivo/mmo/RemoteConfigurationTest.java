/*
 * Checks that downloadConfig returns "server_connection_problem" as its single message both when
 * nothing listens on the port and when the server answers 404, leaving reloadNeeded false, and
 * returns an empty list when no CONFIG_URL is set. ClientGS.settings is a static, so the fresh
 * ClientSettings set here is shared with any other test in the same JVM.
 */
package com.fenrivo.mmo;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientSettings;
import com.sun.net.httpserver.HttpServer;
import de.golfgl.gdxgameanalytics.GameAnalytics;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class RemoteConfigurationTest {

    @Test
    void failedDownloadReportsConnectionErrorKey() throws Exception {
        ClientGS.settings = new ClientSettings();

        // nothing listens on the port
        int port;
        // Binding port 0 picks a free port, and closing the socket leaves it free, so the request
        // that follows has its connection refused.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        ClientGS.settings.CONFIG_URL = "http://127.0.0.1:" + port + "/config.txt";
        RemoteConfiguration config = new RemoteConfiguration(null);
        assertEquals(List.of("server_connection_problem"), config.downloadConfig(new GameAnalytics()));
        assertFalse(config.reloadNeeded());
        // Progress reaches 100 even when the download fails.
        assertEquals(100, config.getProgress());

        // a server that answers 404
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            ClientGS.settings.CONFIG_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/config.txt";
            config = new RemoteConfiguration(null);
            assertEquals(List.of("server_connection_problem"), config.downloadConfig(new GameAnalytics()));
            assertFalse(config.reloadNeeded());
        } finally {
            // Stops at once, with no wait for open exchanges.
            server.stop(0);
        }

        // no CONFIG_URL: nothing to do
        ClientGS.settings.CONFIG_URL = null;
        assertEquals(List.of(), new RemoteConfiguration(null).downloadConfig(new GameAnalytics()));
    }
}

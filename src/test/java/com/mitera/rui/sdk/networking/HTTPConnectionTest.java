/*
 * Starts a local JDK HTTP server on a free port and records the Proxy-Authorization header of each
 * request. It then posts one byte through an HTTPConnection that was given proxy credentials with
 * an empty proxy host. The test expects reply code 200 and no such header.
 */
package com.mitera.rui.sdk.networking;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mitera.rui.sdk.config.ConfigSettings;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class HTTPConnectionTest {

    @Test
    void proxyCredentialsAreNotSentToTheServerWhenThereIsNoProxy() throws Exception {
        List<String> proxyAuthorization = new ArrayList<>();
        // Port 0 asks the system for any free port, which the test reads back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/req1", exchange -> {
            // getFirst gives null for a missing header, and String.valueOf turns that into "null",
            // because List.of rejects null elements.
            proxyAuthorization.add(String.valueOf(exchange.getRequestHeaders().getFirst("Proxy-Authorization")));
            // A length of -1 sends the reply with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            HTTPConnection connection = new HTTPConnection("localhost:" + server.getAddress().getPort() + "/req1", false,
                    "post", isSync -> false, new ConfigSettings(), false);
            connection.setProxy("", (short) 0, "user", "secret");
            connection.doPost(new byte[] {1});
            assertEquals(200, connection.getResponseCode());
            assertEquals(List.of("null"), proxyAuthorization);
        } finally {
            server.stop(0);
        }
    }
}

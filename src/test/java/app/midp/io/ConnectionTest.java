package app.midp.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class ConnectionTest {

    @Test
    public void anHttpConnectionSendsItsRequestToTheServer() throws Exception {
        List<String> seen = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            Connection c = new HttpConnection("http://127.0.0.1:" + server.getAddress().getPort() + "/me?x=1", 3);
            c.close();
            assertEquals(List.of("GET /me?x=1"), seen);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aSocketConnectionReachesTheServerAndCloseEndsIt() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Connection c = new SocketConnection("socket://127.0.0.1:" + server.getLocalPort());
            try (Socket accepted = server.accept()) {
                c.close();
                assertEquals(-1, accepted.getInputStream().read());
            }
        }
    }

    @Test
    public void anHttpsConnectionOpensWithATlsHandshake() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            int[] first = new int[1];
            Thread peer = new Thread(() -> {
                try (Socket accepted = server.accept()) {
                    first[0] = accepted.getInputStream().read();
                } catch (IOException e) {
                    first[0] = -2;
                }
            });
            peer.start();
            // the peer closes after the first byte, so the handshake fails
            assertThrows(IOException.class,
                    () -> new HttpsConnection("https://127.0.0.1:" + server.getLocalPort() + "/", 3));
            peer.join();
            assertEquals(0x16, first[0]);
        }
    }
}

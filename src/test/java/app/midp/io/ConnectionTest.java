/*
 * Opens a connection through FacebookRequests.createConnection for each URL scheme it handles.
 * Loopback servers on system-chosen ports (port 0) keep the tests from colliding on a fixed port.
 * The sensor, sms and unknown schemes are checked by the type returned. The http, socket and https
 * cases are checked from the server side: the request line it sees, end of stream after close, and
 * the first byte of a TLS handshake.
 */
package app.midp.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.sensor.AccelerationSensor;
import app.sms.SmsConnection;
import com.facebook.login.FacebookRequests;
import com.solsatra.android.wrapper.AppContextHolder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Connections as FacebookRequests.createConnection opens them for each kind of URL. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    @Test
    public void theSensorIsSharedSmsUrlsGetAnSmsConnectionOthersNone() throws Exception {
        // The holder gets Robolectric's application before any connection is created.
        AppContextHolder.context = RuntimeEnvironment.getApplication();
        Connection sensor = FacebookRequests.createConnection("android://sensorinfo_JSR256_acceleration");
        assertTrue(sensor instanceof AccelerationSensor);
        // Asking twice yields the same object, so the acceleration sensor connection is one shared
        // instance.
        assertSame(sensor, FacebookRequests.createConnection("android://sensorinfo_JSR256_acceleration"));
        assertTrue(FacebookRequests.createConnection("sms:+4412345") instanceof SmsConnection);
        // The sms scheme is matched without regard to case.
        assertTrue(FacebookRequests.createConnection("SMS:+4412345") instanceof SmsConnection);
        // An unsupported scheme gives null rather than an exception.
        assertNull(FacebookRequests.createConnection("ftp://127.0.0.1/"));
    }

    @Test
    public void anHttpConnectionSendsItsRequestToTheServer() throws Exception {
        List<String> seen = new ArrayList<>();
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            // A length of -1 means the response has no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            Connection c = FacebookRequests.createConnection(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/me?x=1");
            assertTrue(c instanceof HttpConnection);
            c.close();
            // The request line is checked after close and includes the query, so the path and
            // query must reach the server unchanged.
            assertEquals(List.of("GET /me?x=1"), seen);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aSocketConnectionReachesTheServerAndCloseEndsIt() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Connection c = FacebookRequests.createConnection("socket://127.0.0.1:" + server.getLocalPort());
            assertTrue(c instanceof SocketConnection);
            // accept returns the connection that createConnection already made, which waited in
            // the backlog of 1.
            try (Socket accepted = server.accept()) {
                c.close();
                // A read of -1 is end of stream, showing that close shut the client's socket.
                assertEquals(-1, accepted.getInputStream().read());
            }
        }
    }

    @Test
    public void anHttpsConnectionOpensWithATlsHandshake() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // A one-element array lets the peer thread hand its result back; join makes that write
            // visible before the final check.
            int[] first = new int[1];
            Thread peer = new Thread(() -> {
                try (Socket accepted = server.accept()) {
                    first[0] = accepted.getInputStream().read();
                } catch (IOException e) {
                    // -2 marks an I/O error on the peer's side, so the final check fails instead
                    // of matching a default value.
                    first[0] = -2;
                }
            });
            peer.start();
            // the peer closes after the first byte, so the handshake fails
            assertThrows(IOException.class,
                    () -> FacebookRequests.createConnection("https://127.0.0.1:" + server.getLocalPort() + "/"));
            peer.join();
            // 0x16 is the TLS record type for a handshake, which a ClientHello record starts with.
            assertEquals(0x16, first[0]);
        }
    }
}

/*
 * Stand-in for the freemium download-link server that IGPDownloadFreemium asks at IGPConfig.baseUrl.
 * It listens on 127.0.0.1 only. It answers "b=getfreedownloadlinkdigp|<game>|<service>|<key>&..."
 * (GET or POST; the pipes come raw, which com.sun's HttpServer refuses, hence the plain socket) with
 * "getfreedownloadlinkdigp|10003|<game>|<download link>" for a game it hosts, and with status 00004
 * for any other game or 00001 for any other request.
 */
package com.solsatra.android2d.igp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class FreemiumLinkServer extends Thread {
    private static final String PATH = "/freemium/game/";
    private static final String OPERATION = "getfreedownloadlinkdigp";

    private final ServerSocket socket;
    /** Ids of the games this server hosts a download for. */
    public final Set<String> games = ConcurrentHashMap.newKeySet();

    public FreemiumLinkServer(int port, String... gameIds) throws IOException {
        socket = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        games.addAll(java.util.Arrays.asList(gameIds));
        setDaemon(true);
        start();
    }

    /** The value for IGPConfig.baseUrl (the setting igp.freemium.url). */
    public String url() {
        return "http://127.0.0.1:" + socket.getLocalPort() + PATH;
    }

    public void close() throws IOException {
        socket.close();
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try (Socket s = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                String[] request = in.readLine().split(" ");
                String line;
                while ((line = in.readLine()) != null && !line.isEmpty()) {
                    // headers are not needed
                }
                String target = request[1];
                String body;
                int status = 200;
                if (!target.startsWith(PATH)) {
                    status = 404;
                    body = "";
                } else {
                    body = answer(target.indexOf('?') < 0 ? "" : target.substring(target.indexOf('?') + 1));
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                OutputStream out = s.getOutputStream();
                out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: text/plain; charset=UTF-8\r\n"
                        + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(bytes);
                out.flush();
            } catch (IOException | RuntimeException e) {
                // a dropped or malformed request; the next one is served
            }
        }
    }

    private String answer(String query) {
        for (String param : query.split("&")) {
            if (param.startsWith("b=")) {
                String[] fields = param.substring(2).split("\\|");
                if (!fields[0].equals(OPERATION) || fields.length < 2) {
                    break;
                }
                if (!games.contains(fields[1])) {
                    return OPERATION + "|00004|" + fields[1];
                }
                return OPERATION + "|10003|" + fields[1] + "|http://127.0.0.1:" + socket.getLocalPort() + "/freemium/download/" + fields[1] + ".apk";
            }
        }
        return "|00001";
    }
}

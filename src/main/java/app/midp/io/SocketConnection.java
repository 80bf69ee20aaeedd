/*
 * Opens a TCP socket to the host and port of a URL as soon as it is built, and closes it on
 * request.
 */
package app.midp.io;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;

/**
 * A TCP connection to the host and port of a socket://host:port URL, opened at once.
 */
public class SocketConnection implements Connection {
   private final Socket socket;

   public SocketConnection(String url) throws IOException {
      URI uri = URI.create(url);
      // A URL without a port gives -1, which the Socket constructor rejects with
      // IllegalArgumentException.
      socket = new Socket(uri.getHost(), uri.getPort());
   }

   public void close() throws IOException {
      socket.close();
   }
}

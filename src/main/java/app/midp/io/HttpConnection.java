/*
 * Makes an HTTP request for a URL and closes it; the request goes out while the object is being
 * built.
 */
package app.midp.io;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opening sends the request for url and reads the reply's status; close drops the connection.
 * mode is MIDP's access mode (3 = read and write), which a request does not change.
 */
public class HttpConnection implements Connection {
   private final HttpURLConnection connection;

   public HttpConnection(String url, int mode) throws IOException {
      connection = (HttpURLConnection) new URL(url).openConnection();
      // The status is read and thrown away: this call connects and waits for the reply, and its
      // IOException leaves the constructor.
      connection.getResponseCode();
   }

   public void close() {
      connection.disconnect();
   }
}

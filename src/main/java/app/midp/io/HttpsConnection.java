/*
 * Works as its parent does; TLS comes from the https scheme of the URL, and mode is passed through
 * unchanged.
 */
package app.midp.io;

import java.io.IOException;

/**
 * An HttpConnection for https: URLs, whose request goes over TLS.
 */
public class HttpsConnection extends HttpConnection {
   public HttpsConnection(String url, int mode) throws IOException {
      super(url, mode);
   }
}

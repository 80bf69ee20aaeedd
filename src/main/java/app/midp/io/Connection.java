/*
 * The one call that every opened connection type shares: close.
 */
package app.midp.io;

import java.io.IOException;

/**
 * A connection opened for a URL, as MIDP's Connector gives out; close ends it.
 */
public interface Connection {
   void close() throws IOException;
}

/*
 * Connection that createConnection returns for sms: URLs; it holds no state and close has no
 * effect.
 */
package app.sms;

import app.midp.io.Connection;

public final class SmsConnection implements Connection {
   public SmsConnection(String address) {
   }

   public final void close() {
   }
}

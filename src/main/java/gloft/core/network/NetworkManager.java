/*
 * Cancels the request task that SmsRequestSender currently holds; when it holds none, the call
 * does nothing.
 */
package gloft.core.network;

import com.solsatra.android.GloftRF14.RequestTask;
import com.solsatra.android.GloftRF14.SmsRequestSender;

/**
 * Stops the wrapper's background networking: the profile request still running.
 */
public final class NetworkManager
{
  public static void stopNetwork() {
    RequestTask task = SmsRequestSender.getRequestTask();
    if (task != null) {
      task.cancel();
    }
  }
}

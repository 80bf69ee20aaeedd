/*
 * Keeps one request's state in volatile fields so that another thread can read active and response
 * while run works. send resets the flags, arms the timeout and starts a new thread on run, which
 * stores the body of a 200 reply unless the time ran out first. cancel disconnects from any
 * thread.
 */
package com.solsatra.android.GloftRF14;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * The profile request: sends the query to the profile server on its own thread, under the
 * TimeoutTask, and keeps the answer. active stays true until the answer is in or the time is up.
 */
public final class RequestTask implements Runnable
{
  volatile boolean active = false;
  volatile boolean timedOut = false;
  volatile String response;
  private String url;
  private volatile HttpURLConnection connection;

  public final void send(String url, String query)
  {
    // The query is appended as given, with no encoding here.
    this.url = url + "?" + query;
    response = null;
    timedOut = false;
    active = true;
    // The timeout is armed before the thread starts, so connecting also counts against the 20
    // seconds.
    TimeoutTask.startTimeout(20000L);
    new Thread(this).start();
  }

  @Override
  public final void run()
  {
    String answer = null;
    try
    {
      connection = (HttpURLConnection)new URL(url).openConnection();
      if (connection instanceof HttpsURLConnection)
      {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { new PlatformTrustManager(this) }, null);
        ((HttpsURLConnection)connection).setSSLSocketFactory(context.getSocketFactory());
        ((HttpsURLConnection)connection).setHostnameVerifier(new PlatformHostnameVerifier(this));
      }
      // Headers have to be set before getResponseCode connects.
      connection.setRequestProperty("User-Agent", RuntimeInfo.USER_AGENT);
      if (connection.getResponseCode() == 200)
      {
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
          out.write(buffer, 0, n);
        }
        in.close();
        answer = out.toString("UTF-8");
      }
    }
    catch (Exception e)
    {
      SmsWrapperSettings.debugLog();
    }
    // An answer that arrives after the time ran out is dropped, and response stays null.
    if (!timedOut) {
      response = answer;
    }
    TimeoutTask.stop();
    // Cleared last, after response is written, so a thread that reads active as false then reads
    // the final response.
    active = false;
  }

  public final void cancel()
  {
    // Read once into a local, so the null check and disconnect see the same connection even if run
    // replaces it meanwhile.
    HttpURLConnection current = connection;
    if (current != null) {
      current.disconnect();
    }
  }

  public final boolean isExpired()
  {
    return timedOut;
  }
}

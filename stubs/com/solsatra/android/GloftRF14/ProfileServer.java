/*
 * Stand-in for the SMS profile server (UnlockManager.unlockUrl), on 127.0.0.1. It answers the
 * profile request with the profile of stubs/profile-server.xml whose country is the request's
 * sim_country_iso (the one whose carrier has the SIM's MNC, else the country's first), in the XML
 * that SmsWrapperSettings.parseProfiles reads; 404 for a country it has no profile for.
 */
package com.solsatra.android.GloftRF14;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ProfileServer
{
  private static final Pattern PROFILE = Pattern.compile("<profile .*?</profile>", Pattern.DOTALL);
  private HttpServer server;

  /** Starts the server and points UnlockManager.unlockUrl at it (the unlock.url setting). */
  public String start() throws Exception
  {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::answer);
    server.start();
    String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/android/unlock/android_2d.php";
    System.setProperty("unlock.url", url);
    return url;
  }

  public void stop()
  {
    server.stop(0);
  }

  private void answer(HttpExchange exchange) throws java.io.IOException
  {
    Map<String, String> query = new HashMap<>();
    String raw = exchange.getRequestURI().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&"))
    {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
    }
    String iso = query.getOrDefault("sim_country_iso", "");
    String operator = query.getOrDefault("sim_operator", "");
    String mnc = operator.length() > 3 ? operator.substring(3) : "";
    String found = null;
    Matcher profile = PROFILE.matcher(new String(Files.readAllBytes(Paths.get("stubs/profile-server.xml")), StandardCharsets.UTF_8));
    while (profile.find())
    {
      String text = profile.group();
      Matcher country = Pattern.compile("<country>[^(<]*\\(\\d*:(\\w\\w)").matcher(text);
      if (iso.isEmpty() || !country.find() || !country.group(1).equalsIgnoreCase(iso)) {
        continue;
      }
      Matcher mncs = Pattern.compile("<mnc>([^<]*)</mnc>").matcher(text);
      boolean carrierMatches = mncs.find() && ("|" + mncs.group(1) + "|").contains("|" + mnc + "|");
      if (found == null || carrierMatches) {
        found = text;
      }
      if (carrierMatches) {
        break;
      }
    }
    byte[] body = found == null ? new byte[0]
        : ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<profiles>\n" + found + "\n</profiles>\n").getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(found == null ? 404 : 200, body.length == 0 ? -1 : body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }
}

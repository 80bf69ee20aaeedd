/*
 * Stand-in of the outside sign-in service that com.facebook.login talks to; it is not that service.
 * Served on 127.0.0.1 from this test JVM: the login dialog page (the first sign-in of a name sets
 * its password), the redirect with a token, the profile (id, name, picture), the feed post and a
 * placeholder picture for an account's id (404 for other ids). start() points
 * FacebookSession.serverUrl, the one setting every URL of the code derives from, at it. signIn()
 * and settle() do the browser's part, which Robolectric's WebView does not run.
 */
package signin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.login.FacebookSession;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public final class SignInServer {
    private static final class Account {
        String id, name, password;
        final List<String> posts = new ArrayList<>();
    }

    private final HttpServer server;
    private final Map<String, Account> byName = new HashMap<>();
    private final Map<String, Account> byToken = new HashMap<>();
    private final Map<String, Account> byId = new HashMap<>();

    private SignInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts a stand-in on a free port and points FacebookSession.serverUrl at it. The service's
     * own app, which FacebookSession.restoreSession binds to, is not installed here.
     */
    public static SignInServer start() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.facebook.login.REFRESH_TOKEN");
        SignInServer s = new SignInServer();
        FacebookSession.serverUrl = "http://127.0.0.1:" + s.server.getAddress().getPort() + "/";
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    /** The messages posted to the feed of that name. */
    public synchronized List<String> posts(String name) {
        Account a = byName.get(name);
        return a == null ? List.of() : new ArrayList<>(a.posts);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            q.putAll(form(new String(ex.getRequestBody().readAllBytes(), "UTF-8")));
        }
        Account me = byToken.get(q.get("access_token"));
        // Only redirect_uri is needed to serve or accept the dialog here. Facebook's OAuth dialog
        // also requires a client_id and answers with an error page without one.
        if (path.equals("/dialog/oauth") && q.containsKey("redirect_uri")) {
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 200, "text/html", ("<html><body><form method=\"post\" action=\"oauth?redirect_uri="
                        + enc(q.get("redirect_uri")) + "\">Name <input name=\"name\"> Password <input type=\"password\""
                        + " name=\"password\"> <input type=\"submit\" value=\"Log in\"> <input type=\"submit\""
                        + " name=\"deny\" value=\"Cancel\"></form></body></html>").getBytes("UTF-8"));
                return;
            }
            ex.getResponseHeaders().set("Location", q.get("redirect_uri") + signIn(q));
            send(ex, 302, "text/plain", new byte[0]);
        } else if (path.equals("/me") || path.equals("/me/feed")) {
            if (me == null) {
                send(ex, 400, "application/json", "{\"error\":{\"message\":\"Invalid access token\",\"type\":\"OAuthException\",\"code\":190}}".getBytes("UTF-8"));
            } else if (path.equals("/me")) {
                // /me here always answers id, name and a picture URL as a plain string. The Graph
                // API's /me gives only id and name unless fields are asked for, and its picture
                // field is an object holding data.url.
                send(ex, 200, "application/json", ("{\"id\":\"" + me.id + "\",\"name\":\"" + me.name.replace("\"", "\\\"")
                        + "\",\"picture\":\"" + FacebookSession.serverUrl + me.id + "/picture\"}").getBytes("UTF-8"));
            } else {
                me.posts.add(q.get("message"));
                send(ex, 200, "application/json", ("{\"id\":\"" + me.id + "_" + me.posts.size() + "\"}").getBytes("UTF-8"));
            }
        } else if (path.matches("/\\d+/picture") && byId.containsKey(path.split("/")[1])) {
            // Any known id gets a 50×50 solid-colour PNG straight away. Facebook's /{id}/picture
            // answers by default with a redirect to the real image.
            BufferedImage img = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 50; y++) {
                for (int x = 0; x < 50; x++) {
                    img.setRGB(x, y, 0x1565C0);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            send(ex, 200, "image/png", png.toByteArray());
        } else {
            send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
        }
    }

    /** The redirect's query or fragment for a submitted login form. */
    private String signIn(Map<String, String> q) throws IOException {
        String name = q.getOrDefault("name", "").trim(), password = q.getOrDefault("password", "");
        if (q.containsKey("deny")) {
            return "?error=access_denied";
        }
        Account a = byName.get(name);
        if (a == null && !name.isEmpty() && !password.isEmpty()) {
            a = new Account();
            a.id = String.valueOf(100 + byName.size());
            a.name = name;
            a.password = password;
            byName.put(name, a);
            byId.put(a.id, a);
        }
        if (a == null || !a.password.equals(password)) {
            return "?error=" + enc("Wrong name or password") + "&error_code=401";
        }
        String token = UUID.randomUUID().toString();
        byToken.put(token, a);
        return "#access_token=" + token + "&expires_in=3600";
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String pair : s == null ? new String[0] : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return m;
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    /**
     * The browser's part of the login dialog that is showing: loads its page, fills in the form
     * and hands the redirect to the dialog's web view client. A null name presses Cancel.
     */
    public static void signIn(String name, String password) throws IOException {
        WebView web = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        WebViewClient client = shadowOf(web).getWebViewClient();
        String pageUrl = shadowOf(web).getLastLoadedUrl();
        client.onPageStarted(web, pageUrl, null);
        String page;
        try (InputStream in = new URL(pageUrl).openStream()) {
            page = new String(in.readAllBytes(), "UTF-8");
        }
        client.onPageFinished(web, pageUrl);
        Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(page);
        action.find();
        HttpURLConnection c = (HttpURLConnection) new URL(new URL(pageUrl), action.group(1)).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write((name == null ? "deny=Cancel" : "name=" + enc(name) + "&password=" + enc(password)).getBytes("UTF-8"));
        }
        String location = c.getHeaderField("Location");
        c.disconnect();
        client.shouldOverrideUrlLoading(web, location);
        settle();
    }

    private static WebView webView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webView(((ViewGroup) v).getChildAt(i));
            if (w != null) {
                return w;
            }
        }
        return null;
    }

    /**
     * Waits (up to 10 s) until no request thread of com.facebook.login is running, then runs what
     * they posted to the UI thread.
     */
    public static void settle() {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getName().equals("com.facebook.login.RequestThread"))
                && System.currentTimeMillis() < end && sleep());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }
}

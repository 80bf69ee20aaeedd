/*
 * Fetches a freemium download link for one game while a downloading screen is shown. onCreate
 * turns the 1-based GAME_INDEX extra into a game id, builds the pipe-separated query into the
 * static requestQuery, and then starts a thread given a FreemiumPollRunnable for this activity.
 * requestDownloadLink reads that query, sends the GET and, on status 10003, stores the text after
 * the third pipe in the static downloadUrl, which IGPScreenshot opens when it gets result 101.
 * Because these fields are static, requestQuery must be set before requestDownloadLink runs, and a
 * new instance overwrites the previous query.
 */
package com.solsatra.android2d.igp;

import android.app.Activity;
import android.os.Bundle;

import com.solsatra.android.GloftRF14.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class IGPDownloadFreemium extends Activity {
    /**
     * Kept from the last 10003 response; it is not cleared when a request starts or fails, so a
     * failed request leaves the previous link in place.
     */
    public static String downloadUrl = "";
    /**
     * Set in onCreate and read by requestDownloadLink; one value is shared by all instances.
     */
    private static String requestQuery = "";
    public static boolean fetchSucceeded = false;
    /**
     * Reset to -1 at the start of each request; -1 stays when no status is read.
     */
    private static int responseCode = -1;
    /**
     * Body of the last 200 response, joined without line breaks; reset to empty at the start of
     * each request.
     */
    private static String responseBody = "";
    private Thread downloadThread = null;

    /**
     * Reads the whole stream as UTF-8 and concatenates its lines with no separator, so "a|b"
     * followed by "c" on the next line becomes "a|bc". A null stream gives "". The stream is
     * closed in the finally block even when a read throws, and the IOException still reaches the
     * caller.
     */
    private static String readStream(InputStream inStream) throws IOException {
        if (inStream == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    inStream, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } finally {
            inStream.close();
        }
    }

    /**
     * Sends a GET to IGPConfig.baseUrl with requestQuery appended. Returns false when the URL,
     * connection, status read or body read fails, when the response is not 200, or when the body's
     * status field is not "10003". The connection is disconnected on every path.
     */
    public static boolean requestDownloadLink() {
        HttpURLConnection connection = null;
        try {
            responseCode = -1;
            responseBody = "";
            // The query is appended as built, with no URL encoding, so its pipes go out as they
            // are.
            String requestUrl = IGPConfig.baseUrl + "?" + requestQuery;
            URL url = null;
            try {
                url = new URL(requestUrl);
            } catch (MalformedURLException e) {
                return false;
            }
            try {
                connection = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                return false;
            }
            connection.setRequestProperty("Connection", "Keep-Alive");
            // Limits only the connect phase, to 3000 ms.
            connection.setConnectTimeout(3000);
            try {
                // A ProtocolException is only printed and the request goes on.
                connection.setRequestMethod("GET");
            } catch (ProtocolException e) {
                e.printStackTrace();
            }
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The user-agent header is set only when the service code is "0".
            if (IGPConfig.serviceCode.equals("0")) {
                connection.setRequestProperty("user-agent", IGP.userAgent);
            }
            connection.setRequestProperty("x-up-gl-project", "javafreemiumdigp");
            try {
                connection.connect();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            try {
                responseCode = connection.getResponseCode();
            } catch (IOException e) {
                return false;
            }
            // A non-200 status skips parsing and falls through to return false.
            if (responseCode == 200) {
                try {
                    responseBody = readStream(connection.getInputStream());
                    int pipeIndex = responseBody.indexOf("|");
                    int nextPipeIndex = -1;
                    if (pipeIndex > 0) {
                        nextPipeIndex = responseBody.indexOf("|", pipeIndex + 1);
                    }
                    String errorCode;
                    if (nextPipeIndex > pipeIndex) {
                        errorCode = responseBody.substring(pipeIndex + 1, nextPipeIndex);
                    } else {
                        errorCode = responseBody.substring(pipeIndex + 1);
                    }
                    if (errorCode.compareTo("10003") == 0) {
                        // A third pipe is required. Everything after it, including any further
                        // pipes, becomes downloadUrl.
                        // With no pipe after the status, the search starts at 0 and finds the
                        // first pipe again, which fails here.
                        nextPipeIndex = responseBody.indexOf("|", nextPipeIndex + 1);
                        if (nextPipeIndex <= pipeIndex) {
                            return false;
                        }
                        downloadUrl = responseBody.substring(nextPipeIndex + 1);
                    } else {
                        // Each listed status and any other non-10003 status returns false; only
                        // 10003 can lead to true.
                        if (errorCode.compareTo("00001") == 0) return false;
                        if (errorCode.compareTo("00003") == 0) return false;
                        if (errorCode.compareTo("00004") == 0) return false;
                        if (errorCode.compareTo("00006") == 0) return false;
                        if (errorCode.compareTo("00007") == 0) return false;
                        if (errorCode.compareTo("00010") == 0) return false;
                        if (errorCode.compareTo("00400") == 0) return false;
                        if (errorCode.compareTo("00401") == 0) return false;
                        return false;
                    }
                } catch (IOException e) {
                    return false;
                }
            }
            // Reached with 200 only after the 10003 branch stored a link, so true means
            // downloadUrl was just updated.
            return responseCode == 200;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Only drops the reference; the thread itself is not stopped.
        downloadThread = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wdigp_downloading);
        // GAME_INDEX arrives as a 1-based numeric string. parseInt throws on anything non-numeric.
        // An out-of-range value sends an empty game id and an empty screen.
        String screen = getIntent().getExtras().getString("GAME_INDEX");
        int gameIndex = Integer.parseInt(screen);
        gameIndex -= 1;
        String freemiumGameId = "";
        // Example: "3" becomes index 2 and is used when gameIds has at least three entries; "0"
        // becomes -1 and takes the else branch.
        if (gameIndex >= 0 && gameIndex < IGPConfig.gameIds.length) {
            freemiumGameId = IGPConfig.gameIds[gameIndex];
        } else {
            screen = "";
            freemiumGameId = "";
        }
        // The b parameter packs game id, service code and service key after the action name,
        // separated by pipes; digp_screen carries the original 1-based string, or empty when the
        // index was out of range.
        requestQuery = "b=getfreedownloadlinkdigp"
                + "|" + freemiumGameId + "|" + IGPConfig.serviceCode + "|"
                + IGPConfig.serviceKey + "&digp_origin=" + IGPConfig.offerCode
                + "&digp_download=" + IGPConfig.offerKey + "&digp_screen=" + screen;
        // Started only after requestQuery is assigned, so the thread sees this game's query.
        downloadThread = new Thread(new FreemiumPollRunnable(this));
        downloadThread.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}

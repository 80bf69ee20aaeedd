/*
 * Keeps one access token with its expiry and uses it on each request. authorize opens a
 * WebViewDialog whose redirect fills in the token and expiry before the caller's listener runs.
 * sendRequest adds the token to its parameters and returns the raw body, logout only clears local
 * state, and restoreSession binds to the service's own app to ask for a fresh token.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

/**
 * The sign-in client: holds the access token and its expiry, opens the login dialog and sends
 * requests to the service.
 */
public class FacebookSession {
   /**
    * Base of every URL of the sign-in service (login dialog, profile, feed, pictures); the system
    * property facebook.server.url sets it.
    */
   public static String serverUrl = System.getProperty("facebook.server.url", "http://127.0.0.1:8089/");
   /** Where the login dialog sends the browser when it is done; DialogWebViewClient catches it. */
   static final String REDIRECT_URI = "fbconnect://success";
   private String appId;
   String accessToken = null;
   // Absolute time in ms; 0 means the token never expires.
   private long expiresAt = 0;

   public FacebookSession(String appId) {
      this.appId = appId;
   }

   public String getAccessToken() {
      return accessToken;
   }

   public long getExpiresAt() {
      return expiresAt;
   }

   public void setAccessToken(String token) {
      accessToken = token;
   }

   public void setExpiresAt(long time) {
      expiresAt = time;
   }

   public boolean isValid() {
      // Example: a token with expiresAt one hour ahead is valid for that hour; with expiresAt 0 it
      // stays valid until logout.
      return accessToken != null && (expiresAt == 0 || System.currentTimeMillis() < expiresAt);
   }

   /**
    * Opens the login dialog. A token from the redirect is stored before the listener hears of it;
    * a redirect without a usable token reaches the listener as a service error.
    */
   public void authorize(Activity activity, String[] permissions, int activityCode, final AuthListener listener) {
      // Permissions are joined with commas, so {"email","user_likes"} gives
      // scope=email,user_likes; activityCode plays no part in building the dialog.
      String url = serverUrl + "dialog/oauth?client_id=" + appId + "&scope=" + TextUtils.join(",", permissions)
            + "&type=user_agent&redirect_uri=" + REDIRECT_URI + "&display=touch";
      new WebViewDialog(activity, url, new AuthListener() {
         public void onSuccess(Bundle values) {
            setAccessToken(values.getString("access_token"));
            String expiresIn = values.getString("expires_in");
            if (expiresIn != null) {
               long seconds = Long.parseLong(expiresIn);
               // expires_in is in seconds: 3600 sets the expiry 3,600,000 ms from now, and 0 means
               // no expiry. Without expires_in, the earlier expiry stays in place.
               setExpiresAt(seconds == 0 ? 0 : System.currentTimeMillis() + seconds * 1000L);
            }
            // A redirect with no access_token has set the token to null just above, so it fails
            // this check and the listener gets the service error instead.
            if (isValid()) {
               listener.onSuccess(values);
            } else {
               listener.onServiceError(new FacebookServiceException(LoginActivity.errorMessage));
            }
         }

         public void onServiceError(FacebookServiceException error) {
            listener.onServiceError(error);
         }

         public void onError(FacebookException error) {
            listener.onError(error);
         }

         public void onCancel() {
            listener.onCancel();
         }
      }).show();
   }

   /**
    * Sends one request to graphPath with the token and returns the body. An error answer is
    * returned like any other, for DebugLog.parseJson to read; a missing path throws
    * FileNotFoundException.
    */
   public String sendRequest(String graphPath, Bundle params, String httpMethod) throws IOException {
      // These go into the caller's Bundle, so it comes back with format and, when a token is held,
      // access_token added.
      params.putString("format", "json");
      if (accessToken != null) {
         params.putString("access_token", accessToken);
      }
      StringBuilder query = new StringBuilder();
      Iterator keys = params.keySet().iterator();
      while (keys.hasNext()) {
         String key = (String) keys.next();
         // Values are URL-encoded as UTF-8; keys go in as they are, in the order the Bundle's key
         // set gives them.
         query.append(query.length() == 0 ? "" : "&").append(key).append('=')
               .append(URLEncoder.encode(params.getString(key), "UTF-8"));
      }
      boolean post = "POST".equals(httpMethod);
      // GET carries the query in the URL; POST leaves the URL bare and sends the query as a form
      // body below.
      HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl + graphPath + (post ? "" : "?" + query)).openConnection();
      conn.setRequestMethod(httpMethod);
      if (post) {
         conn.setDoOutput(true);
         conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
         OutputStream out = conn.getOutputStream();
         out.write(query.toString().getBytes("UTF-8"));
         out.close();
      }
      InputStream in;
      try {
         in = conn.getInputStream();
      } catch (FileNotFoundException e) {
         // FileNotFoundException is itself an IOException, so it is caught first and passed on
         // unchanged.
         throw e;
      } catch (IOException e) {
         in = conn.getErrorStream();
         // Other failures, such as an error status, return the error body instead; when there is
         // no error body, the original exception is thrown.
         if (in == null) {
            throw e;
         }
      }
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0; ) {
         body.write(buffer, 0, n);
      }
      in.close();
      // The whole body is read into memory and decoded as UTF-8.
      return body.toString("UTF-8");
   }

   /**
    * Forgets the token and its expiry; nothing is sent to the service. Returns "true".
    */
   public String logout(Context context) {
      // context is not used; only the two fields are cleared.
      setAccessToken(null);
      setExpiresAt(0);
      return "true";
   }

   /**
    * Asks the service's own app, through MessengerConnection, for a fresh token. Returns false when
    * that app is not installed.
    */
   public boolean restoreSession(Context context, SessionListener listener) {
      Intent intent = new Intent("com.facebook.login.REFRESH_TOKEN").setPackage("com.facebook.katana");
      // bindService returns false when no service in that package matches the intent;
      // BIND_AUTO_CREATE starts the service if it is not running.
      return context.bindService(intent, new MessengerConnection(this, context, listener), Context.BIND_AUTO_CREATE);
   }

   /**
    * Only a sign-in through the service's app (activityCode 0 or more) comes back here; the dialog
    * does not.
    */
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
   }
}

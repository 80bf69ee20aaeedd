/*
 * Handles the login dialog's WebView events: each page start and finish shows and hides the
 * progress dialog, and a load error or the final redirect ends the dialog after one call to its
 * callback.
 */
package com.facebook.login;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Iterator;

/**
 * Watches the login dialog's pages: the redirect to FacebookSession.REDIRECT_URI carries the token,
 * a cancel or an error, which ends the dialog.
 */
final class DialogWebViewClient extends WebViewClient {
   private WebViewDialog dialog;

   DialogWebViewClient(WebViewDialog dialog) {
      this.dialog = dialog;
   }

   /**
    * The redirect's query and fragment, e.g. "#access_token=t&expires_in=3600" or
    * "?error=access_denied", become the values handed to the listener.
    */
   public final boolean shouldOverrideUrlLoading(WebView view, String url) {
      if (!url.startsWith(FacebookSession.REDIRECT_URI)) {
         // Any other page loads normally in the WebView.
         return false;
      }
      // Turning '#' into '?' makes the fragment parse as a query, so a token, which comes after
      // '#', is read the same way as an error that comes after '?'.
      Uri uri = Uri.parse(url.replace('#', '?'));
      Bundle values = new Bundle();
      Iterator keys = uri.getQueryParameterNames().iterator();
      while (keys.hasNext()) {
         String key = (String) keys.next();
         values.putString(key, uri.getQueryParameter(key));
      }
      String error = values.getString("error");
      if (error == null) {
         dialog.callback.onSuccess(values);
      } else if (error.equals("access_denied")) {
         // access_denied counts as the user's cancel, not as an error.
         dialog.callback.onCancel();
      } else {
         String code = values.getString("error_code");
         // A missing error_code becomes -1.
         dialog.callback.onServiceError(new FacebookServiceException(error, values.getString("error_type"),
               code == null ? -1 : Integer.parseInt(code)));
      }
      dialog.dismiss();
      // true keeps the WebView from loading the redirect itself.
      return true;
   }

   public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // Any page that fails to load ends the dialog with the platform's error code and the failing
      // URL.
      dialog.callback.onError(new FacebookException(description, errorCode, failingUrl));
      dialog.dismiss();
   }

   public final void onPageStarted(WebView view, String url, Bitmap favicon) {
      dialog.progressDialog.show();
   }

   /**
    * The web view and the close button start hidden; the first finished page shows them.
    */
   public final void onPageFinished(WebView view, String url) {
      dialog.progressDialog.dismiss();
      dialog.webView.setVisibility(View.VISIBLE);
      dialog.closeButton.setVisibility(View.VISIBLE);
   }
}

/*
 * Handles the answer to a feed post on the request thread. Parsing only checks the answer for an
 * error; success passes to ToastRunnable through the activity's UI handler, and failures go to
 * showError.
 */
package com.facebook.login;

import org.json.JSONException;

final class PostRequestCallback extends RequestCallback {
   final LoginActivity activity;

   public final void onComplete(String response) {
      try {
         DebugLog.parseJson(response);
         this.activity.handler.post(new ToastRunnable(this));
      } catch (JSONException exception) {
         this.activity.showError(exception.getMessage());
      } catch (FacebookServiceException exception) {
         this.activity.showError(exception.getMessage());
      }
   }

   PostRequestCallback(LoginActivity activity) {
      this.activity = activity;
   }
}

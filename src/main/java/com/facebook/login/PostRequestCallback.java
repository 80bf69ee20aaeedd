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

   private PostRequestCallback(LoginActivity activity) {
      this.activity = activity;
   }

   /**
    * The byte argument is ignored; this is the only constructor code outside this class can call.
    */
   PostRequestCallback(LoginActivity activity, byte ignored) {
      this(activity);
   }
}

package com.facebook.login;

final class PostRequestCallback extends RequestCallback {
   final LoginActivity activity;

   public final void onComplete(String response) {
      this.activity.handler.post(new ToastRunnable(this));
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

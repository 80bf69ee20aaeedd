/*
 * Completes a successful post on the UI thread: it ends the progress dialog, shows the localized
 * posted toast, clears AppState.loginActive and closes the login screen.
 */
package com.facebook.login;

import android.widget.Toast;

import app.display.AppState;

import com.solsatra.android.GloftRF14.R;

final class ToastRunnable implements Runnable {
      private PostRequestCallback callback;

      ToastRunnable(PostRequestCallback callback) {
         this.callback = callback;
      }

      public final void run() {
         this.callback.activity.progressDialog.cancel();
         Toast.makeText(this.callback.activity.getApplicationContext(), this.callback.activity.getString(R.string.facebook_posted_EN + LoginActivity.languageIndex), Toast.LENGTH_SHORT).show();
         AppState.loginActive = false;
         this.callback.activity.finish();
      }
}

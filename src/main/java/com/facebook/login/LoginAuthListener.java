/*
 * Reacts to the authorization that LoginActivity.onCreate starts. Errors only put their message
 * into the status text; success stores the token and shows the post controls; cancel logs out and
 * closes the screen.
 */
package com.facebook.login;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.solsatra.android.GloftRF14.R;
import com.solsatra.android.wrapper.AppContextHolder;

import app.display.AppState;

final class LoginAuthListener implements AuthListener {
      private LoginActivity activity;
      
      LoginAuthListener(LoginActivity activity) {
         this.activity = activity;
      }

      public final void onServiceError(FacebookServiceException error) {
         this.activity.statusText.setText(error.getMessage());
      }

      public final void onError(FacebookException error) {
         this.activity.statusText.setText(error.getMessage());
      }

      public final void onSuccess(Bundle values) {
         DebugLog.log("Facebook-authorized", "onComplete: token received");
         // Saves the session's new token and expiry under the keys onCreate reads back, so a later
         // launch can skip authorization while the session stays valid.
         SharedPreferences.Editor editor = this.activity.prefs.edit();
         editor.putString("access_token", LoginActivity.session.getAccessToken());
         editor.putLong("access_expires", LoginActivity.session.getExpiresAt());
         editor.commit();
         this.activity.commentField.setVisibility(View.VISIBLE);
         this.activity.postButton.setVisibility(View.VISIBLE);
         this.activity.appPic.setImageResource(R.drawable.icon);
         this.activity.requestProfile();
      }

      public final void onCancel() {
          // The flag is cleared first, and each step is guarded so that neither a failed logout
          // nor a failed finish escapes.
          try {
              AppState.loginActive = false;
              try {
                  LoginActivity.session.logout(AppContextHolder.getContext());
              } catch (Exception ignored) {}
			activity.finish();
          } catch (Exception ignored) {}
      }
}

/*
 * Turns the profile answer into the stored user id, the user and app picture URLs, and a greeting.
 * It runs on the request thread, so the view update goes through ProfileUpdater on the UI thread.
 */
package com.facebook.login;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileRequestCallback extends RequestCallback {
   final LoginActivity activity;

   public final void onComplete(String response) {
      try {
         JSONObject profile = DebugLog.parseJson(response);
         // If name, picture or id is absent, getString throws JSONException, and showError
         // displays it.
         String name = profile.getString("name");
         profile.getString("picture");
         ImageApplication.userId = profile.getString("id");
         SharedPreferences.Editor editor = this.activity.prefs.edit();
         editor.putString("user_uid", ImageApplication.userId);
         editor.commit();
         // With id 42 this is serverUrl followed by 42/picture; the app picture uses APP_ID the
         // same way.
         String pictureUrl = FacebookSession.serverUrl + ImageApplication.userId + "/picture";
         ImageApplication.appPictureUrl = FacebookSession.serverUrl + LoginActivity.APP_ID + "/picture";
         this.activity.runOnUiThread(new ProfileUpdater(this, name, pictureUrl));
         // On an error answer neither the profile update nor this cancel is reached; showError
         // cancels the dialog instead.
         this.activity.progressDialog.cancel();
      } catch (JSONException exception) {
         this.activity.showError(exception.getMessage());
      } catch (FacebookServiceException exception) {
         this.activity.showError(exception.getMessage());
      }

   }

   public ProfileRequestCallback(LoginActivity activity) {
      this.activity = activity;
   }
}

/*
 * Posts the typed comment to the user's feed when the post button is pressed, attaching the app's
 * name, description, caption, link and picture.
 */
package com.facebook.login;

import android.os.Bundle;
import android.view.View;

import com.solsatra.android.GloftRF14.R;

final class PostClickListener implements View.OnClickListener {
      private LoginActivity activity;
      
      PostClickListener(LoginActivity activity) {
         this.activity = activity;
      }

      public final void onClick(View view) {
         String comment = this.activity.commentField.getText().toString();
         this.activity.progressDialog.setMessage(this.activity.getString(R.string.facebook_posting_EN + LoginActivity.languageIndex));
         // The dialog stays up until the request's callback ends it, through ToastRunnable on
         // success or showError on failure. An empty comment is still sent.
         this.activity.progressDialog.show();
         Bundle params = new Bundle();
         params.putString("message", comment);
         params.putString("name", this.activity.getString(R.string.MIDlet_Name));
         params.putString("caption", "games.example");
         params.putString("link", "http://www.games.example");
         params.putString("description", this.activity.getString(R.string.MIDlet_Description));
         params.putString("picture", "http://cdn.games.example/productfiles/1669/wall/icon128.png");
         this.activity.facebookRequests.request("me/feed", params, "POST", new PostRequestCallback(this.activity), null);
      }
}

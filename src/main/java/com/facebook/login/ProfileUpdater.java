/*
 * On the UI thread, sets the status text to the localized greeting, a space, the name and an
 * exclamation mark, and shows the bitmap that loadBitmap returns for the picture URL.
 */
package com.facebook.login;

import com.solsatra.android.GloftRF14.R;

final class ProfileUpdater implements Runnable {
      private ProfileRequestCallback callback;
      private String name;
      private String pictureUrl;

      ProfileUpdater(ProfileRequestCallback callback, String name, String pictureUrl) {
         this.callback = callback;
         this.name = name;
         this.pictureUrl = pictureUrl;
      }

      public final void run() {
         this.callback.activity.statusText.setText(this.callback.activity.getString(R.string.facebook_hello_EN + LoginActivity.languageIndex) + " " + this.name + "!");
         this.callback.activity.userPic.setImageBitmap(ImageApplication.loadBitmap(this.pictureUrl));
      }
}

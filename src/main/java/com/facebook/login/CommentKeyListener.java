/*
 * Handles keys in LoginActivity's comment field so that Back first leaves the field instead of
 * closing the screen.
 */
package com.facebook.login;

import android.view.KeyEvent;
import android.view.View;

final class CommentKeyListener implements View.OnKeyListener {
      private LoginActivity activity;
      
      CommentKeyListener(LoginActivity activity) {
         this.activity = activity;
      }

      public final boolean onKey(View view, int keyCode, KeyEvent event) {
         // Releasing Back in the comment field only drops focus and consumes the event.
         if(event.getAction() == KeyEvent.ACTION_UP) {
            switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
               this.activity.commentField.clearFocus();
               return true;
            default:
            }
         }

         // Every other key, and every key press including Back, is left to normal handling.
         return false;
      }
}

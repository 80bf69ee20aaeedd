package com.facebook.login;

import android.view.KeyEvent;
import android.view.View;

final class CommentKeyListener implements View.OnKeyListener {
      private LoginActivity activity;
      
      CommentKeyListener(LoginActivity activity) {
         this.activity = activity;
      }

      public final boolean onKey(View view, int keyCode, KeyEvent event) {
         // Action 1 is ACTION_UP and key 4 is KEYCODE_BACK. Releasing Back in the comment field
         // only drops focus and consumes the event.
         if(event.getAction() == 1) {
            switch(keyCode) {
            case 4:
               this.activity.commentField.clearFocus();
               return true;
            default:
            }
         }

         return false;
      }
}

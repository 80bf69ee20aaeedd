/*
 * Processes one service reply for a MessengerConnection: it stores a returned token, or passes the
 * error to the listener, and then unbinds the connection.
 */
package com.facebook.login;

import android.os.Handler;
import android.os.Message;

final class ServiceHandler extends Handler {
   private MessengerConnection connection;

   public final void handleMessage(Message message) {
      String token = message.getData().getString("access_token");
      // expires_in arrives in seconds, so 3600 becomes 3600000 milliseconds; an absent key reads
      // as 0.
      long expiresIn = message.getData().getLong("expires_in") * 1000L;
      // A token in the reply means success. Otherwise the error details are read, and handed to the
      // listener, only when a listener is set.
      if(token != null) {
         this.connection.session.setAccessToken(token);
         this.connection.session.setExpiresAt(expiresIn);
      } else if(this.connection.listener != null) {
         String error = message.getData().getString("error");
         if(message.getData().containsKey("error_code")) {
            int errorCode = message.getData().getInt("error_code");
            this.connection.listener.onServiceError(new FacebookServiceException(error, null, errorCode));
         } else {
            if(error == null) {
               error = "Unknown service error";
            }

            this.connection.listener.onError(new Error(error));
         }
      }

      // Runs for every reply, with or without a token or a listener, so a single reply ends the
      // binding.
      this.connection.context.unbindService(this.connection);
   }

   ServiceHandler(MessengerConnection connection) {
      this.connection = connection;
   }
}

/*
 * Checked error carrying a message; getMessage returns the first constructor argument.
 */
package com.facebook.login;

public final class FacebookException extends Throwable {
   public FacebookException(String message, int errorCode, String failingUrl) {
      super(message);
   }
}

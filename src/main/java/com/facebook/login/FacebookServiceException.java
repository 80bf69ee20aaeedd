/*
 * Unchecked exception for error answers from the service; both constructors keep only the message.
 */
package com.facebook.login;

public final class FacebookServiceException extends RuntimeException {
   public FacebookServiceException(String message) {
      super(message);
   }

   public FacebookServiceException(String message, String errorType, int errorCode) {
      super(message);
   }
}

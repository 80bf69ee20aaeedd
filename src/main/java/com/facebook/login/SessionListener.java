/*
 * Two callbacks for a failed token refresh, one for each kind of failure.
 */
package com.facebook.login;

/**
 * Handed to FacebookSession.restoreSession and kept by MessengerConnection, which tells it why a
 * refresh failed: onServiceError for a reply with an error code, onError otherwise. The only caller
 * passes null.
 */
public interface SessionListener {
   void onServiceError(FacebookServiceException error);

   void onError(Error error);
}

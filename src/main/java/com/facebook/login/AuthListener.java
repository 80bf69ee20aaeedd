/*
 * Callbacks for the end of an authorization: service error, other error, success or cancel.
 */
package com.facebook.login;

import android.os.Bundle;

public interface AuthListener {
   void onServiceError(FacebookServiceException error);

   void onError(FacebookException error);

   void onSuccess(Bundle values);

   void onCancel();
}

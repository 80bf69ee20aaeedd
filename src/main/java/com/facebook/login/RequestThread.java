/*
 * Performs one session request off the UI thread and routes the outcome to the callback: the
 * response text goes to onComplete, and I/O failures go to the matching error hook.
 */
package com.facebook.login;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

final class RequestThread extends Thread {
   private RequestCallback callback;
   private String method;
   private FacebookRequests owner;
   private Object state;
   private String url;
   private Bundle params;

   RequestThread(FacebookRequests owner, String url, Bundle params, String method, RequestCallback callback, Object state) {
      this.owner = owner;
      this.url = url;
      this.params = params;
      this.method = method;
      this.callback = callback;
      this.state = state;
   }

   public final void run() {
      try {
         // Blocks until sendRequest returns; onComplete then runs on this thread, not on the UI
         // thread.
         String response = this.owner.session.sendRequest(this.url, this.params, this.method);
         this.callback.onComplete(response);
      } catch (FileNotFoundException exception) {
         this.callback.onFileNotFound(exception);
      } catch (MalformedURLException exception) {
         this.callback.onMalformedUrl(exception);
      } catch (IOException exception) {
         this.callback.onIoError(exception);
      }

   }
}

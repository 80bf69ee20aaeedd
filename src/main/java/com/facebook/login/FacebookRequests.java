/*
 * Opens connections by URL scheme, runs session requests on background threads, and starts the
 * loading activity by class name in the host package. request starts a RequestThread, which calls
 * the session's sendRequest and hands the answer or error to the callback, so callbacks never run
 * on the caller's thread. The remaining static helpers read or set the IGP flag and ask IGP
 * whether it is active.
 */
package com.facebook.login;

import android.content.Intent;
import android.os.Bundle;

import com.solsatra.android.wrapper.AppContextHolder;
import com.solsatra.android2d.igp.IGP;

import app.midp.io.Connection;
import app.midp.io.HttpConnection;
import app.midp.io.HttpsConnection;
import app.midp.io.SocketConnection;
import app.sensor.AccelerationSensor;
import app.sms.SmsConnection;

import java.io.IOException;

public class FacebookRequests {
   FacebookSession session;
   
   public static Connection createConnection (String url) throws IOException {
	   Connection c = null;
	   if ("android://sensorinfo_JSR256_acceleration".equals(url)) {
		      if (AccelerationSensor.instance == null) {
		    	  AccelerationSensor.instance = new AccelerationSensor();
		      }

		      c = AccelerationSensor.instance;
		   } else if (!url.startsWith("sms:") && !url.startsWith("sms:".toUpperCase())) {
		      if (url.startsWith("http://")) {
		    	  c = new HttpConnection(url, 3);
		      } else if (url.startsWith("https://")) {
		    	  c = new HttpsConnection(url, 3);
		      } else if (url.startsWith("socket://")) {
		    	  c = new SocketConnection(url);
		      }
		   } else {
		      c = new SmsConnection(url);
		   }
	  return c;
	   
   }
   
   /**
    * Returns at once; the callback's onComplete or an error hook is called later on the new
    * thread.
    */
   public final void request(String url, Bundle params, String method, RequestCallback callback, Object state) {
      (new RequestThread(this, url, params, method, callback, null)).start();
   }

   public FacebookRequests(FacebookSession session) {
      this.session = session;
   }

   public static void launchLoading(int language) {
      // A negative language such as -1 is sent as 0; launchWelcome does the same and also sets
      // hasWelcomePage.
      if(language < 0) {
         language = 0;
      }

      Intent intent = new Intent();
      intent.setClassName(AppContextHolder.getActivity().getPackageName(), "com.solsatra.android2d.igp.IGPLoading");
      intent.putExtra("language", language);
      intent.putExtra("isPortrait", false);
      AppContextHolder.getContext().startActivity(intent);
   }

   public static void launchWelcome(int language, boolean hasWelcomePage, boolean isPortrait) {
      if(language < 0) {
         language = 0;
      }

      Intent intent = new Intent();
      intent.setClassName(AppContextHolder.getActivity().getPackageName(), "com.solsatra.android2d.igp.IGPLoading");
      intent.putExtra("language", language);
      intent.putExtra("isPortrait", false);
      intent.putExtra("hasWelcomePage", true);
      AppContextHolder.getContext().startActivity(intent);
   }

   public static void setIgpActive(boolean active) {
      IGP.igpActive = active;
   }

   public static boolean isIgpActive() {
      return IGP.igpActive;
   }

   public static boolean isRunning() {
      return IGP.isActive();
   }

}

/*
 * Connection handed out by FacebookRequests.createConnection for the acceleration sensor URL,
 * which shares one instance. Construction requires an app context and looks up the sensor service;
 * close does nothing.
 */
package app.sensor;

import android.content.Context;

import com.solsatra.android.wrapper.AppContextHolder;

import app.midp.io.Connection;

public final class AccelerationSensor implements Connection {
   public static Connection instance;

   public final void close() {
   }

   public AccelerationSensor() {
      if (AppContextHolder.getContext() == null) {
         throw new RuntimeException("Utils.context is null, can't init motion sensor");
      } else {
         AppContextHolder.getContext().getSystemService(Context.SENSOR_SERVICE);
      }
   }
}

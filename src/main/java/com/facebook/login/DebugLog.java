/*
 * Reads the service's JSON answers, turning its error forms into FacebookServiceException, and
 * writes debug lines through Log.d.
 */
package com.facebook.login;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class DebugLog {
   /**
    * Reads a service answer. "false" and the two error forms, {"error":{"message","type","code"}}
    * and {"error_code","error_msg"}, throw FacebookServiceException.
    */
   public static JSONObject parseJson(String response) throws JSONException {
      // Checked before parsing, as "false" is not a JSON object and new JSONObject would throw
      // JSONException on it.
      if (response.equals("false")) {
         throw new FacebookServiceException("request failed");
      }
      JSONObject json = new JSONObject(response);
      if (json.has("error")) {
         JSONObject error = json.getJSONObject("error");
         // Only message is required: a missing type reads as "" and a missing code as 0.
         throw new FacebookServiceException(error.getString("message"), error.optString("type"), error.optInt("code"));
      }
      if (json.has("error_code") && json.has("error_msg")) {
         throw new FacebookServiceException(json.getString("error_msg"), "", json.getInt("error_code"));
      }
      return json;
   }

   public static void log(String tag, String message) {
      Log.d(tag, message);
   }
}

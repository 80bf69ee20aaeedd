/*
 * Keeps one activity and one SmsLayoutModel in static fields, so receivers, tasks and dialogs
 * reach them through Start.instance and Start.game. Every lifecycle, focus, configuration and key
 * callback is passed on to that model, which swaps layouts in this activity. sendSms stores the
 * server number, arms the timeout, shows the sending layout and starts SMSSender with the number
 * and text. The sent receiver and the retry task then report back through dialogs 1 and 2, which
 * onCreateDialog builds.
 */
package com.solsatra.android.GloftRF14;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import app.display.AppState;
import com.solsatra.android.wrapper.AppContextHolder;

import java.util.HashMap;

/**
 * The launcher activity: every screen of the trial and SMS purchase wrapper is a layout that
 * SmsLayoutModel shows in it.
 */
public class Start extends Activity
{
  public static Start instance;
  public static SmsLayoutModel game;
  public static boolean igpMode;
  public static boolean useSfrFlow;
  public static boolean usePiracyCheck;
  public static String supportedModelNames = "";
  public static String supportedManufacturerNames = "";
  public static boolean smsEnabled;
  public static boolean useIgpPhd;
  public static int smsTimeout = 30000;
  public static boolean keyHandled;
  public static boolean windowFocused;
  /**
   * Raw HashMap of trimmed key strings to trimmed value strings, filled by loadConfig and read by
   * getConfig; being static, it outlives any one activity.
   */
  private static HashMap config = new HashMap();

  // Settings of the text file "config.txt" in the assets, one key=value a line; it may be absent.
  static void loadConfig()
  {
    // Cleared first so that a reload drops keys the file no longer has.
    config.clear();
    String[] lines = SmsWrapperSettings.readAssetSplit("config.txt", "UTF-8", "\n");
    for (int i = 0; lines != null && i < lines.length; i++)
    {
      int split = lines[i].indexOf('=');
      // split > 0 skips lines without '=' and lines whose key would be empty. Only the first '='
      // splits, so "a=b=c" stores key a with value "b=c". trim also drops the \r that CRLF endings
      // leave after splitting on \n.
      if (split > 0) {
        config.put(lines[i].substring(0, split).trim(), lines[i].substring(split + 1).trim());
      }
    }
  }

  static void applyConfig()
  {
    // Reads the flag from a resource through instance, so onCreate must have set instance before
    // this runs.
    useIgpPhd = instance.getResources().getBoolean(R.integer.use_igp_PHD);
  }

  static String getConfig(String key)
  {
    // Null for a key the file lacks, or before loadConfig has run.
    return (String)config.get(key);
  }

  /**
   * Lets other code replay the back key with a chosen pressed state, as onKeyDown and onKeyUp do
   * for a real press; game must already exist.
   */
  static void handleBackKey(boolean pressed)
  {
    keyHandled = pressed;
    game.handleKeyEvent(KeyEvent.KEYCODE_BACK);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Set before SmsWrapperSettings and the model start, so anything they reach through
    // Start.instance finds this activity.
    instance = this;
    SmsWrapperSettings.setContext(getApplicationContext());
    AppContextHolder.context = getApplicationContext();
    AppContextHolder.activity = this;
    SmsLayoutModel.onStart();
    game = new SmsLayoutModel();
    game.onCreate();
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    // setIntent makes getIntent return the new intent, so onLoadState sees it rather than the one
    // that created the activity.
    setIntent(intent);
    game.onLoadState();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Both statics are reclaimed on every resume because StartGame and the game overwrite
    // AppContextHolder.activity while they run, and another Start may have set instance.
    instance = this;
    AppContextHolder.activity = this;
    game.onResume();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    game.onPause();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
    super.onWindowFocusChanged(hasFocus);
    windowFocused = hasFocus;
    game.onWindowFocusChanged(hasFocus);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    game.onConfigChanged();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Back is always consumed and the model's answer is ignored, so the default handling never
    // closes the activity. keyHandled marks the key as pressed until onKeyUp clears it.
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      keyHandled = true;
      game.handleKeyEvent(keyCode);
      return true;
    }
    // Other keys go to the model first; only keys it declines reach the default handling.
    return game.handleKeyEvent(keyCode) || super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      keyHandled = false;
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The game started for the demo has ended (back in it): a demo may start again.
    if (requestCode == 274) {
      SmsWrapperSettings.savePreference("PREFERENCES_DEMO_STARTED", false);
    }
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Id 0 asks to confirm the exit. Id 1 reports a failed send. Any other id, such as 2 from
    // SmsRetryTask, reports no answer. The last two share the retry and OK listeners and cannot be
    // cancelled.
    if (id == 0)
    {
      AlertDialog exitDialog = new AlertDialog.Builder(this).setMessage(R.string.MAINTEXT_EXIT_CONFIRM)
          .setPositiveButton(R.string.COMMAND_YES, new GameStartClickListener(this))
          .setNegativeButton(R.string.COMMAND_NO, new DialogCancelClickListener(this)).create();
      exitDialog.setOnCancelListener(new DialogCancelListener(this));
      exitDialog.setOnKeyListener(new DialogKeyListener(this));
      return exitDialog;
    }
    if (id == 1)
    {
      return new AlertDialog.Builder(this).setMessage(R.string.MAINTEXT_SMS_NOT_SENT).setCancelable(false)
          .setPositiveButton(R.string.MENUITEM_UNLOCK_TRY_AGAIN, new RetryClickListener(this))
          .setNegativeButton(R.string.COMMAND_OK, new SentFailedClickListener(this)).create();
    }
    return new AlertDialog.Builder(this).setMessage(R.string.MAINTEXT_SMS_NO_ANSWER).setCancelable(false)
        .setPositiveButton(R.string.MENUITEM_UNLOCK_TRY_AGAIN, new RetryClickListener(this))
        .setNegativeButton(R.string.COMMAND_OK, new SentFailedClickListener(this)).create();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    SmsLayoutModel.onDestroy();
    // SmsLayoutModel.onDestroy always runs, but only the instance that still owns the statics
    // clears them, so a newer Start keeps its values.
    if (instance == this)
    {
      instance = null;
      game = null;
    }
  }

  public void exitApp()
  {
    // The locale is restored on both paths; with SMS.smsStarted, control goes back to the game
    // instead of finishing this activity.
    LocaleManager.restoreOriginalLocale();
    if (SMS.smsStarted) {
      SmsLayoutModel.exitToGame();
    } else {
      // the app ends, and the stopped game with it
      if (AppState.currentActivity != null) {
        AppState.currentActivity.finish();
      }
      finish();
    }
  }

  public void sendSms()
  {
    SmsProfile profile = SmsLayoutModel.smsData.getSelectedProfile();
    String serverNumber = profile.getProperty(12, 0);
    // The stored number loses a leading '+' ("+4412345" is saved as "4412345"), while the SMS
    // itself is still addressed to the number as given.
    SmsWrapperSettings.savePreference("PREFERENCES_SEVER_NUMBER", serverNumber.startsWith("+") ? serverNumber.substring(1) : serverNumber);
    // Arms the countdown that SmsRetryTask polls; that task keeps waiting while lastSmsTimeout
    // differs from -1.
    SmsLayoutModel.lastSmsTimeout = smsTimeout;
    game.setLayout(R.layout.layout_sms_sending);
    Intent sender = new Intent(this, SMSSender.class);
    sender.putExtra("SMS_SERVER_NUMBER", serverNumber);
    // The SMS text is profile property 11, a space, then the hex payload.
    sender.putExtra("SMS_TEXT", profile.getProperty(11, 0) + " " + smsPayload(profile));
    startActivity(sender);
  }

  // What the billing server needs: the unique number and the profile id, packed by encodeBinaryField
  private static String smsPayload(SmsProfile profile)
  {
    // Two fields joined into one bit string: the unique number tagged "000001", then profile
    // property 0 tagged "000011".
    String bits = SmsWrapperSettings.encodeBinaryField("000001", String.valueOf(SmsWrapperSettings.getUniqueNumber("PREFERENCES_UNIQUE_NUMBER")))
        + SmsWrapperSettings.encodeBinaryField("000011", profile.getProperty(0, 0));
    // Pads with zero bits to a whole number of bytes, so binaryStringToBytes gets full octets; a
    // 21-bit string gets 3 zeros to reach 24.
    while (bits.length() % 8 != 0) {
      bits += "0";
    }
    StringBuilder hex = new StringBuilder();
    byte[] bytes = SmsWrapperSettings.binaryStringToBytes(bits);
    for (int i = 0; i < bytes.length; i++) {
      // & 0xff widens each byte to an int in 0..255, so every byte prints as exactly two uppercase
      // hex digits; -1 prints as FF.
      hex.append(String.format("%02X", bytes[i] & 0xff));
    }
    return hex.toString();
  }
}

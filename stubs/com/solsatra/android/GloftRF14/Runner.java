/*
 * Stand-in for the host, the runner of the start command: it does the host's part for the app in
 * Robolectric. It starts the profile-server stand-in, starts Start as the launcher does, follows
 * the activities the app starts, runs the steps of -Dsteps (see the README) and, after each, prints
 * the screen and writes target/runner-NN.png.
 */
package com.solsatra.android.GloftRF14;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.display.AppState;
import com.facebook.login.FacebookRequests;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Runner
{
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
  // who started each activity for a result, with its request code
  private final Map<Activity, Activity> callers = new HashMap<>();
  private final Map<Activity, Integer> requestCodes = new HashMap<>();
  private ShadowSmsManager.TextSmsParams lastSms;
  private String lastToast;
  private int shot;

  @Test
  public void run() throws Exception
  {
    ProfileServer server = new ProfileServer();
    System.out.println("profile server stand-in: " + server.start());
    signin.SignInServer signIn = signin.SignInServer.start();
    shadowOf(app).grantPermissions("android.permission.SEND_SMS", "android.permission.RECEIVE_SMS",
        "android.permission.READ_SMS", "android.permission.READ_PHONE_STATE");
    step("device:HTC/Nexus One");
    step("sim:GB/23415");
    boolean launched = false;
    for (String step : System.getProperty("steps", "").split(","))
    {
      step = step.trim();
      if (!launched && !step.matches("(device|sim|network|size):.*"))
      {
        launched = true;
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Start.class), -1);
        report("launcher");
      }
      if (step.isEmpty()) {
        continue;
      }
      try
      {
        step(step);
      }
      catch (Throwable e)
      {
        System.out.println("step failed: " + step);
        e.printStackTrace(System.out);
      }
      if (launched) {
        report(step);
      }
    }
    if (!launched)
    {
      launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Start.class), -1);
      report("launcher");
    }
    server.stop();
    signIn.stop();
  }

  private Activity top()
  {
    return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
  }

  private static Dialog dialog()
  {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  private void step(String step) throws Exception
  {
    int colon = step.indexOf(':');
    String name = colon < 0 ? step : step.substring(0, colon);
    String arg = colon < 0 ? "" : step.substring(colon + 1);
    switch (name)
    {
    case "device":
      ShadowBuild.setManufacturer(arg.substring(0, arg.indexOf('/')));
      ShadowBuild.setModel(arg.substring(arg.indexOf('/') + 1));
      break;
    case "sim":
    {
      TelephonyManager phone = (TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);
      String iso = arg.substring(0, arg.indexOf('/')).toLowerCase();
      String operator = arg.substring(arg.indexOf('/') + 1);
      shadowOf(phone).setSimCountryIso(iso);
      shadowOf(phone).setNetworkCountryIso(iso);
      shadowOf(phone).setSimOperator(operator);
      shadowOf(phone).setNetworkOperator(operator);
      break;
    }
    case "network":
      Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, arg.equals("off") ? 1 : 0);
      break;
    case "size":
    {
      String[] wh = arg.split("x");
      RuntimeEnvironment.setQualifiers("w" + wh[0] + "dp-h" + wh[1] + "dp-" + (Integer.parseInt(wh[0]) > Integer.parseInt(wh[1]) ? "land" : "port"));
      for (ActivityController<? extends Activity> c : stack) {
        c.configurationChange();
      }
      break;
    }
    case "click":
    case "text":
      click(name.equals("click") ? arg : null, name.equals("text") ? arg : null);
      break;
    case "type":
    {
      View view = find(top().getWindow().getDecorView(), arg.substring(0, arg.indexOf('=')), null);
      ((EditText)view).setText(arg.substring(arg.indexOf('=') + 1));
      break;
    }
    case "back":
      key(KeyEvent.KEYCODE_BACK);
      break;
    case "key":
      key(Integer.parseInt(arg));
      break;
    case "signin":
      // the browser's part of the login dialog shown: NAME/PASSWORD, or "cancel"
      signin.SignInServer.signIn(arg.equals("cancel") ? null : arg.substring(0, arg.indexOf('/')), arg.substring(arg.indexOf('/') + 1));
      break;
    case "touch":
    {
      // a finger down and up on the view with that id name, for the views that answer touches
      View view = find(top().getWindow().getDecorView(), arg, null);
      int[] at = new int[2];
      view.getLocationOnScreen(at);
      float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
      view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
      view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
      break;
    }
    case "cancel":
      dialog().cancel();
      break;
    case "wait":
    {
      // the clock of the app's handlers advances by N ms; real timers (the 3 s splash) get up to 4 s
      long ms = Long.parseLong(arg);
      long real = System.currentTimeMillis() + Math.min(ms, 4000L);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
      while (System.currentTimeMillis() < real)
      {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
      }
      break;
    }
    case "sms":
    {
      Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
      sms.putExtra("pdus", new Object[] { deliverPdu(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)) });
      sms.putExtra("format", "3gpp");
      app.sendBroadcast(sms);
      break;
    }
    case "sent":
      // the radio's report on the SMS sent: SMS_SENT with RESULT_OK, or a generic failure
      app.sendOrderedBroadcast(new Intent("SMS_SENT"), null, null, null, arg.equals("ok") ? Activity.RESULT_OK : 1, null, null);
      break;
    case "start":
    {
      // Over the running game, as the game opens them: the promotion panel (igp, or welcome with its
      // welcome page; =LANG 0 EN, 1 FR, 2 DE) and the share screen (by its class name).
      if (!(top() instanceof AppState)) {
        throw new IllegalStateException("start: opens a screen over the running game; the game starts from the launcher");
      }
      int language = arg.indexOf('=') < 0 ? 0 : Integer.parseInt(arg.substring(arg.indexOf('=') + 1));
      if (arg.startsWith("igp")) {
        FacebookRequests.launchLoading(language);
      } else if (arg.startsWith("welcome")) {
        FacebookRequests.launchWelcome(language, true, false);
      } else if (arg.equals(Facebook_Wrapper.class.getName())) {
        top().startActivity(new Intent().setClassName(app, arg));
      } else {
        throw new IllegalArgumentException("start: igp, welcome or " + Facebook_Wrapper.class.getName());
      }
      break;
    }
    default:
      throw new IllegalArgumentException("unknown step " + step);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void click(String idName, String text)
  {
    if (top() == null) {
      throw new IllegalStateException("the app has ended");
    }
    Dialog dialog = dialog();
    if (dialog instanceof AlertDialog)
    {
      for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL })
      {
        Button button = ((AlertDialog)dialog).getButton(which);
        if (button != null && button.getVisibility() == View.VISIBLE && button.getText().toString().equals(text == null ? idName : text))
        {
          button.performClick();
          return;
        }
      }
    }
    View view = find(top().getWindow().getDecorView(), idName, text);
    if (view == null) {
      throw new IllegalArgumentException("nothing shown to click: " + (text == null ? idName : text));
    }
    view.performClick();
  }

  private View find(View view, String idName, String text)
  {
    if (view.getVisibility() != View.VISIBLE) {
      return null;
    }
    if (idName != null && idName.equals(idName(view))) {
      return view;
    }
    if (text != null && view instanceof Button && ((Button)view).getText().toString().equals(text)) {
      return view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
      {
        View found = find(((ViewGroup)view).getChildAt(i), idName, text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private String idName(View view)
  {
    int id = view.getId();
    if (id == View.NO_ID) {
      return null;
    }
    if ((id >>> 24) == 0) {
      return String.valueOf(id);
    }
    try
    {
      return app.getResources().getResourceEntryName(id);
    }
    catch (Exception e)
    {
      return String.valueOf(id);
    }
  }

  private void key(int code)
  {
    Dialog dialog = dialog();
    for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP })
    {
      KeyEvent event = new KeyEvent(action, code);
      if (dialog != null) {
        dialog.dispatchKeyEvent(event);
      } else if (top() != null) {
        top().dispatchKeyEvent(event);
      }
    }
  }

  private void launch(Intent intent, int requestCode)
  {
    try
    {
      Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      // Any unfinished instance of the class anywhere in the stack is brought to the top and gets
      // the new intent, whether the flag is REORDER_TO_FRONT or SINGLE_TOP. On Android, SINGLE_TOP
      // reuses an instance only when it is already at the top of the task; otherwise it creates a
      // new one.
      if ((intent.getFlags() & (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP)) != 0) {
        for (ActivityController<? extends Activity> c : stack) {
          if (type.isInstance(c.get()) && !c.get().isFinishing())
          {
            if (c != stack.get(stack.size() - 1))
            {
              stack.get(stack.size() - 1).pause().stop();
              stack.remove(c);
              stack.add(c);
              c.restart();
            }
            c.newIntent(intent).resume().windowFocusChanged(true);
            return;
          }
        }
      }
      if (!stack.isEmpty()) {
        stack.get(stack.size() - 1).pause().stop();
      }
      // The device turns to the orientation that GameLauncher asks the game activity to take.
      boolean land = app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
      int asked = intent.getIntExtra("SCREEN_ORIENTATION", -1);
      if ((asked == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && !land) || (asked == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && land))
      {
        RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
      }
      Activity caller = top();
      ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent);
      if (requestCode >= 0)
      {
        callers.put(c.get(), caller);
        requestCodes.put(c.get(), requestCode);
      }
      stack.add(c);
      c.setup().windowFocusChanged(true);
    }
    catch (ClassNotFoundException e)
    {
      System.out.println("  (" + intent.getComponent().getClassName() + " is not in this build)");
    }
  }

  /** Starts the activities the app asked for and ends the finished ones. */
  private void follow()
  {
    for (int round = 0; round < 20; round++)
    {
      boolean changed = false;
      List<Intent> started = new ArrayList<>();
      List<Integer> codes = new ArrayList<>();
      for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;)
      {
        started.add(0, next);
        codes.add(0, top() == null ? -1 : shadowOf(top()).getNextStartedActivityForResult().requestCode);
      }
      for (int i = 0; i < started.size(); i++)
      {
        Intent intent = started.get(i);
        System.out.println("intent started: " + intent.toUri(0));
        // Only intents for this app's own package become activities here. Any other intent, such
        // as a browser or store link, is printed and dropped, whereas Android would start the
        // other app's activity.
        if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName()))
        {
          launch(intent, codes.get(i));
          changed = true;
        }
      }
      for (int i = stack.size() - 1; i >= 0; i--) {
        if (stack.get(i).get().isFinishing())
        {
          ActivityController<? extends Activity> c = stack.remove(i);
          boolean wasTop = i == stack.size();
          System.out.println("finished: " + c.get().getClass().getSimpleName());
          // The finished activity is paused, stopped and destroyed before its caller gets
          // onActivityResult and is restarted and resumed. On Android, the caller gets the result
          // and resumes first, and the finished activity's onStop and onDestroy come afterwards.
          c.pause().stop().destroy();
          Activity caller = callers.remove(c.get());
          if (caller != null && !caller.isFinishing()) {
            shadowOf(caller).callOnActivityResult(requestCodes.remove(c.get()), shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
          }
          if (wasTop && !stack.isEmpty()) {
            stack.get(stack.size() - 1).restart().resume().windowFocusChanged(true);
          }
          changed = true;
        }
      }
      shadowOf(Looper.getMainLooper()).idle();
      if (!changed) {
        return;
      }
    }
  }

  private void report(String step) throws Exception
  {
    follow();
    System.out.println("== " + step);
    ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    if (sms != null && sms != lastSms) {
      System.out.println("SMS sent to " + sms.getDestinationAddress() + ": " + sms.getText());
    }
    lastSms = sms;
    String toast = ShadowToast.getTextOfLatestToast();
    if (toast != null && !toast.equals(lastToast)) {
      System.out.println("toast: " + toast);
    }
    lastToast = toast;
    Activity activity = top();
    if (activity == null)
    {
      System.out.println("no activity: the app has ended");
      return;
    }
    System.out.print("activity: " + activity.getClass().getSimpleName());
    if (activity instanceof Start)
    {
      java.lang.reflect.Field layout = SmsLayoutModel.class.getDeclaredField("currentLayoutId");
      layout.setAccessible(true);
      int id = layout.getInt(null);
      System.out.print("  layout: " + (id == -1 ? "none" : app.getResources().getResourceEntryName(id)));
    }
    System.out.println();
    print(activity.getWindow().getDecorView(), "  ");
    Dialog dialog = dialog();
    if (dialog != null)
    {
      System.out.println("  dialog:");
      print(dialog.getWindow().getDecorView(), "    ");
    }
    View view = activity.getWindow().getDecorView();
    int width = app.getResources().getDisplayMetrics().widthPixels;
    int height = app.getResources().getDisplayMetrics().heightPixels;
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    draw(view, canvas, width, height);
    if (dialog != null) {
      draw(dialog.getWindow().getDecorView(), canvas, width, height);
    }
    File file = new File("target", String.format("runner-%02d.png", shot++));
    try (FileOutputStream out = new FileOutputStream(file))
    {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("  screen: " + file);
  }

  private static void draw(View view, Canvas canvas, int width, int height)
  {
    if (view.getWidth() == 0)
    {
      view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
      view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }
    int save = canvas.save();
    canvas.translate((width - view.getWidth()) / 2f, (height - view.getHeight()) / 2f);
    view.draw(canvas);
    canvas.restoreToCount(save);
  }

  private void print(View view, String indent)
  {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof EditText) {
      System.out.println(indent + "field " + idName(view) + " = \"" + ((EditText)view).getText() + "\"");
    } else if (view instanceof Button) {
      System.out.println(indent + "[" + ((Button)view).getText() + "]  (" + idName(view) + ")");
    } else if (view instanceof TextView && ((TextView)view).getText().length() > 0) {
      System.out.println(indent + "text: " + ((TextView)view).getText().toString().replace("\n", " / "));
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
        print(((ViewGroup)view).getChildAt(i), indent);
      }
    }
  }

  /** A 3GPP SMS-DELIVER PDU from a number, with a text in the GSM 7-bit alphabet. */
  static byte[] deliverPdu(String from, String body)
  {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    o.write(0x00);
    o.write(0x04);
    boolean international = from.startsWith("+");
    String digits = international ? from.substring(1) : from;
    o.write(digits.length());
    o.write(international ? 0x91 : 0x81);
    for (int i = 0; i < digits.length(); i += 2) {
      o.write(((i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF) << 4) | (digits.charAt(i) - '0'));
    }
    o.write(0x00);
    o.write(0x00);
    for (int v : new int[] { 24, 1, 2, 3, 4, 5, 0 }) {
      o.write(((v % 10) << 4) | (v / 10));
    }
    o.write(body.length());
    byte[] packed = new byte[(body.length() * 7 + 7) / 8];
    for (int i = 0; i < body.length(); i++)
    {
      // Each character goes in as its low 7 ASCII bits, with no GSM 03.38 table. Letters, digits
      // and most punctuation come out the same, but characters such as @, $ or _, which sit
      // elsewhere in the GSM alphabet, arrive as other characters.
      int c = body.charAt(i) & 0x7f, bit = i * 7, index = bit / 8, shift = bit % 8;
      packed[index] |= (byte)(c << shift);
      if (shift > 1) {
        packed[index + 1] |= (byte)(c >> (8 - shift));
      }
    }
    o.write(packed, 0, packed.length);
    return o.toByteArray();
  }
}

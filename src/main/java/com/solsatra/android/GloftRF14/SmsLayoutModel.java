/*
 * Drives the screens of an SMS purchase wrapper around a game. onCreate reads SIM data, loads or
 * requests SMS profiles and picks a first screen. setLayout then inflates each layout, fills it
 * from the selected profile and wires its buttons to one shared click listener. getAction maps the
 * detected country and carrier to a cached action code (0 web page, 1 or 2 country list, 3 carrier
 * list, 4 buy menu), and onActionChosen turns that code into a layout. Nearly all state is static
 * and shared with Start, SMS and SessionState, so a profile must be selected before the buy and
 * legal screens read it.
 */
package com.solsatra.android.GloftRF14;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.display.AppState;
import gloft.core.network.NetworkManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;

public final class SmsLayoutModel
{
  /**
   * Resource id of the operator_logo drawable, or 0 when there is none. setLayout sets it to 0 the
   * first time the operator screen is shown, so a later visit to that layout skips straight to the
   * next screen instead of starting another timer. onWindowFocusChanged looks it up again when it
   * restarts the logo sequence.
   */
  private static int operatorLogoId;
  /**
   * Resource id of the second logo drawable, handled like operatorLogoId: while it is nonzero the
   * logo layout starts a timer to the main layout, and once it is zeroed the layout forwards
   * immediately.
   */
  private static int solsatraLogoId;
  public static String packageName;
  public static String gamePackage;
  static String gameActivity;
  public static String selectedProfileLanguage;
  private static TelephonyInfo telephonyInfo;
  private static SmsRequestSender profileRequestSender;
  public static UnlockManager smsData;
  public static LocaleManager localeManager;
  /**
   * Unique country entries built lazily by loadCountries from the profile list. buildCountryMenu
   * sorts this shared list in place, so its order changes after the country screen is first shown.
   */
  private static ArrayList countryList;
  /**
   * Profiles that belong to the chosen or detected country. onCountryPicked and getAction rebuild
   * it, and showCarrierMenu and the back handling read it.
   */
  private static ArrayList carrierList;
  /**
   * Stays -1 until onCreate sets the operator layout. setLayout records every requested layout
   * here, but may replace it with the silent unlocked layout after the inbox scan.
   */
  private static int currentLayoutId = -1;
  public static int demoAttempts;
  public static boolean demoOver = false;
  /**
   * True when a purchase was recorded less than two minutes before onCreate, or after a success or
   * wait screen has been shown. While true, the main menu hides the button for requesting a new
   * unlock code.
   */
  private static boolean unlockTimeRecent = false;
  /**
   * Time in milliseconds that each logo screen stays up before its timer moves on (3000 = 3 s).
   */
  private static long layoutDelay = 3000L;
  private static CountDownTimer countDownTimer;
  static long demoTime;
  static long demoStartTime = 0L;
  static boolean otherCountriesShown = false;
  private static boolean noteRecoveryShown = false;
  /**
   * -1 means "not computed yet". getAction returns any other value unchanged, so callers that need
   * a fresh decision, such as onPurchaseFlow, first reset it to -1.
   */
  private static int cachedAction = -1;
  static int lastClickedId = -1;
  public static int turkeyProfileCount = 0;
  static boolean getGameAlt = false;
  public static int wapProfileCount = 0;
  /**
   * -2 marks a clean input screen. Any other value is the last wrong code parsed by
   * confirmUnlockCode, and it makes setLayout show the failure text again when the input layout is
   * rebuilt.
   */
  static int enteredCode = -2;
  /**
   * Text typed into the code box, saved by onPause and written back by setLayout when it is not
   * the empty literal.
   */
  static String enteredText = "";
  public static boolean languageMode = false;
  static Handler uiHandler;
  private static long remainTime;

  static
  {
    Uri.parse("content://com.solsatra.android.magicbox");
  }

  public static boolean exitDialogShown = false;
  public static boolean exitRequested = false;
  public static String countryIso = "";
  private static String simOperator = "";
  public static String MCC = "";
  private static String MNC = "";
  public static boolean networkAvailable = false;
  public static int lastSmsTimeout = -1;
  private static boolean buyMenuShown = false;
  private static boolean paused = false;
  public static boolean noTaxSuffix = false;
  public static String wapSite = "";
  /**
   * Last focus state reported to onWindowFocusChanged. onResume copies it into hasFocusOnResume
   * and redraws only when the window already has focus. Otherwise the redraw waits for the focus
   * callback.
   */
  private static boolean hasFocus = true;
  private static boolean hasFocusOnResume = true;
  public static boolean fullGameLaunched = false;
  public static boolean autoUnlockPending = false;
  /**
   * One shared instance is posted on uiHandler for the demo end, so removeCallbacks in startDemo
   * and pauseDemo cancels exactly the pending one.
   */
  static MainRunnable demoRunnable = new MainRunnable();
  public static boolean demoEnded = false;
  public static ScreenTimerTask layoutTask;
  private static Timer layoutTimer = null;
  /**
   * savedLayoutId, layoutToRestore and layoutTimerPaused are recorded by startLayoutTimer and
   * onPause. onWindowFocusChanged uses them to restart a logo timer that was cancelled while the
   * app was in the background.
   */
  private static int savedLayoutId = 0;
  private static int layoutToRestore = 0;
  private static boolean layoutTimerPaused = false;
  private static boolean demoPaused = false;
  /**
   * Buttons of the current screen that receive clickListener at the end of setLayout. setLayout
   * recreates the list on every call, and buildCountryMenu adds to it.
   */
  private ArrayList buttonList;
  private View.OnClickListener clickListener;
  
  public SmsLayoutModel()
  {
    new ButtonTouchListener(this);
    // One listener, owned by this model, serves every button built by the menus and by setLayout,
    // so it tells buttons apart by id and tag.
    clickListener = new ButtonClickListener(this);
  }
  
  static boolean showOtherCountries(boolean shown)
  {
    otherCountriesShown = true;
    return true;
  }
  
  /**
   * Handles a tapped country. An entry without an ISO code goes to the web page. Otherwise the
   * country's profiles are gathered into carrierList, and a carrier whose MNC list contains the
   * SIM's MNC is selected straight into the buy menu. Example: carriers "A(01|02)" and "B(03)"
   * with MNC "02" select A. If nothing matches, several carriers give the carrier menu, while a
   * single carrier is either bought directly or opened as a web page.
   */
  final void onCountryPicked(final ServerEntry countryData)
  {
    if (countryData.isoCode != null)
    {
      // Reset first so that buyMenuShown is true only when the MNC match below selects the carrier
      // automatically. handleBackKey uses it to skip the carrier list.
      buyMenuShown = false;
      
      ArrayList allProfiles = smsData.getProfileList();
      carrierList = new ArrayList();
      carrierList.clear();
      Iterator searchIter = allProfiles.iterator();
      while (searchIter.hasNext())
      {
        final SmsProfile profile = (SmsProfile)searchIter.next();
        // Profiles are grouped by equality of their settings entry with the picked country entry.
        if (profile.getSmsSettings().equals(countryData)) {
          carrierList.add(profile);
        }
      }
      boolean carrierMatched = false;
      Iterator carrierIter = carrierList.iterator();
      while (carrierIter.hasNext())
      {
        SmsProfile matchedProfile = (SmsProfile)carrierIter.next();
        if (matchesCarrierMnc(matchedProfile.getProperty(3, 0)))
        {
          smsData.setSelectedProfile(matchedProfile);
          getSmsConfig(14, 0);
          setLayout(R.layout.layout_sms_buy_menu);
          buyMenuShown = true;
          carrierMatched = true;
          break;
        }
      }
      if (!carrierMatched)
      {
        if (carrierList.size() > 1)
        {
          setLayout(R.layout.layout_carrier_selection);
          showCarrierMenu();
        }
        else
        {
          String availableName = ((SmsProfile)carrierList.get(0)).getProperty(3, 0);
          // A single named carrier still gets the carrier menu when WAP profiles exist, because
          // showCarrierMenu then adds an "other operators" button next to it.
          if ((wapProfileCount > 0) && (!availableName.equals("")))
          {
            setLayout(R.layout.layout_carrier_selection);
            showCarrierMenu();
          }
          else
          {
            smsData.setSelectedProfile((SmsProfile)carrierList.get(0));
            getSmsConfig(14, 0);
            // Property 6 equal to "WAP" marks a profile that is billed through the web page rather
            // than by SMS.
            if (((SmsProfile)carrierList.get(0)).getProperty(6, 0).equals("WAP"))
            {
              openWapSite();
            }
            else
            {
              smsData.setSelectedProfile((SmsProfile)carrierList.get(0));
              getSmsConfig(14, 0);
              setLayout(R.layout.layout_sms_buy_menu);
            }
          }
        }
      }
    }
    else
    {
      openWapSite();
    }
  }
  
  static void onWapRequested(SmsLayoutModel model)
  {
    openWapSite();
  }
  
  private static void replaceAllIn(StringBuffer targetText, String markup, String replacement)
  {
    // Replaces every occurrence in place. After each insert the search restarts one character past
    // the insert point, so a replacement that begins with the markup is not matched again at the
    // same spot. Example: "a^b^c" with "^" becoming "<BR>" gives "a<BR>b<BR>c".
    int markupPos = targetText.indexOf(markup);
    int markupLen = markup.length();
    while (markupPos != -1)
    {
      targetText.delete(markupPos, markupPos + markupLen);
      targetText.insert(markupPos, replacement);
      
      markupPos++;
      markupPos = targetText.indexOf(markup, markupPos);
    }
  }
  
  // The carrier entry lists its MNCs in parentheses, separated by '|'; one without that list
  // matches no MNC
  private static boolean matchesCarrierMnc(String rawData)
  {
    // The comparison is exact apart from case. With rawData "Op (01|10)" the text between the
    // parentheses splits into "01" and "10", so MNC "10" matches and "1" does not. An empty MNC
    // never matches.
    boolean result = false;
    if ((rawData != null) && (rawData.length() > 0))
    {
      if ((MNC != null) && (MNC.length() > 0) && (rawData.indexOf("(") != -1) && (rawData.indexOf(")") > rawData.indexOf("(")))
      {
        String mncListStr = rawData.substring(rawData.indexOf("(") + 1, rawData.indexOf(")"));
        String[] mncArray = mncListStr.split("\\|");
        for (int idx = 0; idx < mncArray.length; idx++) {
          if (mncArray[idx].equalsIgnoreCase(MNC))
          {
            result = true;
            break;
          }
        }
      }
      else
      {
        result = false;
      }
    }
    else
    {
      result = false;
    }
    return result;
  }
  
  /**
   * Converts the profile's markup into HTML for Html.fromHtml: "^" becomes a line break,
   * "(BULLET)" becomes "*", and the red-font markers become a font tag. Example: "Pay^(BULLET)now"
   * becomes "Pay<BR>*now".
   */
  private static String formatLegalText(String sourceText)
  {
    String line = sourceText;
    StringBuffer textBuilder = new StringBuffer(line);
    replaceAllIn(textBuilder, "^", "<BR>");
    replaceAllIn(textBuilder, "(BULLET)", "*");
    replaceAllIn(textBuilder, "(FONT_RED_BEGIN)", "<font color='#ff0000'>");
    replaceAllIn(textBuilder, "(FONT_RED_END)", "</font>");
    line = textBuilder.toString();
    
    return line;
  }
  
  /**
   * Starts one timed demo run. The DEMO_STARTED preference prevents a second start until onDestroy
   * or onCreate clears it. The stored attempt count is lowered by one but never below 0 (3 becomes
   * 2, 0 stays 0). The demo end is scheduled demoTime ms ahead, and the game activity is launched
   * with the IS_DEMO extra.
   */
  static void startDemo(SmsLayoutModel model)
  {
    if (!SmsWrapperSettings.getBooleanPreference("PREFERENCES_DEMO_STARTED"))
    {
      SmsWrapperSettings.debugLog();
      LocaleManager.getInstance(Start.instance);
      LocaleManager.restoreOriginalLocale();
      int attemptsLeft = SmsWrapperSettings.getIntPreference("PREFERENCES_DEMO_ATTEMPTS", demoAttempts);
      if (attemptsLeft > 0)
      {
        attemptsLeft--;
        SmsWrapperSettings.savePreference("PREFERENCES_DEMO_ATTEMPTS", attemptsLeft);
      }
      demoRunnable.setOwner(model);
      // Any earlier pending demo end is removed first, so only one end callback is ever queued.
      uiHandler.removeCallbacks(demoRunnable);
      uiHandler.postDelayed(demoRunnable, demoTime);
      // Recorded together with the schedule so that pauseDemo can compute how much demo time is
      // left.
      demoStartTime = System.currentTimeMillis();
      demoPaused = false;
      ComponentName demoComponent = new ComponentName(gamePackage, gameActivity);
      Intent demoIntent = new Intent();
      demoIntent.setComponent(demoComponent);
      demoIntent.putExtra("IS_DEMO", "demo");
      SmsWrapperSettings.savePreference("PREFERENCES_DEMO_STARTED", true);
      if (!Start.useIgpPhd)
      {
        // The request code 274 matches the result code that endDemo sets. In the other mode the
        // wrapper does not wait for a result and finishes itself.
        Start.instance.startActivityForResult(demoIntent, 274);
      }
      else
      {
        Start.instance.startActivity(demoIntent);
        Start.instance.finish();
      }
    }
  }
  
  /**
   * Always reads property 14 of the selected profile at the given index; callers pass 14 as
   * paramId. Index 1 holds the legal text and indexes 2 and 3 hold price templates, as setLayout
   * uses them. The selected profile must not be null, which is why the legal and buy screens check
   * it first.
   */
  public static String getSmsConfig(int paramId, int index)
  {
    String result = smsData.getSelectedProfile().getProperty(14, index);
    return result;
  }
  
  static void confirmUnlockCode(SmsLayoutModel model)
  {
    String input = ((EditText)Start.instance.findViewById(R.id.editText_input_code)).getText().toString();
    // Empty input, or input longer than six characters, becomes "-1" so it can never match. Input
    // that is not a decimal integer makes new Integer throw NumberFormatException.
    String code = (input.length() == 0) || (input.length() > 6) ? "-1" : input;
    enteredCode = new Integer(code);
    // The entered number is compared with the stored unique number XORed with a fixed mask. A
    // match clears the input state, persists the unlocked flag and shows the unlocked screen.
    if ((SmsWrapperSettings.getUniqueNumber("PREFERENCES_UNIQUE_NUMBER") ^ 0xd0a4) == enteredCode)
    {
      enteredCode = -2;
      enteredText = "";
      SmsWrapperSettings.savePreference("PREFERENCES_GAME_UNLOCKED", true);
      model.setLayout(R.layout.layout_unlocked);
    }
    else
    {
      // A wrong code keeps the user on the input screen, shows the failure text and relabels the
      // confirm button. enteredCode keeps the wrong value, so a rebuild of this layout shows the
      // failure state again.
      TextView wrongCodeText = (TextView)Start.instance.findViewById(R.id.textView_wrong_code);
      wrongCodeText.setText(R.string.MAINTEXT_UNLOCK_FAILED);
      wrongCodeText.setVisibility(0);
      ((Button)Start.instance.findViewById(R.id.button_confirm_code)).setText(R.string.MENUITEM_UNLOCK_TRY_AGAIN);
    }
  }
  
  /**
   * Substitutes the first "(PRICE)" in the template. With network data and tax suffixes enabled, a
   * price longer than three characters loses its last three. If it contained "(R)", the currency
   * goes in front with a space; otherwise the currency follows directly. Example: "2.99(R)" with
   * "EUR" gives "EUR 2.99", and "1.50abc" with "€" gives "1.50€". Offline, or with noTaxSuffix
   * set, the raw price is inserted and the currency is dropped.
   */
  private static CharSequence formatPrice(String template, String currency, String price)
  {
    CharSequence result;
    if ((networkAvailable) && (!noTaxSuffix))
    {
      boolean hasAlternateTax = false;
      if (price.length() > 3) {
        if (price.indexOf("(R)") != -1)
        {
          hasAlternateTax = true;
          price = price.substring(0, price.length() - 3);
        }
        else
        {
          price = price.substring(0, price.length() - 3);
        }
      }
      String priceText;
      if (hasAlternateTax) {
        priceText = currency + " " + price;
      } else {
        priceText = price + currency;
      }
      result = replaceToken(template, "(PRICE)", priceText);
    }
    else
    {
      result = replaceToken(template, "(PRICE)", price);
    }
    return result;
  }
  
  /**
   * In test mode nothing is sent: the sent flag and bill type (property 7) are stored as if the
   * SMS succeeded, and the success screen is shown. Otherwise sending is left to Start.sendSms.
   */
  static void onSmsSendResult(SmsLayoutModel model)
  {
    if (SessionState.testMode)
    {
      SmsWrapperSettings.savePreference("PREFERENCES_SMS_WAS_SENT", true);
      SmsWrapperSettings.savePreference("PREFERENCES_BILL_TYPE", getConfigValue(7));
      model.setLayout(R.layout.layout_sms_sent_sucess);
    }
    else
    {
      boolean altGame = getGameAlt;
      Start.instance.sendSms();
    }
  }
  
  /**
   * Replaces only the first occurrence; text without the token is returned unchanged. Example:
   * "Cost (PRICE)" with "1€" gives "Cost 1€".
   */
  private static String replaceToken(String message, String token, String replacement)
  {
    String resultText = message;
    int startIndex = resultText.indexOf(token);
    if (startIndex != -1) {
      resultText = resultText.substring(0, startIndex) + replacement + resultText.substring(startIndex + token.length(), resultText.length());
    }
    return resultText;
  }
  
  /**
   * Decides the purchase entry point and caches it in cachedAction. A missing SIM country gives 1
   * when online and 0 when offline. The country is found by MCC when MCC detection is enabled,
   * otherwise or failing that by ISO code, and an unknown country gives 0. Profiles are then
   * narrowed to that country: an MNC match or a single carrier gives 4 with the profile selected,
   * several carriers give 3, and auto-detect mode gives 2.
   */
  public static int getAction()
  {
    int result = 0;
    // Once computed, the cached value wins even when it is 0, until a caller resets cachedAction
    // to -1.
    if (cachedAction != -1)
    {
      result = cachedAction;
    }
    else
    {
      if (countryList == null) {
        countryList = loadCountries();
      }
      if (countryIso.equals(""))
      {
        if (!networkAvailable)
        {
          cachedAction = 0;
        }
        else
        {
          cachedAction = 1;
          result = 1;
        }
      }
      else
      {
        boolean found = false;
        ServerEntry selectedCountry = null;
        if (Start.instance.getResources().getInteger(R.integer.is_use_MCC_MNC_detection) == 1)
        {
          Iterator countryByMccIterator = countryList.iterator();
          while (countryByMccIterator.hasNext())
          {
            ServerEntry dataEntry = (ServerEntry)countryByMccIterator.next();
            if (dataEntry.mccList != null)
            {
              // mccList holds MCCs separated by '|', and the first country whose list contains the
              // SIM's MCC wins.
              String[] mccArray = dataEntry.mccList.split("\\|");
              for (int idx = 0; idx < mccArray.length; idx++) {
                if (mccArray[idx].equalsIgnoreCase(MCC))
                {
                  found = true;
                  break;
                }
              }
              if (found)
              {
                selectedCountry = dataEntry;
                break;
              }
            }
          }
        }
        Iterator isoIterator;
        ServerEntry dataEntry;
        if (!found)
        {
          isoIterator = countryList.iterator();
          while (isoIterator.hasNext())
          {
            dataEntry = (ServerEntry)isoIterator.next();
            if ((dataEntry.isoCode != null) && (dataEntry.isoCode.equalsIgnoreCase(countryIso)))
            {
              selectedCountry = dataEntry;
              found = true;
              break;
            }
          }
        }
        if (!found)
        {
          cachedAction = 0;
        }
        else
        {
          // When the whole profile list holds one profile, it is used whatever the detected
          // country is. A WAP profile gives 0 so the web page opens.
          if (smsData.getProfileList().size() == 1)
          {
            SmsProfile singleProfile = (SmsProfile)smsData.getProfileList().get(0);
            if (singleProfile.getProperty(6, 0).equals("WAP"))
            {
              cachedAction = 0;
            }
            else
            {
              smsData.setSelectedProfile(singleProfile);
              getSmsConfig(14, 0);
              cachedAction = 4;
              result = 4;
            }
          }
          else
          {
            ArrayList profileList = smsData.getProfileList();
            carrierList = new ArrayList();
            Iterator countryMatchIterator = profileList.iterator();
            SmsProfile carrierEntry;
            while (countryMatchIterator.hasNext())
            {
              carrierEntry = (SmsProfile)countryMatchIterator.next();
              if (carrierEntry.getSmsSettings().equals(selectedCountry)) {
                carrierList.add(carrierEntry);
              }
            }
            // In "more countries" mode, outside SMS state 4, with more than one country and at
            // least one carrier, the answer is 2 and the first carrier is preselected. The country
            // screen then offers the detected country plus an "others" entry.
            if ((Start.instance.getResources().getBoolean(R.integer.showMoreCountriesWhenAutoDetected)) && (SMS.smsState != 4) && (countryList.size() > 1) && (carrierList.size() > 0))
            {
              cachedAction = 2;
              smsData.setSelectedProfile((SmsProfile)carrierList.get(0));
              getSmsConfig(14, 0);
              result = cachedAction;
            }
            else
            {
              Iterator carrierIterator;
              SmsProfile activeProfile;
              String availableName;
              // An MNC match wins over carrier count: it selects the profile and stops the loop
              // with action 4.
              for (carrierIterator = carrierList.iterator(); carrierIterator.hasNext();)
              {
                activeProfile = (SmsProfile)carrierIterator.next();
                if (matchesCarrierMnc(activeProfile.getProperty(3, 0)))
                {
                  smsData.setSelectedProfile(activeProfile);
                  getSmsConfig(14, 0);
                  
                  cachedAction = 4;
                  result = 4;
                  break;
                }
              }
              if (result != 4)
              {
                if (carrierList.size() > 1)
                {
                  cachedAction = 3;
                  result = 3;
                }
                else if (carrierList.size() == 1)
                {
                  availableName = ((SmsProfile)carrierList.get(0)).getProperty(3, 0);
                  // Same rule as in onCountryPicked: a single named carrier with WAP profiles
                  // present is still offered as a menu (3) so that "other operators" can be
                  // picked.
                  if ((wapProfileCount > 0) && (!availableName.equals("")))
                  {
                    cachedAction = 3;
                    result = 3;
                  }
                  else
                  {
                    smsData.setSelectedProfile((SmsProfile)carrierList.get(0));
                    getSmsConfig(14, 0);
                    cachedAction = 4;
                    result = 4;
                  }
                }
                else
                {
                  smsData.setSelectedProfile((SmsProfile)carrierList.get(0));
                  getSmsConfig(14, 0);
                  cachedAction = 4;
                  result = 4;
                }
              }
            }
          }
        }
      }
    }
    return result;
  }
  
  /**
   * Reads index 0 of a property of the selected profile. Within this class, 2 is compared with
   * country names, 4 is used as the price, 5 equal to "1" adds the tax text, 7 is the bill type
   * and 10 is the currency.
   */
  public static String getConfigValue(int configId)
  {
    String result = smsData.getSelectedProfile().getProperty(configId, 0);
    return result;
  }
  
  /**
   * Layouts listed here have an sk_back_button that setLayout wires to the click listener. A
   * layout added here without that view makes setLayout fail on a null button.
   */
  private static boolean isDialogLayout(int layoutId)
  {
    boolean result = false;
    switch (layoutId)
    {
    case R.layout.layout_carrier_selection: 
    case R.layout.layout_country_selection: 
    case R.layout.layout_help: 
    case R.layout.layout_input_code: 
    case R.layout.layout_legal: 
    case R.layout.layout_note_recovery: 
    case R.layout.layout_sms_buy_menu: 
    case R.layout.layout_sms_confirm: 
    case R.layout.layout_will_play_demo: 
      result = true;
      break;
    default:
      result = false;
      break;
    }
    return result;
  }
  
  /**
   * Turns an action code from getAction into a screen. Codes outside 0 to 4 are ignored. For 4
   * inside a started SMS flow: state 3 goes to the legal text. In state 4 with the one-click flow
   * still enabled, the listed countries or a ready SMS show the buy menu, the United Kingdom shows
   * the confirmation, and any other country sends at once behind the sending screen.
   */
  final void onActionChosen(int currentAction)
  {
    SmsWrapperSettings.debugLog();
    switch (currentAction)
    {
    case 0: 
      openWapSite();
      break;
    case 1: 
    case 2: 
      setLayout(R.layout.layout_country_selection);
      break;
    case 3: 
      setLayout(R.layout.layout_carrier_selection);
      break;
    case 4: 
      if ((SMS.smsStarted) && (SMS.smsState == 3)) {
        setLayout(R.layout.layout_legal);
      } else if ((SMS.smsStarted) && (SMS.smsState == 4) && (!Start.instance.getResources().getBoolean(R.integer.is_use_remove_one_click_flow_for_digp)))
      {
        if ((getConfigValue(2).equalsIgnoreCase("Germany")) || (getConfigValue(2).equalsIgnoreCase("Austria")) || (getConfigValue(2).equalsIgnoreCase("Turkey")) || (getConfigValue(2).equalsIgnoreCase("Denmark")) || SMS.isSmsReady())
        {
          setLayout(R.layout.layout_sms_buy_menu);
        }
        else if (getConfigValue(2).equalsIgnoreCase("United Kingdom"))
        {
          setLayout(R.layout.layout_sms_confirm);
        }
        else
        {
          setLayout(R.layout.layout_sms_sending);
          Start.instance.sendSms();
        }
      }
      else
      {
        setLayout(R.layout.layout_sms_buy_menu);
      }
      break;
    default:
      break;
    }
  }
  
  private static void hideButton(int buttonId)
  {
    Button targetButton = (Button)Start.instance.findViewById(buttonId);
    // GONE, unlike invisible, also frees the button's space in the layout.
    targetButton.setVisibility(View.GONE);
  }
  
  /**
   * Entry used from outside the wrapper. SMS state 3 opens the legal screen. State 4 with an
   * unlocked page opens a recovery screen, with the MO variant when the SMS URL is "MO". Otherwise
   * the action is recomputed from scratch. SessionState.active is cleared on every path.
   */
  public static void onPurchaseFlow()
  {
    if (SMS.smsState == 3)
    {
      Start.game.setLayout(R.layout.layout_legal);
    }
    else if ((SMS.smsState == 4) && (SMS.isPageUnlocked()))
    {
      if (SMS.getSmsUrl().equalsIgnoreCase("MO")) {
        Start.game.setLayout(R.layout.layout_recover_igp_mo);
      } else {
        Start.game.setLayout(R.layout.layout_recover_igp);
      }
    }
    else
    {
      cachedAction = -1;
      Start.game.onActionChosen(getAction());
    }
    SessionState.active = false;
  }
  
  /**
   * Hands over to the full game. The original locale is restored before leaving. The launch intent
   * carries IS_FULL, and SINGLE_TOP with REORDER_TO_FRONT brings an existing game activity forward
   * instead of stacking a new one. The wrapper then finishes, stops keeping the screen on and
   * marks the session as no longer running; fullGameLaunched later tells exitToGame to finish the
   * wrapper as well.
   */
  public static void launchGame()
  {
    SmsWrapperSettings.debugLog();
    demoEnded = false;
    
    LocaleManager.getInstance(Start.instance);
    LocaleManager.restoreOriginalLocale();
    
    ComponentName launchComponent = new ComponentName(gamePackage, gameActivity);
    
    SmsWrapperSettings.savePreference("PREFERENCES_DIGP_STARTED", true);
    
    Intent launchIntent = new Intent();
    launchIntent.setComponent(launchComponent);
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    launchIntent.putExtra("IS_FULL", "full");
    
    Start.instance.startActivity(launchIntent);
    
    Start.instance.finish();
    if (AppState.currentActivity != null) {
      AppState.currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    AppState.sessionRunning = false;
    AppState.sessionVisible = false;
    fullGameLaunched = true;
  }
  
  /**
   * Leaves the SMS flow and returns to the game. The SMS state is reset first so that setLayout
   * stops redirecting. The target is gameActivity unless SMS.smsServerNumber names another
   * activity. For the screenshot activity, the IGP activity is brought forward first and the
   * screenshot activity is started on top of it. The wrapper finishes when it was opened with
   * IS_FULL, after launchGame, or in IgpPhd mode.
   */
  public static void exitToGame()
  {
    SmsWrapperSettings.debugLog();
    SMS.smsStarted = false;
    SMS.smsState = 0;
    
    String currentActivity = gameActivity;
    if ((SMS.smsServerNumber != null) && (SMS.smsServerNumber.length() > 0)) {
      currentActivity = SMS.smsServerNumber;
    }
    if (currentActivity.equals("com.solsatra.android2d.igp.IGPScreenshot"))
    {
      ComponentName mainComponent = new ComponentName(gamePackage, "com.solsatra.android2d.igp.IGP");
      Intent mainIntent = new Intent();
      mainIntent.setComponent(mainComponent);
      mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      Start.instance.startActivity(mainIntent);
      
      ComponentName targetComponent = new ComponentName(gamePackage, currentActivity);
      Intent targetIntent = new Intent();
      targetIntent.setComponent(targetComponent);
      targetIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      Start.instance.startActivity(targetIntent);
    }
    else
    {
      ComponentName handoffComponent = new ComponentName(gamePackage, currentActivity);
      Intent handoffIntent = new Intent();
      handoffIntent.setComponent(handoffComponent);
      handoffIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      Start.instance.startActivity(handoffIntent);
    }
    if ((AppState.currentActivity.getIntent().hasExtra("IS_FULL")) || (fullGameLaunched) || (Start.useIgpPhd))
    {
      // Request 111 is finished only when no target activity was given in smsServerNumber.
      if ((SMS.smsServerNumber == null) || (SMS.smsServerNumber.length() <= 0)) {
        AppState.currentActivity.finishActivity(111);
      }
      Start.instance.finish();
    }
    try
    {
      Thread.sleep(10L);
    }
    catch (Exception ex) {}
  }
  
  /**
   * Language mode wins. Otherwise the demo-ended screen is chosen while demoOver is false and the
   * DEMO_APPLICATION_END preference is false, which is what endDemo stores. Example: after endDemo
   * the preference is false, so the demo-ended screen is returned instead of the main menu.
   */
  public static int getMainLayoutId()
  {
    int layoutId = R.layout.layout_main_menu;
    if (languageMode) {
      layoutId = R.layout.layout_language_selection;
    } else if ((!demoOver) && (!SmsWrapperSettings.getBooleanPreference("PREFERENCES_DEMO_APPLICATION_END"))) {
      layoutId = R.layout.layout_demo_ended;
    }
    return layoutId;
  }
  
  /**
   * Fallback used when the buy or legal screen has no selected profile. Several countries show the
   * country list, and a single country is handled as if it had been tapped.
   */
  private void showCountryOrCarrier()
  {
    if (countryList == null) {
      countryList = loadCountries();
    }
    if (countryList == null)
    {
      openWapSite();
    }
    else if (countryList.size() > 1)
    {
      setLayout(R.layout.layout_country_selection);
    }
    else
    {
      ServerEntry soleCountry = (ServerEntry)countryList.get(0);
      onCountryPicked(soleCountry);
    }
  }
  
  /**
   * Builds the carrier buttons into the carrier container, which is emptied first so that a
   * rebuild does not duplicate them. Each label is the carrier name cut before '(' (its MNC list).
   * An empty name becomes "other operators". Ids run from 2245 upward, and the tag holds the
   * profile for the click listener. When every carrier is named, an extra "other operators" button
   * with id 333 is added.
   */
  private void showCarrierMenu()
  {
    int viewIdx = 0;
    if (carrierList == null)
    {
      setLayout(R.layout.layout_country_selection);
    }
    else
    {
      LinearLayout menuLayout = (LinearLayout)Start.instance.findViewById(R.id.menu_carrier_selection);
      menuLayout.removeAllViews();
      ArrayList carrierButtons = new ArrayList();
      
      boolean hasNamedCarrier = true;
      int buttonIdx = 0;
      Iterator carrierIter = carrierList.iterator();
      while (carrierIter.hasNext())
      {
        SmsProfile profile = (SmsProfile)carrierIter.next();
        StyledButton carrierButton = new StyledButton(Start.instance.getApplicationContext());
        String carrierName = profile.getProperty(3, 0);
        int startParen = carrierName.indexOf('(');
        if (startParen != -1) {
          carrierName = carrierName.substring(0, startParen);
        }
        if (carrierName.equals(""))
        {
          carrierButton.setText(R.string.MENUITEM_OTHER_OPERATORS);
          hasNamedCarrier = false;
        }
        else
        {
          carrierButton.setText(carrierName);
        }
        carrierButton.setId(buttonIdx + 2245);
        carrierButton.setTag(profile);
        carrierButton.setOnClickListener(clickListener);
        carrierButtons.add(carrierButton);
        buttonIdx++;
      }
      if (hasNamedCarrier)
      {
        StyledButton othersButton = new StyledButton(Start.instance.getApplicationContext());
        othersButton.setText(Start.instance.getString(R.string.MENUITEM_OTHER_OPERATORS));
        othersButton.setId(333);
        othersButton.setOnClickListener(clickListener);
        carrierButtons.add(othersButton);
      }
      // Move the "other operators" entry to the end of the list
      int buttonCount = carrierButtons.size();
      int idx = 0;
      // Example: carriers "A(01)", "(02)" and "B" give A, Other, B; the loop swaps Other with the
      // last button, giving A, B, Other. Only the first button with that label is moved.
      while (idx < buttonCount)
      {
        String buttonLabel = (String)((StyledButton)carrierButtons.get(idx)).getText();
        if (buttonLabel.equals(Start.instance.getResources().getString(R.string.MENUITEM_OTHER_OPERATORS)))
        {
          StyledButton temp = (StyledButton)carrierButtons.get(idx);
          carrierButtons.set(idx, carrierButtons.get(buttonCount - 1));
          carrierButtons.set(buttonCount - 1, temp);
          break;
        }
        idx++;
      }
      Iterator loopIterator = carrierButtons.iterator();
      while (loopIterator.hasNext())
      {
        Button button = (StyledButton)loopIterator.next();
        button.setOnClickListener(clickListener);
        menuLayout.addView(button, viewIdx);
        viewIdx++;
      }
    }
  }
  
  /**
   * Fills the country list. In "more countries" mode outside SMS state 4, the detected country's
   * entry is looked up by ISO code. The shared countryList is sorted by name with an in-place
   * exchange sort, and "International" entries are skipped but recorded. Ids are 5445 plus the
   * count of buttons already added.
   */
  private void buildCountryMenu()
  {
    boolean hasInternational = false;
    ServerEntry userServerRecord = null;
    LinearLayout menuLayout = (LinearLayout)Start.instance.findViewById(R.id.menu_country_selection);
    if ((Start.instance.getResources().getBoolean(R.integer.showMoreCountriesWhenAutoDetected)) && (SMS.smsState != 4))
    {
      ArrayList allProfiles = smsData.getProfileList();
      if (countryIso != null)
      {
        Iterator userIter = allProfiles.iterator();
        while (userIter.hasNext())
        {
          ServerEntry fullServerRecord = ((SmsProfile)userIter.next()).getSmsSettings();
          if ((fullServerRecord.isoCode != null) && (fullServerRecord.isoCode.equalsIgnoreCase(countryIso)))
          {
            userServerRecord = fullServerRecord;
            break;
          }
        }
      }
    }
    if (countryList == null) {
      countryList = loadCountries();
    }
    int buttonCount = countryList.size();
    for (int sortIdx = 0; sortIdx < buttonCount - 1; sortIdx++) {
      for (int cmpIdx = sortIdx + 1; cmpIdx < buttonCount; cmpIdx++) {
        if (((ServerEntry)countryList.get(sortIdx)).name.compareTo(((ServerEntry)countryList.get(cmpIdx)).name) > 0)
        {
          ServerEntry swapTemp = (ServerEntry)countryList.get(sortIdx);
          countryList.set(sortIdx, countryList.get(cmpIdx));
          countryList.set(cmpIdx, swapTemp);
        }
      }
    }
    buttonCount = 0;
    Iterator countryIter = countryList.iterator();
    while (countryIter.hasNext())
    {
      ServerEntry countryEntry = (ServerEntry)countryIter.next();
      if (countryEntry.name.equalsIgnoreCase("International"))
      {
        hasInternational = true;
        continue;
      }
      final StyledButton countryButton = new StyledButton(Start.instance.getApplicationContext());
      countryButton.setText(countryEntry.name);
      countryButton.setId(buttonCount + 5445);
      countryButton.setTag(countryEntry);
      countryButton.setOnClickListener(clickListener);
      if (userServerRecord != null)
      {
        if (!otherCountriesShown)
        {
          // Only the detected country is listed, followed by an "others" entry
          if (countryEntry == userServerRecord)
          {
            menuLayout.addView(countryButton, buttonCount++);
            StyledButton otherCountriesButton = new StyledButton(Start.instance.getApplicationContext());
            otherCountriesButton.setText(Start.instance.getString(R.string.MENUITEM_OTHERS));
            otherCountriesButton.setId(222);
            otherCountriesButton.setOnClickListener(clickListener);
            menuLayout.addView(otherCountriesButton, buttonCount++);
          }
          continue;
        }
        if (countryEntry == userServerRecord) {
          continue;
        }
      }
      menuLayout.addView(countryButton, buttonCount++);
    }
    // The bottom "other countries" button is kept only when the full list is on screen (no
    // detected country, or "others" already tapped) and either the WAP option resource is set or
    // an International entry exists. Otherwise it is hidden.
    if ((((userServerRecord != null) && (otherCountriesShown)) || (userServerRecord == null)) && ((Start.instance.getResources().getBoolean(R.integer.useWAPOptionInCountrySelection)) || (hasInternational)))
    {
      Button otherCountriesButton = (Button)Start.instance.findViewById(R.id.button_other_countries);
      buttonList.add(otherCountriesButton);
    }
    else
    {
      Button hiddenButton = (Button)Start.instance.findViewById(R.id.button_other_countries);
      hiddenButton.setVisibility(View.GONE);
    }
  }
  
  /**
   * Keeps the first occurrence of each settings entry, using equals through contains, so countries
   * appear in profile order until buildCountryMenu sorts them.
   */
  private static ArrayList loadCountries()
  {
    ArrayList allProfiles = smsData.getProfileList();
    ArrayList uniqueCountries = new ArrayList();
    Iterator searchIter = allProfiles.iterator();
    while (searchIter.hasNext())
    {
      final SmsProfile profile = (SmsProfile)searchIter.next();
      if (!uniqueCountries.contains(profile.getSmsSettings())) {
        uniqueCountries.add(profile.getSmsSettings());
      }
    }
    return uniqueCountries;
  }
  
  /**
   * Language buttons come ready-made from LocaleManager and are added to the same container id the
   * country screen uses. When no language has been stored yet, the back area is hidden; a layout
   * without that view only causes a log call.
   */
  private void buildLanguageMenu()
  {
    LinearLayout menuLayout = (LinearLayout)Start.instance.findViewById(R.id.menu_country_selection);
    ArrayList languageButtons = LocaleManager.loadLanguageList();
    Iterator languageIter = languageButtons.iterator();
    while (languageIter.hasNext())
    {
      Button button = (StyledButton)languageIter.next();
      button.setOnClickListener(clickListener);
      menuLayout.addView(button);
    }
    String language = SmsWrapperSettings.getStringPreference("PREFERENCES_SELECTED_LANGUAGE");
    if (language == "") {
      try
      {
        Start.instance.findViewById(R.id.relativeLayout_sk_back).setVisibility(View.GONE);
      }
      catch (Exception e)
      {
        SmsWrapperSettings.debugLog();
      }
    }
  }
  
  /**
   * Inside an SMS flow it first returns to the game and then opens SMS.gameUrl from the current
   * activity. Otherwise it opens wapSite, read from the config_wap_site resource the first time it
   * is empty, from the wrapper.
   */
  static void openWapSite()
  {
    String wapUrl;
    Intent wapIntent;
    if (SMS.smsStarted)
    {
      exitToGame();
      wapUrl = SMS.gameUrl;
      wapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(wapUrl));
      AppState.currentActivity.startActivity(wapIntent);
    }
    else
    {
      if (wapSite.equalsIgnoreCase("")) {
        wapSite = Start.instance.getResources().getString(R.string.config_wap_site);
      }
      wapUrl = wapSite;
      wapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(wapUrl));
      Start.instance.startActivity(wapIntent);
    }
  }
  
  /**
   * Back navigation per screen; every path returns false. Screens that break out of the switch
   * (legal during SMS state 3, note recovery) fall through to the main menu at the end. Root
   * screens ask for confirmation through the exit dialog, while the logo and language screens send
   * the user to the home screen without finishing.
   */
  final boolean handleBackKey()
  {
    SmsWrapperSettings.debugLog();
    switch (currentLayoutId)
    {
    case R.layout.layout_carrier_selection: 
      // Action 3 means the carrier list was the first purchase screen, so there is no country
      // screen to return to.
      if (getAction() == 3) {
        setLayout(getMainLayoutId());
      } else {
        setLayout(R.layout.layout_country_selection);
      }
      return false;
    case R.layout.layout_country_selection: 
      // Back from the expanded list only collapses it to the detected country plus "others".
      if (otherCountriesShown)
      {
        otherCountriesShown = false;
        setLayout(R.layout.layout_country_selection);
      }
      else if (noteRecoveryShown)
      {
        noteRecoveryShown = false;
        setLayout(R.layout.layout_note_recovery);
      }
      else
      {
        setLayout(getMainLayoutId());
      }
      return false;
    case R.layout.layout_demo_ended: 
    case R.layout.layout_install: 
    case R.layout.layout_main_menu: 
    case R.layout.layout_sms_game_not_available: 
    case R.layout.layout_sms_sent_sucess: 
    case R.layout.layout_sms_wait_unlock: 
    case R.layout.layout_unlocked: 
    case R.layout.layout_unlocked_silent: 
      exitRequested = true;
      showExitDialog();
      return false;
    case R.layout.layout_gameloftlogo: 
    case R.layout.layout_language_selection: 
    case R.layout.layout_operator: 
    {
      Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
      Start.instance.startActivity(homeIntent);
      return false;
    }
    case R.layout.layout_help: 
    case R.layout.layout_will_play_demo: 
      setLayout(getMainLayoutId());
      return false;
    case R.layout.layout_input_code: 
      enteredCode = -2;
      enteredText = "";
      setLayout(getMainLayoutId());
      return false;
    case R.layout.layout_legal: 
      if ((SMS.smsStarted) && (SMS.smsState == 3)) {
        break;
      }
      setLayout(R.layout.layout_sms_buy_menu);
      return false;
    case R.layout.layout_note_recovery: 
      break;
    case R.layout.layout_recover_igp: 
    case R.layout.layout_recover_igp_mo: 
      setLayout(R.layout.layout_main_menu);
      return false;
    case R.layout.layout_sms_buy_menu: 
      switch (getAction())
      {
      case 1: 
      case 2: 
        // The carrier list is the previous screen only when several carriers existed and the buy
        // menu was not reached through an automatic MNC match.
        if ((carrierList.size() > 1) && (!buyMenuShown)) {
          setLayout(R.layout.layout_carrier_selection);
        } else {
          setLayout(R.layout.layout_country_selection);
        }
        return false;
      case 3: 
        setLayout(R.layout.layout_carrier_selection);
        return false;
      case 4: 
        // With the one-click flow removed, action 4 has no earlier screen to go back to, so the
        // app exits. setLayout hides the back button in that case.
        if ((SMS.smsStarted) && (Start.instance.getResources().getBoolean(R.integer.is_use_remove_one_click_flow_for_digp))) {
          Start.instance.exitApp();
        } else {
          setLayout(getMainLayoutId());
        }
        return false;
      default: 
        setLayout(getMainLayoutId());
        return false;
      }
    case R.layout.layout_sms_confirm: 
      if ((SMS.smsStarted) && (getConfigValue(2).equalsIgnoreCase("United Kingdom"))) {
        exitToGame();
      } else {
        setLayout(R.layout.layout_sms_buy_menu);
      }
      return false;
    case R.layout.layout_sms_sent_failed: 
    case R.layout.layout_sms_sent_sucess_igp: 
      if (!SMS.smsStarted)
      {
        exitRequested = true;
        showExitDialog();
      }
      else
      {
        Start.instance.exitApp();
      }
      return false;
    default: 
      return false;
    }
    setLayout(R.layout.layout_main_menu);
    return false;
  }
  
  private static void showExitDialog()
  {
    // exitDialogShown makes sure dialog 0 is requested only once, even when back is pressed
    // repeatedly.
    if (!exitDialogShown)
    {
      exitDialogShown = true;
      Start.instance.showDialog(0);
    }
  }
  
  public static void pauseDemo()
  {
    // Acts only while a demo is running (started and the application-end preference true).
    // Example: a demoTime of 60000 ms started 20000 ms ago leaves a remainTime of 40000 ms, and
    // the pending end is cancelled.
    if ((SmsWrapperSettings.getBooleanPreference("PREFERENCES_DEMO_STARTED")) && (SmsWrapperSettings.getBooleanPreference("PREFERENCES_DEMO_APPLICATION_END")))
    {
      remainTime = demoTime - (System.currentTimeMillis() - demoStartTime);
      String logMessage = "SMSModel: PauseDemo remainTime: " + remainTime;
      SmsWrapperSettings.debugLog();
      uiHandler.removeCallbacks(demoRunnable);
      demoPaused = true;
    }
  }
  
  public static void resumeDemo()
  {
    if (!demoPaused) {
      return;
    }
    String logMessage = "SMSModel: ResumeDemo remainTime: " + remainTime;
    SmsWrapperSettings.debugLog();
    // Resumes with the remaining time and moves demoStartTime back so that a later pause measures
    // correctly. Example: 40000 ms left out of 60000 sets the start to 20000 ms before now. One
    // second or less, including a negative value, waits 1000 ms, and the start time stays
    // unchanged.
    if (remainTime > 1000L) {
      uiHandler.postDelayed(demoRunnable, remainTime);
      demoStartTime = (System.currentTimeMillis() - (demoTime - remainTime));
    } else {
      uiHandler.postDelayed(demoRunnable, 1000L);
    }
    remainTime = 0L;
    demoPaused = false;
  }
  
  public static void onDestroy()
  {
    SmsWrapperSettings.debugLog();
    // Clearing the flag lets the next startDemo run. The network is stopped unless the activity
    // was opened as the full game or an unlocked flag is set. Exceptions are ignored.
    SmsWrapperSettings.savePreference("PREFERENCES_DEMO_STARTED", false);
    try
    {
      if (AppState.currentActivity != null)
      {
        if ((!AppState.currentActivity.getIntent().hasExtra("IS_FULL")) && (!SmsWrapperSettings.isSet("PREFERENCES_GAME_UNLOCKED"))) {
          NetworkManager.stopNetwork();
        }
      }
      else {
        NetworkManager.stopNetwork();
      }
    }
    catch (Exception ex) {}
  }
  
  public static void onStart()
  {
    // The user agent is read once from a throwaway WebView; if creating the WebView throws, the
    // AppConfig value is used instead.
    if ((RuntimeInfo.USER_AGENT == null) || (RuntimeInfo.USER_AGENT.length() == 0)) {
      try
      {
        WebView userAgentWebView = new WebView(SmsWrapperSettings.getContext());
        RuntimeInfo.USER_AGENT = userAgentWebView.getSettings().getUserAgentString();
      }
      catch (Exception userAgentException)
      {
        RuntimeInfo.USER_AGENT = AppConfig.USER_AGENT;
      }
    }
  }
  
  public final void startLayoutTimer(int layoutId, long timerDelay)
  {
    // The layout stored in the preferences and the target layout are recorded so that
    // onWindowFocusChanged can restart the sequence after onPause cancels the timer.
    savedLayoutId = SmsWrapperSettings.getIntPreference("PREFERENCES_CURRENT_LAYOUT", 0);
    layoutToRestore = layoutId;
    layoutTimerPaused = false;
    layoutTask = new ScreenTimerTask(this, layoutId);
    // onPause and the unlocked screens cancel the Timer and set it to null, and a cancelled Timer
    // cannot accept new tasks, so a fresh one is created here when needed.
    if (layoutTimer == null) {
      layoutTimer = new Timer();
    }
    long timPeriod = 0L;
    if (timPeriod == 0L) {
      // timPeriod is always 0, so the task runs once after timerDelay.
      layoutTimer.schedule(layoutTask, timerDelay);
    } else {
      layoutTimer.schedule(layoutTask, timerDelay, timPeriod);
    }
  }
  
  /**
   * The central screen switch. It redirects to the game when the SMS flow asks for the main menu
   * or an unlock is pending in state 0. Otherwise it restores the saved locale, may switch to the
   * silent unlocked screen after an inbox check, stores the layout, inflates it, configures it per
   * layout, and finally attaches clickListener to the collected buttons.
   */
  public final void setLayout(int layoutId)
  {
    SmsWrapperSettings.debugLog();
    if (((SMS.smsStarted) && (layoutId == R.layout.layout_main_menu)) || ((SMS.unlockPending) && (SMS.smsState == 0)))
    {
      exitToGame();
      return;
    }
    LocaleManager.restoreSavedLocale();
    currentLayoutId = layoutId;
    // While the session is active and both the sent and unlocked flags are stored, every inbox
    // message is checked. Any message whose sender and body pass validation replaces the requested
    // layout with the silent unlocked screen.
    if ((layoutId != R.layout.layout_operator) && (currentLayoutId != R.layout.layout_gameloftlogo) && (SessionState.active) && (SmsWrapperSettings.getBooleanPreference("PREFERENCES_SMS_WAS_SENT")) && (SmsWrapperSettings.getBooleanPreference("PREFERENCES_GAME_UNLOCKED")))
    {
      Uri smsUri = Uri.parse("content://sms/inbox");
      Cursor smsCursor = Start.instance.getContentResolver().query(smsUri, null, null, null, null);
      String senderNum = SmsWrapperSettings.getStringPreference("PREFERENCES_SEVER_NUMBER");
      while ((smsCursor != null) && (smsCursor.moveToNext()))
      {
        String smsMessage = "From :" + smsCursor.getString(smsCursor.getColumnIndex("address")) + " : " + smsCursor.getString(smsCursor.getColumnIndex("body"));
        SmsWrapperSettings.debugLog();
        if ((SmsWrapperSettings.validateServerNumber(smsCursor.getString(smsCursor.getColumnIndex("address")))) && (SmsWrapperSettings.validateUnlockCode(smsCursor.getString(smsCursor.getColumnIndex("body")))))
        {
          SmsWrapperSettings.savePreference("PREFERENCES_GAME_UNLOCKED", true);
          currentLayoutId = R.layout.layout_unlocked_silent;
        }
      }
    }
    // The waiting and sending screens are transient, so they are never stored as the layout to
    // come back to.
    if ((currentLayoutId != R.layout.layout_wait_to_copy) && (currentLayoutId != R.layout.layout_sms_sending)) {
      SmsWrapperSettings.savePreference("PREFERENCES_CURRENT_LAYOUT", currentLayoutId);
    }
    Start.instance.setContentView(currentLayoutId);
    
    buttonList = new ArrayList();
    switch (currentLayoutId)
    {
    case R.layout.layout_carrier_selection: 
      showCarrierMenu();
      break;
    case R.layout.layout_country_selection: 
      buildCountryMenu();
      break;
    case R.layout.layout_demo_ended: 
    {
      if (SmsWrapperSettings.getBooleanPreference("PREFERENCES_SMS_WAS_SENT"))
      {
        Button insertCodeButton = (Button)Start.instance.findViewById(R.id.button_insert_code);
        buttonList.add(insertCodeButton);
        
        hideButton(R.id.button_get_the_game);
      }
      else
      {
        Button getTheGameButton = (Button)Start.instance.findViewById(R.id.button_get_the_game);
        buttonList.add(getTheGameButton);
        
        hideButton(R.id.button_insert_code);
      }
      Button exitButton = (Button)Start.instance.findViewById(R.id.button_exit);
      buttonList.add(exitButton);
      break;
    }
    case R.layout.layout_gameloftlogo: 
      // The first display starts a timer to the main layout after layoutDelay and returns before
      // any button wiring. Once the id has been zeroed, the layout forwards at once by recursion.
      if (solsatraLogoId != 0)
      {
        solsatraLogoId = 0;
        startLayoutTimer(getMainLayoutId(), layoutDelay);
        return;
      }
      setLayout(getMainLayoutId());
      return;
    case R.layout.layout_help: 
    {
      TextView helpText = (TextView)Start.instance.findViewById(R.id.text_view_help);
      SmsWrapperSettings.debugLog();
      // The same help layout shows the support text when the support button was the last one
      // clicked.
      if (lastClickedId == R.id.button_support) {
        helpText.setText(Start.instance.getString(R.string.MAINTEXT_SUPPORT));
      }
      break;
    }
    case R.layout.layout_input_code: 
    {
      if (enteredCode == -2)
      {
        TextView wrongCodeText = (TextView)Start.instance.findViewById(R.id.textView_wrong_code);
        wrongCodeText.setVisibility(View.GONE);
        
        Button confirmButton = (Button)Start.instance.findViewById(R.id.button_confirm_code);
        
        buttonList.add(confirmButton);
      }
      else
      {
        TextView wrongCodeText = (TextView)Start.instance.findViewById(R.id.textView_wrong_code);
        wrongCodeText.setText(R.string.MAINTEXT_UNLOCK_FAILED);
        wrongCodeText.setVisibility(View.VISIBLE);
        
        Button confirmButton = (Button)Start.instance.findViewById(R.id.button_confirm_code);
        buttonList.add(confirmButton);
        confirmButton.setText(R.string.MENUITEM_UNLOCK_TRY_AGAIN);
      }
      if (enteredText != "")
      {
        EditText textBox = (EditText)Start.instance.findViewById(R.id.editText_input_code);
        textBox.setText(enteredText);
      }
      break;
    }
    case R.layout.layout_language_selection: 
      buildLanguageMenu();
      break;
    case R.layout.layout_legal: 
    {
      // Without a selected profile the country or carrier choice replaces this screen before the
      // legal text is read.
      if (smsData.getSelectedProfile() == null)
      {
        showCountryOrCarrier();
        break;
      }
      TextView legalText = (TextView)Start.instance.findViewById(R.id.textView_legal_text);
      String legalSource = getSmsConfig(14, 1);
      // Text that contains bullets is left-aligned so that the list lines up.
      if (legalSource.indexOf("(BULLET)") != -1) {
        legalText.setGravity(Gravity.LEFT);
      }
      legalText.setText(Html.fromHtml(formatLegalText(legalSource)));
      break;
    }
    case R.layout.layout_main_menu: 
    {
      // The alternate get-game buttons are used when every profile is counted as a Turkey profile
      // or the SIM country is "TR"; nothing in this class sets the flag back to false.
      if (turkeyProfileCount == smsData.getProfileList().size()) {
        getGameAlt = true;
      }
      if (countryIso.equals("TR")) {
        getGameAlt = true;
      }
      if (SmsWrapperSettings.getBooleanPreference("PREFERENCES_SMS_WAS_SENT"))
      {
        Button enterCodeButton = (Button)Start.instance.findViewById(R.id.button_insert_code);
        buttonList.add(enterCodeButton);
        
        Button helpButton = (Button)Start.instance.findViewById(R.id.button_help);
        buttonList.add(helpButton);
        
        Button getTheGameButton = (Button)Start.instance.findViewById(R.id.button_get_the_game);
        getTheGameButton.setVisibility(View.GONE);
        
        Button getTheGameButton2 = (Button)Start.instance.findViewById(R.id.button_get_the_game_2);
        getTheGameButton2.setVisibility(View.GONE);
        // The button for a new unlock code stays hidden during the two-minute window after a
        // purchase.
        if (unlockTimeRecent) {
          hideButton(R.id.button_get_new_unlock_code);
        } else {
          buttonList.add((Button)Start.instance.findViewById(R.id.button_get_new_unlock_code));
        }
      }
      else
      {
        hideButton(R.id.button_insert_code);
        
        hideButton(R.id.button_get_new_unlock_code);
        
        hideButton(R.id.button_help);
        if (!getGameAlt)
        {
          Button getTheGameButton = (Button)Start.instance.findViewById(R.id.button_get_the_game);
          buttonList.add(getTheGameButton);
          
          hideButton(R.id.button_get_the_game_2);
        }
        else
        {
          hideButton(R.id.button_get_the_game);
          
          Button getTheGameButton2 = (Button)Start.instance.findViewById(R.id.button_get_the_game_2);
          buttonList.add(getTheGameButton2);
        }
      }
      Button supportButton = (Button)Start.instance.findViewById(R.id.button_support);
      buttonList.add(supportButton);
      
      Button exitButton = (Button)Start.instance.findViewById(R.id.button_exit);
      buttonList.add(exitButton);
      
      int numDemoAttempts = SmsWrapperSettings.getIntPreference("PREFERENCES_DEMO_ATTEMPTS", demoAttempts);
      
      TextView demoMessage = (TextView)Start.instance.findViewById(R.id.text_view_trials_messasge);
      // No trials left: the demo button is hidden and the no-more-trials text is shown. Otherwise
      // the demo button is offered only while the application-end preference is true.
      if (numDemoAttempts == 0)
      {
        hideButton(R.id.button_play_demo);
        demoMessage.setText(R.string.MAINTEXT_MAIN_MENU_NO_MORE_TRIALS);
      }
      else
      {
        if (SmsWrapperSettings.getBooleanPreference("PREFERENCES_DEMO_APPLICATION_END")) {
          buttonList.add((Button)Start.instance.findViewById(R.id.button_play_demo));
        } else {
          hideButton(R.id.button_play_demo);
        }
        String demoInfoMessage = Start.instance.getString(R.string.MAINTEXT_MAIN_MENU_DEMO_TIME);
        String timeText = Start.instance.getString(R.string.MAINTEXT_MINUTE);
        String secText = Start.instance.getString(R.string.MAINTEXT_SECOND);
        // The demo length is shown in seconds. Example: a demoTime of 90000 gives "90", which
        // fills "(SECOND)" in the seconds string, and that string then fills "(TIME)".
        long timePerTrial = demoTime / 1000L;
        demoInfoMessage = replaceToken(demoInfoMessage, "(TIME)", String.valueOf(replaceToken(Start.instance.getString(R.string.MAINTEXT_SECOND), "(SECOND)", String.valueOf(timePerTrial))));
        if (numDemoAttempts > 0)
        {
          String trialsText = Start.instance.getString(R.string.MAINTEXT_MAIN_MENU_DEMO_TRIALS);
          trialsText = replaceToken(trialsText, "(TRIALS)", String.valueOf(numDemoAttempts));
          demoInfoMessage = demoInfoMessage + " " + trialsText;
        }
        // Only the first "$" left in the message receives the trial count, because replaceToken
        // replaces a single occurrence.
        demoInfoMessage = replaceToken(demoInfoMessage, "$", String.valueOf(numDemoAttempts));
        demoMessage.setText(demoInfoMessage);
      }
      // Returning to the main menu collapses the country list again for the next visit.
      otherCountriesShown = false;
      break;
    }
    case R.layout.layout_note_recovery: 
    {
      // Recorded so that back from a country list opened from here returns to this note.
      noteRecoveryShown = true;
      String recoveryText = Start.instance.getResources().getString(R.string.MAINTEXT_RECOVERY);
      TextView recoveryView = (TextView)Start.instance.findViewById(R.id.textView_note_recovery);
      recoveryView.setText(Html.fromHtml(recoveryText));
      
      Button recoveryButton = (Button)Start.instance.findViewById(R.id.button_note_recovery);
      buttonList.add(recoveryButton);
      break;
    }
    case R.layout.layout_operator: 
      if (operatorLogoId != 0)
      {
        operatorLogoId = 0;
        
        // The logo image is looked up by drawable name in the wrapper's resource package.
        int operatorLogoResource = Start.instance.getResources().getIdentifier("operator_logo", "drawable", packageName);
        ImageView operatorLogoImage = (ImageView)Start.instance.findViewById(R.id.operator_logo);
        operatorLogoImage.setImageResource(operatorLogoResource);
        
        startLayoutTimer(R.layout.layout_gameloftlogo, layoutDelay);
        return;
      }
      setLayout(R.layout.layout_gameloftlogo);
      return;
    case R.layout.layout_recover_igp: 
    {
      Button recoverIgpButton = (Button)Start.instance.findViewById(R.id.button_recover_IGP);
      buttonList.add(recoverIgpButton);
      break;
    }
    case R.layout.layout_recover_igp_mo: 
    {
      Button recoverMoIgpButton = (Button)Start.instance.findViewById(R.id.button_recover_IGP_MO);
      buttonList.add(recoverMoIgpButton);
      break;
    }
    case R.layout.layout_sms_buy_menu: 
    {
      if (smsData.getSelectedProfile() == null)
      {
        showCountryOrCarrier();
      }
      else
      {
        TextView warningText = (TextView)Start.instance.findViewById(R.id.textView_cost_warning);
        String tempPrice = null;
        // After an SMS has been sent, the template at index 3 is preferred, and an empty one falls
        // back to index 2. If both are empty, a generic text is built; when SMS is not ready, the
        // tax text is added when property 5 is "1", and the price (property 4) and currency
        // (property 10) are substituted.
        if (SmsWrapperSettings.getBooleanPreference("PREFERENCES_SMS_WAS_SENT")) {
          tempPrice = getSmsConfig(14, 3);
        }
        boolean emptyTempPrice = UnlockManager.isEmpty(tempPrice);
        String priceTemplate = formatLegalText(emptyTempPrice ? getSmsConfig(14, 2) : tempPrice);
        if (UnlockManager.isEmpty(priceTemplate))
        {
          String warningMessage = Start.instance.getResources().getString(R.string.MAINTEXT_BUY_FULL_VERSION);
          boolean smsAvailable = SMS.isSmsReady();
          if (!smsAvailable)
          {
            boolean taxesApply = getConfigValue(5).equalsIgnoreCase("1");
            if (taxesApply) {
              warningMessage = warningMessage + " " + Start.instance.getResources().getString(R.string.MAINTEXT_BUY_FULL_VERSION_TAXES);
            }
            warningMessage = (String)formatPrice(warningMessage, getConfigValue(10), getConfigValue(4));
          }
          warningText.setText(Html.fromHtml(warningMessage));
        }
        else
        {
          warningText.setText(Html.fromHtml(priceTemplate));
        }
      }
      // These buttons are set up even when no profile was selected and the country or carrier
      // choice has already replaced the content.
      if (!getGameAlt)
      {
        Button getGameButton = (Button)Start.instance.findViewById(R.id.button_get_the_game_confirmed);
        buttonList.add(getGameButton);
        
        Button legalButton = (Button)Start.instance.findViewById(R.id.button_legal);
        buttonList.add(legalButton);
        
        hideButton(R.id.button_get_the_game_confirmed_2);
        
        Button closePopupButton = (Button)Start.instance.findViewById(R.id.button_exit);
        buttonList.add(closePopupButton);
        // Hidden because handleBackKey exits the app in this same state, so the back button would
        // not return to an earlier screen.
        if ((SMS.smsStarted) && (Start.instance.getResources().getBoolean(R.integer.is_use_remove_one_click_flow_for_digp)) && (getAction() == 4)) {
          hideButton(R.id.sk_back_button);
        }
      }
      else
      {
        hideButton(R.id.button_get_the_game_confirmed);
        
        Button legalButton = (Button)Start.instance.findViewById(R.id.button_legal);
        buttonList.add(legalButton);
        
        Button getGameButton = (Button)Start.instance.findViewById(R.id.button_get_the_game_confirmed_2);
        buttonList.add(getGameButton);
        
        hideButton(R.id.button_exit);
      }
      break;
    }
    case R.layout.layout_sms_confirm: 
    {
      String smsCostValue = getConfigValue(10);
      String smsSuffix = getConfigValue(4);
      
      String priceWarning = (String)formatPrice(Start.instance.getResources().getString(R.string.MAINTEXT_SPECIAL_SMS_CONFIRM), smsCostValue, smsSuffix);
      
      TextView costWarning = (TextView)Start.instance.findViewById(R.id.textView_cost_warning);
      costWarning.setText(Html.fromHtml(priceWarning));
      
      Button buyNowButton = (Button)Start.instance.findViewById(R.id.button_buy_now_confirm);
      // Germany and Austria get a different background on the buy button.
      if ((getConfigValue(2).equalsIgnoreCase("Germany")) || (getConfigValue(2).equalsIgnoreCase("Austria"))) {
        buyNowButton.setBackgroundResource(R.drawable.button_normal_german);
      }
      buttonList.add(buyNowButton);
      break;
    }
    case R.layout.layout_sms_game_not_available: 
    {
      Button exitButton = (Button)Start.instance.findViewById(R.id.button_exit);
      buttonList.add(exitButton);
      break;
    }
    case R.layout.layout_sms_sending: 
      // The countdown, ticking every 1000 ms, starts only when lastSmsTimeout equals
      // Start.smsTimeout.
      if (lastSmsTimeout == Start.smsTimeout)
      {
        countDownTimer = new SmsCountdownTimer(this, Start.smsTimeout, 1000L);
        countDownTimer.start();
      }
      break;
    case R.layout.layout_sms_sent_failed: 
    {
      Button tryAgainButton = (Button)Start.instance.findViewById(R.id.button_sms_try_again);
      buttonList.add(tryAgainButton);
      
      Button exitButton = (Button)Start.instance.findViewById(R.id.button_exit);
      buttonList.add(exitButton);
      break;
    }
    case R.layout.layout_sms_sent_sucess: 
    case R.layout.layout_sms_wait_unlock: 
    {
      // The success and wait screens stop the send countdown and store the buy time that opens the
      // two-minute window checked in onCreate.
      if ((SessionState.active) && (countDownTimer != null)) {
        countDownTimer.cancel();
      }
      unlockTimeRecent = true;
      SmsWrapperSettings.savePreference("PREFERENCES_BUY_TIME", System.currentTimeMillis());
      
      Button mainMenuButton = (Button)Start.instance.findViewById(R.id.button_main_menu);
      buttonList.add(mainMenuButton);
      
      Button closeSuccessButton = (Button)Start.instance.findViewById(R.id.button_exit);
      buttonList.add(closeSuccessButton);
      break;
    }
    case R.layout.layout_sms_sent_sucess_igp: 
    {
      Button mainMenuIgpButton = (Button)Start.instance.findViewById(R.id.button_main_menu_IGP);
      buttonList.add(mainMenuIgpButton);
      break;
    }
    case R.layout.layout_unlocked: 
    case R.layout.layout_unlocked_silent: 
    {
      if ((SessionState.active) && (countDownTimer != null)) {
        countDownTimer.cancel();
      }
      // Once unlocked, the logo timer is cancelled and released so that no pending task can switch
      // the screen away.
      if ((SessionState.active) && (layoutTimer != null))
      {
        layoutTimer.cancel();
        layoutTimer = null;
      }
      Button playFullGameButton = (Button)Start.instance.findViewById(R.id.button_play_full_game);
      buttonList.add(playFullGameButton);
      
      Button closeUnlockedButton = (Button)Start.instance.findViewById(R.id.button_exit);
      buttonList.add(closeUnlockedButton);
      break;
    }
    case R.layout.layout_will_play_demo: 
    {
      TextView playDemoText = (TextView)Start.instance.findViewById(R.id.textView_play_demo);
      // String.replace fills every "$" with the demo length in seconds, unlike replaceToken.
      playDemoText.setText(Start.instance.getString(R.string.MAINTEXT_PLAY_GAME).replace("$", String.valueOf(demoTime / 1000L)));
      
      Button playDemoNowButton = (Button)Start.instance.findViewById(R.id.button_play_demo_now);
      buttonList.add(playDemoNowButton);
      break;
    }
    default: 
      break;
    }
    if (isDialogLayout(layoutId))
    {
      Button menuCloseButton = (Button)Start.instance.findViewById(R.id.sk_back_button);
      menuCloseButton.setOnClickListener(clickListener);
    }
    // A button missing from the inflated layout yields null and throws inside the loop. The
    // exception is logged, and any buttons after it in the list stay without a listener.
    try
    {
      Iterator buttonIterator = buttonList.iterator();
      while (buttonIterator.hasNext())
      {
        Button button = (Button)buttonIterator.next();
        button.setOnClickListener(clickListener);
      }
    }
    catch (Exception e)
    {
      SmsWrapperSettings.debugLog();
    }
  }
  
  public final boolean handleKeyEvent(int keyCode)
  {
    // Returns true for other keys, or when there is no Start instance. Back returns
    // handleBackKey's result, which is false, and the up and down keys also return false.
    boolean result = true;
    if (Start.instance != null) {
      switch (keyCode)
      {
      case KeyEvent.KEYCODE_BACK: 
        result = handleBackKey();
        break;
      case KeyEvent.KEYCODE_DPAD_UP: 
      case KeyEvent.KEYCODE_DPAD_DOWN: 
        result = false;
        break;
      default:
        break;
      }
    }
    return result;
  }
  
  public final void onLoadState()
  {
    SmsWrapperSettings.debugLog();
    boolean testCode = Start.instance.getIntent().getBooleanExtra("UNLOCK_GAME", false);
    // A stored unlock outside the SMS flow shows the unlocked screen, in its silent form when the
    // session is active.
    if ((SmsWrapperSettings.getBooleanPreference("PREFERENCES_GAME_UNLOCKED")) && (!SMS.smsStarted)) {
      if (SessionState.active) {
        setLayout(R.layout.layout_unlocked_silent);
      } else {
        setLayout(R.layout.layout_unlocked);
      }
    }
    // Outside both a finished demo and the SMS flow, a pending unlock goes straight to the game
    // and the session is marked active.
    if ((!demoEnded) && (!SMS.smsStarted))
    {
      if (SMS.unlockPending) {
        exitToGame();
      }
      SessionState.active = true;
    }
  }
  
  public final void onConfigChanged()
  {
    SmsWrapperSettings.debugLog();
    
    // The locale is applied again before the current layout is rebuilt, so that its strings load
    // for the new configuration.
    LocaleManager.reapplyCurrentLocale();
    
    setLayout(currentLayoutId);
  }
  
  public final void endDemo()
  {
    // Ends the demo: the SMS flow is cleared, the saved locale is restored and the wrapper
    // activity in the game package is brought forward. The result 274 matches the request code
    // used by startDemo. The application-end preference is cleared so that getMainLayoutId keeps
    // returning the demo-ended screen, and demoEnded makes onCreate and onLoadState take the
    // demo-ended path.
    SMS.smsStarted = false;
    
    LocaleManager.getInstance(Start.instance);
    LocaleManager.restoreSavedLocale();
    SmsWrapperSettings.debugLog();
    
    String mainActivity = Start.instance.getResources().getString(R.string.config_wrapper_activity);
    ComponentName mainComponent = new ComponentName(gamePackage, mainActivity);
    Intent mainIntent = new Intent();
    mainIntent.setComponent(mainComponent);
    mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    AppState.currentActivity.startActivity(mainIntent);
    Start.instance.setResult(274);
    
    SmsWrapperSettings.savePreference("PREFERENCES_DEMO_APPLICATION_END", false);
    
    setLayout(R.layout.layout_demo_ended);
    demoEnded = true;
  }
  
  public final void onCreate()
  {
    // Order matters: the handler and resource flags come first. When the piracy check rejects the
    // device, the method returns early and leaves the package names, profiles and locale
    // uninitialised.
    uiHandler = new Handler();
    SmsWrapperSettings.debugLog();
    Resources res = Start.instance.getResources();
    
    Start.igpMode = res.getBoolean(R.integer.use_txt_file_content_for_sms_configs);
    
    Start.useSfrFlow = res.getBoolean(R.integer.is_use_SFR_flow);
    
    Start.usePiracyCheck = res.getBoolean(R.integer.is_use_piracy);
    
    Start.supportedModelNames = res.getString(R.string.config_hep_supported_model);
    Start.supportedManufacturerNames = res.getString(R.string.config_hep_supported_manufacture);
    if ((Start.usePiracyCheck) && (!DeviceChecker.isDeviceSupported())) {
      return;
    }
    gamePackage = res.getString(R.string.config_game_package);
    gameActivity = res.getString(R.string.config_game_activity);
    
    Start.loadConfig();
    
    Start.applyConfig();
    
    Drawable backgroundImage = res.getDrawable(R.drawable.background_sms);
    Start.instance.getWindow().setBackgroundDrawable(backgroundImage);
    // Demo length (ms) and trial count come from the config text file in IGP mode and from integer
    // resources otherwise.
    if (Start.igpMode)
    {
      demoTime = Integer.parseInt(Start.getConfig("SMSDemoTime"));
      demoAttempts = Integer.parseInt(Start.getConfig("SMSDemoTrials"));
    }
    else
    {
      demoTime = res.getInteger(R.integer.config_demo_time);
      demoAttempts = res.getInteger(R.integer.config_demo_attempts);
    }
    packageName = res.getResourcePackageName(R.drawable.wrapper_background);
    operatorLogoId = res.getIdentifier("operator_logo", "drawable", packageName);
    solsatraLogoId = res.getIdentifier("solsatra_logo", "drawable", packageName);
    
    SmsWrapperSettings.debugLog();
    SmsWrapperSettings.debugLog();
    SmsWrapperSettings.debugLog();
    TelephonyManager manager = (TelephonyManager)Start.instance.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
    
    countryIso = manager.getSimCountryIso().trim();
    if (SessionState.countryOverride != null) {
      countryIso = SessionState.countryOverride;
    }
    simOperator = manager.getSimOperator();
    // The SIM operator string is split after three characters. Example: "20801" gives MCC "208"
    // and MNC "01". Strings shorter than five characters leave both empty.
    if ((simOperator != null) && (simOperator.length() >= 5))
    {
      MCC = simOperator.substring(0, 3);
      MNC = simOperator.substring(3, simOperator.length());
    }
    String simOperatorOverride = Start.getConfig("CountryCode");
    // The condition reduces to a non-empty CountryCode. It overrides the SIM's values the same way
    // and needs at least three characters for the substring.
    if ((simOperatorOverride != null) && ((simOperatorOverride == null) || (simOperatorOverride.length() > 0)))
    {
      MCC = simOperatorOverride.substring(0, 3);
      MNC = simOperatorOverride.substring(3, simOperatorOverride.length());
    }
    SmsWrapperSettings.debugLog();
    String simCountryMessage = "Infomation of Sim card : SimCountryIso : " + manager.getSimCountryIso();
    SmsWrapperSettings.debugLog();
    String networkCountryMessage = "Infomation of Sim card : NetworkCountryIso : " + manager.getNetworkCountryIso();
    SmsWrapperSettings.debugLog();
    String simOperatorMessage = "Infomation of Sim card : SimOperator : " + manager.getSimOperator();
    SmsWrapperSettings.debugLog();
    String mccMessage = "Infomation of Sim card : MCC : " + MCC;
    SmsWrapperSettings.debugLog();
    String mncMessage = "Infomation of Sim card : MNC : " + MNC;
    SmsWrapperSettings.debugLog();
    String operatorNameMessage = "Infomation of Sim card : SimOperatorName : " + manager.getSimOperatorName();
    SmsWrapperSettings.debugLog();
    String serialMessage = "Infomation of Sim card : SimSerialNumber : " + manager.getSimSerialNumber();
    SmsWrapperSettings.debugLog();
    String lineNumberMessage = "Infomation of Sim card : Line1Number : " + manager.getLine1Number();
    SmsWrapperSettings.debugLog();
    // Profiles are loaded only once per process. With no Wi-Fi and no connected mobile data, in
    // airplane mode, or with the SIM absent or unknown, the local profiles are used and
    // networkAvailable stays false. Otherwise the server request decides networkAvailable.
    if (smsData == null)
    {
      smsData = new UnlockManager();
      SmsWrapperSettings.debugLog();
      telephonyInfo = new TelephonyInfo();
      SmsWrapperSettings.debugLog();
      profileRequestSender = new SmsRequestSender(telephonyInfo);
      
      ConnectivityManager connectivityManager = (ConnectivityManager)Start.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
      networkAvailable = false;
      if ((!wifiNetworkInfo.isAvailable()) && ((!mobileNetworkInfo.isAvailable()) || (!mobileNetworkInfo.isConnected())) || (Settings.System.getInt(Start.instance.getApplicationContext().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0) || (telephonyInfo.getSimState() == TelephonyManager.SIM_STATE_ABSENT) || (telephonyInfo.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN)) {
        smsData.loadLocalProfiles();
      } else {
        networkAvailable = smsData.requestUnlock(profileRequestSender);
      }
    }
    localeManager = LocaleManager.getInstance(Start.instance);
    
    LocaleManager.initLocale();
    
    // The unique number is drawn by randomUniqueNumber(1111, 9999) only on first run and then
    // kept. Test mode always uses a fixed value, and confirmUnlockCode checks entered codes
    // against this number.
    int uniqueKeyCode = SmsWrapperSettings.getIntPreference("PREFERENCES_UNIQUE_NUMBER", SmsWrapperSettings.randomUniqueNumber(1111, 9999));
    if (SessionState.testMode) {
      uniqueKeyCode = 57501;
    }
    String uniqueKeyMessage = "SMSModel: ***** uniqueKeyCode: " + uniqueKeyCode;
    SmsWrapperSettings.debugLog();
    SmsWrapperSettings.savePreference("PREFERENCES_UNIQUE_NUMBER", uniqueKeyCode);
    
    long buyTime = SmsWrapperSettings.getLongPreference("PREFERENCES_BUY_TIME", 0L);
    // Both bounds matter: a purchase 60000 ms ago sets the flag, while a stored time in the future
    // (a difference of zero or less) does not.
    if ((System.currentTimeMillis() - buyTime <= 120000L) && (System.currentTimeMillis() - buyTime > 0L)) {
      unlockTimeRecent = true;
    }
    currentLayoutId = R.layout.layout_operator;
    
    // A new launch marks the demo as available again and not running.
    SmsWrapperSettings.savePreference("PREFERENCES_DEMO_APPLICATION_END", true);
    
    SmsWrapperSettings.savePreference("PREFERENCES_DEMO_STARTED", false);
    // The main-menu summary in SMS.smsContent is built only once. For action 4 or 2 with a
    // profile, the price text is used unless the country is Denmark, and it is joined with a hint.
    // When SMS is ready, errorResult gets the confirm label, currency, price without its last
    // three characters, and the tax text.
    if ((SMS.smsContent == null) || (SMS.smsContent.equalsIgnoreCase("")))
    {
      String smsMainMenuScreenInfo;
      if ((getAction() == 4) || (getAction() == 2))
      {
        if (smsData.getSelectedProfile() == null) {
          smsMainMenuScreenInfo = "";
        } else {
          String tempPrice = null;
          if (SmsWrapperSettings.getBooleanPreference("PREFERENCES_SMS_WAS_SENT")) {
            tempPrice = getSmsConfig(14, 3);
          }
          boolean emptyTempPrice = UnlockManager.isEmpty(tempPrice);
          String priceTemplate = formatLegalText(emptyTempPrice ? getSmsConfig(14, 2) : tempPrice);
          boolean emptyPrice = UnlockManager.isEmpty(priceTemplate);
          if ((emptyPrice) || (getConfigValue(2).equalsIgnoreCase("Denmark")))
          {
            String warningMessage = Start.instance.getResources().getString(R.string.MAINTEXT_BUY_FULL_VERSION);
            boolean taxesApply = getConfigValue(5).equalsIgnoreCase("1");
            if (taxesApply) {
              warningMessage = warningMessage + " " + Start.instance.getResources().getString(R.string.MAINTEXT_BUY_FULL_VERSION_TAXES);
            }
            priceTemplate = (String)formatPrice(warningMessage, getConfigValue(10), getConfigValue(4));
          }
          if ((!getConfigValue(2).equalsIgnoreCase("Germany")) && (!getConfigValue(2).equalsIgnoreCase("Austria")) && (!getConfigValue(2).equalsIgnoreCase("Denmark")) && (!SMS.isSmsReady()))
          {
            smsMainMenuScreenInfo = priceTemplate + " | " + Start.instance.getString(R.string.MAINTEXT_GO_TO_LEGAL_TOUCH);
          }
          else if (!SMS.isSmsReady())
          {
            smsMainMenuScreenInfo = priceTemplate + " | " + Start.instance.getString(R.string.MAINTEXT_GO_TO_BUY_TOUCH);
            SMS.errorResult = Start.instance.getString(R.string.MAINTEXT_GO_TO_LEGAL_TOUCH);
          }
          else
          {
            String smsSuffix = getConfigValue(4);
            smsMainMenuScreenInfo = Start.instance.getString(R.string.MAINTEXT_GO_TO_BUY_TOUCH);
            SMS.errorResult = Start.instance.getString(R.string.MENUITEM_BUY_NOW_CONFIRM) + " " + getConfigValue(10) + " " + smsSuffix.substring(0, smsSuffix.length() - 3) + Start.instance.getResources().getString(R.string.MAINTEXT_BUY_FULL_VERSION_TAXES);
          }
        }
      }
      else {
        smsMainMenuScreenInfo = "";
      }
      SMS.smsContent = smsMainMenuScreenInfo;
    }
    // An unlocked game outside the SMS flow skips all screens and launches the full game.
    if ((SmsWrapperSettings.isSet("PREFERENCES_GAME_UNLOCKED")) && (!SMS.smsStarted))
    {
      launchGame();
    }
    else
    {
      // A full-game build marks the unlock as pending, which launches the game below and makes
      // setLayout redirect to exitToGame.
      if (res.getBoolean(R.integer.isFullGame)) {
        SMS.unlockPending = true;
      }
      if (demoEnded)
      {
        SmsWrapperSettings.savePreference("PREFERENCES_DEMO_APPLICATION_END", false);
        setLayout(R.layout.layout_demo_ended);
      }
      else if (!SMS.smsStarted)
      {
        // Nothing is drawn here: the operator layout is drawn later by onResume through setLayout.
        currentLayoutId = R.layout.layout_operator;
        if (SMS.unlockPending) {
          launchGame();
        }
        SessionState.active = true;
      }
      else
      {
        // Entry from the game's SMS flow follows the same branching as onPurchaseFlow.
        if (SMS.smsState == 3) {
          setLayout(R.layout.layout_legal);
        } else if ((SMS.smsState == 4) && (SMS.isPageUnlocked()))
        {
          if (SMS.getSmsUrl().equalsIgnoreCase("MO")) {
            setLayout(R.layout.layout_recover_igp_mo);
          } else {
            setLayout(R.layout.layout_recover_igp);
          }
        }
        else
        {
          cachedAction = -1;
          onActionChosen(getAction());
        }
        SessionState.active = false;
      }
    }
  }
  
  public final void onPause()
  {
    paused = true;
    // Typed code text is kept across the pause so that setLayout can put it back.
    if (currentLayoutId == R.layout.layout_input_code)
    {
      EditText playerInput = (EditText)Start.instance.findViewById(R.id.editText_input_code);
      enteredText = playerInput.getText().toString();
    }
    int savedLayout = SmsWrapperSettings.getIntPreference("PREFERENCES_CURRENT_LAYOUT", 0);
    // Only a running logo sequence has a timer to cancel. The paused flag tells
    // onWindowFocusChanged to restart it.
    if ((savedLayout == R.layout.layout_gameloftlogo) || (savedLayout == R.layout.layout_operator)) {
      if (layoutTimer != null)
      {
        layoutTimerPaused = true;
        layoutTimer.cancel();
        layoutTimer = null;
      }
    }
  }
  
  public final void onResume()
  {
    if ((!Start.usePiracyCheck) || (DeviceChecker.isDeviceSupported()))
    {
      SmsWrapperSettings.debugLog();
      // Same inbox scan as in setLayout, but it does not require the unlocked flag and stops at
      // the first valid message.
      if ((currentLayoutId != R.layout.layout_operator) && (currentLayoutId != R.layout.layout_gameloftlogo) && (SessionState.active) && (SmsWrapperSettings.getBooleanPreference("PREFERENCES_SMS_WAS_SENT")))
      {
        Uri smsUri = Uri.parse("content://sms/inbox");
        Cursor smsCursor = Start.instance.getContentResolver().query(smsUri, null, null, null, null);
        String senderNum = SmsWrapperSettings.getStringPreference("PREFERENCES_SEVER_NUMBER");
        while ((smsCursor != null) && (smsCursor.moveToNext()))
        {
          String smsMessage = " onResume From :" + smsCursor.getString(smsCursor.getColumnIndex("address")) + " : " + smsCursor.getString(smsCursor.getColumnIndex("body"));
          SmsWrapperSettings.debugLog();
          if ((SmsWrapperSettings.validateServerNumber(smsCursor.getString(smsCursor.getColumnIndex("address")))) && (SmsWrapperSettings.validateUnlockCode(smsCursor.getString(smsCursor.getColumnIndex("body")))))
          {
            SmsWrapperSettings.savePreference("PREFERENCES_GAME_UNLOCKED", true);
            currentLayoutId = R.layout.layout_unlocked_silent;
            break;
          }
        }
      }
      paused = false;
      hasFocusOnResume = hasFocus;
      // Without window focus the redraw is deferred, and onWindowFocusChanged does it once focus
      // arrives.
      if (hasFocusOnResume) {
        setLayout(currentLayoutId);
      }
    }
  }
  
  public final void onWindowFocusChanged(boolean hasFocus)
  {
    SmsLayoutModel.hasFocus = hasFocus;
    SmsWrapperSettings.debugLog();
    // Acts only for focus gained after a resume that lacked focus, and only while not paused.
    if ((hasFocus) && (!hasFocusOnResume) && (!paused))
    {
      if (layoutTimerPaused)
      {
        // The logo ids were zeroed when the logos were first shown. Reading them again makes the
        // restored logo screens start their timers anew.
        Resources res = Start.instance.getResources();
        operatorLogoId = res.getIdentifier("operator_logo", "drawable", packageName);
        solsatraLogoId = res.getIdentifier("solsatra_logo", "drawable", packageName);
        currentLayoutId = savedLayoutId;
        startLayoutTimer(layoutToRestore, layoutDelay);
      }
      hasFocusOnResume = SmsLayoutModel.hasFocus;
      setLayout(currentLayoutId);
    }
  }
}

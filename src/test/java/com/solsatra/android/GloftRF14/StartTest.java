/*
 * Tests the Start wrapper under Robolectric from launch through splash, language and device
 * checks, the buy path over the country, carrier and legal screens, the purchase SMS, incoming
 * SMS, and the demo and promotion hand-offs. Before each test, newProcess sets every non-final
 * static field of the STATEFUL classes back to the value it held when first read, and it cancels
 * any Timer found there, so each test starts as in a new process. newProcess does not reset shared
 * preferences, system settings or system properties. The current screen is read back from the
 * PREFERENCES_CURRENT_LAYOUT preference. The helpers drive the UI by key events and clicks, then
 * drain the main looper, polling in real time where the wrapper waits on a real timer.
 */
package com.solsatra.android.GloftRF14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.display.AppState;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * These are the classes whose mutable static fields are saved and restored. A class with
     * static state left off this list carries that state from one test into the next.
     */
    private static final Class<?>[] STATEFUL = {SmsLayoutModel.class, LocaleManager.class, SMS.class, Start.class,
            SessionState.class, SmsRequestSender.class, SmsWrapperSettings.class, DeviceChecker.class, AppState.class};
    /**
     * Filled once, on the first test, and kept for the whole run because it is static. Reading a
     * field with get(null) initializes its class, so the saved values are those left by the static
     * initializers.
     */
    private static Map<Field, Object> processStart;
    private final Context app = RuntimeEnvironment.getApplication();

    /** Each test runs as in a new process: the wrapper's static state as the classes start with it, no timer left. */
    @Before
    public void newProcess() throws Exception {
        if (processStart == null) {
            processStart = new HashMap<>();
            for (Class<?> type : STATEFUL) {
                for (Field f : type.getDeclaredFields()) {
                    // Final fields cannot be set back, so they are skipped. An object held by a
                    // static final field keeps whatever a test did to it.
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        processStart.put(f, f.get(null));
                    }
                }
            }
        }
        // A Timer still held from the previous test is cancelled before the field is reset, so its
        // tasks cannot fire into this test.
        for (Map.Entry<Field, Object> e : processStart.entrySet()) {
            if (e.getKey().get(null) instanceof Timer) {
                ((Timer) e.getKey().get(null)).cancel();
            }
            e.getKey().set(null, e.getValue());
        }
        // System properties outlive the static reset, so unlock.url is cleared here separately.
        System.clearProperty("unlock.url");
        // Every test starts with SIM country gb and a device on the supported list. Tests that
        // need something else change these after this point.
        sim("gb", "23415");
        ShadowBuild.setManufacturer("HTC");
        ShadowBuild.setModel("Nexus One");
    }

    private void sim(String iso, String operator) {
        // Sets the SIM country and operator on the shadow TelephonyManager.
        // routeFromSimAndProfiles shows that the wrapper's route depends on these values.
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimCountryIso(iso);
        shadowOf(phone).setSimOperator(operator);
    }

    private void noNetwork() {
        // Airplane mode is a system setting, which newProcess leaves as it is. A test that needs
        // the network again within the same method must switch it back off.
        Settings.System.putInt(app.getContentResolver(), "airplane_mode_on", 1);
    }

    private static Start launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup takes the activity through create, start and resume, so the first screen has
        // already been chosen when this returns.
        return Robolectric.buildActivity(Start.class, launcher).setup().get();
    }

    private static int layout() {
        // Returns zero while no screen has been stored yet.
        return SmsWrapperSettings.getIntPreference("PREFERENCES_CURRENT_LAYOUT", 0);
    }

    /** The logo screen stays 3 s on a real timer. */
    private static void waitForSplash() throws InterruptedException {
        // Sleeping lets the splash timer run on its own thread, and idling then runs what it
        // posted to the main looper. After 100 rounds (5 s) it returns without failing, leaving
        // the next assertion to catch a splash that never ended.
        for (int i = 0; i < 100 && layout() == R.layout.layout_gameloftlogo; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void press(Start start, int keyCode) {
        // Both halves of a key press are sent, since a handler may act on either one. The idle
        // then runs anything the key posted.
        start.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        start.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Start start, int id) {
        start.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View buttonWithText(View view, String text) {
        // Depth-first search for the first TextView, buttons included, whose text equals the given
        // string exactly. Returns null when nothing matches.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = buttonWithText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void splashScreensLeadToTheMainMenu() throws Exception {
        // In a new process there are 3 demos left and no SMS has been sent, so the code entry
        // button is hidden.
        noNetwork();
        Start start = launch();
        assertEquals(R.layout.layout_gameloftlogo, layout());
        waitForSplash();
        assertEquals(R.layout.layout_main_menu, layout());
        assertEquals(View.VISIBLE, start.findViewById(R.id.button_play_demo).getVisibility());
        assertEquals(View.VISIBLE, start.findViewById(R.id.button_exit).getVisibility());
        assertEquals("A demo lasts 120 seconds. Demos left: 3.",
                ((TextView) start.findViewById(R.id.text_view_trials_messasge)).getText().toString());
        assertEquals(View.VISIBLE, start.findViewById(R.id.button_get_the_game).getVisibility());
        assertEquals(View.GONE, start.findViewById(R.id.button_insert_code).getVisibility());
    }

    @Test
    public void languageScreenWhenNeitherSystemLanguageNorEnglishIsOffered() throws Exception {
        ProfileServer server = new ProfileServer();
        server.start();
        try {
            // With the network on, the profile server answers for a SIM in ch with a profile
            // offering three languages. That list holds neither the system language nor English,
            // so the language screen lists exactly those three.
            sim("ch", "22801");
            Start start = launch();
            waitForSplash();
            assertEquals(R.layout.layout_language_selection, layout());
            ViewGroup menu = start.findViewById(R.id.menu_country_selection);
            assertEquals(3, menu.getChildCount());
            buttonWithText(menu, "Français").performClick();
            // Choosing one stores its code and goes on to the main menu.
            assertEquals(R.layout.layout_main_menu, layout());
            assertEquals("fr", SmsWrapperSettings.getStringPreference("PREFERENCES_SELECTED_LANGUAGE"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void deviceOffTheListGetsTheDialogAndEveryWayOutEndsTheApp() {
        // The loop launches a fresh Start for each of the three ways out: the neutral button, the
        // back key and cancel. The dialog message ends with the supported model list.
        ShadowBuild.setModel("Phone 1");
        for (int way = 0; way < 3; way++) {
            Start start = launch();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertTrue(shadowOf(dialog).getMessage().toString().endsWith("Nexus One,GT-I9000,GT-S5830"));
            if (way == 0) {
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            } else if (way == 1) {
                dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            } else {
                dialog.cancel();
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(start.isFinishing());
        }
    }

    @Test
    public void deviceListPairsModelsAndMakersByPosition() {
        noNetwork();
        launch();
        // A listed model passes only together with the maker at its own position in the list. The
        // same model fails with another maker, and it also fails in lower case.
        ShadowBuild.setManufacturer("HTC");
        ShadowBuild.setModel("GT-I9000");
        assertFalse(DeviceChecker.isDeviceSupported());
        ShadowBuild.setManufacturer("samsung");
        assertTrue(DeviceChecker.isDeviceSupported());
        ShadowBuild.setModel("gt-i9000");
        assertFalse(DeviceChecker.isDeviceSupported());
    }

    @Test
    public void helpAndSupportTexts() throws Exception {
        noNetwork();
        // Saving a preference outside an activity needs the context set first.
        SmsWrapperSettings.setContext(app);
        SmsWrapperSettings.savePreference("PREFERENCES_SMS_WAS_SENT", true);
        Start start = launch();
        waitForSplash();
        click(start, R.id.button_help);
        assertEquals(app.getString(R.string.MAINTEXT_HELP), ((TextView) start.findViewById(R.id.text_view_help)).getText().toString());
        click(start, R.id.sk_back_button);
        click(start, R.id.button_support);
        assertEquals(app.getString(R.string.MAINTEXT_SUPPORT), ((TextView) start.findViewById(R.id.text_view_help)).getText().toString());
    }

    @Test
    public void backOnEachScreen() throws Exception {
        noNetwork();
        Start start = launch();
        // Back during the splash leaves the app through a home intent rather than finishing Start.
        press(start, KeyEvent.KEYCODE_BACK);
        assertTrue(shadowOf(start).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        waitForSplash();
        click(start, R.id.button_support);
        press(start, KeyEvent.KEYCODE_BACK);
        assertEquals(R.layout.layout_main_menu, layout());
        click(start, R.id.button_get_the_game);
        assertEquals(R.layout.layout_country_selection, layout());
        // Back from the Others sub-list returns to the first country list, and back from there
        // returns to the main menu. Back on the main menu opens the exit dialog.
        buttonWithText(start.findViewById(R.id.menu_country_selection), "Others").performClick();
        press(start, KeyEvent.KEYCODE_BACK);
        assertNotNull(buttonWithText(start.findViewById(R.id.menu_country_selection), "United Kingdom"));
        press(start, KeyEvent.KEYCODE_BACK);
        assertEquals(R.layout.layout_main_menu, layout());
        press(start, KeyEvent.KEYCODE_BACK);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void exitAsksFirstAndYesExitsNoStays() throws Exception {
        noNetwork();
        Start start = launch();
        waitForSplash();
        press(start, KeyEvent.KEYCODE_BACK);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // No only dismisses the dialog. A second back opens a new dialog, and its Yes finishes
        // Start.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(start.isFinishing());
        press(start, KeyEvent.KEYCODE_BACK);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(start.isFinishing());
    }

    @Test
    public void serverProfileIsParsedAndLocalProfilesStandInWithoutAnAnswer() throws Exception {
        noNetwork();
        launch();
        // The sender is built once, before the server starts, and reused for all three requests.
        SmsRequestSender sender = new SmsRequestSender(new TelephonyInfo());
        ProfileServer server = new ProfileServer();
        server.start();
        try {
            sim("ch", "22801");
            UnlockManager manager = new UnlockManager();
            // With the server answering for this SIM, the request succeeds and yields a single
            // profile, read here by slot index and value index.
            assertTrue(manager.requestUnlock(sender));
            SmsProfile profile = (SmsProfile) manager.getProfileList().get(0);
            assertEquals(1, manager.getProfileList().size());
            assertEquals("CH", profile.getSmsSettings().isoCode);
            assertEquals("Swisscom(01)", profile.getProperty(3, 0));
            assertEquals("CHF (L)", profile.getProperty(4, 0));
            assertEquals("55505", profile.getProperty(12, 0));
            assertEquals(3, profile.getLanguages(14).length);

            // For an unknown SIM, and again once the server is down, the request fails and the
            // manager falls back to 6 local profiles.
            sim("xx", "00101");
            manager = new UnlockManager();
            assertFalse(manager.requestUnlock(sender));
            assertEquals(6, manager.getProfileList().size());
        } finally {
            server.stop();
        }
        UnlockManager manager = new UnlockManager();
        assertFalse(manager.requestUnlock(sender));
        assertEquals(6, manager.getProfileList().size());
    }

    private static SmsProfile profileIn(String language) {
        // Builds a profile keyed by a language code, with that code first in slot 14, which is
        // enough for the language choice to offer it.
        SmsProfile profile = new SmsProfile(language);
        profile.setProperties(14, new String[] {language, "legal", "buy"});
        return profile;
    }

    @Test
    public void languageChoiceKeepsAnOfferedSystemLanguageElseEnglish() throws Exception {
        // Each case is system language, offered languages, expected choice. fr is kept when it is
        // offered. With only de offered, de is taken. With de and en offered, English wins.
        String[][] cases = {{"fr", "DE FR", "fr"}, {"fr", "DE", "de"}, {"fr", "DE EN", "en"}};
        for (String[] c : cases) {
            // Called directly because @Before runs once per test method, not once per case.
            newProcess();
            SmsWrapperSettings.setContext(app);
            Locale.setDefault(new Locale(c[0]));
            // The profiles are put in place directly, so no launch or server is involved.
            SmsLayoutModel.smsData = new UnlockManager();
            SmsLayoutModel.smsData.profiles = new HashMap();
            for (String language : c[1].split(" ")) {
                SmsLayoutModel.smsData.profiles.put(language, profileIn(language));
            }
            LocaleManager.getInstance(null);
            LocaleManager.initLocale();
            assertEquals(c[2], SmsWrapperSettings.getStringPreference("PREFERENCES_SELECTED_LANGUAGE"));
            // A choice made without asking the user leaves language mode off.
            assertFalse(SmsLayoutModel.languageMode);
        }
    }

    private void savePreference(String key, Object value) {
        SmsWrapperSettings.setContext(app);
        SmsWrapperSettings.savePreference(key, value);
    }

    private static String text(Start start, int id) {
        return ((TextView) start.findViewById(id)).getText().toString();
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Same polling as waitForSplash: up to 100 rounds of 50 ms, returning quietly on timeout.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void demoStartsTheGameAndEndsAfterTheDemoTime() throws Exception {
        noNetwork();
        Start start = launch();
        waitForSplash();
        // The click starts the game for a result and uses one of the 3 demo attempts, leaving 2.
        click(start, R.id.button_play_demo);
        Intent game = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals(app.getString(R.string.config_game_activity), game.getComponent().getClassName());
        assertEquals("demo", game.getStringExtra("IS_DEMO"));
        assertEquals(2, SmsWrapperSettings.getIntPreference("PREFERENCES_DEMO_ATTEMPTS", 3));
        // The wrapper ends the demo from AppState.currentActivity, so an activity built from the
        // game intent is registered there before the demo time runs out on the looper clock.
        AppState.currentActivity = Robolectric.buildActivity(Activity.class, game).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.getResources().getInteger(R.integer.config_demo_time)));
        assertEquals(R.layout.layout_demo_ended, layout());
        assertEquals(Start.class.getName(), shadowOf(AppState.currentActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noTrialsLeftHidesPlayDemo() throws Exception {
        noNetwork();
        // With no attempts left, the demo button is gone and the menu text changes.
        savePreference("PREFERENCES_DEMO_ATTEMPTS", 0);
        Start start = launch();
        waitForSplash();
        assertEquals(View.GONE, start.findViewById(R.id.button_play_demo).getVisibility());
        assertEquals(app.getString(R.string.MAINTEXT_MAIN_MENU_NO_MORE_TRIALS), text(start, R.id.text_view_trials_messasge));
    }

    @Test
    public void routeFromSimAndProfiles() throws Exception {
        noNetwork();
        // The three launches trace the route. us without network gives 0, the default gb without
        // network gives 2, and gb with the server answering gives 4. newProcess between the
        // launches resets the SIM to gb along with the wrapper's statics.
        sim("us", "310260");
        launch();
        assertEquals(0, SmsLayoutModel.getAction());
        newProcess();
        noNetwork();
        launch();
        assertEquals(2, SmsLayoutModel.getAction());
        newProcess();
        // Airplane mode stays on after newProcess, so it is switched off here so the server can be
        // reached.
        Settings.System.putInt(app.getContentResolver(), "airplane_mode_on", 0);
        ProfileServer server = new ProfileServer();
        server.start();
        try {
            launch();
            assertEquals(4, SmsLayoutModel.getAction());
        } finally {
            server.stop();
        }
    }

    @Test
    public void getTheGameThroughCountryCarrierBuyMenuAndLegal() throws Exception {
        noNetwork();
        Start start = launch();
        waitForSplash();
        click(start, R.id.button_get_the_game);
        // Germany is in the Others sub-list. Its local profile offers carriers with Other
        // operators third, and the first carrier leads to the German price text.
        buttonWithText(start.findViewById(R.id.menu_country_selection), "Others").performClick();
        buttonWithText(start.findViewById(R.id.menu_country_selection), "Germany").performClick();
        assertEquals(R.layout.layout_carrier_selection, layout());
        ViewGroup carriers = start.findViewById(R.id.menu_carrier_selection);
        assertEquals("Other operators", ((TextView) carriers.getChildAt(2)).getText().toString());
        carriers.getChildAt(0).performClick();
        assertEquals("Das volle Spiel für 3 € (eine SMS).", text(start, R.id.textView_cost_warning));
        // Legal and back return to the price screen. Confirming then reaches the SMS confirm
        // screen, and exit from there finishes Start.
        click(start, R.id.button_legal);
        assertTrue(text(start, R.id.textView_legal_text).startsWith("Eine SMS zu 3 €"));
        click(start, R.id.sk_back_button);
        click(start, R.id.button_get_the_game_confirmed);
        assertEquals(R.layout.layout_sms_confirm, layout());
        click(start, R.id.sk_back_button);
        click(start, R.id.button_exit);
        assertTrue(start.isFinishing());
    }

    @Test
    public void wapSiteForCountriesWithoutSms() throws Exception {
        noNetwork();
        Start start = launch();
        waitForSplash();
        click(start, R.id.button_get_the_game);
        // Without further profile data, choosing Spain opens the WAP site in a browser, and the
        // other-countries button does the same.
        buttonWithText(start.findViewById(R.id.menu_country_selection), "Others").performClick();
        buttonWithText(start.findViewById(R.id.menu_country_selection), "Spain").performClick();
        Intent browser = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(app.getString(R.string.config_wap_site), browser.getDataString());
        click(start, R.id.button_other_countries);
        assertEquals(app.getString(R.string.config_wap_site), shadowOf(start).getNextStartedActivity().getDataString());
    }

    @Test
    public void carrierWithoutAnMncListIsOfferedByName() throws Exception {
        noNetwork();
        Start start = launch();
        waitForSplash();
        ((SmsProfile) SmsLayoutModel.smsData.profiles.get("6")).setProperty(3, "Movistar");
        // Naming a carrier in slot 3 of local profile 6, just above, turns Spain from the WAP
        // route into a carrier list that shows that name.
        click(start, R.id.button_get_the_game);
        buttonWithText(start.findViewById(R.id.menu_country_selection), "Others").performClick();
        buttonWithText(start.findViewById(R.id.menu_country_selection), "Spain").performClick();
        assertEquals(R.layout.layout_carrier_selection, layout());
        assertNotNull(buttonWithText(start.findViewById(R.id.menu_carrier_selection), "Movistar"));
    }

    @Test
    public void profileSlotsSetWithOneValueOrNoneReadBack() {
        // The country text Spain(34:ES) gives Spain in slot 2. A slot that was never set reads as
        // an empty string.
        SmsProfile profile = SmsWrapperSettings.parseProfiles("<profiles><profile id=\"8\"><country>Spain(34:ES)</country></profile></profiles>");
        assertEquals("Spain", profile.getProperty(2, 0));
        assertEquals("", profile.getProperty(6, 0));
        profile = new SmsProfile("9");
        // A single value set on a slot is read back at value index 0.
        profile.setProperty(2, "Spain");
        profile.setProperty(14, "ES");
        assertEquals("Spain", profile.getProperty(2, 0));
        assertEquals("ES", profile.getProperty(14, 0));
    }

    /**
     * Left set by sendPurchaseSms so a test can read the sender's views afterwards.
     */
    private SMSSender sender;

    /** Buys through the server's UK profile (with its extra confirm step) up to the SMS that SMSSender sends. */
    private Start sendPurchaseSms() throws Exception {
        ProfileServer server = new ProfileServer();
        server.start();
        Start start;
        // The server runs only during launch, where the profiles are fetched. The finally block
        // stops it even if launch throws.
        try {
            start = launch();
        } finally {
            server.stop();
        }
        waitForSplash();
        click(start, R.id.button_get_the_game);
        assertEquals("Buy the full game for £3 (one SMS).", text(start, R.id.textView_cost_warning));
        click(start, R.id.button_get_the_game_confirmed);
        click(start, R.id.button_buy_now_confirm);
        assertNotNull(start.findViewById(R.id.text_view_country_selection_caption));
        // Buying hands off to SMSSender with the profile's server number, which is also saved as a
        // preference.
        Intent send = shadowOf(start).getNextStartedActivity();
        assertEquals("55501", send.getStringExtra("SMS_SERVER_NUMBER"));
        assertEquals("55501", SmsWrapperSettings.getStringPreference("PREFERENCES_SEVER_NUMBER"));
        sender = Robolectric.buildActivity(SMSSender.class, send).setup().get();
        ShadowSmsManager gateway = shadowOf(SmsManager.getDefault());
        // The send happens after setup returns, so the helper polls until the shadow SmsManager
        // has logged a message.
        waitFor(() -> gateway.getLastSentTextMessageParams() != null);
        assertEquals("55501", gateway.getLastSentTextMessageParams().getDestinationAddress());
        assertTrue(gateway.getLastSentTextMessageParams().getText().matches("RF14 [0-9A-F]{10}"));
        return start;
    }

    private void smsSentResult(int code) {
        // An ordered broadcast carries an initial result code, the way a send outcome reaches a
        // sent PendingIntent. Activity.RESULT_OK means sent, and 1 is
        // SmsManager.RESULT_ERROR_GENERIC_FAILURE.
        app.sendOrderedBroadcast(new Intent("SMS_SENT"), null, null, null, code, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void purchaseSmsGoesToTheProfilesServerNumber() throws Exception {
        Start start = sendPurchaseSms();
        // After 1 s, the sender's caption shows the sending text with the seconds left on the next
        // line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        TextView caption = sender.findViewById(R.id.text_view_country_selection_caption);
        assertEquals(app.getString(R.string.MAINTEXT_SENDING_SMS) + "\n28", caption.getText().toString());
        // A successful send marks the SMS as sent but does not unlock the game. The main menu then
        // offers code entry.
        smsSentResult(Activity.RESULT_OK);
        assertEquals(R.layout.layout_sms_sent_sucess, layout());
        assertTrue(SmsWrapperSettings.getBooleanPreference("PREFERENCES_SMS_WAS_SENT"));
        assertFalse(SmsWrapperSettings.getBooleanPreference("PREFERENCES_GAME_UNLOCKED"));
        click(start, R.id.button_main_menu);
        assertEquals(View.VISIBLE, start.findViewById(R.id.button_insert_code).getVisibility());
    }

    @Test
    public void failedSendAndCountdownEndOfferToSendAgain() throws Exception {
        Start start = sendPurchaseSms();
        // A failed send asks to retry, and Yes starts SMSSender again with the same server number.
        smsSentResult(1);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.MAINTEXT_SMS_NOT_SENT), shadowOf(retry).getMessage().toString());
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent again = shadowOf(start).getNextStartedActivity();
        assertEquals("55501", again.getStringExtra("SMS_SERVER_NUMBER"));
        Robolectric.buildActivity(SMSSender.class, again).setup();
        // Letting the whole timeout pass ends the countdown and leaves lastSmsTimeout at -1. The
        // no-answer dialog appears after that idle, so the test polls for a dialog other than the
        // retry one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Start.smsTimeout));
        assertEquals(-1, SmsLayoutModel.lastSmsTimeout);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != retry);
        AlertDialog noAnswer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.MAINTEXT_SMS_NO_ANSWER), shadowOf(noAnswer).getMessage().toString());
        // Declining at the no-answer dialog shows the failed screen.
        noAnswer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.layout.layout_sms_sent_failed, layout());
    }

    private void smsFrom(String number, String body) {
        // Builds the broadcast the platform sends for an incoming SMS: one PDU under pdus, with
        // the format 3gpp.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[] {Runner.deliverPdu(number, body)});
        sms.putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wrongSenderOrWrongCodeUnlocksNothing() throws Exception {
        // The first SMS arrives while no context is set and before any number is stored, and it
        // must not unlock anything.
        SmsWrapperSettings.setContext(null);
        smsFrom("+4455501", "1111");
        noNetwork();
        savePreference("PREFERENCES_UNIQUE_NUMBER", 1111);
        savePreference("PREFERENCES_SEVER_NUMBER", "4455501");
        Start start = launch();
        waitForSplash();
        // Neither another sender nor the stored sender, with the stored unique number as the body,
        // unlocks the game, and the menu stays on screen.
        smsFrom("+4455502", "1111");
        smsFrom("+4455501", "1111");
        assertFalse(SmsWrapperSettings.getBooleanPreference("PREFERENCES_GAME_UNLOCKED"));
        assertEquals(R.layout.layout_main_menu, layout());
        // Jumps straight to the code screen. Entering that same number is rejected with the
        // failure text, and the button becomes Try again.
        Start.game.setLayout(R.layout.layout_input_code);
        ((TextView) start.findViewById(R.id.editText_input_code)).setText("1111");
        click(start, R.id.button_confirm_code);
        assertEquals(app.getString(R.string.MAINTEXT_UNLOCK_FAILED), text(start, R.id.textView_wrong_code));
        assertEquals("Try again", text(start, R.id.button_confirm_code));
        assertFalse(SmsWrapperSettings.getBooleanPreference("PREFERENCES_GAME_UNLOCKED"));
    }

    @Test
    public void unlockedGamePlaysFullAndTheNextStartGoesStraightToIt() throws Exception {
        noNetwork();
        Start start = launch();
        waitForSplash();
        // Unlocked is stored as a preference, so it survives the newProcess below. The next launch
        // then goes straight to the full game and finishes Start.
        SmsWrapperSettings.savePreference("PREFERENCES_GAME_UNLOCKED", true);
        Start.game.setLayout(R.layout.layout_unlocked_silent);
        click(start, R.id.button_play_full_game);
        Intent full = shadowOf(start).getNextStartedActivity();
        assertEquals(app.getString(R.string.config_game_activity), full.getComponent().getClassName());
        assertTrue(full.hasExtra("IS_FULL"));
        assertTrue(start.isFinishing());
        newProcess();
        noNetwork();
        Start next = launch();
        assertTrue(shadowOf(next).getNextStartedActivity().hasExtra("IS_FULL"));
        assertTrue(next.isFinishing());
    }

    @Test
    public void newCodeAfterASend() throws Exception {
        noNetwork();
        // After a send, the menu offers a new code, and its recovery note leads back to country
        // selection.
        savePreference("PREFERENCES_SMS_WAS_SENT", true);
        Start start = launch();
        waitForSplash();
        click(start, R.id.button_get_new_unlock_code);
        assertEquals(R.layout.layout_note_recovery, layout());
        click(start, R.id.button_note_recovery);
        assertEquals(R.layout.layout_country_selection, layout());
    }

    @Test
    public void purchaseFromThePromotionScreensReturnsToTheCaller() throws Exception {
        noNetwork();
        Start start = launch();
        waitForSplash();
        AppState.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Strings are loaded first. startSmsPage then brings Start up from the current activity,
        // on the confirm screen.
        SMS.loadConfigStrings();
        SMS.startSmsPage("1", "RF14", "https://wap.example/", "", "com.solsatra.android2d.igp.IGPScreenshot");
        assertEquals(Start.class.getName(), shadowOf(AppState.currentActivity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(R.layout.layout_sms_confirm, layout());
        // Back starts one more activity and then the caller given as the last argument, and it
        // clears smsStarted.
        press(start, KeyEvent.KEYCODE_BACK);
        // the list of started activities gives the last one first
        assertEquals("com.solsatra.android2d.igp.IGPScreenshot", shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertEquals("com.solsatra.android2d.igp.IGP", shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertFalse(SMS.smsStarted);
    }
}

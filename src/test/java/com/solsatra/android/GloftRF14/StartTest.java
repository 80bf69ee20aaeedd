package com.solsatra.android.GloftRF14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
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

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static final Class<?>[] STATEFUL = {SmsLayoutModel.class, LocaleManager.class, SMS.class, Start.class,
            SessionState.class, SmsRequestSender.class, SmsWrapperSettings.class, DeviceChecker.class};
    private static Map<Field, Object> processStart;
    private final Context app = RuntimeEnvironment.getApplication();

    /** Each test runs as in a new process: the wrapper's static state as the classes start with it, no timer left. */
    @Before
    public void newProcess() throws Exception {
        if (processStart == null) {
            processStart = new HashMap<>();
            for (Class<?> type : STATEFUL) {
                for (Field f : type.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        processStart.put(f, f.get(null));
                    }
                }
            }
        }
        for (Map.Entry<Field, Object> e : processStart.entrySet()) {
            if (e.getKey().get(null) instanceof Timer) {
                ((Timer) e.getKey().get(null)).cancel();
            }
            e.getKey().set(null, e.getValue());
        }
        System.clearProperty("unlock.url");
        sim("gb", "23415");
        ShadowBuild.setManufacturer("HTC");
        ShadowBuild.setModel("Nexus One");
    }

    private void sim(String iso, String operator) {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimCountryIso(iso);
        shadowOf(phone).setSimOperator(operator);
    }

    private void noNetwork() {
        Settings.System.putInt(app.getContentResolver(), "airplane_mode_on", 1);
    }

    private static Start launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(Start.class, launcher).setup().get();
    }

    private static int layout() {
        return SmsWrapperSettings.getIntPreference("PREFERENCES_CURRENT_LAYOUT", 0);
    }

    /** The logo screen stays 3 s on a real timer. */
    private static void waitForSplash() throws InterruptedException {
        for (int i = 0; i < 100 && layout() == R.layout.layout_gameloftlogo; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void press(Start start, int keyCode) {
        start.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        start.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Start start, int id) {
        start.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View buttonWithText(View view, String text) {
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
        noNetwork();
        Start start = launch();
        assertEquals(R.layout.layout_gameloftlogo, layout());
        waitForSplash();
        assertEquals(R.layout.layout_main_menu, layout());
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
            sim("ch", "22801");
            Start start = launch();
            waitForSplash();
            assertEquals(R.layout.layout_language_selection, layout());
            ViewGroup menu = start.findViewById(R.id.menu_country_selection);
            assertEquals(3, menu.getChildCount());
            buttonWithText(menu, "Français").performClick();
            assertEquals(R.layout.layout_main_menu, layout());
            assertEquals("fr", SmsWrapperSettings.getStringPreference("PREFERENCES_SELECTED_LANGUAGE"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void deviceOffTheListGetsTheDialogAndEveryWayOutEndsTheApp() {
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
        press(start, KeyEvent.KEYCODE_BACK);
        assertTrue(shadowOf(start).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        waitForSplash();
        click(start, R.id.button_support);
        press(start, KeyEvent.KEYCODE_BACK);
        assertEquals(R.layout.layout_main_menu, layout());
        click(start, R.id.button_get_the_game);
        assertEquals(R.layout.layout_country_selection, layout());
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
        SmsRequestSender sender = new SmsRequestSender(new TelephonyInfo());
        ProfileServer server = new ProfileServer();
        server.start();
        try {
            sim("ch", "22801");
            UnlockManager manager = new UnlockManager();
            assertTrue(manager.requestUnlock(sender));
            SmsProfile profile = (SmsProfile) manager.getProfileList().get(0);
            assertEquals(1, manager.getProfileList().size());
            assertEquals("CH", profile.getSmsSettings().key);
            assertEquals("Swisscom(01)", profile.getProperty(3, 0));
            assertEquals("CHF (L)", profile.getProperty(4, 0));
            assertEquals("55505", profile.getProperty(12, 0));
            assertEquals(3, profile.getLanguages(14).length);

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
        SmsProfile profile = new SmsProfile(language);
        profile.setProperties(14, new String[] {language, "legal", "buy"});
        return profile;
    }

    @Test
    public void languageChoiceKeepsAnOfferedSystemLanguageElseEnglish() throws Exception {
        String[][] cases = {{"fr", "DE FR", "fr"}, {"fr", "DE", "de"}, {"fr", "DE EN", "en"}};
        for (String[] c : cases) {
            newProcess();
            SmsWrapperSettings.setContext(app);
            Locale.setDefault(new Locale(c[0]));
            SmsLayoutModel.smsData = new UnlockManager();
            SmsLayoutModel.smsData.profiles = new HashMap();
            for (String language : c[1].split(" ")) {
                SmsLayoutModel.smsData.profiles.put(language, profileIn(language));
            }
            LocaleManager.getInstance(null);
            LocaleManager.initLocale();
            assertEquals(c[2], SmsWrapperSettings.getStringPreference("PREFERENCES_SELECTED_LANGUAGE"));
            assertFalse(SmsLayoutModel.languageMode);
        }
    }
}

/*
 * Drives the in-game promotion panel end to end under Robolectric. The game opens IGPLoading
 * through FacebookRequests, the loader reads the catalogue on another thread and starts IGP, and
 * from the game list the tests open IGPScreenshot, follow links, fetch a freemium link from a
 * local server and close back to StartGame. The panel keeps its catalogue in static fields of IGP,
 * so tests read entries, icons and URLs there after opening. Each test begins from a plain
 * activity set as current in AppContextHolder and AppState, through which the panel starts and
 * returns.
 */
package com.solsatra.android2d.igp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.display.AppState;

import com.facebook.login.FacebookRequests;
import com.solsatra.android.GloftRF14.R;
import com.solsatra.android.GloftRF14.SmsWrapperSettings;
import com.solsatra.android.GloftRF14.Start;
import com.solsatra.android.GloftRF14.StartGame;
import com.solsatra.android.GloftRF14.S480x320.GameActivity;
import com.solsatra.android.wrapper.AppContextHolder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land")
public class IGPTest {
    /**
     * Prefix of the game-site links the tests expect, followed by a game's value.
     */
    private static final String GAME_LINK = "http://www.games.example/igp/game?id=";

    /**
     * The activity on which the panel's and game's starts are recorded; the demo test replaces it
     * with the running GameActivity.
     */
    private Activity game;

    /** The game runs, started through the wrapper: the panel is opened from it and returns to it. */
    @Before
    public void gameRuns() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        SmsWrapperSettings.setContext(game.getApplicationContext());
        Start.instance = null; // the wrapper finished when it started the game
        // All three holders point at the same activity, so open() can read the panel's start from
        // this activity's shadow.
        AppContextHolder.context = AppContextHolder.activity = AppState.currentActivity = game;
    }

    /**
     * Polls every 20 ms for up to 15 s of real time, since loading runs off the main thread, then
     * idles the main looper so work posted back from that thread runs before the test goes on.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) fail("timed out");
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends a down and an up at the view's centre through dispatchTouchEvent, so the view's own
     * touch handling decides what happens, unlike performClick.
     */
    private static void tap(View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Also gives the window focus, which setup alone does not deliver.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        c.windowFocusChanged(true);
        return c.get();
    }

    /** Opens the panel the way the game does: FacebookRequests starts IGPLoading, which loads and starts IGP. */
    private IGP open(int language, boolean welcome) throws InterruptedException {
        if (welcome) {
            FacebookRequests.launchWelcome(language, true, false);
        } else {
            FacebookRequests.launchLoading(language);
        }
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(IGPLoading.class.getName(), intent.getComponent().getClassName());
        IGPLoading loading = Robolectric.buildActivity(IGPLoading.class, intent).setup().get();
        // The loader finishes itself once its thread is done, which happens off the main thread.
        await(loading::isFinishing);
        ProgressBar bar = loading.findViewById(R.id.wigp_process_mainloading);
        // Progress runs over 8 steps and must have moved before the panel opens.
        assertEquals(8, bar.getMax());
        assertTrue(bar.getProgress() > 0);
        Intent next = shadowOf(loading).getNextStartedActivity();
        assertEquals(IGP.class.getName(), next.getComponent().getClassName());
        // With CLEAR_TOP an IGP already in the task is brought forward with the activities above
        // it closed, instead of being stacked again.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        return start(IGP.class, next);
    }

    private static IGPScreenshot openGame(IGP igp, int position) {
        ListView list = igp.findViewById(R.id.igp_listview_games);
        // The shadow lays out the rows so getChildAt finds them; without it the list has no
        // children.
        shadowOf(list).populateItems();
        View row = list.getChildAt(position);
        row.findViewById(R.id.wigp_img_splash_game).performClick();
        // The splash image starts the game page for a result, carrying the row position as
        // GAME_INDEX.
        Intent intent = shadowOf(igp).getNextStartedActivityForResult().intent;
        assertEquals(IGPScreenshot.class.getName(), intent.getComponent().getClassName());
        assertEquals(position, intent.getIntExtra("GAME_INDEX", -1));
        return start(IGPScreenshot.class, intent);
    }

    private static void assertReturnedToGame(IGP igp) {
        // Leaving the panel always starts StartGame, checked by class name.
        assertEquals("com.solsatra.android.GloftRF14.StartGame", shadowOf(igp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loadingShowsProgressThenTheGameList() throws Exception {
        IGP igp = open(0, false);
        ListView list = igp.findViewById(R.id.igp_listview_games);
        // The catalogue holds five games, every one selected.
        assertEquals(5, list.getAdapter().getCount());
        // every game of the list has its link: none is switched off
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertTrue(((GameItem) list.getAdapter().getItem(i)).selected);
        }
        shadowOf(list).populateItems();
        // Row 0 is a bought game and row 3 a freemium one, so their hints differ.
        View promo = list.getChildAt(0), freemium = list.getChildAt(3);
        assertEquals("Buy now!", ((TextView) promo.findViewById(R.id.wigp_tv_hint)).getText().toString());
        assertEquals("Free download!", ((TextView) freemium.findViewById(R.id.wigp_tv_hint)).getText().toString());
        assertEquals(64, ((ImageView) promo.findViewById(R.id.wigp_img_splash_game)).getDrawable().getIntrinsicWidth());
        assertEquals(View.VISIBLE, igp.findViewById(R.id.wigp_btn_main_close).getVisibility());
        assertEquals(View.GONE, igp.findViewById(R.id.wigp_layout_welcome_page).getVisibility());
        // Opened through the loading path, the welcome mask is not shown.
        assertFalse(igp.findViewById(R.id.wigp_img_welcome_mask).isShown());
    }

    @Test
    public void recreatedLoadingScreenStillOpensThePanel() throws Exception {
        FacebookRequests.launchLoading(0);
        IGPLoading loading;
        // the screen turns while the thread loads, as the orientation request makes it do; the thread
        // waits for the assets' lock, held here until the new screen is up
        synchronized (game.getAssets()) {
            // recreate() replaces the loader while its thread is blocked; the recreated loader is
            // the one that must still finish and start IGP.
            loading = Robolectric.buildActivity(IGPLoading.class, shadowOf(game).getNextStartedActivity()).setup().recreate().get();
        }
        await(loading::isFinishing);
        assertEquals(IGP.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reusedRowShowsItsOwnGame() throws Exception {
        ListView list = open(0, false).findViewById(R.id.igp_listview_games);
        // A null convertView makes the adapter inflate a new row, which is then handed back as
        // convertView for position 3.
        View row = list.getAdapter().getView(0, null, list);
        // the freemium game's icons are missing
        IGP.itemIcons.set(3, null);
        IGP.groupIcons.set(3, null);
        // The adapter reuses the row it is given and must overwrite every field, so the cleared
        // icons leave its images null instead of game 0's.
        assertEquals(row, list.getAdapter().getView(3, row, list));
        assertEquals("Free download!", ((TextView) row.findViewById(R.id.wigp_tv_hint)).getText().toString());
        assertNull(((ImageView) row.findViewById(R.id.wigp_img_splash_game)).getDrawable());
        assertNull(((ImageView) row.findViewById(R.id.wigp_img_logo_game)).getDrawable());
    }

    @Test
    public void catalogueIsParsedForTheChosenLanguage() throws Exception {
        open(1, false);
        String[] names = {"RACE", "PUZZLE", "FARM", "SPACE", "CHESS"};
        for (int i = 0; i < names.length; i++) {
            GameItem item = (GameItem) IGP.entries.get(i);
            assertEquals(names[i], item.name);
            assertEquals(i, item.index);
            assertEquals(i < 2 ? 1 : 0, item.type);
            // the 1-based position within its own kind: the SMS page code or the freemium GAME_INDEX
            assertEquals("" + (i < 2 ? i + 1 : i - 1), item.url);
        }
        // the value of each name fills the template
        assertEquals(GAME_LINK + "2101", IGP.getGameUrl(0));
        assertEquals(GAME_LINK + "1660", IGP.getGameUrl(3));
        // An index equal to totalCount, one past the last game, gives the more-games link instead
        // of a game's.
        assertEquals("http://www.games.example/igp/more", IGP.getGameUrl(IGP.totalCount));
        assertEquals("Achetez-le !", IGP.getLocalizedText(0));
        assertEquals("Voir plutôt le site du jeu ?", IGP.getLocalizedText(6));
        assertEquals(5, IGP.itemIcons.size());
        // Each entry of groupItemIcons is itself a list of bitmaps.
        assertEquals(240, ((Bitmap) ((ArrayList<?>) IGP.groupItemIcons.get(4)).get(0)).getWidth());
        assertEquals(220, IGP.headerBitmap.getWidth());
        assertEquals(120, IGP.moreGameBackground.getWidth());
    }

    @Test
    public void welcomePageClosesOnPlayNow() throws Exception {
        IGP igp = open(0, true);
        assertEquals(View.VISIBLE, igp.findViewById(R.id.wigp_layout_welcome_page).getVisibility());
        assertEquals(View.GONE, igp.findViewById(R.id.wigp_btn_main_close).getVisibility());
        assertNotNull(((ImageView) igp.findViewById(R.id.wigp_img_welcome)).getDrawable());
        // Play now closes the welcome page by finishing the panel and restarting the game.
        tap(igp.findViewById(R.id.wigp_img_play_now));
        assertTrue(igp.isFinishing());
        assertReturnedToGame(igp);
        // isActive is false once the panel has been left.
        assertFalse(IGP.isActive());
    }

    @Test
    public void gamePageShowsScreenshotAndHint() throws Exception {
        IGPScreenshot page = openGame(open(0, false), 3);
        ImageView shot = page.findViewById(R.id.wigp_img_screenshot);
        assertEquals(150, shot.getDrawable().getIntrinsicHeight());
        assertEquals("Buy now!", ((TextView) page.findViewById(R.id.wigp_tv_screenshot_hint)).getText().toString());
        // The condition text stays hidden on this page.
        assertEquals(View.GONE, page.findViewById(R.id.wigp_tv_condition).getVisibility());
    }

    @Test
    public void gamePageWithANegativeIndexShowsNoGame() throws Exception {
        open(0, false);
        // Started directly with GAME_INDEX -1, the page shows no screenshot and its skip button
        // starts nothing.
        IGPScreenshot page = start(IGPScreenshot.class, new Intent(game, IGPScreenshot.class).putExtra("GAME_INDEX", -1));
        assertNull(((ImageView) page.findViewById(R.id.wigp_img_screenshot)).getDrawable());
        tap(page.findViewById(R.id.wigp_btn_screenshot_skip));
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void moreGamesOpensTheOperatorLink() throws Exception {
        IGP igp = open(0, false);
        // The more-games background opens, in a view intent, the same link getGameUrl gives for
        // totalCount.
        tap(igp.findViewById(R.id.wigp_img_more_game_background));
        Intent view = shadowOf(igp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.games.example/igp/more", view.getDataString());
    }

    @Test
    public void closeAndBackReturnToTheGame() throws Exception {
        IGP igp = open(0, false);
        IGPScreenshot page = openGame(igp, 0);
        // Back on the game page finishes it and starts IGP again.
        page.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
        assertEquals(IGP.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        tap(igp.findViewById(R.id.wigp_btn_main_close));
        assertTrue(igp.isFinishing());
        assertReturnedToGame(igp);

        // After a close the panel opens again, and back on the panel closes it the same way as the
        // close button.
        IGP again = open(0, false);
        again.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(again.isFinishing());
        assertReturnedToGame(again);
        assertFalse(IGP.isActive());
    }

    @Test
    public void closingThePanelDuringADemoKeepsItADemo() throws Exception {
        // The wrapper is started with this device identity and airplane mode on; under them it
        // offers the demo button awaited below.
        ShadowBuild.setManufacturer("HTC");
        ShadowBuild.setModel("Nexus One");
        Settings.System.putInt(game.getContentResolver(), "airplane_mode_on", 1);
        Start wrapper = Robolectric.buildActivity(Start.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Idling inside the check lets the wrapper's posted work run while waiting for its demo
        // button.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return wrapper.findViewById(R.id.button_play_demo) != null;
        });
        wrapper.findViewById(R.id.button_play_demo).performClick();
        ActivityController<StartGame> startGame = Robolectric.buildActivity(StartGame.class, shadowOf(wrapper).getNextStartedActivity()).setup();
        // The demo GameActivity's start is recorded on game, the activity AppContextHolder points
        // to.
        ActivityController<GameActivity> demo = Robolectric.buildActivity(GameActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        // From here the demo is the game, so open() reads the panel's start from it.
        game = demo.get();
        // The demo is paused as it would be when the panel covers it.
        demo.pause();
        IGP igp = open(0, false);
        tap(igp.findViewById(R.id.wigp_btn_main_close));
        // The panel's close intent reaches the existing StartGame as a new intent, which must keep
        // the demo flag set.
        startGame.newIntent(shadowOf(igp).getNextStartedActivity());
        assertTrue(AppState.isDemo);
        // StartGame's forwarded intent is delivered to the same demo activity, which then resumes.
        demo.newIntent(shadowOf(game).getNextStartedActivity()).resume();
        // the demo clock runs on and ends the demo
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertEquals(Start.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void freemiumDownloadOpensTheLinkFromTheServer() throws Exception {
        // The server knows the game ids 1504 and 1660 and is closed in the finally block.
        FreemiumLinkServer server = new FreemiumLinkServer(0, "1504", "1660");
        IGPConfig.baseUrl = server.url();
        try {
            IGPScreenshot page = openGame(open(0, false), 2);
            tap(page.findViewById(R.id.wigp_btn_screenshot_skip));
            Intent download = shadowOf(page).getNextStartedActivityForResult().intent;
            // Row 2 is the first freemium game, so its GAME_INDEX extra is the 1-based "1", as a
            // string.
            assertEquals("1", download.getStringExtra("GAME_INDEX"));
            IGPDownloadFreemium downloading = start(IGPDownloadFreemium.class, download);
            await(downloading::isFinishing);
            // Result 101 reports a link found; handing it back to the page makes it open the
            // download link.
            assertEquals(101, shadowOf(downloading).getResultCode());
            shadowOf(page).receiveResult(download, 101, null);
            Intent view = shadowOf(page).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // The link is the server's URL with game/ replaced by download/1504.apk, so freemium
            // index 1 maps to id 1504.
            assertEquals(server.url().replace("game/", "download/1504.apk"), view.getDataString());

            // the server no longer hosts the game: the request fails and the dialog offers the game's site
            server.games.remove("1504");
            // requestDownloadLink returns false both for an id the server no longer has and for a
            // path answering other than 200.
            assertFalse(IGPDownloadFreemium.requestDownloadLink());
            // so does a reply other than 200
            IGPConfig.baseUrl = server.url().replace("game/", "none/");
            assertFalse(IGPDownloadFreemium.requestDownloadLink());
            // Result 102 reports failure and makes the page show a dialog whose negative button
            // opens the game's site.
            shadowOf(page).receiveResult(download, 102, null);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            assertEquals("Visit site", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Idling runs the button's posted action before the site link is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(GAME_LINK + "1504", shadowOf(page).getNextStartedActivity().getDataString());
        } finally {
            server.close();
        }
    }
}

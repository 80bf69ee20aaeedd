/*
 * Runs Facebook_Wrapper as a LoginActivity over a plain host activity, with SignInServer answering
 * the sign-in and the requests the screen makes. Each start replaces the static
 * LoginActivity.session, so only the token kept in the host's preferences carries a login from one
 * start to the next. signIn answers the open dialog, and settle lets pending requests finish
 * before the checks run. The tests cover a first login and post, a stored token skipping the
 * login, refused credentials, a rejected token, a stopped server, and each way the screen ends.
 */
package com.facebook.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;

import app.display.AppState;
import com.solsatra.android.GloftRF14.Facebook_Wrapper;
import com.solsatra.android.wrapper.AppContextHolder;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import signin.SignInServer;

/** The share screen as the game starts it, against the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    private SignInServer server;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test, stopped in tearDown, so each test sees only its own posts.
        server = SignInServer.start();
        host = Robolectric.setupActivity(Activity.class);
        // The holder points at the host, whose preferences keep the token across starts.
        AppContextHolder.activity = host;
        AppContextHolder.context = host;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A new process: the session comes only from the host's preferences. */
    private LoginActivity start() {
        LoginActivity.session = new FacebookSession("YOUR_FACEBOOK_APP_ID");
        // setup drives create, start and resume, so the login dialog or the request has already
        // begun when this returns.
        return Robolectric.buildActivity(Facebook_Wrapper.class).setup().get();
    }

    @Test
    public void firstStartLogsInGreetsAndPosts() throws Exception {
        LoginActivity a = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no stored token, the first start shows the web view dialog at once and keeps the
        // post button hidden.
        assertTrue(dialog instanceof WebViewDialog && dialog.isShowing());
        assertEquals(View.INVISIBLE, a.postButton.getVisibility());
        assertTrue(AppState.loginActive);

        SignInServer.signIn("Ann", "secret");
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, ((WebViewDialog) dialog).closeButton.getVisibility());
        // The session's token is written to the host's preferences under access_token, which the
        // next start reads.
        assertEquals(LoginActivity.session.getAccessToken(), host.getPreferences(0).getString("access_token", null));
        assertEquals("Hello Ann!", a.statusText.getText().toString());
        // The user's picture is shown 50 pixels wide.
        assertEquals(50, ((BitmapDrawable) a.userPic.getDrawable()).getBitmap().getWidth());
        assertEquals("Post", a.postButton.getText().toString());

        a.commentField.setText("Great match");
        a.postButton.performClick();
        // settle lets the post request finish, after which the toast appears and the screen
        // finishes.
        SignInServer.settle();
        assertEquals(List.of("Great match"), server.posts("Ann"));
        assertEquals("Posted!", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        // loginActive stays true while the screen is open and is cleared once it ends.
        assertFalse(AppState.loginActive);
    }

    @Test
    public void aStoredSessionSkipsTheLoginOnTheNextStart() throws Exception {
        start();
        SignInServer.signIn("Ann", "secret");

        LoginActivity a = start();
        SignInServer.settle();
        // Across both starts only one WebViewDialog was ever shown, so the second start relied on
        // the stored token.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof WebViewDialog).count());
        assertEquals(View.VISIBLE, a.postButton.getVisibility());
        assertEquals("Hello Ann!", a.statusText.getText().toString());
    }

    @Test
    public void aRefusedLoginShowsItsError() throws Exception {
        start();
        SignInServer.signIn("Ann", "secret");
        // Clearing the host's preferences drops the stored token, so the next start must log in
        // again.
        host.getPreferences(0).edit().clear().commit();
        LoginActivity a = start();
        SignInServer.signIn("Ann", "wrong");
        assertEquals("Wrong name or password", a.statusText.getText().toString());
        // A refused login leaves the session invalid and the screen open for another try.
        assertFalse(LoginActivity.session.isValid());
        assertFalse(a.isFinishing());
    }

    @Test
    public void aRefusedOrFailedRequestEndsItsProgressAndShowsWhy() throws Exception {
        // A token the server rejects is saved before the start, so the start uses it instead of
        // showing the login.
        host.getPreferences(0).edit().putString("access_token", "stale").commit();
        LoginActivity a = start();
        SignInServer.settle();
        assertFalse(a.progressDialog.isShowing());
        // The progress dialog closes and the server's reason is shown.
        assertEquals("Invalid access token", a.statusText.getText().toString());

        a.commentField.setText("Great match");
        a.postButton.performClick();
        SignInServer.settle();
        // A rejected post shows no toast at all and keeps the screen open.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        // With the server stopped, the next post cannot connect, and that failure's message
        // reaches the status text.
        server.stop();
        a.postButton.performClick();
        SignInServer.settle();
        assertFalse(a.progressDialog.isShowing());
        assertEquals("Connection refused", a.statusText.getText().toString());
    }

    @Test
    public void closingTheDialogOrBackEndsTheScreen() throws Exception {
        LoginActivity a = start();
        WebViewDialog dialog = (WebViewDialog) ShadowDialog.getLatestDialog();
        // The dialog's close button ends the screen and clears loginActive.
        dialog.closeButton.performClick();
        assertTrue(a.isFinishing());
        assertFalse(AppState.loginActive);
        assertFalse(dialog.isShowing());

        a = start();
        // A sign-in answered with a null name and password also ends the screen.
        SignInServer.signIn(null, null);
        assertTrue(a.isFinishing());

        a = start();
        // Back is acted on at key up; only the up event is sent here.
        a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        assertFalse(AppState.loginActive);
    }
}

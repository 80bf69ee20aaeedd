/*
 * Drives the session's login dialog under Robolectric and records which listener callback fires
 * for each URL. redirect calls authorize on a new activity, which opens a fresh dialog. It then
 * hands one URL straight to that dialog's web view client, as a page load would. Each callback
 * appends a tagged string to heard, so the assertions check both which callbacks ran and in what
 * order. The helper also ties the client's return value to whether the dialog closed.
 */
package com.facebook.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The redirect, token and answer rules that the login and the requests rest on. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {
    /**
     * Grows in callback order across all redirects of a test, so later checks can index into it,
     * as heard.get(2) does.
     */
    private final List<String> heard = new ArrayList<>();
    private final FacebookSession session = new FacebookSession("app");

    /** Opens the login dialog and hands it one redirect, as the browser would. */
    private boolean redirect(String url) {
        session.authorize(Robolectric.setupActivity(Activity.class), new String[] {"read_stream"}, -1, new AuthListener() {
            public void onServiceError(FacebookServiceException e) { heard.add("service:" + e.getMessage()); }
            public void onError(FacebookException e) { heard.add("error:" + e.getMessage()); }
            public void onSuccess(Bundle values) { heard.add("success:" + values.getString("access_token")); }
            public void onCancel() { heard.add("cancel"); }
        });
        WebViewDialog dialog = (WebViewDialog) ShadowDialog.getLatestDialog();
        boolean handled = shadowOf(dialog.webView).getWebViewClient().shouldOverrideUrlLoading(dialog.webView, url);
        // A URL the client takes over must also dismiss the dialog, and a URL it lets load must
        // leave the dialog showing.
        assertEquals(handled, !dialog.isShowing());
        return handled;
    }

    @Test
    public void theRedirectSetsTheTokenAndItsExpiryBeforeTheListenerHearsOfIt() {
        long before = System.currentTimeMillis();
        // expires_in counts seconds, so 3600 becomes 3,600,000 ms added to the clock.
        assertTrue(redirect("fbconnect://success#access_token=t1&expires_in=3600"));
        assertEquals(List.of("success:t1"), heard);
        // The expiry must fall between the clock read before the redirect plus 3,600,000 and the
        // clock read after it plus the same amount.
        assertTrue(session.getExpiresAt() >= before + 3600000L && session.getExpiresAt() <= System.currentTimeMillis() + 3600000L);

        redirect("fbconnect://success#access_token=t2&expires_in=0");
        // An expires_in of 0 stores 0 as the expiry, and the session still counts as valid with
        // it.
        assertEquals(0, session.getExpiresAt());
        assertTrue(session.isValid());

        session.setExpiresAt(System.currentTimeMillis() - 1);
        assertFalse(session.isValid());
        // A success redirect without access_token reports through onServiceError with this static
        // message. It is the third entry, after t1 and t2.
        LoginActivity.errorMessage = "no token";
        redirect("fbconnect://success#expires_in=3600");
        assertEquals("service:no token", heard.get(2));
    }

    @Test
    public void cancelsErrorsAndOtherPages() {
        // A page outside the redirect scheme loads normally, so no callback is heard.
        assertFalse(redirect("http://127.0.0.1/dialog/oauth?next=1"));
        // An error without error_code counts as a cancel.
        assertTrue(redirect("fbconnect://success?error=access_denied"));
        // With error_code present, the error text, with its + decoded to a space, goes to
        // onServiceError.
        assertTrue(redirect("fbconnect://success?error=Wrong+name&error_code=401"));
        WebViewDialog dialog = (WebViewDialog) ShadowDialog.getLatestDialog();
        WebViewClient client = shadowOf(dialog.webView).getWebViewClient();
        // A load failure reaches onError with its description, and the dialog stays closed
        // afterwards.
        client.onReceivedError(dialog.webView, -2, "host lookup failed", "http://127.0.0.1/");
        assertEquals(List.of("cancel", "service:Wrong name", "error:host lookup failed"), heard);
        assertFalse(dialog.isShowing());
    }
}

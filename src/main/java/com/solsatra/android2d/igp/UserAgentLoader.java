/*
 * Fills IGP.userAgent from a new WebView's settings, but only while it is null or empty; because
 * run builds a WebView, it must run on the UI thread.
 */
package com.solsatra.android2d.igp;

import android.content.Context;
import android.webkit.WebView;

final class UserAgentLoader implements Runnable
{
    private Context context;

    UserAgentLoader(final IGP igpPanel, final Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        if (IGP.userAgent == null || IGP.userAgent.equals("")) {
            IGP.userAgent = new WebView(this.context).getSettings().getUserAgentString();
        }
    }
}

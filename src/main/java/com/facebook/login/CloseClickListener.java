/*
 * Click handler for the web view dialog's close image: it reports cancellation to the dialog's
 * callback, then dismisses the dialog, just as Back does.
 */
package com.facebook.login;

import android.view.View;

final class CloseClickListener
    implements android.view.View.OnClickListener
{
    private WebViewDialog dialog;

    CloseClickListener(WebViewDialog dialog)
    {
        this.dialog = dialog;
    }

    public final void onClick(View v)
    {
        dialog.callback.onCancel();
        dialog.dismiss();
    }
}

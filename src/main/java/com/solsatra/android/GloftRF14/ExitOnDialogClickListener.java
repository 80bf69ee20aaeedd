/*
 * Click listener that exits through Start.instance.exitApp whichever dialog button is pressed.
 */
package com.solsatra.android.GloftRF14;

import android.content.DialogInterface;

final class ExitOnDialogClickListener implements DialogInterface.OnClickListener
{
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Start.instance.exitApp();
    }
}

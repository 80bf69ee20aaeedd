/*
 * Dialog key listener that exits through Start.instance on back and returns false for every key,
 * leaving events unconsumed.
 */
package com.solsatra.android.GloftRF14;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class ExitOnDialogKeyListener implements DialogInterface.OnKeyListener
{
    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK) Start.instance.exitApp(); // back key exits the app
        return false;
    }
}

/*
 * Dialog key listener that consumes every key by returning true and ends the process only on the
 * back key; the constructor ignores its argument.
 */
package com.solsatra.android.GloftRF14;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class ExitOnBackKeyListener implements DialogInterface.OnKeyListener
{
    ExitOnBackKeyListener(StartGame game)
    {
    }
    
    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
        // System.exit stops the process at once.
        if(keyCode == KeyEvent.KEYCODE_BACK) System.exit(0);
        
        return true;
    }
}

package com.solsatra.android.GloftRF14;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Any key closes the dialog's handling: back ends the process, every other key is consumed.
 */
final class ExitOnBackKeyListener implements DialogInterface.OnKeyListener
{
    ExitOnBackKeyListener(StartGame game)
    {
    }
    
    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
        // Key code 4 is KEYCODE_BACK; System.exit stops the process at once.
        if(keyCode == 4) System.exit(0);
        
        return true;
    }
}

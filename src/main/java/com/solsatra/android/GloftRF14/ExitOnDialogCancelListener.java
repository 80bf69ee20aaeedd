/*
 * Cancel listener that exits through Start.instance.exitApp whenever its dialog is cancelled.
 */
package com.solsatra.android.GloftRF14;

import android.content.DialogInterface;

final class ExitOnDialogCancelListener implements DialogInterface.OnCancelListener
{
    @Override
    public final void onCancel(DialogInterface dialog) {
        Start.instance.exitApp();
    }
}

/*
 * Button with the shared button_background drawable, bold white sans-serif text at size 20 and no
 * focus, all set in its only constructor.
 */
package com.solsatra.android.GloftRF14;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.Button;

public final class StyledButton extends Button
{
    public StyledButton(Context context)
    {
        super(context);
        setFocusable(false);
        setBackgroundResource(R.drawable.button_background);
        setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        // The size is in scaled pixels.
        setTextColor(Color.WHITE);
        setTextSize(20f);
    }
}

/*
 * Caches the views of one inflated game row. GameListAdapter stores it as the row's tag, so a
 * reused row skips the view lookups.
 */
package com.solsatra.android2d.igp;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class GameItemViewHolder
{
    public ImageView backgroundMask;
    public LinearLayout gameLayout;
    public TextView hintShadowText;
    public TextView hintText;
    public ImageView logoImage;
    public ImageView splashImage;
}

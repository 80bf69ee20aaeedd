/*
 * Binds GameItem objects to ListView rows. getView inflates a row only when no recycled one is
 * given, caches its views in a GameItemViewHolder tag and attaches a shared GameItemClickListener,
 * which reads this adapter's activity, games and listView fields. On every bind it sets the hint
 * by item type and takes the images from IGP's static bitmap lists, indexed by the item's index
 * field. Row height and list width are also set here, the height through a static layout-params
 * object shared by all adapters.
 */
package com.solsatra.android2d.igp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solsatra.android.GloftRF14.R;

import java.util.ArrayList;

final class GameListAdapter extends ArrayAdapter
{
    /**
     * Taken from the first bound row and then set on every row's gameLayout, so all rows of all
     * adapters share one object; each bind writes this adapter's itemHeight into it.
     */
    private static AbsListView.LayoutParams sharedLayoutParams;
    Activity activity;
    /**
     * Holds GameItem elements, cast on read by getView and GameItemClickListener; a null element
     * leaves its row unbound.
     */
    ArrayList games;
    ListView listView;
    private int itemHeight;
    private View.OnClickListener itemClickListener;
    
    static {
        GameListAdapter.sharedLayoutParams = null;
    }
    
    /**
     * rowHeight becomes the height of every row. layoutResource is not used.
     */
    public GameListAdapter(final Activity activity, final int layoutResource, final ArrayList games, final ListView listView, final int rowHeight) {
        super(activity, android.R.layout.simple_list_item_1, games);
        // One listener serves every row, because it finds the tapped row from the view's list
        // position.
        this.itemClickListener = new GameItemClickListener(this);
        this.activity = activity;
        this.games = games;
        this.listView = listView;
        this.itemHeight = rowHeight;
    }
    
    @Override
    public final View getView(final int rowPosition, View rootView, final ViewGroup viewGroup) {
        final GameItem gameItem = (GameItem) this.games.get(rowPosition);
        if (gameItem != null) {
            final int index = gameItem.index;
            GameItemViewHolder tag;
            String rowHint;
            // Type 1 takes localized text 0 and any other type takes text 1; if the text is null,
            // the row keeps its previous hint.
            if (gameItem.type == 1) {
                rowHint = IGP.getLocalizedText(0);
            }
            else {
                rowHint = IGP.getLocalizedText(1);
            }
            // Lookups, the click listener and language tweaks are applied only when a row is
            // inflated. Reused rows skip them; the hint follows the item on every bind.
            if (rootView == null) {
                // The view lookups are done once here and kept in the holder, so reused rows skip
                // them.
                rootView = ((LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.wdigp_game_item, null);
                (tag = new GameItemViewHolder()).gameLayout = (LinearLayout)rootView.findViewById(R.id.wigp_layout_game);
                tag.splashImage = (ImageView)rootView.findViewById(R.id.wigp_img_splash_game);
                tag.logoImage = (ImageView)rootView.findViewById(R.id.wigp_img_logo_game);
                tag.hintText = (TextView)rootView.findViewById(R.id.wigp_tv_hint);
                // For Arabic before Honeycomb, the IGP typeface is used when available, and
                // the text is aligned right.
                if (IGP.isCurrentLanguage("AR") && !IGP.isHoneycomb()) {
                    final Typeface typeface = IGP.getTypeface();
                    if (typeface != null) {
                        tag.hintText.setTypeface(typeface);
                    }
                    tag.hintText.setGravity(Gravity.RIGHT);
                }
                tag.hintShadowText = (TextView)rootView.findViewById(R.id.wigp_tv_hint_bg);
                if (IGP.isCurrentLanguage("TH")) {
                    // Adds 5 px to the Thai shadow text size; getTextSize gives px, so it is set back
                    // in px.
                    tag.hintShadowText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tag.hintShadowText.getTextSize() + 5.0f);
                }
                tag.hintText.setPadding(10, 0, 0, 0);
                tag.backgroundMask = (ImageView)rootView.findViewById(R.id.wigp_img_background_mask);
                tag.splashImage.setOnClickListener(this.itemClickListener);
                rootView.setTag(tag);
            }
            else {
                tag = (GameItemViewHolder)rootView.getTag();
            }
            // tag is null only when a recycled view carries no holder; such a row is returned
            // unbound.
            if (tag != null) {
                if (rowHint != null) {
                    tag.hintText.setText(rowHint);
                }
                // On large screens, any item that has an icon sets the whole list to 300 px wide.
                // The cast requires the list's parent to be a LinearLayout.
                if (IGP.itemIcons != null && index < IGP.itemIcons.size() && IGP.itemIcons.get(index) != null) {
                    if (IGP.isLargeScreen()) {
                        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)this.listView.getLayoutParams();
                        if (layoutParams != null) {
                            layoutParams.width = 300;
                            this.listView.setLayoutParams(layoutParams);
                            this.listView.requestLayout();
                        }
                    }
                }
                // The bottom padding, in px, is set in both branches because a recycled row may
                // carry the other setting.
                if (IGP.padListItems) {
                    rootView.setPadding(0, 0, 0, 4);
                }
                else {
                    rootView.setPadding(0, 0, 0, 0);
                }
                // While gameLayout reports no params, this stays null and the capture is tried
                // again on the next bind.
                if (GameListAdapter.sharedLayoutParams == null) {
                    GameListAdapter.sharedLayoutParams = (AbsListView.LayoutParams)tag.gameLayout.getLayoutParams();
                }
                if (GameListAdapter.sharedLayoutParams != null) {
                    GameListAdapter.sharedLayoutParams.height = this.itemHeight;
                    tag.gameLayout.setLayoutParams(GameListAdapter.sharedLayoutParams);
                }
                // The header bitmap is set only when present; a null one leaves what the row
                // already shows.
                if (IGP.headerBitmap != null) {
                    tag.backgroundMask.setImageBitmap(IGP.headerBitmap);
                }
                // If the icon is missing, the image is cleared, so a reused row shows none of the
                // item it showed before.
                if (IGP.itemIcons != null && index < IGP.itemIcons.size() && IGP.itemIcons.get(index) != null) {
                    tag.splashImage.setImageBitmap((Bitmap)IGP.itemIcons.get(index));
                }
                else {
                    tag.splashImage.setImageDrawable(null);
                }
                // The group logo uses the same index into a separate list, and is cleared in the
                // same way when missing.
                if (IGP.groupIcons != null && index < IGP.groupIcons.size() && IGP.groupIcons.get(index) != null) {
                    tag.logoImage.setImageBitmap((Bitmap)IGP.groupIcons.get(index));
                }
                else {
                    tag.logoImage.setImageDrawable(null);
                }
            }
        }
        // A null item returns rootView exactly as it was passed in.
        return rootView;
    }
}

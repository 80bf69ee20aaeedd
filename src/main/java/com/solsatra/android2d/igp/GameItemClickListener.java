/*
 * Opens IGPScreenshot when a game's splash image is tapped, using the adapter's list, games and
 * activity fields; clicks on any other view do nothing.
 */
package com.solsatra.android2d.igp;

import android.content.Intent;
import android.view.View;

import com.solsatra.android.GloftRF14.R;

final class GameItemClickListener implements View.OnClickListener
{
    private GameListAdapter adapter;
    
    GameItemClickListener(final GameListAdapter adapter) {
        this.adapter = adapter;
    }
    
    @Override
    public final void onClick(final View view) {
        if (view.getId() == R.id.wigp_img_splash_game) {
            final int positionForView = this.adapter.listView.getPositionForView(view);
            final GameItem gameItem = (GameItem) this.adapter.games.get(positionForView);
            final int type = (gameItem != null) ? gameItem.type : 0;
            final Intent intent = new Intent(this.adapter.activity, IGPScreenshot.class);
            // GAME_INDEX is the row position, not the item's index field; GAME_TYPE falls back to
            // 0 for a null item. The result comes back to the adapter's activity under request
            // code 110.
            intent.putExtra("GAME_INDEX", positionForView);
            intent.putExtra("GAME_TYPE", type);
            this.adapter.activity.startActivityForResult(intent, 110);
        }
    }
}

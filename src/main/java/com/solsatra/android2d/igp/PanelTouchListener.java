/*
 * Handles touches on the IGP panel's controls. A press shows the pressed image. The release
 * restores the normal image and, if the finger is still over the control, acts on it: the close
 * button, the play-now button and the welcome page close the panel, and the more-game image opens
 * a URL through an ACTION_VIEW intent when IGP.operatorUrlValid is set.
 */
package com.solsatra.android2d.igp;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.solsatra.android.GloftRF14.R;

final class PanelTouchListener implements View.OnTouchListener
{
    private IGP owner;

    PanelTouchListener(final IGP owner) {
        this.owner = owner;
    }

    /**
     * Only the three groups of ids change anything; other ids are ignored. For the more-game
     * images nothing changes while IGP.operatorUrlValid is false, and a null bitmap leaves the
     * current image in place.
     */
    private void setPressedState(final int touchedId, final boolean showPressed) {
        if ((touchedId == R.id.wigp_img_more_game_background_wigp || touchedId == R.id.wigp_img_more_game_background) && IGP.operatorUrlValid) {
            if (showPressed) {
                if (IGP.moreGameLogo != null) {
                    this.owner.moreGameBackgroundView.setImageBitmap(IGP.moreGameLogo);
                }
            }
            else if (IGP.moreGameBackground != null) {
                this.owner.moreGameBackgroundView.setImageBitmap(IGP.moreGameBackground);
            }
        }
        else if (touchedId == R.id.wigp_btn_main_close) {
            if (showPressed) {
                this.owner.closeButton.setBackgroundResource(R.drawable.wigp_style_button_close_press);
            }
            else {
                this.owner.closeButton.setBackgroundResource(R.drawable.wigp_style_button_close);
            }
        }
        else if (touchedId == R.id.wigp_img_play_now || touchedId == R.id.wigp_layout_welcome_page) {
            if (showPressed) {
                this.owner.playNowButton.setBackgroundResource(R.drawable.wigp_style_button_play_press);
            }
            else {
                this.owner.playNowButton.setBackgroundResource(R.drawable.wigp_style_button_play);
            }
        }
    }

    @Override
    public final boolean onTouch(final View view, final MotionEvent motionEvent) {
        final int id = view.getId();
        // Masking drops the pointer index.
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                this.setPressedState(id, true);
                // Returning true on the press is what makes Android send this listener the later
                // events of the gesture, the release among them.
                return true;
            }
            case MotionEvent.ACTION_UP: {
                this.setPressedState(id, false);
                // The play-now button is hit-tested against the welcome page
                if (IGP.containsPoint(motionEvent.getRawX(), motionEvent.getRawY(), (id == R.id.wigp_img_play_now) ? this.owner.welcomePage : view)) {
                    if (id == R.id.wigp_btn_main_close) {
                        this.owner.close();
                    }
                    else if (id == R.id.wigp_img_play_now || id == R.id.wigp_layout_welcome_page) {
                        this.owner.close();
                    }
                    else if ((id == R.id.wigp_img_more_game_background_wigp || id == R.id.wigp_img_more_game_background) && IGP.operatorUrlValid) {
                        // The link comes from IGP.getGameUrl, called with IGP.totalCount as its
                        // argument.
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(IGP.getGameUrl(IGP.totalCount)));
                        this.owner.startActivity(intent);
                    }
                    break;
                }
                break;
            }
            default:
                break;
        }
        // Every action except the press returns false; other actions, such as move or cancel,
        // change nothing.
        return false;
    }
}

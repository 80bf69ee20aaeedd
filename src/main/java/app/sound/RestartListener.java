/*
 * When playback completes, marks the player's state as loaded (300) and rewinds to the start; if
 * seeking throws, the state drops to 0.
 */
package app.sound;

import android.media.MediaPlayer;

final class RestartListener implements MediaPlayer.OnCompletionListener {

	private SoundPlayer player;

	RestartListener(SoundPlayer soundPlayer) {
		this.player = soundPlayer;
	}

	@Override
	public final void onCompletion(MediaPlayer mediaPlayer) {
		player.loadState = 300;
		try {
			mediaPlayer.seekTo(0);
		} catch (Exception e) {
			player.loadState = 0;
		}
	}
}

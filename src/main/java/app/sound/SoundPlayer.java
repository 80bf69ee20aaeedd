/*
 * Plays one sound from a temporary file. The constructor stores the bytes and keeps the file name,
 * prefetch builds and prepares a MediaPlayer on that file, start and stop move between ready and
 * playing, reset releases the player but keeps the file, and close also deletes the file. start
 * prefetches on its own, and the other calls check for a player or a state first, so no fixed call
 * order is needed before close.
 */
package app.sound;

import android.media.MediaPlayer;

import com.solsatra.android.wrapper.AppContextHolder;

import java.io.IOException;
import java.io.InputStream;

/**
 * MediaControl over a MediaPlayer, for longer sounds; RestartListener rewinds it when it ends.
 * States as in SoundClip: 0 not prepared, 300 ready, 400 playing.
 */
public final class SoundPlayer implements MediaControl {

	int loadState;
	private boolean looping;
	private MediaPlayer mediaPlayer;
	private String tempFileName;

	public SoundPlayer(InputStream in) throws IOException {
		tempFileName = SoundClip.writeTempFile(in);
	}

	@Override
	public final void close() {
		reset();
		// Removes the file that prefetch reads, so once closed the player cannot be prepared
		// again.
		AppContextHolder.getContext().deleteFile(tempFileName);
	}

	/**
	 * Moves to position, a MIDP media time in microseconds, and returns it.
	 */
	@Override
	public final long setMediaTime(long position) {
		if (mediaPlayer != null) {
			// Microseconds to milliseconds: 2,500,000 becomes 2500.
			mediaPlayer.seekTo((int) (position / 1000));
		}
		return position;
	}

	@Override
	public final int getState() {
		return loadState;
	}

	/**
	 * @param loops 0 or 1 plays once; any other value loops
	 */
	@Override
	public final void setRepeatMode(int loops) {
		// The value is stored so that a player made later by prefetch gets the same setting; -1
		// and 3 both loop without end.
		looping = loops < 0 || loops > 1;
		if (mediaPlayer != null) {
			mediaPlayer.setLooping(looping);
		}
	}

	@Override
	public final void start() {
		prefetch();
		// A failed prefetch leaves the state at 0, so start then does nothing.
		if (loadState >= 300) {
			mediaPlayer.start();
			loadState = 400;
		}
	}

	/**
	 * Pauses, so that start goes on from the same place.
	 */
	@Override
	public final void stop() {
		if (loadState == 400) {
			mediaPlayer.pause();
			loadState = 300;
		}
	}

	@Override
	public final void prefetch() {
		if (mediaPlayer != null) {
			return;
		}
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(AppContextHolder.getContext().getFileStreamPath(tempFileName)
					.getPath());
			mediaPlayer.setOnCompletionListener(new RestartListener(this));
			mediaPlayer.setLooping(looping);
			// prepare blocks until the file is ready; any failure in this block goes through
			// reset, which releases the half-built player.
			mediaPlayer.prepare();
			loadState = 300;
		} catch (Exception e) {
			reset();
		}
	}

	/**
	 * Releases the MediaPlayer and keeps the temp file, so that prefetch can prepare it again.
	 */
	@Override
	public final void reset() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		loadState = 0;
	}
}

/*
 * Turns a sound's byte stream into a MediaControl, picking the player class from the static
 * mediaType, which has to be set before each call; a failure to store the bytes comes back as
 * null, so every caller has to check the result.
 */
package app.micro.media;

import app.sound.MediaControl;
import app.sound.SoundClip;
import app.sound.SoundPlayer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Builds the player for a sound's bytes, in the role of MIDP's Manager.createPlayer.
 */
public final class MediaFactory {
	/**
	 * Type of the next sound, set through GLLib.setMediaType: 0 is a short sample, played through
	 * SoundPool (SoundClip); any other is a longer track, played through MediaPlayer (SoundPlayer).
	 */
	public static int mediaType;

	/**
	 * Returns null when the bytes cannot be stored.
	 */
	public static MediaControl createPlayer(InputStream in) {
		try {
			if (mediaType == 0) {
				return new SoundClip(in);
			}
			return new SoundPlayer(in);
		} catch (IOException e) {
			return null;
		}
	}
}

/*
 * Plays short sounds through one shared static SoundPool: each clip copies its bytes to a temp
 * file, loads that file into the pool and tracks a load state of 0 (none or failed), 300 (loaded)
 * or 400 (started). Every loading clip joins a static list and becomes the pool's load listener,
 * so the callback finds the matching clip by sample id. start waits for loading up to a timeout,
 * and release ends the shared pool for every clip.
 */
package app.sound;

import android.media.AudioManager;
import android.media.SoundPool;

import com.solsatra.android.wrapper.AppContextHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class SoundClip implements MediaControl, SoundPool.OnLoadCompleteListener {

	private int sampleId;
	private boolean looping;
	/**
	 * Ids returned by each play call; stop stops all of them, while close and reset clear the
	 * list.
	 */
	private ArrayList streamIds;
	private String tempFileName;
	private static boolean enabled = false;
	private static int maxStreams = 10;
	private static int sampleQuality = 100;
	private static SoundPool soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, sampleQuality);
	private static ArrayList instances = new ArrayList();
	private static long prepareTimeoutMillis = 1000L;
	private int loadState;

	/**
	 * Keeps the sound bytes in a temp file, which close deletes, and starts loading them into the
	 * pool.
	 */
	public SoundClip(InputStream in) throws IOException {
		tempFileName = writeTempFile(in);
		streamIds = new ArrayList();
		prefetch();
	}

	/**
	 * Copies the bytes to a new file in the app's files folder and returns its name.
	 */
	static String writeTempFile(InputStream in) throws IOException {
		File file = File.createTempFile("sound", null, AppContextHolder.getContext().getFilesDir());
		FileOutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[4096];
			// Copies until read returns 0 or -1; the input stream is left open.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
		return file.getName();
	}

	public static void release() {
		try {
			soundPool.release();
		} catch (Exception e) {
		}
		soundPool = null;
	}

	@Override
	public final void close() {
		try {
			looping = false;
			soundPool.unload(sampleId);
			sampleId = 0;
			streamIds.clear();
			AppContextHolder.getContext().deleteFile(tempFileName);
			loadState = 0;
			instances.remove(this);
		} catch (Exception e) {
		}
	}

	@Override
	public final long setMediaTime(long position) {
		return 0L;
	}

	@Override
	public final int getState() {
		// A zero sample id means nothing is loaded, so 0 is reported whatever loadState holds.
		if (sampleId != 0) {
			return loadState;
		}
		return 0;
	}

	@Override
	public final void setRepeatMode(int loops) {
		// Example: once looping, loops of 5 or -1 return early, while 0 or 1 always turns looping
		// off.
		if ((looping) && ((loops > 1) || (loops < 0))) {
			return;
		}
		if ((loops <= 1) && (loops >= 0)) {
			looping = false;
			return;
		}
		looping = true;
	}

	/**
	 * Loads the temp file into the pool unless it is loaded; after reset it loads it again.
	 */
	@Override
	public final void prefetch() {
		if (sampleId == 0) {
			instances.add(this);
			// The pool keeps a single listener, so the newest clip receives every callback and
			// searches instances for the clip that owns the id.
			soundPool.setOnLoadCompleteListener(this);
			sampleId = soundPool.load(AppContextHolder.getContext().getFileStreamPath(tempFileName)
					.getPath(), 1);
		}
	}

	@Override
	public final void reset() {
		try {
			soundPool.unload(sampleId);
			sampleId = 0;
			streamIds.clear();
			looping = false;
			loadState = 0;
			instances.remove(this);
		} catch (Exception e) {
		}
	}

	@Override
	public final void onLoadComplete(SoundPool pool,
			int soundId, int status) {
		for (int i = 0; i < instances.size(); i++) {
			if (((SoundClip) instances.get(i)).sampleId != soundId) {
				continue;
			}
			// Status 0 means the load succeeded.
			if (status == 0) {
				((SoundClip) instances.get(i)).loadState = 300;
			} else {
				((SoundClip) instances.get(i)).loadState = 0;
			}
		}
	}

	@Override
	public final void start() {
		if (sampleId != 0) {
			try {
				// With the 1000 ms timeout, a clip still loading after one second throws, which
				// the catch swallows, so nothing plays and the state stays below 300.
				long startTime = System.currentTimeMillis();
				// Busy-wait until the sample has loaded or the timeout expires
				while ((loadState < 300)
						&& (System.currentTimeMillis() - startTime < prepareTimeoutMillis)) {
				}
				if (loadState < 300) {
					throw new Exception("error for loading");
				}
				streamIds
						.add(new Integer(soundPool.play(sampleId, 1.0F, 1.0F, 1,
								looping ? -1 : 0, 1.0F)));
				loadState = 400;
			} catch (Exception e) {
			}
		}
	}

	@Override
	public final void stop() {
		looping = false;
		// A started clip goes back to 300 so a later start passes the load check; other states are
		// left as they are.
		if (loadState == 400) {
			loadState = 300;
		}
		for (int i = 0; i < streamIds.size(); i++) {
			soundPool.stop(((Integer) streamIds.get(i)).intValue());
		}
	}
}

/*
 * Builds sound players from the bundled tone.wav through MediaFactory and checks what each leaves
 * on disk and in the platform shadows. The static MediaFactory.mediaType picks the kind: type 0
 * gives a SoundClip on a static SoundPool, and type 1 gives a SoundPlayer on MediaPlayer. The pool
 * is reached by reflection so the temp file can be marked loaded, and MediaPlayer is advanced by
 * idling the main looper. The asserted states are 300 once ready, 400 while playing and 0 after
 * reset or close.
 */
package app.sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.SoundPool;
import android.os.Looper;

import app.micro.media.MediaFactory;
import com.solsatra.android.wrapper.AppContextHolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    private Application app;
    private byte[] tone;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.context = app;
        // The raw bytes are kept so each test can feed them in as a stream and compare them with
        // the temp file.
        try (InputStream in = app.getAssets().open("tone.wav")) {
            tone = in.readAllBytes();
        }
    }

    /** Builds a player of the given media type from the tone's bytes; returns its temp file. */
    private File create(int type, MediaControl[] player) throws Exception {
        // Static, so it also decides any later createPlayer call until it is changed.
        MediaFactory.mediaType = type;
        player[0] = MediaFactory.createPlayer(new ByteArrayInputStream(tone));
        File[] files = app.getFilesDir().listFiles();
        assertEquals(1, files.length);
        // The stream is copied byte for byte into the single file in the files directory, and that
        // file's path is what the player loads.
        assertArrayEquals(tone, Files.readAllBytes(files[0].toPath()));
        return files[0];
    }

    private static ShadowSoundPool pool() throws Exception {
        // The pool is a private static field of SoundClip; field.get(null) works only because the
        // field is static.
        Field field = SoundClip.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        return shadowOf((SoundPool) field.get(null));
    }

    @Test
    public void aClipLoadsPlaysOnceOrLoopingStopsAndCloses() throws Exception {
        MediaControl[] made = new MediaControl[1];
        File file = create(0, made);
        MediaControl clip = made[0];
        assertTrue(clip instanceof SoundClip);
        // Robolectric's pool does not finish loading on its own; marking the path loaded is what
        // moves the clip to 300.
        pool().notifyPathLoaded(file.getPath(), true);
        assertEquals(300, clip.getState());

        clip.setRepeatMode(1);
        clip.start();
        clip.setRepeatMode(-1);
        clip.start();
        assertEquals(400, clip.getState());
        List<ShadowSoundPool.Playback> plays = pool().getPathPlaybacks(file.getPath());
        // SoundPool's loop argument counts extra repeats, so repeat mode 1 becomes loop 0 (play
        // once) and -1 becomes loop -1 (endless).
        assertEquals(0, plays.get(0).loop);
        assertEquals(-1, plays.get(1).loop);

        clip.stop();
        // After stop the clip is back at 300, not 0, so it stays loaded.
        assertEquals(300, clip.getState());
        clip.close();
        assertEquals(0, clip.getState());
        // close deletes the temp file, unlike reset in the next test.
        assertFalse(file.exists());
    }

    @Test
    public void aResetClipKeepsItsFileAndLoadsAgainOnPrefetch() throws Exception {
        MediaControl[] made = new MediaControl[1];
        File file = create(0, made);
        MediaControl clip = made[0];
        pool().notifyPathLoaded(file.getPath(), true);
        // reset drops the clip to 0 but, unlike close, leaves its file in place for the next
        // prefetch.
        clip.reset();
        assertEquals(0, clip.getState());
        clip.start();
        // A start in state 0 plays nothing and does not throw.
        assertTrue(pool().getPathPlaybacks(file.getPath()).isEmpty());

        // prefetch loads the same path again, which works only because reset kept the file.
        clip.prefetch();
        pool().notifyPathLoaded(file.getPath(), true);
        clip.start();
        assertEquals(400, clip.getState());
        // Only the start after the reload counts as a playback.
        assertEquals(1, pool().getPathPlaybacks(file.getPath()).size());
    }

    @Test
    public void aTrackPlaysOnceThenRewindsOrLoopsAndPausesOnStop() throws Exception {
        // Every source reports a 250 ms duration, so idling for 300 ms runs past the end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
        MediaControl[] made = new MediaControl[1];
        File file = create(1, made);
        MediaControl track = made[0];
        assertTrue(track instanceof SoundPlayer);

        track.setRepeatMode(1);
        track.start();
        assertEquals(400, track.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Past the 250 ms end, a track set to play once is back at 300.
        assertEquals(300, track.getState());

        track.setRepeatMode(-1);
        track.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // A looping track is still at 400 after 1000 ms, four times its length.
        assertEquals(400, track.getState());
        track.stop();
        assertEquals(300, track.getState());

        track.close();
        assertEquals(0, track.getState());
        assertFalse(file.exists());
    }
}

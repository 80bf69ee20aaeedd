/*
 * Exercises the engine's sprite, tile and sound code on a real 480x320 bitmap drawn with native
 * graphics, so the tests can read drawn pixels back. setUp wraps the bitmap in a Graphics object
 * and hands it to GLLib, and sprites draw through GLLib. Each test builds placeholder
 * SpriteRenderer frames from a palette and a box size. The sound test must set the context and the
 * data path before calling initSound and loadSound. A sound queued by playSound starts only at the
 * next updateSound.
 */
package com.solsatra.android.GloftRF14.S480x320;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import app.sound.SoundClip;
import com.solsatra.android.wrapper.AppContextHolder;
import java.io.File;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineTest {
  private static final int RED = 0xff0000;
  private static final int BLUE = 0x0000ff;
  private Bitmap screen;
  private app.micro.ui.Graphics g;

  @Before
  public void setUp() {
    screen = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
    g = new app.micro.ui.Graphics(new Canvas(screen));
    GLLib.setGraphics(g);
  }

  /**
   * Drops the alpha byte, so colours compare as plain 0xRRGGBB values and an untouched pixel reads
   * 0.
   */
  private int rgb(int x, int y) {
    return screen.getPixel(x, y) & 0xffffff;
  }

  @Test
  public void animationAdvancesWithTimeLoopsOrFinishes() {
    // three frames of two units (80 ms) each; time given to advance counts from the next call
    AnimSprite once = new AnimSprite(new SpriteRenderer(new int[] {RED}, 2, 3, 2, 10, 20), 0, 0);
    once.setSequence(1, 1);
    int[] frames = new int[4];
    for (int i = 0; i < 4; i++) {
      once.advance(80);
      frames[i] = once.getFrame();
    }
    // The first advance still shows frame 0, because its time counts from the next call. Each
    // later 80 ms call moves one frame, and a sequence played once stops on its last frame, 2.
    assertEquals("[0, 1, 2, 2]", java.util.Arrays.toString(frames));
    assertTrue(once.isFinished());

    AnimSprite looping = new AnimSprite(new SpriteRenderer(new int[] {RED}, 1, 3, 2, 10, 20), 0, 0);
    looping.setSequence(0, -1);
    for (int i = 0; i < 4; i++) {
      looping.advance(80);
    }
    // Four calls on three frames wrap back to frame 0, and a looping sequence never reports
    // finished.
    assertEquals(0, looping.getFrame());
    assertFalse(looping.isFinished());

    // frames without time hold instead of hanging advance()
    AnimSprite still = new AnimSprite(new SpriteRenderer(new int[] {RED}, 1, 2, 0, 10, 20), 0, 0);
    still.setSequence(0, -1);
    still.advance(1000);
    still.advance(1000);
    assertEquals(0, still.getFrame());
  }

  @Test
  public void drawsPlaceholderFramesAtItsPositionFlippedAndInItsPalette() {
    AnimSprite sprite = new AnimSprite(new SpriteRenderer(new int[] {RED, BLUE}, 1, 1, 1, 20, 40), 100, 100);
    sprite.setSequence(0, -1);
    sprite.draw();
    // the box stands on (100, 100): x 90..109, y 60..99; its front strip is darker
    assertEquals(RED, rgb(92, 61));
    // The darker shade halves each channel of the palette colour: 0xff becomes 0x7f.
    assertEquals(0x7f0000, rgb(107, 98));
    // (100, 101) lies just below the box and (111, 80) just right of it, so both stay unpainted.
    assertEquals(0, rgb(100, 101));
    assertEquals(0, rgb(111, 80));

    sprite.setPosition(300, 100);
    sprite.setTransform(2);
    sprite.setPaletteOverride(1);
    sprite.draw();
    // Transform 2 mirrors the box, so the darker strip moves to the left edge at x 292. Palette
    // override 1 picks the second colour, blue.
    assertEquals(0x00007f, rgb(292, 80));
    assertEquals(BLUE, rgb(307, 80));

    // Ball's drawCell: straight to the screen when no tile cache is set up, in the set's own
    // palette, which the palette override changed for its draw only
    AnimSprite.init(480, 320);
    AnimSprite.drawSpriteFrame(sprite.getAnimation(), 0, 200, 300, 0);
    // The same 20x40 frame drawn standing on (200, 300) spans x 190..209 and y 260..299, so (192,
    // 280) lies inside it.
    assertEquals(RED, rgb(192, 280));
  }

  @Test
  public void tileLayerDrawsThroughItsCacheImage() {
    AnimSprite.init(48, 48);
    SpriteRenderer tiles = new SpriteRenderer(new int[] {RED}, 0, 2, 1, 24, 24);
    AnimSprite.initCell(0, new byte[] {2, 0, 2, 0}, new byte[] {0, 1, 1, (byte) 255}, null, tiles);
    // The clip covers the whole 48x48 cache area, so drawCells has no cell cut away.
    g.setClip(0, 0, 48, 48);
    AnimSprite.drawCells(g, 0);
    // Each of the four test points lies in a different 24-pixel cell. This one shows the full
    // colour, the next two show the darker shade, and the cell holding 255 draws nothing.
    assertEquals(RED, rgb(5, 5));
    assertEquals(0x7f0000, rgb(30, 5));
    assertEquals(0x7f0000, rgb(5, 30));
    assertEquals(0, rgb(30, 30));
    // x 50 lies past the 48-pixel width given to init, so nothing is drawn there.
    assertEquals(0, rgb(50, 5));
  }

  @Test
  public void soundsLoadFromThePackQueueAndPlay() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    AppContextHolder.context = app;
    AppContextHolder.appDataPath = "480x320/";
    GLLib.soundSuspended = false; // as the game in front leaves it
    AnimSprite.initSound();
    AnimSprite.loadSound("/sounds", 7);
    assertTrue(AnimSprite.hasSound(7));
    assertFalse(AnimSprite.hasSound(8));
    // The sample loadSound unpacked into the files directory; the shadow pool matches loads by
    // this path.
    File file = app.getFilesDir().listFiles()[0];
    Field field = SoundClip.class.getDeclaredField("soundPool");
    field.setAccessible(true);
    ShadowSoundPool pool = shadowOf((SoundPool) field.get(null));
    // The private static pool is reached by reflection and told the file has loaded, since the
    // shadow pool never loads samples on its own.
    pool.notifyPathLoaded(file.getPath(), true);

    AnimSprite.playSound(7, 1, 1);
    // playSound only queues the sound; nothing plays until the next updateSound.
    assertFalse(AnimSprite.isPlaying(0));
    AnimSprite.updateSound();
    assertTrue(AnimSprite.isPlaying(0));
    // SoundPool's loop value of 0 plays the sample once.
    assertEquals(0, pool.getPathPlaybacks(file.getPath()).get(0).loop);

    // nothing starts while sound is suspended
    AnimSprite.stopAllSounds();
    GLLib.soundSuspended = true;
    AnimSprite.playSound(7, 0, 1);
    AnimSprite.updateSound();
    GLLib.soundSuspended = false;
    assertFalse(AnimSprite.isPlaying(0));
    // Only the first playback reached the pool; the suspended request was dropped rather than held
    // until sound resumed.
    assertEquals(1, pool.getPathPlaybacks(file.getPath()).size());
  }
}

package com.solsatra.android.GloftRF14.S480x320;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.wrapper.AppContextHolder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameStateTest {
   @Before
   public void setUp() {
      AppContextHolder.context = RuntimeEnvironment.getApplication();
      AppContextHolder.appDataPath = "480x320/";
      AnimSprite.initSound();
      Level.setup(0);
   }

   private static Unit unitOf(int team, int slot) {
      Unit unit = new Unit();
      unit.slot = slot;
      Level.teams[team].units[slot] = unit;
      return unit;
   }

   @Test
   public void projectionTurnsBothWaysAndHeightGoesUp() {
      // an actor placed at a screen point stands on the ground under it, and is drawn there
      GameState.sprites[15] = new SpriteRenderer(new int[] {0xffffff}, 1, 1, 0, 4, 4);
      Ball post = new Ball();
      post.init(106, new int[] {1, 220, -360, 0}, false);
      assertEquals(40960, post.worldX);
      assertEquals(-25600, post.worldY);
      post.screenX = 0;
      post.screenY = 0;
      post.updateScreen();
      assertEquals(220, post.screenX);
      assertEquals(-360, post.screenY);
      post.worldZ = 2560;
      post.updateScreen();
      assertEquals(-370, post.screenY);
      assertEquals(2560, GameState.clampValue(-360, -370));
      // screen up is facing 1 (+x, -y), screen right facing 3 (+x, +y)
      GameState.projectPoint(256, -256, 0);
      assertEquals(1, GameState.projX);
      assertEquals(-3, GameState.projY);
      GameState.projectPoint(256, 256, 0);
      assertEquals(3, GameState.projX);
      assertEquals(1, GameState.projY);
   }

   @Test
   public void playerRatingsFromThePackBecomeLevels() {
      assertEquals("Reds", GameState.teamNames[0]);
      assertEquals("Blue 11", GameState.playerNames[1][10]);
      Unit keeper = unitOf(1, 0);
      Level.bindUnits();
      keeper.loadAttributes(-1, true);
      // the keeper's tackling is 71: level 3, stored as 7 - 3
      assertEquals(4, keeper.tackleLevel);
      assertEquals(GameState.playerData[1260 + 4], keeper.shotRating);
      assertEquals(0, GameState.levelOf(57));
      assertEquals(1, GameState.levelOf(58));
      assertEquals(7, GameState.levelOf(99));
      assertEquals(0, GameState.levelOf(-3));
   }

   @Test
   public void keysGiveEdgesAndDirections() {
      GameState.setKey(1, true);
      GameState.updateInput();
      assertTrue(GameState.isKeyTriggered(1));
      assertTrue(GameState.isKeyPressed(1));
      assertFalse(GameState.isKeyHeld(1));
      assertEquals(1, GameState.pressedDirection());
      assertEquals(-1, GameState.heldDirection());
      GameState.setKey(4, true);
      GameState.updateInput();
      assertFalse(GameState.isKeyTriggered(1));
      assertTrue(GameState.isKeyHeld(1));
      assertEquals(2, GameState.pressedDirection());
      assertEquals(1, GameState.heldDirection());
      GameState.setKey(1, false);
      GameState.setKey(4, false);
      GameState.updateInput();
      assertFalse(GameState.isKeyPressed(1));
      assertEquals(2, GameState.releasedDirection());
      assertEquals(-1, GameState.pressedDirection());
      assertEquals(3, GameState.keyToDirection('9'));
   }
}

/*
 * Checks that the team and player names and ratings loaded by Level.setup(0) turn into the levels
 * a unit carries. setUp must set the context and data path and call initSound before Level.setup.
 * unitOf puts a bare unit into a team slot so that bindUnits and loadAttributes can find it.
 * levelOf maps a rating to a level from 0 to 7.
 */
package com.solsatra.android.GloftRF14.S480x320;

import static org.junit.Assert.assertEquals;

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
   public void playerRatingsFromThePackBecomeLevels() {
      assertEquals("Reds", GameState.teamNames[0]);
      assertEquals("Blue 11", GameState.playerNames[1][10]);
      Unit keeper = unitOf(1, 0);
      Level.bindUnits();
      keeper.loadAttributes(-1, true);
      // the keeper's tackling is 71: level 3, stored as 7 - 3
      assertEquals(4, keeper.tackleLevel);
      assertEquals(GameState.playerData[1260 + 4], keeper.shotRating);
      // Ratings up to 57 give level 0 and 58 gives level 1. A rating of 99 reaches the top level,
      // 7, and a negative rating is clamped to 0.
      assertEquals(0, GameState.levelOf(57));
      assertEquals(1, GameState.levelOf(58));
      assertEquals(7, GameState.levelOf(99));
      assertEquals(0, GameState.levelOf(-3));
   }
}

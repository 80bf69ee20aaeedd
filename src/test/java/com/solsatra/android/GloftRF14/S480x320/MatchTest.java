/*
 * Plays the match inside a Robolectric GameActivity on a 480x320 landscape canvas. Time advances
 * in slices of the paused main looper, so the engine's posted ticks run, and key and touch events
 * arrive as a device would send them. The engine keeps its state in statics of Ball, Level, Unit
 * and GameState, which outlive each test. start therefore clears input left by earlier tests
 * before building the activity, and seeds both random generators once the activity exists. Tests
 * then move units and the ball directly, start restarts with Level.fireEvent, and poll in bounded
 * loops until the expected owner, score or restart state appears. Positions are whole units
 * shifted left by 8, so the centre spot's y of 1536 is 6 << 8.
 */
package com.solsatra.android.GloftRF14.S480x320;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import app.display.AppState;
import com.solsatra.android.wrapper.AppContextHolder;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The match in the game activity, as GameLauncher starts it on a 480x320 canvas. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MatchTest {
  /**
   * Built fresh for each test; its surface bitmap is what rgb reads.
   */
  private GameActivity game;

  @Before
  public void start() {
    // These statics are set before buildActivity, so the activity's setup sees the demo flag off
    // and the 480x320 canvas.
    AppState.isDemo = false;
    AppState.canvasWidth = 480;
    AppState.canvasHeight = 320;
    AppContextHolder.appDataPath = "480x320/";
    RuntimeEnvironment.setQualifiers("+land");
    // the fire key, the charge and the touch direction that an earlier test left
    GameState.setKey(11, false);
    GameState.queuedDirection = -1;
    Unit.keyCommand = 0;
    // setup() runs the activity through create and resume, so the kick-off is already arranged
    // when this returns.
    game = Robolectric.buildActivity(GameActivity.class).setup().get();
    // the sound pool reports its samples loaded, as a device does in the background
    try {
      java.lang.reflect.Field pool = app.sound.SoundClip.class.getDeclaredField("soundPool");
      pool.setAccessible(true);
      // Every sample the activity unpacked is reported loaded; without this no sound would ever
      // start playing.
      for (java.io.File file : game.getFilesDir().listFiles()) {
        shadowOf((android.media.SoundPool) pool.get(null)).notifyPathLoaded(file.getPath(), true);
      }
      // the engine's dice fall the same way on every run
      for (Class<?> owner : new Class<?>[] {GameState.class, GLLib.class}) {
        java.lang.reflect.Field rng = owner.getDeclaredField("rng");
        rng.setAccessible(true);
        ((java.util.Random) rng.get(null)).setSeed(1);
      }
      // and no slide tackle of an earlier test holds the computer's back for its 2 s (canEngage)
      java.lang.reflect.Field lastEngage = Unit.class.getDeclaredField("lastEventTime");
      lastEngage.setAccessible(true);
      lastEngage.set(null, 0L);
    } catch (ReflectiveOperationException e) {
      // A missing field fails the test at once, instead of letting it run on state left by an
      // earlier test.
      throw new AssertionError(e);
    }
  }

  /**
   * idleFor moves the looper's clock forward and runs whatever falls due in that span. The tests
   * treat 40 ms as one tick, so play(200) covers five ticks.
   */
  private static void play(int ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private int rgb(int x, int y) {
    return game.surface.getPixel(x, y) & 0xffffff;
  }

  @Test
  public void theMatchStartsWithTeamZeroKickingOffFromTheCentre() {
    // the ball, the two nets, the referee and the two linesmen standing by and the two teams of
    // eleven, their keepers of kind 101
    assertSame(Ball.ball, Ball.actors[0]);
    // 1 ball + 2 nets + 1 referee + 2 linesmen + 22 players = 28 actors.
    assertEquals(28, Ball.actorCount);
    for (int t = 0; t < 2; t++) {
      Level board = Level.teams[t];
      // Ball.keepers holds the two linesmen, of kind 102. They are distinct from each team's own
      // keeper, which sits in slot 0.
      assertEquals(102, Ball.keepers[t].kind);
      assertEquals(101, board.keeper.kind);
      assertSame(board.units[0], board.keeper);
      for (Unit unit : board.units) {
        assertSame(board, unit.board);
        assertSame(Level.teams[1 - t], unit.opponentBoard);
        assertTrue(unit.shotRating > 50);
        // Team 0 lines up on negative x and team 1 on positive x.
        assertEquals(t == 0, unit.worldX < 0);
      }
    }
    // setPieceState 1 is the kick-off, here taken by team 0 on the centre spot, (0, 6 << 8).
    assertEquals(1, Level.setPieceState);
    assertSame(Level.teams[0], Level.setPieceTeam);
    assertEquals(0, Ball.ball.worldX);
    assertEquals(1536, Ball.ball.worldY);
    // after the first ticks, with the camera on the ball: a white ball in the middle, team 0's
    // taker in red beside it, team 1 in blue on the right
    play(200);
    // The ball is white at (239, 157), next to the screen centre (240, 160), because the camera
    // follows it.
    assertEquals(0xffffff, rgb(239, 157));
    assertEquals(0xe02020, rgb(222, 150));
    assertEquals(0x2050ff, rgb(440, 260));
    // A point clear of players shows the grass colour.
    assertEquals(0x2e8b3a, rgb(100, 100));
  }

  @Test
  public void aBallInTheNetIsAGoalThenTheOtherTeamKicksOff() {
    // Index 2 of teamStats counts a team's goals; the goal must add exactly one to it.
    int goals = GameState.teamStats[0][2];
    Unit.ballOwner.deselect();
    // The ball runs from (480, 0) toward x 533, past the goal line at x 528 (135168 is 528 << 8),
    // so team 0 scores in team 1's goal.
    Ball.placeBall(480 << 8, 0);
    Ball.launchBall(0, 533 << 8, 0, 0, -1, -1);
    // Polls at most 50 ticks, 2 s, and stops as soon as the score changes.
    for (int i = 0; i < 50 && Level.teams[0].score == 0; i++) play(40);
    assertEquals(1, Level.teams[0].score);
    assertEquals(0, Level.teams[1].score);
    assertEquals(goals + 1, GameState.teamStats[0][2]);
    assertEquals(1, Level.setPieceState);
    // The side that conceded takes the next kick-off.
    assertSame(Level.teams[1], Level.setPieceTeam);
    // the view holds on the goal for a second
    int heldX = GameState.cameraX;
    play(40);
    assertEquals(heldX, GameState.cameraX);
  }

  @Test
  public void afterAGoalBothTeamsStandInTheirHalvesAndTheOtherTeamsTakerKicksOff() {
    Unit.ballOwner.deselect();
    // These two units are placed in the wrong halves, so the check below shows that the restart
    // moved everyone back.
    Level.teams[0].units[6].worldX = 200 << 8;
    Level.teams[1].units[6].worldX = -200 << 8;
    Ball.placeBall(480 << 8, 0);
    Ball.launchBall(0, 533 << 8, 0, 0, -1, -1);
    for (int i = 0; i < 50 && Level.teams[0].score == 0; i++) play(40);
    // set up as the first kick-off: the taker on the ball at the spot
    Unit taker = Level.teams[1].units[10];
    assertSame(taker, Unit.ballOwner);
    assertEquals(0, Ball.ball.worldX);
    assertEquals(1536, Ball.ball.worldY);
    for (int t = 0; t < 2; t++) {
      for (Unit unit : Level.teams[t].units) assertEquals(t == 0, unit.worldX < 0);
    }
    // Up to 100 ticks, 4 s, for the computer's taker to play the kick-off. lastOwner still names
    // it once the ball is free.
    for (int i = 0; i < 100 && Level.setPieceState != 0; i++) play(40);
    assertEquals(0, Level.setPieceState);
    assertSame(taker, Unit.lastOwner);
  }

  @Test
  public void theBallOutOfPlayGivesAThrowInAGoalKickOrACorner() {
    // States 3, 4 and 5 are the throw-in, the goal kick and the corner. In the first row team 1
    // plays the ball over the side line at x 100, so team 0 throws in from (100, 345). In the
    // second row team 0 plays it past x 528, so team 1 takes a goal kick from (zoneSize, 40). In
    // the third row team 1 plays it over its own goal line, so team 0 takes a corner from (525,
    // 334).
    int[][] cases = {
      // last touch by team, ball from x, y to x, y: the restart, the team that takes it, its spot
      {1, 100, 300, 100, 400, 3, 0, 100 << 8, 88320},
      {0, 480, 150, 600, 150, 4, 1, GameState.zoneSize << 8, 10240},
      {1, 480, 150, 600, 150, 5, 0, 134400, 85504},
    };
    for (int[] c : cases) {
      // Each case starts from a loose ball, whatever the case before it left behind.
      if (Unit.ballOwner != null) Unit.ballOwner.deselect();
      // The team of the last owner decides which side gets the restart.
      Unit.lastOwner = Level.teams[c[0]].units[10];
      Ball.placeBall(c[1] << 8, c[2] << 8);
      Ball.launchBall(0, c[3] << 8, c[4] << 8, 0, -1, -1);
      play(1000);
      assertEquals(c[5], Level.setPieceState);
      assertSame(Level.teams[c[6]], Level.setPieceTeam);
      assertEquals(c[7], Ball.ball.worldX);
      assertEquals(c[8], Ball.ball.worldY);
    }
  }

  @Test
  public void theHumansUnitTakingItsCornerFacingOutKeepsItAndTheFireKeyPlaysItIn() {
    // A corner for team 0 at the top corner spot, (525, -334).
    Level.fireEvent(5, 0, 134400, -85504);
    Unit unit = Level.teams[0].units[9];
    // The unit starts 25 units left of the spot, on the same y.
    unit.worldX = 500 << 8;
    unit.worldY = -334 << 8;
    // up and right run the unit at the ball facing over the goal line, and carry it past the line
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    // The arrows stay held until the unit owns the ball, for at most 2 s.
    for (int i = 0; i < 50 && Unit.ballOwner == null; i++) play(40);
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
    play(1000);
    // 768 is 3 << 8, so the ball lies more than 3 units past the goal line at 528 << 8.
    assertTrue(Ball.ball.worldX - 768 > 135168);
    assertEquals(5, Level.setPieceState);
    assertSame(Level.teams[0], Level.setPieceTeam);
    // Even past the line, the corner is not taken while the unit faces out, and the unit keeps the
    // ball.
    assertSame(unit, Unit.ballOwner);
    // turned into the pitch, the fire key plays the corner, and the ball stays in play
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
    play(80);
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
    // Waits until the kick leaves the unit, then gives the ball 800 ms more to travel.
    for (int i = 0; i < 100 && Unit.ballOwner == unit; i++) play(40);
    play(800);
    assertEquals(0, Level.setPieceState);
    // 128000 is 500 << 8 and -80000 is -312.5 units, so the ball ends inside both lines near that
    // corner.
    assertTrue(Ball.ball.worldX < 128000 && Ball.ball.worldY > -80000);
  }

  @Test
  public void aPlayerSentToAPointTurnsRunsThereAndStops() {
    // the unit's idle and run animations loop: the tick's state machine acts at each loop's end
    Unit.ballOwner.deselect();
    Unit unit = Level.teams[1].units[5];
    // Lets the unit settle into its idle loop, so the position read next is a resting one.
    play(200);
    int x = unit.worldX, y = unit.worldY;
    // Sends the unit to the centre spot, (0, 0).
    unit.moveToward(0, 0, false);
    play(1000);
    assertEquals(7, unit.faceDir);
    assertEquals(1, unit.state);
    assertTrue(unit.worldX < x && unit.worldY < y);
    // it stops where the next step would take it away from the point
    play(4000);
    assertEquals(0, unit.state);
    assertTrue(Math.abs(unit.worldX) < 4 << 8 && Math.abs(unit.worldY) < 32 << 8);
  }

  @Test
  public void theUsersTakerTurnsToTheArrowAndPassesTheBallWithTheFireKey() {
    Unit taker = Level.teams[0].units[10];
    assertSame(taker, Unit.ballOwner);
    // The taker starts as its team's leader and holds the ball.
    assertTrue(taker.isLeader && taker.hasBall);
    // a kick in the restart's first five ticks still belongs to the play before it
    play(200);
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    play(80);
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
    // The right arrow turns the taker to direction 3.
    assertEquals(3, taker.faceDir);
    // a quick tap, released before a tick has passed
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
    // the taker runs on a little, then the kick takes the kick-off and lets the ball go
    for (int i = 0; i < 100 && Unit.ballOwner == taker; i++) play(40);
    assertEquals(null, Unit.ballOwner);
    assertEquals(0, Level.setPieceState);
    play(600);
    // The ball must end more than 60 units from the centre spot, (0, 6 << 8).
    assertTrue(GameState.approxLength(Ball.ball.worldX, Ball.ball.worldY - 1536) > 60 << 8);
  }

  @Test
  public void aFireKeyWhileTheBallIsBoundToTheUsersUnitLeavesTheNextPassToTheFireKey() {
    Unit taker = Level.teams[0].units[10];
    play(200);
    // the ball bound to the unit, as a run binds it (updateSelection): the fire key asks for a
    // pass (pendingAction 2), and the unit's stop lets the ball go again (resetAction)
    Unit.dribbler = taker;
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
    play(400);
    // After 400 ms the unit has stopped, and the ball is no longer bound to it.
    assertTrue(Unit.dribbler != taker);
    // the next press passes the kick-off
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
    for (int i = 0; i < 100 && Unit.ballOwner == taker; i++) play(40);
    assertEquals(0, Level.setPieceState);
    assertSame(taker, Unit.lastOwner);
  }

  @Test
  public void theKeysSteerTheHumansUnitNearestALooseBallAndItTakesTheBall() {
    Unit.ballOwner.deselect();
    // Forces open play, so no kick-off rule keeps the unit from the ball.
    Level.setPieceState = 0;
    Unit unit = Level.teams[0].units[6];
    // The ball lies 12 units right of and below unit 6, which makes it the human's nearest unit.
    Ball.placeBall(unit.worldX + (12 << 8), unit.worldY + (12 << 8));
    play(40);
    // One tick is enough for the leader selection to switch to this unit.
    assertSame(unit, Unit.leader);
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    for (int i = 0; i < 50 && Unit.ballOwner == null; i++) play(40);
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
    assertSame(unit, Unit.ballOwner);
    assertSame(unit, Unit.leader);
  }

  @Test
  public void theUsersPlayerRunsWithTheBallWhileAnArrowIsHeld() {
    Unit taker = Level.teams[0].units[10];
    int x = taker.worldX;
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    play(1000);
    // State 10 is the running-with-ball state this test expects while the arrow is held.
    assertEquals(10, taker.state);
    assertTrue(taker.worldX > x + (8 << 8));
    assertSame(taker, Unit.ballOwner);
    // The ball stays within 16 units of the runner, so it is carried rather than kicked away.
    assertTrue(GameState.approxLength(Ball.ball.worldX - taker.worldX, Ball.ball.worldY - taker.worldY) < 16 << 8);
  }

  @Test
  public void theRestartsTakerThatStopsRunningKeepsTheBallAtItsFeet() {
    Unit taker = Level.teams[0].units[10];
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    play(1000);
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
    // Waits up to 2 s for the taker to come to rest, then 2 s more, to show it stays at rest.
    for (int i = 0; i < 50 && taker.state != 0; i++) play(40);
    play(2000);
    assertEquals(0, taker.state);
    // Stopping does not take the kick-off; the restart is still state 1.
    assertEquals(1, Level.setPieceState);
    assertSame(taker, Unit.ballOwner);
    assertTrue(GameState.approxLength(Ball.ball.worldX - taker.worldX, Ball.ball.worldY - taker.worldY) < 8 << 8);
  }

  @Test
  public void theComputersPlayerNearestALooseBallChasesAndTakesIt() {
    Unit.ballOwner.deselect();
    Level.setPieceState = 0;
    Unit.shooter = Level.teams[0].units[10];
    Ball.placeBall(100 << 8, 40 << 8);
    // The ball rolls from (100, 40) toward (150, 40), into team 1's half.
    Ball.launchBall(0, 150 << 8, 40 << 8, 0, -1, -1);
    play(40);
    // After one tick team 1's chaser is its unit nearest the ball.
    assertSame(Unit.findNearestUnit(1, false), Unit.activeByTeam[1]);
    // the nearest changes as the ball rolls on; the team's chaser reaches it and takes it, the
    // others stay
    Unit chaser = null;
    for (int i = 0; i < 100 && Unit.ballOwner == null; i++) {
      // Read before each step, since the nearest unit can change as the ball rolls. The last value
      // read is the chaser at the moment the ball is taken.
      chaser = Unit.activeByTeam[1];
      play(20);
    }
    assertSame(chaser, Unit.ballOwner);
    assertSame(Level.teams[1].leader, chaser);
    // Unit 7 has not moved from y -75, so only the chaser went for the ball.
    assertEquals(-75 << 8, Level.teams[1].units[7].worldY);
  }

  @Test
  public void theComputersPlayerRunsAtTheGoalAndShootsFromRangeForAGoal() {
    Unit.ballOwner.deselect();
    Level.setPieceState = 0;
    Unit unit = Level.teams[1].units[6];
    unit.worldX = -200 << 8;
    unit.worldY = 20 << 8;
    Ball.placeBall(unit.worldX, unit.worldY);
    // Hands the ball to the computer's unit at (-200, 20), in team 0's half.
    Ball.setHolder(unit);
    play(1000);
    assertSame(unit, Unit.ballOwner);
    // After 1 s it has run more than 30 units toward team 0's goal at negative x.
    assertTrue(unit.worldX < -(230 << 8));
    // in range the shot flies at the human's goal, and in
    for (int i = 0; i < 150 && Level.teams[1].score == 0; i++) play(40);
    assertEquals(1, Level.teams[1].score);
  }

  @Test
  public void aShotAtTheKeeperIsSavedAndTheKeysSteerHim() {
    Unit.ballOwner.deselect();
    Level.setPieceState = 0;
    Unit.shooter = Level.teams[1].units[6];
    Ball.placeBall(-420 << 8, 0);
    // The ball flies from (-420, 0) toward x -540, past team 0's goal line, right at the keeper.
    Ball.launchBall(2, -540 << 8, 0, 0, -1, -1);
    play(600);
    assertSame(Level.teams[0].keeper, Unit.ballOwner);
    // A save makes the keeper the human's controlled unit.
    assertSame(Level.teams[0].keeper, Unit.leader);
    assertEquals(0, Level.teams[1].score);
  }

  @Test
  public void theComputerTakesItsGoalKickAndPassesToATeamMate() {
    // A goal kick for team 1 from (zoneSize, 40).
    Level.fireEvent(4, 1, GameState.zoneSize << 8, 10240);
    // its unit nearest the spot walks there and takes the ball
    for (int i = 0; i < 200 && Unit.ballOwner == null; i++) play(40);
    Unit taker = Unit.ballOwner;
    assertSame(Level.teams[1], taker.board);
    assertEquals(4, Level.setPieceState);
    // its pass takes the goal kick, and a team-mate takes the ball
    for (int i = 0; i < 200 && (Unit.ballOwner == null || Unit.ballOwner == taker); i++) play(40);
    assertEquals(0, Level.setPieceState);
    assertSame(Level.teams[1], Unit.ballOwner.board);
    assertTrue(Unit.ballOwner != taker);
  }

  @Test
  public void theComputersGoalKickIsTakenByItsNearestUnitSentToAPointOnItsGoalLineThatItCannotReach() {
    Unit.ballOwner.deselect();
    Level.setPieceState = 0;
    // a unit on the goal line sent past it: the point is clamped to the line, and the unit turns
    // to face over it
    Unit unit = Level.teams[1].units[1];
    // 135168 is 528 << 8, right on team 1's goal line.
    unit.worldX = 135168;
    unit.worldY = 0;
    // The target lies 200 units beyond that line.
    unit.moveToward(135168 + (200 << 8), -(60 << 8), false);
    play(1000);
    // its team's goal kick: the unit is the nearest to the spot
    Level.fireEvent(4, 1, GameState.zoneSize << 8, 10240);
    // Up to 500 ticks, 20 s: the kick must still be taken, even though the unit was sent somewhere
    // it cannot reach.
    for (int i = 0; i < 500 && Level.setPieceState == 4; i++) play(40);
    assertEquals(0, Level.setPieceState);
    assertSame(Level.teams[1], Unit.lastOwner.board);
  }

  @Test
  public void theUsersUnitWithATaskRunsOnTheArrowsToItsGoalKickAndTakesTheBall() {
    Unit.ballOwner.deselect();
    Level.setPieceState = 0;
    Unit unit = Level.teams[0].units[6];
    // Puts the unit 25 units from the carrier at (-405, 0), near the human's own goal.
    unit.worldX = -430 << 8;
    unit.worldY = -40 << 8;
    Unit carrier = Level.teams[1].units[6];
    carrier.worldX = -405 << 8;
    carrier.worldY = 0;
    Ball.placeBall(carrier.worldX, carrier.worldY);
    Ball.setHolder(carrier);
    // the fire key away from the carrier sets the unit a task (setTask), and at its goal kick
    // the first arrow turns it into pendingAction 1
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
    play(40);
    assertSame(unit, Unit.leader);
    // A goal kick for team 0 from the spot mirrored to its own end, (-zoneSize, -40).
    Level.fireEvent(4, 0, -(GameState.zoneSize << 8), -10240);
    // down and left: the unit runs to the spot and takes the ball
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
    for (int i = 0; i < 100 && Unit.ballOwner == null; i++) play(40);
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
    assertSame(unit, Unit.ballOwner);
    // The unit owns the ball, but the goal kick is still waiting to be taken.
    assertEquals(4, Level.setPieceState);
  }

  @Test
  public void theUsersUnitThatWonAClashPlaysItsKickOffWithTheFireKey() {
    Unit taker = Level.teams[0].units[10];
    // as a clash leaves its winner (assignAttacker): its team's chaser and the active unit
    taker.activate();
    Unit.activeUnit = taker;
    // the kick-off after the computer's goal (Ball.tickState)
    Level.fireEvent(1, 0, 0, 1536);
    play(200);
    assertSame(taker, Unit.ballOwner);
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
    for (int i = 0; i < 100 && Unit.ballOwner == taker; i++) play(40);
    assertEquals(0, Level.setPieceState);
    assertSame(taker, Unit.lastOwner);
  }

  @Test
  public void aBallTheHumanPlayedOverTheSideLineIsTheComputersThrowInAndItIsTaken() {
    Unit.ballOwner.deselect();
    Level.setPieceState = 0;
    // no shot: the last toucher is the human's unit that let the ball go
    Unit.shooter = null;
    Unit unit = Level.teams[0].units[8];
    // Making the unit the holder and then releasing it leaves the unit as the last toucher of a
    // free ball.
    Ball.setHolder(unit);
    unit.deselect();
    Ball.placeBall(unit.worldX, -300 << 8);
    // The ball runs from y -300 toward y -400, over the side line.
    Ball.launchBall(0, unit.worldX, -400 << 8, 0, -1, -1);
    for (int i = 0; i < 50 && Level.setPieceState == 0; i++) play(40);
    assertEquals(3, Level.setPieceState);
    assertSame(Level.teams[1], Level.setPieceTeam);
    // the computer's unit nearest the spot walks there and throws the ball in
    for (int i = 0; i < 250 && Level.setPieceState == 3; i++) play(40);
    assertEquals(0, Level.setPieceState);
    assertSame(Level.teams[1], Unit.lastOwner.board);
  }

  @Test
  public void theFireKeyBesideTheComputersCarrierTacklesItAndWinsTheBall() {
    Unit.ballOwner.deselect();
    Level.setPieceState = 0;
    Unit carrier = Level.teams[1].units[6];
    carrier.worldX = 100 << 8;
    carrier.worldY = 0;
    Ball.placeBall(carrier.worldX, 0);
    Ball.setHolder(carrier);
    // the human's unit in the carrier's way to the human's goal: the fire key once the ball is
    // within its reach
    Unit unit = Level.teams[0].units[6];
    // The human's unit stands 24 units toward the human's goal from the carrier at x 100.
    unit.worldX = 76 << 8;
    unit.worldY = 0;
    // 1280 is 5 << 8. The check on i forces at least one tick before distance is read, because
    // distance is only set by a tick.
    for (int i = 0; i < 50 && (i == 0 || unit.distance > 1280); i++) play(40);
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
    for (int i = 0; i < 100 && Unit.ballOwner == carrier; i++) play(40);
    assertSame(unit, Unit.ballOwner);
    // State 9 is the state a unit is left in after losing the ball to a tackle; the next test
    // expects it too.
    assertEquals(9, carrier.state);
  }

  @Test
  public void theComputersNearestPlayerGoesForTheHumansCarrierAndTacklesItForTheBall() {
    Unit.ballOwner.deselect();
    Level.setPieceState = 0;
    Unit unit = Level.teams[0].units[6];
    unit.worldX = 100 << 8;
    unit.worldY = 40 << 8;
    Ball.placeBall(unit.worldX, unit.worldY);
    Ball.setHolder(unit);
    // Up to 200 ticks, 8 s, for the computer to reach the carrier and tackle it.
    for (int i = 0; i < 200 && Unit.ballOwner == unit; i++) play(40);
    // brought down by a tackle that wins the ball, in open play
    assertSame(Level.teams[1], Unit.ballOwner.board);
    assertEquals(0, Level.setPieceState);
    assertEquals(9, unit.state);
  }

  @Test
  public void theComputersRestartPassIsChasedAndTakenByItsReceiver() {
    // Restart state 6, the one an offside gives below, for team 1 at (100, 0).
    Level.fireEvent(6, 1, 100 << 8, 0);
    for (int i = 0; i < 200 && Unit.ballOwner == null; i++) play(40);
    Unit taker = Unit.ballOwner;
    for (int i = 0; i < 200 && Unit.ballOwner == taker; i++) play(40);
    // the team's chaser is the pass's receiver, not the taker nearer the ball
    play(40);
    Unit receiver = Unit.activeByTeam[1];
    assertSame(Level.teams[1], receiver.board);
    assertTrue(receiver != taker);
    for (int i = 0; i < 200 && Unit.ballOwner == null; i++) play(40);
    assertSame(receiver, Unit.ballOwner);
  }

  @Test
  public void theUsersShotWithTheZeroKeyFliesAtTheGoalAndBounces() {
    play(200);
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    play(1500);
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
    // The zero key shoots. The run beforehand carries the taker toward team 1's goal first.
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0));
    play(200);
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0));
    for (int i = 0; i < 100 && Unit.ballOwner != null; i++) play(40);
    // ballMode 2 lasts through the flight and its bounces, and the loop below runs while it holds.
    assertEquals(2, Ball.ballMode);
    int x = Ball.ball.worldX;
    // up, down to the grass and up again, on toward the other goal
    int ups = 0;
    // z holds the height from the step before. Every rise from 0 counts as one take-off, including
    // the first one from the ground.
    for (int i = 0, z = 0; i < 40 && Ball.ballMode == 2; i++, z = Ball.ball.worldZ) {
      play(40);
      if (z == 0 && Ball.ball.worldZ > 0) ups++;
    }
    assertTrue(ups >= 2);
    assertTrue(Ball.ball.worldX > x + (100 << 8));
  }

  @Test
  public void aChaserPastAllButOneOpponentWinningTheBallIsOffside() {
    Unit.ballOwner.deselect();
    Level.setPieceState = 0;
    // Index 5 of teamStats counts a team's offsides.
    int offsides = GameState.teamStats[1][5];
    // a team-mate plays the ball; onside: with team 0's outfield between it and the goal
    Ball.setHolder(Level.teams[1].units[9]);
    // A team-mate becomes the last toucher and lets the ball go, so the next player to take it
    // receives a team-mate's ball.
    Level.teams[1].units[9].deselect();
    Unit unit = Level.teams[1].units[6];
    unit.worldX = -100 << 8;
    // At x -100 the ball lies 4 units ahead of the unit, with team 0's outfield still nearer team
    // 0's goal.
    Ball.placeBall(unit.worldX + (4 << 8), unit.worldY);
    for (int i = 0; i < 50 && Unit.ballOwner == null; i++) play(40);
    assertSame(unit, Unit.ballOwner);
    assertEquals(0, Level.setPieceState);
    // past all of it, with only the keeper nearer the goal line, when a team-mate played the ball
    unit.deselect();
    unit = Level.teams[1].units[5];
    // x -450 is past all of team 0's outfield, leaving only the keeper nearer the goal line.
    unit.worldX = -450 << 8;
    Ball.placeBall(unit.worldX + (4 << 8), unit.worldY);
    for (int i = 0; i < 50 && Level.setPieceState == 0; i++) play(40);
    assertEquals(6, Level.setPieceState);
    assertSame(Level.teams[0], Level.setPieceTeam);
    assertEquals(offsides + 1, GameState.teamStats[1][5]);
  }

  @Test
  public void theLinesmenWalkTheFarTouchLineToTheHalfwayLineForTheKickOff() {
    Unit linesman = Ball.keepers[0];
    int x = linesman.worldX, y = linesman.worldY;
    // The linesman starts more than 32 units left of the halfway line.
    assertTrue(x < -(32 << 8));
    play(2000);
    assertTrue(linesman.worldX > x + (32 << 8) && linesman.worldX < 4 << 8);
    // After 2 s it has moved more than 32 units right but no more than 4 past x 0. Its y never
    // changes, since it walks along the touch line.
    assertEquals(y, linesman.worldY);
  }

  @Test
  public void keysAndTouchReachTheInputThatTheUnitsRead() {
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
    // The fire key reads as code 11 at once, before any tick has run.
    assertEquals(11, GLLib.pressedKeyCode());
    play(40);
    assertEquals(3, GameState.pressedDirection());
    // The fire key counts as triggered on the first tick after the press, and as held on the tick
    // after that.
    assertTrue(GameState.isKeyTriggered(11));
    play(40);
    assertTrue(GameState.isKeyHeld(11));
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
    play(40);
    // The released direction is reported on the tick after release, and the pressed direction
    // reads -1 once nothing is held.
    assertEquals(3, GameState.releasedDirection());
    assertEquals(-1, GameState.pressedDirection());

    // a finger up and left of the middle aims toward facing 0 (screen up-left); a tap fires
    View view = game.getWindow().getDecorView().findViewById(android.R.id.content);
    // The game view is the first child of the content frame.
    view = ((android.view.ViewGroup) view).getChildAt(0);
    long now = SystemClock.uptimeMillis();
    // A touch at a quarter of the width and an eighth of the height lies left of and above the
    // middle, (1/2, 1/2).
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 4f, view.getHeight() / 8f, 0));
    assertEquals(0, GameState.queuedDirection);
    assertTrue(GameState.aimX < 0 && GameState.aimY < 0);
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, view.getWidth() / 4f, view.getHeight() / 8f, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    // A tap in the middle is read as the fire key on the next tick.
    play(40);
    assertTrue(GameState.isKeyPressed(11));
  }

  @Test
  public void theHashKeyOnTheBallInTheOwnHalfAimsAtTheTeamMateFurthestUpInTheBandByItsGoal() {
    Unit taker = Level.teams[0].units[10];
    // Puts the taker at x -100, in its own half.
    taker.worldX = -100 << 8;
    play(200);
    // three team-mates in the band by the own goal, the last of them furthest up the pitch
    for (int i = 2; i <= 4; i++) {
      // i = 2, 3 and 4 give x -500, -450 and -400, all at y -20, so unit 4 is the furthest up.
      Level.teams[0].units[i].worldX = (-600 + 50 * i) << 8;
      Level.teams[0].units[i].worldY = -20 << 8;
    }
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POUND));
    play(40);
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_POUND));
    play(40);
    assertEquals(Level.teams[0].units[4].worldX, taker.targetX);
  }

  @Test
  public void theUsersUnitFacingUpPassesToTheTeamMateUpAndToItsLeft() throws ReflectiveOperationException {
    // no pass cursor that an earlier test's pass request left (attackPending)
    java.lang.reflect.Field cursor = Unit.class.getDeclaredField("attackPending");
    cursor.setAccessible(true);
    // Cleared by reflection because this private static survives from earlier tests and would skew
    // the pass.
    cursor.set(null, false);
    Unit taker = Level.teams[0].units[10];
    Unit mate = Level.teams[0].units[9];
    play(200);
    mate.worldX = taker.worldX - (60 << 8);
    // The mate stands 60 units left of and 60 units above the taker.
    mate.worldY = taker.worldY - (60 << 8);
    // up and left turn the taker to facing 0; the team-mate is in the sector beside it, 7
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
    // Holding the arrows for 400 ms turns the taker before the keys come up.
    play(400);
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
    assertEquals(0, taker.faceDir);
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
    for (int i = 0; i < 100 && Unit.ballOwner == taker; i++) play(40);
    assertSame(mate, Unit.passReceiver);
  }

  @Test
  public void theZeroKeyOfTheUsersUnitOffTheBallEndsItsChargeAndTheFireKeyIsReadAgain() {
    Unit.ballOwner.deselect();
    Level.setPieceState = 0;
    Unit unit = Level.teams[0].units[6];
    // The ball lies 40 units right of and below the unit, out of its reach, so the zero key
    // charges a shot with no ball at the feet.
    Ball.placeBall(unit.worldX + (40 << 8), unit.worldY + (40 << 8));
    unit.activate();
    play(40);
    // released, the charge leaves its shot as a request (pendingAction 4) and ends
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0));
    play(80);
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0));
    play(200);
    // After the 80 ms charge is released, keyCommand is back to 0.
    assertEquals(0, Unit.keyCommand);
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
    play(200);
    // The fire key is read again and leaves pendingAction 2.
    assertEquals(2, unit.pendingAction);
  }
}

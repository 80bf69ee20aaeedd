/*
 * Sets up a football match on static engine state and drives it from the main-thread Handler,
 * drawing every frame into an off-screen bitmap that a plain View copies to the display.
 * startMatch must run before the first tick or paint, because both walk Ball.actors and
 * Level.teams, which only startMatch fills. The loop Runnable chains itself: each run ticks,
 * paints the bitmap, invalidates the view and posts the next run, until onPause clears running or
 * the demo ends. Keys and touches do not act directly: they write GameState's key bits, aim and
 * queued direction, and the next tick reads them.
 */
package com.solsatra.android.GloftRF14.S480x320;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.display.AppState;
import app.micro.ui.Graphics;
import com.solsatra.android.GloftRF14.SmsLayoutModel;

/**
 * The game activity for the 480x320 data; GameLauncher finds it by the size in its name. It runs
 * the match: it sets up the actors as Ball.init expects them, ticks them every GLLib.frameTime ms
 * while it is in front, and draws the pitch and the actors into the game surface at the canvas size
 * GameLauncher chose, which lib.runtime.graphics.Screen scales and places on the display. The
 * demo clock stands still while it is in the background, and the match ends with the demo.
 */
public final class GameActivity extends AppState
{
    /**
     * Shared by paint, which draws into it through graphics, and GameView.onDraw, which hands the
     * finished frame to Screen.draw; it is created once, at the canvas size.
     */
    Bitmap surface;
    private Graphics graphics;
    private GameView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set only in onResume; cleared in onPause and by the loop itself, so a run that is already
     * queued after a pause returns without ticking.
     */
    private boolean running;
    private final Runnable loop = new Runnable()
    {
        public void run()
        {
            // On exit the loop does not post itself again, so only the next onResume can start it.
            if (!running || isDemo && SmsLayoutModel.demoEnded)
            {
                running = false;
                return;
            }
            tick(GLLib.frameTime);
            paint(graphics);
            view.invalidate();
            // The next run is posted after this frame's work is done, so the real period is
            // frameTime plus the time spent ticking and painting.
            handler.postDelayed(this, GLLib.frameTime);
        }
    };

    // team colours by palette index (p + 4) / 30: the keepers and the referee, team 0, team 1
    private static final int[] KIT = { 0xffe020, 0xe02020, 0x2050ff };
    // the ten outfield places of a team attacking +x, in whole world units
    private static final int[][] PLACES = { { -380, -200 }, { -380, -70 }, { -380, 70 }, { -380, 200 },
            { -220, -220 }, { -220, -75 }, { -220, 75 }, { -220, 220 }, { -60, -90 }, { -30, 60 } };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The bitmap and its Graphics must exist before the first paint below, and before GameView
        // can draw anything.
        surface = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        graphics = new Graphics(new Canvas(surface));
        startMatch();
        // This first paint means the view shows the kick-off at once, before onResume starts the
        // loop.
        paint(graphics);
        view = new GameView(this);
        setContentView(view);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (isDemo) SmsLayoutModel.resumeDemo();
        GLLib.soundSuspended = false;
        running = true;
        // Clearing any queued run first keeps a second onResume without a pause in between from
        // starting two chains at once.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, GLLib.frameTime);
    }

    @Override
    protected void onPause()
    {
        running = false;
        handler.removeCallbacks(loop);
        GLLib.soundSuspended = true;
        if (isDemo) SmsLayoutModel.pauseDemo();
        super.onPause();
    }

    /** The art, the sounds, the two boards and the actors, placed for the kick-off. */
    static void startMatch()
    {
        // The index into KIT is (p + 4) / 30: p 0 to 25 give 0, 26 to 55 give 1 and 56 to 85 give
        // 2, so 86 entries never index past the table.
        int[] kits = new int[86];
        for (int p = 0; p < kits.length; p++) kits[p] = KIT[(p + 4) / 30];
        for (int i = 0; i < GameState.sprites.length; i++)
        {
            // 0 and 2 the players and keepers, 9 the ball (palette 0 white, 1 its shadow)
            GameState.sprites[i] = i == 0 || i == 2 ? new SpriteRenderer(kits, 400, 4, 4, 14, 30)
                    : i == 9 ? new SpriteRenderer(new int[] { 0xffffff, 0x1a5a24 }, 40, 1, 0, 7, 7)
                    : i == 10 ? new SpriteRenderer(new int[] { 0xd8d8d8 }, 40, 2, 8, 12, 36)
                    : new SpriteRenderer(new int[] { 0x808080 }, 80, 2, 8, 24, 16);
        }
        for (int i = 0; i < GameState.sprites2.length; i++)
            GameState.sprites2[i] = new SpriteRenderer(new int[] { 0xc0e0ff }, 40, 2, 4, 10, 10);
        AnimSprite.init(Screen.screenSize[0], Screen.screenSize[1]);
        AnimSprite.initSound();
        // Sounds 0 to 43 are loaded from "/sounds" in order.
        for (int i = 0; i < 44; i++) AnimSprite.loadSound("/sounds", i);

        // The actor list is emptied and rebuilt before the level and the actors are set up, so a
        // restarted match begins without old actors.
        Ball.clearActors();
        Ball.initActors();
        Ball.resetPhase();
        Level.setup(0);
        // the marker that the ball's drawing shows while a keeper holds it
        GameState.ballMarker = new Unit();
        Ball.ball = new Ball();
        // The ball is the first actor added, so it sits at Ball.actors[0] and is the first to
        // tick.
        add(Ball.ball, 80, new int[] { 0, 0, 0, 0, 0 });
        // the nets, at the middle of each goal line: params[4] 0 is the -x one (sideBallB)
        for (int side = 0; side < 2; side++)
        {
            // fieldLeft is in whole units, so it is shifted into 8.8 first; projX and projY then
            // carry the net's projected position into its params.
            GameState.projectPoint((side == 0 ? -GameState.fieldLeft : GameState.fieldLeft) << 8, 0, 0);
            add(new Ball(), 34, new int[] { 10 + side, GameState.projX, GameState.projY, 0, side });
        }
        // the first kind 102 stands by on the near touch line; the next two are the linesmen
        // (Ball.keepers), one on each half of the far one
        Unit referee = new Unit();
        add(referee, 102, new int[] { 1, 0, 0, 0, 0 });
        // The unary minus binds before the shift: with sideLine 337 this is -(347) << 8, that is
        // -88832.
        referee.worldY = -(GameState.sideLine + 10) << 8;
        for (int t = 0; t < 2; t++)
        {
            Unit linesman = new Unit();
            add(linesman, 102, new int[] { 2 + t, 0, 0, 0, 0 });
            linesman.side = (byte)t;
            // Shifting by 7 rather than 8 halves the distance: with fieldLeft 528 each linesman
            // stands at x ±264 units, halfway to the goal line.
            linesman.worldX = (t == 0 ? -GameState.fieldLeft : GameState.fieldLeft) << 7;
            // Here + binds before <<, so this is (sideLine + 10) << 8, the mirror of the referee's
            // y.
            linesman.worldY = GameState.sideLine + 10 << 8;
            linesman.stop(true);
        }
        for (int t = 0; t < 2; t++)
        {
            Unit keeper = new Unit();
            // params[0] runs 4 for team 0's keeper and 15 for team 1's, with the outfield slots
            // after each, 5 to 14 and 16 to 25.
            add(keeper, 101, new int[] { 4 + t * 11, 0, 0, 0, 0 });
            keeper.slot = 0;
            Level.teams[t].units[0] = keeper;
            // slots 12 to 21 go to team 0 and 1 to 10 to team 1 (Ball.init)
            for (int slot = 1; slot < 11; slot++)
                add(new Unit(), 100, new int[] { 4 + t * 11 + slot, 0, 0, 0, t == 0 ? 11 + slot : slot });
        }
        // This binding runs only once every unit has been added, and before the loop below reads
        // board.units.
        Level.bindUnits();
        for (int t = 0; t < 2; t++)
        {
            Level board = Level.teams[t];
            for (int slot = 0; slot < 11; slot++)
            {
                board.units[slot].loadAttributes(-1, false);
                board.units[slot].updateStats(0);
            }
        }
        Unit.initFieldLimits();
        // Event 1 is the kick-off (see kickOff), fired once the units have their attributes.
        Level.fireEvent(1, 0, 0, 1536);
        GameState.projectPoint(Ball.ball.worldX, Ball.ball.worldY, 0);
        // With instant true, scrollTo sets an unlimited step, so the updateCamera call below lands
        // the camera on the ball in one go.
        GameState.scrollTo(true, GameState.projX, GameState.projY, 0, -1);
        GameState.updateCamera();
    }

    /**
     * Each kick-off (Level.fireEvent 1): both teams stand still in their places in their own
     * halves, and team's forward kicks off from the spot, facing the other goal with the ball at
     * its feet; a human team's taker is the user's current unit, the one the keys steer.
     */
    static void kickOff(int team)
    {
        for (int t = 0; t < 2; t++)
        {
            Level board = Level.teams[t];
            for (int slot = 0; slot < 11; slot++)
            {
                Unit unit = board.units[slot];
                // Slot 0 is the keeper, placed 20 units in front of its goal line; slots 1 to 10
                // read PLACES[slot - 1]. For the keeper, -(528 - 20) << 8 is -130048.
                unit.worldX = board.toLocal(slot == 0 ? -(GameState.fieldLeft - 20) << 8 : PLACES[slot - 1][0] << 8);
                unit.worldY = board.toLocal(slot == 0 ? 0 : PLACES[slot - 1][1] << 8);
                unit.resetAction();
            }
        }
        Level board = Level.teams[team];
        Unit taker = board.units[10];
        // The taker is placed at (-6, 6) whole units, beside the spot, after the loop above has
        // placed it with everyone else.
        taker.worldX = board.toLocal(-6 << 8);
        taker.worldY = 6 << 8;
        taker.setFacing(board.facingFor(2));
        if (board.controlType == 0)
        {
            Level.currentUnit = taker;
            taker.switchTo();
        }
        // The ball is given to the taker only after all the units have been placed.
        Ball.setHolder(taker);
    }

    private static void add(Ball actor, int kind, int[] params)
    {
        actor.init(kind, params, false);
        // The actor goes at index actorCount, which is then increased, so the order of add calls
        // is the order in which the actors tick.
        Ball.actors[Ball.actorCount++] = actor;
    }

    /** One tick of ms milliseconds, in the order the engine needs. */
    static void tick(int ms)
    {
        // GameState.tick latches the keys (updateInput) before the units update, and the pressed
        // and released keys are cleared at the end, so each one is seen by one tick only.
        GLLib.advanceTime(ms);
        GameState.tick(ms);
        Level.tick();
        for (int t = 0; t < 2; t++)
            for (int i = 0; i < Level.teams[t].units.length; i++) Level.teams[t].units[i].update();
        Unit.pairClash();
        Unit.checkClash();
        Unit.resolveClash();
        Unit.updateChase();
        for (int i = 0; i < Ball.keepers.length; i++) Ball.keepers[i].think();
        // the tick may append actors (Ball.tickState kind 210)
        for (int i = 0; i < Ball.actorCount; i++) Ball.actors[i].tickState();
        AnimSprite.updateSound();
        GLLib.clearPressedKey();
        GLLib.clearReleasedKey();
    }

    /** The frame: the pitch, then the actors by layer and from the back of the screen forward. */
    static void paint(Graphics g)
    {
        GLLib.setGraphics(g);
        GameState.beginFrame();
        paintPitch();
        // Sorting a copy leaves Ball.actors in its add order, which tick relies on.
        Ball[] order = new Ball[Ball.actorCount];
        System.arraycopy(Ball.actors, 0, order, 0, order.length);
        // Only actors of kind 80 and up refresh their screen position here; the others are drawn
        // where they already stand.
        for (int i = 0; i < order.length; i++) if (order[i].kind >= 80) order[i].updateScreen();
        java.util.Arrays.sort(order, new java.util.Comparator<Ball>()
        {
            public int compare(Ball a, Ball b)
            {
                // Lower layers come first; within a layer a smaller screenY is drawn first. For
                // example, at screenY 40 and 90 the actor at 90 is drawn later, over the other.
                return a.layer != b.layer ? a.layer - b.layer : a.screenY - b.screenY;
            }
        });
        for (int i = 0; i < order.length; i++) order[i].render(g);
        GLLib.setColor(0xffffff);
        g.drawString(GameState.teamNames[0] + " " + Level.teams[0].score + " - " + Level.teams[1].score + " "
                + GameState.teamNames[1], 4, 4, 20);
    }

    /** The grass and the lines of the rotated pitch, the goals standing on their lines. */
    private static void paintPitch()
    {
        GLLib.setColor(0x2e8b3a);
        GLLib.fillRect(0, 0, GLLib.getScreenWidth(), GLLib.getScreenHeight());
        GLLib.setColor(0xffffff);
        // These locals are the goal line, the touch line, the line of the box and its half width.
        int x = GameState.fieldLeft, y = GameState.sideLine, box = GameState.fieldEndX, wide = GameState.goalBottomY;
        line(-x, -y, 0, x, -y, 0);
        line(-x, y, 0, x, y, 0);
        line(0, -y, 0, 0, y, 0);
        for (int s = -1; s <= 1; s += 2)
        {
            line(s * x, -y, 0, s * x, y, 0);
            // Each s draws one goal line and the three sides of its box: out to box, across, and
            // back.
            line(s * x, -wide, 0, s * box, -wide, 0);
            line(s * box, -wide, 0, s * box, wide, 0);
            line(s * box, wide, 0, s * x, wide, 0);
            int top = GameState.fieldTop, bottom = GameState.fieldBottom, z = GameState.fieldZ;
            // A post rises to height z, the crossbar runs from top to bottom, and the other post
            // comes down.
            line(s * x, top, 0, s * x, top, z);
            line(s * x, top, z, s * x, bottom, z);
            line(s * x, bottom, z, s * x, bottom, 0);
        }
        // A 91-unit centre circle as 32 chords; with steps of 8 the angles run from 0 up to 256.
        for (int a = 0; a < 32; a++)
            line(91 * GLLib.cos(a * 8) >> MathUtil.trigShift, 91 * GLLib.sin(a * 8) >> MathUtil.trigShift, 0,
                    91 * GLLib.cos(a * 8 + 8) >> MathUtil.trigShift, 91 * GLLib.sin(a * 8 + 8) >> MathUtil.trigShift, 0);
    }

    // a line between two world points given in whole units
    private static void line(int x1, int y1, int z1, int x2, int y2, int z2)
    {
        GameState.projectPoint(x1 << 8, y1 << 8, z1 << 8);
        // Taking the camera off turns world-screen pixels into surface pixels; the first end has
        // to be saved because the second projectPoint call overwrites projX and projY.
        int sx = GameState.projX - GameState.cameraX, sy = GameState.projY - GameState.cameraY;
        GameState.projectPoint(x2 << 8, y2 << 8, z2 << 8);
        GLLib.drawLine(sx, sy, GameState.projX - GameState.cameraX, GameState.projY - GameState.cameraY);
    }

    /** The GameState key of an Android key: the arrows 1 to 4, the keypad 6 to 15, star 16, hash 17. */
    static int gameKey(int keyCode)
    {
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_DPAD_UP: return 1;
        case KeyEvent.KEYCODE_DPAD_DOWN: return 2;
        case KeyEvent.KEYCODE_DPAD_LEFT: return 3;
        case KeyEvent.KEYCODE_DPAD_RIGHT: return 4;
        case KeyEvent.KEYCODE_DPAD_CENTER: return 11;
        case KeyEvent.KEYCODE_STAR: return 16;
        case KeyEvent.KEYCODE_POUND: return 17;
        default:
            // The digits KEYCODE_0 to KEYCODE_9 become 6 to 15, and any other key gives -1.
            return keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 ? keyCode - KeyEvent.KEYCODE_0 + 6 : -1;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        int key = gameKey(keyCode);
        // Keys the game does not use go to the platform's default handling.
        if (key < 0) return super.onKeyDown(keyCode, event);
        // Auto-repeat events are dropped, so holding a key counts as one press.
        if (event.getRepeatCount() == 0)
        {
            GameState.setKey(key, true);
            GLLib.pressedKey = key;
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        final int key = gameKey(keyCode);
        if (key < 0) return super.onKeyUp(keyCode, event);
        // a release before any tick has seen the press waits for the next tick
        if (GameState.isKeyPressed(key)) GameState.setKey(key, false);
        else handler.postDelayed(new Runnable()
        {
            public void run()
            {
                GameState.setKey(key, false);
            }
        }, GLLib.frameTime);
        // releasedKey is set at once, even when the bit itself is cleared only later.
        GLLib.releasedKey = key;
        return true;
    }

    private final class GameView extends View
    {
        GameView(Context context)
        {
            super(context);
            setBackgroundColor(0xff000000);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            lib.runtime.graphics.Screen.draw(canvas, surface);
        }

        /**
         * A finger steers the user's player: the drag from the centre of the game surface is
         * GameState's aim, and its direction is queued; a tap that does not drag is the fire key.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // Undoing Screen's scale and then its viewport offset turns display coordinates into
            // surface pixels.
            int x = (int)(event.getX() / lib.runtime.graphics.Screen.scaleX) - lib.runtime.graphics.Screen.viewportX;
            int y = (int)(event.getY() / lib.runtime.graphics.Screen.scaleY) - lib.runtime.graphics.Screen.viewportY;
            // Adding the camera turns a surface pixel into a world-screen pixel, the frame that
            // projectPoint works in.
            GLLib.pointerX = x + GameState.cameraX;
            GLLib.pointerY = y + GameState.cameraY;
            int dx = x - canvasWidth / 2, dy = y - canvasHeight / 2;
            // The drag distance is |dx| + |dy| from the centre; with a 320-pixel canvas height the
            // threshold is 40 pixels.
            boolean drag = Math.abs(dx) + Math.abs(dy) > canvasHeight / 8;
            switch (event.getActionMasked())
            {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                GameState.aimX = drag ? dx : 0;
                GameState.aimY = drag ? dy : 0;
                // screen right is facing 3 and screen up facing 1 (GameState's arrows)
                if (drag) GameState.queuedDirection = (GLLib.atan2(dy, dx) + 16 >> 5) + 3 & 7;
                break;
            case MotionEvent.ACTION_UP:
                // This counts as a tap only if the release is near the centre and nothing during
                // the touch set an aim.
                if (!drag && GameState.aimX == 0 && GameState.aimY == 0)
                {
                    GameState.setKey(11, true);
                    GLLib.pressedKey = 11;
                    handler.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            GameState.setKey(11, false);
                        }
                    }, 2L * GLLib.frameTime);
                }
                GameState.aimX = 0;
                GameState.aimY = 0;
                break;
            default:
                break;
            }
            return true;
        }
    }
}

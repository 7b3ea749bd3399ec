/*
 * Draws a falling-pair puzzle board and its surroundings (score and time bar, opponent or hint
 * panel, upcoming-pair queue, pressure footer, toasts and clear effects), and turns touches and
 * accessibility actions into gesture strings for a host. start() posts doFrame() to the
 * Choreographer. Each frame advances the engine (except in ONLINE mode or during a twirl), eases
 * the falling pair toward its logical cell, ages the effects, refreshes cached labels, calls
 * host.onFrame() and invalidates. onDraw() then reads those fields. onSizeChanged() must run
 * before anything is drawn, because a zero tile size makes onDraw() return early. Touches go to a
 * BoardTouchController, and each gesture is tied to the player's move count, so a gesture is
 * dropped as soon as that count changes or input becomes unavailable.
 */
package com.alrenex.chromalink;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/** Arcade renderer and touch input for the player's board, the I.N.K. opponent and peer duels. */
public final class GameView extends View implements Choreographer.FrameCallback {
  /**
   * onFrame runs once per frame after the game state has advanced. onGesture receives the strings
   * produced by the touch controller, plus "left", "right", "down", "rotate", "rotate-left" and
   * "drop" from the accessibility actions and from taps.
   */
  public interface Host { void onFrame(); void onGesture(String action); }

  /**
   * Six distinct framework attribute ids serve as custom accessibility action ids. The same
   * constants are registered in onInitializeAccessibilityNodeInfo and matched in
   * performAccessibilityAction, so the two lists must stay in step.
   */
  static final int ACCESS_DROP = android.R.attr.permission;
  static final int ACCESS_LOWER = android.R.attr.allowClearUserData;
  static final int ACCESS_MOVE_LEFT = android.R.attr.label;
  static final int ACCESS_MOVE_RIGHT = android.R.attr.icon;
  static final int ACCESS_TURN_LEFT = android.R.attr.manageSpaceActivity;
  static final int ACCESS_TURN_RIGHT = android.R.attr.name;

  private static final int NAVY = 0xFF0A1122;
  private static final int MUTED = 0xFF8FA5C2;
  private static final int WHITE = 0xFFEFF6F5;
  private static final int CYAN = 0xFF6DF5DF;
  private static final int LIME = 0xFFDBFB75;

  /**
   * Tile palette indexed by tile kind 0 to 5. drawTile clamps larger kinds to index 5 and gives
   * negative kinds a separate grey. Index 0 doubles as the warning colour for the pressure frame,
   * the footer and the junk counts. The twirl orbit draws one dot per entry, 60 degrees apart, so
   * six entries span the full circle.
   */
  static final int[] COLORS = {
    0xFFFF786D, 0xFF7EB9FF, 0xFFB8EE72, 0xFFFFCF66, 0xFFC798FF, 0xFF6DF5DF
  };
  /**
   * Offset of a pair's second cell from its pivot, indexed by rotation & 3: 0 is above, 1 right, 2
   * below, 3 left. drawPair places the second tile at angle rotation*90 - 90 degrees, which gives
   * the same four directions.
   */
  private static final int[] OFFSET_X = {0, 1, 0, -1};
  private static final int[] OFFSET_Y = {-1, 0, 1, 0};

  private final GameEngine game;
  private final Host host;
  private final StageScene stage;
  private final InkHologram hologram;
  /**
   * Every drawing helper shares this one Paint. Helpers that change the style, stroke width, alpha
   * or alignment set them back afterwards, and any new helper has to do the same, or later draws
   * inherit the wrong state.
   */
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  /**
   * Kept apart from paint so that the alpha and stroke changes made for the twirl orbit and rim
   * cannot leak into tile and text drawing.
   */
  private final Paint twirlPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF twirlOrbit = new RectF();
  private final BoardTouchController touch;
  private final Typeface display =
      Typeface.create("sans-serif-condensed", Typeface.BOLD);
  private final Typeface body = Typeface.create("sans-serif", Typeface.NORMAL);
  private final float density;
  /**
   * boardRect and sideRect are set only in onSizeChanged. tempRect is reused within one frame as
   * the bounds of the small opponent well.
   */
  private final RectF boardRect = new RectF();
  private final RectF sideRect = new RectF();
  private final RectF tempRect = new RectF();
  private final RectF fullRect = new RectF();
  /**
   * These reusable paths avoid allocating on every frame. tilePath holds whatever chamfer() last
   * built, and drawTile relies on that order: the clip for the shine and the clear flash both use
   * the face outline built just before them.
   */
  private final Path glyph = new Path();
  private final Path framePath = new Path();
  private final Path tilePath = new Path();
  private final Path tagPath = new Path();

  /**
   * burstClear caps these lists at 72 particles and 24 rings, so the initial capacities never have
   * to grow.
   */
  private final ArrayList<Particle> particles = new ArrayList<>(72);
  private final ArrayList<ClearRing> rings = new ArrayList<>(24);

  private boolean running;
  private boolean lowMotion;
  private long previousFrame;
  /**
   * Milliseconds accumulated only while the round is live. It drives the idle breathing and the
   * shine sweep in drawTile, so both freeze when paused.
   */
  private float phaseClock;
  /**
   * tile is the side of one board cell in pixels. It stays zero until the first layout, and onDraw
   * and burstClear both check it.
   */
  private float tile, hudHeight, footerBaseline;
  /**
   * Seconds since the last lock and the last rotation. They start at 1 so that nothing animates on
   * the first frame, and the bounce and squash only play while they are below 0.15 and 0.16
   * respectively.
   */
  private float impactAge = 1f;
  private float rotateAge = 1f;
  /**
   * Uptime of the last content-description update, which doFrame refreshes at most every 1800 ms.
   */
  private long lastDescription;
  /**
   * twirlStart is 0 when no twirl has run since the last stop(). twirlReady is the uptime before
   * which twirl() refuses to start.
   */
  private long twirlStart;
  private long twirlReady;
  /**
   * Starts at -1 so the first piece seen by updatePiece can never count as a continuation and is
   * snapped into place.
   */
  private int renderedPairMoves = -1;
  /**
   * These caches start at -1 so the first refreshLabels() formats every string whatever the
   * engine's starting values are.
   */
  private int cachedScore = -1, cachedCpuScore = -1, cachedSecond = -1;
  private int cachedPalette = -1, cachedHeat = -1;
  private boolean dashboardLayout;
  /**
   * Remembers whether the previous refreshLabels() saw an active piece, so the queue is re-read
   * only on the frame a new piece becomes active.
   */
  private boolean queueWasActive;
  private String scoreText = "0";
  private String cpuScoreText = "0";
  private String timeText = "00:00";
  private String heatText = "HEAT 1";
  /**
   * Set once in the constructor from the game mode, so a mode change later on is not reflected in
   * the header.
   */
  private String modeText;
  private String toast = "";
  private long toastUntil;
  /**
   * Most recent event kind from onGameEvent. drawToast reads it to pick the toast colour, so a
   * later event with no toast of its own can still change that colour.
   */
  private String eventKind = "";
  /**
   * Interpolation state kept by updatePiece: whether a piece existed on the last frame, its eased
   * drawing position and angle, and the logical values it had then, used to detect when the pair
   * changes.
   */
  private boolean previousPiece;
  private float visualX, visualY, visualAngle;
  private int priorA, priorB, priorX, priorY, priorRotation;
  /**
   * Marks the one or two cells where the last pair landed, so drawWell can give those tiles a
   * short bounce.
   */
  private final boolean[][] impactCells = new boolean[GameEngine.ROWS][GameEngine.COLS];
  /**
   * Rebuilt for each drawWell call from the well's flashing list, and only filled during the
   * "clear" phase.
   */
  private final boolean[][] clearingCells = new boolean[GameEngine.ROWS][GameEngine.COLS];
  /**
   * Copy of the next three pairs, each stored as two tile kinds, read from game.nextPair and drawn
   * by the queue.
   */
  private final int[][] nextPairs = new int[3][2];

  /**
   * Set when a "drop" event has already marked the landing cells, so the "lock" that follows does
   * not overwrite them with the last interpolated position.
   */
  private boolean pendingDrop;
  /**
   * Id of the pointer driving the current gesture, or -1 when none is active.
   */
  private int gesturePointer = -1;
  /**
   * player.moves at the moment the gesture began. doFrame and onTouchEvent cancel the gesture once
   * moves differs, so a drag cannot carry over onto the next pair.
   */
  private int gesturePairMoves;

  /**
   * Length of the twirl animation. During this time doFrame skips game.update and
   * inputUnavailable() blocks input. The cooldown is counted from the twirl's start, so it
   * includes these 650 ms.
   */
  public static final long TWIRL_DURATION_MS = 650L;
  public static final long TWIRL_COOLDOWN_MS = 3000L;

  /**
   * One sparkle from burstClear. Position is in pixels, velocity in pixels per second, age in
   * seconds, and angle is the starting rotation in degrees.
   */
  private static final class Particle {
    float x, y, vx, vy, age, angle; int color;
    Particle(float x, float y, float vx, float vy, int color, float angle) {
      this.x = x; this.y = y; this.vx = vx; this.vy = vy; this.color = color; this.angle = angle;
    }
  }

  /**
   * An expanding outline drawn around a cleared cell. Age is in seconds, and doFrame removes the
   * ring after 0.32 s.
   */
  private static final class ClearRing {
    float x, y, age; int color;
    ClearRing(float x, float y, int color) { this.x = x; this.y = y; this.color = color; }
  }

  /**
   * The touch controller gets the density, the system touch slop and a callback straight to
   * host.onGesture, so drag gestures reach the host without passing through this view. The mode
   * label chain falls back to "PRACTICE" for any mode it does not name, and shows the campaign
   * lesson counting from 1.
   */
  public GameView(Context context, GameEngine game, boolean lowMotion, StageScene stage, Host host) {
    super(context);
    this.stage = stage;
    hologram = new InkHologram(context);
    this.game = game;
    this.host = host;
    this.lowMotion = lowMotion;
    density = getResources().getDisplayMetrics().density;
    touch = new BoardTouchController(
        density,
        ViewConfiguration.get(context).getScaledTouchSlop(),
        this.host::onGesture);
    // Makes the view clickable so a tap through performClick and the accessibility click both
    // reach the rotate gesture.
    setClickable(true);
    modeText = this.game.mode == GameEngine.Mode.ONLINE ? "PEER DUEL · ALPHA"
        : this.game.mode == GameEngine.Mode.CAMPAIGN
            ? "CAMPAIGN · " + (this.game.campaignLesson() + 1)
        : this.game.mode == GameEngine.Mode.DUEL ? "I.N.K. DUEL"
        : this.game.mode == GameEngine.Mode.ENDLESS ? "ENDLESS"
        : this.game.mode == GameEngine.Mode.DAILY ? "DAILY · UTC" : "PRACTICE";
    setFocusable(true);
    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    setContentDescription("Your board. Drag sideways to move, tap to turn, flick down to drop. "
        + "Drag down and hold to lower. Board actions are also available in the accessibility menu.");
    refreshLabels();
  }

  /**
   * Converts density-independent units to pixels. With a density of 2, dp(6f) gives 12 px.
   */
  private float dp(float value) { return value * density; }
  private static float clamp(float value, float min, float max) {
    return Math.max(min, Math.min(max, value));
  }

  /**
   * Does nothing if the loop is already running. Clearing previousFrame makes the first frame use
   * dt = 0, so time spent stopped is not fed to the engine as one large step.
   */
  public void start() {
    if (running) return;
    running = true;
    previousFrame = 0L;
    Choreographer.getInstance().postFrameCallback(this);
  }

  /**
   * Clears twirlStart, so a stopped view never resumes a half-finished twirl. twirlReady is left
   * alone, so the cooldown still applies after a restart.
   */
  public void stop() {
    running = false;
    previousFrame = 0L;
    twirlStart = 0L;
    cancelGesture();
    Choreographer.getInstance().removeFrameCallback(this);
  }

  /**
   * Turning low motion on also throws away live effects and ends the squash and bounce.
   * updatePiece with lowMotion set uses a blend of 1, so the pair snaps to its logical cell at
   * once.
   */
  public void setLowMotion(boolean value) {
    lowMotion = value;
    if (value) {
      particles.clear();
      rings.clear();
      rotateAge = 1f;
      impactAge = 1f;
      updatePiece(1000f);
    }
    invalidate();
  }

  /**
   * Measured against uptime rather than frames, so the result holds between frames and after a
   * stall.
   */
  public boolean isTwirling() {
    return twirlStart != 0L
        && SystemClock.uptimeMillis() - twirlStart < TWIRL_DURATION_MS;
  }

  public long twirlCooldownRemainingMs() {
    return Math.max(0L, twirlReady - SystemClock.uptimeMillis());
  }

  /** Starts the board twirl if its cooldown has passed and the round is live; returns whether it started. */
  public boolean twirl() {
    // Cancels any gesture in progress, because isTwirling() now blocks input and a half-finished
    // drag must not resume when the twirl ends.
    long now = SystemClock.uptimeMillis();
    if (now < twirlReady || game.paused || game.ended) return false;
    twirlStart = now;
    twirlReady = now + TWIRL_COOLDOWN_MS;
    toast = "TWIRL!";
    toastUntil = now + 950L;
    eventKind = "twirl";
    cancelGesture();
    invalidate();
    return true;
  }

  /**
   * The board is 6 by 12 cells, and the side panel gets the width left over after a height-limited
   * board. For example, at density 1 with a 360 by 640 view: hudHeight is 58, available is 553,
   * panel is 340 - 276.5 = 63.5 and tile is min(46.08, 46.08). The slack is 0, so the side-by-side
   * layout is used, with the board at x 6 to 282.5 and the panel at 290.5 to 354.
   */
  @Override protected void onSizeChanged(int w, int h, int oldW, int oldH) {
    cancelGesture();
    fullRect.set(0, 0, w, h);
    float edge = dp(6f), gap = dp(8f), footer = dp(29f);
    hudHeight = dp(h < dp(390f) ? 48f : 58f);
    float available = Math.max(12f, h - hudHeight - footer);
    // available / 2 is the width of a board that fills the height, so panel is the remaining
    // width, clamped to 56 to 132 dp.
    float panel = clamp((w - edge * 2f - gap) - available / 2f, dp(56f), dp(132f));
    float boardWidth = w - edge * 2f - gap - panel;
    tile = Math.max(1f, Math.min(available / 12f, boardWidth / 6f));
    // The dashboard layout is chosen when the board is width-limited and leaves more than 48 dp of
    // unused height. For example, 300 by 800 at density 1 gives tile 37.33 and 713 - 448 = 265
    // spare, so the panel moves above the board.
    dashboardLayout = available - tile * 12f > dp(48f);
    if (dashboardLayout) {
      float sideHeight = dp(game.isDuel() ? 108f : 76f);
      available = Math.max(12f, h - hudHeight - sideHeight - gap - footer);
      // Recomputed with the dashboard strip reserved. Continuing the 300 by 800 example, available
      // becomes 629 and tile becomes min(48, 52.4) = 48.
      tile = Math.max(1f, Math.min((w - edge * 2f) / 6f, available / 12f));
      // Leftover height is added to the strip, so the board stays exactly 12 cells tall. In the
      // example, 629 - 576 = 53 is added, giving a strip 129 tall.
      sideHeight += Math.max(0f, available - tile * 12f);
      sideRect.set(edge, hudHeight, w - edge, hudHeight + sideHeight);
      float boardWidthPx = tile * 6f;
      float boardLeft = (w - boardWidthPx) / 2f;
      boardRect.set(boardLeft, sideRect.bottom + gap, boardLeft + boardWidthPx,
          sideRect.bottom + gap + tile * 12f);
    } else {
      // Centres the board and panel as one group, but never closer than edge to the left side of
      // the view.
      float contentLeft = Math.max(edge, (w - (tile * 6f + gap + panel)) / 2f);
      boardRect.set(contentLeft, hudHeight, contentLeft + tile * 6f,
          hudHeight + tile * 12f);
      sideRect.set(boardRect.right + gap, hudHeight,
          Math.min(w - edge, boardRect.right + gap + panel), boardRect.bottom);
    }
    // The footer text sits 14 dp under the board, and the pressure ribbon hangs 6 to 11 dp below
    // that baseline.
    footerBaseline = boardRect.bottom + dp(14f);
    // The touch controller measures its drag distances in cells, so it needs the new cell size.
    touch.setTileSize(tile);
  }

  /**
   * The gesture check comes first, so a pair that changed during the last engine step cannot
   * receive a stale drag. dt is the frame gap in milliseconds, clamped to 0 to 40. After a 100 ms
   * hitch the engine advances only 40 ms, and the first frame after start() advances 0 ms.
   */
  @Override public void doFrame(long frameTimeNanos) {
    if (!running) return;
    // Ticking with uptime lets the controller act on time passing even when no move events arrive,
    // as with the drag-and-hold to lower.
    if (touch.isActive()) {
      if (inputUnavailable() || gesturePairMoves != game.player.moves) cancelGesture();
      else touch.tick(SystemClock.uptimeMillis());
    }
    float dt = previousFrame == 0L
        ? 0f : clamp((frameTimeNanos - previousFrame) / 1_000_000f, 0f, 40f);
    previousFrame = frameTimeNanos;
    if (!game.paused && !game.ended) {
      // ONLINE rounds are not stepped here, and a twirl freezes the engine, while the clocks below
      // keep running so the twirl and idle animations still play.
      if (game.mode != GameEngine.Mode.ONLINE && !isTwirling()) game.update(dt);
      phaseClock += dt;
      impactAge += dt / 1000f;
      rotateAge += dt / 1000f;
    }
    updatePiece(dt);
    // Effects freeze while paused and are not advanced at all in low motion, where setLowMotion
    // has already emptied both lists.
    if (!lowMotion && !game.paused) {
      // The lists are walked backwards so that remove(i) does not skip the element that shifts
      // into slot i.
      for (int i = particles.size() - 1; i >= 0; i--) {
        Particle p = particles.get(i);
        p.age += dt / 1000f;
        p.x += p.vx * dt / 1000f;
        p.y += p.vy * dt / 1000f;
        // Gravity of 190 dp per second squared pulls each sparkle back down after its upward
        // start.
        p.vy += dp(190f) * dt / 1000f;
        // The 0.55 s lifetime matches the alpha fade in drawClearEffects, so a particle is removed
        // just as it becomes invisible.
        if (p.age > 0.55f) particles.remove(i);
      }
      for (int i = rings.size() - 1; i >= 0; i--) {
        ClearRing ring = rings.get(i);
        ring.age += dt / 1000f;
        if (ring.age > 0.32f) rings.remove(i);
      }
    }
    refreshLabels();
    long nowUptime = SystemClock.uptimeMillis();
    if (nowUptime - lastDescription > 1800L) {
      lastDescription = nowUptime;
      setContentDescription(description());
    }
    // If host.onFrame calls stop(), running becomes false and the check below stops the frame from
    // being posted again.
    host.onFrame();
    invalidate();
    if (running) Choreographer.getInstance().postFrameCallback(this);
  }

  /**
   * The pair is eased only while it is the same pair as last frame: same move count, same a and b,
   * and not jumped up by more than two rows. Anything else, such as a new spawn, snaps the drawing
   * to the logical cell. The blend is 1 - exp(-dt/34), so a 16 ms frame covers about 37% of the
   * remaining distance, whatever the frame rate.
   */
  private void updatePiece(float dt) {
    GameEngine.Piece p = game.player.piece;
    // Clearing previousPiece makes the next piece to appear snap rather than glide from the old
    // one's position.
    if (p == null) { previousPiece = false; return; }
    boolean continuous = previousPiece && game.player.moves == renderedPairMoves
        && p.a == priorA && p.b == priorB && p.y >= priorY - 2;
    if (continuous) {
      // A change of rotation restarts rotateAge, which triggers the short squash drawn by
      // drawWell.
      if (p.rotation != priorRotation) rotateAge = 0f;
      float blend = lowMotion ? 1f : 1f - (float) Math.exp(-Math.max(0f, dt) / 34f);
      visualX += (p.x - visualX) * blend;
      visualY += (p.y - visualY) * blend;
      float targetAngle = p.rotation * 90;
      // visualAngle is never reduced to 0 to 360, so the difference is wrapped to plus or minus
      // 180 to turn the short way. For example, going from 270 to a target of 0 gives -270,
      // wrapped to +90, so the pair turns forward to 360.
      float delta = targetAngle - visualAngle;
      while (delta > 180f) delta -= 360f;
      while (delta < -180f) delta += 360f;
      visualAngle += delta * blend;
    } else {
      visualX = p.x; visualY = p.y; visualAngle = p.rotation * 90;
    }
    renderedPairMoves = game.player.moves;
    previousPiece = true;
    priorA = p.a; priorB = p.b; priorX = p.x; priorY = p.y; priorRotation = p.rotation;
  }

  /**
   * Strings are rebuilt only when their value changes, so a frame with no changes formats nothing.
   */
  private void refreshLabels() {
    if (cachedScore != game.player.score) {
      cachedScore = game.player.score;
      scoreText = String.format(Locale.US, "%,d", cachedScore);
    }
    if (cachedCpuScore != game.cpu.score) {
      cachedCpuScore = game.cpu.score;
      cpuScoreText = String.format(Locale.US, "%,d", cachedCpuScore);
    }
    // Time text changes only when the whole second changes, even though elapsedMs moves every
    // frame.
    int elapsedSeconds = (int) (game.elapsedMs / 1000L);
    if (cachedSecond != elapsedSeconds) {
      cachedSecond = elapsedSeconds;
      timeText = MainActivity.formatTime(game.elapsedMs);
    }
    if (cachedHeat != game.heat) {
      cachedHeat = game.heat;
      heatText = "HEAT " + game.heat;
    }
    boolean activePiece = game.player.piece != null && "active".equals(game.player.phase);
    // The queue is re-read when the number of colours changes, or on the frame a piece becomes
    // active, which is when the engine has just taken a pair from the queue. This keeps the
    // preview steady through lock, clear and settle phases.
    if (cachedPalette != game.colorCount() || (activePiece && !queueWasActive)) {
      cachedPalette = game.colorCount();
      for (int i = 0; i < nextPairs.length; i++) {
        int[] pair = game.nextPair(i);
        nextPairs[i][0] = pair[0];
        nextPairs[i][1] = pair[1];
      }
    }
    queueWasActive = activePiece;
  }

  private String description() {
    // Spoken summary for accessibility. The height of the tallest stack is found by scanning each
    // column from the top to its first filled cell.
    int tallest = 0;
    for (int x = 0; x < GameEngine.COLS; x++) {
      for (int y = 0; y < GameEngine.ROWS; y++) {
        // The first filled row from the top gives a column height of 12 - y; for example, row 9
        // means 3.
        if (game.player.board[y][x] != GameEngine.EMPTY) {
          tallest = Math.max(tallest, GameEngine.ROWS - y);
          break;
        }
      }
    }
    // A null engine message becomes an empty string, so the sentence ends without the word "null".
    return String.format(Locale.US,
        "Score %,d. Best chain %d. Tallest column %d of 12. Incoming junk %d. %s. %s",
        game.player.score, game.player.maxChain, tallest, game.player.incoming,
        game.paused ? "Paused" : game.ended ? "Round over" : "Playing",
        game.message == null ? "" : game.message);
  }

  /**
   * Sets the toast text and its expiry from the event kind. "clear" also spawns effects, "drop"
   * and "lock" set up the landing bounce, and an unknown kind only updates eventKind. For example,
   * a "clear" with amount 3 shows "3 CHAIN!" for 780 ms.
   */
  public void onGameEvent(String kind, int amount) {
    long now = SystemClock.uptimeMillis();
    eventKind = kind;
    if ("clear".equals(kind)) {
      toast = amount > 1 ? amount + " CHAIN!" : "LINKED!";
      toastUntil = now + 780L;
      burstClear();
    } else if ("drop".equals(kind)) {
      GameEngine.Piece piece = game.player.piece;
      // Marks the landing cells from the piece's position at drop time, and sets pendingDrop so
      // the following lock keeps these cells.
      if (piece != null) { markImpact(piece.x, piece.y, piece.rotation); pendingDrop = true; }
    } else if ("lock".equals(kind)) {
      // A lock ends the pair, so any drag in progress is ended here rather than waiting for
      // doFrame to notice the new move count.
      cancelGesture();
      // Without a preceding drop, the landing cells come from the last position seen by
      // updatePiece.
      if (!pendingDrop) markImpact(priorX, priorY, priorRotation);
      pendingDrop = false;
      impactAge = 0f;
    } else if ("attack".equals(kind)) {
      toast = "SENT  " + amount + " JUNK"; toastUntil = now + 850L;
    } else if ("counter".equals(kind)) {
      toast = "COUNTER!  −" + amount; toastUntil = now + 850L;
    } else if ("incoming".equals(kind)) {
      toast = "INCOMING  +" + amount; toastUntil = now + 950L;
    } else if ("level".equals(kind)) {
      toast = game.colorCount() + " COLOURS IN PLAY"; toastUntil = now + 1100L;
    } else if ("win".equals(kind)) {
      toast = game.mode == GameEngine.Mode.ONLINE ? "ROUND WON!" : "I.N.K.’S OUT!";
      toastUntil = now + 1200L;
    }
    refreshLabels();
  }

  /**
   * Clears the previous marks, then marks the pivot and its partner if each lies inside the board.
   * rotation & 3 maps any int, including negatives, to 0 to 3, so -1 selects offset 3.
   */
  private void markImpact(int x, int y, int rotation) {
    for (boolean[] row : impactCells) Arrays.fill(row, false);
    if (x >= 0 && x < GameEngine.COLS && y >= 0 && y < GameEngine.ROWS) impactCells[y][x] = true;
    int a = x + OFFSET_X[rotation & 3];
    int b = y + OFFSET_Y[rotation & 3];
    if (a >= 0 && a < GameEngine.COLS && b >= 0 && b < GameEngine.ROWS) impactCells[b][a] = true;
  }

  /**
   * Pixel positions come from boardRect and tile, so nothing is spawned before the first layout.
   * Each flashing cell adds one ring and up to three sparkles until the caps are reached, and a
   * negative colour is drawn muted.
   */
  private void burstClear() {
    if (lowMotion || tile <= 0f) return;
    int index = 0;
    for (GameEngine.Cell flashing : game.player.flashing) {
      float cx = boardRect.left + (flashing.x + 0.5f) * tile;
      float cy = boardRect.top + (flashing.y + 0.5f) * tile;
      int color = flashing.color < 0 ? MUTED : COLORS[flashing.color];
      if (rings.size() < 24) rings.add(new ClearRing(cx, cy, color));
      for (int sparkle = 0; sparkle < 3 && particles.size() < 72; sparkle++) {
        // Each cell turns its start angle by a fixed step, and its three sparkles are 120 degrees
        // apart. Speeds cycle through 24, 36, 48 and 60 dp/s, and 24 dp/s is subtracted from the
        // vertical speed to give an upward kick. For example, cell 1 with sparkle 2 gets (1 + 2) %
        // 4 = 3, which is 60 dp/s.
        double angle = index * 2.399963 + sparkle * Math.PI * 2.0 / 3.0;
        float speed = dp(24f + ((index + sparkle) % 4) * 12f);
        particles.add(new Particle(cx, cy, (float) Math.cos(angle) * speed,
            (float) Math.sin(angle) * speed - dp(24f), color, index * 17 + sparkle * 31));
      }
      index++;
    }
  }

  /**
   * Layers are drawn back to front: stage, header, dashboard strip, the twirl orbit, then the
   * board group inside a rotate and scale. The rim, footer, effects, toast and pause veil are
   * drawn outside that transform, so they never spin.
   */
  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float width = getWidth(), height = getHeight();
    if (width <= 0f || height <= 0f || tile <= 0f) return;
    stage.draw(canvas, width, height, SystemClock.uptimeMillis(), lowMotion);
    drawHud(canvas, width);
    if (dashboardLayout) {
      stage.side(canvas, sideRect);
      drawDashboard(canvas);
    }

    // Goes from 0 to 1 over the twirl and stays at 1 when no twirl has started.
    float twirlProgress = twirlStart == 0L ? 1f
        : clamp((SystemClock.uptimeMillis() - twirlStart)
            / (float) TWIRL_DURATION_MS, 0f, 1f);
    boolean twirlActive = twirlProgress < 1f;
    if (twirlActive && !lowMotion) drawTwirlOrbit(canvas, twirlProgress);
    canvas.save();
    if (twirlActive && !lowMotion) {
      // Smoothstep 3t² - 2t³ eases the spin in and out. At progress 0.5 the value is 0.5, which is
      // a 180-degree turn.
      float eased = twirlProgress * twirlProgress * (3f - 2f * twirlProgress);
      float centerX = twirlCenterX();
      float centerY = boardRect.centerY();
      canvas.rotate(360f * eased, centerX, centerY);
      float scale = twirlScale(twirlProgress, eased);
      canvas.scale(scale, scale, centerX, centerY);
    }
    // In the side-by-side layout the panel and sidebar are drawn inside the transform, so they
    // spin together with the board. In the dashboard layout only the board spins.
    if (!dashboardLayout) stage.side(canvas, sideRect);
    drawWell(canvas, game.player, boardRect, true);
    if (!dashboardLayout) drawSidebar(canvas);
    canvas.restore();
    // The rim is drawn even in low motion, at a fixed strength, so a twirl is still shown without
    // the spin.
    if (twirlActive) drawTwirlRim(canvas, twirlProgress);
    drawFooter(canvas, footerBaseline);
    drawClearEffects(canvas);
    drawToast(canvas);
    if (game.paused && !game.ended) {
      paint.setColor(0x9C0A1122);
      canvas.drawRect(boardRect, paint);
      text(canvas, "PAUSED", boardRect.centerX(), boardRect.centerY(),
          Math.min(dp(28f), boardRect.width() * 0.19f), WHITE, true, Paint.Align.CENTER);
    }
  }

  /**
   * The pivot of the twirl is the centre of everything that spins: the board alone, or the board
   * together with the sidebar.
   */
  private float twirlCenterX() {
    return dashboardLayout ? boardRect.centerX()
        : (boardRect.left + sideRect.right) / 2f;
  }

  /**
   * Finds the axis-aligned box of the padded spinning group at the current angle and scales it to
   * fit the view width less 4 dp and the padded board height. For example, a 348 px group on a 553
   * px board at 90 degrees gives rotatedWidth 561 against maxWidth 356, so fitScale is about
   * 0.635. The sine pulse shrinks the group by up to 22% mid-spin, and the smaller of the two
   * scales is used.
   */
  private float twirlScale(float progress, float eased) {
    float footprintWidth = dashboardLayout
        ? boardRect.width()
        : (sideRect.right - boardRect.left);
    float width = footprintWidth + dp(8f);
    float height = boardRect.height() + dp(8f);
    double radians = eased * Math.PI * 2.0;
    float absCos = (float) Math.abs(Math.cos(radians));
    float absSin = (float) Math.abs(Math.sin(radians));
    float rotatedWidth = width * absCos + height * absSin;
    float rotatedHeight = height * absCos + width * absSin;
    float maxWidth = getWidth() - dp(4f);
    float fitScale = Math.min(maxWidth / rotatedWidth, height / rotatedHeight);
    float pulse = 1f - (float) Math.sin(progress * Math.PI) * 0.22f;
    return Math.min(pulse, fitScale);
  }

  /**
   * Two arcs and six coloured squares travel 420 degrees around an ellipse over the twirl. Their
   * alpha and the square size follow sin(progress·π), so they fade in, peak halfway and are gone
   * at the end. The ellipse is also limited to 46% of the view width so that it stays on screen.
   */
  private void drawTwirlOrbit(Canvas canvas, float progress) {
    float pulse = (float) Math.sin(progress * Math.PI);
    float centerX = twirlCenterX();
    float centerY = boardRect.centerY();
    float clusterWidth = dashboardLayout ? boardRect.width() : (sideRect.right - boardRect.left);
    float radiusX = Math.min(getWidth() * 0.46f, clusterWidth * 0.54f);
    float radiusY = boardRect.height() * (0.42f + pulse * 0.04f);
    twirlOrbit.set(centerX - radiusX, centerY - radiusY,
        centerX + radiusX, centerY + radiusY);

    twirlPaint.setStyle(Paint.Style.STROKE);
    twirlPaint.setStrokeCap(Paint.Cap.ROUND);
    twirlPaint.setStrokeWidth(dp(2.5f));
    twirlPaint.setColor(stage.accent());
    twirlPaint.setAlpha((int) (185f * pulse));
    canvas.drawArc(twirlOrbit, -90f + progress * 420f, 100f, false, twirlPaint);
    twirlPaint.setColor(stage.secondary());
    twirlPaint.setAlpha((int) (150f * pulse));
    canvas.drawArc(twirlOrbit, 90f + progress * 420f, 70f, false, twirlPaint);

    twirlPaint.setStyle(Paint.Style.FILL);
    float dotRadius = dp(2.8f) * pulse;
    for (int i = 0; i < COLORS.length; i++) {
      float angle = progress * 420f + i * 60f;
      double radians = Math.toRadians(angle - 90f);
      float x = centerX + (float) Math.cos(radians) * radiusX;
      float y = centerY + (float) Math.sin(radians) * radiusY;
      twirlPaint.setColor(COLORS[i]);
      twirlPaint.setAlpha((int) (220f * pulse));
      canvas.save();
      canvas.rotate(angle, x, y);
      canvas.drawRect(x - dotRadius, y - dotRadius, x + dotRadius, y + dotRadius, twirlPaint);
      canvas.restore();
    }
    // Puts the alpha back to full after the per-dot alpha changes.
    twirlPaint.setAlpha(255);
  }

  /**
   * Outlines the board with a rounded rectangle. In normal motion it swells by up to 8 dp and
   * fades with the pulse; in low motion it sits flush at a fixed 45% strength.
   */
  private void drawTwirlRim(Canvas canvas, float progress) {
    float pulse = lowMotion ? 0.45f : (float) Math.sin(progress * Math.PI);
    float inset = lowMotion ? 0f : dp(8f) * pulse;
    twirlOrbit.set(boardRect.left - inset, boardRect.top - inset,
        boardRect.right + inset, boardRect.bottom + inset);
    twirlPaint.setStyle(Paint.Style.STROKE);
    twirlPaint.setStrokeWidth(dp(lowMotion ? 2f : 2.5f));
    twirlPaint.setColor(stage.accent());
    twirlPaint.setAlpha((int) (180f * pulse));
    canvas.drawRoundRect(twirlOrbit, dp(5f), dp(5f), twirlPaint);
    twirlPaint.setStyle(Paint.Style.FILL);
    twirlPaint.setAlpha(255);
  }

  private void drawHud(Canvas canvas, float width) {
    // The compact header is the 48 dp one chosen for short views, so every vertical offset here
    // has a compact and a full variant.
    boolean compact = hudHeight < dp(55f);
    float right = width - dp(6f), left = dp(6f);
    float score = dp(compact ? 37f : 44f);
    int accent = stage.accent();
    paint.setColor(accent);
    canvas.drawRect(left, dp(3f), left + dp(3f), dp(13f), paint);
    text(canvas, modeText, left + dp(8f), dp(11f), dp(8f), accent, true, Paint.Align.LEFT);
    text(canvas, "SCORE", left, dp(compact ? 21f : 23f), dp(7f), MUTED, true, Paint.Align.LEFT);
    text(canvas, scoreText, left, score, dp(compact ? 22f : 27f), WHITE, true, Paint.Align.LEFT);

    // The time panel starts at whichever is further right: 47% of the width, or 132 dp before the
    // right edge.
    float timeLeft = Math.max(width * 0.47f, right - dp(132f));
    panel(canvas, tagPath, timeLeft, dp(3f), right, dp(compact ? 31f : 37f),
        dp(5f), 0xE20A1725, 0xFF3B5964, dp(1f));
    paint.setColor(accent);
    canvas.drawRect(timeLeft + dp(6f), dp(9f), timeLeft + dp(8f),
        dp(compact ? 25f : 31f), paint);
    text(canvas, "TIME", timeLeft + dp(14f), dp(12f), dp(6.5f), MUTED, true, Paint.Align.LEFT);
    text(canvas, timeText, timeLeft + dp(14f), dp(compact ? 26f : 30f),
        dp(compact ? 14f : 17f), WHITE, true, Paint.Align.LEFT);
    text(canvas, heatText, right - dp(7f), dp(compact ? 25f : 29f), dp(8f),
        LIME, true, Paint.Align.RIGHT);
    // The track index from the stage is clamped into the name table, so an out-of-range value
    // still shows a name.
    String trackName = ArcadeAudio.TRACK_NAMES[Math.max(0,
        Math.min(ArcadeAudio.TRACK_NAMES.length - 1, stage.track()))];
    paint.setTypeface(body);
    paint.setTextSize(dp(7f));
    // Shrinks the track name in 0.5 px steps until it fits the panel width less 47 dp, but not
    // below 5.5 dp.
    while (paint.measureText(trackName) > right - timeLeft - dp(47f) && paint.getTextSize() > dp(5.5f)) {
      paint.setTextSize(paint.getTextSize() - 0.5f);
    }
    text(canvas, trackName, right, hudHeight - dp(5f), paint.getTextSize(),
        stage.secondary(), false, Paint.Align.RIGHT);

    // Six squares, one per palette entry, lit for each colour currently in play and dimmed for the
    // rest.
    for (int i = 0; i < 6; i++) {
      paint.setColor(i < game.colorCount() ? COLORS[i] : 0xFF233B48);
      float x = timeLeft + i * dp(7f), y = hudHeight - dp(10f);
      canvas.drawRect(x, y, x + dp(4f), y + dp(4f), paint);
    }
  }

  /**
   * Only the "clear" phase marks cells, and flashing entries outside the board are skipped rather
   * than indexing out of bounds.
   */
  private void prepareClearingCells(GameEngine.Well well) {
    for (boolean[] row : clearingCells) Arrays.fill(row, false);
    if (!"clear".equals(well.phase)) return;
    for (int i = 0; i < well.flashing.size(); i++) {
      GameEngine.Cell cell = well.flashing.get(i);
      if (cell.x >= 0 && cell.x < GameEngine.COLS && cell.y >= 0 && cell.y < GameEngine.ROWS) {
        clearingCells[cell.y][cell.x] = true;
      }
    }
  }

  /**
   * Draws either the player's well, with its frame ticks, ghost, eased pair and animations, or a
   * small opponent well without them. The cell size is width / 6, so r must be twice as tall as it
   * is wide for 12 rows to fill it, and both callers build the opponent rect with that ratio.
   */
  private void drawWell(Canvas canvas, GameEngine.Well well, RectF r, boolean player) {
    prepareClearingCells(well);
    float cell = r.width() / 6f;
    float frameExpand = player ? dp(4f) : dp(2f);
    float corner = Math.min(cell * 0.28f, dp(9f));
    // Maps engine pressure 0.5 to 1 onto 0 to 1. For example, 0.75 gives 0.5, so the frame colour
    // is halfway from the accent to the warning colour, and anything at or below 0.5 gives 0.
    float pressure = player ? clamp((game.pressure - 0.5f) * 2f, 0f, 1f) : 0f;
    int frameColor = player ? mix(stage.accent(), COLORS[0], pressure) : stage.secondary();

    panel(canvas, framePath, r.left - frameExpand, r.top - frameExpand,
        r.right + frameExpand, r.bottom + frameExpand, corner,
        0xFF07131D, shade(frameColor, 0.57f), Math.max(1f, frameExpand * 0.35f));
    paint.setColor(frameColor);
    paint.setStrokeWidth(Math.max(1f, dp(player ? 1.3f : 0.8f)));
    canvas.drawLine(r.left + corner, r.top - frameExpand, r.right - corner, r.top - frameExpand, paint);
    paint.setColor(0xFF020910);
    canvas.drawLine(r.left + corner, r.bottom + frameExpand, r.right - corner, r.bottom + frameExpand, paint);
    float tick = Math.min(dp(player ? 17f : 8f), r.width() * 0.14f);
    paint.setColor(frameColor);
    paint.setStrokeWidth(Math.max(1f, dp(player ? 2f : 0.8f)));
    canvas.drawLine(r.left - frameExpand, r.top + corner, r.left - frameExpand,
        r.top + corner + tick, paint);
    canvas.drawLine(r.right + frameExpand, r.bottom - corner, r.right + frameExpand,
        r.bottom - corner - tick, paint);
    paint.setStrokeWidth(1f);

    canvas.save();
    canvas.clipRect(r);
    paint.setColor(0xFF091724);
    canvas.drawRect(r, paint);
    // Checkerboard background, with a centre dot per cell on the player's board once a cell is
    // wider than 15 dp.
    for (int y = 0; y < 12; y++) {
      for (int x = 0; x < 6; x++) {
        paint.setColor(((x + y) % 2 == 0) ? 0xFF0C1C29 : 0xFF0B1925);
        canvas.drawRect(r.left + x * cell + 1f, r.top + y * cell + 1f,
            r.left + (x + 1) * cell - 1f, r.top + (y + 1) * cell - 1f, paint);
        if (player && cell > dp(15f)) {
          paint.setColor(0xFF243743);
          canvas.drawCircle(r.left + (x + 0.5f) * cell, r.top + (y + 0.5f) * cell,
              Math.max(0.6f, cell * 0.018f), paint);
        }
      }
    }
    // Tints the top cell of the third column. drawWell's final step draws a matching bar above the
    // same column.
    paint.setColor(0x22FF786D);
    canvas.drawRect(r.left + cell * 2f, r.top, r.left + cell * 3f, r.top + cell, paint);
    if (pressure > 0f) {
      paint.setColor(Color.argb((int) (pressure * 27f), 0xFF, 0x78, 0x6D));
      canvas.drawRect(r.left, r.top, r.right, r.top + cell * 2f, paint);
    }

    // During "settle" and "gravity" each column's tiles are drawn sliding from their stored row to
    // the row they take when packed from the bottom, with a cubic ease-out over 160 or 200 ms. For
    // example, tiles at rows 11 and 8 keep 11, and the one at row 8 is drawn at 8 + 2·eased. Tiles
    // that moved get a small bounce in the last 30% of the slide.
    boolean settling = ("settle".equals(well.phase) || "gravity".equals(well.phase)) && !lowMotion;
    float duration = "settle".equals(well.phase) ? 160f : 200f;
    float t = clamp(well.phaseMs / duration, 0f, 1f);
    float eased = 1f - (1f - t) * (1f - t) * (1f - t);
    for (int x = 0; x < GameEngine.COLS; x++) {
      int slot = GameEngine.ROWS - 1;
      for (int y = GameEngine.ROWS - 1; y >= 0; y--) {
        int color = well.board[y][x];
        if (color == GameEngine.EMPTY) continue;
        float drawY = y;
        float nudge = 0f;
        if (settling) {
          drawY = y + (slot - y) * eased;
          if (slot != y) nudge = (float) Math.sin(clamp((t - 0.7f) / 0.3f, 0f, 1f) * Math.PI) * 0.035f;
        }
        // The landing bounce lasts 0.15 s and only affects cells that markImpact flagged.
        if (player && !lowMotion && impactCells[y][x] && impactAge < 0.15f) {
          nudge += (float) Math.sin(impactAge * Math.PI / 0.15f) * 0.04f;
        }
        slot--;
        // Cells being cleared run their pulse from 0 to 1 over 320 ms of the phase; every other
        // cell passes -1, which means not clearing.
        float clearProgress = clearingCells[y][x] ? clamp(well.phaseMs / 320f, 0f, 1f) : -1f;
        // x*13 + y*7 gives each player tile its own phase for the idle motion and the shine, so
        // they do not pulse together. Opponent tiles pass 0 and do not animate.
        drawTile(canvas, r.left + x * cell, r.top + drawY * cell, cell, color, false,
            clearProgress, player ? x * 13 + y * 7 : 0, nudge, player);
      }
    }

    if (well.piece != null) {
      GameEngine.Piece piece = well.piece;
      if (player) {
        // The ghost moves down one row at a time while both cells stay free, keeping the partner's
        // vertical offset, so it shows where a drop would stop the pair as a whole.
        int ghostY = piece.y;
        int ghostBX = piece.x + OFFSET_X[piece.rotation & 3];
        int ghostBY = piece.y + OFFSET_Y[piece.rotation & 3];
        while (cellFree(well.board, piece.x, ghostY + 1)
            && cellFree(well.board, ghostBX, ghostBY + (ghostY + 1 - piece.y))) ghostY++;
        drawPair(canvas, r, cell, piece.x, ghostY, piece.rotation * 90, piece.a, piece.b, true, 0f);
        float rotation = !lowMotion && rotateAge < 0.16f
            ? (float) Math.sin(rotateAge * Math.PI / 0.16f) * 0.025f : 0f;
        // The live pair is drawn at the eased position and angle, with a small squash for 0.16 s
        // after each rotation.
        drawPair(canvas, r, cell, visualX, visualY, visualAngle, piece.a, piece.b, false, rotation);
      } else {
        drawPair(canvas, r, cell, piece.x, piece.y, piece.rotation * 90,
            piece.a, piece.b, false, 0f);
      }
    }
    // Ends the clip to the well, so the marker bar below can sit just above the frame.
    canvas.restore();

    if (player) {
      // The bar switches to the warning colour above pressure 0.85.
      paint.setColor(game.pressure > 0.85f ? COLORS[0] : 0xFF8AD8CC);
      paint.setStrokeWidth(dp(2f));
      canvas.drawLine(r.left + cell * 2f, r.top - dp(4f), r.left + cell * 3f, r.top - dp(4f), paint);
      paint.setStrokeWidth(1f);
    }
  }

  /**
   * Two rows above the top count as free, so a pair that sticks out of the well can still be
   * projected. Anything outside the side walls or below the floor counts as blocked.
   */
  private boolean cellFree(int[][] board, int x, int y) {
    return x >= 0 && x < GameEngine.COLS && y >= -2 && y < GameEngine.ROWS
        && (y < 0 || board[y][x] == GameEngine.EMPTY);
  }

  /**
   * Works in fractional cells, so with an eased angle the partner tile moves along an arc around
   * the pivot. Rotation 0 puts it one cell above. The connector line is skipped for the ghost, and
   * indices 0 and 4 give the two tiles different idle phases.
   */
  private void drawPair(Canvas canvas, RectF rect, float cell, float x, float y,
      float rotation, int a, int b, boolean ghost, float squash) {
    float ax = rect.left + (x + 0.5f) * cell;
    float ay = rect.top + (y + 0.5f) * cell;
    double radians = Math.toRadians(rotation - 90f);
    float bx = ax + (float) Math.cos(radians) * cell;
    float by = ay + (float) Math.sin(radians) * cell;
    if (!ghost) {
      paint.setColor(0x887C9EAC);
      paint.setStrokeWidth(Math.max(1f, cell * 0.09f));
      canvas.drawLine(ax, ay, bx, by, paint);
      paint.setStrokeWidth(1f);
    }
    drawTile(canvas, ax - cell / 2f, ay - cell / 2f, cell, a, ghost, -1f, 0, squash, !ghost);
    drawTile(canvas, bx - cell / 2f, by - cell / 2f, cell, b, ghost, -1f, 4, squash, !ghost);
  }

  /**
   * Draws one cell. A ghost is only an outline and a dot, and it returns before any canvas
   * transform. Otherwise the tile is built in layers: drop shadow, dark body, face, top highlight,
   * lower shade, small marks on tiles larger than 18 dp, an occasional shine, the clear flash, and
   * a glyph chosen by kind. The scale is applied about a point 83% of the way down the tile, so
   * squash keeps the tile's base in place.
   */
  private void drawTile(Canvas canvas, float x, float y, float size, int kind, boolean ghost,
      float clearAge, int index, float squash, boolean animated) {
    float inset = Math.max(1f, size * 0.07f);
    float left = x + inset, top = y + inset, right = x + size - inset, bottom = y + size - inset;
    float chamfer = size * 0.12f;
    // A negative kind gets its own grey, and any other kind is clamped into the palette. A kind
    // above 5 uses colour 5 but falls through to the default glyph, the same glyph negative kinds
    // get.
    int color = kind < 0 ? 0xFF60798A : COLORS[Math.max(0, Math.min(5, kind))];

    if (ghost) {
      chamfer(tilePath, left, top, right, bottom, chamfer);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(Math.max(1f, size * 0.035f));
      paint.setColor(color);
      paint.setAlpha(105);
      canvas.drawPath(tilePath, paint);
      paint.setStyle(Paint.Style.FILL);
      paint.setAlpha(80);
      canvas.drawCircle(x + size * 0.5f, y + size * 0.5f, size * 0.045f, paint);
      paint.setAlpha(255);
      paint.setStrokeWidth(1f);
      return;
    }
    canvas.save();
    // The breathing amplitude is capped at min(0.006, 0.7 / size), so it never moves an edge by
    // more than about 0.7 px, however large the tile.
    float idleScale = animated && !lowMotion && !game.paused
        ? (float) Math.sin(phaseClock * 0.0023f + index * 0.83f)
            * Math.min(0.006f, 0.7f / Math.max(1f, size)) : 0f;
    float clearPulse = 0f;
    // The clear pulse swells the tile by up to 5.5%, and after 70% of the clear it shrinks it. At
    // clearAge 1 the sine term is 0 and 0.30 is subtracted, so the tile ends at 70% of its size.
    if (clearAge >= 0f && !lowMotion) {
      clearPulse = (float) Math.sin(Math.min(1f, clearAge * 1.8f) * Math.PI) * 0.055f;
      if (clearAge > 0.7f) clearPulse -= ((clearAge - 0.7f) / 0.3f) * 0.30f;
    }
    canvas.scale(1f + idleScale + squash + clearPulse,
        1f - idleScale * 0.6f - squash + clearPulse,
        x + size / 2f, y + size * 0.83f);

    paint.setColor(0xFF030B12);
    chamfer(tilePath, left, top + size * 0.07f, right, bottom, chamfer);
    canvas.drawPath(tilePath, paint);
    paint.setColor(shade(color, 0.4f));
    chamfer(tilePath, left, top, right, bottom - size * 0.025f, chamfer);
    canvas.drawPath(tilePath, paint);
    paint.setColor(color);
    chamfer(tilePath, left + size * 0.025f, top, right - size * 0.025f,
        bottom - size * 0.105f, chamfer * 0.8f);
    canvas.drawPath(tilePath, paint);
    paint.setColor(0x88FFFFFF);
    paint.setStrokeWidth(Math.max(0.8f, size * 0.022f));
    canvas.drawLine(left + chamfer, top + size * 0.045f,
        right - chamfer, top + size * 0.045f, paint);
    paint.setColor(shade(color, 0.55f));
    canvas.drawLine(left + chamfer, bottom - size * 0.13f,
        right - chamfer, bottom - size * 0.13f, paint);
    if (size > dp(18f)) {
      paint.setColor(0x4D092434);
      canvas.drawCircle(right - size * 0.11f, top + size * 0.14f, size * 0.024f, paint);
      canvas.drawRect(left + size * 0.09f, bottom - size * 0.19f,
          left + size * 0.20f, bottom - size * 0.165f, paint);
    }
    if (animated && !lowMotion && kind >= 0 && !game.paused) {
      // With this rate one sweep cycle lasts about 9.5 s of phaseClock, and the shine is visible
      // only in the first 11%, about 1 s. index shifts the start of each tile's cycle.
      float sweep = (phaseClock * 0.000105f + index * 0.173f) % 1f;
      if (sweep < 0.11f) {
        float travel = left + (right - left + size * 0.24f) * (sweep / 0.11f) - chamfer;
        canvas.save();
        // tilePath still holds the face outline built above, so the shine is clipped to the face.
        canvas.clipPath(tilePath);
        paint.setColor(0x20FFFFFF);
        paint.setStrokeWidth(size * 0.095f);
        canvas.drawLine(travel - size * 0.13f, top, travel + size * 0.13f, bottom, paint);
        canvas.restore();
      }
    }
    if (clearAge >= 0f) {
      // The clear flash rises and falls with the clear progress. In low motion it is a fixed 26%
      // white overlay instead.
      float alpha = lowMotion ? 0.26f : (float) Math.sin(clearAge * Math.PI) * 0.60f;
      paint.setColor(Color.argb((int) (Math.max(0f, alpha) * 255f), 255, 255, 255));
      canvas.drawPath(tilePath, paint);
    }
    // The glyph centre sits slightly above the tile's middle, to match the face, which ends higher
    // than the body because of the lower shading.
    float gx = x + size * 0.5f, gy = y + size * 0.455f, r = size * 0.145f;
    paint.setColor(kind < 0 ? 0xFFB7CCD2 : 0xFF17323B);
    paint.setStrokeWidth(Math.max(1f, size * 0.052f));
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStrokeCap(Paint.Cap.ROUND);
    glyph.rewind();
    switch (kind) {
      case 0: canvas.drawCircle(gx, gy, r, paint); break;
      case 1:
        glyph.moveTo(gx, gy - r * 1.2f); glyph.lineTo(gx + r, gy);
        glyph.lineTo(gx, gy + r * 1.2f); glyph.lineTo(gx - r, gy); glyph.close();
        canvas.drawPath(glyph, paint); break;
      case 2:
        glyph.moveTo(gx - r, gy + r * 0.7f); glyph.lineTo(gx, gy - r);
        glyph.lineTo(gx + r, gy + r * 0.7f); glyph.close();
        canvas.drawPath(glyph, paint); break;
      case 3:
        canvas.drawRect(gx - r, gy - r, gx + r, gy + r, paint); break;
      case 4:
        canvas.drawLine(gx - r, gy, gx + r, gy, paint);
        canvas.drawLine(gx, gy - r, gx, gy + r, paint); break;
      case 5:
        canvas.drawLine(gx - r * .8f, gy - r, gx + r * .8f, gy + r, paint);
        canvas.drawLine(gx + r * .8f, gy - r, gx - r * .8f, gy + r, paint); break;
      default:
        canvas.drawLine(gx - r, gy - r, gx + r, gy + r, paint);
        canvas.drawLine(gx + r, gy - r, gx - r, gy + r, paint);
        chamfer(glyph, gx - r * 1.65f, gy - r * 1.65f, gx + r * 1.65f, gy + r * 1.65f, r * 0.5f);
        canvas.drawPath(glyph, paint); break;
    }
    // Puts back the paint settings changed for the glyph, since the same Paint is used next for
    // text and fills.
    paint.setStyle(Paint.Style.FILL);
    paint.setStrokeWidth(1f);
    paint.setStrokeCap(Paint.Cap.BUTT);
    paint.setStrokeJoin(Paint.Join.MITER);
    canvas.restore();
  }

  /**
   * Builds a rectangle with the top-left and bottom-right corners cut. The cut is limited to 40%
   * of the shorter side. For example, a 10 by 30 rectangle with cut 6 gets a 4 px cut.
   */
  private static void chamfer(Path path, float left, float top, float right, float bottom, float cut) {
    float limit = Math.min(cut, Math.min((right - left) * 0.4f, (bottom - top) * 0.4f));
    path.rewind();
    path.moveTo(left + limit, top);
    path.lineTo(right, top); path.lineTo(right, bottom - limit);
    path.lineTo(right - limit, bottom); path.lineTo(left, bottom);
    path.lineTo(left, top + limit); path.close();
  }

  /**
   * A chamfered box with a fill and an optional outline. A non-positive strokeWidth skips the
   * outline.
   */
  private void panel(Canvas canvas, Path path, float left, float top, float right, float bottom,
      float cut, int fill, int stroke, float strokeWidth) {
    chamfer(path, left, top, right, bottom, cut);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(fill);
    canvas.drawPath(path, paint);
    if (strokeWidth > 0f) {
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(strokeWidth);
      paint.setColor(stroke);
      canvas.drawPath(path, paint);
      paint.setStyle(Paint.Style.FILL);
      paint.setStrokeWidth(1f);
    }
  }

  /**
   * Scales each RGB channel by amount, so 0.5 halves the brightness. The result is always opaque,
   * because Color.rgb drops the source alpha.
   */
  private int shade(int color, float amount) {
    return Color.rgb((int) (Color.red(color) * amount),
        (int) (Color.green(color) * amount), (int) (Color.blue(color) * amount));
  }

  /**
   * Linear blend of each RGB channel: amount 0 returns first, 1 returns second and 0.5 the
   * midpoint. Alpha is discarded as in shade().
   */
  private int mix(int first, int second, float amount) {
    return Color.rgb(
        (int) (Color.red(first) + (Color.red(second) - Color.red(first)) * amount),
        (int) (Color.green(first) + (Color.green(second) - Color.green(first)) * amount),
        (int) (Color.blue(first) + (Color.blue(second) - Color.blue(first)) * amount));
  }

  /**
   * Horizontal strip above the board used in the dashboard layout. The left part shows the
   * opponent (avatar, name, score or campaign goal and a small well) in duels, or a hint or best
   * chain otherwise, and the right part holds the three-pair queue. content uses the same 108 or
   * 76 dp that onSizeChanged reserved, so the block is centred in any extra height.
   */
  private void drawDashboard(Canvas canvas) {
    float x = sideRect.left, y = sideRect.top, width = sideRect.width();
    float content = dp(game.isDuel() ? 108f : 76f);
    float start = y + Math.max(0f, (sideRect.height() - content) / 2f);
    float rightX;
    if (game.isDuel()) {
      float dot = Math.min(dp(48f), width * 0.16f);
      float lane = Math.max(dp(58f), dot + dp(12f));
      // State code for the hologram: 5 or 3 once the round is over, depending on whether the
      // player won; otherwise 2 when more than four junk are queued on the opponent, 3 above
      // pressure 0.78, and 1 for anything else.
      int state = game.ended ? game.won ? 5 : 3
          : game.cpu.incoming > 4 ? 2 : game.pressure > 0.78 ? 3 : 1;
      float centre = x + lane / 2f;
      if (game.mode == GameEngine.Mode.ONLINE) {
        panel(canvas, tagPath, centre - dot * 0.38f, start + dp(8f),
            centre + dot * 0.38f, start + dp(8f) + dot * 0.76f, dp(6f),
            0xFF0A1725, stage.accent(), dp(1f));
        // In ONLINE mode a numbered badge replaces the hologram, showing 2 - onlineLocalSide().
        text(canvas, Integer.toString(2 - game.onlineLocalSide()), centre,
            start + dp(8f) + dot * 0.53f, dot * 0.42f, stage.accent(), true, Paint.Align.CENTER);
      } else drawDot(canvas, centre - dot / 2f, start + dp(4f), dot, state);
      text(canvas, game.mode == GameEngine.Mode.ONLINE ? "OPPONENT" : "I.N.K.",
          centre, start + dp(64f), dp(9f), stage.accent(), true, Paint.Align.CENTER);
      fitText(canvas, game.mode == GameEngine.Mode.CAMPAIGN
          ? game.campaignGoalProgress() + " / " + game.campaignGoalTarget() : cpuScoreText,
          centre, start + dp(83f),
          dp(15f), lane - dp(4f), WHITE, true);
      float wellSize = dp(88f);
      float wellLeft = x + lane + dp(4f);
      // The opponent well is 44 by 88 dp, keeping the 1:2 ratio drawWell needs.
      tempRect.set(wellLeft, start + dp(10f), wellLeft + wellSize / 2f, start + dp(10f) + wellSize);
      drawWell(canvas, game.cpu, tempRect, false);
      rightX = tempRect.right + dp(15f);
      if (game.cpu.incoming > 0) {
        fitText(canvas, "↓ " + game.cpu.incoming, centre, start + dp(99f),
            dp(9f), lane, COLORS[0], true);
      }
    } else {
      float dot = dp(46f), centre = x + dp(30f);
      drawDot(canvas, centre - dot / 2f, start + dp(6f), dot, game.pressure > 0.8 ? 2 : 0);
      text(canvas, "I.N.K.", centre, start + dp(66f), dp(9f), stage.accent(), true, Paint.Align.CENTER);
      float statX = x + dp(63f), statWidth = Math.min(dp(105f), width * 0.28f);
      if (game.mode == GameEngine.Mode.PRACTICE) {
        String top, bottom;
        // Hints for the first practice pair follow its rotation and column. For example, an
        // upright pair in column 2 shows "Move right once."; column 3 (the fourth column) is the
        // target.
        if (game.player.moves == 0 && game.player.piece != null) {
          if (game.player.piece.rotation != 0) { top = "Coral below blue."; bottom = "Rotate it upright."; }
          else if (game.player.piece.x != 3) {
            top = game.player.piece.x == 2 ? "Move right once." : "Find column four.";
            bottom = "Then drop.";
          } else { top = "That's the spot."; bottom = "Drop the pair."; }
        } else if (game.player.maxChain >= 2) { top = "There's your chain."; bottom = "Now try your own."; }
        else { top = "Four together."; bottom = "Clear the lot."; }
        float centreLine = statX + statWidth / 2f;
        fitText(canvas, top, centreLine, start + dp(32f), dp(10f), statWidth, MUTED, false);
        fitText(canvas, bottom, centreLine, start + dp(49f), dp(10f), statWidth, MUTED, false);
      } else {
        text(canvas, "BEST CHAIN", statX + statWidth / 2f, start + dp(27f), dp(8f), MUTED, true, Paint.Align.CENTER);
        text(canvas, "×" + game.player.maxChain, statX + statWidth / 2f, start + dp(51f),
            dp(23f), WHITE, true, Paint.Align.CENTER);
      }
      rightX = statX + statWidth + dp(10f);
    }
    float availableQueue = Math.max(dp(36f), sideRect.right - dp(8f) - rightX);
    // The queue width is split into three equal steps, each centring one pair of two tiles. Tiles
    // are capped at 25 dp or width / 7.2, which leaves gaps between the pairs.
    float cell = Math.min(dp(25f), availableQueue / 7.2f), step = availableQueue / 3f;
    float previewY = start + dp(game.isDuel() ? 38f : 29f);
    text(canvas, "UP NEXT", rightX, start + dp(game.isDuel() ? 22f : 16f), dp(8f),
        stage.secondary(), true, Paint.Align.LEFT);
    for (int i = 0; i < 3; i++) {
      float px = rightX + (i + 0.5f) * step;
      drawTile(canvas, px - cell, previewY, cell, nextPairs[i][0], false, -1f, 0, 0f, false);
      drawTile(canvas, px, previewY, cell, nextPairs[i][1], false, -1f, 0, 0f, false);
      text(canvas, Integer.toString(i + 1), px, previewY + cell + dp(14f),
          dp(7f), MUTED, true, Paint.Align.CENTER);
    }
    if (game.isDuel()) {
      paint.setColor(0xFF30434C);
      canvas.drawRect(rightX, start + dp(88f), sideRect.right - dp(8f), start + dp(89f), paint);
    }
  }

  /**
   * Vertical panel beside the board in the side-by-side layout. It returns early when the panel is
   * too small to use. The queue is anchored at the bottom, and the space above holds the opponent
   * block in duels or the hologram and hints in solo modes.
   */
  private void drawSidebar(Canvas canvas) {
    float x = sideRect.left, y = sideRect.top, side = sideRect.width(), height = sideRect.height();
    if (side < 10f || height < 30f) return;
    // The queue tile is the smallest of 23 dp, 24% of the panel width and 6.5% of its height, so
    // the three rows fit narrow and short panels.
    float cell = Math.min(dp(23f), Math.min(side * 0.24f, height * 0.065f));
    float queueHeight = dp(17f) + (cell + dp(4f)) * 3f;
    float queueY = sideRect.bottom - queueHeight;
    boolean compact = height < dp(310f);

    if (game.isDuel()) {
      float marker = Math.min(side * (compact ? 0.48f : 0.62f), height * 0.13f);
      // Same state rules as the dashboard: 5 or 3 when the round has ended, 2 for more than four
      // junk queued on the opponent, 3 above pressure 0.78, and 1 otherwise.
      int state = game.ended ? game.won ? 5 : 3
          : game.cpu.incoming > 4 ? 2 : game.pressure > 0.78 ? 3 : 1;
      if (game.mode == GameEngine.Mode.ONLINE) {
        float cxMarker = x + side / 2f, cyMarker = y + marker / 2f;
        panel(canvas, tagPath, cxMarker - marker * 0.40f, cyMarker - marker * 0.40f,
            cxMarker + marker * 0.40f, cyMarker + marker * 0.40f, marker * 0.15f,
            0xFF0A1725, stage.accent(), dp(1.5f));
        text(canvas, Integer.toString(2 - game.onlineLocalSide()), cxMarker,
            cyMarker + marker * 0.14f, marker * 0.44f, stage.accent(), true, Paint.Align.CENTER);
      } else {
        drawDot(canvas, x + (side - marker) / 2f, y - dp(3f), marker, state);
      }
      text(canvas, game.mode == GameEngine.Mode.ONLINE ? "OPPONENT" : "I.N.K.",
          x + side / 2f, y + marker + dp(8f), dp(compact ? 10f : 12f), stage.accent(), true, Paint.Align.CENTER);
      text(canvas, game.mode == GameEngine.Mode.CAMPAIGN
              ? game.campaignGoalProgress() + " / " + game.campaignGoalTarget()
              : cpuScoreText,
          x + side / 2f, y + marker + dp(24f), dp(compact ? 13f : 16f), WHITE, true, Paint.Align.CENTER);

      // Reserves room under the opponent well for the junk label only when junk is queued.
      float desiredWell = dp(game.cpu.incoming > 0 ? 23f : 12f);
      float available = queueY - (y + marker + dp(35f)) - desiredWell;
      float wellSpace = Math.min(height * 0.49f, available);
      // The opponent well is drawn only if at least 32 dp remains, and it is half as wide as it is
      // tall, so its cells are square.
      if (wellSpace >= dp(32f)) {
        float wellSize = Math.min(side - dp(9f), wellSpace / 2f);
        float wellX = x + (side - wellSize) / 2f, wellY = y + marker + dp(35f);
        tempRect.set(wellX, wellY, wellX + wellSize, wellY + wellSize * 2f);
        drawWell(canvas, game.cpu, tempRect, false);
        if (game.cpu.incoming > 0) {
          fitText(canvas, "↓ " + game.cpu.incoming + " JUNK",
              x + side / 2f, tempRect.bottom + dp(14f), dp(9f), side, COLORS[0], true);
        }
      }
    } else {
      float dot = Math.min(side * 0.85f, height * 0.21f);
      drawDot(canvas, x + (side - dot) / 2f, y, dot, game.pressure > 0.8 ? 2 : 0);
      String top = game.mode == GameEngine.Mode.PRACTICE ? "TAKE YOUR TIME" : "SOLO RUN";
      fitText(canvas, top, x + side / 2f, y + dot + dp(17f), dp(11f), side, LIME, true);
      String bottom, subtitle;
      if (game.mode == GameEngine.Mode.PRACTICE) {
        if (game.player.moves == 0 && game.player.piece != null) {
          if (game.player.piece.rotation != 0) { bottom = "Coral below blue."; subtitle = "Rotate it upright."; }
          else if (game.player.piece.x != 3) {
            bottom = game.player.piece.x == 2 ? "Move right once." : "Find column four.";
            subtitle = "Then drop.";
          } else { bottom = "That's the spot."; subtitle = "Drop the pair."; }
        } else if (game.player.maxChain >= 2) { bottom = "There's your chain."; subtitle = "Now try your own."; }
        else { bottom = "Four together."; subtitle = "Clear the lot."; }
      } else { bottom = "Keep the stack low."; subtitle = "Clear the board."; }
      // The two hint lines appear only when they end at least 13 dp above the queue divider.
      if (y + dot + dp(56f) < queueY - dp(13f)) {
        fitText(canvas, bottom, x + side / 2f, y + dot + dp(38f), dp(10f), side, MUTED, false);
        fitText(canvas, subtitle, x + side / 2f, y + dot + dp(54f), dp(10f), side, MUTED, false);
      }
    }

    paint.setColor(stage.secondary());
    canvas.drawRect(x + dp(7f), queueY - dp(9f), x + side - dp(7f), queueY - dp(8f), paint);
    text(canvas, "UP NEXT", x + side / 2f, queueY + dp(2f), dp(8f), stage.secondary(), true, Paint.Align.CENTER);
    for (int i = 0; i < 3; i++) {
      float qy = queueY + dp(10f) + i * (cell + dp(4f));
      // Queue numbers are shown only when the panel is wider than 82 dp.
      if (side > dp(82f)) {
        text(canvas, Integer.toString(i + 1), x + dp(7f), qy + cell * 0.63f,
            dp(7f), MUTED, true, Paint.Align.LEFT);
      }
      float qx = x + side / 2f - cell;
      drawTile(canvas, qx, qy, cell, nextPairs[i][0], false, -1f, 0, 0f, false);
      drawTile(canvas, qx + cell, qy, cell, nextPairs[i][1], false, -1f, 0, 0f, false);
    }
  }

  /**
   * The hologram receives lowMotion || paused as its flag, so pausing the game affects it the same
   * way as low motion.
   */
  private void drawDot(Canvas canvas, float left, float top, float size, int state) {
    hologram.draw(canvas, left, top, size, state,
        SystemClock.uptimeMillis(), lowMotion || game.paused, stage.accent());
  }

  /**
   * The footer label and colour come from pressure bands. For example, 0.7 gives "GETTING TIGHT"
   * in the warning colour. Below the label, 12 segments are lit up to ceil(pressure × 12), so 0.7
   * lights 9. The right side shows incoming junk when there is any, and the best chain otherwise.
   */
  private void drawFooter(Canvas canvas, float baseline) {
    float width = boardRect.width();
    boolean narrow = width < dp(130f);
    String label = game.pressure > 0.86f ? narrow ? "RIM" : "AT THE RIM"
        : game.pressure > 0.65f ? narrow ? "TIGHT" : "GETTING TIGHT"
        : game.pressure > 0.35f ? narrow ? "RISING" : "STACK'S RISING"
        : narrow ? "ROOM" : "ROOM TO SPARE";
    int color = game.pressure > 0.65f ? COLORS[0] : stage.accent();
    text(canvas, label, boardRect.left, baseline, dp(8f), color, true, Paint.Align.LEFT);
    if (game.player.incoming > 0) {
      text(canvas, "↓ " + game.player.incoming, boardRect.right, baseline, dp(11f),
          COLORS[0], true, Paint.Align.RIGHT);
    } else {
      text(canvas, "×" + game.player.maxChain, boardRect.right, baseline, dp(10f),
          WHITE, true, Paint.Align.RIGHT);
    }
    // 12 segments with 11 gaps of 2.5 dp fill the board width exactly.
    float gap = dp(2.5f), ribbon = (boardRect.width() - gap * 11f) / 12f;
    for (int i = 0; i < 12; i++) {
      float rx = boardRect.left + i * (ribbon + gap);
      float ry = baseline + dp(6f), ry2 = baseline + dp(11f);
      paint.setColor(i < Math.ceil(game.pressure * 12f) ? color : 0xFF243744);
      chamfer(tilePath, rx, ry, rx + ribbon, ry2, Math.min(dp(2f), ribbon * 0.22f));
      canvas.drawPath(tilePath, paint);
    }
    // The divider under the sidebar is drawn only in the side-by-side layout, where the sidebar
    // sits beside the footer.
    if (!dashboardLayout) {
      paint.setColor(0xFF30434C);
      canvas.drawRect(sideRect.left + dp(6f), baseline - dp(7f),
          sideRect.right - dp(6f), baseline - dp(6f), paint);
    }
  }

  /**
   * Clipped to the board, so sparkles falling past the frame disappear. Rings grow from 0.30 to
   * 0.76 cells across while their alpha drops from 110 to 0. Particles fade from 205 alpha, shrink
   * to 72.5% of their size over 0.55 s and spin at 140 degrees per second.
   */
  private void drawClearEffects(Canvas canvas) {
    if (lowMotion) return;
    canvas.save();
    canvas.clipRect(boardRect);
    for (int i = 0; i < rings.size(); i++) {
      ClearRing ring = rings.get(i);
      float progress = ring.age / 0.32f;
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(Math.max(1f, tile * 0.035f));
      paint.setColor(ring.color);
      paint.setAlpha((int) ((1f - progress) * 110f));
      canvas.drawCircle(ring.x, ring.y, tile * (0.30f + progress * 0.46f), paint);
    }
    paint.setStyle(Paint.Style.FILL);
    paint.setStrokeWidth(1f);
    for (int i = 0; i < particles.size(); i++) {
      Particle particle = particles.get(i);
      paint.setColor(particle.color);
      paint.setAlpha((int) (Math.max(0f, 1f - particle.age / 0.55f) * 205f));
      float size = dp(1.5f) * (1f - particle.age * 0.5f);
      canvas.save();
      canvas.rotate(particle.angle + particle.age * 140f, particle.x, particle.y);
      canvas.drawRect(particle.x - size, particle.y - size, particle.x + size, particle.y + size, paint);
      canvas.restore();
    }
    paint.setAlpha(255);
    canvas.restore();
  }

  /**
   * The toast shrinks in 1 px steps to fit the board width less 12 dp, but not below 9 dp. It
   * fades out over its last 180 ms, so a 780 ms toast stays fully opaque for 600 ms. It uses the
   * warning colour when the latest event was "incoming", and lime otherwise.
   */
  private void drawToast(Canvas canvas) {
    long now = SystemClock.uptimeMillis();
    if (now >= toastUntil || toast.isEmpty()) return;
    float centreX = boardRect.centerX();
    float baseline = boardRect.top + Math.min(dp(54f), boardRect.height() * 0.22f);
    float maxWidth = boardRect.width() - dp(12f);
    float textSize = Math.min(dp(24f), boardRect.width() * 0.15f);
    paint.setTypeface(display);
    paint.setTextSize(textSize);
    while (paint.measureText(toast) > maxWidth && textSize > dp(9f)) {
      textSize -= 1f;
      paint.setTextSize(textSize);
    }
    float width = paint.measureText(toast);
    float visible = clamp((toastUntil - now) / 180f, 0f, 1f);
    panel(canvas, tagPath, centreX - width / 2f - dp(11f), baseline - textSize - dp(7f),
        centreX + width / 2f + dp(11f), baseline + dp(8f), dp(7f),
        Color.argb((int) (245f * visible), 6, 18, 27),
        Color.argb((int) (190f * visible), 0x6D, 0xF5, 0xDF),
        dp(1f));
    int color = "incoming".equals(eventKind) ? COLORS[0] : LIME;
    text(canvas, toast, centreX, baseline, textSize,
        Color.argb((int) (255f * visible), Color.red(color), Color.green(color), Color.blue(color)),
        true, Paint.Align.CENTER);
  }

  /**
   * Shrinks the text in 1 px steps until it fits within the available width less a 3 dp margin,
   * but not below 7 dp, then draws it centred on x.
   */
  private void fitText(Canvas canvas, String value, float x, float y, float preferred,
      float available, int color, boolean display) {
    paint.setTypeface(display ? this.display : body);
    float textSize = preferred;
    paint.setTextSize(textSize);
    while (paint.measureText(value) > available - dp(3f) && textSize > dp(7f)) {
      textSize -= 1f;
      paint.setTextSize(textSize);
    }
    text(canvas, value, x, y, textSize, color, display, Paint.Align.CENTER);
  }

  /**
   * Alignment and alpha are reset after drawing, so helpers that assume left alignment and full
   * alpha are unaffected.
   */
  private void text(Canvas canvas, String value, float x, float y, float size,
      int color, boolean display, Paint.Align align) {
    paint.setTypeface(display ? this.display : body);
    paint.setTextSize(size);
    paint.setColor(color);
    paint.setTextAlign(align);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawText(value, x, y, paint);
    paint.setTextAlign(Paint.Align.LEFT);
    paint.setAlpha(255);
  }

  /**
   * Lets the host drop an in-progress drag, for example when it changes state, without exposing
   * cancelGesture itself.
   */
  public void cancelInput() { cancelGesture(); }

  /**
   * Input is refused while paused, after the round ends, during a twirl, and whenever the player
   * has no piece in the "active" phase.
   */
  private boolean inputUnavailable() {
    return game.paused || game.ended || isTwirling()
        || game.player.piece == null || !"active".equals(game.player.phase);
  }

  /**
   * Releasing the parent's intercept lock hands scrolling and other gestures back to the parent
   * views.
   */
  private void cancelGesture() {
    touch.cancel();
    gesturePointer = -1;
    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
  }

  /**
   * Any gesture is refused or ended when input is unavailable or when the pair has changed since
   * the gesture began. The event is consumed only if a gesture was live, so a new touch on a
   * blocked board falls through to the parent.
   */
  @Override public boolean onTouchEvent(MotionEvent event) {
    if (inputUnavailable() || touch.isActive() && gesturePairMoves != game.player.moves) {
      boolean active = touch.isActive();
      cancelGesture();
      return active;
    }
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // Touches outside the board are not claimed, so the rest of the screen still receives
        // them.
        if (!boardRect.contains(event.getX(), event.getY())) return false;
        cancelGesture();
        gesturePointer = event.getPointerId(0);
        gesturePairMoves = game.player.moves;
        touch.begin(event.getX(), event.getY(), event.getEventTime());
        // Stops scrolling parents from taking over a sideways or downward drag on the board.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        return true;
      case MotionEvent.ACTION_MOVE: {
        if (!touch.isActive()) return false;
        int index = event.findPointerIndex(gesturePointer);
        // If the tracked pointer has gone, the gesture ends but the event is still consumed.
        if (index < 0) { cancelGesture(); return true; }
        // Historical samples are replayed in order before the current one, so a fast flick is
        // measured from every point. The loop stops early if the controller ends the gesture
        // during the batch.
        for (int history = 0; history < event.getHistorySize() && touch.isActive(); history++) {
          touch.move(event.getHistoricalX(index, history), event.getHistoricalY(index, history),
              event.getHistoricalEventTime(history));
        }
        touch.move(event.getX(index), event.getY(index), event.getEventTime());
        touch.tick(event.getEventTime());
        return true;
      }
      case MotionEvent.ACTION_UP: {
        if (!touch.isActive()) return false;
        int index = event.findPointerIndex(gesturePointer);
        // When touch.end reports true, performClick runs below, which sends "rotate" to the host;
        // the gesture is cleared first either way.
        boolean action = index >= 0 && touch.end(event.getX(index), event.getY(index), event.getEventTime());
        cancelGesture();
        if (action) performClick();
        return true;
      }
      case MotionEvent.ACTION_POINTER_UP:
        // Only lifting the tracked pointer ends the gesture. A second finger going up is absorbed
        // without effect.
        if (event.getPointerId(event.getActionIndex()) == gesturePointer) cancelGesture();
        return true;
      case MotionEvent.ACTION_CANCEL:
        cancelGesture();
        return true;
      default:
        return touch.isActive();
    }
  }

  /**
   * Calling super first keeps the standard click and accessibility event. While input is blocked
   * the click is reported as not handled and no rotate is sent.
   */
  @Override public boolean performClick() {
    super.performClick();
    if (inputUnavailable()) return false;
    host.onGesture("rotate");
    return true;
  }

  @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
    super.onInitializeAccessibilityNodeInfo(info);
    // The click flag reflects input availability when the node is built. The six board actions are
    // always listed, and performAccessibilityAction refuses them when input is blocked.
    info.setClickable(!inputUnavailable());
    info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
        ACCESS_MOVE_LEFT, "Move left"));
    info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
        ACCESS_MOVE_RIGHT, "Move right"));
    info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
        ACCESS_TURN_RIGHT, "Turn clockwise"));
    info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
        ACCESS_TURN_LEFT, "Turn anticlockwise"));
    info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
        ACCESS_LOWER, "Lower pair"));
    info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
        ACCESS_DROP, "Drop pair"));
  }

  /**
   * Maps each custom action id to the gesture string the host expects and passes any other action
   * to the framework. A drag in progress is cancelled first, so touch and accessibility input
   * never act on the pair at the same time.
   */
  @Override public boolean performAccessibilityAction(int action, Bundle arguments) {
    String gesture;
    if (action == ACCESS_MOVE_LEFT) gesture = "left";
    else if (action == ACCESS_MOVE_RIGHT) gesture = "right";
    else if (action == ACCESS_LOWER) gesture = "down";
    else if (action == ACCESS_TURN_RIGHT) gesture = "rotate";
    else if (action == ACCESS_TURN_LEFT) gesture = "rotate-left";
    else if (action == ACCESS_DROP) gesture = "drop";
    else return super.performAccessibilityAction(action, arguments);
    if (inputUnavailable()) return false;
    cancelGesture();
    host.onGesture(gesture);
    return true;
  }

  /**
   * Stopping here removes the frame callback, so the Choreographer no longer calls this view once
   * it has left the window.
   */
  @Override protected void onDetachedFromWindow() {
    stop();
    super.onDetachedFromWindow();
  }
}

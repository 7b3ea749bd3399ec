/*
 * Runs a deterministic two-well falling-pair match in which four linked cells of one colour clear,
 * clears can chain, and cleared work is sent as junk to the other well. Each Well carries a phase
 * string that update advances on timers: active, then settle, then clear and gravity once per
 * chain frame, then garbage or between, then a fresh spawn. Locking a piece computes its whole
 * outcome up front with resolveBoard, and updateWell replays the stored frames. completeMove turns
 * the result into attack packets, cancels pending junk and drops ready junk. Pairs and junk
 * columns come from a seeded mix of indices, so the same seed and inputs reproduce a match.
 * onlineStateHash digests that state so two engines can be compared.
 */
package com.alrenex.chromalink;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Deterministic match logic: two wells of falling pairs, chain clears, junk attacks
 * between the wells and the I.N.K. bot.
 */
public final class GameEngine {
    /**
     * The board is 6 columns by 12 rows, and row 0 is the top. EMPTY and GARBAGE are negative so
     * that any cell value of 0 or more is a colour index, and findGroups skips every negative
     * cell.
     */
    public static final int COLS = 6, ROWS = 12, EMPTY = -2, GARBAGE = -1;
    /**
     * These are the partner cell's offsets from the pivot for rotations 0 to 3: above, right,
     * below and left, with y growing downward.
     */
    private static final int[][] OFFSETS = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
    /**
     * These are the four orthogonal steps used for flood fill and for finding junk next to a
     * cleared group.
     */
    private static final int[][] NEIGHBORS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    /**
     * rotate tries these shifts in order and keeps the first that fits: in place, one left, one
     * right, one up, then two left, two right and two up.
     */
    private static final int[][] KICKS = {{0, 0}, {-1, 0}, {1, 0}, {0, -1}, {-2, 0}, {2, 0}, {0, -2}};
    /**
     * These are the scores needed to reach stages 0 to 3. checkProgression adds
     * THRESHOLDS[startStage] to the score, so a higher starting stage counts as already earned.
     */
    private static final int[] THRESHOLDS = {0, 600, 1500, 3000};
    /**
     * These are the base milliseconds per gravity step for each stage, used by the non-live modes
     * (daily and online). They shrink by a factor of 0.94 per 45 seconds and are floored at 240.
     */
    private static final float[] FALL = {950f, 800f, 670f, 540f};
    /**
     * The live tables are indexed by startStage: interval = (base - 110) * decay^units + 110. For
     * startStage 0 at 1 unit that is 890 * 0.82 + 110, about 840 ms.
     */
    private static final float[] LIVE_FALL = {1000f, 850f, 700f};
    private static final double[] LIVE_DECAY = {0.82, 0.79, 0.76};
    /**
     * The bot's think and input delays use the same curve shape as live gravity, with floors of 80
     * ms and 55 ms.
     */
    private static final float[] BOT_THINK = {1400f, 1100f, 900f};
    private static final float[] BOT_INPUT = {200f, 160f, 120f};
    private static final double[] THINK_DECAY = {0.82, 0.78, 0.74};
    private static final double[] INPUT_DECAY = {0.84, 0.8, 0.76};
    /**
     * This is the bot's starting quality per starting stage; botQuality raises it toward 1 as
     * difficulty grows.
     */
    private static final float[] BOT_QUALITY = {0.25f, 0.45f, 0.65f};
    /**
     * These are the moves planBot explores. "drop" is left out because every plan ends with one.
     */
    private static final String[] BOT_ACTIONS = {"left", "right", "rotate", "rotate-left", "down"};
    /**
     * isDuel treats DUEL, CAMPAIGN and ONLINE as matches with an active second well.
     */
    public enum Mode { DUEL, ENDLESS, DAILY, PRACTICE, CAMPAIGN, ONLINE }

    /**
     * The listener receives named notifications such as "lock", "clear", "attack", "level", "win"
     * and "loss" with a number. With no listener set they are dropped.
     */
    public interface Listener { void onEvent(String name, int value); }

    /**
     * A board coordinate paired with the colour, or GARBAGE, found there.
     */
    public static final class Cell {
        public final int x, y, color;
        public Cell(int x, int y, int color) { this.x = x; this.y = y; this.color = color; }
    }

    /**
     * From pair index `from` onward, pairs use `colors` colours. Entries are appended in rising
     * `from` order, so pairAt takes the last one that applies.
     */
    private static final class PaletteChange {
        final int from, colors;
        PaletteChange(int from, int colors) { this.from = from; this.colors = colors; }
    }

    /**
     * A falling pair. The pivot at (x, y) has colour a, and colour b sits at OFFSETS[rotation].
     * The constructor folds rotation into 0..3, and the fields stay mutable, which ghost relies on
     * when it moves a copy.
     */
    public static final class Piece {
        public int x, y, rotation, a, b;
        public Piece(int x, int y, int rotation, int a, int b) {
            this.x = x; this.y = y; this.rotation = Math.floorMod(rotation, 4);
            this.a = a; this.b = b;
        }
        public Piece copy() { return new Piece(x, y, rotation, a, b); }
    }

    /**
     * A snapshot of one chain step: the board before it, with the cleared cells emptied, and after
     * settling. points = colored * 30 * 2^min(chain-1, 3); for example, 4 cells at chain 2 give
     * 240, and the multiplier stops at 8 from chain 4 up.
     */
    public static final class Frame {
        public final int[][] before, afterClear, afterGravity;
        public final List<Cell> cells;
        public final int colored, garbage, chain, points;
        Frame(int[][] before, int[][] cleared, int[][] gravity, List<Cell> cells,
              int colored, int garbage, int chain) {
            this.before = before; this.afterClear = cleared; this.afterGravity = gravity;
            this.cells = cells; this.colored = colored; this.garbage = garbage;
            this.chain = chain; this.points = colored * 30 * (1 << Math.min(chain - 1, 3));
        }
    }

    /**
     * Totals over every frame of one lock. settledBoard is the locked board after the first settle
     * but before any clear, board is the final state, and maxChain equals the frame count.
     */
    public static final class Resolution {
        public int[][] board;
        public final List<Frame> frames = new ArrayList<>();
        public int score, cleared, garbageCleared, maxChain;
        public int[][] settledBoard;
    }

    /**
     * The per-side match state. The phase strings are "active", "settle", "clear", "gravity",
     * "garbage" and "between", and phaseMs restarts at 0 on each change. resolution and frameIndex
     * say which stored frame is being shown.
     */
    public static final class Well {
        public int[][] board = emptyBoard();
        public Piece piece;
        public String phase = "active";
        public List<Cell> flashing = new ArrayList<>();
        /**
         * incoming mirrors the sum of packet counts, and refreshIncoming recomputes it whenever
         * packets change.
         */
        public int score, cleared, maxChain, incoming, lastChain, garbageCleared;
        public int moves, sent, countered;
        public float phaseMs;
        /**
         * aiMs counts toward the think delay before the first action and toward the input interval
         * after it, which aiStarted selects. aiStep indexes into plan.
         */
        private float aiMs;
        private boolean aiStarted;
        private int aiStep;
        /**
         * This is the next pair index to draw. spawn post-increments it, so it is already one past
         * the falling piece.
         */
        private int index;
        private int frameIndex;
        /**
         * This counter grows with each junk drop, so every drop gets its own column shuffle.
         */
        private int garbageWave;
        private float fallMs;
        private BotPlan plan;
        private Resolution resolution;
        private final List<Packet> packets = new ArrayList<>();
        private final List<PaletteChange> palettes = new ArrayList<>();
    }

    /**
     * A batch of pending junk. count shrinks when the batch is partly cancelled. It lands only
     * once the target's moves reaches readyAfter, which queueAttack sets one past the target's
     * move count, so the target locks one more piece first.
     */
    private static final class Packet {
        int count;
        final int readyAfter;
        Packet(int count, int readyAfter) { this.count = count; this.readyAfter = readyAfter; }
    }

    public Mode mode;
    private final long seed;
    private final int startStage;
    private final int lesson;
    /**
     * This is 0 or 1 and only matters online: wellForSide maps this side to player and the other
     * side to cpu.
     */
    private final int onlineLocalSide;
    /**
     * The current colour stage, 0 to 3; pairs drawn after a change use stage + 3 colours.
     */
    private int stage;
    /**
     * Time accumulates in a double, and elapsedMs is its truncated copy.
     */
    private double clockMs;
    private int clearedColorMask;
    public final Well player, cpu;
    public Listener listener;
    public boolean paused, ended, won;
    public long elapsedMs;
    /**
     * heat is a displayed intensity level recomputed on every update.
     */
    public int heat = 1;
    public String message;
    /**
     * pressure is a smoothed danger level in 0..1 for the player's well.
     */
    public float pressure;

    /**
     * Offline constructors fix the online side at 0.
     */
    public GameEngine(Mode mode, long seed, int startingStage) {
        this(mode, seed, startingStage, 0);
    }

    public GameEngine(Mode mode, long seed, int startingStage, int campaignLesson) {
        this(mode, seed, startingStage, campaignLesson, 0);
    }

    /**
     * Order matters here: mode, side and lesson must be known before startStage, the boards and
     * the first spawns are set up.
     */
    private GameEngine(Mode mode, long seed, int startingStage, int campaignLesson, int onlineSide) {
        this.mode = mode == null ? Mode.DUEL : mode;
        // The side is kept only for ONLINE, so the range check can only fail in that mode.
        this.onlineLocalSide = this.mode == Mode.ONLINE ? onlineSide : 0;
        if (onlineLocalSide < 0 || onlineLocalSide > 1) throw new IllegalArgumentException("online side");
        this.lesson = this.mode == Mode.CAMPAIGN ? CampaignProgress.clampLesson(campaignLesson) : -1;
        this.seed = seed;
        // Other modes clamp startStage to 0..2, the range of the three-entry tables it indexes
        // (LIVE_FALL and the BOT_ tables).
        this.startStage = this.mode == Mode.CAMPAIGN ? CampaignProgress.colorsForLesson(lesson) - 3
                : this.mode == Mode.PRACTICE ? 0 : Math.max(0, Math.min(2, startingStage));
        stage = startStage;
        player = new Well(); cpu = new Well();
        // Both wells start with a palette from index 0 and a preset bottom row. stage + 2 is the
        // highest colour the starting palette allows.
        for (Well w : new Well[]{player, cpu}) {
            w.palettes.add(new PaletteChange(0, stage + 3));
            w.board[11] = new int[]{0, 0, 1, 2, stage + 2, stage + 2};
            if (startStage > 0) { w.board[10] = new int[]{1, 2, 2, 1, 0, 2}; w.board[9] = new int[]{2, EMPTY, 1, EMPTY, EMPTY, 0}; }
        }
        // Practice replaces only the player's board with a staged puzzle that the hint message
        // refers to. The cpu well keeps its preset rows but is never spawned or updated here.
        if (this.mode == Mode.PRACTICE) {
            player.board = emptyBoard();
            player.board[11] = new int[]{1, 1, 1, 0, 2, 2};
            player.board[9][3] = player.board[10][3] = 0;
            player.board[10][4] = GARBAGE;
            message = "Try the fourth column. Coral clears, then blue follows.";
        } else message = this.mode == Mode.ONLINE
                ? "Link four to clear. Chain clears to send junk to your opponent."
                : this.mode == Mode.DUEL
                        ? "Link four to clear. Chain clears to send more junk."
                        : "Link four to clear. Leave room for the next pair.";
        // Campaign gives the player a per-lesson board. Lesson 1 is a near-complete setup, other
        // lessons up to 2 start with three colour-0 cells, lesson 2 adds a junk cell at column 3,
        // and later lessons get a mixed bottom row.
        if (this.mode == Mode.CAMPAIGN) {
            player.board = emptyBoard();
            if (lesson == 1) {
                player.board[11] = new int[]{1, 1, 1, 0, 2, 2};
                player.board[9][3] = player.board[10][3] = 0;
            } else if (lesson <= 2) {
                player.board[11][2] = player.board[11][1] = player.board[11][0] = 0;
                if (lesson == 2) player.board[11][3] = GARBAGE;
            } else player.board[11] = new int[]{0, 1, 2, stage + 2, stage + 2, 1};
            message = CampaignProgress.goalLabel(lesson);
        }
        // Online spawns by side number rather than by local or remote. The second spawn is skipped
        // if the first already ended the match by topping out.
        if (this.mode == Mode.ONLINE) {
            spawn(wellForSide(0));
            if (!ended) spawn(wellForSide(1));
        } else {
            spawn(player);
            // Outside duel-like modes the cpu well is never spawned, so its piece stays null and
            // updateWell does nothing in its active case.
            if (isDuel()) spawn(cpu);
        }
        heat = stage + 1;
    }

    public static GameEngine online(long seed, int startingStage, int localSide) {
        return new GameEngine(Mode.ONLINE, seed, startingStage, 0, localSide);
    }
    public int onlineLocalSide() { return onlineLocalSide; }
    /**
     * The local side's well is player, so the local participant's well is player on either side.
     */
    public Well wellForSide(int side) {
        if (side < 0 || side > 1) throw new IllegalArgumentException("online side");
        return side == onlineLocalSide ? player : cpu;
    }
    public int colorCount() { return stage + 3; }
    /**
     * Because index already points past the falling piece, ahead 0 returns the upcoming pair.
     * Negative values are treated as 0.
     */
    public int[] nextPair(int ahead) { return pairAt(player, player.index + Math.max(0, ahead)); }
    public int[] nextPair(Well well, int ahead) { return pairAt(well, well.index + Math.max(0, ahead)); }
    public int stage() { return stage; }
    public long seed() { return seed; }
    public boolean isDuel() { return mode == Mode.DUEL || mode == Mode.CAMPAIGN || mode == Mode.ONLINE; }
    public int campaignLesson() { return lesson; }
    /** Bit mask of the colour indices the player has cleared. */
    public int clearedColorMask() { return clearedColorMask; }
    /**
     * The goal measure depends on the lesson: lesson 1 counts max chain, 2 counts junk cleared, 6
     * counts a win, and the rest count coloured cells cleared. Progress is capped at the target.
     */
    public int campaignGoalTarget() { return lesson < 0 ? 0 : CampaignProgress.goalTarget(lesson); }
    public int campaignGoalProgress() {
        if (lesson < 0) return 0;
        int value = lesson == 1 ? player.maxChain : lesson == 2 ? player.garbageCleared
                : lesson == 6 ? (won ? 1 : 0) : player.cleared;
        return Math.min(campaignGoalTarget(), value);
    }

    private void event(String name, int value) { if (listener != null) listener.onEvent(name, value); }

    /**
     * Scrambles a 64-bit value with xor-shifts and multiplies, so consecutive inputs such as pair
     * indices give unrelated outputs. The same input always gives the same output.
     */
    private static long mix(long v) {
        v = (v ^ (v >>> 30)) * -4658895280553007687L;
        v = (v ^ (v >>> 27)) * -7723592293110705685L;
        return v ^ (v >>> 31);
    }

    /**
     * Scripted pairs come first for the opening indices of campaign and practice. Otherwise the
     * pair is derived from the seed, the index and the active palette's colour count. The second
     * colour re-mixes the first hash, and remainderUnsigned keeps both in 0..colors-1 even for
     * negative longs.
     */
    private int[] pairAt(Well well, int index) {
        if (mode == Mode.CAMPAIGN && well == player) {
            if (index == 0 && lesson <= 2) return lesson == 1 ? new int[]{0, 1} : new int[]{0, 2};
            if (index == 1 && lesson == 1) return new int[]{1, 2};
            if (index == 0 && lesson >= 3) return new int[]{stage + 2, 0};
        }
        if (mode == Mode.PRACTICE && index == 0) return new int[]{0, 1};
        if (mode == Mode.PRACTICE && index == 1) return new int[]{1, 2};
        PaletteChange palette = well.palettes.get(0);
        for (PaletteChange candidate : well.palettes) if (candidate.from <= index) palette = candidate;
        long a = mix(seed ^ (index * -7046029254386353131L) ^ (palette.colors * 7146057691288625177L));
        int first = (int) Long.remainderUnsigned(a, palette.colors);
        int second = (int) Long.remainderUnsigned(mix(a), palette.colors);
        // The first pair of a new palette is forced to lead with the newest colour so it shows up
        // at once. For example, a 5-colour palette starting at index 7 makes pair 7 begin with
        // colour 4.
        if (palette.from > 0 && index == palette.from) first = palette.colors - 1;
        return new int[]{first, second};
    }

    /**
     * The pivot appears at column 2, row 0, with its partner at row -1. Timers and bot state
     * reset, and a spawn that cannot fit ends the match as a loss for that well.
     */
    private void spawn(Well well) {
        int[] pair = pairAt(well, well.index++);
        well.piece = new Piece(2, 0, 0, pair[0], pair[1]); well.phase = "active";
        well.aiMs = well.fallMs = well.phaseMs = 0; well.flashing = new ArrayList<>();
        well.lastChain = 0; well.aiStarted = false; well.aiStep = 0; well.plan = null;
        if (!canPlace(well.board, well.piece)) finish(well != player, well == player ? "Your stack reached the top." : "I.N.K. topped out. You take the round!");
    }

    /**
     * Paused, ended or nonsensical dt values are ignored. The 50 ms cap means a long stall
     * advances gravity and phase timers by at most one 50 ms step per call.
     */
    public void update(float dt) {
        if (paused || ended || !Float.isFinite(dt) || dt <= 0) return;
        dt = Math.min(dt, 50f);
        clockMs += dt;
        elapsedMs = (long) clockMs;
        // Campaign heat stays at stage + 1. Live modes add the truncated difficulty units, and
        // other modes add one per 45 seconds.
        heat = stage + 1 + (mode == Mode.CAMPAIGN ? 0 : (int) (hasLiveDifficulty() ? difficultyUnits()
                : elapsedMs / 45000L));
        // Online processes side 0 before side 1 whichever side is local, so update order does not
        // depend on the local side.
        if (mode == Mode.ONLINE) {
            updateWell(wellForSide(0), dt);
            if (!ended) updateWell(wellForSide(1), dt);
        } else {
            updateWell(player, dt);
            if (!ended && isDuel()) updateWell(cpu, dt);
        }
        // Exponential smoothing with a 300 ms time constant: at dt = 16, pressure moves about 5%
        // of the way to the target.
        float target = pressureFor(player.board, player.incoming);
        pressure += (target - pressure) * (1f - (float) Math.exp(-dt / 300f));
    }

    /**
     * Advances one well's phase machine by at most one transition per call. The timed phases
     * replay the Resolution computed at lock time.
     */
    private void updateWell(Well w, float dt) {
        w.phaseMs += dt;
        switch (w.phase) {
            // After a 320 ms flash, the current frame's cleared board replaces the flashing one.
            case "clear": if (w.phaseMs >= 320) { w.board = copyBoard(w.resolution.frames.get(w.frameIndex).afterClear); w.flashing = new ArrayList<>(); w.phase = "gravity"; w.phaseMs = 0; } break;
            case "gravity":
                // After 200 ms the settled board is shown and the frame's totals are credited to
                // the well. Only coloured cells (color >= 0) set bits in the player's
                // cleared-colour mask; then the next frame starts or the move completes.
                if (w.phaseMs >= 200) {
                    Frame f = w.resolution.frames.get(w.frameIndex); w.board = copyBoard(f.afterGravity);
                    w.score += f.points; w.cleared += f.colored; w.garbageCleared += f.garbage; w.maxChain = Math.max(w.maxChain, f.chain);
                    if (w == player) for (Cell c : f.cells) if (c.color >= 0) clearedColorMask |= 1 << c.color;
                    w.frameIndex++;
                    if (w.frameIndex < w.resolution.frames.size()) beginClear(w); else completeMove(w);
                } break;
            case "settle":
                // After 160 ms the locked halves are shown fallen into place. A lock with no
                // clears skips straight to completeMove.
                if (w.phaseMs >= 160) {
                    w.board = copyBoard(w.resolution.settledBoard);
                    if (w.resolution.frames.isEmpty()) completeMove(w); else beginClear(w);
                } break;
            case "garbage": if (w.phaseMs >= 250) { w.phase = "between"; w.phaseMs = 0; } break;
            // The next pair spawns 180 ms after the move, or after the junk pause, ends.
            case "between": if (w.phaseMs >= 180) spawn(w); break;
            case "active": {
                if (w.piece == null) break;
                // The offline bot falls under gravity and then acts, but only while its piece is
                // still falling, because stepDown may have just locked it.
                if (w == cpu && mode != Mode.ONLINE) {
                    advanceOfflineGravity(w, dt);
                    if (w.piece != null && "active".equals(w.phase)) updateBot(w, dt);
                } else {
                    // Practice and early campaign lessons have no gravity for the player, so the
                    // piece moves only by commands.
                    if (mode == Mode.PRACTICE || (mode == Mode.CAMPAIGN && lesson < 3)) break;
                    w.fallMs += dt;
                    // Online gravity uses StrictMath so every platform computes the same interval.
                    float interval = mode == Mode.ONLINE
                            ? Math.max(240f, (float) (FALL[stage] * StrictMath.pow(0.94, elapsedMs / 45000.0)))
                            : gravityIntervalMs();
                    // Subtracting rather than zeroing keeps the leftover time, so step timing does
                    // not drift.
                    if (w.fallMs >= interval) { w.fallMs -= interval; stepDown(w); }
                }
                break;
            }
        }
    }

    private boolean hasLiveDifficulty() { return mode == Mode.DUEL || mode == Mode.ENDLESS; }

    /** Elapsed 45-second units plus a capped score bonus (the higher of both scores in Duel). */
    public double difficultyUnits() {
        int score = mode == Mode.DUEL ? Math.max(player.score, cpu.score) : player.score;
        double scoreBoost = Math.min(2.0, Math.log1p(Math.max(0, score) / 900.0) * 0.65);
        return Math.max(0, elapsedMs) / 45000.0 + scoreBoost;
    }

    /**
     * An infinite interval turns gravity off, and advanceOfflineGravity checks for that. Live
     * modes follow the LIVE_ curve. Daily and online use FALL[stage] decaying by 0.94 per 45 s
     * with a floor of 240; for example, stage 1 at 90 s gives 800 * 0.8836, about 707 ms.
     */
    public float gravityIntervalMs() {
        if (mode == Mode.PRACTICE || (mode == Mode.CAMPAIGN && lesson < 3))
            return Float.POSITIVE_INFINITY;
        if (mode == Mode.CAMPAIGN) return 1000f;
        if (hasLiveDifficulty())
            return (float) ((LIVE_FALL[startStage] - 110f)
                    * Math.pow(LIVE_DECAY[startStage], difficultyUnits()) + 110f);
        return Math.max(240f, (float) (FALL[stage] * (mode == Mode.ONLINE
                ? StrictMath.pow(0.94, elapsedMs / 45000.0)
                : Math.pow(0.94, elapsedMs / 45000.0))));
    }

    /**
     * Example: startStage 0 at 2 units gives 1320 * 0.82^2 + 80, about 968 ms before the bot's
     * first move.
     */
    public float botThinkDelayMs() {
        if (mode == Mode.CAMPAIGN) return lesson < 6 ? 5200f : 2400f;
        return (float) ((BOT_THINK[startStage] - 80f)
                * Math.pow(THINK_DECAY[startStage], difficultyUnits()) + 80f);
    }

    public float botInputIntervalMs() {
        if (mode == Mode.CAMPAIGN) return 160f;
        return (float) ((BOT_INPUT[startStage] - 55f)
                * Math.pow(INPUT_DECAY[startStage], difficultyUnits()) + 55f);
    }

    /** Higher values make the bot weigh its placements more carefully. */
    public float botQuality() {
        if (mode == Mode.CAMPAIGN) return lesson < 6 ? 0.45f : 0.75f;
        return (float) (1.0 - (1f - BOT_QUALITY[startStage]) * Math.exp(-0.26 * difficultyUnits()));
    }

    private void advanceOfflineGravity(Well w, float dt) {
        float interval = gravityIntervalMs();
        if (!Float.isFinite(interval)) return;
        w.fallMs += dt;
        if (w.fallMs >= interval) { w.fallMs -= interval; stepDown(w); }
    }

    /**
     * Leftover aiMs carries over like gravity time. The bot replans when it has no plan, has used
     * up its plan, or finds the piece somewhere other than the pose the plan expected, for example
     * after gravity pulled it down. A failed plan falls back to a single "down".
     */
    private void updateBot(Well w, float dt) {
        w.aiMs += dt;
        float wait = w.aiStarted ? botInputIntervalMs() : botThinkDelayMs();
        if (w.aiMs < wait) return;
        w.aiMs -= wait;
        w.aiStarted = true;
        if (w.plan == null || w.aiStep >= w.plan.actions.length
                || !samePose(w.piece, w.plan.expected[w.aiStep])) {
            w.plan = planBot(w.board, w.piece, botQuality());
            w.aiStep = 0;
        }
        actionWell(w, w.plan == null ? "down" : w.plan.actions[w.aiStep++]);
    }

    private static boolean samePose(Piece current, Piece expected) {
        return current != null && expected != null && current.x == expected.x
                && current.y == expected.y && current.rotation == expected.rotation
                && current.a == expected.a && current.b == expected.b;
    }
    /**
     * Unknown commands leave `after` null and do nothing.
     */
    public void action(String command) { actionWell(player, command); }
    public void action(int side, String command) {
        if (mode != Mode.ONLINE) throw new IllegalStateException("Side actions require online mode");
        actionWell(wellForSide(side), command);
    }

    /**
     * Commands act only on a falling piece in the active phase. "down" may lock through stepDown,
     * and "drop" moves to the landing pose and locks at once. Only the player's well fires input
     * events.
     */
    private void actionWell(Well w, String command) {
        if (command == null || paused || ended || !"active".equals(w.phase) || w.piece == null) return;
        Piece before = w.piece; Piece after = null;
        switch (command) {
            case "left": after = move(w.board, before, -1, 0); break;
            case "right": after = move(w.board, before, 1, 0); break;
            case "rotate": after = rotate(w.board, before, 1); break;
            case "rotate-left": after = rotate(w.board, before, -1); break;
            case "down": stepDown(w); return;
            case "drop": w.piece = ghost(w.board, before); if (w == player) event("drop", 1); lock(w); return;
        }
        if (after != null) { w.piece = after; if (w == player) event(command.startsWith("rotate") ? "rotate" : "move", 1); }
    }

    /**
     * There is no lock delay: a blocked step down locks immediately.
     */
    private void stepDown(Well w) {
        Piece next = move(w.board, w.piece, 0, 1);
        if (next == null) lock(w); else w.piece = next;
    }

    /**
     * lockPiece returns null when a cell is still above row 0, which counts as topping out. The
     * full chain is resolved here, and the settle phase then replays it.
     */
    private void lock(Well w) {
        int[][] locked = lockPiece(w.board, w.piece);
        if (locked == null) { finish(w != player, w == player ? "Your stack reached the top." : "I.N.K. topped out. You win!"); return; }
        w.moves++; w.piece = null; w.board = locked; w.resolution = resolveBoard(locked);
        w.frameIndex = 0; w.phase = "settle"; w.phaseMs = 0;
        if (w == player) event("lock", 1);
    }

    /**
     * The board is reset to the frame's starting snapshot so the flashing cells match what is
     * shown.
     */
    private void beginClear(Well w) {
        Frame f = w.resolution.frames.get(w.frameIndex); w.board = copyBoard(f.before);
        w.flashing = f.cells; w.lastChain = f.chain; w.phase = "clear"; w.phaseMs = 0;
        if (w == player) {
            message = f.chain > 1 ? f.chain + " CHAIN!" : f.colored + " cleared.";
            event("clear", f.chain);
        }
    }

    /**
     * The steps run in a fixed order: campaign goal check, attack and counter, stage progression,
     * then landing of ready junk. The attack first cancels any of this well's own pending packets,
     * ready or not; for example, an attack of 5 against 3 pending cancels 3 and sends 2.
     */
    private void completeMove(Well w) {
        if (w == player && mode == Mode.CAMPAIGN && lesson < 6
                && campaignGoalProgress() >= campaignGoalTarget()) {
            finish(true, "Lesson complete.");
            return;
        }
        int attack = attackForResolution(w.resolution);
        // Only modes with a live opponent exchange junk: DUEL, ONLINE and campaign lesson 6.
        if ((mode == Mode.DUEL || mode == Mode.ONLINE || (mode == Mode.CAMPAIGN && lesson == 6)) && attack > 0) {
            int cancelled = cancelPackets(w, attack, false);
            w.countered += cancelled;
            int sent = attack - cancelled;
            if (sent > 0) { queueAttack(w == player ? cpu : player, sent); w.sent += sent; }
            if (w == player) {
                if (cancelled > 0) message = "COUNTER! " + cancelled + " junk cancelled" + (sent > 0 ? ". " + sent + " sent to " + (mode == Mode.ONLINE ? "your opponent." : "I.N.K.") : ".");
                else if (sent > 0) message = sent + (mode == Mode.ONLINE ? " junk sent to your opponent." : " junk sent to I.N.K.");
                event(cancelled > 0 ? "counter" : "attack", cancelled > 0 ? cancelled : sent);
            } else if (sent > 0) {
                message = (mode == Mode.ONLINE ? "Your opponent sent " : "I.N.K. sent ") + sent + ". Clear to counter!";
                event("incoming", sent);
            }
        }
        // Offline, only the player's moves trigger stage changes. Online, both sides do, because
        // the threshold uses the higher score.
        if (w == player || mode == Mode.ONLINE) checkProgression();

        int ready = 0;
        // At most 6 ready junk land per move. cancelPackets with readyOnly set takes them from
        // ready packets only, and the rest waits for later moves.
        for (Packet packet : w.packets) if (packet.readyAfter <= w.moves) ready += packet.count;
        int landing = cancelPackets(w, Math.min(6, ready), true);
        if (landing > 0) {
            // The drop seed mixes the match seed, a per-well constant and the wave counter, so
            // each well's junk pattern is reproducible and distinct. Online picks the constant by
            // side number.
            GarbageDrop drop = dropGarbage(w.board, landing,
                    mix(seed ^ ((mode == Mode.ONLINE
                            ? w != wellForSide(0) : w != player) ? 29L : 13L) ^ (w.garbageWave++)));
            w.board = drop.board;
            if (drop.overflow) {
                finish(w != player, w == player
                        ? "The junk reached the top. Try clearing some blocks before it lands."
                        : "I.N.K. couldn't hold the junk. You win!");
                return;
            }
            w.phase = "garbage"; w.phaseMs = 0;
            if (w == player) event("garbage", landing);
        } else {
            w.phase = "between"; w.phaseMs = 0;
        }
    }

    /**
     * Example: startStage 1 and a score of 1600 give 2200, which passes 1500 but not 3000, so the
     * stage becomes 2. Practice and campaign never change colours.
     */
    private void checkProgression() {
        if (mode == Mode.PRACTICE || mode == Mode.CAMPAIGN) return;
        int value = THRESHOLDS[startStage]
                + (mode == Mode.ONLINE ? Math.max(player.score, cpu.score) : player.score);
        int next = stage;
        while (next < 3 && value >= THRESHOLDS[next + 1]) next++;
        if (next == stage) return; stage = next;
        // index is the next pair to draw, so pairs index to index + 2 keep the old palette and
        // index + 3 is the first with the new colours, as the message says.
        for (Well w : new Well[]{player, cpu}) w.palettes.add(new PaletteChange(w.index + 3, stage + 3));
        message = (stage + 3) + " colours! New tiles join after the next three pairs.";
        event("level", stage + 1);
    }

    /**
     * Only the first call has effect. A campaign win before the lesson goal instead empties the
     * cpu well and leaves it in "between", so a fresh cpu piece spawns 180 ms later.
     */
    private void finish(boolean victory, String text) {
        if (ended) return;
        if (victory && mode == Mode.CAMPAIGN && lesson < 6
                && campaignGoalProgress() < campaignGoalTarget()) {
            // The lesson goal isn't met yet, so reset the opponent's well instead of ending.
            cpu.board = emptyBoard(); cpu.piece = null; cpu.phase = "between"; cpu.phaseMs = 0;
            return;
        }
        ended = true; won = victory; paused = false;
        message = mode == Mode.ONLINE ? (victory ? "Your opponent topped out. You take the round!" : "Your stack reached the top.") : text;
        event(victory ? "win" : "loss", player.score);
    }

    /**
     * Null targets and non-positive counts are ignored. Each call adds one packet and refreshes
     * the target's incoming total.
     */
    public void queueAttack(Well target, int count) {
        if (target == null || count <= 0) return;
        target.packets.add(new Packet(count, target.moves + 1));
        refreshIncoming(target);
    }

    /**
     * Drains packets oldest first, optionally skipping ones not yet ready, and returns how much
     * was removed. For example, packets [2, 4] with amount 3 become [3].
     */
    private int cancelPackets(Well w, int amount, boolean readyOnly) {
        int remaining = amount;
        Iterator<Packet> it = w.packets.iterator();
        while (it.hasNext() && remaining > 0) {
            Packet packet = it.next();
            if (readyOnly && packet.readyAfter > w.moves) continue;
            int removed = Math.min(packet.count, remaining);
            packet.count -= removed; remaining -= removed;
        }
        w.packets.removeIf(packet -> packet.count <= 0);
        refreshIncoming(w);
        return amount - remaining;
    }

    private void refreshIncoming(Well w) {
        w.incoming = 0;
        for (Packet packet : w.packets) w.incoming += packet.count;
    }

    /** Hex digest of the online match state and both wells. */
    public String onlineStateHash() {
        if (mode != Mode.ONLINE) throw new IllegalStateException("Not an online engine");
        StateHash hash = new StateHash();
        hash.add(seed); hash.add(startStage); hash.add(stage); hash.add(Double.doubleToLongBits(clockMs));
        hash.add(elapsedMs); hash.add(ended ? 1 : 0); hash.add(ended ? (won ? onlineLocalSide : 1 - onlineLocalSide) : -1);
        hashWell(hash, wellForSide(0)); hashWell(hash, wellForSide(1));
        return String.format(Locale.ROOT, "%016x", hash.value);
    }

    /**
     * Folds each long in as 8 bytes, low byte first, xoring each byte in and then multiplying.
     * Strings add their length before their characters so that different splits hash differently,
     * and null boards and pieces add -1.
     */
    private static final class StateHash {
        long value = 0xcbf29ce484222325L;
        void add(long input) {
            for (int i = 0; i < 8; i++) {
                value ^= (input & 0xffL); value *= 1099511628211L; input >>>= 8;
            }
        }
        void text(String text) { add(text.length()); for (int i = 0; i < text.length(); i++) add(text.charAt(i)); }
        void board(int[][] cells) {
            if (cells == null) { add(-1); return; }
            for (int[] row : cells) for (int cell : row) add(cell);
        }
        void piece(Piece piece) {
            if (piece == null) add(-1);
            else { add(piece.x); add(piece.y); add(piece.rotation); add(piece.a); add(piece.b); }
        }
    }

    /**
     * Fields are added in a fixed order, and each list is prefixed with its size. The bot-only
     * fields (aiMs, aiStep, plan) and flashing are not included.
     */
    private static void hashWell(StateHash hash, Well w) {
        hash.board(w.board); hash.piece(w.piece); hash.add(w.score); hash.add(w.cleared); hash.add(w.maxChain);
        hash.add(w.incoming); hash.add(w.moves); hash.add(w.lastChain); hash.add(w.garbageCleared);
        hash.add(w.sent); hash.add(w.countered); hash.text(w.phase); hash.add(Float.floatToIntBits(w.phaseMs));
        hash.add(w.index); hash.add(w.frameIndex); hash.add(w.garbageWave); hash.add(Float.floatToIntBits(w.fallMs));
        hash.add(w.packets.size());
        for (Packet packet : w.packets) { hash.add(packet.count); hash.add(packet.readyAfter); }
        hash.add(w.palettes.size());
        for (PaletteChange palette : w.palettes) { hash.add(palette.from); hash.add(palette.colors); }
        Resolution r = w.resolution;
        hash.add(r == null ? -1 : r.frames.size()); if (r == null) return;
        hash.board(r.board); hash.board(r.settledBoard); hash.add(r.score); hash.add(r.cleared);
        hash.add(r.garbageCleared); hash.add(r.maxChain);
        for (Frame frame : r.frames) {
            hash.board(frame.before); hash.board(frame.afterClear); hash.board(frame.afterGravity);
            hash.add(frame.colored); hash.add(frame.garbage); hash.add(frame.chain); hash.add(frame.points);
        }
    }

    /**
     * added counts the junk placed before any overflow.
     */
    public static final class GarbageDrop {
        public final int[][] board; public final boolean overflow; public final int added;
        GarbageDrop(int[][] board, boolean overflow, int added) { this.board = board; this.overflow = overflow; this.added = added; }
    }

    public static int[][] emptyBoard() {
        int[][] board = new int[ROWS][COLS]; for (int[] row : board) Arrays.fill(row, EMPTY); return board;
    }
    /**
     * Copies row by row, so the source must have ROWS rows.
     */
    public static int[][] copyBoard(int[][] source) {
        int[][] copy = new int[ROWS][]; for (int i = 0; i < ROWS; i++) copy[i] = source[i].clone(); return copy;
    }
    /**
     * The pivot cell comes first and the partner second. A null piece yields an empty list.
     */
    public static List<Cell> getCells(Piece piece) {
        List<Cell> cells = new ArrayList<>(2); if (piece == null) return cells;
        int[] offset = OFFSETS[Math.floorMod(piece.rotation, 4)];
        cells.add(new Cell(piece.x, piece.y, piece.a));
        cells.add(new Cell(piece.x + offset[0], piece.y + offset[1], piece.b));
        return cells;
    }
    public static boolean canPlace(int[][] board, Piece piece) {
        return piece != null && canPlaceAt(board, piece.x, piece.y, piece.rotation);
    }
    private static boolean canPlaceAt(int[][] board, int x, int y, int rotation) {
        int[] offset = OFFSETS[Math.floorMod(rotation, 4)];
        return cellIsFree(board, x, y) && cellIsFree(board, x + offset[0], y + offset[1]);
    }
    /**
     * Rows -2 and -1 above the board count as free within the column range, so a pair can hang
     * above the top edge.
     */
    private static boolean cellIsFree(int[][] board, int x, int y) {
        return x >= 0 && x < COLS && y >= -2 && y < ROWS && (y < 0 || board[y][x] == EMPTY);
    }
    /**
     * Returns a new piece or null and never changes the one passed in.
     */
    public static Piece move(int[][] board, Piece piece, int dx, int dy) {
        if (piece == null) return null;
        int x = piece.x + dx, y = piece.y + dy;
        return canPlaceAt(board, x, y, piece.rotation) ? new Piece(x, y, piece.rotation, piece.a, piece.b) : null;
    }
    /**
     * A negative direction adds 3, one step counter-clockwise. Example: at x = 5, turning to
     * rotation 1 would put the partner at column 6, so the first kick, one left, places the pivot
     * at 4.
     */
    public static Piece rotate(int[][] board, Piece piece, int direction) {
        if (piece == null) return null; int rotation = Math.floorMod(piece.rotation + (direction < 0 ? 3 : 1), 4);
        for (int[] kick : KICKS) if (canPlaceAt(board, piece.x + kick[0], piece.y + kick[1], rotation))
            return new Piece(piece.x + kick[0], piece.y + kick[1], rotation, piece.a, piece.b);
        return null;
    }
    /**
     * Returns a copy pushed down as far as it fits, or null if the starting pose is blocked.
     */
    public static Piece ghost(int[][] board, Piece piece) {
        if (!canPlace(board, piece)) return null; Piece landed = piece.copy();
        while (canPlaceAt(board, landed.x, landed.y + 1, landed.rotation)) landed.y++;
        return landed;
    }
    /**
     * Refuses poses that overlap or have either cell above row 0, and writes into a copy of the
     * board.
     */
    public static int[][] lockPiece(int[][] board, Piece piece) {
        if (!canPlace(board, piece)) return null;
        int[] offset = OFFSETS[Math.floorMod(piece.rotation, 4)]; int x = piece.x + offset[0], y = piece.y + offset[1];
        if (piece.y < 0 || y < 0) return null; int[][] next = copyBoard(board);
        next[piece.y][piece.x] = piece.a; next[y][x] = piece.b; return next;
    }
    /**
     * Compacts each column downward and keeps the cells in order; colours and junk fall alike. For
     * example, a column reading E, 1, E, 2 from the top becomes E, E, 1, 2.
     */
    public static int[][] settleBoard(int[][] board) {
        int[][] next = emptyBoard();
        for (int x = 0; x < COLS; x++) {
            int writeY = ROWS - 1;
            for (int y = ROWS - 1; y >= 0; y--) if (board[y][x] != EMPTY) next[writeY--][x] = board[y][x];
        }
        return next;
    }
    /**
     * Flood-fills each unvisited colour cell by growing the group list while reading it, and
     * returns groups of every size. Empty and junk cells never start or join a group.
     */
    public static List<List<Cell>> findGroups(int[][] board) {
        boolean[][] visited = new boolean[ROWS][COLS]; List<List<Cell>> groups = new ArrayList<>();
        for (int y = 0; y < ROWS; y++) for (int x = 0; x < COLS; x++) {
            int color = board[y][x]; if (color < 0 || visited[y][x]) continue;
            List<Cell> group = new ArrayList<>(); group.add(new Cell(x, y, color)); visited[y][x] = true;
            for (int i = 0; i < group.size(); i++) {
                Cell current = group.get(i);
                for (int[] delta : NEIGHBORS) {
                    int nx = current.x + delta[0], ny = current.y + delta[1];
                    if (nx < 0 || nx >= COLS || ny < 0 || ny >= ROWS || visited[ny][nx]
                            || board[ny][nx] != color) continue;
                    visited[ny][nx] = true; group.add(new Cell(nx, ny, color));
                }
            } groups.add(group);
        }
        return groups;
    }
    /**
     * Settles, then repeats: every group of four or more clears together as one chain step, along
     * with each junk cell next to any of them (added once), and the board settles again. Frame
     * chain numbers run 1, 2, 3 and so on, and the loop stops when no group reaches four.
     */
    public static Resolution resolveBoard(int[][] startingBoard) {
        Resolution resolution = new Resolution(); int[][] current = settleBoard(startingBoard);
        resolution.settledBoard = copyBoard(current);
        while (true) {
            List<Cell> colored = new ArrayList<>();
            for (List<Cell> group : findGroups(current)) if (group.size() >= 4) colored.addAll(group);
            if (colored.isEmpty()) break; List<Cell> removed = new ArrayList<>(colored);
            boolean[][] queued = new boolean[ROWS][COLS];
            // Junk next to a cleared group is cleared with it.
            for (Cell clear : colored) for (int[] delta : NEIGHBORS) {
                int x = clear.x + delta[0], y = clear.y + delta[1];
                if (x >= 0 && x < COLS && y >= 0 && y < ROWS && current[y][x] == GARBAGE && !queued[y][x]) {
                    queued[y][x] = true; removed.add(new Cell(x, y, GARBAGE));
                }
            }
            int[][] cleared = copyBoard(current); for (Cell cell : removed) cleared[cell.y][cell.x] = EMPTY;
            int[][] gravity = settleBoard(cleared);
            Frame frame = new Frame(copyBoard(current), cleared, gravity, removed, colored.size(),
                    removed.size() - colored.size(), resolution.frames.size() + 1);
            resolution.frames.add(frame); resolution.score += frame.points;
            resolution.cleared += frame.colored; resolution.garbageCleared += frame.garbage; current = gravity;
        }
        resolution.board = current; resolution.maxChain = resolution.frames.size();
        return resolution;
    }
    /**
     * Each frame adds one per coloured cell beyond 3, plus 3 per chain level above 1. For example,
     * (4 cells, chain 1) plus (5 cells, chain 2) gives 1 + 5 = 6. The total is capped at 36.
     */
    public static int attackForResolution(Resolution resolution) {
        if (resolution == null) return 0; int attack = 0;
        for (Frame frame : resolution.frames) attack += Math.max(0, frame.colored - 3) + Math.max(0, frame.chain - 1) * 3;
        return Math.min(36, attack);
    }
    /**
     * Each round shuffles the six columns with a mix-driven Fisher–Yates shuffle and stacks one
     * junk on each in that order until the request is met, so one round adds up to 6. A column
     * whose top cell is filled stops the drop and returns the partly filled board as an overflow.
     */
    public static GarbageDrop dropGarbage(int[][] startingBoard, int requested, long startingSeed) {
        int[][] board = copyBoard(startingBoard); int added = 0; long state = startingSeed;
        while (added < Math.max(0, requested)) {
            int[] columns = {0, 1, 2, 3, 4, 5};
            for (int i = COLS - 1; i > 0; i--) {
                state = mix(state + -7046029254386353131L);
                int j = (int) Long.remainderUnsigned(state, i + 1);
                int temporary = columns[i]; columns[i] = columns[j]; columns[j] = temporary;
            }
            for (int column : columns) {
                if (added >= requested) break; int y = 0;
                while (y < ROWS && board[y][column] == EMPTY) y++;
                if (y == 0) return new GarbageDrop(board, true, added); board[y - 1][column] = GARBAGE; added++;
            }
        }
        return new GarbageDrop(board, false, added);
    }

    /**
     * Heights in the two middle columns count fully, while the tallest column elsewhere counts
     * half a row less. Incoming junk adds up to 2.25. The result is (that - 5) / 6, clamped to
     * 0..1; for example, tallest 8, middle 6 and 6 incoming give (7.5 + 0.75 - 5) / 6, about 0.54.
     */
    public static float pressureFor(int[][] board, int incoming) {
        int middle = 0, tallest = 0;
        for (int i = 0; i < COLS; i++) for (int row = 0; row < ROWS; row++) if (board[row][i] != EMPTY) {
            int height = ROWS - row; tallest = Math.max(tallest, height);
            if (i == 2 || i == 3) middle = Math.max(middle, height); break;
        }
        return Math.max(0, Math.min(1, (Math.max(middle, tallest - 0.5f) + Math.min(3, Math.max(0, incoming) / 6f) * 0.75f - 5f) / 6f));
    }

    /**
     * Scores a board for bestPlacement: squared group sizes are rewarded, and squared heights,
     * heights over 8, bumpiness and a filled spawn cell at row 0, column 2 are penalised.
     */
    private static double evaluate(int[][] board) {
        int[] heights = new int[COLS]; double groups = 0, heightPenalty = 0, roughness = 0;
        for (int x = 0; x < COLS; x++) {
            for (int y = 0; y < ROWS; y++) if (board[y][x] != EMPTY) { heights[x] = ROWS - y; break; }
            int height = heights[x]; heightPenalty += height * height * 2.3 + Math.max(0, height - 8) * Math.max(0, height - 8) * 20;
        }
        for (int x = 1; x < COLS; x++) roughness += Math.abs(heights[x] - heights[x - 1]);
        for (List<Cell> group : findGroups(board)) groups += group.size() * group.size() * 5;
        return groups - heightPenalty - roughness * 2 - (board[0][2] != EMPTY ? 1200 : 0);
    }

    /** Breadth-first search over reachable poses; quality weights how each landing is scored. */
    static BotPlan planBot(int[][] board, Piece piece, float rawQuality) {
        if (!canPlace(board, piece)) return null;
        float quality = Math.max(0f, Math.min(1f, rawQuality));
        // There are 14 rows, -2 through 11, times columns times rotations, which is the range
        // pieceKey produces.
        boolean[] visited = new boolean[14 * COLS * 4];
        boolean[] scored = new boolean[14 * COLS * 4];
        ArrayDeque<SearchNode> queue = new ArrayDeque<>();
        SearchNode root = new SearchNode(piece.copy(), null, null);
        float current = pressureFor(board, 0);
        queue.add(root); visited[pieceKey(root.piece)] = true;
        double best = -Double.MAX_VALUE; SearchNode bestNode = null; Piece bestPiece = null;
        while (!queue.isEmpty()) {
            SearchNode node = queue.removeFirst(); Piece candidate = node.piece;
            Piece landed = ghost(board, candidate); int key = pieceKey(landed);
            if (!scored[key]) {
                scored[key] = true; int[][] after = lockPiece(board, landed);
                if (after != null) {
                    Resolution r = resolveBoard(after);
                    double score = r.score * (0.85 + quality * 1.15)
                            + r.garbageCleared * (12f + 8f * quality)
                            + Math.max(0, r.maxChain - 1) * (90f + 260f * quality)
                            + evaluateBot(r.board, quality, current)
                            - node.depth * 0.04;
                    if (score > best) { best = score; bestNode = node; bestPiece = landed; }
                }
            }
            for (String action : BOT_ACTIONS) {
                Piece next = plannedStep(board, candidate, action);
                if (next == null || visited[pieceKey(next)]) continue;
                visited[pieceKey(next)] = true;
                queue.add(new SearchNode(next, node, action));
            }
        }
        if (bestNode == null) return null;
        int count = bestNode.depth + 1; String[] actions = new String[count];
        Piece[] poses = new Piece[count]; actions[count - 1] = "drop"; poses[count - 1] = bestNode.piece;
        SearchNode node = bestNode; while (node.previous != null) {
            actions[node.depth - 1] = node.action; poses[node.depth - 1] = node.previous.piece; node = node.previous;
        }
        return new BotPlan(actions, poses, bestPiece);
    }

    private static Piece plannedStep(int[][] board, Piece piece, String action) {
        switch (action) {
            case "left": return move(board, piece, -1, 0);
            case "right": return move(board, piece, 1, 0);
            case "rotate": return rotate(board, piece, 1);
            case "rotate-left": return rotate(board, piece, -1);
            case "down": return move(board, piece, 0, 1);
            default: return null;
        }
    }

    /**
     * Scores a board for the bot. Height penalties grow with the current pressure, and heights
     * above 7 cost more at higher quality. Groups earn squared size plus a bonus for open faces:
     * empty cells beside the group that are the lowest free cell of their column, counted up to 3.
     */
    private static double evaluateBot(int[][] board, float quality, float current) {
        int[] heights = new int[COLS]; double score = 0;
        for (int x = 0; x < COLS; x++) {
            for (int y = 0; y < ROWS; y++) if (board[y][x] != EMPTY) { heights[x] = ROWS - y; break; }
            int h = heights[x];
            score -= h * h * (2.3 + 2f * current) + Math.max(0, h - 7) * Math.max(0, h - 7) * (20f + 12f * quality);
            if (x > 0) score -= Math.abs(h - heights[x - 1]) * 2;
        }
        for (List<Cell> group : findGroups(board)) {
            int openFace = 0;
            for (Cell cell : group) for (int[] d : NEIGHBORS) {
                int nx = cell.x + d[0], ny = cell.y + d[1];
                if (nx >= 0 && nx < COLS && ny >= 0 && ny < ROWS && board[ny][nx] == EMPTY
                        && ny == ROWS - 1 - heights[nx]) openFace++;
            }
            score += group.size() * group.size() * (2f + 4f * quality) + Math.min(3, openFace) * Math.min(3, group.size()) * quality * 6f;
        }
        return score - (board[0][2] != EMPTY ? 1600 : 0);
    }

    /**
     * Runs the same breadth-first search as planBot with hash sets and the fixed evaluate weights.
     * It returns only the best landing pose, with tiny tie-breaks toward the centre columns and
     * lower rotations.
     */
    public static Piece bestPlacement(int[][] board, Piece piece) {
        if (!canPlace(board, piece)) return null;
        ArrayDeque<Piece> queue = new ArrayDeque<>(); Set<Integer> seen = new HashSet<>(); queue.add(piece.copy());
        seen.add(pieceKey(piece)); Set<Integer> landed = new HashSet<>(); Piece best = null; double bestScore = -Double.MAX_VALUE;
        while (!queue.isEmpty()) {
            Piece current = queue.removeFirst(); Piece drop = ghost(board, current);
            if (drop != null && landed.add(pieceKey(drop))) {
                int[][] next = lockPiece(board, drop);
                if (next != null) {
                    Resolution result = resolveBoard(next);
                    double score = result.score * 2 + result.garbageCleared * 18 + Math.max(0, result.maxChain - 1) * 220
                            + evaluate(result.board) - Math.abs(drop.x - 2.5) * 0.01 - drop.rotation * 0.001;
                    if (score > bestScore) { bestScore = score; best = drop; }
                }
            }
            for (Piece option : new Piece[]{move(board, current, -1, 0), move(board, current, 1, 0),
                    move(board, current, 0, 1), rotate(board, current, 1), rotate(board, current, -1)})
                if (option != null && seen.add(pieceKey(option))) queue.addLast(option);
        }
        return best;
    }

    /**
     * y + 2 shifts rows -2..11 to 0..13, giving keys 0 to 335 for any placeable pose.
     */
    private static int pieceKey(Piece piece) { return (((piece.y + 2) * COLS + piece.x) * 4 + piece.rotation); }

    /**
     * expected[i] is the pose the piece should have before actions[i], and landing is the ghost
     * pose where the plan locks.
     */
    static final class BotPlan {
        final String[] actions; final Piece[] expected; final Piece landing;
        BotPlan(String[] actions, Piece[] expected, Piece landing) { this.actions = actions; this.expected = expected; this.landing = landing; }
    }

    /**
     * Each node links back to its parent, and depth counts the actions taken from the root.
     */
    private static final class SearchNode {
        final Piece piece; final SearchNode previous; final String action; final int depth;
        SearchNode(Piece piece, SearchNode previous, String action) {
            this.piece = piece; this.previous = previous; this.action = action;
            this.depth = previous == null ? 0 : previous.depth + 1;
        }
    }
}

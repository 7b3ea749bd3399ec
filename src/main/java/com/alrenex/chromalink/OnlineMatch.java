/*
 * Runs a two-peer lockstep match over a shared GameEngine. Local moves are queued by action. pump
 * turns elapsed wall time into a target tick, emits local input frames up to INPUT_DELAY ticks
 * ahead, and advances the engine only for ticks where both the local and the peer frame are
 * present. receiveFrame and receiveChecksum check ordering and bounds and stop the match on
 * anything unexpected. Every 50 ticks, and at game end, a state hash is exchanged, and a matching
 * final hash marks the result verified. start must run first, and stop clears all buffers and
 * notifies the listener once.
 */
package com.alrenex.chromalink;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Application-level lockstep scheduler for Two Player Online.
 *
 * <p>Both peers generate per-side input frames with a three-tick delay, then
 * advance through the same wall clock. Input traffic is therefore paced by
 * real time rather than by how quickly one device renders frames.</p>
 *
 * <p>Malformed or overflowing frames and checksums from the peer end the
 * match.</p>
 */
public final class OnlineMatch {
    public static final int TICK_MS = 20;
    /**
     * start emits empty frames for ticks 0 to 2, so queued local input first applies at tick 3,
     * and peer frames below this tick must be empty.
     */
    public static final int INPUT_DELAY = 3;
    public static final int MAX_ACTIONS = 4;
    /**
     * Bounds how far sent frames may run past completed ticks, how many peer frames may wait, and
     * how many ticks may pass without a matching checksum.
     */
    public static final int MAX_BUFFERED_FRAMES = 100;
    public static final long PEER_TIMEOUT_MS = 8000L;
    /**
     * At 20 ms per tick, 45000 ticks is 900 seconds, the 15-minute limit named in pump's stop
     * message.
     */
    public static final int MAX_MATCH_TICKS = 45000;

    /**
     * Callbacks run synchronously inside start, pump, receiveFrame, receiveChecksum and stop.
     */
    public interface Listener {
        void onSendFrame(int tick, String[] actions);

        void onSendChecksum(int tick, String hash);

        default void onProgress(int completed) {
        }

        default void onVerifiedResult() {
        }

        void onStopped(String reason);
    }

    public final GameEngine game;
    private final Listener listener;
    private final int localSide;
    private final ArrayDeque<String> queuedActions = new ArrayDeque<>();
    /**
     * Frames are keyed by tick and removed as each tick executes. Hashes are kept until the peer's
     * hash for the same tick matches.
     */
    private final Map<Integer, String[]> localFrames = new HashMap<>();
    private final Map<Integer, String[]> remoteFrames = new HashMap<>();
    private final Map<Integer, String> localHashes = new HashMap<>();
    private final Map<Integer, String> remoteHashes = new HashMap<>();

    private boolean started;
    private boolean stopped;
    /**
     * Blocks re-entry if a listener callback calls pump while a pump is running.
     */
    private boolean pumping;
    /**
     * Frames are sent and accepted strictly in tick order, one number at a time.
     */
    private int nextSent;
    private int nextReceived;
    private int completed;
    private long startedAt;
    private long lastPeerAt;
    private boolean verifiedResult;
    /**
     * Holds the tick of the last accepted peer checksum. The next one must fall 1 to 50 ticks
     * after it.
     */
    private int lastPeerChecksum;
    private int lastVerifiedChecksum;
    private long lastPumpAt;

    public OnlineMatch(long seed, int difficulty, int localSide, Listener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener");
        }
        if (difficulty < 0 || difficulty > 2 || localSide < 0 || localSide > 1) {
            throw new IllegalArgumentException("match setup");
        }
        this.localSide = localSide;
        this.listener = listener;
        game = GameEngine.online(seed, difficulty, localSide);
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean resultVerified() {
        return verifiedResult;
    }

    public int completedTicks() {
        return completed;
    }

    public int bufferedFrames() {
        return localFrames.size() + remoteFrames.size();
    }

    /**
     * True while local frames have run too far ahead of the completed ticks,
     * i.e. the scheduler is waiting for the peer's frames.
     */
    public boolean isWaitingForPeer() {
        // The lead is sent minus completed ticks. For example, nextSent 120 and completed 106
        // gives a lead of 14, so the match reports waiting.
        return started && !stopped && !game.ended && nextSent - completed > 13;
    }

    public void start(long now) {
        if (started || stopped) {
            return;
        }
        started = true;
        lastPeerAt = now;
        lastPumpAt = now;
        startedAt = now;
        // These fill ticks 0 to INPUT_DELAY-1 with empty frames.
        for (int i = 0; i < INPUT_DELAY; i++) {
            emitFrame(new String[0]);
        }
    }

    public boolean action(String action) {
        if (!started || stopped || game.ended || !validAction(action)) {
            return false;
        }
        /*
         * Only queue input for the current piece while the local lead is
         * small; the queue is capped at 32 actions.
         */
        if (canQueueLocalInput() && queuedActions.size() < 32) {
            queuedActions.add(action);
            return true;
        }
        return false;
    }

    private boolean canQueueLocalInput() {
        final boolean playable = !game.paused && !game.ended
                && game.player.piece != null && "active".equals(game.player.phase);
        /* Keep the local input lead over completed ticks small. */
        final boolean inputWindow = nextSent - completed <= 13;
        // The queue is emptied when the player's move count changes, the piece is not playable, or
        // the lead exceeds 13. This keeps stale input from applying to a new piece.
        if (queuedForMove != game.player.moves || !playable || !inputWindow) {
            queuedActions.clear();
        }
        queuedForMove = game.player.moves;
        return playable && inputWindow;
    }

    private int queuedForMove;

    public static boolean validAction(String action) {
        return "left".equals(action) || "right".equals(action) || "rotate".equals(action)
                || "rotate-left".equals(action) || "down".equals(action) || "drop".equals(action);
    }

    public void pump(long now) {
        if (!started || stopped || verifiedResult || pumping) {
            return;
        }
        /*
         * A backwards or large real-time delta means the scheduler can no
         * longer be trusted, so the match ends.
         */
        if (now < lastPumpAt || now - lastPumpAt > 2000L) {
            stop("The match ended because the app was interrupted.");
            return;
        }
        lastPumpAt = now;
        if (now - lastPeerAt > PEER_TIMEOUT_MS) {
            stop(game.ended ? "Connection lost before the result was confirmed."
                    : "The other player disconnected.");
            return;
        }
        pumping = true;
        try {
            // For example, 1000 ms after start gives tick 50. The value is clamped to the range 0
            // to 45000.
            final int targetTick = (int) Math.min(MAX_MATCH_TICKS, Math.max(0L, (now - startedAt) / TICK_MS));
            // For example, target 50 and completed 40 give min(53, 140) = 53, so frames are
            // emitted through tick 52.
            final int maximumScheduled = Math.min(targetTick + INPUT_DELAY, completed + MAX_BUFFERED_FRAMES);
            while (!stopped && !game.ended && nextSent < maximumScheduled) {
                /* Drop queued input that no longer applies before building the frame. */
                canQueueLocalInput();
                // Takes at most four actions per frame, and the rest stay queued for later frames.
                int count = Math.min(MAX_ACTIONS, queuedActions.size());
                String[] local = new String[count];
                for (int i = 0; i < count; i++) {
                    local[i] = queuedActions.remove();
                }
                emitFrame(local);
            }
            while (!stopped && !game.ended && completed < targetTick
                    && localFrames.containsKey(completed) && remoteFrames.containsKey(completed)) {
                String[] localAtTick = localFrames.remove(completed);
                String[] remoteAtTick = remoteFrames.remove(completed);
                // Side 0 always maps to engine player 0, so both peers apply identical actions to
                // identical sides, whichever side is local.
                String[] playerActions = localSide == 0 ? localAtTick : remoteAtTick;
                String[] opponentActions = localSide == 0 ? remoteAtTick : localAtTick;
                for (String a : playerActions) {
                    game.action(0, a);
                }
                for (String a : opponentActions) {
                    game.action(1, a);
                }
                game.update(TICK_MS);
                completed++;
                /* Drop queued input that no longer applies after this tick. */
                canQueueLocalInput();
                // The hash is stored and sent, then compared immediately in case the peer's hash
                // for this tick already arrived.
                if (completed % 50 == 0 || game.ended) {
                    String hash = game.onlineStateHash();
                    localHashes.put(completed, hash);
                    listener.onSendChecksum(completed, hash);
                    verifyHash(completed);
                }
                listener.onProgress(completed);
                // For example, a last verified tick of 50 stops the match once completed reaches
                // 151.
                if (!stopped && completed - lastVerifiedChecksum > MAX_BUFFERED_FRAMES) {
                    stop("The games stopped matching up, so the round ended.");
                }
            }
            if (!stopped && !game.ended && completed >= MAX_MATCH_TICKS) {
                stop("This Alpha match reached its 15-minute limit.");
            }
        } finally {
            pumping = false;
        }
    }

    private void emitFrame(String[] actions) {
        int tick = nextSent;
        nextSent++;
        localFrames.put(tick, actions);
        // The listener gets a copy, so the stored frame stays as it will execute.
        listener.onSendFrame(tick, actions.clone());
    }

    public void receiveFrame(int tick, String[] actions, long now) {
        if (stopped || verifiedResult) {
            return;
        }
        // A peer frame must be the next expected tick, within 100 ticks of completed, hold at most
        // four actions, and be empty before tick 3. At most 100 peer frames may be buffered.
        if (!started || tick != nextReceived || tick < 0 || tick > completed + MAX_BUFFERED_FRAMES
                || actions == null || actions.length > MAX_ACTIONS || (tick < INPUT_DELAY && actions.length != 0)
                || remoteFrames.size() >= MAX_BUFFERED_FRAMES) {
            stop("The connection sent unexpected game data. The round has ended.");
            return;
        }
        for (String action : actions) {
            if (!validAction(action)) {
                stop("The connection sent an invalid move. The round has ended.");
                return;
            }
        }
        // Storing a copy keeps later changes to the caller's array out of the executed input.
        remoteFrames.put(tick, actions.clone());
        nextReceived++;
        lastPeerAt = now;
    }

    public void receiveChecksum(int tick, String hash, long now) {
        if (stopped || verifiedResult) {
            return;
        }
        // Checksums must advance 1 to 50 ticks past the last accepted one, be 16 lowercase hex
        // digits, and arrive while fewer than 3 peer hashes remain unmatched.
        if (!started || tick <= lastPeerChecksum || tick > lastPeerChecksum + 50
                || tick > completed + MAX_BUFFERED_FRAMES
                || hash == null || !hash.matches("[0-9a-f]{16}")
                || remoteHashes.size() >= 3) {
            stop("The games couldn't verify the result. The round has ended.");
            return;
        }
        lastPeerChecksum = tick;
        lastPeerAt = now;
        remoteHashes.put(tick, hash);
        verifyHash(tick);
    }

    private void verifyHash(int tick) {
        String local = localHashes.get(tick);
        String remote = remoteHashes.get(tick);
        if (local == null || remote == null) {
            return;
        }
        if (!local.equals(remote)) {
            stop("The boards fell out of sync. This round has no result.");
            return;
        }
        localHashes.remove(tick);
        remoteHashes.remove(tick);
        lastVerifiedChecksum = tick;
        // Only a match at the final completed tick after the game ended counts as the verified
        // result.
        if (game.ended && tick == completed && !verifiedResult) {
            verifiedResult = true;
            /* The verified result no longer needs the live frame buffers. */
            localFrames.clear();
            remoteFrames.clear();
            queuedActions.clear();
            listener.onVerifiedResult();
        }
    }

    public void stop(String reason) {
        if (stopped) {
            return;
        }
        stopped = true;
        queuedActions.clear();
        localFrames.clear();
        remoteFrames.clear();
        localHashes.clear();
        remoteHashes.clear();
        // A null reason is replaced by a generic message.
        listener.onStopped(reason == null ? "The match ended." : reason);
    }
}

/*
 * Turns one pointer gesture into game actions: horizontal drags emit left or right steps, a held
 * downward drag repeats "down", a fast downward swipe emits "drop", and end reports whether the
 * touch was a tap. begin starts a gesture, move and periodic tick drive it, end or cancel finish
 * it. The axis locks once the pointer leaves the slop circle. Distances scale with density and the
 * tile size given to setTileSize.
 */
package com.alrenex.chromalink;

final class BoardTouchController {
    interface Listener { void onAction(String action); }

    private static final int UNDECIDED = 0;
    private static final int HORIZONTAL = 1;
    private static final int VERTICAL = 2;
    private static final int MAX_STEPS_PER_SAMPLE = 6;
    static final long TAP_LIMIT_MS = 250;
    static final long FLICK_LIMIT_MS = 350;
    static final long LOWER_REPEAT_MS = 75;

    private final float density;
    private final float touchSlop;
    private final Listener listener;
    private boolean active;
    private boolean leftTapArea;
    private boolean lowering;
    private int axis;
    private long downAt;
    private long nextLowerAt;
    private float downX;
    private float downY;
    private float horizontalAnchor;
    private float currentY;
    private float horizontalStep;
    private float lowerDistance;
    private float flickDistance;

    BoardTouchController(float density, float touchSlop, Listener listener) {
        this.density = density;
        this.touchSlop = Math.max(1f, touchSlop);
        this.listener = listener;
        setTileSize(0f);
    }

    void setTileSize(float tile) {
        // Each threshold is the larger of a density floor and a tile fraction; e.g. density 2 and
        // tile 60 give a step of 30, a lowering distance of 24 and a flick distance of 80.
        horizontalStep = Math.max(9f * density, tile * 0.5f);
        lowerDistance = Math.max(12f * density, tile * 0.4f);
        flickDistance = Math.max(40f * density, tile * 1.15f);
    }

    boolean isActive() { return active; }

    void begin(float x, float y, long now) {
        cancel();
        active = true;
        downX = horizontalAnchor = x;
        downY = currentY = y;
        downAt = now;
    }

    void move(float x, float y, long now) {
        if (!active) return;
        currentY = y;
        float dx = x - downX;
        float dy = y - downY;
        if (dx * dx + dy * dy > touchSlop * touchSlop) leftTapArea = true;
        if (axis == UNDECIDED && leftTapArea) {
            // The 1.1 ratio leaves near-diagonal moves undecided until one axis clearly dominates.
            if (Math.abs(dx) > Math.abs(dy) * 1.1f) axis = HORIZONTAL;
            else if (Math.abs(dy) > Math.abs(dx) * 1.1f) axis = VERTICAL;
        }
        if (axis == HORIZONTAL) {
            float delta = x - horizontalAnchor;
            int total = (int) (Math.abs(delta) / horizontalStep);
            int count = Math.min(MAX_STEPS_PER_SAMPLE, total);
            String direction = delta > 0f ? "right" : "left";
            // The loop stops early if the gesture becomes inactive while the listener runs.
            for (int step = 0; step < count && active; step++) {
                listener.onAction(direction);
            }
            // Beyond six steps the excess is discarded and the anchor jumps to the pointer;
            // otherwise it advances by whole steps, keeping the remainder, e.g. delta 70 with step
            // 30 emits two steps and leaves 10 pending.
            if (total > MAX_STEPS_PER_SAMPLE) {
                horizontalAnchor = x;
            } else {
                horizontalAnchor += Math.signum(delta) * count * horizontalStep;
            }
        }
    }

    void tick(long now) {
        if (!active || axis != VERTICAL) return;
        if (currentY - downY < lowerDistance) {
            // Moving back above the lowering distance resets the repeat timer, so re-entering
            // lowers at once.
            nextLowerAt = 0L;
            return;
        }
        // Soft-dropping waits until the gesture can no longer be a flick.
        if (now - downAt < FLICK_LIMIT_MS) return;
        if (nextLowerAt == 0L || now >= nextLowerAt) {
            lowering = true;
            nextLowerAt = now + LOWER_REPEAT_MS;
            listener.onAction("down");
        }
    }

    boolean end(float x, float y, long now) {
        if (!active) return false;
        move(x, y, now);
        tick(now);
        // Rechecked because the final move or tick may have ended the gesture.
        if (!active) return false;
        long elapsed = Math.max(0L, now - downAt);
        boolean tap = !leftTapArea && elapsed <= TAP_LIMIT_MS;
        // A drag that has already started soft-dropping never counts as a flick on release.
        boolean flick = axis == VERTICAL && !lowering
                && elapsed < FLICK_LIMIT_MS && y - downY >= flickDistance;
        cancel();
        if (flick) listener.onAction("drop");
        return tap;
    }

    void cancel() {
        active = false;
        axis = UNDECIDED;
        lowering = false;
        leftTapArea = false;
        nextLowerAt = 0L;
    }
}

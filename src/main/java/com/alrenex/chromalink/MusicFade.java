package com.alrenex.chromalink;

/** Timing curve for a stream fade. */
final class MusicFade {
    /** Length of a fade-in. */
    static final int IN_FRAMES = 132_300;               // 3 seconds at 44.1 kHz
    /** Length of a fade-out. */
    static final int OUT_FRAMES = IN_FRAMES;
    /** A song must be audible for at least 90 seconds. */
    static final long MIN_LISTENING_FRAMES = 44_100L * 90L;
    /** Default rotation: which tracks are picked automatically. */
    private static final boolean[] LEGACY_ROTATION = {true, true, false, true, false};

    private static final int SUSTAIN = 0;
    private static final int ATTACK = 1;
    private static final int RELEASE = 2;

    private float origin;
    private int phase = ATTACK;
    private int frame;
    /**
     * Audible frames counted so far; the count saturates at Long.MAX_VALUE rather than wrapping.
     */
    private volatile long listening;

    /** Required linear gain for the current frame plus a preview offset. */
    float gain(int preview) {
        if (phase == SUSTAIN) return 1f;
        // t is the fade position from 0 to 1, and a negative preview counts as zero. Both fades
        // divide by IN_FRAMES, which equals OUT_FRAMES.
        float t = Math.max(0f, Math.min(1f,
                (float) ((long) frame + Math.max(0, preview)) / IN_FRAMES));
        // Smoothstep 3t² − 2t³: t = 0.25 gives 0.15625 and t = 0.5 gives 0.5.
        float smooth = t * t * (3f - 2f * t);
        // Release scales down from origin to 0 and attack rises from origin to 1, so a fade
        // resumed mid-way has no jump.
        return phase == RELEASE ? origin * (1f - smooth) : origin + (1f - origin) * smooth;
    }

    /** Start a fade-out from the current gain. */
    void fadeOut() {
        // Repeated calls keep the running fade-out instead of restarting it.
        if (phase == RELEASE) return;
        // This is read under the old phase, so it must come before the phase change.
        origin = gain(0);
        phase = RELEASE;
        frame = 0;
    }

    boolean fadingOut() { return phase == RELEASE; }
    boolean ready() { return phase == RELEASE && frame >= OUT_FRAMES; }

    /** Marks the fade-out as already finished and silent. */
    void finishOutgoing() {
        phase = RELEASE;
        frame = OUT_FRAMES;
        origin = 0f;
    }

    /** A newly selected candidate begins its required three-second attack. */
    void startSong() {
        phase = ATTACK;
        frame = 0;
        origin = 0f;
        listening = 0L;
    }

    /** Fades back in from the current gain. */
    void cancel() {
        // As in fadeOut, the gain is captured before switching phase. Halfway through a release
        // from 1, the attack resumes from 0.5.
        origin = gain(0);
        phase = ATTACK;
        frame = 0;
    }

    void advance(int count, boolean audible) {
        if (count <= 0) return;
        if (audible) {
            // Saturating add: listening never exceeds Long.MAX_VALUE.
            listening = Math.min(Long.MAX_VALUE - count, listening) + count;
        }
        if (phase == SUSTAIN) return;
        // frame stops at IN_FRAMES. In release that equals OUT_FRAMES, which makes ready() true.
        frame = (int) Math.min((long) frame + count, IN_FRAMES);
        if (phase == ATTACK && frame >= IN_FRAMES) {
            phase = SUSTAIN;
            origin = 1f;
        }
    }

    /** True once the song has been audible for the minimum time and the given interval. */
    boolean due(int intervalFrames) {
        // A zero or negative interval is never due. Otherwise at least 90 s (3,969,000 frames) is
        // required even when the interval is shorter.
        return intervalFrames > 0 && listening >= Math.max(MIN_LISTENING_FRAMES, intervalFrames);
    }

    /** True when both flags hold and the requested track and generation are still current. */
    static boolean canAutoSelect(boolean menuVisible,
                                 boolean enabled,
                                 int requestedTrack,
                                 int requestedGeneration,
                                 int currentTrack,
                                 int currentGeneration) {
        return menuVisible
                && enabled
                && requestedTrack == currentTrack
                && requestedGeneration == currentGeneration;
    }

    static boolean automaticTrack(int index) {
        return automaticTrack(index, LEGACY_ROTATION);
    }

    static boolean automaticTrack(int index, boolean[] rotation) {
        // A null rotation or an out-of-range index counts as not automatic.
        return rotation != null
                && index >= 0
                && index < rotation.length
                && rotation[index];
    }

    static int initialTrack(int loadedTrack, boolean restored, int repeatCount) {
        return initialTrack(loadedTrack, restored, repeatCount, LEGACY_ROTATION);
    }

    static int initialTrack(int loadedTrack,
                            boolean restored,
                            int repeatCount,
                            boolean[] rotation) {
        return initialTrackForPolicy(loadedTrack, restored, repeatCount, rotation, 2);
    }

    static int initialTrackForPolicy(int loadedTrack,
                                     boolean restored,
                                     int repeatCount,
                                     boolean[] rotation,
                                     int maxRestoredRepeat) {
        int count = rotation == null ? 0 : rotation.length;
        int loaded = validIndex(loadedTrack, count);
        // Once repeatCount reaches the limit (2 by default), the loaded track is kept even if it
        // is outside the rotation.
        if (repeatCount >= maxRestoredRepeat) return loaded;
        // A restored track outside the rotation moves on; with the default rotation, loaded 2
        // gives 3.
        if (restored && !automaticTrack(loaded, rotation)) {
            return nextTrack(loaded, rotation);
        }
        return loaded;
    }

    static int nextTrack(int current) {
        return nextTrack(current, LEGACY_ROTATION);
    }

    static int nextTrack(int current, boolean[] rotation) {
        if (rotation == null || rotation.length == 0) return 0;
        // An invalid current starts the scan at index 0. Otherwise the scan starts after current
        // and checks current last; with the default rotation, nextTrack(3) skips 4 and returns 0.
        int start = current >= 0 && current < rotation.length ? current : -1;
        for (int offset = 1; offset <= rotation.length; offset++) {
            int candidate = (start + offset) % rotation.length;
            if (automaticTrack(candidate, rotation)) return candidate;
        }
        // If no track is in the rotation, the result stays on current, or 0 if current is out of
        // range.
        return validIndex(current, rotation.length);
    }

    static int validIndex(int index, int count) {
        return index < 0 || index >= count ? 0 : index;
    }
}

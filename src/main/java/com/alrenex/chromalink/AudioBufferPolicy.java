/*
 * Tracks how many buffer frames audio output should use, growing that size when the reported
 * underrun count rises, and decides when enough frames are queued to start playback. Callers feed
 * underrun counts through observeUnderruns and the size actually granted through acceptedSize.
 */
package com.alrenex.chromalink;

final class AudioBufferPolicy {
    static final int INITIAL_FRAMES = 3584;
    static final int MAX_FRAMES = 5292;
    private final int capacity;
    private final int chunk;
    private int active;
    private int lastUnderruns;

    AudioBufferPolicy(int capacity, int initialFrames, int chunk,
                      int initialUnderruns) {
        if (capacity <= 0 || initialFrames <= 0 || chunk <= 0) {
            throw new IllegalArgumentException("Positive buffer dimensions required");
        }
        this.capacity = capacity;
        this.active = Math.min(capacity, initialFrames);
        this.chunk = chunk;
        this.lastUnderruns = Math.max(0, initialUnderruns);
    }

    int activeFrames() { return active; }

    int prefillFrames() {
        // Prefill keeps back up to one chunk but never more than half the active size; e.g. active
        // 3584 with chunk 512 gives 3072, while active 1 still yields 1.
        return Math.max(1, active - Math.min(chunk, active / 2));
    }

    boolean canStart(long writtenFrames, long playbackFrame) {
        return writtenFrames - Math.max(0L, playbackFrame) >= prefillFrames();
    }

    int observeUnderruns(int underruns) {
        int clean = Math.max(0, underruns);
        // Only a rise over the previous count grows the buffer; a counter that drops just
        // re-bases.
        if (clean > lastUnderruns) {
            active = Math.min(capacity, active + chunk * 2);
        }
        lastUnderruns = clean;
        return active;
    }

    void acceptedSize(int accepted) {
        if (accepted > 0) {
            active = Math.min(capacity, accepted);
        }
    }

    void resetCounter(int underruns) {
        lastUnderruns = Math.max(0, underruns);
    }
}

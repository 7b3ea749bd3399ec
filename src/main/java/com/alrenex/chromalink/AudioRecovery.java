/*
 * Reports a stall once a second or more of nanosecond time passes without recorded progress.
 */
package com.alrenex.chromalink;

final class AudioRecovery {
    static final long STALL_NANOS = 1_000_000_000L;
    private long lastProgress;

    void progress(long now) {
        lastProgress = now;
    }

    boolean stalled(long now) {
        return now - lastProgress >= STALL_NANOS;
    }
}

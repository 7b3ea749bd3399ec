package com.alrenex.chromalink.stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for a device's audio output under Robolectric, registered in robolectric.properties.
 * Robolectric's own AudioTrack takes every write at once, has no buffer capacity and moves its
 * playback head by what is written. This one plays the device's part: a buffer of fixed capacity,
 * blocking writes that wait for room, and a playback head that follows the clock while playing.
 * What is written still reaches ShadowAudioTrack's data listeners.
 */
@Implements(AudioTrack.class)
public class DeviceAudioTrackShadow extends ShadowAudioTrack {
    static final int CAPACITY_FRAMES = 8192;
    /** How many times faster than real time the device plays; a test may raise it. */
    public static volatile double speed = 1;

    @RealObject private AudioTrack real;
    private int activeFrames = CAPACITY_FRAMES;
    private long writtenFrames;
    private long headAtStart;
    private long startNanos;
    private boolean playing;

    private synchronized long head() {
        if (!playing) return headAtStart;
        long elapsed = (long) ((System.nanoTime() - startNanos) * speed * real.getSampleRate() / 1e9);
        return Math.min(writtenFrames, headAtStart + elapsed);
    }

    private int frameBytes() { return 2 * Math.max(1, real.getChannelCount()); }

    @Implementation
    protected int native_get_buffer_capacity_frames() { return CAPACITY_FRAMES; }

    @Implementation
    protected int native_get_buffer_size_frames() { return activeFrames; }

    @Implementation
    protected int native_set_buffer_size_frames(int frames) {
        activeFrames = Math.max(1, Math.min(CAPACITY_FRAMES, frames));
        return activeFrames;
    }

    @Override @Implementation
    protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
        long frames = size / frameBytes();
        // A blocking write waits until the buffer has room, as the device's would.
        while (blocking && writtenFrames + frames - head() > activeFrames) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
        }
        int accepted = super.native_write_byte(data, offset, size, format, blocking);
        synchronized (this) { writtenFrames += frames; }
        return accepted;
    }

    @Override @Implementation
    protected int getPlaybackHeadPosition() { return (int) head(); }

    @Override @Implementation
    protected synchronized void play() {
        super.play();
        if (playing) return;
        playing = true;
        startNanos = System.nanoTime();
    }

    @Implementation
    protected synchronized void native_pause() {
        headAtStart = head();
        playing = false;
    }

    @Override @Implementation
    protected synchronized void flush() {
        super.flush();
        writtenFrames = headAtStart = 0;
        startNanos = System.nanoTime();
    }
}

/*
 * Maps frames written to the audio output back to positions in a song, so the position heard can
 * lag behind the position being written. queue records each block with the song position,
 * loss-outcome position, length and epoch at its start; acknowledge consumes blocks up to the
 * playback frame to set the audible fields; flushAt rewinds the write side to what was heard.
 * Epochs drawn from a shared counter tell songs apart.
 */
package com.alrenex.chromalink;

import java.util.ArrayDeque;

final class AudioTransport {
    private final ArrayDeque<Block> pending = new ArrayDeque<>();
    private long queued;
    private long song;
    private long outcome;
    private int songLength = 1;
    private boolean loss;
    private int epoch;
    private int epochCounter;
    private long audibleSong;
    private long audibleOutcome;
    private int audibleLength = 1;
    private int audibleEpoch;

    long songFrame() { return song; }
    long audibleSongFrame() { return audibleSong; }
    long outcomeFrame() { return outcome; }
    long queuedFrames() { return queued; }
    int songEpoch() { return epoch; }
    int audibleSongEpoch() { return audibleEpoch; }
    boolean isLoss() { return loss; }

    void setSongLength(int frames) {
        if (frames <= 0) throw new IllegalArgumentException("Positive song length required");
        songLength = frames;
        song = Math.floorMod(song, (long) songLength);
        // The audible side takes the new length only while it is still on the same song; otherwise
        // queued blocks keep their own length.
        if (audibleEpoch == epoch) {
            audibleLength = frames;
            audibleSong = Math.floorMod(audibleSong, (long) frames);
        }
    }

    void selectSong() {
        pending.clear();
        queued = song = outcome = audibleSong = audibleOutcome = 0;
        loss = false;
        // Unlike beginSong, selecting resets the audible side at once, so both epochs match
        // immediately.
        audibleEpoch = epoch = ++epochCounter;
        audibleLength = songLength;
    }

    void beginSong(int frames) {
        if (frames <= 0) throw new IllegalArgumentException("Positive song length required");
        epoch = ++epochCounter;
        songLength = frames;
        song = outcome = 0;
        loss = false;
    }

    void setLoss(boolean active) {
        if (loss == active) return;
        loss = active;
        // Switching loss on or off restarts the outcome position from zero on both sides, leaving
        // the song position untouched.
        outcome = audibleOutcome = 0;
    }

    void queue(int frames, boolean advanceSong) {
        if (frames <= 0) throw new IllegalArgumentException("Positive block length required");
        pending.addLast(new Block(queued, frames, song, outcome, advanceSong,
                loss, songLength, epoch));
        queued += frames;
        // While loss is on, frames advance the outcome position instead of the song.
        if (loss) outcome += frames;
        else if (advanceSong) song = (song + frames) % songLength;
    }

    void acknowledge(long playbackFrame) {
        // Playback past what was queued is clamped, e.g. 500 with 300 queued counts as 300.
        long bounded = Math.max(0, Math.min(playbackFrame, queued));
        while (!pending.isEmpty()) {
            Block block = pending.peekFirst();
            if (bounded < block.start) break;
            long frames = Math.min(block.frames, bounded - block.start);
            audibleEpoch = block.epoch;
            audibleLength = block.length;
            audibleSong = block.songRuns && !block.loss
                    ? (block.song + frames) % block.length : block.song;
            audibleOutcome = block.loss ? block.outcome + frames : block.outcome;
            // A partly played block stays at the front so the next call resumes inside it; e.g. a
            // 200-frame block starting at 100 with playback 150 sets the audible song to its start
            // plus 50, modulo its length.
            if (frames < block.frames) break;
            pending.removeFirst();
        }
    }

    void flushAt(long playbackFrame) {
        acknowledge(playbackFrame);
        // Dropping unheard blocks makes the next queued block continue from the audible song,
        // length and epoch.
        epoch = audibleEpoch;
        songLength = audibleLength;
        song = audibleSong;
        outcome = audibleOutcome;
        pending.clear();
        queued = 0;
    }

    private static final class Block {
        final long start;
        final int frames;
        final int length;
        final int epoch;
        final long song;
        final long outcome;
        final boolean songRuns;
        final boolean loss;
        Block(long start, int frames, long song, long outcome, boolean songRuns,
              boolean loss, int length, int epoch) {
            this.start = start;
            this.frames = frames;
            this.length = length;
            this.epoch = epoch;
            this.song = song;
            this.outcome = outcome;
            this.songRuns = songRuns;
            this.loss = loss;
        }
    }
}

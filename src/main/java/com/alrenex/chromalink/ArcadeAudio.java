package com.alrenex.chromalink;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.stream.IntStream;

/**
 * The game's sound. One streaming thread mixes the looping soundtrack and the synthesized effects
 * into a single AudioTrack. MusicFade shapes the fades and picks tracks, AudioTransport follows
 * what is queued and what is audible, AudioBufferPolicy sizes the buffer, AudioRecovery notices a
 * stalled track and HarmonyGrid keeps changes on bar lines and effects in key.
 */
final class ArcadeAudio {
    static final String[] TRACK_IDS = {
        "inkspill-overture", "chroma-drift", "pixel-parade", "link-reaction", "full-tilt",
        "alpha-first-light", "alpha-junk-yard", "alpha-night-shift", "alpha-overclock"};
    static final String[] TRACK_NAMES = {
        "Inkspill Overture", "Chroma Drift", "Pixel Parade", "Link Reaction", "Full Tilt",
        "First Light", "Junk Yard", "Night Shift", "Overclock"};
    /** The current tracks rotate automatically; the Alpha archive plays only when picked. */
    private static final boolean[] ROTATION = {
        true, true, true, true, true, false, false, false, false};
    private static final int RATE = 44_100;
    private static final int CHUNK = 1024;
    /** Effects are pitched from the chord root, or from this A3 without a chord map. */
    private static final float EFFECT_BASE = 220f;
    private static final int LOSS_FRAMES = RATE * 2;

    private final Context context;
    private final Thread thread;
    private final AudioTransport transport = new AudioTransport();
    private final MusicFade fade = new MusicFade();
    private final AudioRecovery recovery = new AudioRecovery();
    private final HarmonyGrid[] grids = new HarmonyGrid[TRACK_IDS.length];
    private final ArrayList<Voice> voices = new ArrayList<>();
    /** The track each song epoch plays, indexed by epoch modulo its length. */
    private final int[] epochTracks = new int[64];
    private final byte[] pcm = new byte[CHUNK * 2];
    private final ByteBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);

    private volatile boolean running = true;
    private boolean suspended = true, rotate = true, musicOn = true, effectsOn = true, muted,
        autoAllowed;
    private float musicVolume = 1f, effectsVolume = 1f, pressure;
    private int requested = -1, playing = -1, generation, autoFrom = -1, autoGeneration;
    private short[] song = new short[0];
    private HarmonyGrid grid;

    // Owned by the streaming thread.
    private AudioTrack track;
    private AudioBufferPolicy policy;
    private long written, lastHead;
    private boolean started;

    ArcadeAudio(Context context) {
        this.context = context.getApplicationContext();
        readManifest();
        grid = grids[0];
        thread = new Thread(this::stream, "chromalink-audio");
        thread.setDaemon(true);
        thread.start();
    }

    int[] activeTrackIndices() { return indices(true); }

    int[] legacyTrackIndices() { return indices(false); }

    private static int[] indices(boolean automatic) {
        return IntStream.range(0, ROTATION.length)
            .filter(i -> MusicFade.automaticTrack(i, ROTATION) == automatic).toArray();
    }

    /**
     * A saved track (any saved policy) that is outside the rotation moves on to the next current
     * track while Change tracks is on; with it off the saved track stays.
     */
    int initialTrack(int requestedTrack, boolean rotateTracks, int previousPolicy) {
        return MusicFade.initialTrackForPolicy(requestedTrack, previousPolicy > 0,
            rotateTracks ? 0 : 1, ROTATION, 1);
    }

    /** A track the player picks; it fades in once the playing one has faded out. */
    synchronized void selectTrack(int index) {
        int chosen = MusicFade.validIndex(index, TRACK_IDS.length);
        if (chosen == requested) return;
        requested = chosen;
        generation++;
        if (playing < 0) startSong(chosen);
        else if (chosen != playing) fade.fadeOut();
    }

    /** The track heard now. */
    synchronized int currentTrack() {
        return playing < 0 ? Math.max(0, requested)
            : epochTracks[transport.audibleSongEpoch() % epochTracks.length];
    }

    /** The track asked for, by the player or by the rotation. */
    synchronized int requestedTrack() { return Math.max(0, requested); }

    synchronized void setAutomaticChangeAllowed(boolean allowed) { autoAllowed = allowed; }

    synchronized void setRotateTracks(boolean value) { rotate = value; }

    synchronized void setMusicEnabled(boolean value) { musicOn = value; }

    synchronized void setEffectsEnabled(boolean value) { effectsOn = value; }

    synchronized void setMasterMuted(boolean value) { muted = value; }

    synchronized void setMusicVolume(float value) { musicVolume = Math.max(0f, Math.min(1f, value)); }

    synchronized void setEffectsVolume(float value) { effectsVolume = Math.max(0f, Math.min(1f, value)); }

    /** Board pressure from 0 to 1 puts a tremolo on the music. */
    synchronized void setPressure(float value) { pressure = Math.max(0f, Math.min(1f, value)); }

    /** Ends a loss outcome; the song goes on from where it stopped. */
    synchronized void returnToMenu() { transport.setLoss(false); }

    synchronized void resetRound() { transport.setLoss(false); }

    /** The loss outcome: the song holds while a falling tone plays. */
    synchronized void playLoss() { transport.setLoss(true); }

    synchronized void setSuspended(boolean value) {
        suspended = value;
        notifyAll();
    }

    void release() {
        running = false;
        synchronized (this) { notifyAll(); }
        thread.interrupt();
        try {
            thread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Answers a game event with a tone pitched from the chord that is heard now. */
    synchronized void fx(String event, int count) {
        float root = grid.rootAt(transport.audibleSongFrame(), EFFECT_BASE);
        switch (event) {
            case "move": voice(root * 2f, root * 2f, 35, 0.16f, true); break;
            case "rotate": voice(root * 3f, root * 4f, 55, 0.16f, true); break;
            case "drop": voice(root * 2f, root * 0.5f, 120, 0.3f, false); break;
            case "lock": voice(root * 0.5f, root * 0.5f, 90, 0.35f, false); break;
            case "clear": {
                // Each link of a chain climbs a major third.
                float step = root * 2f * (float) Math.pow(2, Math.max(0, count - 1) / 3.0);
                voice(step, step, 220, 0.32f, false);
                if (count > 1) voice(step * 1.5f, step * 1.5f, 260, 0.22f, false);
                break;
            }
            case "attack": voice(root * 4f, root * 2f, 160, 0.26f, true); break;
            case "counter": voice(root * 2f, root * 4f, 180, 0.28f, true); break;
            case "incoming": voice(root, root * 0.7f, 250, 0.3f, true); break;
            case "garbage": voice(root * 0.5f, root * 0.35f, 200, 0.35f, false); break;
            case "level": voice(root * 3f, root * 6f, 300, 0.24f, false); break;
            case "win":
                voice(root * 2f, root * 2f, 600, 0.3f, false);
                voice(root * 2.5f, root * 2.5f, 600, 0.2f, false);
                voice(root * 3f, root * 4f, 600, 0.2f, false);
                break;
            case "loss": voice(root, root * 0.5f, 400, 0.3f, false); break;
            default: break;
        }
    }

    private void voice(float from, float to, int millis, float level, boolean square) {
        if (voices.size() >= 16) voices.remove(0);
        voices.add(new Voice(from, to, RATE * millis / 1000, level, square));
    }

    private void readManifest() {
        try (InputStream input = context.getAssets().open("audio/manifest.json")) {
            JSONArray tracks = new JSONArray(new String(MainActivity.readAll(input), StandardCharsets.UTF_8));
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject entry = tracks.getJSONObject(i);
                int index = indexOf(entry.optString("id"));
                if (index < 0) continue;
                JSONArray list = entry.optJSONArray("roots");
                int[] roots = new int[list == null ? 0 : list.length()];
                for (int k = 0; k < roots.length; k++) roots[k] = list.getInt(k);
                grids[index] = new HarmonyGrid(entry.optDouble("bpm", 0),
                    entry.optDouble("meter", 4), roots);
            }
        } catch (Exception ignored) {
            // Without the manifest the tracks have no bar grid.
        }
        for (int i = 0; i < grids.length; i++) if (grids[i] == null) grids[i] = new HarmonyGrid(0, 4, null);
    }

    private static int indexOf(String id) {
        for (int i = 0; i < TRACK_IDS.length; i++) if (TRACK_IDS[i].equals(id)) return i;
        return -1;
    }

    /** The track's 16-bit mono PCM at 44.1 kHz, from its WAV file. */
    private short[] loadSong(int index) {
        try (InputStream input = context.getAssets().open("audio/" + TRACK_IDS[index] + ".wav")) {
            ByteBuffer wav = ByteBuffer.wrap(MainActivity.readAll(input)).order(ByteOrder.LITTLE_ENDIAN);
            int at = 12;
            while (at + 8 <= wav.limit()) {
                int size = wav.getInt(at + 4);
                if (wav.get(at) == 'd' && wav.get(at + 1) == 'a' && wav.get(at + 2) == 't'
                    && wav.get(at + 3) == 'a') {
                    short[] frames = new short[Math.min(size, wav.limit() - at - 8) / 2];
                    for (int i = 0; i < frames.length; i++) frames[i] = wav.getShort(at + 8 + i * 2);
                    return frames;
                }
                at += 8 + size + (size & 1);
            }
        } catch (Exception ignored) {
        }
        return new short[0];
    }

    private void startSong(int index) {
        song = loadSong(index);
        grid = grids[index];
        int length = Math.max(1, song.length);
        if (playing < 0) {
            transport.selectSong();
            transport.setSongLength(length);
        } else {
            transport.beginSong(length);
        }
        epochTracks[transport.songEpoch() % epochTracks.length] = index;
        playing = index;
        fade.startSong();
    }

    private void stream() {
        while (running) {
            synchronized (this) {
                if (suspended) {
                    if (track != null && started) flushTrack();
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        break;
                    }
                    continue;
                }
            }
            try {
                if (track == null) openTrack();
                synchronized (this) { render(); }
                track.write(pcm, 0, pcm.length);
                written += CHUNK;
                follow();
            } catch (RuntimeException e) {
                // A track that fails is rebuilt on the next pass.
                closeTrack();
            }
        }
        closeTrack();
    }

    private void openTrack() {
        int minimum = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack.Builder()
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            .setAudioFormat(new AudioFormat.Builder().setSampleRate(RATE)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(Math.max(minimum, AudioBufferPolicy.MAX_FRAMES * 2))
            .setTransferMode(AudioTrack.MODE_STREAM).build();
        policy = new AudioBufferPolicy(track.getBufferCapacityInFrames(),
            AudioBufferPolicy.INITIAL_FRAMES, CHUNK, track.getUnderrunCount());
        policy.acceptedSize(track.setBufferSizeInFrames(policy.activeFrames()));
        written = 0;
        lastHead = 0;
        started = false;
    }

    private void closeTrack() {
        if (track == null) return;
        try {
            track.release();
        } catch (RuntimeException ignored) {
        }
        track = null;
        synchronized (this) { transport.flushAt(lastHead); restorePlaying(); }
    }

    /** Drops what is queued but unheard, so sound stops at once and resumes from there. */
    private void flushTrack() {
        track.pause();
        long head = track.getPlaybackHeadPosition() & 0xFFFFFFFFL;
        track.flush();
        transport.flushAt(head);
        restorePlaying();
        voices.clear();
        written = 0;
        lastHead = 0;
        started = false;
    }

    /**
     * After a flush the writer is back on the song that is heard, which may be the earlier one;
     * a requested song that was not heard yet then starts on the next chunk.
     */
    private void restorePlaying() {
        if (playing < 0) return;
        int heard = epochTracks[transport.songEpoch() % epochTracks.length];
        if (heard == playing) return;
        playing = heard;
        song = loadSong(playing);
        grid = grids[playing];
        if (requested != playing) fade.finishOutgoing();
    }

    /** Acknowledges what was heard, starts playback once prefilled, and watches the buffer. */
    private void follow() {
        long now = System.nanoTime();
        long head = track.getPlaybackHeadPosition() & 0xFFFFFFFFL;
        synchronized (this) { transport.acknowledge(head); }
        if (!started) {
            if (policy.canStart(written, head)) {
                track.play();
                started = true;
                recovery.progress(now);
            }
            return;
        }
        if (head != lastHead) {
            lastHead = head;
            recovery.progress(now);
        } else if (recovery.stalled(now)) {
            closeTrack();
            return;
        }
        int active = policy.activeFrames();
        int grown = policy.observeUnderruns(track.getUnderrunCount());
        if (grown != active) policy.acceptedSize(track.setBufferSizeInFrames(grown));
    }

    /** Mixes one chunk into pcm and queues it in the transport. */
    private void render() {
        chooseSong();
        float musicGain = musicOn && !muted && playing >= 0 ? musicVolume : 0f;
        float effectGain = effectsOn && !muted ? effectsVolume : 0f;
        long songFrame = transport.songFrame();
        long outcome = transport.outcomeFrame();
        boolean loss = transport.isLoss();
        float root = grid.rootAt(transport.audibleSongFrame(), EFFECT_BASE);
        samples.clear();
        for (int i = 0; i < CHUNK; i++) {
            float music;
            if (loss) {
                long frame = outcome + i;
                float t = frame / (float) LOSS_FRAMES;
                music = frame >= LOSS_FRAMES ? 0f : (float) Math.sin(2 * Math.PI * root
                    * 0.5f * (1f - 0.25f * t) * frame / RATE) * 0.5f * (1f - t);
            } else {
                music = song.length == 0 ? 0f
                    : song[(int) ((songFrame + i) % song.length)] / 32768f * fade.gain(i);
                // Pressure pulses the music at four beats a second.
                music *= 1f - 0.35f * pressure
                    * (0.5f + 0.5f * (float) Math.sin(2 * Math.PI * 4 * (songFrame + i) / RATE));
            }
            float effect = 0f;
            for (Voice voice : voices) effect += voice.next();
            float mixed = Math.max(-1f, Math.min(1f, music * musicGain + effect * effectGain));
            samples.putShort((short) (mixed * 32767));
        }
        voices.removeIf(voice -> voice.age >= voice.length);
        transport.queue(CHUNK, true);
        fade.advance(CHUNK, musicGain > 0f && !loss);
    }

    /**
     * Starts the requested track once the playing one has faded out, and with Change tracks on
     * fades out a track that has had a full take and 90 s, at a bar line.
     */
    private void chooseSong() {
        if (playing < 0) return;
        if (autoFrom < 0 && requested == playing && !fade.fadingOut()
            && fade.due(song.length)
            && grid.nearTransition(transport.songFrame(), CHUNK, song.length)
            && autoAllowed && rotate && MusicFade.nextTrack(playing, ROTATION) != playing) {
            autoFrom = requested;
            autoGeneration = generation;
            fade.fadeOut();
        }
        if (!fade.ready()) return;
        if (autoFrom >= 0) {
            // A track the player picked meanwhile wins over the automatic choice.
            if (MusicFade.canAutoSelect(autoAllowed, rotate, autoFrom, autoGeneration,
                requested, generation)) {
                requested = MusicFade.nextTrack(playing, ROTATION);
                generation++;
            }
            autoFrom = -1;
        }
        if (requested != playing) startSong(requested);
        else fade.cancel();
    }

    /** One synthesized effect tone with a falling envelope. */
    private static final class Voice {
        final float from, to, level;
        final int length;
        final boolean square;
        int age;
        double phase;

        Voice(float from, float to, int length, float level, boolean square) {
            this.from = from; this.to = to; this.length = Math.max(1, length);
            this.level = level; this.square = square;
        }

        float next() {
            if (age >= length) return 0f;
            float t = age++ / (float) length;
            phase += (from + (to - from) * t) / RATE;
            double wave = Math.sin(2 * Math.PI * phase);
            if (square) wave = wave >= 0 ? 0.6 : -0.6;
            return (float) (wave * level * (1f - t) * (1f - t));
        }
    }
}

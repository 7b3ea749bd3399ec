/*
 * Pins the numeric rules under the audio helpers: buffer prefill and growth, stall detection, how
 * the transport maps a playback position to a song frame and epoch, bar and chord-root lookup,
 * fade curves, the listening time before an automatic change, and rotation choices. Each test
 * drives one helper through a short scripted sequence and checks the exact values it returns. A
 * change to any of these rules therefore fails here before it is heard.
 */
package com.alrenex.chromalink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that ArcadeAudio's music and effects rest on. */
public class AudioPartsTest {
    @Test public void bufferPolicyPrefillsGrowsOnUnderrunsAndStaysInCapacity() {
        AudioBufferPolicy policy = new AudioBufferPolicy(5292, 3584, 1024, 2);
        // With capacity 5292, initial 3584 and chunk 1024, the prefill needed before play is 2560
        // frames.
        assertEquals(2560, policy.prefillFrames());
        // 3072 frames written with the head at 0 is enough to start, but the same 3072 with the
        // head at 1024 is not, so the start check depends on how far the writer is ahead of the
        // head.
        assertFalse(policy.canStart(2048, -5));
        assertTrue(policy.canStart(3072, 0));
        assertFalse(policy.canStart(3072, 1024));
        // The baseline underrun count is 2, so a reading of 1 leaves the size at 3584; 3 grows it
        // to the 5292 capacity and 4 cannot grow it further.
        assertEquals(3584, policy.observeUnderruns(1));
        assertEquals(5292, policy.observeUnderruns(3));
        assertEquals(5292, policy.observeUnderruns(4));
        // A reported size of 0 is ignored and the active size stays 5292; a positive 4000 is taken
        // as it is.
        policy.acceptedSize(0);
        assertEquals(5292, policy.activeFrames());
        policy.acceptedSize(4000);
        assertEquals(4000, policy.activeFrames());
        assertThrows(IllegalArgumentException.class, () -> new AudioBufferPolicy(0, 1, 1, 0));
    }

    @Test public void recoveryCallsATrackStalledAfterASecondWithoutProgress() {
        AudioRecovery recovery = new AudioRecovery();
        // Progress at 5 s makes 5.999999999 s not a stall, while exactly 6 s, a full second later,
        // is one.
        recovery.progress(5_000_000_000L);
        assertFalse(recovery.stalled(5_999_999_999L));
        assertTrue(recovery.stalled(6_000_000_000L));
    }

    @Test public void transportRebuildsWhatIsAudibleFromThePlaybackFrame() {
        AudioTransport transport = new AudioTransport();
        transport.selectSong();
        transport.setSongLength(1000);
        int first = transport.songEpoch();
        transport.queue(600, true);
        transport.queue(600, true);
        // Two 600-frame chunks in a 1000-frame song put the writer at 1200, which wraps to song
        // frame 200.
        assertEquals(200, transport.songFrame());
        transport.acknowledge(700);
        assertEquals(700, transport.audibleSongFrame());
        // The next song is queued behind the old one, which stays audible until it is played out.
        transport.beginSong(500);
        transport.queue(300, true);
        // The new song's frames start at writer position 1200, so head 1100 is still the first
        // epoch, and 1250 is 50 frames into the new song.
        transport.acknowledge(1100);
        assertEquals(first, transport.audibleSongEpoch());
        transport.acknowledge(1250);
        assertEquals(transport.songEpoch(), transport.audibleSongEpoch());
        assertEquals(50, transport.audibleSongFrame());
        // A flush drops the unplayed blocks and rewinds the writer to what is heard.
        transport.flushAt(1250);
        assertEquals(50, transport.songFrame());
        assertEquals(0, transport.queuedFrames());
        // During a loss the song holds and the outcome runs.
        transport.setLoss(true);
        transport.queue(100, true);
        // During a loss, queued frames advance the outcome counter (100) and leave the song frame
        // at 50; clearing the loss resets the outcome to 0.
        assertEquals(50, transport.songFrame());
        assertEquals(100, transport.outcomeFrame());
        transport.setLoss(false);
        assertEquals(0, transport.outcomeFrame());
        assertThrows(IllegalArgumentException.class, () -> transport.queue(0, true));
    }

    @Test public void harmonyGridFindsBarsAndChordRoots() {
        // 120 BPM in 4/4: a bar is 88,200 frames.
        HarmonyGrid grid = new HarmonyGrid(120, 4, new int[] {57, 60});
        // Roots alternate bar by bar: 57 gives 220 Hz in bar 0, 60 gives 261.63 Hz in bar 1, and
        // bar 2 is back at 220 Hz.
        assertTrue(grid.nearBarStart(88_200, 0));
        assertTrue(grid.nearTransition(88_200 + 100, 1024, 0));
        assertFalse(grid.nearTransition(88_200 + 2000, 1024, 0));
        assertEquals(220f, grid.rootAt(0, 999f), 0.01f);
        assertEquals(261.63f, grid.rootAt(88_200, 999f), 0.01f);
        assertEquals(220f, grid.rootAt(2 * 88_200, 999f), 0.01f);
        // With no tempo and no roots, rootAt returns the fallback it is given, and a bar start is
        // never found.
        HarmonyGrid loose = new HarmonyGrid(0, 4, null);
        assertEquals(330f, loose.rootAt(5, 330f), 0f);
        assertTrue(loose.nearTransition(44_100, 10, 44_100));
        assertFalse(loose.nearBarStart(0, 10));
        assertThrows(IllegalArgumentException.class, () -> new HarmonyGrid(0, 4, new int[] {60}));
        assertThrows(IllegalArgumentException.class, () -> new HarmonyGrid(120, 4, new int[] {11}));
    }

    @Test public void fadeRisesOverThreeSecondsAndFallsFromWhereItIs() {
        MusicFade fade = new MusicFade();
        fade.startSong();
        assertEquals(0f, fade.gain(0), 0f);
        // The fade-in is linear: half of IN_FRAMES gives 0.5. A second fadeOut does not restart
        // the fall, and half of OUT_FRAMES takes 0.5 to 0.25.
        fade.advance(MusicFade.IN_FRAMES / 2, true);
        assertEquals(0.5f, fade.gain(0), 1e-4f);
        fade.fadeOut();
        fade.fadeOut();
        assertTrue(fade.fadingOut());
        fade.advance(MusicFade.OUT_FRAMES / 2, true);
        assertEquals(0.25f, fade.gain(0), 1e-4f);
        // Cancelling keeps 0.25 and rises from there, capped at 1.
        fade.cancel();
        assertEquals(0.25f, fade.gain(0), 1e-4f);
        fade.advance(MusicFade.IN_FRAMES, true);
        assertEquals(1f, fade.gain(0), 0f);
        fade.fadeOut();
        fade.advance(MusicFade.OUT_FRAMES, false);
        assertTrue(fade.ready());
        fade.finishOutgoing();
        assertEquals(0f, fade.gain(0), 0f);
    }

    @Test public void automaticChangesWaitNinetySecondsAndAFullTake() {
        MusicFade fade = new MusicFade();
        fade.startSong();
        fade.advance((int) MusicFade.MIN_LISTENING_FRAMES - 1, true);
        assertFalse(fade.due(44_100));
        // Frames advanced while not audible do not count toward MIN_LISTENING_FRAMES; only the
        // next audible frame makes the change due.
        fade.advance(1, false);
        assertFalse(fade.due(44_100));
        fade.advance(1, true);
        assertTrue(fade.due(44_100));
        // An empty song is never due, and neither is one whose full length has not yet been heard.
        assertFalse(fade.due(0));
        assertFalse(fade.due(Integer.MAX_VALUE));
    }

    @Test public void rotationRulesPickTheNextAutomaticTrack() {
        boolean[] rotation = {true, true, false, true, false};
        // In {T,T,F,T,F} the next track after 3 wraps to 0, and -4 also maps to 0. With no
        // rotating track at all, the current track stays.
        assertEquals(0, MusicFade.nextTrack(3, rotation));
        assertEquals(1, MusicFade.nextTrack(0, rotation));
        assertEquals(0, MusicFade.nextTrack(-4, rotation));
        assertEquals(2, MusicFade.nextTrack(2, new boolean[5]));
        // A restored track outside the rotation moves on, unless it was kept long enough.
        assertEquals(3, MusicFade.initialTrackForPolicy(2, true, 0, rotation, 2));
        assertEquals(2, MusicFade.initialTrackForPolicy(2, true, 2, rotation, 2));
        assertEquals(2, MusicFade.initialTrackForPolicy(2, false, 0, rotation, 2));
        assertEquals(0, MusicFade.initialTrackForPolicy(9, true, 0, rotation, 2));
        // A player's pick (a newer generation) wins over a pending automatic change.
        assertTrue(MusicFade.canAutoSelect(true, true, 1, 4, 1, 4));
        assertFalse(MusicFade.canAutoSelect(true, true, 1, 4, 2, 5));
        assertFalse(MusicFade.canAutoSelect(true, false, 1, 4, 1, 4));
    }
}

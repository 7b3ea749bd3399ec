package com.alrenex.chromalink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alrenex.chromalink.stubs.DeviceAudioTrackShadow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HomeAndSoundTest {
    private final Ui.Pcm pcm = new Ui.Pcm();
    private final ActivityController<MainActivity> app = Ui.launch();
    private final MainActivity activity = app.get();

    @After public void close() { app.pause().stop().destroy(); }

    /** Waits in real time while the app's own loop runs, as the audio thread plays in real time. */
    private void play(long millis) {
        for (long waited = 0; waited < millis; waited += 100) {
            Ui.Pcm.await(100);
            Ui.frames(6);
        }
    }

    private double tone(double hertz) {
        short[] samples = pcm.samples();
        return Ui.Pcm.strength(samples, samples.length - 8192, 8192, hertz);
    }

    @Test public void homeShowsItsControlsAndPlaysTheDefaultTrack() {
        for (String label : new String[] {"Play", "Campaign", "Multiplayer", "Jukebox", "Patch notes",
            "How to play", "Settings", "BEST  0", "CHAIN  ×0", "0.1.3a", "NOW PLAYING  /  Inkspill Overture"}) {
            assertTrue(label, Ui.shows(activity, label));
        }
        Ui.one(activity, ChromaHeroView.class);
        play(1500);
        assertTrue("music written", pcm.samples().length > 44_100);
        // The overture's recording is a steady A3 (220 Hz).
        assertTrue(tone(220) > 10 * tone(262));
    }

    @Test public void aTrackPickedInTheJukeboxFadesInAndNowPlayingFollows() {
        play(500);
        Ui.tap(activity, "Jukebox");
        Ui.card(activity, "Pixel Parade").performClick();
        Ui.frames(2);
        assertTrue(Ui.card(activity, "Pixel Parade").getContentDescription().toString().endsWith(", selected"));
        Ui.tap(activity, "Alpha archive");
        assertTrue(Ui.shows(activity, "First Light"));
        assertFalse(Ui.shows(activity, "Pixel Parade"));
        Ui.tap(activity, "Current tracks");
        assertEquals("Pixel Parade", ArcadeAudio.TRACK_NAMES[activity.getSharedPreferences(
            "chromalink.mobile.v1", 0).getInt("track", -1)]);
        play(5000);
        assertTrue(Ui.shows(activity, "NOW PLAYING  /  Pixel Parade"));
        // Pixel Parade's recording is a steady middle C (262 Hz).
        assertTrue(tone(262) > 10 * tone(220));
    }

    @Test public void aTrackPickedAsTheAppLeavesPlaysOnReturn() throws InterruptedException {
        play(500);
        Ui.tap(activity, "Jukebox");
        // The fade-out lasts OUT_FRAMES and the next chunk begins the picked song; one chunk mixed
        // before the pick may be written after it. That write waits until the app has left.
        long[] frames = {0};
        CountDownLatch begun = new CountDownLatch(1), left = new CountDownLatch(1);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            frames[0] += data.length / 2;
            if (frames[0] <= MusicFade.OUT_FRAMES + 2048 || begun.getCount() == 0) return;
            begun.countDown();
            try {
                left.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        Ui.card(activity, "Link Reaction").performClick();
        assertTrue(begun.await(10, TimeUnit.SECONDS));
        app.pause();
        left.countDown();
        Ui.Pcm.await(200);
        app.resume();
        play(1500);
        assertTrue(Ui.shows(activity, "NOW PLAYING  /  Link Reaction"));
        // Link Reaction's recording is a steady D3 (147 Hz).
        assertTrue(tone(146.83) > 10 * tone(220));
    }

    @Test public void clearsAndTheLossAreHeardAndMutingSilences() {
        Ui.play(activity, "Practice");
        play(300);
        pcm.clear();
        // The coached move: one column right, drop; coral clears, then blue chains.
        Ui.act(activity, GameView.ACCESS_MOVE_RIGHT, 1);
        Ui.act(activity, GameView.ACCESS_DROP, 30);
        play(300);
        short[] samples = pcm.samples();
        double clear = 0;
        for (int from = 0; from + 2048 < samples.length; from += 1024) {
            clear = Math.max(clear, Ui.Pcm.strength(samples, from, 2048, 440));
        }
        assertTrue("clear tone " + clear, clear > 300);

        Ui.tap(activity, "Pause game");
        Ui.tap(activity, "Settings");
        Ui.tap(activity, "On");
        play(300);
        pcm.clear();
        play(300);
        assertTrue(pcm.samples().length > 4096);
        assertEquals(0, Ui.Pcm.peak(pcm.samples(), 0));
    }

    @Test public void aLossHoldsTheSongAndPlaysTheFallingCue() {
        Ui.play(activity, "Endless");
        play(1500);
        assertTrue(tone(220) > 500);
        Ui.topOut(activity);
        assertTrue(Ui.game(activity).ended);
        play(300);
        pcm.clear();
        play(500);
        short[] samples = pcm.samples();
        // The overture holds, and the cue falls from half the chord root.
        double cue = 0;
        for (double hertz = 40; hertz <= 112; hertz += 1) cue = Math.max(cue, tone(hertz));
        assertTrue("cue " + cue, cue > 5 * tone(220));
        assertTrue(Ui.Pcm.peak(samples, 0) > 1000);
    }

    @Test public void withChangeTracksOnTheRotationMovesOnAfterNinetySeconds() {
        DeviceAudioTrackShadow.speed = 60;
        try {
            // 90 s of music and the fade take about two seconds at sixty times real time.
            for (int wait = 0; wait < 60 && !Ui.shows(activity, "NOW PLAYING  /  Chroma Drift"); wait++) play(100);
        } finally {
            DeviceAudioTrackShadow.speed = 1;
        }
        assertTrue(Ui.shows(activity, "NOW PLAYING  /  Chroma Drift"));
        assertEquals("chroma-drift", Ui.prefs(activity).getString("trackId", ""));
    }
}

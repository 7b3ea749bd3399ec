package com.alrenex.chromalink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeAndSoundTest {
    @Test public void homeShowsItsControlsAndPlaysTheDefaultTrack() {
        Ui.Pcm pcm = new Ui.Pcm();
        ActivityController<MainActivity> app = Ui.launch();
        MainActivity home = app.get();
        for (String label : new String[] {"Play", "Campaign", "Multiplayer", "Jukebox", "Patch notes",
            "How to play", "Settings", "BEST  0", "CHAIN  ×0", "0.1.3a", "NOW PLAYING  /  Inkspill Overture"}) {
            assertTrue(label, Ui.shows(home, label));
        }
        Ui.one(home, ChromaHeroView.class);
        Ui.Pcm.await(1500);
        short[] samples = pcm.samples();
        assertTrue("music written: " + samples.length, samples.length > 44_100);
        // The overture's recording is a steady A3 (220 Hz).
        int from = samples.length - 8192;
        assertTrue(Ui.Pcm.strength(samples, from, 8192, 220) > 10 * Ui.Pcm.strength(samples, from, 8192, 330));
        app.pause().stop().destroy();
    }
}

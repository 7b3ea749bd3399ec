/*
 * Drives MainActivity through Robolectric, one test per solo feature, using Ui to tap views by
 * their text, send board gestures and step the main looper in 16 ms frames. JUnit builds a new
 * instance for each test method, so every test gets a fresh activity from the field initialisers,
 * and close tears it down in the order pause, stop, destroy. Assertions read round state straight
 * from the GameEngine that MainActivity holds, and saved results from its shared preferences.
 * Together they check both what the screen shows and what persists between rounds and launches.
 */
package com.alrenex.chromalink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.widget.SeekBar;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;

/** Each solo job driven from MainActivity the way a player would. */
@RunWith(RobolectricTestRunner.class)
public class SoloJobsTest {
    /**
     * Ui.launch pauses the Choreographer, so frames advance only when a test calls Ui.frames, and
     * it lets ten frames pass before the test starts.
     */
    private ActivityController<MainActivity> app = Ui.launch();
    /**
     * Not final because everySettingAppliesAndComesBackOnTheNextLaunch replaces both app and
     * activity with a second launch.
     */
    private MainActivity activity = app.get();

    /**
     * Tears down whichever controller is current, so in the settings test it is the relaunched
     * activity that gets closed.
     */
    @After public void close() { app.pause().stop().destroy(); }

    @Test public void thePlaySheetListsTheModesAndFixesTheDailyAndPracticePace() {
        Ui.tap(activity, "Play");
        // Ui.card throws an AssertionError when no clickable view's description starts with the
        // text, so this loop by itself checks that all four mode cards exist.
        for (String mode : new String[] {"I.N.K. Duel.", "Endless.", "Daily Run.", "Practice."}) Ui.card(activity, mode);
        assertTrue(Ui.shows(activity, "The pace builds throughout the round."));
        Ui.card(activity, "Daily Run.").performClick();
        // Choosing Daily Run pins the pace: the Spicy chip is disabled and Normal is selected.
        assertTrue(Ui.shows(activity, "Daily runs use Normal pace."));
        assertFalse(Ui.find(activity, "Spicy").isEnabled());
        assertTrue(Ui.find(activity, "Normal").isSelected());
        assertTrue(Ui.shows(activity, "Play Daily Run"));
        Ui.card(activity, "Practice.").performClick();
        assertTrue(Ui.shows(activity, "Practice waits for you to drop."));
        Ui.card(activity, "Endless.").performClick();
        Ui.tap(activity, "Spicy");
        // The pace choice is stored under the difficulty key. After tapping Spicy it reads 2; the
        // fallback 1 is only what getInt returns when nothing was stored.
        assertEquals(2, Ui.prefs(activity).getInt("difficulty", 1));
        Ui.tap(activity, "Play Endless");
        assertEquals(GameEngine.Mode.ENDLESS, Ui.game(activity).mode);
        // The saved pace carries into the round as its stage, so this Endless round begins at
        // stage 2.
        assertEquals(2, Ui.game(activity).stage());
    }

    @Test public void aDuelPlayedWithGesturesEndsInAResultAndSavesTheRecords() {
        GameView view = Ui.play(activity, "I.N.K. Duel");
        GameEngine game = Ui.game(activity);
        assertEquals(GameEngine.Mode.DUEL, game.mode);
        // Plays up to five pairs as a player would. Each pass first waits frame by frame for the
        // next pair, because piece is null between a landing and the next spawn.
        for (int pair = 0; pair < 5 && !game.ended; pair++) {
            while (game.player.piece == null && !game.ended) Ui.frames(1);
            // bestPlacement picks a target rotation and column for the current pair on the
            // player's board; the test then reaches that target only through gestures.
            GameEngine.Piece target = GameEngine.bestPlacement(game.player.board, game.player.piece);
            // Each board tap turns the pair one step, so four taps at most cover every rotation.
            // The loop stops early once the rotation matches or the pair has landed.
            for (int turn = 0; turn < 4 && game.player.piece != null
                && game.player.piece.rotation != target.rotation; turn++) Ui.tapBoard(view);
            Ui.dragTo(view, game, target.x);
            Ui.flick(view);
        }
        // Flicks further pairs until the round ends, whichever side runs out of room first.
        Ui.topOut(activity);
        assertTrue(game.ended);
        // A positive cpu.moves shows the I.N.K. side placed pieces of its own while the player was
        // dropping.
        assertTrue("I.N.K. plays its own well", game.cpu.moves > 0);
        // Two more frames let the result screen appear before its texts are looked up.
        Ui.frames(2);
        // The headline depends on the outcome: one text when game.won is set, the other when the
        // player ran out of room.
        assertTrue(Ui.shows(activity, game.won ? "I.N.K.’s out." : "No room left."));
        assertTrue(Ui.shows(activity, "POINTS"));
        assertTrue(Ui.shows(activity, "Best chain"));
        SharedPreferences prefs = Ui.prefs(activity);
        // After the first finished round, the overall best and the duel best both equal this
        // round's score. The fallback -1 would fail the assertion if nothing had been written.
        assertEquals(game.player.score, prefs.getInt("best.all", -1));
        assertEquals(game.player.score, prefs.getInt("best.DUEL", -1));
        assertEquals(game.player.maxChain, prefs.getInt("chain.best", -1));
        // rounds counts this single round; wins goes to 1 only when the duel was won.
        assertEquals(1, prefs.getInt("rounds", 0));
        assertEquals(game.won ? 1 : 0, prefs.getInt("wins", 0));
        Ui.tap(activity, "Back to the menu");
        // Back on the menu the saved best is shown, with two spaces between BEST and the number.
        assertTrue(Ui.shows(activity, "BEST  " + game.player.score));
    }

    @Test public void endlessSpeedsUpAndSavesItsBest() {
        Ui.play(activity, "Endless");
        GameEngine game = Ui.game(activity);
        // gravityIntervalMs is the time between automatic drops; it is sampled here so the later
        // reading can be compared with it.
        float start = game.gravityIntervalMs();
        // 200 frames is about 3.2 seconds of app time (200 × 16 ms), which is long enough for the
        // pace to build.
        Ui.frames(200);
        assertTrue(game.gravityIntervalMs() < start);
        // The cpu side has still made no moves after those frames in Endless.
        assertEquals(0, game.cpu.moves);
        Ui.topOut(activity);
        assertTrue(Ui.prefs(activity).contains("best.ENDLESS"));
        Ui.tap(activity, "Another round");
        // Another round builds a new GameEngine rather than resetting the old one, and it keeps
        // the same mode.
        assertNotSame(game, Ui.game(activity));
        assertEquals(GameEngine.Mode.ENDLESS, Ui.game(activity).mode);
    }

    @Test public void theDailyRunUsesTheDaysSeedAndReplaysTheSamePieces() {
        Ui.play(activity, "Daily Run");
        GameEngine game = Ui.game(activity);
        // The expected day is counted in UTC epoch days, so the assertion holds only if the seed
        // was built from that same count.
        long day = LocalDate.now(ZoneOffset.UTC).toEpochDay();
        // XOR with the same constant undoes the mix: the seed equals the epoch day XORed with this
        // fixed constant.
        assertEquals(day, game.seed() ^ 0x4348524F4D41L);
        assertEquals(1, game.stage());
        // Snapshot of the falling pair and the three queued pairs, taken before the round ends, to
        // compare with the retry's.
        String pieces = pieces(game);
        Ui.topOut(activity);
        // The best score for a daily run is keyed by its epoch day, so each day keeps its own
        // record.
        assertTrue(Ui.prefs(activity).contains("best.daily." + day));
        assertTrue(Ui.shows(activity, "Same pieces on every attempt."));
        Ui.tap(activity, "Another round");
        assertNotSame(game, Ui.game(activity));
        // The same seed gives the same first four pairs on the retry.
        assertEquals(pieces, pieces(Ui.game(activity)));
    }

    /**
     * Joins the falling pair's two colours and the next three queued pairs (each via
     * Arrays.toString) into one string, so two rounds compare with a single equals. It needs a
     * falling piece, since piece is dereferenced without a check.
     */
    private static String pieces(GameEngine game) {
        return game.player.piece.a + "," + game.player.piece.b + " " + Arrays.toString(game.nextPair(0))
            + Arrays.toString(game.nextPair(1)) + Arrays.toString(game.nextPair(2));
    }

    @Test public void practiceWaitsCoachesTheFirstMoveAndItsChainClears() {
        GameView view = Ui.play(activity, "Practice");
        GameEngine game = Ui.game(activity);
        // 150 frames is 2.4 seconds; the pair stays at row 0 because Practice does not drop it on
        // its own.
        Ui.frames(150);
        assertEquals(0, game.player.piece.y);
        // drawnText records the strings GameView draws in one pass, which is where the coaching
        // hints appear.
        assertTrue(Ui.drawnText(view).contains("Move right once."));
        // Dragging the pair to column 3 satisfies the hint, and the coach text changes to confirm
        // the spot.
        Ui.dragTo(view, game, 3);
        assertTrue(Ui.drawnText(view).contains("That's the spot."));
        Ui.flick(view);
        Ui.frames(120);
        assertEquals(2, game.player.maxChain);
        // Worked score: 4 blocks × 30 for the first step plus 4 × 30 × 2 for the second, so 120 +
        // 240 = 360 for the two-step chain.
        assertEquals(4 * 30 + 4 * 30 * 2, game.player.score);
        assertTrue(Ui.drawnText(view).contains("There's your chain."));
    }

    @Test public void boardGesturesAndAccessibilityActionsMoveTurnLowerAndDrop() {
        GameView view = Ui.play(activity, "Practice");
        GameEngine game = Ui.game(activity);
        // One quick tap turns the pair from rotation 0 to 1.
        Ui.tapBoard(view);
        assertEquals(1, game.player.piece.rotation);
        // Accessibility actions go through performAccessibilityAction on the GameView, the path a
        // screen reader uses; turning left undoes the tap.
        Ui.act(activity, GameView.ACCESS_TURN_LEFT, 1);
        assertEquals(0, game.player.piece.rotation);
        Ui.act(activity, GameView.ACCESS_TURN_RIGHT, 1);
        assertEquals(1, game.player.piece.rotation);
        // Dragging to column 0 puts the pair at the left edge, from which the move actions are
        // checked one column at a time.
        Ui.dragTo(view, game, 0);
        assertEquals(0, game.player.piece.x);
        Ui.act(activity, GameView.ACCESS_MOVE_RIGHT, 1);
        assertEquals(1, game.player.piece.x);
        Ui.act(activity, GameView.ACCESS_MOVE_LEFT, 1);
        assertEquals(0, game.player.piece.x);
        // Lower moves the pair down one row.
        Ui.act(activity, GameView.ACCESS_LOWER, 1);
        assertEquals(1, game.player.piece.y);
        // Drag down past the lowering distance and hold for 40 frames; the pair must end up more
        // than one row lower.
        Ui.lower(view, 40);
        assertTrue("drag down and hold lowers", game.player.piece.y > 2);
        // A drop places the pair and counts one move; the loop then waits frame by frame for the
        // next pair before flicking it.
        Ui.act(activity, GameView.ACCESS_DROP, 1);
        assertEquals(1, game.player.moves);
        while (game.player.piece == null) Ui.frames(1);
        Ui.flick(view);
        assertEquals(2, game.player.moves);
    }

    @Test public void twirlSpinsPausesTheRoundAndRecharges() {
        GameView view = Ui.play(activity, "Endless");
        GameEngine game = Ui.game(activity);
        // The dial is found by its class because it is looked up by type, not by a text label.
        TwirlButton dial = Ui.one(activity, TwirlButton.class);
        // A few frames let the round start running before the dial is pressed.
        Ui.frames(5);
        dial.performClick();
        Ui.frames(1);
        assertTrue(view.isTwirling());
        // With normal motion the twirl draws at least one arc, which drawnText records as (arc).
        assertTrue(Ui.drawnText(view).contains("(arc)"));
        long during = game.elapsedMs;
        Ui.frames(20);
        // elapsedMs stays frozen across 20 frames, so the twirl holds the round clock still.
        assertEquals(during, game.elapsedMs);
        // The dial reports its cooldown through its accessibility state description and stays
        // disabled until it recharges.
        assertEquals("Ready in 3 seconds", dial.getStateDescription().toString());
        assertFalse(dial.isEnabled());
        // 81 frames after the click (1 + 20 + 60, about 1.3 s) the twirl has ended and the round
        // clock moves again.
        Ui.frames(60);
        assertFalse(view.isTwirling());
        assertTrue(game.elapsedMs > during);
        // 211 frames after the click (about 3.4 s) the dial reads Ready and is enabled again.
        Ui.frames(130);
        assertEquals("Ready", dial.getStateDescription().toString());
        assertTrue(dial.isEnabled());

        Ui.tap(activity, "Open settings");
        Ui.tap(activity, "Controls");
        Ui.find(activity, "Less motion").getParent();
        ((android.view.ViewGroup) Ui.find(activity, "Less motion").getParent()).getChildAt(1).performClick();
        Ui.tap(activity, "Done");
        // With Less motion on, a twirl still runs but the view draws no arc.
        Ui.one(activity, TwirlButton.class).performClick();
        Ui.frames(1);
        assertTrue(view.isTwirling());
        assertFalse("Less motion shows an outline, no orbit", Ui.drawnText(view).contains("(arc)"));
    }

    @Test public void pauseResumeRestartBackAndInterruptions() {
        Ui.play(activity, "Endless");
        GameEngine game = Ui.game(activity);
        Ui.tap(activity, "Pause game");
        assertTrue(game.paused);
        // The pause sheet lists these entries; the score reads 0 because no pair has been placed
        // yet.
        for (String label : new String[] {"Paused", "0 points so far", "Settings", "How to play", "Restart round", "Resume"}) {
            assertTrue(label, Ui.shows(activity, label));
        }
        Ui.tap(activity, "Resume");
        assertFalse(game.paused);
        // Back during a round pauses it, and a second back resumes it.
        activity.onBackPressed();
        assertTrue(game.paused);
        assertTrue(Ui.shows(activity, "Your round is paused."));
        activity.onBackPressed();
        assertFalse(game.paused);

        AudioManager audio = activity.getSystemService(AudioManager.class);
        // Robolectric's shadow exposes the app's last audio focus request; a transient loss
        // reported to its listener pauses the round.
        ShadowAudioManager.AudioFocusRequest focus = shadowOf(audio).getLastAudioFocusRequest();
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Ui.frames(1);
        assertTrue(game.paused);
        assertTrue(Ui.shows(activity, "Your round is paused."));
        Ui.tap(activity, "Resume");
        // The becoming-noisy broadcast, which Android sends when audio output switches away from
        // headphones, also pauses the round.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Ui.frames(1);
        assertTrue(game.paused);
        Ui.tap(activity, "Resume");
        // Pausing the activity pauses the round. After resume the round stays paused with its
        // sheet shown instead of carrying on by itself.
        app.pause();
        assertTrue(game.paused);
        app.resume();
        Ui.frames(1);
        assertTrue(Ui.shows(activity, "Your round is paused."));
        Ui.tap(activity, "Restart round");
        // Restart round replaces the engine with a new, unpaused one.
        assertNotSame(game, Ui.game(activity));
        assertFalse(Ui.game(activity).paused);
        // Three backs in a row pause, resume and pause again, so the pause sheet is up afterwards.
        activity.onBackPressed();
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(Ui.shows(activity, "Paused"));
        // HOME leaves for the menu, where back finishes the activity.
        Ui.tap(activity, "HOME");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void theCampaignMapLessonAndProgress() {
        Ui.tap(activity, "Campaign");
        assertTrue(Ui.shows(activity, "0 / 6 cleared"));
        // Card descriptions spell out lesson number, name, goal and state, so availability can be
        // checked from the text alone.
        Ui.card(activity, "Lesson 1. Match four. Clear 4 blocks. Available.");
        // Lesson 2 is checked across every view, not with Ui.card, because Ui.card returns only
        // clickable views.
        assertTrue(Ui.all(Ui.root(activity), android.view.View.class).stream().anyMatch(v ->
            "Lesson 2. Build a chain. Make a 2-step chain. Locked.".contentEquals(
                String.valueOf(v.getContentDescription()))));
        // Continue opens the lesson paused behind its intro, which shows the tutorial's first
        // intro text.
        Ui.tap(activity, "Continue");
        assertTrue(Ui.shows(activity, "Match four"));
        assertTrue(Ui.shows(activity, InkTutorial.intro(0)));
        GameEngine game = Ui.game(activity);
        assertTrue(game.paused);
        Ui.tap(activity, "Play");
        assertFalse(game.paused);
        Ui.tap(activity, "Pause game");
        assertTrue(Ui.shows(activity, "I.N.K.’s tip"));
        Ui.tap(activity, "Resume");
        // A single flick clears lesson 1; 80 frames let the match resolve and the win screen
        // appear.
        Ui.flick(Ui.one(activity, GameView.class));
        Ui.frames(80);
        assertTrue(game.won);
        assertTrue(Ui.shows(activity, "Lesson complete"));
        assertEquals(1, Ui.prefs(activity).getInt("campaign.completed", 0));
        // Only the lowest bit of clearedColours is checked, and it must be set after lesson 1.
        assertEquals(1, Ui.prefs(activity).getInt("campaign.clearedColours", 0) & 1);
        Ui.tap(activity, "Next lesson");
        assertTrue(Ui.shows(activity, "Build a chain"));
        Ui.tap(activity, "Campaign");
        assertTrue(Ui.shows(activity, "1 / 6 cleared"));
        Ui.card(activity, "Lesson 1. Match four. Clear 4 blocks. Complete. Replay.");
        Ui.card(activity, "Lesson 2. Build a chain. Make a 2-step chain. Available.");
        // The map marks lesson 2 as the next one.
        assertTrue(Ui.shows(activity, "NEXT / 02"));
    }

    @Test public void everySettingAppliesAndComesBackOnTheNextLaunch() {
        Ui.tap(activity, "Settings");
        for (String toggle : new String[] {"All sound", "Change tracks", "Music", "Sound effects"}) {
            ((android.view.ViewGroup) Ui.find(activity, toggle).getParent()).getChildAt(1).performClick();
        }
        SeekBar music = Ui.all(Ui.root(activity), SeekBar.class).get(0);
        // The shadow hands back the seek bar's listener; calling it with fromUser true sets the
        // first bar to 40 as a drag would.
        shadowOf(music).getOnSeekBarChangeListener().onProgressChanged(music, 40, true);
        Ui.tap(activity, "Controls");
        for (String toggle : new String[] {"Less motion", "Touch feedback"}) {
            ((android.view.ViewGroup) Ui.find(activity, toggle).getParent()).getChildAt(1).performClick();
        }
        // Left puts the twirl dial on the left of the round header.
        Ui.tap(activity, "Left");
        Ui.tap(activity, "Done");
        // Destroys the first activity and launches a fresh one, so only saved preferences can
        // carry the settings across.
        app.pause().stop().destroy();

        app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
        Ui.frames(5);
        Ui.tap(activity, "Settings");
        assertTrue(Ui.shows(activity, "Muted"));
        assertTrue(Ui.shows(activity, "40%"));
        for (String toggle : new String[] {"Change tracks", "Music", "Sound effects"}) {
            assertEquals(toggle, "Off", ((android.widget.TextView) ((android.view.ViewGroup)
                Ui.find(activity, toggle).getParent()).getChildAt(1)).getText().toString());
        }
        Ui.tap(activity, "Controls");
        for (String toggle : new String[] {"Less motion", "Touch feedback"}) {
            assertTrue(toggle, ((android.view.ViewGroup) Ui.find(activity, toggle).getParent())
                .getChildAt(1).isSelected() == toggle.equals("Less motion"));
        }
        // The chosen side's chip is marked by NAVY text.
        assertEquals(MainActivity.NAVY, Ui.find(activity, "Left").getCurrentTextColor());
        Ui.tap(activity, "Done");
        Ui.play(activity, "Endless");
        android.widget.LinearLayout header = (android.widget.LinearLayout)
            Ui.one(activity, TwirlButton.class).getParent();
        // With Left chosen, the dial is the header's first child.
        assertTrue("Twirl on the left", header.getChildAt(0) instanceof TwirlButton);
    }

    @Test public void patchNotesAndHowToPlay() {
        Ui.tap(activity, "Patch notes");
        // Each line is asserted with itself as the message, so a failure names the missing
        // heading.
        for (String line : new String[] {"0.1.3a", "0.1.2a", "0.1.1a", "App review files", "Pacing", "Touch controls"}) {
            assertTrue(line, Ui.shows(activity, line));
        }
        Ui.tap(activity, "Back to the menu");
        Ui.tap(activity, "How to play");
        for (String rule : new String[] {"Move, turn, drop", "Match four", "Build a chain", "Send it back",
            "Leave room at the top", "Twirl"}) {
            assertTrue(rule, Ui.shows(activity, rule));
        }
        Ui.tap(activity, "Got it");
        // Got it returns to the menu, where Play is shown again.
        assertTrue(Ui.shows(activity, "Play"));
    }
}

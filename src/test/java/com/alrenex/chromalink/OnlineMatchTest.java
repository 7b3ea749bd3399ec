/*
 * Drives two MainActivity instances against a local match server stub through the Multiplayer
 * page. The host creates or seeks a room, the guest joins, and both ready up. The tests then check
 * that rounds run in lockstep, that bad codes are refused, and that a player who leaves ends the
 * match without a result. Each test starts a fresh server on a fixed port before launching either
 * activity, and stops it only after both are destroyed. Every wait goes through until(), so
 * network work and app frames take turns.
 */
package com.alrenex.chromalink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.alrenex.chromalink.stubs.MatchServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Two players' MainActivity instances through the online page, the match server and lockstep. */
@RunWith(RobolectricTestRunner.class)
public class OnlineMatchTest {
    private MatchServerStub server;
    private ActivityController<MainActivity> hostApp, guestApp;
    private MainActivity host, guest;

    @Before public void open() throws Exception {
        server = MatchServerStub.startOn(MatchServerStub.PORT);
        hostApp = Ui.launch();
        guestApp = Robolectric.buildActivity(MainActivity.class).setup();
        host = hostApp.get();
        guest = guestApp.get();
    }

    @After public void close() throws Exception {
        hostApp.pause().stop().destroy();
        guestApp.pause().stop().destroy();
        server.stop(1000);
    }

    /** Lets the network and the app's frames run together until the condition holds. */
    private static void until(String what, java.util.function.BooleanSupplier condition) {
        // Gives up after 3000 rounds of one short wait and one frame. The final assert names the
        // condition, so a stall reports which step it happened at instead of looping forever.
        for (int step = 0; step < 3000 && !condition.getAsBoolean(); step++) {
            Ui.Pcm.await(2);
            Ui.frames(1);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private static String roomCode(MainActivity activity) {
        for (TextView view : Ui.all(Ui.root(activity), TextView.class)) {
            // Any text of exactly eight capitals or digits 2 to 9 counts as the room code.
            // EditText is skipped because the guest's input field holds the same kind of text once
            // a code is typed.
            if (!(view instanceof EditText) && view.getText().toString().matches("[A-Z2-9]{8}")) {
                return view.getText().toString();
            }
        }
        return null;
    }

    private void join(String code) {
        Ui.one(guest, EditText.class).setText(code);
        Ui.tap(guest, "Join room");
    }

    private void startMatch() {
        Ui.tap(host, "Multiplayer");
        Ui.tap(guest, "Multiplayer");
        until("the page loads", () -> Ui.shows(host, "Create a room, enter a code"));
        Ui.tap(host, "Create a room");
        until("a room code", () -> roomCode(host) != null);
        // Copying must put exactly the shown code on the clipboard, and the guest then joins with
        // that code.
        Ui.tap(host, "Copy code");
        android.content.ClipboardManager clipboard = host.getSystemService(android.content.ClipboardManager.class);
        assertEquals(roomCode(host), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        join(roomCode(host));
        until("both in the lobby", () -> Ui.shows(host, "Both players are here.") && Ui.shows(guest, "Both players are here."));
        assertEquals(roomCode(host), roomCode(guest));
        // The host readies first and the test waits for the guest to see it, so the second Ready
        // always follows a confirmed first one.
        Ui.tap(host, "Ready");
        until("the host is ready", () -> Ui.shows(guest, "The other player is ready."));
        Ui.tap(guest, "Ready");
        until("both rounds start", () -> Ui.game(host) != null && Ui.game(guest) != null);
    }

    @Test public void aMatchPlaysInLockstepToAConfirmedResultOnBothSides() {
        startMatch();
        GameEngine hostGame = Ui.game(host), guestGame = Ui.game(guest);
        assertEquals(GameEngine.Mode.ONLINE, hostGame.mode);
        // Both engines share one seed but sit on opposite sides, so each sees the other as its
        // opponent.
        assertEquals(hostGame.seed(), guestGame.seed());
        assertNotEquals(hostGame.onlineLocalSide(), guestGame.onlineLocalSide());
        GameView board = Ui.one(host, GameView.class);
        for (int pair = 0; pair < 60 && !hostGame.ended; pair++) {
            until("a pair to drop", () -> hostGame.ended || hostGame.player.piece != null);
            int moves = hostGame.player.moves;
            Ui.flick(board);
            until("the drop runs on both sides", () -> hostGame.ended || hostGame.player.moves > moves);
            // After every drop, the guest's view of its opponent must have made as many moves as
            // the host's own player. The limit of 60 pairs bounds the loop if the round never
            // ends.
            assertEquals(hostGame.player.moves, guestGame.cpu.moves);
        }
        until("both results", () -> Ui.shows(host, "You lost this round.") && Ui.shows(guest, "You won!"));
        assertTrue(Ui.shows(host, "Both players confirmed the result."));
        // Equal state hashes at the end show the two boards never drifted apart.
        assertEquals(hostGame.onlineStateHash(), guestGame.onlineStateHash());
    }

    @Test public void aWrongCodeIsRefusedWithItsMessage() {
        Ui.tap(guest, "Multiplayer");
        until("the page loads", () -> Ui.shows(guest, "Create a room, enter a code"));
        // Three characters fail the length check, and the field shows its error. The well-formed
        // ZZZZZZZZ then goes to the server, which has no room with that code.
        join("AB1");
        assertEquals("Enter the eight-character code.", String.valueOf(Ui.one(guest, EditText.class).getError()));
        join("ZZZZZZZZ");
        until("the refusal", () -> Ui.shows(guest, "No room has that code."));
        // After a refusal, the Join button must be usable again.
        assertTrue(Ui.find(guest, "Join room").isEnabled());
    }

    @Test public void findAPlayerPairsTwoSeekers() {
        Ui.tap(host, "Multiplayer");
        Ui.tap(guest, "Multiplayer");
        until("the page loads", () -> Ui.shows(host, "Create a room, enter a code"));
        Ui.tap(host, "Find a player");
        until("the host waits", () -> Ui.shows(host, "Looking for another player"));
        Ui.tap(guest, "Find a player");
        until("both paired", () -> Ui.shows(host, "Both players are here.") && Ui.shows(guest, "Both players are here."));
        assertEquals(roomCode(host), roomCode(guest));
    }

    @Test public void aPeerWhoLeavesEndsTheMatchWithNoResult() {
        startMatch();
        Ui.tap(guest, "Leave");
        // The leaving player sees the interruption at once, but the host learns of it only through
        // the server, hence the wait.
        assertTrue(Ui.shows(guest, "Match interrupted"));
        until("the host hears", () -> Ui.shows(host, "Match interrupted"));
        assertTrue(Ui.shows(host, "The other player left the match."));
        assertTrue(Ui.shows(host, "No win or loss was recorded."));
    }
}

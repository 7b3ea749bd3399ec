/*
 * Tests the rules of online play without a network. Two OnlineMatch objects exchange frames and
 * checksums through a hand-wired listener. Single matches are fed malformed, early or missing
 * traffic and must stop with the matching message. OnlineTransport is handed raw page messages
 * through its WebView's JavaScript bridge, to check which ones it refuses and which reach its
 * listener. A static clock shared by every Side stamps each forwarded frame with the time the test
 * last pumped.
 */
package com.alrenex.chromalink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The rules that lockstep and the page's messages rest on. */
@RunWith(RobolectricTestRunner.class)
public class OnlineRulesTest {
    /** A match whose peer traffic the test writes by hand; stop reasons are recorded. */
    private static final class Side implements OnlineMatch.Listener {
        /**
         * Each frame is recorded as its tick, a colon and the comma-joined actions, so an empty
         * frame at tick 0 reads 0:.
         */
        final List<String> sent = new ArrayList<>();
        final List<String> hashes = new ArrayList<>();
        String stopped;
        OnlineMatch peer;
        @Override public void onSendFrame(int tick, String[] actions) {
            sent.add(tick + ":" + String.join(",", actions));
            // Forwarding begins only once the test sets peer, so frames sent during start() are
            // recorded but not delivered.
            if (peer != null) peer.receiveFrame(tick, actions, clock);
        }
        @Override public void onSendChecksum(int tick, String hash) {
            hashes.add(tick + ":" + hash);
            if (peer != null) peer.receiveChecksum(tick, hash, clock);
        }
        @Override public void onStopped(String reason) { stopped = reason; }
    }

    private static long clock;

    @Test public void twoSidesAdvanceInLockstepAndCheckEachOther() {
        Side first = new Side(), second = new Side();
        OnlineMatch a = new OnlineMatch(42L, 1, 0, first), b = new OnlineMatch(42L, 1, 1, second);
        clock = 1000;
        a.start(clock);
        b.start(clock);
        // start() alone sends three empty opening frames, for ticks 0, 1 and 2.
        assertEquals(List.of("0:", "1:", "2:"), first.sent);
        // The opening frames cross once both sides have started, as they do over the page.
        for (int tick = 0; tick < OnlineMatch.INPUT_DELAY; tick++) {
            a.receiveFrame(tick, new String[0], clock);
            b.receiveFrame(tick, new String[0], clock);
        }
        first.peer = b;
        second.peer = a;
        for (int step = 1; step <= 60; step++) {
            clock = 1000 + step * 20L;
            // Only side a moves, ten steps in, so the move has to reach b as its opponent's input.
            if (step == 10) a.action("left");
            a.pump(clock);
            b.pump(clock);
        }
        // Sixty pumps 20 ms apart must complete at least 50 ticks, and the same number on both
        // sides.
        assertEquals(a.completedTicks(), b.completedTicks());
        assertTrue(a.completedTicks() >= 50);
        assertEquals(a.game.onlineStateHash(), b.game.onlineStateHash());
        // After the left press, a's own pair sits at x 1, and b shows its opponent's pair at the
        // same x.
        assertEquals(1, a.game.player.piece.x);
        assertEquals(1, b.game.cpu.piece.x);
        assertEquals(null, first.stopped);
        // An action name the game doesn't know is refused with false.
        assertFalse(a.action("jump"));
    }

    @Test public void badFramesChecksumsAndSilenceEndTheMatch() {
        Side side = new Side();
        OnlineMatch match = new OnlineMatch(1L, 1, 0, side);
        match.start(0);
        // Frame 1 arriving before frame 0 is out of order.
        match.receiveFrame(1, new String[0], 0);
        assertEquals("The connection sent unexpected game data. The round has ended.", side.stopped);

        side = new Side();
        match = new OnlineMatch(1L, 1, 0, side);
        match.start(0);
        // A move in tick 0 is refused as unexpected data, not as an invalid move.
        match.receiveFrame(0, new String[] {"left"}, 0);
        assertEquals("The connection sent unexpected game data. The round has ended.", side.stopped);

        side = new Side();
        match = new OnlineMatch(1L, 1, 0, side);
        match.start(0);
        for (int tick = 0; tick < 3; tick++) match.receiveFrame(tick, new String[0], 0);
        // Ticks 0 to 2 arrive empty, so tick 3 is in order, but its action name is unknown.
        match.receiveFrame(3, new String[] {"teleport"}, 0);
        assertEquals("The connection sent an invalid move. The round has ended.", side.stopped);

        side = new Side();
        match = new OnlineMatch(1L, 1, 0, side);
        match.start(0);
        // This checksum is for tick 10, which arrives before that tick has been played.
        match.receiveChecksum(10, "XYZ", 0);
        assertEquals("The games couldn't verify the result. The round has ended.", side.stopped);

        side = new Side();
        match = new OnlineMatch(1L, 1, 0, side);
        match.start(0);
        // No frames arrive here. The jump from half the timeout to just past it is reported as the
        // app being interrupted. The next case instead pumps every second with the same silence
        // and is reported as a disconnect.
        match.pump(OnlineMatch.PEER_TIMEOUT_MS / 2);
        match.pump(OnlineMatch.PEER_TIMEOUT_MS + 1);
        assertEquals("The match ended because the app was interrupted.", side.stopped);

        side = new Side();
        match = new OnlineMatch(1L, 1, 0, side);
        match.start(0);
        for (long now = 0; now <= OnlineMatch.PEER_TIMEOUT_MS + 1000; now += 1000) match.pump(now);
        assertEquals("The other player disconnected.", side.stopped);
    }

    @Test public void checksumsThatDisagreeEndTheMatchWithoutAResult() {
        Side side = new Side();
        OnlineMatch match = new OnlineMatch(5L, 1, 0, side);
        match.start(0);
        for (int tick = 0; tick < 60; tick++) match.receiveFrame(tick, new String[0], 0);
        // Fifty-five pumps in 20 ms steps, up to 1100 ms, let the checksum for tick 50 be compared
        // with the local one instead of being refused as early.
        for (long now = 20; now <= 1100; now += 20) match.pump(now);
        match.receiveChecksum(50, "0123456789abcdef", 1100);
        assertEquals("The boards fell out of sync. This round has no result.", side.stopped);
        // A mismatch also leaves the result unverified.
        assertFalse(match.resultVerified());
    }

    @Test public void thePagesMessagesAreCheckedBeforeTheyReachTheLobby() throws Exception {
        // Each of these must close the transport with a reason that mentions blocked. They are a
        // lowercase short code, a frame arriving first, a seed that large, a difficulty of 2, an
        // unknown type and a 5000-character message.
        String[] refused = {
            "{\"t\":\"lobby\",\"code\":\"ab1\",\"side\":0,\"players\":1,\"ready\":[false,false]}",
            "{\"t\":\"frame\",\"n\":0,\"a\":[]}",
            "{\"t\":\"match\",\"seed\":\"9007199254740992\",\"difficulty\":1,\"side\":0}",
            "{\"t\":\"match\",\"seed\":\"5\",\"difficulty\":2,\"side\":0}",
            "{\"t\":\"shout\"}",
            "x".repeat(5000)};
        for (String message : refused) {
            List<String> heard = new ArrayList<>();
            OnlineTransport transport = new OnlineTransport(RuntimeEnvironment.getApplication(),
                new OnlineTransport.Listener() {
                    @Override public void onLobby(String code, int side, int players, boolean[] ready) { heard.add("lobby"); }
                    @Override public void onStopped(String reason) { heard.add(reason); }
                });
            post(transport, message);
            assertTrue(message, transport.isClosed());
            assertTrue(heard.get(heard.size() - 1).contains("blocked"));
        }
        List<String> heard = new ArrayList<>();
        OnlineTransport transport = new OnlineTransport(RuntimeEnvironment.getApplication(),
            new OnlineTransport.Listener() {
                @Override public void onLobby(String code, int side, int players, boolean[] ready) { heard.add(code + side + players); }
                @Override public void onMatchReady(long seed, int difficulty, int side) { heard.add("match" + seed); }
                @Override public void onPeerFrame(int step, String[] actions) { heard.add("frame" + step + actions[0]); }
            });
        // Well-formed lobby, match and frame messages reach the listener in order. The lobby entry
        // joins the code, side 1 and 2 players into AB3CD9EF12.
        post(transport, "{\"t\":\"lobby\",\"code\":\"AB3CD9EF\",\"side\":1,\"players\":2,\"ready\":[true,false]}");
        post(transport, "{\"t\":\"match\",\"seed\":\"77\",\"difficulty\":1,\"side\":1}");
        post(transport, "{\"t\":\"frame\",\"n\":3,\"a\":[\"drop\"]}");
        assertEquals(List.of("AB3CD9EF12", "match77", "frame3drop"), heard);
        // Valid messages leave the transport open, so it is closed by hand.
        assertFalse(transport.isClosed());
        transport.close("done");
    }

    private static void post(OnlineTransport transport, String message) throws Exception {
        // Fetches the object the transport registered on its WebView under the name ChromaNative,
        // exposed through Robolectric's shadow.
        Object bridge = ((ShadowWebView) Shadow.extract((WebView) transport.view())).getJavascriptInterface("ChromaNative");
        Method post = bridge.getClass().getDeclaredMethod("post", String.class);
        // setAccessible lets the reflective call reach post even if the bridge's class or method
        // isn't public.
        post.setAccessible(true);
        post.invoke(bridge, message);
        // Runs the work queued on the main looper, so listener callbacks have happened before the
        // caller asserts.
        ShadowLooper.idleMainLooper();
    }
}

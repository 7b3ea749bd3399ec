/*
 * Unit checks of the rules beneath the game, run without any activity. They cover GameEngine
 * placement, rotation, clears, chains, junk, scoring and online hashing. They also cover
 * BoardTouchController gestures, CampaignProgress bounds, restored track indexes, time formatting,
 * icon keys for labels and InkTutorial line lookups. board() builds a grid from rows listed top to
 * bottom that rest on the floor, and run() advances an engine in 20 ms updates.
 */
package com.alrenex.chromalink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on: the engine, touch, campaign, tracks, icons and I.N.K.'s lines. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * E marks an empty cell and J a junk cell. Other numbers are colour indexes, with 0 as coral
     * and 1 as blue in these tests.
     */
    private static final int E = GameEngine.EMPTY, J = GameEngine.GARBAGE;

    private static int[][] board(int[]... bottomRows) {
        int[][] board = GameEngine.emptyBoard();
        // Rows go to the bottom in the order given, so the last argument is the floor row. The
        // arrays are stored as passed, not copied.
        for (int i = 0; i < bottomRows.length; i++) board[GameEngine.ROWS - bottomRows.length + i] = bottomRows[i];
        return board;
    }

    private static void run(GameEngine game, int millis) {
        // Steps by 20 ms, so 900 ms is 45 updates. A length not divisible by 20 takes one extra
        // step.
        for (int t = 0; t < millis; t += 20) game.update(20);
    }

    @Test public void placementRotationKicksAndTopOut() {
        int[][] empty = GameEngine.emptyBoard();
        GameEngine.Piece wall = new GameEngine.Piece(5, 5, 0, 0, 1);
        // A pair at x 5 rotated one step must be kicked one column left, to x 4.
        GameEngine.Piece kicked = GameEngine.rotate(empty, wall, 1);
        assertEquals(4, kicked.x);
        assertEquals(1, kicked.rotation);
        assertEquals(3, GameEngine.rotate(empty, new GameEngine.Piece(2, 5, 0, 0, 1), -1).rotation);
        assertNull(GameEngine.move(empty, wall, 1, 0));
        int[][] well = GameEngine.emptyBoard();
        // Fills every cell except column 2 with colour 0, leaving a shaft one cell wide.
        for (int y = 0; y < GameEngine.ROWS; y++) for (int x = 0; x < GameEngine.COLS; x++) if (x != 2) well[y][x] = 0;
        assertNull("no kick fits a one-wide shaft", GameEngine.rotate(well, new GameEngine.Piece(2, 6, 0, 0, 1), 1));
        assertEquals(11, GameEngine.ghost(empty, new GameEngine.Piece(2, 0, 0, 0, 1)).y);
        // A pair may sit partly above the board at y -1, yet locking one at y 0 on an empty board
        // tops out.
        assertTrue(GameEngine.canPlace(empty, new GameEngine.Piece(2, -1, 0, 0, 1)));
        assertNull("a pair locked above the top tops out", GameEngine.lockPiece(empty, new GameEngine.Piece(2, 0, 0, 0, 1)));
    }

    @Test public void clearsChainsJunkAndScoring() {
        // Four coral under a blue: the coral clear with the junk beside them, then the blue falls
        // into a second four.
        int[][] start = board(
            new int[] {E, E, E, 1, E, E},
            new int[] {E, E, E, 0, E, E},
            new int[] {E, E, E, 0, E, E},
            new int[] {E, E, E, 0, J, E},
            new int[] {1, 1, 1, 0, 2, 2});
        GameEngine.Resolution result = GameEngine.resolveBoard(start);
        assertEquals(2, result.maxChain);
        // 360 points: four coral at 30 each at chain 1, then four blue at 30 each doubled for
        // chain 2.
        assertEquals(4 * 30 + 4 * 30 * 2, result.score);
        // The junk cell at x 4, beside the coral column, clears with the coral.
        assertEquals(1, result.garbageCleared);
        assertEquals(1 + (1 + 3), GameEngine.attackForResolution(result));
        // Corners don't link, and three of a colour stay.
        assertTrue(GameEngine.resolveBoard(board(new int[] {0, 1, 0, 1, 0, 0}, new int[] {1, 0, 1, 0, 1, 1})).frames.isEmpty());
        // Chain multipliers double up to x8.
        assertEquals(4 * 30 * 8, new GameEngine.Frame(null, null, null, new ArrayList<>(), 4, 0, 6).points);
    }

    @Test public void junkIsCountedLandsSixAtATimeAndOverflows() {
        GameEngine game = new GameEngine(GameEngine.Mode.ENDLESS, 7L, 1);
        // Eight queued, one drop and two seconds land six, a full row of junk, and leave two
        // waiting.
        game.queueAttack(game.player, 8);
        assertEquals(8, game.player.incoming);
        game.action("drop");
        run(game, 2000);
        assertEquals(2, game.player.incoming);
        int junk = 0;
        for (int[] row : game.player.board) for (int cell : row) if (cell == J) junk++;
        assertEquals(6, junk);
        GameEngine.GarbageDrop drop = GameEngine.dropGarbage(GameEngine.emptyBoard(), 6, 3L);
        for (int x = 0; x < GameEngine.COLS; x++) assertEquals(J, drop.board[GameEngine.ROWS - 1][x]);
        int[][] full = GameEngine.emptyBoard();
        for (int y = 0; y < GameEngine.ROWS; y++) full[y][0] = 1;
        // A stack filling column 0 to the top can't take a junk row, so the drop reports overflow.
        assertTrue(GameEngine.dropGarbage(full, 6, 3L).overflow);
    }

    @Test public void aDuelClearCountersIncomingJunkAndSendsTheRest() {
        GameEngine game = new GameEngine(GameEngine.Mode.DUEL, 11L, 1);
        List<String> events = new ArrayList<>();
        game.listener = (name, value) -> events.add(name + value);
        game.player.board = board(new int[] {0, 0, 0, E, E, E}, new int[] {0, 0, 1, 2, 3, 1});
        game.player.piece = new GameEngine.Piece(3, 0, 0, 0, 3);
        game.queueAttack(game.player, 1);
        game.action("drop");
        run(game, 900);
        // Six coral cells: an attack of 3, one cancels the incoming junk and two go to I.N.K.
        assertTrue(events.toString(), events.contains("counter1"));
        assertEquals(0, game.player.incoming);
        assertEquals(2, game.cpu.incoming);
        // Six cells at 30 points each, at chain 1, give 180.
        assertEquals(6 * 30, game.player.score);
    }

    @Test public void stagesAddColoursAndCampaignGoalsEndLessons() {
        GameEngine endless = new GameEngine(GameEngine.Mode.ENDLESS, 5L, 1);
        List<String> events = new ArrayList<>();
        endless.listener = (name, value) -> events.add(name + value);
        // A score of 900 after one drop lifts the stage to level 3 and five colours.
        endless.player.score = 900;
        endless.action("drop");
        run(endless, 1000);
        assertEquals(5, endless.colorCount());
        assertTrue(events.contains("level3"));
        // The new colour leads the first pair that uses the new palette.
        boolean leads = false;
        // The new colour, index 4, must lead one of the next four pairs.
        for (int ahead = 0; ahead < 4; ahead++) leads |= endless.nextPair(ahead)[0] == 4;
        assertTrue(leads);

        // Lesson 0 has no gravity, so only the drop moves the pair. That drop clears four cells of
        // colour 0, recorded as bit 0 in the cleared mask.
        GameEngine lesson = new GameEngine(GameEngine.Mode.CAMPAIGN, 4804171L, 1, 0);
        assertEquals(Float.POSITIVE_INFINITY, lesson.gravityIntervalMs(), 0f);
        lesson.action("drop");
        run(lesson, 1200);
        assertTrue(lesson.ended && lesson.won);
        assertEquals(4, lesson.campaignGoalProgress());
        assertEquals(1, lesson.clearedColorMask());

        GameEngine chain = new GameEngine(GameEngine.Mode.CAMPAIGN, 4804172L, 1, 1);
        // Lesson 1 is the coached chain: one column right, then drop, gives a chain of 2.
        chain.action("right");
        chain.action("drop");
        run(chain, 2000);
        assertTrue(chain.won);
        assertEquals(2, chain.player.maxChain);
    }

    @Test public void onlineEnginesHashTheSameStateOnBothSides() {
        GameEngine left = GameEngine.online(99L, 1, 0), right = GameEngine.online(99L, 1, 1);
        // Both sides start from one seed and hash equal, though their local sides differ.
        assertEquals(left.onlineStateHash(), right.onlineStateHash());
        left.action(0, "left");
        right.action(0, "left");
        left.update(16);
        right.update(16);
        assertEquals(left.onlineStateHash(), right.onlineStateHash());
        // An action applied on one side only must change that side's hash.
        right.action(1, "rotate");
        assertNotEquals(left.onlineStateHash(), right.onlineStateHash());
        int[][] tall = GameEngine.emptyBoard();
        for (int y = 4; y < GameEngine.ROWS; y++) tall[y][0] = 1;
        // A column filled from row 4 to the floor gives a pressure of about 0.67 against the 12
        // passed in.
        assertEquals(0.67f, GameEngine.pressureFor(tall, 12), 0.01f);
    }

    @Test public void touchPicksAnAxisStepsTapsFlicksAndLowers() {
        List<String> actions = new ArrayList<>();
        BoardTouchController touch = new BoardTouchController(1f, 8f, actions::add);
        touch.setTileSize(40f);
        touch.begin(100, 100, 0);
        // A 30 px horizontal move on 40 px tiles gives one right step and locks the axis to
        // horizontal, so the vertical drag after it adds nothing.
        touch.move(130, 105, 10);
        touch.move(130, 200, 20);
        assertEquals(List.of("right"), actions);
        // The long horizontal drag adds six more steps, seven in all, and ending it is not a tap.
        touch.move(500, 100, 30);
        assertEquals(7, actions.size());
        assertFalse(touch.end(500, 100, 40));

        actions.clear();
        touch.begin(100, 100, 0);
        // A 2 px touch lifted after 200 ms is a tap; the same still touch lifted after 300 ms is
        // not.
        assertTrue("a tap", touch.end(102, 102, 200));
        touch.begin(100, 100, 0);
        assertFalse("too slow for a tap", touch.end(100, 100, 300));
        touch.begin(100, 100, 0);
        touch.move(100, 120, 50);
        // A quick 60 px downward stroke in 200 ms ends as a single drop.
        touch.end(100, 160, 200);
        assertEquals(List.of("drop"), actions);

        actions.clear();
        touch.begin(100, 100, 0);
        touch.move(100, 120, 50);
        touch.tick(200);
        assertTrue("no lowering while it could be a flick", actions.isEmpty());
        // Holding past the flick window lowers the pair: the three later ticks yield two downs,
        // and the release afterwards adds no drop.
        touch.tick(360);
        touch.tick(400);
        touch.tick(440);
        assertEquals(List.of("down", "down"), actions);
        touch.end(100, 300, 450);
        assertEquals("no drop after lowering", List.of("down", "down"), actions);
    }

    @Test public void campaignProgressOnlyAdvancesOnTheNextLesson() {
        // Completing lesson 2 at progress 2 unlocks 3. Finishing an earlier lesson leaves progress
        // unchanged, and progress 7 stays 7.
        assertEquals(3, CampaignProgress.completeLesson(2, 2));
        assertEquals(2, CampaignProgress.completeLesson(2, 1));
        assertEquals(7, CampaignProgress.completeLesson(7, 6));
        assertTrue(CampaignProgress.isAvailable(2, 2));
        assertFalse(CampaignProgress.isAvailable(3, 2));
        // Lesson 7 is never available, and clampLesson caps an index at 6.
        assertFalse(CampaignProgress.isAvailable(7, 7));
        assertEquals(0b111, CampaignProgress.availableColorMask(0));
        assertEquals(0b1111, CampaignProgress.availableColorMask(4));
        assertEquals(0x3F, CampaignProgress.availableColorMask(99));
        // 0x1C5 with bits 6 to 8 masked off is 0b101, which sanitize keeps unchanged. -1 is cut
        // down to the six colour bits, 0x3F.
        assertEquals(0b101, CampaignProgress.sanitizeColorMask(0x1C5 & ~0x1C0));
        assertEquals(0x3F, CampaignProgress.sanitizeColorMask(-1));
        assertEquals(6, CampaignProgress.clampLesson(40));
    }

    @Test public void savedTracksAreRestoredByIdOrLegacyIndex() {
        String[] ids = ArcadeAudio.TRACK_IDS;
        // A known id wins over the stored index, and an unknown non-empty id falls back to 0. An
        // empty or null id leaves the legacy index and the other arguments to decide, and an empty
        // id table gives 0.
        assertEquals(4, MainActivity.restoredTrack("flow-full-tilt", 0, 5, ids, 0));
        assertEquals(2, MainActivity.restoredTrack("flow-pixel-parade", 0, 5, ids, 0));
        assertEquals(0, MainActivity.restoredTrack("gone", 3, 5, ids, 0));
        assertEquals(2, MainActivity.restoredTrack("", 5, 2, ids, 0));
        assertEquals(8, MainActivity.restoredTrack(null, 10, 2, ids, 0));
        assertEquals(1, MainActivity.restoredTrack("", 11, 2, ids, 1));
        assertEquals(7, MainActivity.restoredTrack("", 7, 5, ids, 1));
        assertEquals(0, MainActivity.restoredTrack("", 2, 5, new String[0], 1));
        assertEquals(0, MainActivity.restoredTrack("", 20, 5, ids, 40));
        // 125,000 ms is 2 minutes 5 seconds. Negative times show as 00:00, and minutes aren't
        // wrapped at 60, so 100 minutes shows as 100:00.
        assertEquals("02:05", MainActivity.formatTime(125_000));
        assertEquals("00:00", MainActivity.formatTime(-5));
        assertEquals("100:00", MainActivity.formatTime(6_000_000));
    }

    @Test public void iconsFollowTheirLabelsAndInkHasHisLines() {
        assertEquals("help", ChromaIcon.keyForLabel("How to play"));
        assertEquals("rotate", ChromaIcon.keyForLabel("Replay lesson"));
        assertEquals("endless", ChromaIcon.keyForLabel("Play Endless"));
        // Surrounding spaces are ignored, and upper-case labels such as MAP and HOME still map to
        // keys. A label with no icon, or null, gives null.
        assertEquals("play", ChromaIcon.keyForLabel("  Play "));
        assertEquals("campaign", ChromaIcon.keyForLabel("MAP"));
        assertEquals("back", ChromaIcon.keyForLabel("HOME"));
        assertNull(ChromaIcon.keyForLabel("Ready"));
        assertNull(ChromaIcon.keyForLabel(null));
        assertEquals(InkTutorial.expansion(4), InkTutorial.expansion(-1));
        assertEquals(InkTutorial.expansion(0), InkTutorial.expansion(5));
        assertEquals(InkTutorial.intro(6), InkTutorial.intro(60));
        assertEquals(InkTutorial.cleared(0), InkTutorial.cleared(-3));
    }
}

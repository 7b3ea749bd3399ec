/*
 * Drives MainActivity as a player does: views are found by walking the decor view tree for text or
 * content descriptions, and taps and drags reach GameView as real MotionEvents. App time moves
 * only in 16 ms main-looper steps, because launch pauses the Choreographer. The running game and
 * the board rectangle are private fields, read by reflection so gestures can be aimed and results
 * checked. Pcm gathers the bytes the app writes through ShadowAudioTrack and measures them as
 * 16-bit little-endian samples.
 */
package com.alrenex.chromalink;

import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowChoreographer;

/** Drives MainActivity the way a player does: finds views by their text and taps them. */
final class Ui {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Ui() {}

    static ActivityController<MainActivity> launch() {
        // With the Choreographer paused, frames and animations advance only when the looper is
        // idled, which gives tests exact control of app time.
        ShadowChoreographer.setPaused(true);
        ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class).setup();
        frames(10);
        return controller;
    }

    /** Lets app time pass a frame at a time. */
    static void frames(int count) {
        // Each step idles the main looper by 16 ms, about 60 frames a second, so 125 frames make
        // two seconds.
        for (int i = 0; i < count; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    static View root(MainActivity activity) { return activity.getWindow().getDecorView(); }

    /**
     * Depth-first walk, parent before children, so list order follows the view tree and find
     * returns the earliest match.
     */
    static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(view, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, found);
        }
    }

    /**
     * The first text view whose text or description is the given words, else the first that
     * starts with them, or null.
     */
    static TextView find(MainActivity activity, String text) {
        // Exact matches are tried across the whole tree first, so a label that is also a prefix of
        // a longer one finds its own view: find Play picks the Play button before Play Endless.
        for (TextView view : all(root(activity), TextView.class)) {
            if (view.getText().toString().equals(text)
                || text.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        }
        for (TextView view : all(root(activity), TextView.class)) {
            CharSequence description = view.getContentDescription();
            // The second pass accepts a prefix of either the text or the description; the
            // description is checked for null first.
            if (view.getText().toString().startsWith(text)
                || (description != null && description.toString().startsWith(text))) return view;
        }
        return null;
    }

    static boolean shows(MainActivity activity, String text) { return find(activity, text) != null; }

    /**
     * Only clickable views count, and the description need only start with the words, so Daily
     * Run. matches a card whose description goes on past it.
     */
    static View card(MainActivity activity, String description) {
        for (View view : all(root(activity), View.class)) {
            CharSequence said = view.getContentDescription();
            if (view.isClickable() && said != null && said.toString().startsWith(description)) return view;
        }
        // Throws instead of returning null, so a missing card fails at the lookup rather than at a
        // later click.
        throw new AssertionError("No card " + description);
    }

    static void tap(MainActivity activity, String text) {
        TextView view = find(activity, text);
        if (view == null) throw new AssertionError("Nothing shows " + text);
        view.performClick();
        // Two frames after each click let the resulting UI changes settle before the next lookup.
        frames(2);
    }

    /** The round that MainActivity is running, read for assertions. */
    static GameEngine game(MainActivity activity) {
        try {
            // MainActivity keeps the round in a private field named game; renaming that field
            // breaks every helper that calls this one.
            java.lang.reflect.Field field = MainActivity.class.getDeclaredField("game");
            field.setAccessible(true);
            return (GameEngine) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens Play, picks the mode's card and starts it. */
    static GameView play(MainActivity activity, String mode) {
        tap(activity, "Play");
        // Mode cards are described with a trailing full stop, which is added here; one frame lets
        // the start button's label become Play plus the mode.
        card(activity, mode + ".").performClick();
        frames(1);
        tap(activity, "Play " + mode);
        // The first GameView in the tree after the round starts.
        return one(activity, GameView.class);
    }

    /** A board action through the accessibility menu. */
    static void act(MainActivity activity, int action, int frames) {
        one(activity, GameView.class).performAccessibilityAction(action, null);
        frames(frames);
    }

    static android.content.SharedPreferences prefs(MainActivity activity) {
        // Mode 0 is Context.MODE_PRIVATE; the file name must match the one the app writes to.
        return activity.getSharedPreferences("chromalink.mobile.v1", 0);
    }

    private static android.graphics.RectF board(GameView view) {
        try {
            // boardRect is GameView's board area on screen; gestures aim at its centre and its
            // height.
            java.lang.reflect.Field field = GameView.class.getDeclaredField("boardRect");
            field.setAccessible(true);
            return (android.graphics.RectF) field.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * MotionEvent times use the uptime clock, which Robolectric moves forward as the looper is
     * idled.
     */
    private static long clock() { return android.os.SystemClock.uptimeMillis(); }

    private static void touch(GameView view, int action, float x, float y, long downAt) {
        // Each gesture's events share its downAt time; recycle returns the pooled event once it
        // has been dispatched.
        android.view.MotionEvent event = android.view.MotionEvent.obtain(downAt, clock(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A quick tap on the board: turns the pair. */
    static void tapBoard(GameView view) {
        android.graphics.RectF board = board(view);
        long down = clock();
        touch(view, android.view.MotionEvent.ACTION_DOWN, board.centerX(), board.centerY(), down);
        // Three frames, about 48 ms, between down and up keep the touch a quick tap.
        frames(3);
        touch(view, android.view.MotionEvent.ACTION_UP, board.centerX(), board.centerY(), down);
        frames(1);
    }

    /** A quick downward flick on the board: drops the pair. */
    static void flick(GameView view) { dragDown(view, 0.3f, 2, 0.6f); }

    /** Drags down past the lowering distance and holds for the given frames. */
    static void lower(GameView view, int holdFrames) { dragDown(view, 0.1f, holdFrames, 0.1f); }

    /** Down near the top of the board, down by reach (a share of its height), held, released lower. */
    private static void dragDown(GameView view, float reach, int holdFrames, float release) {
        android.graphics.RectF board = board(view);
        long down = clock();
        // Starts a fifth of the way down the board. A flick moves by 30% of the height, holds 2
        // frames and lifts at 60%; lower moves and lifts at 10% after its hold.
        float x = board.centerX(), y = board.top + board.height() * 0.2f;
        touch(view, android.view.MotionEvent.ACTION_DOWN, x, y, down);
        frames(2);
        touch(view, android.view.MotionEvent.ACTION_MOVE, x, y + board.height() * reach, down);
        frames(holdFrames);
        touch(view, android.view.MotionEvent.ACTION_UP, x, y + board.height() * release, down);
        frames(1);
    }

    /** Drags sideways, a few pixels a frame, until the pair reaches the column. */
    static void dragTo(GameView view, GameEngine game, int column) {
        android.graphics.RectF board = board(view);
        long down = clock();
        float x = board.centerX(), y = board.centerY();
        touch(view, android.view.MotionEvent.ACTION_DOWN, x, y, down);
        // Moves 2 px a frame toward the column and rereads the pair's x each step, so it stops
        // once the game has moved the pair there or the pair lands (piece null), and after 400
        // steps at most.
        for (int step = 0; step < 400 && game.player.piece != null && game.player.piece.x != column; step++) {
            x += game.player.piece.x < column ? 2f : -2f;
            touch(view, android.view.MotionEvent.ACTION_MOVE, x, y, down);
            frames(1);
        }
        touch(view, android.view.MotionEvent.ACTION_UP, x, y, down);
        frames(1);
    }

    /** Drops pairs with flicks until the round ends. */
    static void topOut(MainActivity activity) {
        GameEngine game = game(activity);
        GameView view = one(activity, GameView.class);
        // At most 80 pairs; each waits for a new piece before flicking, so no flick falls between
        // pairs.
        for (int pair = 0; pair < 80 && !game.ended; pair++) {
            while (!game.ended && game.player.piece == null) frames(1);
            flick(view);
            frames(2);
        }
        // Three more frames let the end screen appear.
        frames(3);
    }

    /** Every text that the view draws, and "(arc)" for each arc, from one draw pass. */
    static List<String> drawnText(View view) {
        List<String> texts = new ArrayList<>();
        // Records through a Canvas subclass over a throwaway bitmap at least 1×1 in size, since
        // createBitmap rejects zero sizes. Only these two overloads are recorded, and the bitmap's
        // contents are never read.
        android.graphics.Canvas recorder = new android.graphics.Canvas(
            android.graphics.Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                android.graphics.Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, android.graphics.Paint paint) {
                texts.add(text);
            }
            @Override public void drawArc(android.graphics.RectF oval, float start, float sweep,
                                          boolean center, android.graphics.Paint paint) {
                texts.add("(arc)");
            }
        };
        view.draw(recorder);
        return texts;
    }

    static <T extends View> T one(MainActivity activity, Class<T> type) {
        List<T> found = all(root(activity), type);
        // Throws when no view of the type exists, so callers never get null.
        if (found.isEmpty()) throw new AssertionError("No " + type.getSimpleName());
        return found.get(0);
    }

    /** Collects every PCM byte that the app writes to its AudioTrack. */
    static final class Pcm implements ShadowAudioTrack.OnAudioDataWrittenListener {
        /**
         * Writes arrive from the audio thread while the test reads, so every method that touches
         * bytes is synchronized.
         */
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Pcm() { ShadowAudioTrack.addAudioDataListener(this); }

        @Override public synchronized void onAudioDataWritten(AudioTrack track, byte[] data,
                                                              android.media.AudioFormat format) {
            bytes.write(data, 0, data.length);
        }

        synchronized short[] samples() {
            byte[] raw = bytes.toByteArray();
            short[] out = new short[raw.length / 2];
            // Little-endian 16-bit: the low byte is masked to 0–255 and the high byte shifted with
            // its sign. For example, bytes 0x34 then 0x12 give 0x1234 = 4660. A trailing odd byte
            // is dropped.
            for (int i = 0; i < out.length; i++) out[i] = (short) (raw[2 * i] & 255 | raw[2 * i + 1] << 8);
            return out;
        }

        synchronized void clear() { bytes.reset(); }

        /** Waits in real time, as the audio thread plays in real time. */
        static void await(long millis) {
            try {
                // Sleeps in wall-clock time; idling the looper would not advance the audio thread.
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }

        /** Strength of one frequency in the newest samples, 0 for silence. */
        static double strength(short[] samples, int from, int count, double hertz) {
            // A single-bin Fourier sum at a 44,100 Hz sample rate: it adds each sample times the
            // cosine and sine of its phase, then divides the magnitude by count. A pure tone of
            // amplitude A at that frequency gives about A/2.
            double re = 0, im = 0;
            // Stops at the end of the array but still divides by count, and a count of 0 divides
            // by 1.
            for (int i = from; i < from + count && i < samples.length; i++) {
                double angle = 2 * Math.PI * hertz * i / 44_100.0;
                re += samples[i] * Math.cos(angle);
                im += samples[i] * Math.sin(angle);
            }
            return Math.hypot(re, im) / Math.max(1, count);
        }

        static int peak(short[] samples, int from) {
            int peak = 0;
            // A negative from starts at 0; samples are widened to int first, so Math.abs of -32768
            // gives 32768.
            for (int i = Math.max(0, from); i < samples.length; i++) peak = Math.max(peak, Math.abs(samples[i]));
            return peak;
        }
    }
}

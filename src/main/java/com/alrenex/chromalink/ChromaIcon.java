/*
 * Draws small line-art icons on a 24-unit grid for menu buttons, with the drawing chosen from the
 * button label. keyForLabel turns label text into an icon key, forLabel sizes an icon in pixels
 * from a dp value, and draw scales the canvas to the bounds and strokes the shape for that key.
 * One Paint, Path and RectF are reused by every shape, so draw resets the paint at the start of
 * each pass.
 */
package com.alrenex.chromalink;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.util.Locale;

/** Small vector icons for menu buttons, picked from the button label and drawn on a 24x24 grid. */
final class ChromaIcon extends Drawable {
    /**
     * Used only by the "help" icon to draw its question mark.
     */
    private static final Typeface LABEL_FONT =
            Typeface.create("sans-serif-condensed", Typeface.BOLD);

    /**
     * Lowercased key that picks the switch branch in draw; a key with no branch there draws the
     * default diamond.
     */
    private final String key;
    private final int color;
    /**
     * Pixel edge length, kept at 1 or more; it is the intrinsic width and height and the starting
     * bounds.
     */
    private final int size;
    /**
     * Shared by every helper; draw sets color, alpha, style and stroke before drawing, because
     * some branches change them partway through.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF arc = new RectF();
    /**
     * Alpha from setAlpha, applied again after each setColor because setColor also replaces the
     * paint's alpha.
     */
    private int opacity = 255;

    ChromaIcon(String key, int color, int size) {
        // A null key falls back to the play triangle.
        this.key = key == null ? "play" : key.toLowerCase(Locale.ROOT);
        this.color = color;
        this.size = Math.max(1, size);
        // Starting bounds let the icon draw at its own size even if no caller sets bounds.
        setBounds(0, 0, this.size, this.size);
    }

    /**
     * Returns null when the label maps to no icon. The dp value becomes pixels through screen
     * density: 24 dp at density 2.75 rounds to 66 px.
     */
    static ChromaIcon forLabel(Context c, String label, int color, int dp) {
        String key = keyForLabel(label);
        return key == null ? null : new ChromaIcon(key, color,
                Math.round(dp * c.getResources().getDisplayMetrics().density));
    }

    /**
     * Checks run in order and the first match wins, so earlier words take priority: "Daily Best"
     * gives "daily", not "trophy", and "Multiplayer Settings" gives "multiplayer".
     */
    static String keyForLabel(String raw) {
        if (raw == null) return null;
        String s = raw.trim().toLowerCase(Locale.ROOT);
        if (s.contains("multiplayer") || s.contains("lobby")) return "multiplayer";
        if (s.contains("patch") || s.contains("notes")) return "notes";
        if (s.contains("jukebox")) return "music";
        if (s.contains("campaign") || s.equals("map")) return "campaign";
        if (s.contains("duel") || s.contains("i.n.k.")) return "duel";
        if (s.contains("endless")) return "endless";
        if (s.contains("daily")) return "daily";
        if (s.contains("practice")) return "practice";
        if (s.contains("setting") || s.contains("option") || s.equals("≡")) return "settings";
        if (s.contains("how to") || s.contains("help") || s.contains("tip")) return "help";
        // "Play" counts only at the start, so "Replay" skips this test and reaches the rotate
        // check below.
        if (s.contains("resume") || s.startsWith("play") || s.contains("another")
                || s.contains("continue") || s.contains("next lesson")) return "play";
        if (s.contains("retry") || s.contains("try again") || s.contains("restart") || s.contains("replay")) return "rotate";
        // "feedback" contains "back", so it is excluded here and reaches the haptic check instead.
        if ((s.contains("back") && !s.contains("feedback")) || s.equals("home") || s.contains("menu")) return "back";
        if (s.contains("pause") || s.equals("ⅱ")) return "pause"; // "Ⅱ" lowercased
        if (s.contains("twirl")) return "twirl";
        if (s.equals("↶")) return "rotate-left";
        if (s.equals("↷")) return "rotate-right";
        if (s.contains("rotate") || s.equals("↻") || s.equals("↺")) return "rotate";
        if (s.contains("lower")) return "lower";
        if (s.contains("drop")) return "drop";
        if (s.equals("left") || s.equals("←")) return "left";
        if (s.equals("right") || s.equals("→")) return "right";
        if (s.contains("music") || s.contains("track")) return "music";
        if (s.contains("sound") || s.contains("effect") || s.contains("mute")) return "sound";
        if (s.contains("haptic") || s.contains("feedback")) return "haptic";
        if (s.contains("best") || s.contains("score")) return "trophy";
        if (s.contains("chain")) return "chain";
        return null;
    }

    /**
     * The helpers below draw with the shared paint in 24-unit grid coordinates.
     */
    private void line(Canvas c, float x1, float y1, float x2, float y2) {
        c.drawLine(x1, y1, x2, y2, paint);
    }

    private void rect(Canvas c, float l, float t, float r, float b) {
        c.drawRect(l, t, r, b, paint);
    }

    private void diamond(Canvas c, float cx, float cy, float r) {
        // Resetting the shared path stops earlier shapes from being drawn again.
        path.reset();
        path.moveTo(cx, cy - r); path.lineTo(cx + r, cy);
        path.lineTo(cx, cy + r); path.lineTo(cx - r, cy); path.close();
        c.drawPath(path, paint);
    }

    /**
     * Points right, with the tip 1.4 times the half-height past the center.
     */
    private void triangle(Canvas c, float cx, float cy, float r) {
        path.reset();
        path.moveTo(cx, cy - r); path.lineTo(cx + r * 1.4f, cy);
        path.lineTo(cx, cy + r); path.close();
        c.drawPath(path, paint);
    }

    @Override
    public void draw(Canvas c) {
        Rect b = getBounds();
        if (b.isEmpty()) return;
        // The saved count is restored at the end, which also undoes the translate and scale below.
        int save = c.save();
        c.translate(b.left, b.top);
        // Maps the 24-unit grid onto the bounds: at 66 px the scale is 2.75, so the 1.8 stroke is
        // about 4.95 px wide.
        c.scale(b.width() / 24f, b.height() / 24f);
        // Color and alpha are set again each pass because earlier branches may have changed them.
        paint.setColor(color);
        paint.setAlpha(opacity);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.8f);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setStrokeJoin(Paint.Join.MITER);

        switch (key) {
            case "play": triangle(c, 8, 12, 6); line(c, 3, 4, 6, 4); line(c, 3, 4, 3, 8); break;
            case "multiplayer":
                rect(c, 2, 3, 10, 13); rect(c, 14, 11, 22, 21);
                line(c, 10, 8, 17, 8); line(c, 17, 8, 17, 5);
                line(c, 14, 16, 7, 16); line(c, 7, 16, 7, 19);
                break;
            case "notes":
                path.reset(); path.moveTo(4, 2); path.lineTo(15, 2);
                path.lineTo(21, 8); path.lineTo(21, 22); path.lineTo(4, 22); path.close();
                c.drawPath(path, paint);
                line(c, 15, 2, 15, 8); line(c, 15, 8, 21, 8);
                line(c, 8, 12, 17, 12); line(c, 8, 16, 17, 16); line(c, 8, 19, 13, 19);
                break;
            case "campaign":
                line(c, 6, 18, 6, 7); line(c, 6, 7, 17, 7); line(c, 17, 7, 17, 16);
                diamond(c, 6, 18, 2.7f); diamond(c, 17, 16, 2.7f); rect(c, 3.5f, 3.5f, 8.5f, 8.5f);
                break;
            case "duel":
                rect(c, 3, 4, 9, 14); rect(c, 15, 10, 21, 20);
                line(c, 10, 5, 14, 9); line(c, 10, 15, 14, 19); line(c, 10, 12, 14, 12);
                break;
            case "endless":
                path.reset(); path.moveTo(12, 12); path.cubicTo(7, 3, 2, 6, 3, 12);
                path.cubicTo(4, 18, 8, 18, 12, 12); path.cubicTo(17, 3, 22, 6, 21, 12);
                path.cubicTo(20, 18, 16, 18, 12, 12); c.drawPath(path, paint);
                break;
            case "daily":
                rect(c, 3, 5, 21, 21); line(c, 3, 10, 21, 10); line(c, 7, 3, 7, 7);
                line(c, 17, 3, 17, 7); diamond(c, 12, 15.5f, 2.8f);
                break;
            case "practice":
                line(c, 4, 5, 20, 5); line(c, 4, 12, 20, 12); line(c, 4, 19, 20, 19);
                // The three lines are stroked first; the switch to fill makes the slider knobs
                // solid.
                paint.setStyle(Paint.Style.FILL); rect(c, 7, 2.5f, 10, 7.5f);
                rect(c, 15, 9.5f, 18, 14.5f); rect(c, 5, 16.5f, 8, 21.5f);
                break;
            case "settings":
                line(c, 4, 5, 20, 5); line(c, 4, 12, 20, 12); line(c, 4, 19, 20, 19);
                // Each knob is filled with ChromaSkin.INK, hiding the line beneath it, and then
                // outlined in the icon color.
                paint.setColor(ChromaSkin.INK); paint.setAlpha(opacity); paint.setStyle(Paint.Style.FILL);
                c.drawCircle(8, 5, 2.4f, paint); c.drawCircle(16, 12, 2.4f, paint); c.drawCircle(10, 19, 2.4f, paint);
                paint.setStyle(Paint.Style.STROKE); paint.setColor(color); paint.setAlpha(opacity);
                c.drawCircle(8, 5, 2.4f, paint); c.drawCircle(16, 12, 2.4f, paint); c.drawCircle(10, 19, 2.4f, paint);
                break;
            case "help":
                path.reset(); path.moveTo(3, 3); path.lineTo(21, 3); path.lineTo(21, 17);
                path.lineTo(10, 17); path.lineTo(5, 21); path.lineTo(5, 17); path.lineTo(3, 17);
                path.close(); c.drawPath(path, paint);
                // Text size 12 is in grid units, so it scales with the icon. These text settings
                // stay on the shared paint but only affect drawText.
                paint.setTypeface(LABEL_FONT); paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(12); paint.setStyle(Paint.Style.FILL);
                c.drawText("?", 12, 13.5f, paint);
                break;
            case "back": line(c, 20, 12, 4, 12); line(c, 4, 12, 10, 6); line(c, 4, 12, 10, 18); break;
            case "pause": rect(c, 5, 4, 9, 20); rect(c, 15, 4, 19, 20); line(c, 5, 9, 9, 9); line(c, 15, 15, 19, 15); break;
            case "left": line(c, 19, 12, 5, 12); line(c, 5, 12, 11, 6); line(c, 5, 12, 11, 18); break;
            case "right": line(c, 5, 12, 19, 12); line(c, 19, 12, 13, 6); line(c, 19, 12, 13, 18); break;
            case "rotate-left":
            case "rotate-right":
            case "rotate":
                // The left variant reuses the clockwise drawing, flipped about the vertical center
                // line x = 12 inside its own save and restore.
                boolean mirrored = key.equals("rotate-left");
                if (mirrored) { c.save(); c.scale(-1, 1, 12, 12); }
                // The arc starts at 35 degrees and sweeps 285 clockwise, ending at 320, so the gap
                // is on the right; the two short lines at the upper end form the arrowhead.
                arc.set(4, 4, 20, 20); c.drawArc(arc, 35, 285, false, paint); line(c, 19.7f, 5, 19.7f, 10); line(c, 19.7f, 10, 15, 9);
                if (mirrored) { c.restore(); }
                break;
            case "drop": line(c, 12, 3, 12, 16); line(c, 6, 10, 12, 16); line(c, 18, 10, 12, 16); line(c, 4, 21, 20, 21); line(c, 4, 18, 4, 21); line(c, 20, 18, 20, 21); break;
            case "lower": line(c, 12, 3, 12, 15); line(c, 7, 10, 12, 15); line(c, 17, 10, 12, 15); line(c, 8, 19, 16, 19); break;
            case "twirl":
                path.reset(); path.moveTo(6, 18); path.cubicTo(1, 12, 5, 3, 13, 4); path.cubicTo(22, 5, 22, 18, 14, 18); path.cubicTo(7, 18, 8, 9, 13, 10); path.cubicTo(17, 11, 15, 15, 12, 14); c.drawPath(path, paint); line(c, 6, 18, 6, 13); line(c, 6, 18, 11, 18); break;
            case "music": line(c, 8, 17, 8, 5); line(c, 8, 5, 20, 3); line(c, 20, 3, 20, 15); line(c, 8, 9, 20, 7); c.drawOval(3, 15, 8, 19, paint); c.drawOval(15, 13, 20, 17, paint); break;
            case "sound":
                // Two arcs of 110 degrees centered on the right side draw the sound waves, the
                // second one wider.
                path.reset(); path.moveTo(3, 9); path.lineTo(7, 9); path.lineTo(12, 5); path.lineTo(12, 19); path.lineTo(7, 15); path.lineTo(3, 15); path.close(); c.drawPath(path, paint); arc.set(8, 5, 21, 19); c.drawArc(arc, -55, 110, false, paint); arc.set(11, 1, 24, 23); c.drawArc(arc, -55, 110, false, paint); break;
            case "haptic": rect(c, 8, 5, 16, 19); line(c, 4, 7, 2, 10); line(c, 2, 10, 4, 13); line(c, 20, 11, 22, 14); line(c, 22, 14, 20, 17); line(c, 11, 16, 13, 16); break;
            case "trophy":
                path.reset(); path.moveTo(6, 3); path.lineTo(18, 3); path.lineTo(18, 10); path.lineTo(14, 14); path.lineTo(10, 14); path.lineTo(6, 10); path.close(); c.drawPath(path, paint); line(c, 12, 14, 12, 20); line(c, 7, 21, 17, 21); line(c, 6, 6, 3, 6); line(c, 3, 6, 3, 10); line(c, 3, 10, 7, 12); line(c, 18, 6, 21, 6); line(c, 21, 6, 21, 10); line(c, 21, 10, 17, 12); break;
            case "chain":
                path.reset(); path.moveTo(10, 4); path.lineTo(6, 4); path.lineTo(3, 7); path.lineTo(3, 11); path.lineTo(6, 14); path.lineTo(10, 14); c.drawPath(path, paint);
                path.reset(); path.moveTo(14, 10); path.lineTo(18, 10); path.lineTo(21, 13); path.lineTo(21, 17); path.lineTo(18, 20); path.lineTo(14, 20); c.drawPath(path, paint);
                line(c, 8, 16, 16, 8); break;
            // Fallback for any key with no branch, since the constructor accepts any string.
            default: diamond(c, 12, 12, 7); line(c, 9, 12, 15, 12); break;
        }
        // Leaves the paint in fill style after every draw.
        paint.setStyle(Paint.Style.FILL);
        c.restoreToCount(save);
    }

    @Override public int getIntrinsicWidth() { return size; }
    @Override public int getIntrinsicHeight() { return size; }
    /**
     * Clamps the value first, so 300 becomes 255 and -5 becomes 0, then redraws.
     */
    @Override public void setAlpha(int alpha) { opacity = Math.max(0, Math.min(255, alpha)); invalidateSelf(); }
    /**
     * The filter stays on the shared paint and applies to every later draw.
     */
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
    /**
     * Always reports translucent, since the strokes leave most of the bounds empty.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}

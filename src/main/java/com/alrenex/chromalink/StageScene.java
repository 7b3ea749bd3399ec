package com.alrenex.chromalink;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.InputStream;

/**
 * The backdrop behind the menus and the arena. Each track has its own pair of colours, taken from
 * the block palette and the skin, and the scene follows the track that is playing.
 */
final class StageScene {
    /** accent and secondary per track, indexed like ArcadeAudio.TRACK_IDS. */
    private static final int[][] PALETTES = {
        {ChromaSkin.MINT, ChromaSkin.CORAL},
        {GameView.COLORS[1], ChromaSkin.LIME},
        {GameView.COLORS[2], GameView.COLORS[4]},
        {GameView.COLORS[3], GameView.COLORS[5]},
        {GameView.COLORS[4], ChromaSkin.MINT},
        {ChromaSkin.LIME, GameView.COLORS[1]},
        {ChromaSkin.CORAL, GameView.COLORS[3]},
        {GameView.COLORS[5], GameView.COLORS[0]},
        {ChromaSkin.BONE, GameView.COLORS[2]}};
    /** How long the backdrop glow takes to blend into a new track's accent. */
    private static final long BLEND_MS = 1200L;

    private static Bitmap texture;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF area = new RectF();
    private int track, previousTrack;
    private long changedAt = Long.MIN_VALUE / 2;

    /** Decodes the stage texture once; without it the scene draws its colours alone. */
    void loadTexture(Context context) {
        if (texture != null) return;
        try (InputStream input = context.getAssets().open("art/stage-texture.webp")) {
            texture = BitmapFactory.decodeStream(input);
        } catch (Exception ignored) {
        }
    }

    void setTrack(int playing, long now) {
        if (playing == track) return;
        previousTrack = track;
        track = playing;
        changedAt = now;
    }

    int track() { return track; }

    int accent() { return palette(track)[0]; }

    int secondary() { return palette(track)[1]; }

    private static int[] palette(int index) {
        return PALETTES[Math.floorMod(index, PALETTES.length)];
    }

    void draw(Canvas canvas, float width, float height, long now, boolean lowMotion) {
        canvas.drawColor(ChromaSkin.INK);
        if (texture != null) {
            paint.setAlpha(70);
            area.set(0, 0, width, height);
            canvas.drawBitmap(texture, null, area, paint);
            paint.setAlpha(255);
        }
        // The glow blends from the previous track's accent into the new one.
        int glow = ChromaSkin.mix(palette(previousTrack)[0], accent(),
            (now - changedAt) / (float) BLEND_MS);
        paint.setColor(glow);
        paint.setAlpha(34);
        canvas.drawCircle(width * 0.5f, height * 0.3f, Math.max(width, height) * 0.45f, paint);
        // Diagonal bands drift across the stage, and hold still with Less motion.
        paint.setColor(secondary());
        paint.setAlpha(22);
        paint.setStrokeWidth(Math.max(2f, width * 0.02f));
        float spacing = Math.max(24f, width * 0.18f);
        float drift = lowMotion ? 0f : (now % 6000L) / 6000f * spacing;
        for (float x = -height + drift; x < width; x += spacing) {
            canvas.drawLine(x, height, x + height, 0, paint);
        }
        paint.setAlpha(255);
    }

    /** The panel behind the arena's sidebar or dashboard. */
    void side(Canvas canvas, RectF rect) {
        float corner = Math.min(rect.width(), rect.height()) * 0.08f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ChromaSkin.PETROL);
        paint.setAlpha(210);
        canvas.drawRoundRect(rect, corner, corner, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(accent());
        paint.setAlpha(120);
        canvas.drawRoundRect(rect, corner, corner, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
    }
}

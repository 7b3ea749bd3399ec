/*
 * Draws a menu hero card. The card is a notched, clipped panel holding dimmed key art, a dot grid,
 * accent lines, a character drawn by InkHologram, three tilted chips, a stroked wordmark and a
 * cycling caption. In wordmark-only mode the view measures short and draws only the wordmark.
 * Animation drives itself: each onDraw posts a 50 ms tick that only invalidates, unless the view
 * is quiet, paused or hidden. The setters and visibility callbacks cancel any pending tick before
 * they invalidate. Paint, paths, matrix and rects are reused fields, so each drawing step sets the
 * color and style it needs.
 */
package com.alrenex.chromalink;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.io.InputStream;

final class ChromaHeroView extends View {

    /**
     * Captions shown one at a time; onDraw picks the index from uptime, and a still frame shows
     * the first one.
     */
    private static final String[] FLOATING_LINES = {"MATCH FOUR", "BUILD A CHAIN", "WATCH THE STACK", "SEND SOME JUNK"};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Wordmark outline in unit grid space, built once in the constructor; renderedWord receives
     * its scaled, skewed copy each time it is drawn.
     */
    private final Path word = new Path();
    private final Path renderedWord = new Path();
    /**
     * Notched card outline, used first as the clip and then stroked as the border.
     */
    private final Path clip = new Path();
    private final Path token = new Path();
    private final Matrix wordMatrix = new Matrix();
    /**
     * Row-major 3x3 affine values; drawWordmark rewrites only scale, x-skew and translation. The
     * x-skew of -0.08·scale shifts a point at y 6.4 left by 0.512·scale, so the letters lean
     * right.
     */
    private final float[] wordTransform = new float[] {1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f};
    private final RectF box = new RectF();
    private final Rect source = new Rect();
    private final Typeface condensed = Typeface.create("sans-serif-condensed", Typeface.BOLD);

    private final InkHologram ink;
    /**
     * Only invalidates; the next onDraw decides whether to post another tick.
     */
    private final Runnable frameTick = () -> invalidate();
    private Bitmap keyArt;
    private boolean quiet;
    private boolean animationRunning = true;
    private boolean wordmarkOnly;
    private int accent = ChromaSkin.MINT;
    /**
     * Kept within 0..5 by setExpression and passed to InkHologram each frame.
     */
    private int expression = 3;

    ChromaHeroView(Context context) {
        super(context);
        ink = new InkHologram(context);
        buildWordmark();
        // Decoded at half resolution (inSampleSize 2); any failure leaves keyArt null, which
        // onDraw checks.
        try (InputStream input = context.getAssets().open("art/menu-key-art.webp")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            keyArt = BitmapFactory.decodeStream(input, null, options);
        } catch (Exception ignored) {
            // Key art is optional; the hero draws without it.
        }
        setContentDescription("Chromalink. I.N.K. is ready to play.");
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * Acts only on a change; removing the pending tick and invalidating lets onDraw restart or
     * stop the loop under the new state.
     */
    void setQuiet(boolean quiet) {
        if (this.quiet != quiet) {
            this.quiet = quiet;
            removeCallbacks(frameTick);
            invalidate();
        }
    }

    void setAnimationRunning(boolean running) {
        if (animationRunning != running) {
            animationRunning = running;
            removeCallbacks(frameTick);
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(frameTick);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        removeCallbacks(frameTick);
        if (visibility == VISIBLE) {
            invalidate();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        removeCallbacks(frameTick);
        if (visibility == VISIBLE) {
            invalidate();
        }
    }

    void setAccent(int color) {
        if (accent != color) {
            accent = color;
            invalidate();
        }
    }

    void setExpression(int nextExpression) {
        // Clamps out-of-range values, e.g. 7 becomes 5 and -1 becomes 0.
        expression = Math.max(0, Math.min(5, nextExpression));
        invalidate();
    }

    void setWordmarkOnly(boolean wordmarkOnly) {
        this.wordmarkOnly = wordmarkOnly;
        setContentDescription(wordmarkOnly ? "Chromalink" : "Chromalink. I.N.K. is ready to play.");
        // Height depends on this flag (48dp or 220dp), so layout must be redone.
        requestLayout();
        invalidate();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 340dp wide, but the parent's measure spec can cap or fix the result.
        int width = resolveSize((int) dp(340), widthMeasureSpec);
        int height = resolveSize((int) dp(wordmarkOnly ? 48 : 220), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * Points are x,y pairs with x offset by the glyph cell origin; moveTo starts a new subpath so
     * separate strokes are not joined.
     */
    private void segment(float origin, float... points) {
        word.moveTo(origin + points[0], points[1]);
        for (int index = 2; index < points.length; index += 2) {
            word.lineTo(origin + points[index], points[index + 1]);
        }
    }

    /**
     * Ten glyph cells six units apart (origins 0 to 54) with strokes between y 0.6 and 6.4, so the
     * word spans about 60 by 7 units, which the /60 and 7.2 factors in onDraw rely on.
     */
    private void buildWordmark() {
        segment(0, 4.8f, .6f, 1.2f, .6f, .6f, 1.2f, .6f, 5.8f, 1.2f, 6.4f, 4.8f, 6.4f);
        segment(6, .6f, .6f, .6f, 6.4f);
        segment(6, 4.8f, .6f, 4.8f, 6.4f);
        segment(6, .6f, 3.5f, 4.8f, 3.5f);
        segment(12, .6f, 6.4f, .6f, .6f, 3.9f, .6f, 4.8f, 1.5f, 4.8f, 2.6f, 3.9f, 3.5f, .6f, 3.5f);
        segment(12, 2.6f, 3.5f, 5f, 6.4f);
        segment(18, 1.2f, .6f, 4.2f, .6f, 4.8f, 1.2f, 4.8f, 5.8f, 4.2f, 6.4f, 1.2f, 6.4f, .6f, 5.8f, .6f, 1.2f, 1.2f, .6f);
        segment(24, .6f, 6.4f, .6f, .6f, 2.7f, 3.5f, 4.8f, .6f, 4.8f, 6.4f);
        segment(30, .6f, 6.4f, .6f, 2f, 2.7f, .6f, 4.8f, 2f, 4.8f, 6.4f);
        segment(30, .6f, 3.8f, 4.8f, 3.8f);
        segment(36, .6f, .6f, .6f, 6.4f, 4.8f, 6.4f);
        segment(42, .8f, .6f, 4.6f, .6f);
        segment(42, 2.7f, .6f, 2.7f, 6.4f);
        segment(42, .8f, 6.4f, 4.6f, 6.4f);
        segment(48, .6f, 6.4f, .6f, .6f, 4.8f, 6.4f, 4.8f, .6f);
        segment(54, .6f, .6f, .6f, 6.4f);
        segment(54, 4.8f, .6f, .6f, 3.5f, 4.8f, 6.4f);
    }

    /**
     * Cuts the top-right and bottom-left corners at 45 degrees by notch in each axis; the other
     * two corners stay square.
     */
    private void notched(Path target, float left, float top, float right, float bottom, float notch) {
        target.reset();
        target.moveTo(left, top);
        target.lineTo(right - notch, top);
        target.lineTo(right, top + notch);
        target.lineTo(right, bottom);
        target.lineTo(left + notch, bottom);
        target.lineTo(left, bottom - notch);
        target.close();
    }

    /**
     * Draws a shadow shifted down 10% of size, then the fill, an INK outline and a centered mark
     * (0 circle, 1 square, anything else diamond), all rotated about the chip center;
     * restoreToCount undoes the rotation.
     */
    private void chip(Canvas canvas, float left, float top, float size, int color, int shape, float rotation) {
        int save = canvas.save();
        float centerX = left + size / 2f;
        float centerY = top + size / 2f;
        canvas.rotate(rotation, centerX, centerY);
        notched(token, left, top, left + size, top + size, size * 0.15f);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF030E14);
        // Nested save so the shadow offset does not affect the later passes.
        canvas.save();
        canvas.translate(0f, size * 0.10f);
        canvas.drawPath(token, paint);
        canvas.restore();
        paint.setColor(color);
        canvas.drawPath(token, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, size * 0.025f));
        paint.setColor(ChromaSkin.INK);
        canvas.drawPath(token, paint);

        float shapeRadius = size * 0.18f;
        if (shape == 0) {
            canvas.drawCircle(centerX, centerY, shapeRadius, paint);
        } else if (shape == 1) {
            box.set(centerX - shapeRadius, centerY - shapeRadius, centerX + shapeRadius, centerY + shapeRadius);
            canvas.drawRect(box, paint);
        } else {
            // token is reused for the diamond after the body outline is already drawn.
            token.reset();
            token.moveTo(centerX, centerY - shapeRadius);
            token.lineTo(centerX + shapeRadius, centerY);
            token.lineTo(centerX, centerY + shapeRadius);
            token.lineTo(centerX - shapeRadius, centerY);
            token.close();
            canvas.drawPath(token, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ChromaSkin.BONE);
        paint.setAlpha(90);
        canvas.drawRect(left + size * 0.14f, top + size * 0.12f, left + size * 0.62f, top + size * 0.15f, paint);
        paint.setAlpha(255);
        canvas.restoreToCount(save);
    }

    private void drawWordmark(Canvas canvas, float left, float top, float scale) {
        // Example: scale 5 gives a 5.9 px stroke; INK is drawn offset (1.75, 2.25), CORAL offset
        // (0.6, 0.65), then BONE unshifted on top, so the earlier passes show as stacked shadows.
        wordTransform[0] = scale;
        wordTransform[1] = scale * -0.08f;
        wordTransform[2] = left;
        wordTransform[4] = scale;
        wordTransform[5] = top;
        wordMatrix.setValues(wordTransform);
        word.transform(wordMatrix, renderedWord);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(scale * 1.18f);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setStrokeJoin(Paint.Join.MITER);
        paint.setAlpha(255);

        canvas.save();
        canvas.translate(scale * 0.35f, scale * 0.45f);
        paint.setColor(ChromaSkin.INK);
        canvas.drawPath(renderedWord, paint);
        canvas.restore();
        canvas.save();
        canvas.translate(scale * 0.12f, scale * 0.13f);
        paint.setColor(ChromaSkin.CORAL);
        canvas.drawPath(renderedWord, paint);
        canvas.restore();
        paint.setColor(ChromaSkin.BONE);
        canvas.drawPath(renderedWord, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        // Skips drawing before the view has a size.
        if (width <= 0f || height <= 0f) {
            return;
        }

        long time = SystemClock.uptimeMillis();
        // A still frame freezes bob, caption and tilt and tells InkHologram to hold still.
        boolean still = quiet || !animationRunning;

        if (wordmarkOnly) {
            // Fits the 60 by 8 unit box after a 10dp margin, e.g. 290/60 = 4.83 against 38/8 =
            // 4.75 picks 4.75; the floor of 0.1 keeps it positive on tiny views.
            float scale = Math.max(.1f, Math.min((width - dp(10)) / 60f, (height - dp(10)) / 8f));
            drawWordmark(canvas, dp(4), (height - 7.2f * scale) * .5f, scale);
            return;
        }

        // Notch size: 18dp, or 7% of the width if that is smaller.
        float cornerRadius = Math.min(dp(18), width * .07f);
        notched(clip, 0, 0, width, height, cornerRadius);
        int clipSave = canvas.save();
        canvas.clipPath(clip);
        paint.setColor(ChromaSkin.PETROL);
        canvas.drawRect(0, 0, width, height, paint);

        if (keyArt != null) {
            float viewAspect = width / height;
            float artAspect = keyArt.getWidth() / (float) keyArt.getHeight();
            // Center-crops the art to the view aspect. Example: 1000x500 art in a 340x220 view
            // keeps about 772 px of width, cropping 114 px from each side.
            if (artAspect > viewAspect) {
                int sourceWidth = (int) (keyArt.getHeight() * viewAspect);
                int inset = (keyArt.getWidth() - sourceWidth) / 2;
                source.set(inset, 0, inset + sourceWidth, keyArt.getHeight());
            } else {
                int sourceHeight = (int) (keyArt.getWidth() / viewAspect);
                int inset = (keyArt.getHeight() - sourceHeight) / 2;
                source.set(0, inset, keyArt.getWidth(), inset + sourceHeight);
            }
            box.set(0, 0, width, height);
            paint.setAlpha(54);
            canvas.drawBitmap(keyArt, source, box, paint);
            paint.setAlpha(255);
        }

        // setColor resets alpha, so alpha is set after the color each time.
        paint.setColor(accent);
        paint.setAlpha(28);
        float dotSpacing = dp(12);
        // Faint dots cover the left half from 35% of the height down.
        for (float y = height * .35f; y < height; y += dotSpacing) {
            for (float x = dp(12); x < width * .5f; x += dotSpacing) {
                canvas.drawCircle(x, y, dp(.7f), paint);
            }
        }
        paint.setAlpha(38);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        canvas.drawLine(width * .42f, height * .31f, width * .83f, height, paint);
        canvas.drawLine(width * .48f, height * .31f, width * .89f, height, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);

        // The character is limited by 83% of the height or 55% of the width and anchored bottom
        // right; its slight overhang is clipped.
        float inkSize = Math.min(height * .83f, width * .55f);
        ink.draw(canvas, width - inkSize * .99f, height - inkSize * .96f, inkSize, expression, time, still, accent);

        // Bob swings by up to 2dp; the second and third chips move opposite to the first.
        float bob = still ? 0f : (float) Math.sin(time / 2100.0) * dp(2);
        float chipSize = height * .22f;
        chip(canvas, width * .075f, height * .50f + bob, chipSize, ChromaSkin.CORAL, 0, -10f);
        chip(canvas, width * .235f, height * .67f - bob, chipSize, ChromaSkin.LIME, 1, 8f);
        chip(canvas, width * .080f, height * .79f - bob, height * .16f, accent, 2, 3f);

        // Scales the 60-unit wordmark to the width minus 28dp; the accent underline sits 7.3 units
        // below its top.
        float wordScale = (width - dp(28)) / 60f;
        float wordLeft = dp(14);
        float wordTop = dp(14);
        drawWordmark(canvas, wordLeft, wordTop, wordScale);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(accent);
        canvas.drawRect(wordLeft, wordTop + wordScale * 7.3f, width * .52f, wordTop + wordScale * 7.3f + dp(2), paint);

        // Each caption shows for 8 seconds, so the four repeat every 32 seconds.
        int line = still ? 0 : (int) ((time / 8000L) % FLOATING_LINES.length);
        float lineBob = still ? 0f : (float) Math.sin(time / 1600.0) * dp(3);
        // Tilt swings between about -3.3 and -0.7 degrees.
        float tilt = still ? -2f : -2f + (float) Math.sin(time / 2300.0) * 1.3f;
        paint.setTypeface(condensed);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(Math.min(dp(11), height * .052f));
        float labelLeft = dp(16);
        float labelY = height * .39f + lineBob;
        float padding = dp(6);
        // The box extends one padding before the text and one after it.
        float labelWidth = paint.measureText(FLOATING_LINES[line]) + padding * 2f;
        canvas.save();
        canvas.rotate(tilt, labelLeft + labelWidth * .5f, labelY);
        paint.setColor(ChromaSkin.INK);
        paint.setAlpha(220);
        // Dark copy of the label box offset 2dp down and right as a shadow.
        canvas.drawRect(labelLeft - padding + dp(2), labelY - dp(12) + dp(2), labelLeft + labelWidth - padding + dp(2), labelY + dp(5) + dp(2), paint);
        paint.setColor(accent);
        paint.setAlpha(255);
        canvas.drawRect(labelLeft - padding, labelY - dp(12), labelLeft + labelWidth - padding, labelY + dp(5), paint);
        paint.setColor(ChromaSkin.INK);
        canvas.drawText(FLOATING_LINES[line], labelLeft, labelY, paint);
        canvas.restore();

        // Restoring the clip first lets the border stroke draw fully rather than only its inner
        // half.
        canvas.restoreToCount(clipSave);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(accent);
        paint.setAlpha(110);
        canvas.drawPath(clip, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);

        // Removing before posting leaves one pending tick; 50 ms gives about 20 frames a second,
        // and the loop stops when still or hidden until a setter or visibility change invalidates.
        removeCallbacks(frameTick);
        if (!still && isShown() && getWindowVisibility() == VISIBLE) {
            postDelayed(frameTick, 50);
        }
    }
}

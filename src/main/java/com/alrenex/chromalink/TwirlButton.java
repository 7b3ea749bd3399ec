/*
 * Draws a square-ish game control as an octagonal bezel holding a cooldown ring, a spinning rotor
 * icon and a countdown label, all painted in a fixed 58×52 design space that is scaled to fit the
 * view. The owner calls setState with availability and remaining cooldown, which stores an uptime
 * deadline in readyAt, toggles enabled state, refreshes accessibility text and invalidates.
 * playAccepted starts a 650 ms spin and restarts the full cooldown. onDraw derives the remaining
 * time from readyAt on each frame and schedules further frames itself only while the spin runs, so
 * the ring otherwise advances when something else invalidates the view.
 */
package com.alrenex.chromalink;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;

/** A rotor control with a three-second readiness ring. */
public final class TwirlButton extends View {
    private static final int INK = 0xFF081923;
    private static final int MINT = 0xFF6DF5DF;
    private static final int CORAL = 0xFFFF786D;
    private static final int BONE = 0xFFEFF6F5;
    private static final int MUTED = 0xFF8FA5A8;
    /**
     * Indexed by secondsRemaining: 0 shows "TWIRL", 1 to 3 show the countdown, e.g. 2400 ms left
     * gives index 3 and "3s".
     */
    private static final String[] COOLDOWN_LABELS = { "TWIRL", "1s", "2s", "3s" };
    private static final Typeface LABEL_FONT = Typeface.create("sans-serif-condensed", Typeface.BOLD);

    private final float density;
    private final boolean onlineRound;
    /**
     * One Paint is shared by every draw call, so style, colour, alpha and stroke cap are set
     * before each use.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private final Path bezel = new Path();
    private final Path arrow = new Path();
    private boolean roundAvailable = true;
    /**
     * Uptime timestamp at which the cooldown ends; any value at or before now means no cooldown.
     */
    private long readyAt;
    /**
     * Zero means no spin animation is running.
     */
    private long animationStartedAt;
    private boolean lowMotion;
    /**
     * Starts at -1 so the constructor's first updateAccessibility call always writes a
     * description.
     */
    private int announcedSeconds = -1;
    private boolean announcedAvailability;

    public TwirlButton(Context context, boolean lowMotion, boolean onlineRound) {
        super(context);
        this.density = getResources().getDisplayMetrics().density;
        this.lowMotion = lowMotion;
        this.onlineRound = onlineRound;
        setClickable(true);
        setFocusable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Keeps the touch target at least 48 dp on each side.
        setMinimumWidth(dp(48));
        setMinimumHeight(dp(48));
        updateAccessibility(0);
    }

    /**
     * Rounds to the nearest pixel, e.g. 48 dp at density 2.625 gives 126 px.
     */
    private int dp(float value) {
        return Math.round(value * density);
    }

    public void setState(boolean available, long remainingMs) {
        // Clamps the input to the cooldown length, so negative values mean ready.
        long remaining = Math.max(0, Math.min(GameView.TWIRL_COOLDOWN_MS, remainingMs));
        // Sampled before readyAt is overwritten, so the call that ends a cooldown still redraws
        // the ring as full.
        boolean wasCoolingDown = readyAt > SystemClock.uptimeMillis();
        boolean availabilityChanged = roundAvailable != available;
        roundAvailable = available;
        if (!available) {
            // Losing availability cancels the spin; onDraw then treats t as 1.
            animationStartedAt = 0L;
        }
        readyAt = SystemClock.uptimeMillis() + remaining;
        boolean enabled = available && remaining == 0;
        if (isEnabled() != enabled) {
            setEnabled(enabled);
        }
        updateAccessibility(secondsRemaining(remaining));
        // A repeated steady ready state triggers no redraw.
        if (remaining > 0 || wasCoolingDown || availabilityChanged) {
            invalidate();
        }
    }

    public void playAccepted() {
        animationStartedAt = SystemClock.uptimeMillis();
        // Keeps the current availability and restarts the cooldown at its full length.
        setState(roundAvailable, GameView.TWIRL_COOLDOWN_MS);
        invalidate();
    }

    public void setLowMotion(boolean lowMotion) {
        this.lowMotion = lowMotion;
        invalidate();
    }

    private int secondsRemaining(long remainingMs) {
        // Ceiling division capped at 3: 1 ms and 1000 ms give 1, 1001 ms gives 2, 0 gives 0.
        return (int) Math.min(3L, (Math.max(0L, remainingMs) + 999L) / 1000L);
    }

    private void updateAccessibility(int seconds) {
        // Leaves the accessibility text untouched unless the spoken seconds or availability
        // changed.
        if (announcedSeconds == seconds && announcedAvailability == roundAvailable) return;
        announcedSeconds = seconds;
        announcedAvailability = roundAvailable;
        String state = !roundAvailable ? "Unavailable"
                : seconds == 0 ? "Ready" : "Ready in " + seconds + " seconds";
        String consequence = onlineRound ? "Spin the arena. The match keeps moving."
                : "Spin the arena and briefly pause the falling pair.";
        setContentDescription("Twirl. " + consequence
                + (Build.VERSION.SDK_INT < 30 ? " " + state : ""));
        if (Build.VERSION.SDK_INT >= 30) setStateDescription(state);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Lets accessibility services present this custom View as a button.
        info.setClassName(Button.class.getName());
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Pressed and focused states change the drawing, so each state change repaints.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() == 0 || getHeight() == 0) return;
        long now = SystemClock.uptimeMillis();
        long remaining = Math.max(0, readyAt - now);
        // Animation progress runs from 0 to 1 over 650 ms and stays 1 when idle.
        float t = animationStartedAt == 0L ? 1f
                : Math.min(1f, (now - animationStartedAt) / 650f);
        boolean animating = t < 1f;
        // Rises and falls along a sine arch, e.g. 1 at t = 0.5 and 0 at both ends.
        float shock = animating && !lowMotion ? (float) Math.sin(t * Math.PI) : 0f;
        final float designWidth = 58f;
        final float designHeight = 52f;
        // Uniform fit with centring, e.g. a 116×130 view gives scale min(2, 2.5) = 2, left 0, top
        // 13.
        float scale = Math.min(getWidth() / designWidth, getHeight() / designHeight);
        float left = (getWidth() - designWidth * scale) / 2f;
        float top = (getHeight() - designHeight * scale) / 2f;

        // The saved count lets restoreToCount undo this transform and the nested save at once.
        int save = canvas.save();
        canvas.translate(left, top);
        canvas.scale(scale, scale);

        p.setStyle(Paint.Style.FILL);
        p.setColor(INK);
        bezel.rewind();
        bezel.moveTo(15f, 2f);
        bezel.lineTo(43f, 2f);
        bezel.lineTo(51f, 10f);
        bezel.lineTo(51f, 34f);
        bezel.lineTo(43f, 42f);
        bezel.lineTo(15f, 42f);
        bezel.lineTo(7f, 34f);
        bezel.lineTo(7f, 10f);
        bezel.close();
        canvas.drawPath(bezel, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(isFocused() ? 2f : 1f);
        p.setColor(isFocused() ? BONE : roundAvailable ? 0xFF426C70 : 0xFF304249);
        canvas.drawPath(bezel, p);

        arc.set(10f, 3f, 48f, 41f);
        p.setColor(0xFF273F49);
        p.setStrokeWidth(1.6f);
        canvas.drawArc(arc, -90, 360, false, p);
        // Ring fill fraction, e.g. 1500 ms left gives 0.5 and a 180° sweep from the top.
        float progress = 1f - remaining / 3000f;
        p.setColor(roundAvailable ? MINT : MUTED);
        // Alpha is set after setColor because setColor replaces it, and it is reset to 255
        // afterwards.
        p.setAlpha(roundAvailable ? 255 : 110);
        canvas.drawArc(arc, -90, 360f * Math.max(0f, progress), false, p);
        p.setAlpha(255);

        canvas.save();
        float pressScale = isPressed() && !lowMotion ? 0.92f : 1f;
        // Press shrinks to 0.92 and the spin pulse grows up to 1.08, both about the rotor centre
        // (29, 22).
        float buttonScale = pressScale * (1f + 0.08f * shock);
        canvas.scale(buttonScale, buttonScale, 29f, 22f);
        // Smoothstep-eased full turn of the rotor.
        if (animating && !lowMotion) canvas.rotate(t * t * (3f - 2f * t) * 360f, 29f, 22f);
        // The rotor stays in ready colours during the spin even though the cooldown has just
        // started.
        drawRotor(canvas, roundAvailable && (remaining == 0 || animating));
        canvas.restore();

        if (shock > 0f) {
            p.setStyle(Paint.Style.FILL);
            p.setColor(MINT);
            p.setAlpha((int) (180 * shock));
            for (int i = 0; i < 4; i++) {
                // Four dots 90° apart sweep half a turn over the animation, just outside the ring.
                double radians = Math.toRadians(180f * t + i * 90f);
                float px = 29f + (float) Math.cos(radians) * (21f + shock * 2f);
                float py = 22f + (float) Math.sin(radians) * (19f + shock * 2f);
                canvas.drawCircle(px, py, 1.1f * shock, p);
            }
            p.setAlpha(255);
        }

        p.setStyle(Paint.Style.FILL);
        p.setTypeface(LABEL_FONT);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(8.5f);
        p.setColor(roundAvailable ? BONE : MUTED);
        canvas.drawText(COOLDOWN_LABELS[secondsRemaining(remaining)], 29f, 51f, p);
        canvas.restoreToCount(save);

        // Only the spin schedules its own frames; low-motion mode skips them.
        if (animating && !lowMotion && isAttachedToWindow()) postInvalidateOnAnimation();
    }

    private void drawRotor(Canvas canvas, boolean ready) {
        // Draws two opposing 120° arcs with arrowheads plus two offset squares, in bright colours
        // when ready.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.7f);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(ready ? MINT : MUTED);
        arc.set(15f, 8f, 43f, 36f);
        canvas.drawArc(arc, -130, 120, false, p);
        canvas.drawArc(arc, 50, 120, false, p);
        p.setStyle(Paint.Style.FILL);
        arrow.rewind();
        arrow.moveTo(43f, 17f);
        arrow.lineTo(39f, 19f);
        arrow.lineTo(44f, 22f);
        arrow.close();
        canvas.drawPath(arrow, p);
        arrow.rewind();
        arrow.moveTo(15f, 27f);
        arrow.lineTo(19f, 25f);
        arrow.lineTo(14f, 22f);
        arrow.close();
        canvas.drawPath(arrow, p);
        p.setColor(ready ? CORAL : 0xFF526770);
        canvas.drawRoundRect(23f, 15f, 29f, 22f, 1.3f, 1.3f, p);
        p.setColor(ready ? MINT : 0xFF74858A);
        canvas.drawRoundRect(29f, 22f, 35f, 29f, 1.3f, 1.3f, p);
        // Restores the default cap so later strokes of the shared Paint, such as the bezel, are
        // not drawn with round ends.
        p.setStrokeCap(Paint.Cap.BUTT);
    }
}

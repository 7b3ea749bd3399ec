/*
 * Builds the campaign route screen in code and draws most of its parts itself. The constructor
 * clamps the lesson count, passes both colour masks through `CampaignProgress.sanitizeColorMask`,
 * then stacks two layers: a painted backdrop, and a column holding a header, a scrolling body and
 * a footer that stays pinned. The inner view classes read the outer `completed` and `quiet` fields
 * when they draw, so all of them show the same progress. Taps on lesson rows and on the primary
 * button report a lesson index through `onLesson`, and Back runs `onBack`. Progress is fixed once
 * built: the fields are final and nothing rebuilds the views.
 */
package com.alrenex.chromalink;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.IntConsumer;

/**
 * Campaign route screen: the lessons with I.N.K., the player's colour
 * progress and the upcoming encounters.
 */
final class CampaignScreen extends FrameLayout {
    /**
     * Palette shared by the screen and every inner view, written as opaque ARGB ints.
     */
    private static final int PETROL = 0xff142b32;
    private static final int BONE = 0xfff4f1df;
    private static final int INK = 0xff08151b;
    private static final int LINE = 0xff35545a;
    private static final int MINT = 0xff7aefd2;
    private static final int LIME = 0xffd8f478;
    private static final int MUTED = 0xff9ab4b5;
    /**
     * Indexed by colour bit position. The same index picks the fill from `GameView.COLORS` and the
     * glyph in `ColourStamp`, and the six entries match the six-stamp loop.
     */
    private static final String[] COLOUR_NAMES = {
            "Coral", "Blue", "Lime", "Gold", "Violet", "Mint"
    };

    /**
     * Finished lesson count after clamping, and also the index of the current lesson. For example,
     * 2 marks lessons 0 and 1 done and lesson 2 current.
     */
    private final int completed;
    /**
     * When true, `Portrait` draws once instead of scheduling its own redraws, and the flag is also
     * passed on to `InkHologram`.
     */
    private final boolean quiet;
    private final IntConsumer onLesson;

    /**
     * Both colour masks use bit i for colour i. Every view is created here in one pass.
     */
    CampaignScreen(Context context,
                   int completed,
                   int introducedColors,
                   int clearedColors,
                   boolean quiet,
                   IntConsumer onLesson,
                   Runnable onBack) {
        super(context);
        // Clamped before anything else runs, because `companionPanel`, the lesson loop and the
        // `TITLES` lookup all read this field.
        this.completed = CampaignProgress.clampCompleted(completed);
        this.quiet = quiet;
        this.onLesson = onLesson;
        // The parameters are reassigned so every later use sees only the sanitized masks.
        introducedColors = CampaignProgress.sanitizeColorMask(introducedColors);
        clearedColors = CampaignProgress.sanitizeColorMask(clearedColors);
        setBackgroundColor(INK);
        // Added first so the `FrameLayout` draws it beneath the root column.
        addView(new RouteBackdrop(context), new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout root = column();
        root.setPadding(dp(18), dp(8), dp(18), dp(10));
        addView(root, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The title takes all the width that is left through weight 1, and Back keeps a fixed 92dp
        // by 48dp.
        LinearLayout header = row();
        TextView title = label("CAMPAIGN", 10, MINT, true);
        title.setLetterSpacing(.16f);
        header.addView(title, new LinearLayout.LayoutParams(
                0, dp(48), 1));
        Button back = action("Back", PETROL, BONE, onBack);
        back.setCompoundDrawables(
                icon("back", BONE, 16), null, null, null);
        back.setCompoundDrawablePadding(dp(6));
        header.addView(back, new LinearLayout.LayoutParams(
                dp(92), dp(48)));
        root.addView(header);

        // The scroll view gets height 0 with weight 1, so it fills the space between header and
        // footer and the footer stays on screen.
        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(false);
        scrollView.setClipToPadding(false);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        LinearLayout content = column();
        content.setPadding(0, dp(4), 0, dp(16));
        scrollView.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scrollView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        TextView route = label("Lessons with I.N.K.", 31, BONE, true);
        route.setLineSpacing(0f, 0.95f);
        // `setAccessibilityHeading` exists only from API 28, so older devices skip it.
        if (Build.VERSION.SDK_INT >= 28) {
            route.setAccessibilityHeading(true);
        }
        content.addView(route);
        spacer(content, 6);
        content.addView(label("Learn the basics, then take on I.N.K.",
                14, MUTED, false));
        spacer(content, 18);

        content.addView(companionPanel(), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(136)));
        spacer(content, 19);

        LinearLayout colourHeader = row();
        colourHeader.addView(label("YOUR COLOURS", 11, BONE, true),
                new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // `bitCount` counts the set bits. For example, a mask of 0b000101 reads "2 / 6 cleared".
        TextView tally = label(Integer.bitCount(clearedColors) + " / 6 cleared",
                11, MINT, true);
        colourHeader.addView(tally);
        content.addView(colourHeader);
        spacer(content, 9);

        LinearLayout swatches = row();
        // Bit i of each mask drives stamp i. With `introducedColors` 0b000111, only the first
        // three stamps draw in colour.
        for (int i = 0; i < 6; i++) {
            ColourStamp stamp = new ColourStamp(context, i,
                    (introducedColors & (1 << i)) != 0,
                    (clearedColors & (1 << i)) != 0);
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(0, dp(52), 1);
            // The margin goes only between stamps so the first sits flush; equal weights split the
            // remaining width evenly.
            if (i > 0) {
                params.leftMargin = dp(6);
            }
            swatches.addView(stamp, params);
        }
        content.addView(swatches);
        spacer(content, 22);

        // Section headings go before lessons 0, 3 and 6, and only the later two get the 10dp gap
        // above them.
        for (int lesson = 0; lesson < CampaignProgress.LESSON_COUNT; lesson++) {
            if (lesson == 0 || lesson == 3 || lesson == 6) {
                if (lesson > 0) {
                    spacer(content, 10);
                }
                LinearLayout section = row();
                String marker = lesson == 0 ? "01 / THE BASICS"
                        : lesson == 3 ? "02 / THE FULL PALETTE" : "03 / THE DUEL";
                section.addView(label(marker, 10, MUTED, true));
                content.addView(section);
                spacer(content, 5);
            }
            // Computed once and captured by the click lambda. `LessonRow` also turns click and
            // focus off when this is false, so the check in the lambda is a second guard.
            boolean available = CampaignProgress.isAvailable(lesson, this.completed);
            // `done` covers every lesson below `completed`, and `current` only the one equal to
            // it. Once `completed` reaches `LESSON_COUNT`, no row is current.
            LessonRow row = new LessonRow(context, lesson, available,
                    lesson < this.completed, lesson == this.completed);
            // Copied into a final local because the lambda cannot capture the loop variable.
            final int lessonNumber = lesson;
            row.setOnClickListener(view -> {
                if (available) {
                    onLesson.accept(lessonNumber);
                }
            });
            content.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(87)));
        }

        spacer(content, 18);
        TextView futureLabel = label("MORE ENCOUNTERS", 10, MUTED, true);
        futureLabel.setLetterSpacing(.12f);
        content.addView(futureLabel);
        spacer(content, 7);
        content.addView(new FutureSlots(context), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(130)));

        LinearLayout footer = column();
        footer.setPadding(0, dp(10), 0, 0);
        root.addView(footer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Capped at 6, so when every lesson is finished the button reopens lesson 6 (the "THE
        // DUEL" section). For example, `completed` 3 gives 3 and `completed` 7 gives 6.
        final int primaryLesson = Math.min(this.completed, 6);
        Button primary = action(
                this.completed < CampaignProgress.LESSON_COUNT ? "Continue" : "Replay I.N.K.",
                LIME, INK,
                () -> onLesson.accept(primaryLesson));
        primary.setTextSize(19);
        primary.setCompoundDrawables(
                icon("play", INK, 21), null, null, null);
        primary.setCompoundDrawablePadding(dp(12));
        footer.addView(primary, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(58)));
        // `%02d` zero-pads the one-based number. For example, `completed` 2 yields "NEXT / 03"
        // followed by `TITLES[2]`.
        String hint = this.completed < CampaignProgress.LESSON_COUNT
                ? String.format(Locale.US, "NEXT / %02d   %s",
                primaryLesson + 1, InkTutorial.TITLES[primaryLesson])
                : "All seven lessons complete. Pick any lesson to replay.";
        TextView footerHint = label(hint, 10, MUTED, false);
        footerHint.setGravity(Gravity.CENTER);
        footerHint.setPadding(dp(3), dp(9), dp(3), 0);
        footer.addView(footerHint, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Reads `completed`, so it must run after the field is set in the constructor. The text column
     * takes the flexible width and the portrait a fixed 116dp.
     */
    private LinearLayout companionPanel() {
        LinearLayout panel = row();
        panel.setBackground(ChromaSkin.panel(PETROL, LINE, dp(16)));
        panel.setPadding(dp(17), dp(13), dp(5), dp(11));

        LinearLayout copy = column();
        copy.setGravity(Gravity.CENTER_VERTICAL);
        TextView eyebrow = label("YOUR GUIDE", 9, MINT, true);
        eyebrow.setLetterSpacing(.10f);
        copy.addView(eyebrow);
        spacer(copy, 7);
        copy.addView(label("I.N.K.", 31, BONE, true));
        spacer(copy, 6);
        copy.addView(label(completed + " / 7 lessons complete",
                12, MUTED, false));
        spacer(copy, 10);
        // The strip is 7dp tall and stretches to the column width.
        copy.addView(new ProgressStrip(getContext()),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(7)));

        panel.addView(copy, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1));

        View portrait = new Portrait(getContext());
        panel.addView(portrait, new LinearLayout.LayoutParams(
                dp(116), ViewGroup.LayoutParams.MATCH_PARENT));
        return panel;
    }

    /**
     * Converts dp to whole pixels with the display density. At density 2.75, 18dp gives 49.5 and
     * rounds to 50.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Bounds are set here because `setCompoundDrawables` uses a drawable's bounds as they stand.
     */
    private ChromaIcon icon(String name, int color, int sizeDp) {
        ChromaIcon icon = new ChromaIcon(name, color, dp(sizeDp));
        icon.setBounds(0, 0, dp(sizeDp), dp(sizeDp));
        return icon;
    }

    private LinearLayout column() {
        LinearLayout view = new LinearLayout(getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    /**
     * Rows centre their children vertically, so labels and buttons line up on a shared axis.
     */
    private LinearLayout row() {
        LinearLayout view = new LinearLayout(getContext());
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * Turning off font padding keeps text boxes tight so the dp spacers set the real gaps. A
     * strong label uses condensed bold, the rest plain sans-serif.
     */
    private TextView label(String text, float sizeSp, int color, boolean strong) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(sizeSp);
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTypeface(Typeface.create(strong ? "sans-serif-condensed"
                        : "sans-serif",
                strong ? Typeface.BOLD : Typeface.NORMAL));
        return view;
    }

    /**
     * Only the height matters. The 1px width keeps the `Space` from affecting row or column width.
     */
    private void spacer(LinearLayout parent, int heightDp) {
        parent.addView(new Space(getContext()), new LinearLayout.LayoutParams(
                1, dp(heightDp)));
    }

    private Button action(String text, int background, int textColor,
                          Runnable handler) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setTextColor(textColor);
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        // Keep a 48dp minimum touch target.
        button.setPadding(dp(15), dp(8), dp(15), dp(8));
        // `setMinimumHeight` is the `View` floor and `setMinHeight` the `TextView` one; both are
        // set so the 48dp floor holds.
        button.setMinimumHeight(dp(48));
        button.setMinHeight(dp(48));
        // Removing the state list animator stops the default press elevation change on `Button`.
        button.setStateListAnimator(null);
        // Petrol buttons get a `LINE` outline; any other fill is outlined in its own colour.
        button.setBackground(ChromaSkin.button(getContext(), background,
                background == PETROL ? LINE : background));
        button.setOnClickListener(view -> handler.run());
        return button;
    }

    /**
     * Purely decorative and hidden from accessibility. It paints a diagonal gradient plus faint
     * diagonal strokes and a corner bracket.
     */
    private final class RouteBackdrop extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);
        private Shader gradient;

        RouteBackdrop(Context context) {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth,
                                     int oldHeight) {
            // Rebuilt on every size change because the gradient's end point is the view's own
            // width and height.
            gradient = new LinearGradient(0, 0, width, height,
                    0xff14343b, INK, Shader.TileMode.CLAMP);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            paint.setShader(gradient);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            // The shader is cleared so the strokes after it use a flat colour.
            paint.setShader(null);
            // Keeps MINT's RGB and swaps its alpha for 0x10, about 6 percent opacity.
            paint.setColor((MINT & 0x00ffffff) | 0x10000000);
            // Twelve strokes start 54dp apart from y = 24dp. Each runs from 70dp left of the right
            // edge up 30dp to the edge.
            for (int i = 0; i < 12; i++) {
                float y = dp(24 + i * 54);
                canvas.drawLine(getWidth() - dp(70), y,
                        getWidth(), y - dp(30), paint);
            }
            paint.setColor(0xff416066);
            paint.setStrokeWidth(dp(1));
            // These two lines draw a small corner bracket near the top-left.
            canvas.drawLine(dp(18), dp(5), dp(42), dp(5), paint);
            canvas.drawLine(dp(18), dp(5), dp(18), dp(13), paint);
        }
    }

    /**
     * Draws one slanted segment per lesson: done segments in MINT, the current one in LIME, and
     * the rest in `LINE`.
     */
    private final class ProgressStrip extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);
        private final Path segment = new Path();

        ProgressStrip(Context context) {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Each slot is one seventh of the width, and a 3dp gap is cut from its right end. At
            // 210px wide, each slot is 30px.
            float width = getWidth() / 7f;
            float gap = dp(3);
            for (int i = 0; i < CampaignProgress.LESSON_COUNT; i++) {
                float left = i * width;
                paint.setColor(i < completed ? MINT
                        : i == completed ? LIME : LINE);
                segment.reset();
                segment.moveTo(left, 0);
                segment.lineTo(left + width - gap, 0);
                // The bottom-right corner sits 3dp further left than the top-right, which gives
                // each segment its slant.
                segment.lineTo(left + width - gap - dp(3), getHeight());
                segment.lineTo(left, getHeight());
                segment.close();
                canvas.drawPath(segment, paint);
            }
        }
    }

    /**
     * Hosts the I.N.K. figure drawn by `InkHologram`.
     */
    private final class Portrait extends View {
        private final InkHologram ink = new InkHologram(getContext());

        Portrait(Context context) {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The figure is 1.05 times the shorter side and centred, so it spills slightly past
            // the view's edges.
            float size = Math.min(getWidth(), getHeight()) * 1.05f;
            ink.draw(canvas, (getWidth() - size) / 2f,
                    (getHeight() - size) / 2f, size,
                    completed == CampaignProgress.LESSON_COUNT ? 3 : 1,
                    SystemClock.uptimeMillis(), quiet, MINT);
            // Redraws about every 40ms while shown and not quiet. Once hidden, the loop stops
            // until something else invalidates the view.
            if (!quiet && isShown()) {
                postInvalidateDelayed(40);
            }
        }
    }

    /**
     * Draws one lesson plate. The 70dp left padding leaves room for the spine and badge drawn in
     * `onDraw`, and the 30dp right padding for the arrow or lock.
     */
    private final class LessonRow extends LinearLayout {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);
        private final Path plate = new Path();
        private final Path gate = new Path();
        private final int lesson;
        private final boolean open;
        private final boolean done;
        private final boolean current;

        LessonRow(Context context, int lesson, boolean open, boolean done,
                  boolean current) {
            super(context);
            this.lesson = lesson;
            this.open = open;
            this.done = done;
            this.current = current;
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_VERTICAL);
            // `LinearLayout` skips `onDraw` by default when it has no background, and this turns
            // drawing back on.
            setWillNotDraw(false);
            setPadding(dp(70), dp(12), dp(30), dp(12));
            setEnabled(open);
            setClickable(open);
            setFocusable(open);
            setMinimumHeight(dp(72));
            // The ripple is masked by a white chamfered panel, so the press effect follows the
            // rounded shape.
            setForeground(new RippleDrawable(ColorStateList.valueOf(0x287aefd2),
                    null, ChromaSkin.panel(Color.WHITE, Color.WHITE, dp(13))));

            TextView title = label(InkTutorial.TITLES[lesson],
                    21, open ? BONE : 0xff829a9e, true);
            // Both text children are hidden from accessibility, so screen readers hear only the
            // combined row description set below.
            title.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(title);
            TextView goal = label(CampaignProgress.goalLabel(lesson),
                    12, open ? MUTED : 0xff667e83, false);
            goal.setPadding(0, dp(5), 0, 0);
            goal.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(goal);
            setContentDescription(String.format(Locale.US,
                    "Lesson %d. %s. %s. %s", lesson + 1,
                    InkTutorial.TITLES[lesson],
                    CampaignProgress.goalLabel(lesson),
                    done ? "Complete. Replay."
                            : open ? "Available." : "Locked."));
            setAccessibilityDelegate(new AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(
                        View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    // Open rows are announced as buttons and locked ones as plain views.
                    info.setClassName((open ? Button.class : View.class)
                            .getName());
                }
            });
        }

        /**
         * Pressed and focused states change the plate colours in `onDraw`, so each state change
         * forces a redraw.
         */
        @Override
        protected void drawableStateChanged() {
            super.drawableStateChanged();
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Children draw after `onDraw`, so the plate painted here sits behind the title and
            // goal text.
            super.onDraw(canvas);
            float width = getWidth();
            float height = getHeight();
            float spineX = dp(24);
            float centreY = height / 2f;
            float plateLeft = dp(53);
            float cut = dp(12);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            paint.setColor(done ? 0xff5da595 : LINE);
            // The spine is skipped above the first lesson and below lesson 6. A 15dp gap either
            // side of centre leaves room for the badge.
            if (lesson > 0) {
                canvas.drawLine(spineX, 0, spineX,
                        centreY - dp(15), paint);
            }
            if (lesson < 6) {
                canvas.drawLine(spineX, centreY + dp(15),
                        spineX, height, paint);
            }
            paint.setColor(current ? MINT : done ? 0xff4f8e84 : LINE);
            canvas.drawLine(spineX + dp(14), centreY,
                    plateLeft, centreY, paint);

            // The plate is inset 5dp top and bottom, with the top-right and bottom-left corners
            // chamfered by 12dp.
            plate.reset();
            plate.moveTo(plateLeft, dp(5));
            plate.lineTo(width - cut, dp(5));
            plate.lineTo(width - dp(2), dp(5) + cut);
            plate.lineTo(width - dp(2), height - dp(5));
            plate.lineTo(plateLeft + cut, height - dp(5));
            plate.lineTo(plateLeft, height - dp(5) - cut);
            plate.close();
            paint.setStyle(Paint.Style.FILL);
            // Fill colour is chosen in order: pressed first, then current, then open, then locked.
            paint.setColor(isPressed() ? 0xff25464c
                    : current ? 0xff1c3a40
                    : open ? PETROL : 0xff102127);
            canvas.drawPath(plate, paint);
            paint.setStyle(Paint.Style.STROKE);
            // Focus thickens the border to 2dp and turns it MINT, so keyboard focus is visible.
            paint.setStrokeWidth(dp(isFocused() ? 2 : 1));
            paint.setColor(current || isFocused() ? MINT
                    : open ? LINE : 0xff293e45);
            canvas.drawPath(plate, paint);

            // The badge is a diamond with a 15dp radius, centred where the spine meets the row's
            // midline.
            gate.reset();
            float badgeRadius = dp(15);
            gate.moveTo(spineX, centreY - badgeRadius);
            gate.lineTo(spineX + badgeRadius, centreY);
            gate.lineTo(spineX, centreY + badgeRadius);
            gate.lineTo(spineX - badgeRadius, centreY);
            gate.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(done ? MINT : current ? LIME : INK);
            canvas.drawPath(gate, paint);
            paint.setStyle(Paint.Style.STROKE);
            // Open and current gives LIME, open gives MINT, and locked gives `LINE`.
            paint.setColor(open ? current ? LIME : MINT : LINE);
            paint.setStrokeWidth(dp(1));
            canvas.drawPath(gate, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(done || current ? INK
                    : open ? BONE : 0xff789095);
            paint.setTypeface(Typeface.create("sans-serif-condensed",
                    Typeface.BOLD));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(dp(11));
            // A done lesson shows a tick. Otherwise the two-digit number is drawn, with its
            // baseline 4dp below centre so it sits roughly in the middle.
            if (done) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                canvas.drawLine(spineX - dp(5), centreY,
                        spineX - dp(1), centreY + dp(4), paint);
                canvas.drawLine(spineX - dp(1), centreY + dp(4),
                        spineX + dp(6), centreY - dp(5), paint);
            } else {
                canvas.drawText(String.format(Locale.US, "%02d", lesson + 1),
                        spineX, centreY + dp(4), paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1.5f));
            paint.setColor(open ? MINT : 0xff667e83);
            float arrowX = width - dp(16);
            // Open rows get a chevron. Locked ones get a padlock: a small rounded body plus a
            // 180-degree arc from 180 degrees, the top half, as the shackle.
            if (open) {
                canvas.drawLine(arrowX - dp(3), centreY - dp(4),
                        arrowX + dp(1), centreY, paint);
                canvas.drawLine(arrowX + dp(1), centreY,
                        arrowX - dp(3), centreY + dp(4), paint);
            } else {
                canvas.drawRoundRect(arrowX - dp(4), centreY,
                        arrowX + dp(3), centreY + dp(6),
                        dp(1), dp(1), paint);
                canvas.drawArc(arrowX - dp(3), centreY - dp(5),
                        arrowX + dp(2), centreY + dp(3),
                        180, 180, false, paint);
            }
            // Fill is restored because the paint carries its style into the next draw.
            paint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Two placeholder tiles, enemy and boss, described to accessibility as one unavailable item.
     */
    private final class FutureSlots extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);
        private final Path crown = new Path();

        FutureSlots(Context context) {
            super(context);
            setContentDescription("Future enemy and boss encounters. Unavailable.");
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            float gap = dp(9);
            // Two equal tiles share the width, less one 9dp gap. At 309px wide with a 9px gap,
            // each tile is 150px.
            float tile = (width - gap) / 2f;
            for (int i = 0; i < 2; i++) {
                float left = i * (tile + gap);
                float cx = left + tile / 2f;
                paint.setColor(0xff0d2229);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(left, 0, left + tile, height, paint);
                paint.setColor(LINE);
                paint.setStrokeWidth(dp(1));
                paint.setStyle(Paint.Style.STROKE);
                // The top edge stops 12dp early and then drops diagonally, chamfering the
                // top-right corner.
                canvas.drawLine(left, 0, left + tile - dp(12), 0, paint);
                canvas.drawLine(left + tile - dp(12), 0,
                        left + tile, dp(12), paint);
                canvas.drawLine(left, height, left + tile, height, paint);

                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xff040d12);
                // The boss head is larger at 17dp and gets a crown above it. Positions are
                // fractions of the height, so silhouettes scale with the view.
                canvas.drawCircle(cx, height * .35f,
                        dp(i == 1 ? 17 : 14), paint);
                canvas.drawRoundRect(cx - dp(28), height * .53f,
                        cx + dp(28), height * .77f, dp(11), dp(11), paint);
                if (i == 1) {
                    crown.reset();
                    crown.moveTo(cx - dp(15), height * .27f);
                    crown.lineTo(cx - dp(23), height * .10f);
                    crown.lineTo(cx, height * .18f);
                    crown.lineTo(cx + dp(23), height * .10f);
                    crown.lineTo(cx + dp(15), height * .27f);
                    crown.close();
                    canvas.drawPath(crown, paint);
                }
                paint.setColor(MUTED);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTypeface(Typeface.create("sans-serif-condensed",
                        Typeface.BOLD));
                paint.setTextSize(dp(10));
                canvas.drawText(i == 0 ? "ENEMY" : "BOSS",
                        cx, height - dp(9), paint);
            }
        }
    }

    /**
     * One colour slot. It is filled from `GameView.COLORS` only once introduced, and each index
     * has its own glyph, so slots differ even without hue.
     */
    private final class ColourStamp extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);
        private final Path tile = new Path();
        private final int index;
        private final boolean available;
        private final boolean cleared;

        ColourStamp(Context context, int index, boolean available,
                    boolean cleared) {
            super(context);
            this.index = index;
            this.available = available;
            this.cleared = cleared;
            // The description reads, for example, "Gold, introduced, cleared" or "Violet, locked".
            setContentDescription(COLOUR_NAMES[index]
                    + (available ? ", introduced" : ", locked")
                    + (cleared ? ", cleared" : ""));
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            float inset = dp(2);
            float cut = dp(7);
            tile.reset();
            tile.moveTo(inset, inset);
            tile.lineTo(width - cut, inset);
            tile.lineTo(width - inset, cut);
            tile.lineTo(width - inset, height - inset);
            tile.lineTo(cut, height - inset);
            tile.lineTo(inset, height - cut);
            tile.close();

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(available ? GameView.COLORS[index] : 0xff20363d);
            canvas.drawPath(tile, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            paint.setColor(available ? 0x44ffffff : LINE);
            canvas.drawPath(tile, paint);

            paint.setColor(available ? INK : 0xff789095);
            paint.setStrokeWidth(dp(2));
            float cx = width / 2f;
            float cy = height * .43f;
            float r = Math.min(width, height) * .14f;
            // The `default` branch covers index 5, drawn as two horizontal bars.
            switch (index) {
                case 0:
                    canvas.drawCircle(cx, cy, r, paint);
                    break;
                case 1:
                    canvas.drawLine(cx - r, cy, cx + r, cy, paint);
                    canvas.drawLine(cx, cy - r, cx, cy + r, paint);
                    break;
                case 2:
                    canvas.drawLine(cx - r, cy + r, cx, cy - r, paint);
                    canvas.drawLine(cx, cy - r, cx + r, cy + r, paint);
                    canvas.drawLine(cx - r, cy + r, cx + r, cy + r, paint);
                    break;
                case 3:
                    canvas.drawRect(cx - r, cy - r, cx + r, cy + r, paint);
                    break;
                case 4:
                    canvas.drawLine(cx - r, cy - r, cx + r, cy + r, paint);
                    canvas.drawLine(cx + r, cy - r, cx - r, cy + r, paint);
                    break;
                default:
                    canvas.drawLine(cx - r, cy - r, cx + r, cy - r, paint);
                    canvas.drawLine(cx - r, cy + r, cx + r, cy + r, paint);
                    break;
            }
            // A cleared slot gets a tick. Otherwise it gets a faint dot, dimmer when locked.
            if (cleared) {
                paint.setStrokeWidth(dp(1.6f));
                canvas.drawLine(cx - dp(4), height - dp(11),
                        cx - dp(1), height - dp(8), paint);
                canvas.drawLine(cx - dp(1), height - dp(8),
                        cx + dp(5), height - dp(14), paint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                // `setAlpha` changes only the alpha of the current colour, and it is put back to
                // 255 right after the dot is drawn.
                paint.setAlpha(available ? 120 : 70);
                canvas.drawCircle(cx, height - dp(10), dp(1.5f), paint);
                paint.setAlpha(255);
            }
            paint.setStyle(Paint.Style.FILL);
        }
    }
}

/*
 * Static rules for the lesson campaign: per-lesson colour counts, goal targets and labels, which
 * lessons are unlocked and which colours are open. With a completed count c, lessons 0 to c are
 * playable, and c grows only when lesson c itself is finished.
 */
package com.alrenex.chromalink;

public final class CampaignProgress {
    public static final int LESSON_COUNT = 7;
    public static final int BASE_COLOR_MASK = 0x3F;
    public static final boolean UNIQUE_BLOCKS_ENABLED = false;

    /**
     * These three arrays are indexed together through clampLesson, so out-of-range lessons read
     * the nearest end.
     */
    private static final int[] COLORS = {3, 3, 3, 4, 5, 6, 6};
    private static final int[] TARGETS = {4, 2, 1, 12, 16, 20, 1};
    private static final String[] GOALS = {
            "Clear 4 blocks",
            "Make a 2-step chain",
            "Break 1 grey block",
            "Clear 12 blocks",
            "Clear 16 blocks",
            "Clear 20 blocks",
            "Beat I.N.K."};

    private CampaignProgress() {}

    public static int clampLesson(int lesson) {
        return Math.max(0, Math.min(LESSON_COUNT - 1, lesson));
    }

    public static int clampCompleted(int completed) {
        return Math.max(0, Math.min(LESSON_COUNT, completed));
    }

    public static int colorsForLesson(int lesson) {
        return COLORS[clampLesson(lesson)];
    }

    public static int goalTarget(int lesson) {
        return TARGETS[clampLesson(lesson)];
    }

    public static String goalLabel(int lesson) {
        return GOALS[clampLesson(lesson)];
    }

    public static boolean isAvailable(int lesson, int completed) {
        return lesson >= 0 && lesson < LESSON_COUNT && lesson <= clampCompleted(completed);
    }

    public static int completeLesson(int completed, int lesson) {
        int available = clampCompleted(completed);
        // Replaying an earlier lesson leaves the count unchanged; e.g. completed 2 with lesson 2
        // gives 3, with lesson 1 stays 2.
        return lesson == available && lesson < LESSON_COUNT ? available + 1 : available;
    }

    public static int availableColorMask(int completed) {
        // The colour count is clamped to 3..6, so completed 0 gives mask 7 and completed 5 gives
        // 31.
        int colors = Math.max(3, Math.min(6, clampCompleted(completed)));
        return (1 << colors) - 1;
    }

    public static int sanitizeColorMask(int mask) {
        return mask & BASE_COLOR_MASK;
    }
}

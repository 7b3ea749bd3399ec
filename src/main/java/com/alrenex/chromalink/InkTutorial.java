/*
 * Holds the fixed text for a seven-step tutorial given by the character I.N.K. The same step index
 * selects the step's title, its intro line and its completion line, with out-of-range indexes
 * clamped to the first or last step. `expansion` cycles through joke readings of the name, and
 * `retry` returns a single fixed retry line.
 */
package com.alrenex.chromalink;

public final class InkTutorial
{
        /**
         * Public and index-aligned with `LINES` and `AFTER`; each array has seven entries, one per
         * step.
         */
        public static final String[] TITLES={"Match four","Build a chain","Break grey junk","Four colours","Five colours","All six colours","Play I.N.K."};
        private static final String[] LINES={
                        "I'm I.N.K. I'll show you the basics before we play. Swipe down to drop this pair onto the coral blocks. Four of the same colour clear when their edges touch.",
                        "Move this pair right once, then drop it upright. The coral clears and the blue falls into place for another match. That's a chain: one clear setting off another. Handy when you're trying to make a mess of my board.",
                        "Grey blocks are junk. You can't match them, but clearing a colour next to them breaks them. Drop this pair where it is and watch what happens.",
                        "Here's the fourth colour. Pairs fall on their own now, so don't let the stack reach the top. Drag to move, tap to turn and swipe down to drop. Clear twelve blocks to continue.",
                        "Five colours now. Check the next three pairs before you drop, and try to leave room for them. Clear sixteen blocks this time.",
                        "That's all six colours. Each has a different symbol too, if that helps. Clear twenty blocks and then we'll have a proper match.",
                        "My turn. Your clears cancel incoming junk first, then send what's left to me. Chains send more. You'll get one pair to respond before an attack lands, so keep an eye on your stack."
        };
        private static final String[] AFTER={
                        "There you go. Four touching blocks, gone.",
                        "Two clears from one drop. Try setting up a chain of your own next time.",
                        "There. Much tidier. A clear next to junk will break it.",
                        "Four colours down. Ready for another?",
                        "Nice. There's one more colour to add.",
                        "You've got the full set. Let's see what you can do against me.",
                        "Alright, you got me. I was going easy on you. Mostly."
        };
        /**
         * Joke name expansions, chosen in rotation by `expansion`.
         */
        private static final String[] NAMES={"I.N.K. — Incredibly Nimble Know-it-all","I.N.K. — I Never Knock blocks over. Much.",
                        "I.N.K. — Inky, Notorious, Knowledgeable","I.N.K. — I Need to Know if you're ready","I.N.K. — I Never Know what it stands for"};
        private InkTutorial(){}
        /**
         * Wraps any index, including negatives, so -1 gives the last entry and 7 gives the third.
         */
        public static String expansion(int index){return NAMES[Math.floorMod(index,NAMES.length)];}
        /**
         * Clamps rather than wraps, e.g. 9 gives the final step's line and -2 gives the first.
         */
        public static String intro(int index){return LINES[Math.max(0,Math.min(LINES.length-1,index))];}
        /**
         * Clamps the same way as `intro`, so a step index past the end reuses the last completion
         * line.
         */
        public static String cleared(int index){return AFTER[Math.max(0,Math.min(AFTER.length-1,index))];}
        public static String retry(){return "Let’s try that again. Leave some room at the top for the next pair.";}
}

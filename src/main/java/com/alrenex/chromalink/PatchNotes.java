/*
 * Holds the in-app release notes as constant string tables. Each section is an inner string array
 * beginning with a short title and followed by one or more sentences. HISTORY pairs each table
 * with a version and date, listed from the newest entry to the oldest.
 */
package com.alrenex.chromalink;

final class PatchNotes {
    /**
     * Used as the version of the first HISTORY entry; it is a separate value from
     * OnlineTransport.VERSION.
     */
    static final String VERSION = "0.1.3a";
    static final String DATE = "27 October 2026";

    /**
     * Holds a single section with three sentences after its title.
     */
    static final String[][] SECTIONS = {
        {"App review files", "The APK now includes readable permissions, package details, app source and bytecode disassembly for people reviewing the build.",
            "Share the text file, ZIP or installed APK from Settings → App review files. Saves and settings aren’t included.",
            "Review files are also available before installation. They help with inspection; they don’t certify the app as safe."}
    };

    /**
     * The final section here has only one sentence after its title.
     */
    static final String[][] PACING_SECTIONS = {
        {"Pacing", "Duel and Endless get faster throughout the round, even without clears.",
            "Easy, Normal and Spicy affect the whole run. I.N.K. reacts faster and puts more weight on chains and setup as the round goes on."},
        {"I.N.K.", "I.N.K. now moves and turns through legal inputs, with the same gravity as you. She no longer jumps straight to a planned landing.",
            "In Duel, she plans from her own board and current pair. Both boards use the same clear, junk and scoring rules."},
        {"Music", "Tracks can change during a round. Each gets at least 90 seconds and a full playthrough before the next change is requested.",
            "Changes use a gradual fade. Picking a song yourself or turning off track changes still takes priority."},
        {"Screen layout", "On taller screens, I.N.K. and the next pairs move above the board to leave less unused space below it."}
    };

    static final String[][] PREVIOUS_SECTIONS = {
        {"Touch controls", "The bottom buttons are gone, leaving more room for the board.",
            "Sideways drags respond sooner. Turning and dropping are less likely to get mixed up with a drag.",
            "Tap to turn. Flick down to drop. For a slower descent, drag down and hold.",
            "Screen-reader actions still cover moving, turning, lowering and dropping."},
        {"Twirl", "Twirl has its own dial in the top bar, with a recharge ring and a bigger spin animation.",
            "You can put it on either side in Settings. Less motion replaces the spin with a brief outline."},
        {"Fixes", "Gestures end when the pair locks, or when you let go, pause or open a menu.",
            "The game creates fewer temporary objects when checking moves and planning I.N.K.’s turns.",
            "Fixed an automatic track change that could override a song you had just picked.",
            "Fixed new pairs briefly sliding in from the previous pair’s position after online catch-up.",
            "Online matches stop collecting held inputs during a connection stall and show a waiting message until play catches up."}
    };

    /**
     * All three entries share DATE. The section arrays are stored by reference, not copied, so
     * changing an inner array also changes what an Entry holds.
     */
    static final Entry[] HISTORY = {
        new Entry(VERSION, DATE, SECTIONS),
        new Entry("0.1.2a", DATE, PACING_SECTIONS),
        new Entry("0.1.1a", DATE, PREVIOUS_SECTIONS)
    };

    /**
     * Private so the class serves only as a holder for static tables.
     */
    private PatchNotes() {}

    /**
     * Plain immutable-reference holder with no validation; null or empty arrays are stored as
     * given.
     */
    static final class Entry {
        final String version;
        final String date;
        final String[][] sections;

        Entry(String version, String date, String[][] sections) {
            this.version = version;
            this.date = date;
            this.sections = sections;
        }
    }
}

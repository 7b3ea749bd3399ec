/*
 * Runs the whole game UI in one activity, building every screen in code under a root FrameLayout:
 * a base layer holds the current scene (home, campaign map, lobby or a round) and an optional
 * overlay holds the open sheet, such as pause, settings or results. A round wraps a GameEngine in
 * a GameView. The view's per-frame host callback pumps any OnlineMatch, feeds pressure to the
 * audio and records the result once the engine reports that the game has ended. Options and
 * progress are read from SharedPreferences in onCreate and written back as they change. Lifecycle
 * callbacks, audio-focus changes and a noisy-route receiver set foreground, audioFocused and
 * routeMuted, and syncSound combines these three to suspend or resume ArcadeAudio; interruptions
 * pause solo rounds and can end online ones. A repeating handler task keeps the track shown on
 * screen in step with the audio engine.
 */
package com.alrenex.chromalink;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Opaque ARGB palette shared by the screen builders and the inner views below.
     */
    static final int NAVY = 0xFF07191E;
    static final int PANEL = 0xFF102B32;
    static final int CYAN = 0xFF8CF0D4;
    static final int CORAL = 0xFFFF896E;
    static final int LIME = 0xFFD8F46C;
    static final int WHITE = 0xFFF2EEDB;
    static final int MUTED = 0xFF9FB4B2;

    /**
     * MODES, MODE_NAMES and MODE_COPY are parallel arrays indexed by selectedMode. refreshPaces,
     * showPlaySelect and the start button test selectedMode against 2 and 3 by position, so they
     * rely on DAILY sitting at index 2 and PRACTICE at index 3.
     */
    private static final GameEngine.Mode[] MODES = {GameEngine.Mode.DUEL, GameEngine.Mode.ENDLESS,
        GameEngine.Mode.DAILY, GameEngine.Mode.PRACTICE};
    private static final String[] MODE_NAMES = {
        "I.N.K. Duel", "Endless", "Daily Run", "Practice"};
    private static final String[] MODE_COPY = {
        "Clear blocks, send junk and outlast I.N.K.",
        "Keep the stack down and beat your best.",
        "The same pieces all day. How far can you get?",
        "Set up chains without the timer."};

    /**
     * Identifies the overlay that is currently open; NONE means only the base scene is showing.
     * openSheet, handleBack and the input guards branch on this value.
     */
    private enum Sheet { NONE, PLAY, PAUSE, SETTINGS, HELP, RESULT, TUTORIAL, JUKEBOX,
        PATCH_NOTES, MULTIPLAYER, APP_REVIEW }

    private ArcadeAudio audio;
    private SharedPreferences prefs;
    private FrameLayout root, base, overlay;
    private GameView arena;
    private GameEngine game;
    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    private OnBackInvokedCallback backCallback;
    private Sheet sheet = Sheet.NONE;
    /**
     * recorded makes sure a round's result is stored and shown once; routeMuted is set by the
     * noisy-route receiver and cleared by the next touch or gesture; sheetOpenedFromRunning and
     * interruptionWhileSheet decide whether leaving a sheet resumes play.
     */
    private boolean inGame, recorded, newBest, rotateTracks = true, music = true,
        effects = true, muted, lowMotion, haptics = true, leftHanded, foreground,
        audioFocused, routeMuted, noisyRegistered, sheetOpenedFromRunning,
        interruptionWhileSheet, onlineRound, onlineResultVerified, campaignMap;
    /**
     * Remembers how the last online match ended, so showPause and showResult can rebuild the same
     * result sheet later.
     */
    private String onlineEndReason = "";
    /**
     * Remember the selected tab, so a settings or jukebox sheet that rebuilds itself reopens on
     * the same tab.
     */
    private int settingsTab, jukeboxTab;
    /**
     * track indexes ArcadeAudio.TRACK_IDS and songTitles; difficulty stays within 0..2 and
     * activeCampaignLesson within 0..6 through the clamps applied where they are set.
     */
    private int track, selectedMode, difficulty = 1, activeCampaignLesson;
    /** The last cleared-colour mask written to preferences for this round. */
    private int campaignSavedMask;
    private float musicVolume = 0.82f, effectsVolume = 0.8f;
    /**
     * A single stage scene supplies the menu backdrop, the hero accent colour, the InkView
     * portrait tint and the arena's background.
     */
    private final StageScene stage = new StageScene();
    /**
     * Main-thread handler that runs the soundtrack poll and the deferred result sheet.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Difficulty buttons of the open play sheet, kept so refreshPaces can restyle them; cleared
     * before each rebuild so no stale buttons remain.
     */
    private final ArrayList<Button> homePaces = new ArrayList<>();
    private LinearLayout roundHeader;
    private TwirlButton twirlButton;
    private MultiplayerScreen multiplayerScreen;
    private OnlineTransport onlineTransport;
    private OnlineMatch onlineMatch;
    private TextView onlineCaption;
    private TextView paceHint;
    /**
     * Seed of the current round, reused by retryRound and decoded by finishRound for the daily
     * score key.
     */
    private long roundSeed;
    /**
     * trackCards, trackMarks and trackCardIndices are parallel lists: entry i is a jukebox card,
     * its play marker and the track index it shows. closeSheet clears all three, so
     * refreshTrackCards never touches views that have left the screen.
     */
    private final ArrayList<View> trackCards = new ArrayList<>();
    private final ArrayList<TextView> trackMarks = new ArrayList<>();
    private final ArrayList<Integer> trackCardIndices = new ArrayList<>();
    /**
     * Start empty; readTrackDetails fills them in onCreate before any screen reads a title.
     */
    private String[] songTitles = new String[0];
    private String[] songDetails = new String[0];

    /**
     * Fires when audio is about to switch to the speaker, for example when headphones are pulled.
     * Sound stays suspended through routeMuted until the player touches a control or plays a move.
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            routeMuted = true;
            pauseForInterruption();
            syncSound();
        }
    };

    /** While in the foreground, keeps the stage and the track views in step with
     * the track the audio engine is playing or has been asked to play. */
    private final Runnable soundtrackUi = new Runnable() {
        @Override public void run() {
            // The task reposts itself only while the activity is in the foreground; onPause also
            // removes it, so at most one poll loop runs.
            if (!foreground || audio == null) return;
            audio.setAutomaticChangeAllowed(true);
            long now = SystemClock.uptimeMillis();
            stage.setTrack(audio.currentTrack(), now);
            int requested = audio.requestedTrack();
            // The engine may move to another track on its own, such as when rotation is on. The
            // new index is saved and the jukebox cards are restyled to match.
            if (track != requested) {
                track = requested;
                saveOptions();
                refreshTrackCards();
            }
            // This also invalidates menu backdrops and InkViews, so they redraw at the poll rate.
            refreshStageViews(root);
            // Polls every 50 ms, or every 150 ms when Less motion is on.
            handler.postDelayed(this, lowMotion ? 150 : 50);
        }
    };

    /**
     * Receives the new value of a toggle card after each tap.
     */
    private interface Toggle { void set(boolean value); }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        stage.loadTexture(this);
        prefs = getSharedPreferences("chromalink.mobile.v1", MODE_PRIVATE);
        rotateTracks = prefs.getBoolean("rotateTracks", true);
        music = prefs.getBoolean("music", true);
        effects = prefs.getBoolean("effects", true);
        muted = prefs.getBoolean("muted", false);
        lowMotion = prefs.getBoolean("lowMotion", false);
        haptics = prefs.getBoolean("haptics", true);
        leftHanded = prefs.getBoolean("leftHanded", false);
        // Clamps a stored difficulty into 0..2; a corrupt value such as 7 becomes 2 and -1 becomes
        // 0.
        difficulty = Math.max(0, Math.min(2, prefs.getInt("difficulty", 1)));
        musicVolume = clamp(prefs.getFloat("musicVolume", 0.82f));
        effectsVolume = clamp(prefs.getFloat("effectsVolume", 0.8f));
        // Transparent bars with contrast enforcement turned off let the stage backdrop draw behind
        // the system bars.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= 29) {
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            // Lets the layout extend into the display cutout; applySafeInsets then pads the
            // content back out of it.
            attrs.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= 30
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attrs);
        }
        root = new FrameLayout(this);
        root.setBackgroundColor(NAVY);
        // The window draws edge to edge and applySafeInsets turns the insets into root padding by
        // hand; returning the insets unchanged leaves them visible to the children as well.
        root.setFitsSystemWindows(false);
        setContentView(root);
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            applySafeInsets(insets);
            return insets;
        });
        // Posted so the insets are requested again once the root is attached, which runs the
        // listener for the first layout.
        root.post(root::requestApplyInsets);
        audio = new ArcadeAudio(this);
        int[] availableTracks = audio.activeTrackIndices();
        // The default track is the first active track, or the track with the id checked below when
        // that id is present. An empty active list falls back to index 0.
        int fallbackTrack = availableTracks.length > 0 ? availableTracks[0] : 0;
        for (int i = 0; i < ArcadeAudio.TRACK_IDS.length; i++) {
            if ("inkspill-overture".equals(ArcadeAudio.TRACK_IDS[i])) {
                fallbackTrack = i;
                break;
            }
        }
        int storedTrack = prefs.getInt("track", fallbackTrack);
        String storedId = prefs.getString("trackId", "");
        // Older saves may hold only an index. The stored policy number tells restoredTrack how to
        // read that index.
        int previousPolicy = prefs.getInt("musicRotationPolicy", 0);
        int requested = restoredTrack(storedId, storedTrack, previousPolicy,
            ArcadeAudio.TRACK_IDS, fallbackTrack);
        // The audio engine gets the final say on the starting track, given the rotation setting
        // and the old policy.
        track = audio.initialTrack(requested, rotateTracks, previousPolicy);
        // Store the restored track by id and mark the saved state with the current policy.
        prefs.edit().putInt("track", track)
            .putString("trackId", ArcadeAudio.TRACK_IDS[track])
            .putInt("musicRotationPolicy", 5).apply();
        // Must run before showHome, which indexes songTitles for the now-playing label.
        readTrackDetails();
        // Pushes the saved options to the engine before the first track is selected.
        applySound();
        audio.selectTrack(track);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            .setOnAudioFocusChangeListener(change -> {
                // Regaining focus only updates the suspend state; play is not resumed here.
                if (change == AudioManager.AUDIOFOCUS_GAIN) {
                    audioFocused = true;
                    syncSound();
                } else if (change < 0) {
                    audioFocused = false;
                    pauseForInterruption();
                    syncSound();
                }
            }).build();
        // From API 33 back navigation goes through this dispatcher; onBackPressed covers older
        // releases, and both lead to handleBack.
        if (Build.VERSION.SDK_INT >= 33) {
            backCallback = this::handleBack;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
        }
        showHome();
    }

    private static float clamp(float value) {
        // Non-finite values such as NaN become 0, and other values are clamped into [0, 1]: 1.3
        // becomes 1 and -0.2 becomes 0.
        return Float.isFinite(value) ? Math.max(0, Math.min(1, value)) : 0;
    }

    /** Restores the saved track by its id, falling back to the stored index for
     * saves without one, and to the given default when neither is valid. */
    static int restoredTrack(String storedId, int previousIndex, int policyVersion,
                             String[] available, int fallbackIndex) {
        // With no tracks there is no valid index, so 0 is returned whatever was stored.
        if (available == null || available.length == 0) return 0;
        // An out-of-range default is replaced by 0, so every path below returns an index inside
        // available.
        int fallback = fallbackIndex >= 0 && fallbackIndex < available.length
            ? fallbackIndex : 0;
        // A saved id takes priority over the index; an id that matches no current track returns
        // the default even when the stored index would be valid.
        if (storedId != null && !storedId.isEmpty()) {
            // Older saves may carry renamed ids; map them to the current ones.
            String id = storedId.equals("flow-full-tilt")
                ? "full-tilt" : storedId.equals("flow-pixel-parade")
                ? "pixel-parade" : storedId;
            for (int i = 0; i < available.length; i++) {
                if (available[i].equals(id)) return i;
            }
            return fallback;
        } else {
            // Only saves marked with policy 2 have their index remapped through this table: for
            // example index 5 becomes 2, and any index of 11 or more returns the default.
            if (policyVersion == 2) {
                int[] legacyToCurrent = {0, 1, 2, 3, 4, 2, 4, 5, 6, 7, 8};
                if (previousIndex < 0 || previousIndex >= legacyToCurrent.length) return fallback;
                previousIndex = legacyToCurrent[previousIndex];
            }
            // The index, remapped or not, is kept only if it fits the current list; otherwise the
            // default is returned.
            return previousIndex >= 0 && previousIndex < available.length
                ? previousIndex : fallback;
        }
    }

    private int completedLessons() {
        // Reads the completed-lesson count and passes it through CampaignProgress so an
        // out-of-range stored value is clamped.
        return CampaignProgress.clampCompleted(prefs.getInt("campaign.completed", 0));
    }

    /** Merges the colours cleared in the current campaign round into the saved
     * mask, writing only when the round's mask has changed. */
    private void saveCampaignColours() {
        if (game == null || game.mode != GameEngine.Mode.CAMPAIGN) return;
        int cleared = game.clearedColorMask();
        // The frame callback calls this on every frame, so nothing is written until the round's
        // mask changes.
        if (cleared == campaignSavedMask) return;
        campaignSavedMask = cleared;
        // ORs in the stored mask, so colours cleared in earlier rounds are never dropped: stored
        // 0b0101 with cleared 0b0011 gives 0b0111 before sanitising.
        prefs.edit().putInt("campaign.clearedColours", CampaignProgress.sanitizeColorMask(
            cleared | prefs.getInt("campaign.clearedColours", 0))).apply();
    }

    private void showCampaign() {
        // Called before game is set to null, so colours cleared in the round being left are kept.
        saveCampaignColours();
        if (arena != null) { arena.stop(); arena = null; }
        game = null;
        inGame = false;
        campaignMap = true;
        newBase();
        base.addView(new MenuBackdrop(this), new FrameLayout.LayoutParams(-1, -1));
        int completed = completedLessons();
        // The colours on offer on the map follow from how many lessons are complete.
        int available = CampaignProgress.availableColorMask(completed);
        int cleared = CampaignProgress.sanitizeColorMask(
            prefs.getInt("campaign.clearedColours", 0));
        // The map's callbacks start a lesson or go back home, each giving touch feedback first.
        base.addView(new CampaignScreen(this, completed, available, cleared, lowMotion,
            lesson -> { touchFeedback(root); startCampaignLesson(lesson); },
            () -> { touchFeedback(root); showHome(); }), new FrameLayout.LayoutParams(-1, -1));
        updateImmersive(true);
        audio.returnToMenu();
        syncSound();
    }

    private void startCampaignLesson(int lesson) {
        // A requested lesson outside 0..6 is clamped; 9 becomes 6.
        activeCampaignLesson = Math.max(0, Math.min(6, lesson));
        // A fixed seed per lesson keeps every lesson reproducible.
        startRound(GameEngine.Mode.CAMPAIGN, activeCampaignLesson + 4804171L);
        // The tutorial sheet opens straight after the round is built, and openSheet pauses it, so
        // the board waits until the player taps Play.
        showTutorial();
    }

    private void tutorialPortrait(LinearLayout target, int expression) {
        target.addView(new InkView(this, expression), new LinearLayout.LayoutParams(-1, dp(122)));
        gap(target, 8);
        // Each presentation advances the visit count, wrapping before it overflows.
        int visit = prefs.getInt("campaign.inkVisit", 0);
        // The count read above is the one shown; the stored count moves one ahead, and
        // Integer.MAX_VALUE wraps to 0 instead of overflowing.
        prefs.edit().putInt("campaign.inkVisit",
            visit == Integer.MAX_VALUE ? 0 : visit + 1).apply();
        // The line of text under the portrait is chosen by the visit count, so it can differ from
        // one presentation to the next.
        TextView expansion = text(InkTutorial.expansion(visit), 16, CYAN, true);
        expansion.setGravity(Gravity.CENTER);
        target.addView(expansion);
        gap(target, 16);
    }

    private void showTutorial() {
        // Outside a campaign round there is no lesson to introduce, so nothing opens.
        if (game == null || game.mode != GameEngine.Mode.CAMPAIGN) return;
        LinearLayout sheet = openSheet(Sheet.TUTORIAL, "I.N.K.",
            InkTutorial.TITLES[activeCampaignLesson]);
        tutorialPortrait(sheet, 1);
        TextView copy = text(InkTutorial.intro(activeCampaignLesson), 17, WHITE, false);
        copy.setLineSpacing(dp(4), 1);
        sheet.addView(copy);
        gap(sheet, 18);
        LinearLayout footer = footerOf(sheet);
        // Play resumes the round that openSheet paused.
        footer.addView(button("Play", LIME, NAVY, this::resumeRound),
            new LinearLayout.LayoutParams(-1, dp(56)));
        gap(footer, 8);
        footer.addView(button("Campaign", PANEL, MUTED, this::showCampaign),
            new LinearLayout.LayoutParams(-1, dp(48)));
    }

    private void showCampaignResult() {
        // finishRound and onResume can both reach this, so a result that is already open is not
        // built twice.
        if (sheet == Sheet.RESULT) return;
        LinearLayout sheet = openSheet(Sheet.RESULT, "I.N.K.",
            game.won ? "Lesson complete" : "Try again");
        tutorialPortrait(sheet, game.won ? 3 : 0);
        TextView copy = text(game.won ? InkTutorial.cleared(activeCampaignLesson)
            : InkTutorial.retry(), 18, WHITE, false);
        copy.setLineSpacing(dp(4), 1);
        sheet.addView(copy);
        gap(sheet, 18);
        LinearLayout footer = footerOf(sheet);
        // Advance only when this lesson was won and another lesson follows.
        boolean advance = game.won && activeCampaignLesson < 6;
        // Won with a lesson after it gives "Next lesson" (lesson 2 leads to lesson 3); winning
        // lesson 6 gives "Replay lesson"; a loss gives "Try again", which restarts the same lesson
        // with its fixed seed.
        footer.addView(button(advance ? "Next lesson" : (game.won ? "Replay lesson" : "Try again"),
            LIME, NAVY, () -> startCampaignLesson(advance
                ? activeCampaignLesson + 1 : activeCampaignLesson)),
            new LinearLayout.LayoutParams(-1, dp(56)));
        gap(footer, 8);
        footer.addView(button("Campaign", PANEL, WHITE, this::showCampaign),
            new LinearLayout.LayoutParams(-1, dp(48)));
    }

    /**
     * Converts dp to pixels and rounds: at density 2.75, dp(48) gives 132.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    private LinearLayout row() { LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL); return r; }

    private Drawable surface(int color, int stroke, float radius) {
        // The corner radius is clamped into 5..12 dp before conversion, so a request of 14 draws a
        // 12 dp corner and 3 draws a 5 dp one.
        return ChromaSkin.panel(color, stroke, dp(Math.min(12, Math.max(5, radius))));
    }

    private TextView text(String text, float size, int color, boolean bold) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextSize(size);
        label.setTextColor(color);
        label.setIncludeFontPadding(false);
        // Tabular figures keep every digit the same width, so scores and timers don't shift as
        // they change.
        label.setFontFeatureSettings("tnum");
        label.setTypeface(Typeface.create(bold ? "sans-serif-condensed" : "sans-serif",
            bold ? Typeface.BOLD : Typeface.NORMAL));
        return label;
    }

    /**
     * Adds a spacer 1 px wide and height dp tall.
     */
    private void gap(LinearLayout parent, int height) { parent.addView(new Space(this), new LinearLayout.LayoutParams(1, dp(height))); }

    private void weighted(LinearLayout parent, View child, float weight, int height) {
        // Zero width with a weight shares the row's width by weight; the 3 dp side margins
        // separate neighbours.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(height), weight);
        params.setMargins(dp(3), 0, dp(3), 0);
        parent.addView(child, params);
    }

    // ---- feel / motion ----

    /** Press scale for touched controls, skipped when Less motion is on. */
    private void pressMotion(View view, boolean down) {
        // With Less motion on, controls give no scale feedback at all.
        if (lowMotion) return;
        view.animate()
            .scaleX(down ? 0.975f : 1f).scaleY(down ? 0.975f : 1f)
            .setDuration(down ? 80 : 145)
            .setInterpolator(new DecelerateInterpolator()).start();
    }

    private void touchFeedback(View anchor) {
        // Any tap clears a route mute and asks for focus if it was lost, so sound comes back on
        // the next touch.
        routeMuted = false;
        if (foreground && !audioFocused) requestFocus();
        syncSound();
        if (haptics) anchor.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    private Button button(String label, int fill, int text, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(15);
        button.setAllCaps(false);
        button.setSingleLine(true);
        button.setTextColor(text);
        button.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setMinimumWidth(dp(48));
        button.setPadding(dp(10), dp(10), dp(10), dp(10));
        // Removing the state-list animator drops the default press elevation, so pressMotion's
        // scale is the only press animation.
        button.setStateListAnimator(null);
        // Panel-coloured buttons get a fixed muted stroke; other fills are outlined in their text
        // colour.
        button.setBackground(ChromaSkin.button(this, fill, fill == PANEL ? 0xFF416369 : text));
        button.setLetterSpacing(0.025f);
        ChromaIcon icon = ChromaIcon.forLabel(this, label, text, 20);
        if (icon != null) {
            // Arrow labels show only their icon.
            if (label.equals("←") || label.equals("→")
                || label.equals("↶") || label.equals("↷")) button.setText("");
            button.setCompoundDrawables(icon, null, null, null);
            // Icon-only buttons get no padding between icon and text, so the icon stays centred.
            button.setCompoundDrawablePadding(
                button.getText().length() != 0 ? dp(10) : 0);
        }
        button.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) pressMotion(view, true);
            else if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) pressMotion(view, false);
            // Returning false lets the normal click handling run after the scale animation starts.
            return false;
        });
        // Feedback runs before the action, so audio focus is requested before the action starts
        // any sound.
        button.setOnClickListener(view -> { touchFeedback(view); action.run(); });
        return button;
    }

    /** A smaller button for secondary rows. */
    private Button compactButton(String label, int fill, int text, Runnable action) {
        Button tool = button(label, fill, text, action);
        tool.setTextSize(14);
        // Drops the vertical padding so the label fits in shorter rows.
        tool.setPadding(dp(8), 0, dp(8), 0);
        tool.setCompoundDrawablePadding(dp(6));
        return tool;
    }

    private Button iconButton(String drawable, String description, Runnable action) {
        // Starts from the standard button with an empty label, then sets the named icon itself.
        Button button = button("", PANEL, CYAN, action);
        button.setCompoundDrawables(new ChromaIcon(drawable, CYAN, dp(22)), null, null, null);
        button.setCompoundDrawablePadding(0);
        // With no visible text, the description gives screen readers a name for the control.
        button.setContentDescription(description);
        return button;
    }

    private void clickableCard(View card, String description, Runnable action) {
        card.setClickable(true);
        card.setFocusable(true);
        card.setContentDescription(description);
        card.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Screen readers announce the card as a button, since it acts like one.
        card.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info); info.setClassName(Button.class.getName());
            }
        });
        card.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) pressMotion(view, true);
            else if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) pressMotion(view, false);
            return false;
        });
        card.setOnClickListener(view -> { touchFeedback(view); action.run(); });
    }

    /** Fade-and-rise entrance, staggered by order and skipped when Less motion is on. */
    private void arrive(View view, int order) {
        if (lowMotion) return;
        view.setAlpha(0f);
        view.setTranslationY(dp(14));
        // The delay grows 28 ms per step up to order 6: order 2 waits 56 ms, and order 9 waits the
        // 168 ms cap.
        view.animate().alpha(1f).translationY(0).setStartDelay(Math.min(order, 6) * 28L)
            .setDuration(235).setInterpolator(new DecelerateInterpolator(1.5f)).start();
    }

    /**
     * Forwards to the arena so a drag in progress is dropped, for example when a sheet opens or
     * the layout changes.
     */
    private void cancelInput() { if (arena != null) arena.cancelInput(); }

    private FrameLayout newBase() {
        // The open sheet and its track cards are cleared before the root is emptied.
        closeSheet();
        cancelInput();
        // The header and Twirl button belong to the old scene, so their references are dropped and
        // placeTwirlButton and refreshTwirlButton do nothing until a round rebuilds them.
        roundHeader = null;
        twirlButton = null;
        root.removeAllViews();
        base = new FrameLayout(this);
        root.addView(base, new FrameLayout.LayoutParams(-1, -1));
        return base;
    }

    private FrameLayout.LayoutParams centered(int height) { return new FrameLayout.LayoutParams(-1, height); }

    private void applySafeInsets(WindowInsets insets) {
        // Each side of the padding is the largest of the insets that apply to it. For example, a
        // 30 px top cutout with a 48 px bottom gesture area and no multi-window gives padding (0,
        // 30, 0, 48).
        int left = 0, top = 0, right = 0, bottom = 0;
        if (Build.VERSION.SDK_INT >= 28) {
            DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout != null) {
                left = cutout.getSafeInsetLeft(); top = cutout.getSafeInsetTop();
                right = cutout.getSafeInsetRight(); bottom = cutout.getSafeInsetBottom();
            }
        }
        if (Build.VERSION.SDK_INT >= 30) {
            // Outside multi-window only the bottom takes the mandatory gesture area; in
            // multi-window the system bars and caption bar count on every side.
            int systemGestures = WindowInsets.Type.mandatorySystemGestures();
            int type = isInMultiWindowMode()
                // In multi-window mode the system bars and caption bar also count.
                ? systemGestures
                    | WindowInsets.Type.systemBars() | WindowInsets.Type.captionBar()
                : systemGestures;
            Insets mandatoryInsets = insets.getInsets(type);
            bottom = Math.max(bottom, mandatoryInsets.bottom);
            if (isInMultiWindowMode()) {
                left = Math.max(left, mandatoryInsets.left);
                top = Math.max(top, mandatoryInsets.top);
                right = Math.max(right, mandatoryInsets.right);
            }
        } else if (Build.VERSION.SDK_INT >= 29) {
            bottom = Math.max(bottom, insets.getMandatorySystemGestureInsets().bottom);
        }
        if (isInMultiWindowMode()) {
            left = Math.max(left, insets.getSystemWindowInsetLeft());
            top = Math.max(top, insets.getSystemWindowInsetTop());
            right = Math.max(right, insets.getSystemWindowInsetRight());
            bottom = Math.max(bottom, insets.getSystemWindowInsetBottom());
        } else if (Build.VERSION.SDK_INT < 30) {
            int visibility = getWindow().getDecorView().getSystemUiVisibility();
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) top = Math.max(top, insets.getSystemWindowInsetTop());
            if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                left = Math.max(left, insets.getSystemWindowInsetLeft());
                right = Math.max(right, insets.getSystemWindowInsetRight());
                bottom = Math.max(bottom, insets.getSystemWindowInsetBottom());
            }
        }
        // setPadding is called only when a side differs, since this runs on every inset dispatch.
        if (root.getPaddingLeft() != left || root.getPaddingTop() != top
            || root.getPaddingRight() != right || root.getPaddingBottom() != bottom) {
            root.setPadding(left, top, right, bottom);
        }
    }

    // ---- scenes ----

    private void showHome() {
        // Any online link or lobby is torn down before the scene is replaced.
        closeOnlineConnection("Left the match."); closeLobby(); onlineRound = false; onlineCaption = null;
        if (arena != null) { arena.stop(); arena = null; }
        game = null; inGame = false; recorded = false; campaignMap = false;

        newBase();
        // These lists and the hint point at views of the old scene and are cleared before the new
        // ones are built.
        homePaces.clear(); clearTrackCards(); paceHint = null;
        base.addView(new MenuBackdrop(this), new FrameLayout.LayoutParams(-1, -1));

        LinearLayout content = column();
        content.setPadding(dp(18), dp(10), dp(18), dp(10));
        base.addView(content, centered(-1));

        // A compact header with 48dp help and settings buttons.
        LinearLayout top = row();
        TextView headerMark = text("BRIGHTMOOR STUDIO", 10, CYAN, true);
        headerMark.setLetterSpacing(0.18f);
        top.addView(headerMark, new LinearLayout.LayoutParams(0, dp(42), 1));
        headerMark.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(iconButton("help", "How to play", this::showHelp), new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout.LayoutParams settingsParams = new LinearLayout.LayoutParams(dp(48), dp(48));
        settingsParams.setMargins(dp(6), 0, 0, 0);
        top.addView(iconButton("settings", "Settings", this::showSettings), settingsParams);
        content.addView(top);

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setFillViewport(true);
        LinearLayout page = column();
        page.setGravity(Gravity.CENTER_VERTICAL);
        scroll.addView(page, new FrameLayout.LayoutParams(-1, -1));
        content.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        ChromaHeroView logo = new ChromaHeroView(this);
        logo.setQuiet(lowMotion);
        // The logo animates only while the activity is in the foreground; refreshStageViews
        // updates this when that changes.
        logo.setAnimationRunning(foreground);
        logo.setAccent(stage.accent());
        page.addView(logo, new LinearLayout.LayoutParams(-1, dp(226)));
        arrive(logo, 0);
        gap(page, 14);

        LinearLayout scoreStrip = row();
        scoreStrip.setPadding(dp(14), dp(13), dp(14), dp(13));
        scoreStrip.setBackground(surface(PANEL, 0xFF365A5D, 10));
        TextView currentBest = text("BEST  " + number(prefs.getInt("best.all", 0)), 18, LIME, true);
        currentBest.setCompoundDrawables(new ChromaIcon("trophy", LIME, dp(20)), null, null, null);
        currentBest.setCompoundDrawablePadding(dp(9));
        scoreStrip.addView(currentBest, new LinearLayout.LayoutParams(0, -2, 1));
        scoreStrip.addView(text("CHAIN  ×" + prefs.getInt("chain.best", 0), 12, CYAN, true));
        page.addView(scoreStrip);
        gap(page, 18);

        Button play = button("Play", LIME, NAVY, this::showPlaySelect);
        play.setTextSize(24);
        page.addView(play, new LinearLayout.LayoutParams(-1, dp(62)));
        gap(page, 10);
        LinearLayout campaignRow = row();
        Button campaignButton = button("Campaign", PANEL, WHITE, this::showCampaign);
        int completedLessons = completedLessons();
        // The description states progress in words, for example "Continue campaign. 3 of 7 lessons
        // complete."
        campaignButton.setContentDescription((completedLessons > 0 ? "Continue campaign. "
            : "Meet I.N.K. in the campaign. ") + completedLessons + " of 7 lessons complete.");
        weighted(campaignRow, campaignButton, 1f, 54);
        weighted(campaignRow, compactButton("Multiplayer", PANEL, WHITE, this::showMultiplayer), 1f, 54);
        page.addView(campaignRow);
        gap(page, 12);
        LinearLayout toolsRow = row();
        weighted(toolsRow, button("Jukebox", PANEL, CYAN, () -> {
            jukeboxTab = 0;
            showJukebox();
        }), 1f, 52);
        weighted(toolsRow, compactButton("Patch notes", PANEL, CYAN, this::showPatchNotes), 1f, 52);
        page.addView(toolsRow);
        gap(page, 12);
        TextView alpha = text("0.1.3a  /  LIVE ALPHA", 10, MUTED, true);
        alpha.setGravity(Gravity.CENTER);
        alpha.setLetterSpacing(0.12f);
        page.addView(alpha);
        gap(page, 5);
        // The index is capped at the last title, so a track index past the list shows the final
        // title.
        TextView playing = text("NOW PLAYING  /  " + songTitles[Math.min(track, songTitles.length - 1)], 10, MUTED, true);
        // The tag lets refreshStageViews find this label and keep it in step with the playing
        // track.
        playing.setTag("now-playing");
        playing.setGravity(Gravity.CENTER);
        playing.setLetterSpacing(0.04f);
        content.addView(playing, new LinearLayout.LayoutParams(-1, dp(30)));
        updateImmersive(true);
        audio.returnToMenu();
        syncSound();
    }

    private void showPlaySelect() {
        // Cleared before the difficulty buttons are rebuilt, so refreshPaces only sees this
        // sheet's buttons.
        homePaces.clear();
        LinearLayout body = openSheet(Sheet.PLAY, "PLAY", "Pick your game");
        ArrayList<View> cards = new ArrayList<>();
        Button start = button("Play " + MODE_NAMES[selectedMode], LIME, NAVY,
            () -> startRound(MODES[selectedMode], selectedMode == 2 ? dailySeed() : System.nanoTime()));
        start.setTextSize(19);
        String[] modeIcons = {"duel", "endless", "daily", "practice"};
        String[] modeRules = {"Outlast I.N.K.", "Keep it going.", "One daily challenge.", "No timer. Try things out."};
        for (int i = 0; i < MODES.length; i++) {
            LinearLayout card = row();
            card.setPadding(dp(14), dp(11), dp(14), dp(11));
            card.setMinimumHeight(dp(72));
            TextView icon = text("", 14, CYAN, true);
            icon.setCompoundDrawables(new ChromaIcon(
                modeIcons[i], i == selectedMode ? LIME : CYAN, dp(30)), null, null, null);
            // The card itself carries the accessible description; the glyph is decorative.
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            card.addView(icon, new LinearLayout.LayoutParams(dp(48), dp(38)));
            LinearLayout copy = column();
            copy.addView(text(MODE_NAMES[i], 22, WHITE, true));
            TextView rule = text(modeRules[i], 12, MUTED, false);
            rule.setPadding(0, dp(4), 0, 0);
            copy.addView(rule);
            card.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
            card.setBackground(surface(i == selectedMode ? 0xFF23483F : PANEL,
                i == selectedMode ? LIME : 0xFF36565A, 12));
            card.setSelected(i == selectedMode);
            cards.add(card);
            int mode = i;
            // The card's description combines the mode name and its blurb. A tap restyles every
            // card against the chosen index and renames the start button.
            clickableCard(card, MODE_NAMES[i] + ". " + MODE_COPY[i], () -> {
                selectedMode = mode;
                for (int k = 0; k < cards.size(); k++) {
                    cards.get(k).setBackground(surface(k == mode ? 0xFF23483F : PANEL,
                        k == mode ? LIME : 0xFF36565A, 12));
                    cards.get(k).setSelected(k == mode);
                }
                start.setText("Play " + MODE_NAMES[mode]);
                refreshPaces();
            });
            body.addView(card);
            gap(body, 9);
        }
        LinearLayout footer = footerOf(body);
        footer.setPadding(0, dp(10), 0, 0);
        footer.addView(text("Difficulty", 11, CYAN, true));
        gap(footer, 7);
        LinearLayout difficultyRow = row();
        String[] names = {"Easy", "Normal", "Spicy"};
        for (int i = 0; i < names.length; i++) {
            String label = names[i];
            int level = i;
            Button pace = button(label, i == difficulty ? 0xFF314A40 : PANEL,
                i == difficulty ? LIME : MUTED, () -> { difficulty = level; saveOptions(); refreshPaces(); });
            pace.setTextSize(14);
            homePaces.add(pace);
            weighted(difficultyRow, pace, 1, 48);
        }
        footer.addView(difficultyRow);
        paceHint = text("Difficulty", 11, MUTED, false);
        paceHint.setPadding(0, dp(7), 0, 0);
        footer.addView(paceHint);
        // Applied last, so Daily and Practice disable the row as soon as the sheet opens.
        refreshPaces();
        gap(footer, 10);
        footer.addView(start, new LinearLayout.LayoutParams(-1, dp(62)));
    }

    private void refreshPaces() {
        // Only Duel and Endless (indices 0 and 1) let the player choose a pace.
        boolean paceSelectable = selectedMode < 2;
        for (int i = 0; i < homePaces.size(); i++) {
            Button button = homePaces.get(i);
            // Daily always shows Normal as chosen, matching the level 1 that startRound forces;
            // Practice highlights no button. For example, Practice with difficulty 2 shows all
            // three dimmed and unselected.
            boolean selected = selectedMode == 2 ? i == 1 : selectedMode != 3 && i == difficulty;
            button.setEnabled(paceSelectable);
            button.setAlpha(paceSelectable ? 1f : 0.6f);
            button.setTextColor(selected ? LIME : MUTED);
            button.setBackground(surface(selected ? 0xFF314A40 : PANEL,
                selected ? 0xFF64834D : 0xFF2A3B53, 12));
            button.setSelected(selected);
        }
        if (paceHint != null) {
            String hint = selectedMode == 2 ? "Daily runs use Normal pace."
                : selectedMode == 3 ? "Practice waits for you to drop."
                : "The pace builds throughout the round.";
            paceHint.setText(hint);
            paceHint.setVisibility(hint.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Groups thousands with US separators: 1234567 becomes "1,234,567".
     */
    private static String number(int value) { return String.format(Locale.US, "%,d", value); }

    /**
     * XORs the UTC epoch day with a fixed constant, so the seed changes once a day at midnight UTC
     * and is the same on every device.
     */
    private long dailySeed() { return LocalDate.now(ZoneOffset.UTC).toEpochDay() ^ 0x4348524F4D41L; }

    private String dailyKey() {
        return "best.daily." + LocalDate.now(ZoneOffset.UTC).toEpochDay();
    }

    private void startRound(GameEngine.Mode mode, long seed) {
        closeOnlineConnection("Started a solo round."); closeLobby(); onlineRound = false;
        // Daily rounds always play at difficulty 1, whatever the player chose.
        buildRound(new GameEngine(mode, seed, mode == GameEngine.Mode.DAILY ? 1 : difficulty,
            activeCampaignLesson), seed);
    }

    /** Builds the round screen, shared by solo and online rounds. */
    private void buildRound(GameEngine started, long seed) {
        audio.setAutomaticChangeAllowed(true);
        // The old arena's loop is stopped before a new game replaces it.
        if (arena != null) arena.stop();
        roundSeed = seed;
        recorded = false; newBest = false; inGame = true; game = started; campaignMap = false;
        // Reset so the first frame of a campaign round that has cleared colours writes them.
        campaignSavedMask = 0;
        audio.resetRound();
        newBase();

        LinearLayout content = column(); content.setPadding(dp(4), dp(2), dp(4), dp(3));
        base.addView(content, centered(-1));
        roundHeader = row();
        ChromaHeroView logo = new ChromaHeroView(this);
        logo.setQuiet(true); logo.setWordmarkOnly(true);
        roundHeader.addView(logo, new LinearLayout.LayoutParams(0, dp(52), 1));
        // Online rounds get a Leave button in place of settings and pause, because any sheet would
        // end the match.
        if (onlineRound) {
            Button leave = compactButton("Leave", PANEL, MUTED,
                () -> endOnlineRound("You left the match."));
            leave.setContentDescription("Leave this multiplayer match");
            roundHeader.addView(leave, new LinearLayout.LayoutParams(dp(84), dp(48)));
        } else {
            Button roundSettings = iconButton("settings", "Open settings and pause the round",
                this::showSettings);
            roundHeader.addView(roundSettings, new LinearLayout.LayoutParams(dp(48), dp(48)));
            Button pause = iconButton("pause", "Pause game", this::showPause);
            LinearLayout.LayoutParams pauseParams = new LinearLayout.LayoutParams(dp(48), dp(48));
            pauseParams.setMargins(dp(6), 0, 0, 0);
            roundHeader.addView(pause, pauseParams);
        }
        twirlButton = new TwirlButton(this, lowMotion, onlineRound);
        twirlButton.setOnClickListener(view -> twirl());
        // Places the dial at the end of the row for the chosen hand; it is added before the header
        // joins the content.
        placeTwirlButton();
        content.addView(roundHeader);
        onlineCaption = null;
        if (onlineRound) {
            onlineCaption = text("PEER DUEL  /  CONNECTED", 10, CYAN, true);
            onlineCaption.setPadding(dp(6), dp(2), dp(6), dp(5));
            content.addView(onlineCaption);
        }
        arena = new GameView(this, game, lowMotion, stage, new GameView.Host() {
            @Override public void onFrame() {
                // The match is pumped first, so peer frames are applied before the checks below.
                if (onlineMatch != null) onlineMatch.pump(SystemClock.uptimeMillis());
                saveCampaignColours();
                audio.setPressure(game.pressure);
                refreshTwirlButton();
                if (onlineMatch != null && onlineCaption != null && !game.ended && !recorded) {
                    String label = onlineMatch.isWaitingForPeer() ? "Waiting for connection\u2026" : "PEER DUEL  /  CONNECTED";
                    // The caption is set only when its text differs, so an unchanged label isn't
                    // re-laid out every frame.
                    if (!label.contentEquals(onlineCaption.getText())) onlineCaption.setText(label);
                }
                // Inputs may have ended the local board during a callback. Keep
                // presenting frames long enough to receive and confirm peer
                // checksums before publishing a result the peer has not verified.
                if (onlineRound && game.ended && !recorded && onlineMatch != null
                    && !onlineMatch.resultVerified()) {
                    if (onlineCaption != null && !"Confirming the result\u2026".contentEquals(onlineCaption.getText()))
                        onlineCaption.setText("Confirming the result\u2026");
                    return;
                }
                // Solo rounds finish on the first frame after the engine ends; online rounds reach
                // this only once the gate above has passed.
                if (game.ended && !recorded) finishRound();
            }
            @Override public void onGesture(String action) { performAction(action); }
        });
        content.addView(arena, new LinearLayout.LayoutParams(-1, 0, 1));
        // Each engine event goes to the audio, to the arena, and for clears and counters also to a
        // haptic tick.
        game.listener = (event, count) -> {
            audio.fx(event, count);
            if (arena != null) arena.onGameEvent(event, count);
            if (haptics && arena != null && (event.equals("clear") || event.equals("counter"))) {
                arena.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            }
        };
        updateImmersive(true);
        syncSound();
        // The arena starts after the listener is attached, so the first events reach audio and
        // arena.
        arena.start();
        refreshTwirlButton();
    }

    private void placeTwirlButton() {
        if (roundHeader == null || twirlButton == null) return;
        // Removing first lets this be called again to move the dial after the hand setting
        // changes; the margin sits on the side facing the rest of the header.
        roundHeader.removeView(twirlButton);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(58), dp(52));
        params.setMargins(leftHanded ? 0 : dp(6), 0, leftHanded ? dp(6) : 0, 0);
        roundHeader.addView(twirlButton, leftHanded ? 0 : roundHeader.getChildCount(), params);
    }

    /**
     * Enables the Twirl button only while a live round is showing with no sheet
     * open, and passes on the remaining cooldown.
     */
    private void refreshTwirlButton() {
        if (twirlButton == null || arena == null) return;
        boolean available = foreground && inGame && game != null
            && !game.paused && !game.ended && sheet == Sheet.NONE;
        twirlButton.setState(available, arena.twirlCooldownRemainingMs());
    }

    /** Forwards a gesture to the match or the engine, ignored while a spin runs. */
    private void performAction(String action) {
        // Gestures are dropped while any sheet is open or a spin runs. Online actions go through
        // the match so both peers apply them in the same frame order.
        if (!foreground || !inGame || game == null || game.paused || game.ended
            || sheet != Sheet.NONE || arena == null || arena.isTwirling()) return;
        // A move counts as interaction, so a route mute ends and focus is requested again.
        routeMuted = false;
        requestFocus();
        syncSound();
        if (onlineMatch != null) onlineMatch.action(action);
        else game.action(action);
    }

    /** Feedback for Twirl fires only after the arena accepts the spin. */
    private void twirl() {
        // arena.twirl() comes last, so it runs only when every other check passes, and a refusal
        // such as a cooldown stops before any feedback.
        if (!foreground || !inGame || game == null || game.paused || game.ended
            || sheet != Sheet.NONE || arena == null || !arena.twirl()) return;
        routeMuted = false;
        requestFocus();
        syncSound();
        if (twirlButton != null) twirlButton.playAccepted();
        refreshTwirlButton();
        audio.fx("rotate", 0);
        if (haptics) arena.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
    }

    private void finishRound() {
        if (recorded) return;
        if (onlineRound) {
            // Until the peer confirms the result this returns without setting recorded, and the
            // frame callback tries again on the next frame.
            if (onlineMatch == null || !onlineMatch.resultVerified()) return;
            recorded = true;
            if (arena != null) arena.stop();
            if (game.won) audio.fx("win", game.player.maxChain);
            else audio.playLoss();
            showOnlineResult(true, "");
            return;
        }
        if (game.mode == GameEngine.Mode.CAMPAIGN) {
            recorded = true; saveCampaignColours();
            // Progress advances only on a win, through CampaignProgress with the lesson the engine
            // reports.
            if (game.won) prefs.edit().putInt("campaign.completed", CampaignProgress.completeLesson(
                prefs.getInt("campaign.completed", 0), game.campaignLesson())).apply();
            if (arena != null) arena.stop();
            if (game.won) audio.fx("win", game.player.maxChain); else audio.playLoss();
            showResult();
            return;
        }
        recorded = true;
        int score = game.player.score;
        // Checked before the editor writes, so the new-best flag compares against the old best.
        newBest = score > prefs.getInt("best.all", 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("best.all", Math.max(score, prefs.getInt("best.all", 0)));
        edit.putInt("best." + game.mode, Math.max(score, prefs.getInt("best." + game.mode, 0)));
        edit.putInt("chain.best", Math.max(game.player.maxChain, prefs.getInt("chain.best", 0)));
        edit.putInt("rounds", prefs.getInt("rounds", 0) + 1);
        if (game.mode == GameEngine.Mode.DAILY) {
            // finishRound may run from the frame after midnight UTC. Store the
            // seed's calendar day, not whatever "today" is when they persist.
            String dailyKey = "best.daily." + (roundSeed ^ 0x4348524F4D41L);
            edit.putInt(dailyKey, Math.max(score, prefs.getInt(dailyKey, 0)));
        }
        if (game.mode == GameEngine.Mode.DUEL && game.won)
            edit.putInt("wins", prefs.getInt("wins", 0) + 1);
        edit.apply();
        if (game.won) audio.fx("win", game.player.maxChain);
        else audio.playLoss();
        // Posted so the result sheet opens after the current frame callback returns, and only if
        // the round is still showing then.
        handler.post(() -> {
            if (foreground && inGame && game != null) showResult();
        });
    }

    // ---- sheets ----

    private LinearLayout openSheet(Sheet type, String kicker, String heading) {
        cancelInput();
        // Only the first sheet opened over the board records whether the round was running; moving
        // from sheet to sheet keeps that first answer.
        if (sheet == Sheet.NONE) {
            sheetOpenedFromRunning = game != null && !game.paused && !game.ended;
            interruptionWhileSheet = false;
        } else if (sheet == Sheet.PAUSE || sheet == Sheet.RESULT) {
            // A sheet opened from a pause or result never resumes the round on return.
            sheetOpenedFromRunning = false;
        }
        // The round is paused before the arena stops, so the board stays frozen until something
        // explicitly resumes it.
        if (game != null && !game.ended) game.paused = true;
        if (arena != null) arena.stop();
        audio.setPressure(0);
        // Runs after the state above is captured, because closeSheet resets sheet to NONE.
        closeSheet();
        sheet = type;
        refreshTwirlButton();
        // Hides the scene under the overlay from screen readers while the sheet is up.
        base.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        overlay = new FrameLayout(this);
        // A near-opaque overlay that is itself clickable swallows touches meant for the scene
        // beneath.
        overlay.setBackgroundColor(0xFC07191E);
        overlay.setClickable(true); overlay.setFocusable(true);
        root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout container = column();
        container.setPadding(dp(18), dp(10), dp(18), dp(12));
        overlay.addView(container, centered(-1));

        LinearLayout top = row();
        TextView brand = text(kicker, 10, CYAN, true);
        brand.setLetterSpacing(0.16f);
        top.addView(brand, new LinearLayout.LayoutParams(0, dp(48), 1));
        brand.setGravity(Gravity.CENTER_VERTICAL);
        // A campaign result shows MAP, pause and other results show HOME, and every other sheet
        // shows BACK; the action follows the same split, with app review going back to settings.
        Button back = button(type == Sheet.RESULT && game != null
            && game.mode == GameEngine.Mode.CAMPAIGN ? "MAP"
            : type == Sheet.PAUSE || type == Sheet.RESULT ? "HOME" : "BACK", PANEL, MUTED,
            () -> {
                if (type == Sheet.TUTORIAL || (type == Sheet.RESULT
                    && game != null && game.mode == GameEngine.Mode.CAMPAIGN)) {
                    showCampaign();
                } else if (type == Sheet.PAUSE || type == Sheet.RESULT) showHome();
                else if (type == Sheet.APP_REVIEW) showSettings();
                else returnFromSheet();
            });
        back.setTextSize(12);
        back.setSingleLine(true);
        top.addView(back, new LinearLayout.LayoutParams(dp(100), dp(48)));
        container.addView(top);
        gap(container, 9);

        TextView title = text(heading, 35, WHITE, true);
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        container.addView(title);
        gap(container, 16);

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setFillViewport(false);
        LinearLayout body = column();
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        container.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout footer = column();
        footer.setTag("footer");
        container.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        // The body carries its footer as its tag, which is how footerOf finds it.
        body.setTag(footer);
        refreshStageViews(base);
        arrive(container, 0);
        // Announces the new sheet to accessibility services as a window change.
        title.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        syncSound();
        return body;
    }

    /**
     * Only works on bodies made by openSheet, whose tag holds the footer.
     */
    private LinearLayout footerOf(LinearLayout body) { return (LinearLayout) body.getTag(); }

    private void closeSheet() {
        // Track cards live in the overlay, so they are forgotten together with it.
        clearTrackCards();
        if (overlay != null) {
            overlay.animate().cancel();
            root.removeView(overlay);
            overlay = null;
        }
        sheet = Sheet.NONE;
        if (base != null) {
            base.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            refreshStageViews(base);
        }
    }

    /** Leave an overlay and return to whichever round state entered it. The round
     * resumes only when the player was actually playing and nothing interrupted
     * the sheet; otherwise it stays paused.
     */
    private void returnFromSheet() {
        // Worked out before closeSheet, which resets sheet. Example: settings opened during play
        // and closed with no interruption resumes; opened from pause, or after a lost focus, shows
        // the pause sheet again.
        boolean resume = sheetOpenedFromRunning && !interruptionWhileSheet && foreground;
        closeSheet();
        if (!inGame || game == null) { syncSound(); return; }
        // A round that ended behind the sheet goes straight to its result.
        if (game.ended) { showResult(); return; }
        if (resume) resumeRound();
        else showPause();
    }

    private void showPause() {
        // Online rounds can't pause: after a recorded end the result sheet is rebuilt, and
        // otherwise pausing leaves the match.
        if (onlineRound) {
            if (recorded) showOnlineResult(onlineResultVerified, onlineEndReason);
            else endOnlineRound("You left the match.");
            return;
        }
        if (!inGame || game == null) return;
        if (game.ended) { showResult(); return; }
        LinearLayout body = openSheet(Sheet.PAUSE, "ROUND PAUSED", "Paused");
        body.addView(new InkView(this, 0), new LinearLayout.LayoutParams(-1, dp(122)));
        gap(body, 12);
        body.addView(text(number(game.player.score) + " points so far", 26, LIME, true));
        gap(body, 9);
        body.addView(text("Your round is paused.", 15, MUTED, false));
        gap(body, 24);
        if (game.mode == GameEngine.Mode.CAMPAIGN) {
            body.addView(button("I.N.K.’s tip", PANEL, CYAN, this::showTutorial),
                new LinearLayout.LayoutParams(-1, dp(52)));
            gap(body, 9);
            body.addView(button("Campaign", PANEL, WHITE, this::showCampaign),
                new LinearLayout.LayoutParams(-1, dp(52)));
            gap(body, 9);
        }
        body.addView(button("Settings", PANEL, CYAN, this::showSettings),
            new LinearLayout.LayoutParams(-1, dp(52)));
        gap(body, 9);
        body.addView(button("How to play", PANEL, WHITE, this::showHelp),
            new LinearLayout.LayoutParams(-1, dp(52)));
        gap(body, 9);
        body.addView(button("Restart round", PANEL, MUTED, this::retryRound),
            new LinearLayout.LayoutParams(-1, dp(52)));
        LinearLayout footer = footerOf(body);
        gap(footer, 12);
        footer.addView(button("Resume   →", LIME, NAVY, this::resumeRound),
            new LinearLayout.LayoutParams(-1, dp(60)));
    }

    private void resumeRound() {
        closeSheet();
        routeMuted = false;
        requestFocus();
        // An ended game stays stopped; only a live one is unpaused and its arena restarted.
        if (game != null && !game.ended) { game.paused = false; if (arena != null) arena.start(); }
        refreshTwirlButton();
        syncSound();
    }

    private void retryRound() {
        // For an online round, "Another round" means a new lobby.
        if (onlineRound) { showMultiplayer(); return; }
        if (game == null) return;
        GameEngine.Mode mode = game.mode;
        long seed = roundSeed;
        // Daily and Campaign retries reuse the seed, so the pieces repeat; every other mode gets a
        // fresh seed.
        startRound(mode, mode == GameEngine.Mode.DAILY || mode == GameEngine.Mode.CAMPAIGN
            ? seed : System.nanoTime());
    }

    private void showResult() {
        // The online result can be shown only after the match has recorded its end.
        if (onlineRound) {
            if (recorded) showOnlineResult(onlineResultVerified, onlineEndReason);
            return;
        }
        // Campaign rounds use the tutorial-style result sheet instead.
        if (game != null && game.mode == GameEngine.Mode.CAMPAIGN) { showCampaignResult(); return; }
        if (game == null || !game.ended || sheet == Sheet.RESULT) return;
        LinearLayout body = openSheet(Sheet.RESULT,
            newBest ? "NEW BEST!" : (game.won ? "ROUND WON" : "ROUND OVER"),
            game.won ? "I.N.K.’s out." : "No room left.");
        body.addView(new InkView(this, game.won ? 5 : 4), new LinearLayout.LayoutParams(-1, dp(104)));
        gap(body, 8);
        TextView score = text(number(game.player.score), 57, LIME, true);
        score.setGravity(Gravity.CENTER);
        body.addView(score);
        TextView pointsLabel = text("POINTS", 11, MUTED, true);
        pointsLabel.setGravity(Gravity.CENTER);
        body.addView(pointsLabel);
        gap(body, 22);

        LinearLayout stats = row();
        weighted(stats, stat("Best chain", "×" + game.player.maxChain), 1, 80);
        // The elapsed time shows as minutes and seconds, for example 125400 ms as "02:05".
        weighted(stats, stat("Time", formatTime(game.elapsedMs)), 1, 80);
        body.addView(stats);
        gap(body, 16);
        body.addView(text(game.won ? "Fancy another round?" : "One more go?",
            16, WHITE, false));
        gap(body, 16);
        // Only Daily results get the note about repeating pieces.
        if (game.mode == GameEngine.Mode.DAILY) {
            body.addView(text("Same pieces on every attempt. A new challenge "
                + "arrives at midnight UTC.", 12, MUTED, false));
        }
        LinearLayout footer = footerOf(body);
        gap(footer, 14);
        footer.addView(button("Another round   →", LIME, NAVY, this::retryRound),
            new LinearLayout.LayoutParams(-1, dp(60)));
        gap(footer, 8);
        footer.addView(button("Back to the menu", PANEL, WHITE, this::showHome),
            new LinearLayout.LayoutParams(-1, dp(48)));
    }

    private LinearLayout stat(String label, String value) {
        LinearLayout box = column();
        box.setGravity(Gravity.CENTER);
        box.setBackground(surface(PANEL, 0xFF31445C, 12));
        box.addView(text(value, 25, WHITE, true));
        gap(box, 5);
        box.addView(text(label, 11, MUTED, false));
        return box;
    }

    private void showHelp() {
        LinearLayout body = openSheet(Sheet.HELP, "HOW TO PLAY", "How to play");
        rule(body, "01", "Move, turn, drop", "Drag to move the pair, tap to turn it and flick down to drop. "
            + "Drag down slowly and hold to lower it a row at a time. "
            + "The outline marks your landing.", CYAN);
        rule(body, "02", "Match four", "Join four or more blocks of the same colour to clear them. They "
            + "must touch along an edge; corners don’t count. The "
            + "symbols help you tell colours apart.", LIME);
        rule(body, "03", "Build a chain", "After a clear, loose blocks fall into the gaps. Set up another "
            + "match below them to keep the chain going. Each clear "
            + "in the chain scores more: ×1, ×2, ×4, then ×8.", CORAL);
        rule(body, "04", "Send it back", "In I.N.K. Duel, clears cancel incoming junk before sending any "
            + "left over to I.N.K. You get one pair to counter an attack before "
            + "it lands, with up to six junk blocks landing at once. Clear next "
            + "to grey junk to break it.", CYAN);
        rule(body, "05", "Leave room at the top", "Duel and Endless get faster with time and score, "
            + "and more colours join as you clear blocks. Daily Run "
            + "uses its fixed rules. Keep the entry clear: if the next "
            + "pair can’t fit, the round ends.", LIME);
        rule(body, "↻", "Twirl", "Tap the dial in the top bar to spin the arena. It takes "
            + "three seconds to recharge. Solo rounds pause during the "
            + "spin; multiplayer keeps moving.", CORAL);
        LinearLayout footer = footerOf(body);
        gap(footer, 12);
        // The label tells the player whether they are going back to a round or to the menu.
        footer.addView(button(inGame ? "Back to the round" : "Got it", LIME, NAVY, this::returnFromSheet),
            new LinearLayout.LayoutParams(-1, dp(56)));
    }

    private void rule(LinearLayout body, String number, String title, String explanation, int accent) {
        LinearLayout ruleBox = column();
        ruleBox.setPadding(dp(16), dp(15), dp(16), dp(17));
        ruleBox.setBackground(surface(PANEL, 0xFF2C4057, 14));
        LinearLayout heading = row();
        heading.addView(text(number, 17, accent, true), new LinearLayout.LayoutParams(dp(34), -2));
        heading.addView(text(title, 21, WHITE, true), new LinearLayout.LayoutParams(0, -2, 1));
        ruleBox.addView(heading);
        gap(ruleBox, 9);
        TextView copy = text(explanation, 14, MUTED, false);
        copy.setLineSpacing(dp(3), 1);
        ruleBox.addView(copy);
        body.addView(ruleBox);
        gap(body, 10);
    }

    private void showPatchNotes() {
        LinearLayout body = openSheet(Sheet.PATCH_NOTES, "PATCH NOTES", "Patch notes");
        for (int index = 0; index < PatchNotes.HISTORY.length; index++) {
            PatchNotes.Entry entry = PatchNotes.HISTORY[index];
            // The first entry is shown first with no label; each later one is headed "Previous
            // update".
            if (index > 0) {
                gap(body, 22);
                body.addView(text("Previous update", 12, MUTED, true));
                gap(body, 9);
            }
            TextView release = text(entry.version, 27, LIME, true);
            if (Build.VERSION.SDK_INT >= 28) release.setAccessibilityHeading(true);
            body.addView(release);
            gap(body, 5);
            body.addView(text(entry.date, 12, MUTED, false));
            gap(body, 18);
            // Each section array is drawn as its own card.
            for (String[] section : entry.sections) addPatchSection(body, section);
        }
        LinearLayout footer = footerOf(body);
        gap(footer, 12);
        footer.addView(button("Back to the menu", LIME, NAVY, this::returnFromSheet),
            new LinearLayout.LayoutParams(-1, dp(56)));
    }

    private void addPatchSection(LinearLayout body, String[] section) {
        LinearLayout block = column();
        block.setPadding(dp(17), dp(16), dp(17), dp(16));
        block.setBackground(surface(PANEL, 0xFF365A5D, 12));
        TextView heading = text(section[0], 22, CYAN, true);
        if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
        block.addView(heading);
        // Element 0 is the heading and the rest are bullets; a one-element section shows only its
        // heading.
        for (int point = 1; point < section.length; point++) {
            gap(block, 10);
            TextView line = text("•  " + section[point], 14, WHITE, false);
            line.setLineSpacing(dp(3), 1);
            line.setTextIsSelectable(true);
            block.addView(line);
        }
        body.addView(block, new LinearLayout.LayoutParams(-1, -2));
        gap(body, 12);
    }

    private void closeLobby() {
        // The field is cleared before close, so a call made again during close sees no lobby.
        MultiplayerScreen lobby = multiplayerScreen; multiplayerScreen = null;
        if (lobby != null) lobby.close();
    }

    /**
     * Detaches the current match and link, then stops the match and closes the link.
     */
    private void closeOnlineConnection(String reason) {
        OnlineTransport transport = onlineTransport;
        OnlineMatch match = onlineMatch;
        // The fields are nulled before stopping, so if stopping reports back through the
        // listeners, their onlineTransport == transport checks fail and endOnlineRound is not
        // reached again.
        onlineTransport = null;
        onlineMatch = null;
        if (match != null && !match.isStopped()) match.stop(reason);
        if (transport != null) transport.close(reason);
    }

    private void showMultiplayer() {
        closeOnlineConnection("Opened a new lobby.");
        closeLobby(); onlineRound = false; onlineCaption = null;
        if (arena != null) { arena.stop(); arena = null; }
        game = null; inGame = false; recorded = false; campaignMap = false;
        newBase();
        base.addView(new MenuBackdrop(this), new FrameLayout.LayoutParams(-1, -1));
        // The lobby calls back to go home, or hands over a ready link to startOnlineRound.
        multiplayerScreen = new MultiplayerScreen(this, () -> {
            touchFeedback(root); showHome();
        }, this::startOnlineRound);
        base.addView(multiplayerScreen, new FrameLayout.LayoutParams(-1, -1));
        updateImmersive(true);
        audio.returnToMenu();
        syncSound();
    }

    /** Called by the lobby once a connection is ready to start a match. */
    private void startOnlineRound(OnlineTransport transport, long seed, int matchDifficulty, int localSide) {
        // The link's view is taken out of the lobby, which is about to be removed, and is re-added
        // to the root below.
        transport.detachView();
        multiplayerScreen = null;
        onlineTransport = transport;
        onlineRound = true;
        onlineResultVerified = false;
        onlineEndReason = "";
        onlineMatch = new OnlineMatch(seed, matchDifficulty, localSide, new OnlineMatch.Listener() {
            @Override public void onSendFrame(int frame, String[] actions) {
                // Each callback checks that this link is still the current one, so a replaced
                // link's late calls are dropped.
                if (onlineTransport == transport) transport.sendFrame(frame, actions);
            }
            @Override public void onSendChecksum(int frame, String recordHash) {
                if (onlineTransport == transport) transport.sendChecksum(frame, recordHash);
            }
            @Override public void onStopped(String reason) {
                // Ignore callbacks from a superseded connection.
                if (onlineTransport == transport) endOnlineRound(reason);
            }
        });
        transport.setListener(new OnlineTransport.Listener() {
            @Override public void onPeerFrame(int frame, String[] actions) {
                if (onlineTransport == transport && onlineMatch != null)
                    onlineMatch.receiveFrame(frame, actions, SystemClock.uptimeMillis());
            }
            @Override public void onPeerChecksum(int frame, String recordHash) {
                if (onlineTransport == transport && onlineMatch != null)
                    onlineMatch.receiveChecksum(frame, recordHash, SystemClock.uptimeMillis());
            }
            @Override public void onStopped(String reason) {
                // Once the result is recorded, a later disconnect does not replace the result
                // sheet.
                if (onlineTransport == transport && !recorded) endOnlineRound(reason);
            }
        });
        // The round runs on the match's own engine, so local and peer inputs drive the same board.
        buildRound(onlineMatch.game, seed);
        // Added after buildRound because newBase inside it removes every child of root; the 1x1
        // size keeps the link's view attached without taking space.
        root.addView(transport.view(), new FrameLayout.LayoutParams(1, 1));
        // The match clock starts only once the round UI is built.
        onlineMatch.start(SystemClock.uptimeMillis());
    }

    private void endOnlineRound(String reason) {
        // Only reached once per match: closeOnlineConnection stops further callbacks, and recorded
        // keeps the transport's onStopped from calling again.
        if (!onlineRound) return;
        closeOnlineConnection(reason);
        recorded = true;
        if (arena != null) arena.stop();
        // The board stays frozen behind the interrupted-match notice.
        if (game != null) game.paused = true;
        showOnlineResult(false, reason);
    }

    /** Shows a confirmed match result, or an interrupted-match notice that records
     * no win or loss. */
    private void showOnlineResult(boolean verified, String reason) {
        // A result that is already open is not built a second time.
        if (sheet == Sheet.RESULT) return;
        onlineResultVerified = verified;
        // Kept so returning through showPause or showResult rebuilds the same notice.
        onlineEndReason = reason == null ? "" : reason;
        LinearLayout body = openSheet(Sheet.RESULT,
            verified ? "MATCH COMPLETE" : "MATCH ENDED",
            verified && game != null ? (game.won ? "You won!" : "You lost this round.")
                : "Match interrupted");
        if (verified && game != null) {
            body.addView(text(game.won ? "You win." : "Opponent wins.", 25, LIME, true));
            gap(body, 18);
            LinearLayout stats = row();
            weighted(stats, stat("Your score", number(game.player.score)), 1, 84);
            weighted(stats, stat("Best chain", "×" + game.player.maxChain), 1, 84);
            body.addView(stats);
            gap(body, 14);
            body.addView(text("Both players confirmed the result.", 13, MUTED, false));
        } else {
            // An empty or null reason falls back to a generic message.
            TextView status = text(reason == null || reason.isEmpty()
                ? "The match ended before a result was confirmed." : reason, 16, WHITE, false);
            status.setLineSpacing(dp(4), 1);
            body.addView(status);
            gap(body, 14);
            body.addView(text("No win or loss was recorded.", 13, MUTED, false));
        }
        LinearLayout footer = footerOf(body);
        gap(footer, 14);
        footer.addView(button("New lobby", LIME, NAVY, this::showMultiplayer),
            new LinearLayout.LayoutParams(-1, dp(56)));
        gap(footer, 8);
        footer.addView(button("Back to the menu", PANEL, WHITE, this::showHome),
            new LinearLayout.LayoutParams(-1, dp(48)));
    }

    private void clearTrackCards() {
        trackCards.clear();
        trackMarks.clear();
        trackCardIndices.clear();
    }

    private void refreshTrackCards() {
        for (int i = 0; i < trackCards.size(); i++) {
            // Styles each card by the track it shows; with track 3 current, only the card whose
            // index is 3 gets the cyan outline and the "●" mark.
            int index = trackCardIndices.get(i);
            boolean selected = index == track;
            View card = trackCards.get(i);
            card.setSelected(selected);
            card.setBackground(surface(selected ? 0xFF233D43 : PANEL,
                selected ? CYAN : 0xFF2B3E54, 13));
            card.setContentDescription(songTitles[index] + ". " + songDetails[index]
                + (selected ? ", selected" : ""));
            trackMarks.get(i).setText(selected ? "●" : "▶");
            trackMarks.get(i).setTextColor(selected ? CYAN : MUTED);
        }
    }

    private void showJukebox() {
        // Switching tabs rebuilds the whole sheet with the other list.
        LinearLayout body = openSheet(Sheet.JUKEBOX, "JUKEBOX", "Pick a track");
        clearTrackCards();
        readTrackDetails();
        LinearLayout modes = row();
        weighted(modes, compactButton("Current tracks", jukeboxTab == 0 ? CYAN : PANEL,
            jukeboxTab == 0 ? NAVY : MUTED, () -> { jukeboxTab = 0; showJukebox(); }), 1, 48);
        weighted(modes, compactButton("Alpha archive", jukeboxTab == 1 ? CYAN : PANEL,
            jukeboxTab == 1 ? NAVY : MUTED, () -> { jukeboxTab = 1; showJukebox(); }), 1, 48);
        body.addView(modes);
        gap(body, 14);
        TextView note = text(jukeboxTab == 0
            ? "The current soundtrack. Tap a title to put it on."
            : "Earlier tracks. Select one to play it; they don’t play automatically.",
            13, MUTED, false);
        note.setLineSpacing(dp(3), 1);
        body.addView(note);
        gap(body, 16);
        // The current tab lists the active tracks; the archive tab lists the legacy ones.
        int[] rows = jukeboxTab == 0 ? audio.activeTrackIndices() : audio.legacyTrackIndices();
        for (int index : rows) {
            LinearLayout card = row();
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(dp(14), dp(15), dp(12), dp(15));
            LinearLayout copy = column();
            TextView title = text(songTitles[index], 21, WHITE, true);
            // The card's description reads the title and details, so the inner labels are hidden
            // from screen readers.
            title.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            copy.addView(title);
            TextView details = text(songDetails[index], 12, MUTED, false);
            details.setPadding(0, dp(5), 0, 0);
            details.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            copy.addView(details);
            card.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
            TextView mark = text("▶", 20, MUTED, true);
            mark.setPadding(dp(12), 0, 0, 0);
            mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            card.addView(mark);
            trackCards.add(card); trackMarks.add(mark); trackCardIndices.add(index);
            clickableCard(card, songTitles[index], () -> {
                // Picking another track switches and saves at once; picking the current one only
                // refreshes the styling.
                if (track != index) { track = index; audio.selectTrack(track); saveOptions(); }
                refreshTrackCards();
            });
            body.addView(card, new LinearLayout.LayoutParams(-1, -2));
            gap(body, 9);
        }
        refreshTrackCards();
        LinearLayout footer = footerOf(body);
        gap(footer, 10);
        // Left empty here; the refreshStageViews call below fills it with the playing track.
        TextView current = text("", 11, CYAN, true);
        current.setTag("now-playing");
        current.setGravity(Gravity.CENTER);
        footer.addView(current);
        gap(footer, 10);
        footer.addView(button("Done", LIME, NAVY, this::returnFromSheet),
            new LinearLayout.LayoutParams(-1, dp(56)));
        refreshStageViews(root);
    }

    private void showSettings() {
        // Settings can't open over a live online match, so opening them leaves the match.
        if (onlineRound && !recorded) { endOnlineRound("You left the match."); return; }
        LinearLayout body = openSheet(Sheet.SETTINGS, "OPTIONS", "Settings");

        LinearLayout pages = row();
        // Each tab reopens the whole sheet with the chosen page.
        Button audioTab = button("Sound", settingsTab == 0 ? CYAN : PANEL,
            settingsTab == 0 ? NAVY : MUTED, () -> { settingsTab = 0; showSettings(); });
        Button controlTab = button("Controls", settingsTab == 1 ? CYAN : PANEL,
            settingsTab == 1 ? NAVY : MUTED, () -> { settingsTab = 1; showSettings(); });
        weighted(pages, audioTab, 1, 48);
        weighted(pages, controlTab, 1, 48);
        body.addView(pages);
        gap(body, 18);

        if (settingsTab == 0) {
            // The card shows sound as on, so the toggle value is the inverse of muted.
            body.addView(toggleCard("All sound", muted ? "Muted" : "On", !muted, value -> {
                muted = !value; saveOptions(); applySound();
            }), new LinearLayout.LayoutParams(-1, dp(70)));
            gap(body, 10);
            body.addView(toggleCard("Change tracks", rotateTracks ? "On" : "Off", rotateTracks, value -> {
                rotateTracks = value; saveOptions(); audio.setRotateTracks(value);
            }), new LinearLayout.LayoutParams(-1, dp(70)));
            gap(body, 10);
            body.addView(toggleCard("Music", music ? "On" : "Off", music, value -> {
                music = value; saveOptions(); applySound();
            }), new LinearLayout.LayoutParams(-1, dp(70)));
            gap(body, 9);
            level(body, "Music level", musicVolume, true);
            gap(body, 10);
            body.addView(toggleCard("Sound effects", effects ? "On" : "Off", effects, value -> {
                effects = value; saveOptions(); applySound();
            }), new LinearLayout.LayoutParams(-1, dp(70)));
            gap(body, 9); level(body, "Effects level", effectsVolume, false); gap(body, 22);
            body.addView(button("Open jukebox", PANEL, CYAN, () -> { jukeboxTab = 0; showJukebox(); }),
                new LinearLayout.LayoutParams(-1, dp(56)));
            gap(body, 8);
            body.addView(text("Tracks can change during a round, after a full take "
                + "and at least 90 seconds. The earliest recordings live in the "
                + "Alpha archive.", 13, MUTED, false));
        } else {
            body.addView(toggleCard("Less motion", lowMotion ? "On" : "Off", lowMotion, value -> {
                // Less motion is pushed to the live arena and dial straight away, not only saved.
                lowMotion = value; if (arena != null) arena.setLowMotion(value);
                if (twirlButton != null) twirlButton.setLowMotion(value);
                saveOptions();
            }), new LinearLayout.LayoutParams(-1, dp(70)));
            gap(body, 7); body.addView(text("Reduces block animation and replaces the "
                + "arena spin with a brief outline.", 13, MUTED, false));
            gap(body, 20);
            body.addView(toggleCard("Touch feedback", haptics ? "On" : "Off", haptics, value -> {
                haptics = value; saveOptions();
            }), new LinearLayout.LayoutParams(-1, dp(70)));
            gap(body, 7); body.addView(text("Feel taps, clears and counters.", 13, MUTED, false));
            gap(body, 24); body.addView(text("Twirl button side", 23, WHITE, true));
            gap(body, 9);
            LinearLayout choice = row();
            Button[] hands = new Button[2];
            hands[0] = button("Left", leftHanded ? LIME : PANEL, leftHanded ? NAVY : MUTED,
                () -> { leftHanded = true; saveOptions(); updateHands(hands); placeTwirlButton(); });
            hands[1] = button("Right", leftHanded ? PANEL : LIME, leftHanded ? MUTED : NAVY,
                () -> { leftHanded = false; saveOptions(); updateHands(hands); placeTwirlButton(); });
            weighted(choice, hands[0], 1, 52); weighted(choice, hands[1], 1, 52);
            body.addView(choice); gap(body, 10);
            body.addView(text("Choose which side of the top bar Twirl sits on.", 13, MUTED, false));
            gap(body, 24);
            body.addView(button("How to play", PANEL, CYAN, this::showHelp),
                new LinearLayout.LayoutParams(-1, dp(52)));
        }
        gap(body, 24);
        body.addView(button("App review files", PANEL, CYAN, this::showAppReview),
            new LinearLayout.LayoutParams(-1, dp(52)));
        LinearLayout footer = footerOf(body);
        gap(footer, 12);
        TextView saved = text("Settings save automatically.", 11, MUTED, false);
        saved.setGravity(Gravity.CENTER);
        footer.addView(saved); gap(footer, 8);
        footer.addView(button("Done", LIME, NAVY, this::returnFromSheet),
            new LinearLayout.LayoutParams(-1, dp(56)));
        syncSound();
    }

    private void showAppReview() {
        LinearLayout body = openSheet(Sheet.APP_REVIEW, "ABOUT THIS BUILD", "App review files");
        body.addView(text("Want to look through the app?", 23, WHITE, true));
        gap(body, 10);
        body.addView(text("Share the text file with an LLM or someone who can "
            + "review code. It includes the app’s permissions, compiled package "
            + "details and readable source. The ZIP adds full bytecode disassembly.",
            14, MUTED, false));
        gap(body, 18);
        body.addView(text("These files come from us. They help with inspection; "
            + "they aren’t an independent safety check. A chat without file tools "
            + "can read the text, but can’t verify the APK itself.", 14, MUTED, false));
        gap(body, 18);
        body.addView(button("Share review text", CYAN, NAVY, () -> shareReview("report.txt")),
            new LinearLayout.LayoutParams(-1, dp(56)));
        gap(body, 10);
        body.addView(button("Share review ZIP", PANEL, WHITE, () -> shareReview("review.zip")),
            new LinearLayout.LayoutParams(-1, dp(52)));
        gap(body, 10);
        body.addView(button("Share this APK", PANEL, WHITE, () -> shareReview("app.apk")),
            new LinearLayout.LayoutParams(-1, dp(52)));
        gap(body, 18);
        body.addView(text("Only public build files are shared. Your saves and "
            + "settings stay here. You can also get the review files alongside "
            + "the download, before installing anything.", 13, MUTED, false));
        gap(body, 14);
        body.addView(text("Alpha signing", 19, WHITE, true));
        gap(body, 7);
        body.addView(text("This Alpha uses a development signing key included in "
            + "the source download. Its signature alone can’t prove who made a "
            + "copy. The separate review download includes the release APK’s "
            + "SHA-256 for comparison.", 13, MUTED, false));
        LinearLayout footer = footerOf(body);
        gap(footer, 12);
        footer.addView(button("Back to Settings", LIME, NAVY, this::showSettings),
            new LinearLayout.LayoutParams(-1, dp(56)));
    }

    /** Opens the system chooser to share one of the bundled build files. */
    private void shareReview(String name) {
        // Shares one of the build files by name through ReviewProvider; if no app can receive it,
        // a toast reports that.
        try {
            Intent intent = ReviewProvider.shareIntent(this, name);
            startActivity(Intent.createChooser(intent, "Share Chromalink build files"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No app is available to receive this file.",
                Toast.LENGTH_LONG).show();
        }
    }

    private View toggleCard(String title, String state, boolean selected, Toggle toggle) {
        LinearLayout card = row();
        card.setPadding(dp(15), dp(10), dp(12), dp(10));
        card.setBackground(surface(PANEL, 0xFF30445D, 12));
        TextView label = text(title, 20, WHITE, true);
        label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        card.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        Button toggleButton = button(state, selected ? CYAN : 0xFF2A3B51,
            selected ? NAVY : MUTED, () -> {});
        toggleButton.setTextSize(13);
        card.addView(toggleButton, new LinearLayout.LayoutParams(dp(70), dp(48)));
        // A one-element array holds the card's state, so the listener can flip it on every tap.
        boolean[] current = {selected};
        toggleButton.setContentDescription(title + ", " + state);
        toggleButton.setSelected(selected);
        toggleButton.setOnClickListener(view -> {
            touchFeedback(view);
            current[0] = !current[0];
            toggle.set(current[0]);
            String next = current[0] ? "On" : "Off";
            // The "All sound" card reads Muted when off; every other card reads Off.
            if (title.equals("All sound")) next = current[0] ? "On" : "Muted";
            toggleButton.setText(next);
            toggleButton.setTextColor(current[0] ? NAVY : MUTED);
            // The restyled button has no stroke.
            toggleButton.setBackground(surface(current[0] ? CYAN : 0xFF2A3B51, 0, 11));
            toggleButton.setSelected(current[0]);
            toggleButton.setContentDescription(title + ", " + next);
        });
        return card;
    }

    private void level(LinearLayout body, String label, float current, boolean music) {
        LinearLayout header = row();
        header.addView(text(label, 12, MUTED, true), new LinearLayout.LayoutParams(0, -2, 1));
        float displayedLevel = current * 100f;
        TextView value = text(Math.round(displayedLevel) + "%", 12, CYAN, true);
        header.addView(value); body.addView(header);
        SeekBar slider = new SeekBar(this);
        // Volumes of 0..1 map to 0..100 steps: a saved 0.82 starts at 82, and dragging to 45 sets
        // 0.45.
        slider.setMax(100); slider.setProgress(Math.round(displayedLevel));
        slider.setProgressTintList(ColorStateList.valueOf(CYAN));
        slider.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF30435B));
        slider.setThumb(ChromaSkin.thumb(this));
        slider.setPadding(dp(10), 0, dp(10), 0); slider.setContentDescription(label);
        slider.setSplitTrack(false);
        body.addView(slider, new LinearLayout.LayoutParams(-1, dp(48)));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags apply, so setting the initial progress changes nothing.
                if (!fromUser) return;
                float level = progress / 100f;
                if (music) { musicVolume = level; audio.setMusicVolume(level); }
                else { effectsVolume = level; audio.setEffectsVolume(level); }
                value.setText(progress + "%"); saveOptions();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {
                // Starting a drag restores sound so the change can be heard.
                routeMuted = false; requestFocus(); syncSound();
            }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                // The effects slider plays a clear sound when released as a preview.
                if (!music) audio.fx("clear", 1);
            }
        });
    }

    private void updateHands(Button[] buttons) {
        for (int i = 0; i < 2; i++) {
            // Index 0 is Left, so it is active exactly when leftHanded is set.
            boolean active = leftHanded == (i == 0);
            buttons[i].setTextColor(active ? NAVY : MUTED);
            buttons[i].setBackground(surface(active ? LIME : PANEL, 0, 12));
            buttons[i].setSelected(active);
        }
    }

    private void readTrackDetails() {
        // Titles start from the built-in names and details from a generic label; the manifest then
        // overwrites the entries it matches.
        songTitles = ArcadeAudio.TRACK_NAMES.clone();
        songDetails = new String[songTitles.length];
        for (int i = 0; i < songDetails.length; i++) songDetails[i] = "Original soundtrack";
        try (InputStream input = getAssets().open("audio/manifest.json")) {
            JSONArray tracks = new JSONArray(new String(readAll(input), StandardCharsets.UTF_8));
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                String id = track.optString("id");
                int index = -1;
                for (int k = 0; k < ArcadeAudio.TRACK_IDS.length; k++)
                    if (ArcadeAudio.TRACK_IDS[k].equals(id)) { index = k; break; }
                // Manifest entries whose id matches no known track are skipped.
                if (index < 0) continue;
                songTitles[index] = track.optString("title", songTitles[index]);
                String style = track.optString("style", "Original soundtrack");
                int bpm = track.optInt("bpm", 0);
                // A bpm of 120 with style "Funk" gives "120 BPM · Funk"; a missing or zero bpm
                // leaves only the style.
                songDetails[index] = (bpm > 0 ? bpm + " BPM · " : "") + style;
            }
        } catch (Exception ignored) {
        }
    }

    static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies 8 KB at a time until read returns -1, then returns every byte read.
        byte[] chunk = new byte[8192]; int read;
        while ((read = input.read(chunk)) != -1) out.write(chunk, 0, read);
        return out.toByteArray();
    }

    private void saveOptions() {
        // Writes every option at once; the track is saved both as an index and by id, so
        // restoredTrack can find it again if the track list changes.
        prefs.edit().putBoolean("rotateTracks", rotateTracks).putBoolean("music", music)
            .putBoolean("effects", effects).putBoolean("muted", muted)
            .putBoolean("lowMotion", lowMotion).putBoolean("haptics", haptics)
            .putBoolean("leftHanded", leftHanded).putInt("track", track)
            .putString("trackId", ArcadeAudio.TRACK_IDS[track])
            .putInt("difficulty", difficulty)
            .putFloat("musicVolume", musicVolume).putFloat("effectsVolume", effectsVolume)
            .apply();
    }

    private void applySound() {
        // Pushes every saved option to the audio engine.
        audio.setRotateTracks(rotateTracks);
        audio.setMusicEnabled(music); audio.setEffectsEnabled(effects); audio.setMasterMuted(muted);
        audio.setMusicVolume(musicVolume); audio.setEffectsVolume(effectsVolume);
    }

    private void syncSound() {
        // Sound plays only while in the foreground, holding audio focus and without a route mute;
        // any one of these missing suspends it.
        if (audio != null) audio.setSuspended(!foreground || !audioFocused || routeMuted);
    }

    private void requestFocus() {
        // Focus is requested only in the foreground and only when not already held.
        if (audioManager == null || !foreground || audioFocused) return;
        audioFocused = audioManager.requestAudioFocus(focusRequest)
            == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** An online round ends when the app leaves the foreground; a solo round is
     * paused and can be resumed.
     */
    private void pauseForInterruption() {
        // While the app stays in the foreground, for example on focus loss or a noisy route, the
        // online match keeps running with input cancelled; leaving the foreground ends it.
        if (onlineRound && !recorded) {
            cancelInput();
            if (!foreground) endOnlineRound("The match ended when the app left the foreground.");
            return;
        }
        // The lobby doesn't survive leaving the foreground, so the home screen replaces it.
        if (multiplayerScreen != null && !foreground) { closeLobby(); showHome(); }
        // Marks the open sheet as interrupted, so returnFromSheet leaves the round paused.
        if (sheet != Sheet.NONE) interruptionWhileSheet = true;
        if (game != null && !game.ended) game.paused = true;
        if (arena != null) arena.stop();
        cancelInput();
        // An interruption while in the foreground with no sheet open shows the pause sheet at
        // once.
        if (foreground && inGame && sheet == Sheet.NONE) showPause();
    }

    private void updateImmersive(boolean hide) {
        // System bars stay visible in multi-window mode.
        hide = hide && !isInMultiWindowMode();
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                // Hidden bars can be brought back by a swipe and hide again on their own.
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                // Clears the light-bar flags, so system icons draw light on the dark backdrop.
                controller.setSystemBarsAppearance(0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                if (hide) controller.hide(WindowInsets.Type.systemBars());
                else controller.show(WindowInsets.Type.systemBars());
            }
        } else {
            // Before API 30 the same result comes from the legacy visibility flags; the layout
            // flags are kept even when the bars are shown.
            int flags = hide ? (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
                : View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
        // Showing or hiding the bars changes the insets, so they are requested again for
        // applySafeInsets.
        if (root != null) root.requestApplyInsets();
    }

    static String formatTime(long millis) {
        // Negative input becomes 0 and minutes are not capped: 125400 ms gives "02:05", and
        // 6000000 ms gives "100:00".
        long seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override protected void onResume() {
        super.onResume();
        foreground = true;
        // Removing before posting ensures only one poll loop runs after repeated resumes.
        handler.removeCallbacks(soundtrackUi);
        handler.post(soundtrackUi);
        requestFocus();
        // The flag keeps the receiver from being registered twice; onPause unregisters it.
        if (!noisyRegistered) {
            IntentFilter noisy = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(noisyReceiver, noisy, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(noisyReceiver, noisy);
            noisyRegistered = true;
        }
        syncSound();
        // On return with no sheet open, an ended round shows its result, a paused one shows the
        // pause sheet, and a running one restarts its arena.
        if (inGame && game != null && sheet == Sheet.NONE) {
            if (game.ended) showResult();
            else if (game.paused) showPause();
            else if (arena != null) arena.start();
        }
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Bars can reappear while focus is elsewhere, for example under the notification
            // shade, so they are hidden again on return.
            updateImmersive(true);
            if (foreground) { requestFocus(); syncSound(); }
        }
    }

    /** A geometry change makes an in-progress drag ambiguous, so input is cancelled
     * and the layout and insets are refreshed.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        cancelInput();
        if (root != null) {
            root.requestLayout();
            // Posted so insets and immersive mode apply after the new configuration's layout pass.
            root.post(() -> { root.requestApplyInsets(); updateImmersive(true); });
        }
        if (arena != null) arena.requestLayout();
    }

    /** Entering or leaving multi-window mode changes the safe insets, so they are
     * reapplied after the change.
     */
    @Override public void onMultiWindowModeChanged(boolean inMode) {
        super.onMultiWindowModeChanged(inMode);
        cancelInput();
        // Posted so the new insets are in place before padding and bars are recalculated.
        if (root != null) root.post(() -> {
            root.requestApplyInsets();
            root.requestLayout();
            updateImmersive(true);
        });
    }

    @Override protected void onPause() {
        // Cleared first, so refreshStageViews stops the hero animation and pauseForInterruption
        // takes its background path.
        foreground = false;
        refreshStageViews(root);
        handler.removeCallbacks(soundtrackUi);
        pauseForInterruption();
        refreshTwirlButton();
        syncSound();
        // Focus is given back while in the background; onResume asks for it again.
        audioManager.abandonAudioFocusRequest(focusRequest);
        audioFocused = false;
        // Paired with the registration in onResume; the flag prevents unregistering twice.
        if (noisyRegistered) { unregisterReceiver(noisyReceiver); noisyRegistered = false; }
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Ends any online match, lobby, arena loop and pending handler work before the audio
        // engine is released.
        closeOnlineConnection("App closed.");
        closeLobby();
        if (arena != null) arena.stop();
        cancelInput();
        handler.removeCallbacksAndMessages(null);
        if (Build.VERSION.SDK_INT >= 33 && backCallback != null)
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        if (audio != null) audio.release();
        super.onDestroy();
    }

    private void handleBack() {
        // Checked in order: open sheets first (app review goes to settings, tutorial to the map,
        // pause resumes), then results, then a live round pauses, the map or lobby goes home, and
        // only the bare home screen finishes the activity.
        if (sheet == Sheet.APP_REVIEW) { showSettings(); }
        else if (sheet == Sheet.TUTORIAL) { showCampaign(); }
        else if (sheet == Sheet.PAUSE) resumeRound();
        else if (sheet == Sheet.PLAY || sheet == Sheet.SETTINGS || sheet == Sheet.HELP
            || sheet == Sheet.JUKEBOX || sheet == Sheet.PATCH_NOTES
            || sheet == Sheet.MULTIPLAYER) returnFromSheet();
        else if (sheet == Sheet.RESULT) {
            if (game != null && game.mode == GameEngine.Mode.CAMPAIGN) showCampaign(); else showHome();
        } else if (inGame) showPause();
        else if (campaignMap || multiplayerScreen != null) showHome();
        else finish();
    }
    /**
     * The path for releases without the back dispatcher.
     */
    @Override public void onBackPressed() { handleBack(); }

    /** Walks the view tree, updating hero views, redrawing stage-tinted views and
     * refreshing any "now playing" label. */
    private void refreshStageViews(View view) {
        // Updates a view and then each of its children, walking the tree depth-first from the
        // given root.
        if (view == null) return;
        if (view instanceof ChromaHeroView) {
            ChromaHeroView hero = (ChromaHeroView) view;
            hero.setQuiet(lowMotion);
            // Hero animation runs only in the foreground with no sheet covering it.
            hero.setAnimationRunning(foreground && sheet == Sheet.NONE);
            hero.setAccent(stage.accent());
        } else if (view instanceof InkView || view instanceof MenuBackdrop) view.invalidate();
        if ("now-playing".equals(view.getTag()) && view instanceof TextView) {
            // The playing index is capped into the title list, so a stale index can't run past it.
            int playingTrack = Math.max(0,
                Math.min(audio.currentTrack(), songTitles.length - 1));
            String playerText = "NOW PLAYING  /  " + songTitles[playingTrack];
            TextView label = (TextView) view;
            // The text is set only when it changes, so the 50 ms poll doesn't re-lay out the
            // label.
            if (!playerText.contentEquals(label.getText())) label.setText(playerText);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int child = 0; child < group.getChildCount(); child++)
                refreshStageViews(group.getChildAt(child));
        }
    }

    private static final class SilhouetteView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final boolean boss;

        SilhouetteView(Context context, boolean boss) {
            super(context);
            this.boss = boss;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            paint.setColor(0xFF040A14);
            canvas.drawCircle(0.5f * width, 0.31f * height, (boss ? 0.24f : 0.2f) * width, paint);
            float corner = width * 0.2f;
            canvas.drawRoundRect(width * 0.14f, height * 0.52f, width * 0.86f, height * 0.97f,
                corner, corner, paint);
            if (boss) {
                // A crown over the head.
                Path crown = new Path();
                crown.moveTo(0.28f * width, 0.22f * height);
                crown.lineTo(0.18f * width, 0);
                crown.lineTo(0.47f * width, 0.12f * height);
                crown.lineTo(0.78f * width, 0);
                crown.lineTo(width * 0.7f, height * 0.25f);
                crown.close();
                canvas.drawPath(crown, paint);
            }
        }
    }

    private final class MenuBackdrop extends View {
        /**
         * Draws the shared stage on every invalidate; refreshStageViews invalidates it on each
         * poll tick, which is what animates it.
         */
        MenuBackdrop(Context context) { super(context); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        @Override protected void onDraw(Canvas canvas) {
            stage.draw(canvas, getWidth(), getHeight(), SystemClock.uptimeMillis(), lowMotion);
        }
    }

    private static final class LogoView extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Typeface font = Typeface.create("sans-serif-condensed", Typeface.BOLD_ITALIC);

        LogoView(Context context) {
            super(context);
            setContentDescription("Chromalink");
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        @Override protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            p.setTypeface(font);
            // Shrink the wordmark until it fits the width, down to 8px.
            p.setTextSize(0.48f * height);
            while (p.measureText("CHROMALINK") > width && p.getTextSize() > 8f) {
                p.setTextSize(p.getTextSize() - 1f);
            }
            float baseline = height * 0.59f;
            p.setColor(CORAL);
            canvas.drawText("CHROMALINK", 3f, baseline + 5f, p);
            p.setColor(WHITE);
            canvas.drawText("CHROMALINK", 0f, baseline, p);
            float barTop = baseline + 12f;
            float barBottom = baseline + 17f;
            p.setColor(CYAN);
            canvas.drawRect(1f, barTop, width * 0.67f, barBottom, p);
            p.setColor(LIME);
            canvas.drawRect(width * 0.69f, barTop, width * 0.85f, barBottom, p);
        }
    }

    private final class InkView extends View {
        /**
         * The expression code is passed straight to InkHologram on every draw.
         */
        final int expression;
        final InkHologram hologram;

        InkView(Context context, int expression) {
            super(context);
            this.expression = expression;
            hologram = new InkHologram(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            // Draw a square portrait centred horizontally in the view.
            float portrait = Math.min(getWidth(), getHeight());
            // For a 360 x 122 px view the portrait is 122 px square, starting 119 px from the left
            // edge.
            float left = (getWidth() - portrait) / 2f;
            hologram.draw(canvas, left, 0, portrait, expression,
                SystemClock.uptimeMillis(), lowMotion, stage.accent());
        }
    }
}

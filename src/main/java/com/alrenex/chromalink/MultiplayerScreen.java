/*
 * Builds the online-play screen entirely in code and drives an OnlineTransport through it. The
 * screen has an entry panel for creating a room, joining by code or finding a player, and a lobby
 * panel with the room code, the player count and a ready toggle. Taps go through begin and
 * toggleReady to the transport, whose listener callbacks swap the panels and rewrite the status
 * text. The closed, busy, localReady and transferred flags decide which actions and callbacks
 * still take effect. Once onMatchReady hands the transport to the OnMatchReady callback,
 * transferred stops this screen from closing it.
 */
package com.alrenex.chromalink;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import java.util.Locale;

public final class MultiplayerScreen extends FrameLayout implements OnlineTransport.Listener {
    /**
     * Receives the still-open transport with the seed, difficulty and player index from
     * onMatchReady. From then on the receiver owns it, because close skips a transferred
     * transport.
     */
    public interface OnMatchReady { void start(OnlineTransport transport, long seed, int difficulty, int side); }

    /**
     * Not final because newTransport replaces it. It is null when the transport constructor threw.
     */
    private OnlineTransport transport;
    private final Runnable onBack;
    private final OnMatchReady onMatch;
    private final TextView status;
    private final TextView privacy;
    private final LinearLayout entry;
    private final LinearLayout lobby;
    private final TextView codeLabel;
    private final Button copy;
    private final TextView playersLabel;
    private final Button host;
    private final Button join;
    private final Button quick;
    private final Button ready;
    private final EditText codeInput;
    /**
     * Empty means no room yet, and the copy button does nothing then. onStopped resets it to
     * empty.
     */
    private String roomCode = "";
    private int side;
    /**
     * Set when a request is sent and cleared only by onStopped, so repeated taps cannot start a
     * second request while one is pending.
     */
    private boolean busy;
    /**
     * Mirrors the readiness the transport last reported through onLobby. toggleReady sends its
     * negation rather than flipping it locally.
     */
    private boolean localReady;
    /**
     * Once set, close does nothing more and every listener callback is ignored.
     */
    private boolean closed;
    /**
     * Set when the match takes over the transport, so leaving or detaching no longer closes it.
     */
    private boolean transferred;

    public MultiplayerScreen(Context context, Runnable onBack, OnMatchReady onMatch) {
        super(context);
        this.onBack = onBack;
        this.onMatch = onMatch;
        setBackgroundColor(ChromaSkin.INK);

        LinearLayout root = column();
        root.setPadding(dp(18), dp(8), dp(18), dp(12));
        // -1 and -2 in these layout params are MATCH_PARENT and WRAP_CONTENT.
        addView(root, new LayoutParams(-1, -1));

        LinearLayout top = row();
        TextView eyebrow = label("ONLINE PLAY", 10, ChromaSkin.MINT, true);
        eyebrow.setLetterSpacing(0.10f);
        // Zero width with weight 1 lets the eyebrow take whatever width the fixed 88dp Back button
        // leaves.
        top.addView(eyebrow, new LinearLayout.LayoutParams(0, dp(48), 1));
        top.addView(button("Back", ChromaSkin.PETROL, ChromaSkin.BONE, this::leave),
                new LinearLayout.LayoutParams(dp(88), dp(48)));
        root.addView(top);

        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout page = column();
        page.setPadding(0, dp(12), 0, dp(20));
        scroll.addView(page, new ScrollView.LayoutParams(-1, -2));
        // Zero height with weight 1 makes the scroll area fill the space between the top row and
        // the Leave button added last.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        TextView title = label("Multiplayer", 32, ChromaSkin.BONE, true);
        // setAccessibilityHeading exists only from API 28.
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        page.addView(title);
        gap(page, 7);
        page.addView(label("Play with a friend or find someone to match with.", 15, ChromaSkin.MUTED, false));

        gap(page, 17);
        status = label("Preparing multiplayer…", 14, ChromaSkin.MINT, false);
        // A polite live region lets screen readers announce each new status text.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setPadding(dp(14), dp(13), dp(14), dp(13));
        status.setBackground(ChromaSkin.panel(ChromaSkin.PETROL, 0xFF35545A, dp(10)));
        page.addView(status, new LinearLayout.LayoutParams(-1, -2));

        gap(page, 18);
        entry = column();
        page.addView(entry, new LinearLayout.LayoutParams(-1, -2));
        host = button("Create a room", ChromaSkin.LIME, ChromaSkin.INK, () -> begin("create"));
        entry.addView(host, new LinearLayout.LayoutParams(-1, dp(54)));

        gap(entry, 15);
        TextView codeHint = label("HAVE A CODE?", 10, ChromaSkin.MUTED, true);
        codeHint.setLetterSpacing(0.12f);
        entry.addView(codeHint);
        gap(entry, 7);
        codeInput = new EditText(context);
        codeInput.setSingleLine(true);
        codeInput.setTextColor(ChromaSkin.BONE);
        codeInput.setHintTextColor(ChromaSkin.MUTED);
        codeInput.setHint("8-character code");
        codeInput.setTextSize(17);
        codeInput.setTypeface(Typeface.MONOSPACE);
        codeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // AllCaps and an 8-character limit shape what is typed, but begin still upper-cases and
        // checks the pattern.
        codeInput.setFilters(new InputFilter[] {new InputFilter.AllCaps(), new InputFilter.LengthFilter(8)});
        codeInput.setPadding(dp(13), dp(10), dp(13), dp(10));
        codeInput.setBackground(ChromaSkin.panel(ChromaSkin.BOARD, 0xFF4C7376, dp(10)));
        codeInput.setContentDescription("Eight-character room code");
        entry.addView(codeInput, new LinearLayout.LayoutParams(-1, dp(52)));
        gap(entry, 7);
        join = button("Join room", ChromaSkin.PETROL, ChromaSkin.BONE, () -> begin("join"));
        entry.addView(join, new LinearLayout.LayoutParams(-1, dp(50)));

        gap(entry, 19);
        quick = button("Find a player", ChromaSkin.PETROL, ChromaSkin.MINT, () -> begin("quickmatch"));
        entry.addView(quick, new LinearLayout.LayoutParams(-1, dp(50)));
        gap(entry, 7);
        entry.addView(label("Unranked. Both players choose when to start.", 12, ChromaSkin.MUTED, false));

        lobby = column();
        lobby.setVisibility(GONE);
        page.addView(lobby, new LinearLayout.LayoutParams(-1, -2));
        TextView roomLabel = label("ROOM CODE", 10, ChromaSkin.MUTED, true);
        roomLabel.setLetterSpacing(0.14f);
        lobby.addView(roomLabel);
        gap(lobby, 7);
        codeLabel = label("--------", 30, ChromaSkin.LIME, true);
        codeLabel.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        codeLabel.setTextIsSelectable(true);
        lobby.addView(codeLabel);
        gap(lobby, 9);
        copy = button("Copy code", ChromaSkin.PETROL, ChromaSkin.BONE, () -> {
            if (roomCode.isEmpty()) return;
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // getSystemService may return null, in which case nothing is copied and the status is
            // left as it was.
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText("Chromalink room", roomCode));
                status.setText("Room code copied. Send it to your friend.");
            }
        });
        lobby.addView(copy, new LinearLayout.LayoutParams(-1, dp(48)));

        gap(lobby, 17);
        playersLabel = label("Waiting for the second player…", 15, ChromaSkin.BONE, true);
        lobby.addView(playersLabel);
        gap(lobby, 13);
        ready = button("Ready", ChromaSkin.LIME, ChromaSkin.INK, this::toggleReady);
        lobby.addView(ready, new LinearLayout.LayoutParams(-1, dp(54)));
        gap(lobby, 8);
        lobby.addView(label("Both players get the same pieces. The match starts when you’re both ready.", 12, ChromaSkin.MUTED, false));

        gap(page, 23);
        // Kept as a field so newTransport can replace this text when multiplayer is not
        // configured.
        privacy = label("Your IP address is hidden from the other player. There’s no chat, camera, or microphone, and you don’t need an account. Leaving the app ends the match.", 12, ChromaSkin.MUTED, false);
        privacy.setLineSpacing(dp(3), 1);
        page.addView(privacy);
        // Added to root rather than the scrolling page, so it stays visible however far the page
        // scrolls.
        root.addView(button("Leave multiplayer", ChromaSkin.PETROL, ChromaSkin.CORAL, this::leave),
                new LinearLayout.LayoutParams(-1, dp(48)));

        // Runs last because newTransport writes to status, privacy and the entry controls, which
        // must already exist.
        newTransport();
    }

    /**
     * Disables the button until the next onLobby re-enables it, so a double tap cannot send two
     * toggles.
     */
    private void toggleReady() {
        if (transport == null || transport.isClosed()) return;
        transport.ready(!localReady);
        ready.setEnabled(false);
    }

    /**
     * Can be called any number of times. A transport already handed to the match is left open.
     */
    public void close() {
        if (closed) return;
        closed = true;
        if (!transferred && transport != null) transport.close("You left multiplayer.");
    }

    private void leave() {
        close();
        onBack.run();
    }

    /**
     * After a handoff the screen is not even marked closed here, so detaching never touches the
     * match's transport.
     */
    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!transferred) close();
    }

    /**
     * A still-open previous transport is closed first. A RuntimeException from the constructor is
     * reported as a missing WebView, and all entry controls are disabled.
     */
    private void newTransport() {
        if (transport != null && !transport.isClosed()) transport.close("Opening a new session.");
        try {
            transport = new OnlineTransport(getContext(), this);
        } catch (RuntimeException ignored) {
            transport = null;
            setEntryEnabled(false);
            status.setText("Android System WebView is required for multiplayer. Install or update it, then try again.");
            return;
        }
        // The transport's view is added as a 1×1 pixel child of this layout.
        addView(transport.view(), new LayoutParams(1, 1));
        boolean configured = transport.isConfigured();
        setEntryEnabled(configured);
        if (!configured) {
            status.setText("Multiplayer isn’t available in this build yet.");
            privacy.setText("Room codes and matchmaking aren’t available yet.");
        }
    }

    /**
     * The action is one of "create", "join" or "quickmatch". The code field is read for every
     * action but only checked for join. For example, " ab3cdefg " becomes "AB3CDEFG" and passes,
     * while "AB1CDEFG" fails because 0 and 1 are outside the allowed characters.
     */
    private void begin(String action) {
        if (closed || busy) return;
        String code = codeInput.getText().toString().trim().toUpperCase(Locale.US);
        if (action.equals("join") && !code.matches("[A-Z2-9]{8}")) {
            codeInput.setError("Enter the eight-character code.");
            codeInput.requestFocus();
            return;
        }
        if (transport == null || transport.isClosed()) newTransport();
        // If rebuilding failed or the build is not configured, it returns without setting busy, so
        // a later tap can try again.
        if (transport == null || !transport.isConfigured()) return;
        busy = true;
        setEntryEnabled(false);
        transport.begin(action, code);
    }

    private void setEntryEnabled(boolean enabled) {
        host.setEnabled(enabled);
        join.setEnabled(enabled);
        quick.setEnabled(enabled);
        codeInput.setEnabled(enabled);
    }

    @Override public void onStatus(String value) { if (!closed) status.setText(value); }

    /**
     * readiness is indexed by player and is read at both player and 1 - player. With count 2 and
     * readiness {true, false}, player 0 sees "You’re ready…" and player 1 sees "The other player
     * is ready."
     */
    @Override public void onLobby(String code, int player, int count, boolean[] readiness) {
        if (closed) return;
        side = player;
        roomCode = code;
        localReady = readiness[player];
        entry.setVisibility(GONE);
        lobby.setVisibility(VISIBLE);
        codeLabel.setText(code);
        playersLabel.setText(count == 1 ? "Waiting for someone to join." : "Both players are here.");
        ready.setText(localReady ? "Not ready" : "Ready");
        // Re-enables the button that toggleReady disabled.
        ready.setEnabled(true);
        status.setText(count == 1 ? "Waiting for another player…"
                : readiness[0] && readiness[1] ? "Both ready. Connecting…"
                : localReady ? "You’re ready. Waiting for the other player."
                : readiness[1 - player] ? "The other player is ready." : "Both players need to ready up.");
    }

    @Override public void onMatchReady(long seed, int difficulty, int player) {
        if (closed) return;
        // Set before the handoff so that close or detaching, even during onMatch.start, leaves the
        // transport open.
        transferred = true;
        transport.detachView();
        onMatch.start(transport, seed, difficulty, player);
    }

    @Override public void onStopped(String reason) {
        // Ignored after the handoff, so a stopped match cannot bring this lobby back.
        if (closed || transferred) return;
        busy = false;
        localReady = false;
        roomCode = "";
        lobby.setVisibility(GONE);
        entry.setVisibility(VISIBLE);
        status.setText(reason);
        // Entry stays disabled when the transport is missing or not configured.
        setEntryEnabled(transport != null && transport.isConfigured());
    }

    /**
     * Rounds to whole pixels. At density 2.75, dp(18) is 49.5, which rounds to 50.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private LinearLayout column() { LinearLayout result = new LinearLayout(getContext()); result.setOrientation(LinearLayout.VERTICAL); return result; }
    private LinearLayout row() { LinearLayout result = new LinearLayout(getContext()); result.setOrientation(LinearLayout.HORIZONTAL); result.setGravity(Gravity.CENTER_VERTICAL); return result; }
    private TextView label(String value, float size, int color, boolean bold) {
        TextView result = new TextView(getContext());
        result.setText(value);
        result.setTextColor(color);
        result.setTextSize(size);
        result.setIncludeFontPadding(false);
        // Bold labels use the condensed sans-serif family and regular ones plain sans-serif.
        result.setTypeface(Typeface.create(bold ? "sans-serif-condensed" : "sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return result;
    }
    /**
     * The Space is 1 pixel wide, so it only adds vertical distance inside a column.
     */
    private void gap(LinearLayout parent, int value) { parent.addView(new Space(getContext()), new LinearLayout.LayoutParams(1, dp(value))); }
    private Button button(String value, int bg, int fg, Runnable action) {
        Button result = new Button(getContext());
        result.setText(value);
        result.setTextSize(15);
        result.setAllCaps(false);
        result.setSingleLine(true);
        result.setTextColor(fg);
        result.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        result.setPadding(dp(12), dp(7), dp(12), dp(7));
        // Clearing the state list animator removes the default press elevation animation.
        result.setStateListAnimator(null);
        result.setMinimumHeight(dp(48));
        // View and TextView each keep their own minimum height, so both are set to keep touch
        // targets at least 48dp.
        result.setMinHeight(dp(48));
        // Dark buttons get a lighter border; coloured ones use their fill.
        result.setBackground(ChromaSkin.button(getContext(), bg, bg == ChromaSkin.PETROL ? 0xFF416369 : bg));
        result.setOnClickListener(v -> action.run());
        return result;
    }
}

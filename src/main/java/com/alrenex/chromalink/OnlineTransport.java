/*
 * Runs a hidden WebView that loads one bundled page and relays online lobby and match messages
 * between that page and a Listener. Native calls reach the page through invoke, which evaluates
 * calls on window.ChromaOnline; the page answers through Bridge.post, which queues each raw
 * message onto the main looper for receive to validate and dispatch. Network access is limited to
 * the two bundled assets and, only when the asset config passes its checks, the configured
 * endpoint's /v1/ paths. The expected order is constructor load, onPageFinished sending init, the
 * page posting "loaded", any pending begin being sent, then frames and checksums once "match"
 * arrives. Any failure goes through fail, which closes the session and reports onStopped.
 */
package com.alrenex.chromalink;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/** Hidden private-connection transport controlled through a deny-by-default WebView boundary. */
public final class OnlineTransport {
    /**
     * Must equal the config's "version" field for the transport to count as configured, and is
     * passed to the page in init; it is separate from PatchNotes.VERSION.
     */
    private static final String VERSION = "0.1.0a";
    private static final String ORIGIN = "https://appassets.androidplatform.net";
    /**
     * Compared as an exact string in request interception and page callbacks, so a variant with a
     * query or fragment is treated as a foreign page.
     */
    private static final String PAGE = ORIGIN + "/online/index.html";

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final WebView web;
    private Listener listener;
    /**
     * Set only in the constructor; it decides the CSP connect-src, whether endpoint requests pass
     * through, and whether begin or page load can proceed.
     */
    private boolean configured;
    /**
     * A second onPageStarted fails the session, so the WebView may start exactly one document.
     */
    private boolean documentStarted;
    private boolean loaded;
    /**
     * One-way flag set by the first "match" message; it gates frames and checksums in both
     * directions, and a second "match" is rejected.
     */
    private boolean matchReady;
    private String endpoint = "";
    /**
     * Holds the latest begin request until the page reports "loaded"; a later begin call
     * overwrites an earlier one.
     */
    private String pendingMode;
    private String pendingCode = "";
    /**
     * Volatile because Bridge.post reads it on the thread that JavaScript interface calls arrive
     * on, not on the main looper.
     */
    private volatile boolean closed;
    /**
     * Number of bridge messages posted to the main looper but not yet handled; Bridge.post caps it
     * at 256.
     */
    private final AtomicInteger pendingBridge = new AtomicInteger();
    private final AtomicBoolean bridgeRejected = new AtomicBoolean();
    /**
     * Posted ten seconds after construction and removed when "loaded" arrives or the session
     * closes.
     */
    private final Runnable loadTimeout = () -> fail("The private connection could not start. Update Android System WebView and try again.");

    /**
     * Every callback has an empty default. Callbacks triggered by page messages run on the main
     * looper, because receive runs there.
     */
    public interface Listener {
        default void onStatus(String status) {}
        default void onLobby(String code, int side, int players, boolean[] ready) {}
        default void onMatchReady(long seed, int difficulty, int side) {}
        default void onPeerFrame(int step, String[] actions) {}
        default void onPeerChecksum(int step, String checksum) {}
        default void onStopped(String reason) {}
    }

    public OnlineTransport(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        web = new WebView(context);
        // Hidden from accessibility services, unfocusable and fully transparent, so the view can
        // sit in a layout without being seen or reached.
        web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        web.setFocusable(false);
        web.setFocusableInTouchMode(false);
        web.setAlpha(0f);
        WebSettings s = web.getSettings();
        // JavaScript is the only capability left on; file, content, DOM storage, database, popups,
        // mixed content and caching are all turned off.
        s.setJavaScriptEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false);
        s.setAllowFileAccessFromFileURLs(false); s.setAllowUniversalAccessFromFileURLs(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false); s.setSupportMultipleWindows(false);
        s.setDomStorageEnabled(false); s.setDatabaseEnabled(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setMediaPlaybackRequiresUserGesture(true); s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebChromeClient(new WebChromeClient() {
            // Every page request for camera, microphone or other permissions is refused.
            @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
        });
        // Only post is annotated, so it is the only Bridge method the page can call.
        web.addJavascriptInterface(new Bridge(), "ChromaNative");
        String configuredEndpoint = "";
        // The config is read with a 4096-byte cap; a missing asset, oversized file or bad JSON
        // lands in the catch and leaves configured false.
        try (InputStream in = context.getAssets().open("online/config.json")) {
            JSONObject config = new JSONObject(new String(readBounded(in, 4096), StandardCharsets.UTF_8));
            Uri endpointUri = Uri.parse(config.optString("endpoint", ""));
            configured = config.optBoolean("enabled", false) && VERSION.equals(config.optString("version"))
                    && "https".equals(endpointUri.getScheme()) && endpointUri.getHost() != null
                    && endpointUri.getUserInfo() == null && endpointUri.getQuery() == null
                    && endpointUri.getFragment() == null
                    && (endpointUri.getPath() == null || endpointUri.getPath().isEmpty()
                        || "/".equals(endpointUri.getPath()));
            // getAuthority keeps any port and drops a lone trailing slash, so endpoint has no
            // path.
            if (configured) configuredEndpoint = "https://" + endpointUri.getAuthority();
        } catch (Exception ignored) { configured = false; }
        endpoint = configuredEndpoint;
        web.setWebViewClient(new WebViewClient() {
            // Returning true cancels every link or script navigation; the constructor's loadUrl is
            // the only way the page is loaded.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return true; }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String exact = uri.toString();
                if (PAGE.equals(exact) || (ORIGIN + "/online/bridge.js").equals(exact)) {
                    try {
                        String path = PAGE.equals(exact) ? "online/index.html" : "online/bridge.js";
                        String mime = path.endsWith(".js") ? "application/javascript" : "text/html";
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Content-Security-Policy", "default-src 'none'; script-src 'self'; connect-src "
                                + (configured ? endpoint + " " + endpoint.replace("https://", "wss://") : "'none'")
                                + "; frame-src 'none'; object-src 'none'; base-uri 'none'; form-action 'none'");
                        headers.put("X-Content-Type-Options", "nosniff");
                        headers.put("Cache-Control", "no-store");
                        headers.put("Referrer-Policy", "no-referrer");
                        // If the asset cannot be opened, the catch serves a 403 instead.
                        return new WebResourceResponse(mime, "UTF-8", 200, "OK", headers,
                                context.getAssets().open(path));
                    } catch (Exception ignored) { return blocked(); }
                }
                // Returning null lets the WebView fetch normally, but only for the endpoint's
                // exact authority under /v1/; every other request, including other bundled assets,
                // gets a 403.
                if (configured && "https".equals(uri.getScheme()) && endpoint.equals("https://" + uri.getAuthority())
                        && uri.getPath() != null && uri.getPath().startsWith("/v1/")) return null;
                return blocked();
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Any other URL, or a second start of the page, ends the session.
                if (!PAGE.equals(url) || documentStarted) { fail("An unexpected connection page was blocked."); return; }
                documentStarted = true;
            }
            @Override public void onPageFinished(WebView view, String url) {
                if (closed || !PAGE.equals(url)) return;
                if (!configured) { fail("Multiplayer is not configured in this build."); return; }
                // The page is expected to answer init with a "loaded" message, which cancels the
                // load timeout.
                try { invoke("init", new JSONObject().put("endpoint", endpoint).put("version", VERSION)); }
                catch (Exception e) { fail("Multiplayer could not start."); }
            }
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // cancel refuses the certificate; the session is never allowed to proceed past an
                // SSL error.
                handler.cancel(); fail("The secure connection could not be verified.");
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures are fatal; failed subresource or endpoint requests are
                // left to the page.
                if (request.isForMainFrame()) fail("The private connection page could not load.");
            }
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true reports the renderer loss as handled so the app keeps running;
                // fail then destroys this WebView, which cannot be reused.
                fail("The game connection stopped. Try a new room."); return true;
            }
        });
        main.postDelayed(loadTimeout, 10_000L);
        web.loadUrl(PAGE);
    }

    public View view() { return web; }
    public boolean isConfigured() { return configured; }
    public boolean isClosed() { return closed; }
    public void setListener(Listener value) { listener = value; }
    public void detachView() { if (web.getParent() instanceof ViewGroup) ((ViewGroup)web.getParent()).removeView(web); }

    /**
     * Mode must be create, join or quickmatch, and other values are ignored. The code is trimmed
     * and uppercased, so " ab23cd45 " becomes "AB23CD45". It is sent now if the page is loaded,
     * otherwise when "loaded" arrives.
     */
    public void begin(String mode, String code) {
        if (closed) return;
        if (!configured) { fail("Multiplayer is not configured in this build."); return; }
        if (!"create".equals(mode) && !"join".equals(mode) && !"quickmatch".equals(mode)) return;
        pendingMode = mode; pendingCode = code == null ? "" : code.trim().toUpperCase(Locale.US);
        if (loaded) startPending();
    }
    public void ready(boolean value) { if (!closed && loaded) invoke("ready", value); }
    public void sendFrame(int step, String[] actions) {
        // Frames go out only after a match starts, with at most MAX_ACTIONS actions. That is the
        // same limit receive enforces on peer frames.
        if (closed || !matchReady || actions == null || actions.length > OnlineMatch.MAX_ACTIONS) return;
        JSONArray values = new JSONArray();
        for (String action : actions) values.put(action);
        invoke("sendFrame", step, values);
    }
    public void sendChecksum(int step, String checksum) { if (!closed && matchReady) invoke("sendChecksum", step, checksum); }
    /**
     * Safe to call repeatedly because of the closed check. The page is told first, then the bridge
     * is removed so no further posts arrive, then loading stops and the view is detached and
     * destroyed. JSONObject.quote turns the reason into a JavaScript string literal.
     */
    public void close(String reason) {
        if (closed) return;
        closed = true; main.removeCallbacks(loadTimeout);
        try { web.evaluateJavascript("window.ChromaOnline && window.ChromaOnline.close(" + JSONObject.quote(reason == null ? "Session closed." : reason) + ")", null); }
        catch (Exception ignored) {}
        try { web.removeJavascriptInterface("ChromaNative"); } catch (RuntimeException ignored) {}
        try { web.stopLoading(); } catch (RuntimeException ignored) {}
        detachView();
        try { web.destroy(); } catch (RuntimeException ignored) {}
        listener = null;
    }

    /**
     * The listener is captured before close clears it, so onStopped is delivered once, and any
     * later fail call returns early.
     */
    private void fail(String message) {
        if (closed) return;
        Listener target = listener;
        close(message);
        if (target != null) target.onStopped(message);
    }
    private void startPending() {
        if (pendingMode == null) return;
        // pendingMode is cleared before sending, so one request is sent at most once.
        String mode = pendingMode; pendingMode = null;
        invoke("begin", mode, pendingCode);
    }
    /**
     * Arguments are serialised as a JSON array and its brackets stripped to form the call's
     * argument list. Example: invoke("sendFrame", 5, ["left"]) evaluates
     * window.ChromaOnline.sendFrame(5,["left"]). The leading check turns the call into a no-op if
     * the page has not defined ChromaOnline.
     */
    private void invoke(String method, Object... values) {
        if (closed) return;
        JSONArray args = new JSONArray(); for (Object value : values) args.put(value);
        String json = args.toString();
        web.evaluateJavascript("window.ChromaOnline && window.ChromaOnline." + method + "(" + json.substring(1, json.length() - 1) + ")", null);
    }
    private static WebResourceResponse blocked() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
                new HashMap<>(), new ByteArrayInputStream(new byte[0]));
    }
    /**
     * Totals up to exactly maximum bytes are accepted; a read that would pass the limit throws, so
     * a 4097-byte config fails.
     */
    private static byte[] readBounded(InputStream input, int maximum) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int read; (read = input.read(buffer)) != -1; ) {
            if (output.size() + read > maximum) throw new IllegalArgumentException("large asset");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * JavaScript interface methods run on a WebView background thread, so post touches only the
     * volatile flag and atomics and hands parsing to the main looper.
     */
    private final class Bridge {
        @JavascriptInterface public void post(String raw) {
            if (closed) return;
            if (raw == null || raw.length() > 4096) { rejectBridge(); return; }
            // The 257th unhandled message is refused and the counter is restored before rejecting.
            if (pendingBridge.incrementAndGet() > 256) { pendingBridge.decrementAndGet(); rejectBridge(); return; }
            main.post(() -> {
                try { receive(raw); }
                finally { pendingBridge.decrementAndGet(); }
            });
        }
    }

    private void rejectBridge() {
        // Only the first rejection posts a fail; later ones are ignored.
        if (bridgeRejected.compareAndSet(false, true)) {
            main.post(() -> fail("Too much or invalid private connection data was blocked."));
        }
    }

    /**
     * Each message is a JSON object whose "t" field picks the case. A missing field, wrong type,
     * out-of-range value or unknown type throws and is turned into a single fail. With no listener
     * set, the message is dropped silently.
     */
    private void receive(String raw) {
        if (closed) return;
        try {
            JSONObject message = new JSONObject(raw);
            String type = message.getString("t");
            Listener target = listener;
            if (target == null) return;
            switch (type) {
                case "loaded":
                    // Duplicate "loaded" messages are ignored.
                    if (loaded) break;
                    loaded = true; main.removeCallbacks(loadTimeout);
                    target.onStatus("Create a room, enter a code, or find a player.");
                    startPending();
                    break;
                case "status":
                    String text = message.getString("text");
                    if (text.length() > 160) throw new IllegalArgumentException();
                    target.onStatus(text);
                    break;
                case "lobby":
                    String code = message.getString("code");
                    int side = message.getInt("side"), count = message.getInt("players");
                    JSONArray ready = message.getJSONArray("ready");
                    // The room code must be eight characters from A–Z and 2–9, so "AB12CD34" is
                    // rejected for its 1. Side must be 0 or 1, players 1 or 2, and ready must hold
                    // exactly two entries.
                    if (!code.matches("[A-Z2-9]{8}") || side < 0 || side > 1 || count < 1 || count > 2 || ready.length() != 2)
                        throw new IllegalArgumentException();
                    target.onLobby(code, side, count, new boolean[]{ready.getBoolean(0), ready.getBoolean(1)});
                    break;
                case "match":
                    // The seed arrives as a string; a non-numeric value throws and fails the
                    // session. Difficulty must be exactly 1.
                    long seed = Long.parseLong(message.getString("seed"));
                    int difficulty = message.getInt("difficulty"), matchSide = message.getInt("side");
                    if (matchReady || seed < 0 || seed > 9_007_199_254_740_991L || difficulty != 1 || matchSide < 0 || matchSide > 1)
                        throw new IllegalArgumentException();
                    matchReady = true;
                    target.onMatchReady(seed, difficulty, matchSide);
                    break;
                case "frame":
                    int step = message.getInt("n");
                    JSONArray actionArray = message.getJSONArray("a");
                    // Peer frames are accepted only during a match, with step in 0–540,000 and at
                    // most MAX_ACTIONS actions from the fixed set below.
                    if (!matchReady || step < 0 || step > 540_000 || actionArray.length() > OnlineMatch.MAX_ACTIONS) throw new IllegalArgumentException();
                    String[] actions = new String[actionArray.length()];
                    for (int i = 0; i < actions.length; i++) {
                        actions[i] = actionArray.getString(i);
                        // matches tests the whole string, so "leftx" or "drop " is rejected.
                        if (!actions[i].matches("left|right|rotate|rotate-left|down|drop")) throw new IllegalArgumentException();
                    }
                    target.onPeerFrame(step, actions);
                    break;
                case "checksum":
                    int checksumStep = message.getInt("n");
                    String checksum = message.getString("h");
                    // The checksum must be exactly sixteen lowercase hex characters, so uppercase
                    // digits fail.
                    if (!matchReady || checksumStep < 0 || checksumStep > 540_000 || !checksum.matches("[a-f0-9]{16}")) throw new IllegalArgumentException();
                    target.onPeerChecksum(checksumStep, checksum);
                    break;
                case "stopped":
                    // A reason longer than 160 characters is replaced with the default text.
                    String reason = message.optString("reason", "The connection closed.");
                    fail(reason.length() <= 160 ? reason : "The connection closed.");
                    break;
                default: throw new IllegalArgumentException();
            }
        } catch (Exception e) {
            fail("Invalid private connection data was blocked.");
        }
    }
}

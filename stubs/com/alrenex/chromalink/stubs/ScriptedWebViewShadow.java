/*
 * Replays page loading through the app's WebViewClient and keeps one Rhino scope per WebView, so
 * page scripts, evaluateJavascript and socket and timer callbacks all share the same globals.
 */
package com.alrenex.chromalink.stubs;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView's page engine under Robolectric, registered in robolectric.properties.
 * Robolectric's own WebView runs no JavaScript and calls no WebViewClient. This one loads a page
 * through the app's own WebViewClient (onPageStarted, shouldInterceptRequest for the page and its
 * scripts, onPageFinished), runs the scripts in Rhino with window, the registered JavaScript
 * interfaces, WebSocket and setTimeout, and runs evaluateJavascript's scripts in the same scope.
 * WebSocket runs on the JDK's client with its callbacks on the main looper; wss to this machine
 * is opened as ws, TLS being the real WebView's work.
 */
@Implements(WebView.class)
public class ScriptedWebViewShadow extends ShadowWebView {
    /**
     * Only tags written exactly as <script src="..."> with double quotes are fetched, and inline
     * scripts never run, unlike a real WebView, which runs every script on the page.
     */
    private static final Pattern SCRIPT = Pattern.compile("<script src=\"([^\"]+)\"");
    /**
     * setTimeout here always returns 0 and there is no clearTimeout, whereas a browser returns
     * positive timer ids that can be cancelled.
     */
    private static final String PRELUDE = "var window = this;"
        + "function WebSocket(url) { this.readyState = 0; this._id = __net.open(String(url), this); }"
        + "WebSocket.prototype.send = function (data) { __net.send(this._id, String(data)); };"
        + "WebSocket.prototype.close = function () { __net.close(this._id); };"
        + "function setTimeout(fn, ms) { return __net.later(fn, ms || 0); }";

    @RealObject private WebView real;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<java.net.http.WebSocket> sockets = new ArrayList<>();
    private ScriptableObject scope;
    private boolean destroyed;

    @Override @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        WebViewClient client = getWebViewClient();
        client.onPageStarted(real, url, null);
        String page = fetch(client, url);
        if (page == null) return;
        run(PRELUDE);
        Matcher scripts = SCRIPT.matcher(page);
        while (scripts.find()) {
            String script = fetch(client, Uri.parse(url).buildUpon().path(
                Uri.parse(url).getPath().replaceFirst("[^/]*$", scripts.group(1))).build().toString());
            if (script != null) run(script);
        }
        client.onPageFinished(real, url);
    }

    @Override @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if (scope == null || destroyed) return;
        Object result = run(script);
        // The callback gets String.valueOf of the Rhino result, synchronously, while a real
        // WebView passes a JSON-encoded value later on the main thread.
        if (callback != null) callback.onReceiveValue(String.valueOf(result));
    }

    @Override @Implementation
    protected void destroy() {
        super.destroy();
        destroyed = true;
        for (java.net.http.WebSocket socket : new ArrayList<>(sockets)) socket.abort();
        sockets.clear();
    }

    private String fetch(WebViewClient client, String url) {
        WebResourceResponse response = client.shouldInterceptRequest(real, new Request(url));
        // A null or non-200 response leaves the page or script unloaded here, whereas a real
        // WebView loads the URL itself when shouldInterceptRequest returns null.
        if (response == null || response.getStatusCode() != 200 || response.getData() == null) return null;
        try (InputStream data = response.getData()) {
            return new String(data.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private Object run(String script) {
        Context cx = Context.enter();
        try {
            cx.setInterpretedMode(true);
            if (scope == null) {
                scope = cx.initStandardObjects();
                ScriptableObject.putProperty(scope, "__net", Context.javaToJS(new Net(), scope));
            }
            // Only the interface named ChromaNative reaches the page, while a real WebView exposes
            // every object given to addJavascriptInterface.
            for (String name : new String[] {"ChromaNative"}) {
                Object bridge = getJavascriptInterface(name);
                if (bridge != null) ScriptableObject.putProperty(scope, name, exposed(cx, bridge));
                else ScriptableObject.deleteProperty(scope, name);
            }
            return cx.evaluateString(scope, script, "page", 1, null);
        } finally {
            Context.exit();
        }
    }

    /** Only the object's @JavascriptInterface methods reach the page, as in a real WebView. */
    private Scriptable exposed(Context cx, Object bridge) {
        Scriptable object = cx.newObject(scope);
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (!method.isAnnotationPresent(JavascriptInterface.class)) continue;
            method.setAccessible(true);
            ScriptableObject.putProperty(object, method.getName(), new BaseFunction() {
                @Override public Object call(Context context, Scriptable where, Scriptable self, Object[] args) {
                    Object[] values = new Object[method.getParameterCount()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = i < args.length ? Context.jsToJava(args[i], method.getParameterTypes()[i]) : null;
                    }
                    try {
                        return method.invoke(bridge, values);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
        }
        return object;
    }

    private void call(Scriptable target, String handler, Object... values) {
        if (destroyed) return;
        Context cx = Context.enter();
        try {
            cx.setInterpretedMode(true);
            Object function = ScriptableObject.getProperty(target, handler);
            if (function instanceof Function) ((Function) function).call(cx, scope, target, values);
        } finally {
            Context.exit();
        }
    }

    private Scriptable event(String key, Object value) {
        Context cx = Context.enter();
        try {
            Scriptable event = cx.newObject(scope);
            if (key != null) ScriptableObject.putProperty(event, key, value);
            return event;
        } finally {
            Context.exit();
        }
    }

    /** The page's network and timers, as the script prelude calls them. */
    public final class Net {
        public int open(String url, Scriptable target) {
            String plain = url.replaceFirst("^wss://localhost", "ws://localhost");
            int id = sockets.size();
            sockets.add(null);
            HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(plain),
                new java.net.http.WebSocket.Listener() {
                    private final StringBuilder text = new StringBuilder();
                    @Override public void onOpen(java.net.http.WebSocket socket) {
                        socket.request(1);
                        main.post(() -> {
                            sockets.set(id, socket);
                            ScriptableObject.putProperty(target, "readyState", 1);
                            call(target, "onopen", event(null, null));
                        });
                    }
                    @Override public CompletionStage<?> onText(java.net.http.WebSocket socket,
                                                             CharSequence data, boolean last) {
                        text.append(data);
                        if (last) {
                            String message = text.toString();
                            text.setLength(0);
                            main.post(() -> call(target, "onmessage", event("data", message)));
                        }
                        socket.request(1);
                        return null;
                    }
                    @Override public CompletionStage<?> onClose(java.net.http.WebSocket socket,
                                                              int code, String reason) {
                        main.post(() -> closed(target));
                        return null;
                    }
                    @Override public void onError(java.net.http.WebSocket socket, Throwable error) {
                        main.post(() -> { call(target, "onerror", event(null, null)); closed(target); });
                    }
                }).exceptionally(error -> {
                    main.post(() -> { call(target, "onerror", event(null, null)); closed(target); });
                    return null;
                });
            return id;
        }

        public void send(int id, String data) {
            java.net.http.WebSocket socket = id < sockets.size() ? sockets.get(id) : null;
            // Data sent before the socket opens is silently dropped here, whereas a browser's
            // WebSocket.send throws while still connecting.
            if (socket != null && !socket.isOutputClosed()) socket.sendText(data, true).join();
        }

        public void close(int id) {
            java.net.http.WebSocket socket = id < sockets.size() ? sockets.get(id) : null;
            if (socket != null && !socket.isOutputClosed()) {
                socket.sendClose(java.net.http.WebSocket.NORMAL_CLOSURE, "").join();
            }
        }

        public int later(Function function, double millis) {
            main.postDelayed(() -> {
                if (destroyed) return;
                Context cx = Context.enter();
                try {
                    cx.setInterpretedMode(true);
                    function.call(cx, scope, scope, new Object[0]);
                } finally {
                    Context.exit();
                }
            }, (long) millis);
            return 0;
        }
    }

    private void closed(Scriptable target) {
        Object state = ScriptableObject.getProperty(target, "readyState");
        if (state instanceof Number && ((Number) state).intValue() == 3) return;
        ScriptableObject.putProperty(target, "readyState", 3);
        // onclose always reports code 1000, whatever the server sent, unlike a browser, which
        // passes the actual close code.
        call(target, "onclose", event("code", 1000));
    }

    private static final class Request implements WebResourceRequest {
        private final Uri url;
        Request(String url) { this.url = Uri.parse(url); }
        @Override public Uri getUrl() { return url; }
        @Override public boolean isForMainFrame() { return url.getPath().endsWith(".html"); }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return false; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    }
}

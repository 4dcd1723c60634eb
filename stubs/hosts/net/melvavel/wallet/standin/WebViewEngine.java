/*
 * Stand-in for the part of the WebView engine that Robolectric lacks: androidx.webkit's web
 * message listener and document-start script (Robolectric reports both unsupported and throws),
 * and the installed WebView package that Capacitor's Bridge reads. A test plays a page: it posts
 * the page's messages, with their source origin and main-frame flag, to the listener the app
 * added, and reads what the app sent back to that page.
 */
package net.melvavel.wallet.standin;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;

public final class WebViewEngine {
    private static final Map<WebView, Map<String, WebViewCompat.WebMessageListener>> listeners = new HashMap<>();
    private static final Map<WebView, List<String>> scripts = new HashMap<>();

    private WebViewEngine() {}

    /** The WebView package Capacitor checks for a minimum version. */
    public static void install() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(info);
    }

    /** The scripts added to run at document start in this WebView. */
    public static synchronized List<String> scripts(WebView view) {
        return new ArrayList<>(scripts.getOrDefault(view, new ArrayList<>()));
    }

    /** One document in a frame of [view], served from [origin]. */
    public static final class Page extends JavaScriptReplyProxy {
        /** What the app posted back to this page, in order. */
        public final List<String> received = new CopyOnWriteArrayList<>();
        private final WebView view;
        private final Uri origin;
        private final boolean mainFrame;

        public Page(WebView view, String origin, boolean mainFrame) {
            this.view = view;
            this.origin = Uri.parse(origin);
            this.mainFrame = mainFrame;
        }

        /** The page's objectName.postMessage(data); false when no such object was injected. */
        public boolean post(String objectName, String data) {
            WebViewCompat.WebMessageListener listener;
            synchronized (WebViewEngine.class) {
                listener = listeners.getOrDefault(view, new HashMap<>()).get(objectName);
            }
            if (listener == null) return false;
            listener.onPostMessage(view, new WebMessageCompat(data), origin, mainFrame, this);
            return true;
        }

        @Override public void postMessage(String message) { received.add(message); }

        @Override public void postMessage(byte[] message) { received.add(new String(message)); }
    }

    @Implements(WebViewFeature.class)
    public static class ShadowWebViewFeature {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature) || WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature);
        }
    }

    @Implements(WebViewCompat.class)
    public static class ShadowWebViewCompat {
        @Implementation
        public static void addWebMessageListener(WebView view, String name, Set<String> rules, WebViewCompat.WebMessageListener listener) {
            synchronized (WebViewEngine.class) {
                listeners.computeIfAbsent(view, v -> new HashMap<>()).put(name, listener);
            }
        }

        @Implementation
        public static ScriptHandler addDocumentStartJavaScript(WebView view, String script, Set<String> rules) {
            synchronized (WebViewEngine.class) {
                scripts.computeIfAbsent(view, v -> new ArrayList<>()).add(script);
            }
            return () -> {
                synchronized (WebViewEngine.class) {
                    scripts.get(view).remove(script);
                }
            };
        }

        @Resetter
        public static void reset() {
            synchronized (WebViewEngine.class) {
                listeners.clear();
                scripts.clear();
            }
        }
    }
}
